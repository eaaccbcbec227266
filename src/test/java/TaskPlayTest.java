/*
 * Plays the first task, editing the game state directly so that outcomes come quickly. Objects
 * live in parallel arrays indexed by slot. Slot 0 is the player and slots 1 to 69 hold others.
 * objType / 10 gives an object's group, with 0 used here for animals and 2 for food, and a
 * negative hp marks an empty slot. The first test moves the player, watches stamina drain, kills a
 * planted animal and picks up its food. The second test sets score and elapsed time to force the
 * cleared and failed banners.
 */
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.microemu.device.impl.ButtonName.*;

/**
 * Task play, from the first task's card to its banner and back to the cards.
 */
public class TaskPlayTest extends GameDriver
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
    }

    /**
     * Returns the first slot from 1 that is not empty and whose type is in group 2, or -1 if there
     * is none.
     */
    private static int foodSlot()
    {
        for(int k = 1; k < 70; k++)
        {
            if(screen.hp[k] >= 0 && screen.objType[k] / 10 == 2)
            {
                return k;
            }
        }
        return -1;
    }

    @Test
    public void playMovesAttacksAndPicksUpTheFoodThatAnimalsDrop() throws Exception
    {
        playTask(0);
        assertEquals("/game.mid", GameScreen.musicFiles[GameScreen.currentTrack]);
        waitFor("an animal walking in", 5, () -> {
            for(int k = 1; k < 70; k++)
            {
                // The wait ends once a live animal is in animState 3.
                if(screen.hp[k] > 0 && screen.objType[k] / 10 == 0 && screen.animState[k] == 3)
                {
                    return true;
                }
            }
            return false;
        });
        int x = screen.objX[0];
        int y = screen.objY[0];
        // KEY_NUM1 moves up and left, so both of the player's coordinates fall. RIGHT then raises
        // x alone.
        hold(KEY_NUM1, 2);
        assertTrue(screen.objX[0] < x && screen.objY[0] < y);
        x = screen.objX[0];
        hold(RIGHT, 2);
        assertTrue(screen.objX[0] > x);
        // hp[0] is the player's stamina, and it must drop over eight frames.
        int stamina = screen.hp[0];
        frames(8);
        assertTrue(screen.hp[0] < stamina);
        assertTrue(drawn().contains(screen.imageCache[12]));

        // An animal of one hp right in front of the player, alone: the first task's own animals
        // also die in one hit, and a second kill drops more food.
        frames(1);
        // Emptying every group 0 slot and zeroing liveEnemies leaves slot 69 as the only animal
        // once it is planted and counted.
        for(int m = 1; m < 70; m++)
        {
            if(screen.objType[m] / 10 == 0)
            {
                screen.hp[m] = -1;
            }
        }
        screen.liveEnemies = 0;
        screen.invulnTimer = 100;
        screen.facing[0] = 0;
        final int k = 69;
        screen.objType[k] = 1;
        screen.hp[k] = 1;
        screen.maxHp[k] = 1;
        screen.hitCount[k] = 0;
        // The animal stands still, 9 * 256 to the right of the player at the same y, with
        // facing[0] set to 0.
        screen.objX[k] = screen.objX[0] + 9 * 256;
        screen.objY[k] = screen.objY[0];
        screen.animState[k] = 0;
        screen.objTimer[k] = 50;
        screen.velX[k] = 0;
        screen.velY[k] = 0;
        screen.liveEnemies++;
        press(SELECT);
        // A single hit takes hp from 1 to 0 at once. The slot turns negative and killCount rises
        // only in later frames.
        assertEquals(0, screen.hp[k]);
        waitFor("the kill", 2, () -> screen.hp[k] < 0 && screen.killCount > 0);
        int food = foodSlot();
        assertTrue(food > 0);
        frames(1);
        // Stamina is set to 30 as a baseline and the player is moved onto the food. The pickup
        // raises score, sets combo to 1 and lifts stamina above 30.
        screen.hp[0] = 30;
        screen.objX[0] = screen.objX[food];
        screen.objY[0] = screen.objY[food];
        waitFor("the pickup", 2, () -> screen.score > 0);
        assertEquals(1, screen.combo);
        assertTrue(screen.hp[0] > 30);
    }

    @Test
    public void aGoalMetClearsAndSavesTheNextTaskAndAFailureReturnsToTheCards() throws Exception
    {
        playTask(0);
        // A score of 3000 meets task 0's goal. The cleared banner leads to the cards with progress
        // 1, both in memory and in the store, and with card 1 and the clear track selected.
        screen.score = 3000;
        waitFor("the cleared banner", 3, () -> drawn().contains(screen.clearTexts[1]));
        waitFor("the cards", 10, () -> screen.sceneId == 6 && screen.subState == 2);
        assertEquals(1, screen.saveData[4]);
        assertEquals(1, savedInts()[4]);
        assertEquals(1, screen.taskIndex);
        assertEquals("/clear.mid", GameScreen.musicFiles[GameScreen.currentTrack]);

        // LEFT goes back to task 0, which is started again. Setting elapsedTicks to 600 then makes
        // it fail, and progress stays at 1.
        press(LEFT, SELECT);
        waitFor("play", 10, () -> screen.sceneId == 3 && screen.subState == 2);
        frames(1);
        screen.elapsedTicks = 600;
        waitFor("the failed banner", 3, () -> drawn().contains(screen.clearTexts[2]));
        assertEquals("/miss.mid", GameScreen.musicFiles[GameScreen.currentTrack]);
        waitFor("the miss track to start", 2, () -> SoundPlayer.players[0].getState() == Player.STARTED);
        waitFor("the cards", 10, () -> screen.sceneId == 6 && screen.subState == 2);
        assertEquals(1, screen.saveData[4]);
        assertEquals(0, screen.taskIndex);
    }
}
