/*
 * Pauses a running task in two ways: calling pauseApp through the emulator bridge, and putting a
 * blank Form in front of the canvas. Both are checked against the same paused and resumed states.
 * assertPaused waits for the overlay and the resume label, then checks that the track has stopped
 * and that holding RIGHT no longer moves the player. assertResumed waits for play to continue,
 * then checks that the game track is chosen and started again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.microemu.device.impl.ButtonName.*;

/**
 * The platform pauses the MIDlet (pauseApp, or the canvas hidden) and the player resumes.
 */
public class PauseTest extends GameDriver
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    private static void assertPaused() throws InterruptedException
    {
        waitFor("the pause overlay", 2, () -> drawn().contains(GameScreen.pauseText));
        waitFor("the resume key", 2, () -> softLabels().contains("继续"));
        assertNotEquals(Player.STARTED, SoundPlayer.players[0].getState());
        // objX[0] is the player's x. It staying the same after three holds of RIGHT shows that
        // play is frozen.
        int x = screen.objX[0];
        hold(RIGHT, 3);
        assertEquals(x, screen.objX[0]);
    }

    private static void assertResumed() throws InterruptedException
    {
        waitFor("play again", 2, () -> !GameMidlet.paused && screen.subState == 2);
        assertFalse(drawn().contains(GameScreen.pauseText));
        // After resuming, the left soft label goes back to its in-play text.
        assertEquals("菜单", screen.leftSoftText);
        assertEquals("/game.mid", GameScreen.musicFiles[GameScreen.currentTrack]);
        waitFor("the track again", 2, () -> SoundPlayer.players[0].getState() == Player.STARTED);
    }

    @Test
    public void pauseAppShowsTheOverlayAndTheResumeKeyRestartsPlayAndTrack() throws Exception
    {
        playTask(0);
        // pauseApp is called through the MIDlet's access object, in the same way the platform
        // would call it.
        MIDletBridge.getMIDletAccess(GameMidlet.instance).pauseApp();
        assertPaused();
        leftSoft();
        assertResumed();
    }

    @Test
    public void hidingTheCanvasPausesTooAndTheRawLeftSoftKeyResumes() throws Exception
    {
        playTask(0);
        Display display = Display.getDisplay(GameMidlet.instance);
        // The blank Form hides the canvas. Two frames pass before the canvas comes back, so the
        // hiding is seen.
        display.setCurrent(new Form(""));
        frames(2);
        display.setCurrent(canvas);
        assertPaused();
        // The resume command sits on the right soft button; the left one has none, so it sends
        // the raw left soft key code.
        hold(SOFT1, 1);
        assertResumed();
    }
}
