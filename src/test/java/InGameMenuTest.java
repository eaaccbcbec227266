/*
 * Drives the in-game menu of a running task through the shared driver helpers. JUnit runs these
 * tests in name order, so the a_, b_, c_ prefixes fix the sequence and the test that ends the
 * MIDlet runs last. Each test starts the first task, opens the menu with the left soft key and
 * steps down to a row with openMenuRow. Row 1 continues play, 3 pages through help, 2 opens
 * sub-menu 2, 0 goes to the task cards, and 4 and 5 ask before going home or exiting.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.microemu.device.impl.ButtonName.*;

/**
 * The in-game menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest extends GameDriver
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    /**
     * Right after the left soft key the menu must be subState 5 with subMenu 0. The loop presses
     * DOWN until menuRow equals row, so row must be one the menu has, or the loop never ends.
     */
    private static void openMenuRow(int row) throws InterruptedException
    {
        leftSoft();
        assertEquals(5, screen.subState);
        assertEquals(0, screen.subMenu);
        while(screen.menuRow != row)
        {
            press(DOWN);
        }
        press(SELECT);
    }

    @Test
    public void a_menuContinuesHelpsSetsAndSelectsTasks() throws Exception
    {
        playTask(0);
        openMenuRow(1);
        assertEquals(2, screen.subState);
        assertEquals("菜单", screen.leftSoftText);

        openMenuRow(3);
        assertEquals(1, screen.subMenu);
        assertEquals(0, screen.helpPage);
        assertTrue(drawn().contains(screen.description[0]));
        // LEFT on help page 0 wraps to page 10, the last one, whose text is description[70].
        press(LEFT);
        assertEquals(10, screen.helpPage);
        assertTrue(drawn().contains(screen.description[70]));
        // KEY_NUM6 wraps page 10 forward to 0 and RIGHT then gives 1; KEY_NUM4 steps back from 1
        // to 0.
        press(KEY_NUM6, RIGHT);
        assertEquals(1, screen.helpPage);
        press(KEY_NUM4);
        assertEquals(0, screen.helpPage);
        rightSoft();
        assertEquals(0, screen.subMenu);

        // The row is still 3 after leaving help, so UP lands on row 2, which opens sub-menu 2.
        press(UP);
        press(SELECT);
        assertEquals(2, screen.subMenu);
        rightSoft();
        assertEquals(0, screen.subMenu);

        while(screen.menuRow != 0)
        {
            press(UP);
        }
        press(SELECT);
        waitFor("the task cards", 3, () -> screen.sceneId == 6 && screen.subState == 2);
        // After a RIGHT on the cards, the right soft key returns to the menu over the game, and
        // taskIndex is back at 0.
        press(RIGHT);
        rightSoft();
        waitFor("the game again", 3, () -> screen.sceneId == 3 && screen.subState == 5);
        assertEquals(0, screen.taskIndex);
        assertEquals(0, screen.subMenu);
    }

    @Test
    public void b_homeAsksThenGoesToTheMainMenu() throws Exception
    {
        playTask(0);
        openMenuRow(4);
        assertTrue(drawn().contains(GameScreen.dialogTexts[3][0]));
        rightSoft();
        assertEquals(3, screen.sceneId);
        assertEquals(5, screen.subState);
        // The row is still 4, so SELECT reopens the dialog, and this time the left soft key
        // accepts it.
        press(SELECT);
        leftSoft();
        waitForMenu();
    }

    @Test
    public void c_exitAsksThenEndsTheMidlet() throws Exception
    {
        playTask(0);
        openMenuRow(5);
        // The exit row shows dialogTexts[0][0], the same text the main menu's quit dialog checks
        // for.
        assertTrue(drawn().contains(GameScreen.dialogTexts[0][0]));
        leftSoft();
        waitFor("the MIDlet to end", 2, () -> !midletRunning());
    }
}
