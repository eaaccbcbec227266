/*
 * Covers the settings page, reached from main menu row 4 as subState 5 with subMenu 2, and the
 * record store behind saveData. Each test begins with newSave. Row 0 toggles music in saveData[0]
 * and row 1 toggles auto attack in saveData[1]. The store is written only when the page is left,
 * and the first test expects savedInts to find no store until then. The second test restarts the
 * MIDlet to read the values back, and the third turns music off and checks the vibration and the
 * silent track.
 */
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.microemu.device.impl.ButtonName.*;

/**
 * The settings page, the saved data across a restart, and music and vibration
 * through the platform.
 */
public class SettingsAndSaveTest extends GameDriver
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    @Test
    public void musicAndAutoAttackToggleAndAreWrittenWhenThePageIsLeft() throws Exception
    {
        newSave();
        chooseRow(4);
        assertEquals(5, screen.subState);
        assertEquals(2, screen.subMenu);
        assertEquals(Player.STARTED, SoundPlayer.players[0].getState());
        press(SELECT);
        // SELECT on row 0 turns music off, setting saveData[0] from 1 to 0 and stopping the
        // player. A second SELECT sets it back to 1 and restarts the title track.
        assertEquals(0, screen.saveData[0]);
        assertNotEquals(Player.STARTED, SoundPlayer.players[0].getState());
        press(SELECT);
        assertEquals(1, screen.saveData[0]);
        waitFor("the title track again", 2, () -> SoundPlayer.players[0].getState() == Player.STARTED);
        press(DOWN, SELECT);
        assertEquals(0, screen.saveData[1]);
        try
        {
            savedInts();
            fail("written before the page was left");
        }
        catch(RecordStoreNotFoundException notYet) { }
        // Leaving the page writes the store, so savedInts is only read after the menu is back.
        rightSoft();
        waitForMenu();
        assertEquals(0, savedInts()[3]);
        assertEquals(1, savedInts()[0]);
    }

    @Test
    public void settingsProgressAndRecordsSurviveARestart() throws Exception
    {
        newSave();
        chooseRow(4);
        // Music is turned off here, which is why saveData[0] is 0 after the restart.
        press(SELECT);
        // Progress and a record as a game would hold them after clearing tasks and a good day.
        screen.saveData[4] = 7;
        screen.saveData[5] = 9990;
        screen.saveData[10] = 25;
        rightSoft();
        waitForMenu();
        // The restart reloads saveData from the store, so these values show what was written.
        restart();
        waitForMenu();
        assertEquals(0, screen.saveData[0]);
        assertEquals(7, screen.saveData[4]);
        assertEquals(9990, screen.saveData[5]);
        assertEquals(25, screen.saveData[10]);
        chooseRow(1);
        waitFor("the cards", 3, () -> screen.sceneId == 6 && screen.subState == 2);
        // A progress of 7 in saveData[4] opens the cards at task index 7.
        assertEquals(7, screen.taskIndex);
    }

    @Test
    public void eachTrackIsStartedOnlyWithMusicOnAndTheDisplayVibrates() throws Exception
    {
        newSave();
        // Music is switched off in memory before the page is opened. Toggling row 1 then makes the
        // display vibrate, and Phone.vibrations is expected to gain a positive entry and then a 0.
        screen.saveData[0] = 0;
        chooseRow(4);
        press(DOWN, SELECT);
        Phone.vibrations.clear();
        press(SELECT);
        waitFor("the buzz to stop", 2, () -> Phone.vibrations.contains(0));
        assertTrue(Phone.vibrations.get(0) > 0);
        rightSoft();
        waitForMenu();
        chooseRow(1);
        waitFor("the cards", 3, () -> screen.sceneId == 6 && screen.subState == 2);
        press(SELECT);
        waitFor("play", 10, () -> screen.sceneId == 3 && screen.subState == 2);
        frames(2);
        // With music off, the game track is still chosen as currentTrack, but the player is never
        // started.
        assertEquals("/game.mid", GameScreen.musicFiles[GameScreen.currentTrack]);
        assertNotEquals(Player.STARTED, SoundPlayer.players[0].getState());
    }
}
