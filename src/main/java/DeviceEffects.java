/*
 * Sends vibration and backlight requests to the running MIDlet's Display, behind one static switch
 * that starts false, so setEnabled(true) must come before either call has any effect.
 */
import javax.microedition.lcdui.Display;

/**
 * Vibration and backlight through the MIDlet's Display; nothing happens while not enabled.
 */
class DeviceEffects
{
    private static boolean enabled;

    static void setEnabled(boolean on)
    {
        enabled = on;
    }

    /**
     * true starts vibrating until false stops it; GameScreen stops it after a few frames.
     */
    static void setVibrating(boolean on)
    {
        if(enabled)
        {
            // MIDP reads both durations as milliseconds, and 0 stops the effect.
            Display.getDisplay(GameMidlet.instance).vibrate(on ? 1000 : 0);
        }
    }

    /**
     * GameScreen lights the backlight every frame while its setting is on, so each call keeps it
     * lit for one second.
     */
    static void setLightOn(boolean on)
    {
        if(enabled)
        {
            Display.getDisplay(GameMidlet.instance).flashBacklight(on ? 1000 : 0);
        }
    }
}
