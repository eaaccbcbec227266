/*
 * Checks the task cards, opened by openCards with a count of cleared tasks. There are 26 cards, at
 * indexes 0 to 25, and they wrap both ways. A locked card is drawn with a lock label and a line
 * made only of full-width question marks, and choosing it does nothing. Index 8 shows the trial
 * end notice (scene 10) instead of play. Clearing index 25 shows the all-cleared screen
 * (taskSubMode 1) before the cards come back.
 */
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.microemu.device.impl.ButtonName.*;

/**
 * The task cards, the trial end notice of task 9 and the all-cleared screen.
 */
public class TaskSelectTest extends GameDriver
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    /**
     * Returns true if any drawn string is non-empty and made only of "？". An empty string alone
     * does not count.
     */
    private static boolean maskedLine(List<Object> drawn)
    {
        for(Object text : drawn)
        {
            if(text instanceof String && ((String)text).length() > 0 && ((String)text).replace("？", "").length() == 0)
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void cardsWrapBothWaysAndALockedCardIsMaskedAndCannotBeChosen() throws Exception
    {
        openCards(0);
        assertEquals(0, screen.taskIndex);
        List<Object> drawn = drawn();
        assertTrue(drawn.contains("[任务未完成]"));
        assertFalse(maskedLine(drawn));
        // LEFT from card 0 wraps to 25, which is locked when no task has been cleared.
        press(LEFT);
        assertEquals(25, screen.taskIndex);
        drawn = drawn();
        assertTrue(drawn.contains("[不可选]"));
        assertTrue(maskedLine(drawn));
        // SELECT on the locked card changes nothing: six frames later the cards are still showing.
        press(SELECT);
        frames(6);
        assertEquals(6, screen.sceneId);
        // KEY_NUM6 acts like RIGHT, taking 25 to 0. KEY_NUM4 then goes to 25 and RIGHT returns to
        // 0, and one more RIGHT reaches card 1, still locked.
        press(KEY_NUM6);
        assertEquals(0, screen.taskIndex);
        press(KEY_NUM4, RIGHT);
        assertEquals(0, screen.taskIndex);
        press(RIGHT);
        assertEquals(1, screen.taskIndex);
        assertTrue(drawn().contains("[不可选]"));
        rightSoft();
        waitForMenu();
    }

    @Test
    public void choosingAnUnlockedTaskStartsIt() throws Exception
    {
        openCards(3);
        press(LEFT);
        assertEquals(2, screen.taskIndex);
        assertTrue(drawn().contains("[完成任务]"));
        // KEY_NUM5 chooses like SELECT. The started task has gameMode 1 and selectedStage 2, the
        // card's index.
        press(KEY_NUM5);
        waitFor("task play", 3, () -> screen.sceneId == 3);
        assertEquals(1, screen.gameMode);
        assertEquals(2, screen.selectedStage);
    }

    @Test
    public void task9ShowsTheTrialEndNoticeInsteadOfPlay() throws Exception
    {
        openCards(8);
        assertEquals(8, screen.taskIndex);
        // The left soft key also chooses a card, but index 8 leads to scene 10 rather than play.
        leftSoft();
        waitFor("the trial end notice", 3, () -> screen.sceneId == 10);
        frames(2);
        List<Object> drawn = drawn();
        assertTrue(drawn.contains(screen.backgroundImage));
        assertTrue(drawn.contains(screen.fontImage3));
        rightSoft();
        waitForMenu();
    }

    @Test
    public void clearingTask26ShowsTheAllClearedScreenThenTheCards() throws Exception
    {
        // Behind the trial lock: a saved game that has cleared tasks 1 to 25.
        openCards(25);
        assertEquals(25, screen.taskIndex);
        leftSoft();
        waitFor("play", 10, () -> screen.sceneId == 3 && screen.subState == 2);
        frames(1);
        // A score of 10000 clears the last task and raises progress to 26. The all-cleared screen
        // then gives way to the cards, wrapped to index 0, which now shows as done.
        screen.score = 10000;
        waitFor("the all-cleared screen", 12, () -> screen.sceneId == 6 && screen.taskSubMode == 1 && screen.subState == 2);
        assertEquals(26, screen.saveData[4]);
        assertTrue(drawn().contains(screen.imageCache[14]));
        waitFor("the cards again", 10, () -> screen.taskSubMode == 0 && screen.subState == 2);
        assertEquals(0, screen.taskIndex);
        assertTrue(drawn().contains("[完成任务]"));
    }
}
