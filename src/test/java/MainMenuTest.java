/*
 * Checks the title flow. The splash and the loading steps run once, in startGame, and each test
 * then starts from the menu through atMenu. startGame paints one frame right after start and
 * samples its centre pixel. splashFirst records whether that pixel was white while firstLoad was
 * still set, and the first test asserts it. The other tests cover the menu rows wrapping, the quit
 * dialog, the challenge notice and the records.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.microemu.device.impl.ButtonName.*;

/**
 * The start, the main menu, the challenge notice and the records.
 */
public class MainMenuTest extends GameDriver
{
    /**
     * Captured once in startGame, because only a frame painted in the first moments after start
     * can show the splash.
     */
    private static boolean splashFirst;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        // The splash wait lasts 1.5 s from the game thread's start; a frame painted now shows it.
        Image frame = Image.createImage(GameMidlet.displayWidth, GameMidlet.displayHeight);
        canvas.paint(frame.getGraphics());
        int[] centre = new int[1];
        frame.getRGB(centre, 0, 1, GameMidlet.displayWidth / 2, GameMidlet.displayHeight / 2, 1, 1);
        // The mask drops the alpha byte, so only the colour is compared against white.
        splashFirst = GameScreen.firstLoad && (centre[0] & 0xffffff) == 0xffffff;
        // Else the first atMenu restarts the MIDlet, and a load cut short adds to the steps.
        waitForMenu();
    }

    @Before
    public void menu() throws Exception
    {
        atMenu();
    }

    @Test
    public void startShowsTheSplashThenTheThirtyThreeLoadingStepsThenTheMenuWithItsMusic() throws Exception
    {
        assertTrue(splashFirst);
        assertFalse(GameScreen.firstLoad);
        // All 33 planned steps must be done; a shorter count here would mean a load was cut short.
        assertEquals(33, LoadingScreen.steps);
        assertEquals(33, LoadingScreen.stepsDone);
        assertEquals("/title.mid", GameScreen.musicFiles[GameScreen.currentTrack]);
        assertEquals(Player.STARTED, SoundPlayer.players[0].getState());
    }

    @Test
    public void menuRowsWrapBothWaysWithTheArrowsAndWith2And8() throws Exception
    {
        // There are five rows, so i presses of DOWN from start give (start + i) % 5; from row 3,
        // two presses give 0.
        int start = screen.menuIndex;
        for(int i = 1; i <= 5; i++)
        {
            press(DOWN);
            assertEquals((start + i) % 5, screen.menuIndex);
        }
        while(screen.menuIndex != 0)
        {
            press(DOWN);
        }
        // UP from row 0 wraps to 4. KEY_NUM8 acts like DOWN (4 to 0 to 1) and KEY_NUM2 acts like
        // UP (1 to 0 to 4).
        press(UP);
        assertEquals(4, screen.menuIndex);
        press(KEY_NUM8);
        assertEquals(0, screen.menuIndex);
        press(KEY_NUM8);
        assertEquals(1, screen.menuIndex);
        press(KEY_NUM2);
        assertEquals(0, screen.menuIndex);
        press(KEY_NUM2);
        assertEquals(4, screen.menuIndex);
    }

    @Test
    public void quitDialogNoPutsBackTheMenuKeysAndYesEndsTheMidlet() throws Exception
    {
        // The labels are kept so the test can check that declining the dialog puts the same ones
        // back.
        String menuLabels = softLabels();
        rightSoft();
        // One frame is let through so the dialog is drawn before drawn() is read.
        frames(1);
        assertTrue(drawn().contains(GameScreen.dialogTexts[0][0]));
        assertTrue(softLabels().contains("是") && softLabels().contains("否"));
        rightSoft();
        frames(1);
        assertFalse(drawn().contains(GameScreen.dialogTexts[0][0]));
        assertEquals(menuLabels, softLabels());
        assertEquals(1, screen.sceneId);
        // The right soft key reopens the dialog, and the left one accepts it.
        rightSoft();
        leftSoft();
        waitFor("the MIDlet to end", 2, () -> !midletRunning());
    }

    @Test
    public void challengeRowShowsTheTrialNoticeOverTheMenuForAWhile() throws Exception
    {
        // Row 2 draws the notice within two frames, while the scene stays at 1. It is gone 22
        // frames later.
        chooseRow(2);
        frames(2);
        assertEquals(1, screen.sceneId);
        assertEquals(2, screen.subState);
        assertTrue(drawn().contains(screen.probationImage));
        frames(22);
        assertFalse(drawn().contains(screen.probationImage));
        assertEquals(1, screen.sceneId);
    }

    @Test
    public void recordsShowTheTopFiveWithNamesAndTheRightSoftKeyGoesBack() throws Exception
    {
        chooseRow(3);
        waitFor("the records", 3, () -> screen.sceneId == 2 && screen.subState == 2);
        java.util.List<Object> drawn = drawn();
        for(int i = 0; i < 5; i++)
        {
            // Record i shows weight saveData[5 + i] with "kg". Its name begins with saveData[10 +
            // 3i] as an index into fullWidthChars, so record 2 uses saveData[16].
            assertTrue(drawn.contains(screen.saveData[5 + i] + "kg"));
            assertTrue(drawn.contains(screen.fullWidthChars[screen.saveData[10 + i * 3]]));
        }
        rightSoft();
        waitForMenu();
    }
}
