/*
 * Plays endless mode end to end in the emulator. It sets the scene state that endless play needs,
 * raises the kill count and then the score and clock to reach the first stage banner and then the
 * ending, and checks the result screen. It then enters a name and checks the saved record and its
 * highlight. A fresh save lets 60000 take the top row.
 */
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.microemu.device.impl.ButtonName.*;

/**
 * Endless play, which the trial locks away; the test begins behind the lock by setting
 * the state that choosing it would set.
 */
public class EndlessPlayTest extends GameDriver
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    @Test
    public void aDayOfEndlessPlayEndsInTheResultTheNameAndTheHighlightedRecord() throws Exception
    {
        newSave();
        frames(1);
        // Writing these fields directly moves the game to scene 3 without choosing endless play on
        // the locked menu.
        screen.gameMode = 0;
        screen.nextScene = 3;
        screen.stateTimer = 0;
        screen.subState = 4;
        waitFor("endless play", 10, () -> screen.sceneId == 3 && screen.subState == 2);
        // Read first, so the next wait sees the clock move on from here.
        int ticks = screen.elapsedTicks;
        // The frame that ends the start banner also loads the track: the clock is given time to
        // start instead of three frames.
        waitFor("the clock", 10, () -> screen.elapsedTicks > ticks);

        frames(1);
        // 30 kills reach stage 1, as GameRulesTest also shows.
        screen.killCount = 30;
        waitFor("the first stage banner", 3, () -> drawn().contains(screen.storyLines[2]));
        assertEquals(1, screen.stageIdx);
        waitFor("play again", 6, () -> screen.subState == 2);

        frames(1);
        screen.score = 60000;
        // 5995 ticks leaves the clock just short of its end; with time as the cause and 60000 at
        // or above 50000, the ending is 8.
        screen.elapsedTicks = 5995;
        waitFor("the ending", 3, () -> screen.subState == 4);
        assertEquals(8, screen.stageIdx);
        waitFor("the result", 10, () -> screen.sceneId == 4 && screen.subState == 2);
        List<Object> drawn = drawn();
        assertTrue(drawn.contains("60000kg"));
        assertTrue(drawn.contains("1排行"));
        press(SELECT);

        waitFor("the name entry", 5, () -> screen.sceneId == 5 && screen.subState == 2);
        // RIGHT then SELECT adds one character, and the right soft key deletes it.
        press(RIGHT, SELECT);
        assertEquals(1, screen.nameLen);
        rightSoft();
        assertEquals(0, screen.nameLen);
        press(SELECT, DOWN, SELECT, SELECT);
        assertEquals(3, screen.nameLen);
        // The cursor is checked as one index in an 8-column grid: col + row * 8.
        assertEquals(31, screen.cursorCol + screen.cursorRow * 8);
        press(SELECT);
        waitFor("the records", 5, () -> screen.sceneId == 2 && screen.subState == 2);
        assertEquals(0, screen.recordHighlight);
        // saved[5] is the top score, and saved[10..12] are the top row's three name cells.
        int[] saved = savedInts();
        assertEquals(60000, saved[5]);
        assertEquals(0, saved[10]);
        assertEquals(8, saved[11]);
        assertEquals(8, saved[12]);
        // Index 8 of fullWidthChars matches the two name cells saved as 8.
        assertTrue(drawn().contains(screen.fullWidthChars[8]));
        waitFor("the main menu", 10, () -> screen.sceneId == 1 && screen.subState == 2);
    }
}
