/*
 * Keeps up to four MMAPI Players in a static array indexed by channel. load must fill a channel
 * before play, which sets the loop count and then starts it, while stop and setVolume skip an
 * empty channel. Loading a channel again closes its previous Player first.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Music through the platform's media player (MMAPI): one MIDI Player per channel. GameScreen
 * plays every track on channel 0 and stops channels 0..3.
 */
class SoundPlayer
{
    static Player[] players = new Player[4];

    /**
     * Makes a Player of the MIDI resource file on the channel, closing the one it had.
     */
    void load(int channel, String file) throws IOException, MediaException
    {
        if(players[channel] != null)
        {
            players[channel].close();
        }
        // The resource is read from the class path as audio/midi; createPlayer reports a failure
        // as IOException or MediaException.
        players[channel] = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(file), "audio/midi");
    }

    /**
     * Starts the channel's Player: mode 0 loops, 1 plays once.
     */
    static void play(int channel, int mode) throws MediaException
    {
        // -1 loops without end; every mode other than 0 plays once.
        players[channel].setLoopCount(mode == 0 ? -1 : 1);
        players[channel].start();
    }

    static void stop(int channel) throws MediaException
    {
        if(players[channel] != null)
        {
            players[channel].stop();
        }
    }

    /**
     * Sets the level (0..100) of the channel's Player; a channel that holds no Player is left
     * alone.
     */
    static void setVolume(int channel, int level)
    {
        // A channel of 4 or more is ignored here.
        if(channel < players.length && players[channel] != null)
        {
            VolumeControl volume = (VolumeControl)players[channel].getControl("VolumeControl");
            // A Player may offer no VolumeControl, and then the level is not set.
            if(volume != null)
            {
                volume.setLevel(level);
            }
        }
    }
}
