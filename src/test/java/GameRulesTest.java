/*
 * Tests the game rules on a separate GameScreen and MainCanvas with no game thread. After the
 * emulator's game is stopped, the test builds its own pair, runs initGame and then updateGame up
 * to the menu, and from then on runs frames by calling updateGame itself. Each test writes scene
 * and game fields directly to set up a case, runs a set number of frames and checks the fields
 * that change. defaults reseeds the random source and refills the record table before each test,
 * so every test starts from the same rankings.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the game rests on: a GameScreen joined to its canvas as GameMidlet joins them, whose
 * frames the test runs itself, one updateGame at a time.
 */
public class GameRulesTest extends GameDriver
{
    private static GameScreen game;
    private static MainCanvas keys;

    @BeforeClass
    public static void loadGame() throws Exception
    {
        atMenu();
        // Stops the emulator's game thread so only this test changes game state; 300 ms covers a
        // few of its frames.
        screen.running = false;
        Thread.sleep(300);
        game = new GameScreen();
        // This canvas is never shown; it only turns keyPressed and keyReleased into the key masks
        // the game reads.
        keys = new MainCanvas(GameMidlet.instance, game);
        game.initGame();
        // Frames run back to back, with no pacing, until scene 1.
        while(game.sceneId != 1)
        {
            game.updateGame();
        }
    }

    @Before
    public void defaults()
    {
        // Seed 7 makes the random choices repeat from run to run.
        game.random = new Random(7);
        for(int i = 0; i < 5; i++)
        {
            // Scores 5000, 4000, 3000, 2000 and 1000 go in saveData[5..9], and each row i's three
            // name cells at 10 + i * 3 hold i.
            game.saveData[5 + i] = 5000 - i * 1000;
            for(int k = 0; k < 3; k++)
            {
                game.saveData[10 + i * 3 + k] = i;
            }
        }
    }

    private static void run(int n)
    {
        for(int i = 0; i < n; i++)
        {
            game.updateGame();
        }
    }

    private static void enter(int scene)
    {
        game.sceneId = scene;
        // With prevScene at -1, the scene differs from the one before, as on a fresh entry.
        game.prevScene = -1;
        game.updateGame();
    }

    /**
     * Starts play of a task (0..25), or endless play for -1, and runs it past the start banner
     * with no animals coming.
     */
    private static void play(int task)
    {
        // -1 selects mode 0 (endless) with stage 0; any task selects mode 1 with that task as the
        // stage.
        game.gameMode = task < 0 ? 0 : 1;
        game.selectedStage = Math.max(task, 0);
        game.taskIndex = game.selectedStage;
        enter(3);
        while(game.subState != 2)
        {
            game.updateGame();
        }
        // Set after the banner, so no animals come and the player can be hit at once.
        game.maxAnimals = 0;
        game.invulnTimer = 0;
    }

    @Test
    public void aNewScoreTakesItsPlaceTiesShareARankAndTheNameGoesToTheNewRow()
    {
        // 999 is below the lowest record of 1000, so it is not ranked and the table keeps 1000 in
        // its last row.
        game.score = 999;
        enter(4);
        assertFalse(game.ranked);
        assertEquals(1000, game.saveData[9]);

        // 4000 ties the second row. rankPos 2 is that shared rank, and the new row goes in above
        // the old one at index 1; its first name cell holds 99 until a name is given. The old rows
        // shift down (old row 1's cell shows at saveData[16], old row 3's at saveData[22]) and
        // 1000 drops out.
        game.score = 4000;
        enter(4);
        assertTrue(game.ranked);
        assertEquals(2, game.rankPos);
        int[] scores = {5000, 4000, 4000, 3000, 2000};
        for(int i = 0; i < 5; i++)
        {
            assertEquals(scores[i], game.saveData[5 + i]);
        }
        assertEquals(99, game.saveData[13]);
        assertEquals(1, game.saveData[16]);
        assertEquals(3, game.saveData[22]);

        // Name entry with the characters 2, 3 and 4; subState 3 confirms them in one frame,
        // writing them into row 1's cells, saveData[13..15].
        enter(5);
        game.nameBuf[0] = 2;
        game.nameBuf[1] = 3;
        game.nameBuf[2] = 4;
        game.subState = 3;
        run(1);
        assertEquals(1, game.recordHighlight);
        assertEquals(2, game.saveData[13]);
        assertEquals(4, game.saveData[15]);
    }

    /**
     * Runs one frame of play and tells the result: 11 cleared, 12 failed, 0 still playing.
     */
    private static int resultAfterAFrame()
    {
        run(1);
        return game.subState == 4 ? game.stageIdx : 0;
    }

    @Test
    public void eachGoalKindClearsItsTask()
    {
        play(0);
        // Task 0 clears at a score of 3000 but not at 2999.
        game.score = 2999;
        assertEquals(0, resultAfterAFrame());
        game.score = 3000;
        assertEquals(11, resultAfterAFrame());
        play(1);
        game.killCount = 10;
        assertEquals(11, resultAfterAFrame());
        play(3);
        game.combo = 10;
        game.comboWindow = 50;
        assertEquals(11, resultAfterAFrame());
        // Task 6 starts with 16 stamina and clears when stamina reaches 50.
        play(6);
        assertEquals(16, game.hp[0]);
        game.hp[0] = 50;
        assertEquals(11, resultAfterAFrame());
        play(2);
        // Task 2 clears on time alone: from 299 ticks one frame still plays and the next clears.
        game.elapsedTicks = 299;
        assertEquals(0, resultAfterAFrame());
        assertEquals(11, resultAfterAFrame());
    }

    @Test
    public void timeHitsAndStaminaFailTasksAndAFailureWinsOverAGoalMetInTheSameFrame()
    {
        play(0);
        // 600 ticks is past task 0's limit, and the failure still wins when the 3000 goal is met
        // in the same frame.
        game.elapsedTicks = 600;
        assertEquals(12, resultAfterAFrame());
        play(0);
        game.elapsedTicks = 600;
        game.score = 3000;
        assertEquals(12, resultAfterAFrame());
        // Task 2 forbids any hit: it fails when the knockback reaches its last frame.
        play(1);
        // Knockback (objState 2) at timer 2 after a hit: one frame still plays, and the next
        // reaches the knockback's last frame and fails.
        game.lastHit = 1;
        game.objState[0] = 2;
        game.objTimer[0] = 2;
        assertEquals(0, resultAfterAFrame());
        assertEquals(12, resultAfterAFrame());
        // No stamina: the goal no longer counts.
        play(0);
        game.hp[0] = 0;
        game.objState[0] = 2;
        game.objTimer[0] = 1;
        game.score = 3000;
        assertEquals(12, resultAfterAFrame());
    }

    @Test
    public void staminaDrainsAndFoodScoresByComboStaminaAndFreshness()
    {
        play(0);
        game.hp[0] = 40;
        // From staminaTimer 0, six frames leave stamina at 40 and the seventh takes one point.
        game.staminaTimer = 0;
        run(6);
        assertEquals(40, game.hp[0]);
        run(1);
        assertEquals(39, game.hp[0]);

        game.combo = 2;
        game.hp[0] = 30;
        // Type 21 food put on the player is eaten next frame: at combo 2 and stamina 30 it scores
        // 50, raises the combo to 3 and stamina to 38.
        game.spawnFood(0, 21, game.objX[0], game.objY[0]);
        int score = game.score;
        run(1);
        assertEquals(score + 50, game.score);
        assertEquals(3, game.combo);
        assertEquals(38, game.hp[0]);

        game.combo = 0;
        game.hp[0] = 50;
        // Type 20 at combo 0 and stamina 50 scores 80.
        game.spawnFood(0, 20, game.objX[0], game.objY[0]);
        score = game.score;
        run(1);
        assertEquals(score + 80, game.score);

        game.combo = 0;
        game.hp[0] = 20;
        // Type 23 is spawned 40 * 256 units to the side and left 55 frames before being moved onto
        // the player.
        game.spawnFood(0, 23, game.objX[0] + 40 * 256, game.objY[0]);
        run(55);
        game.combo = 0;
        game.hp[0] = 20;
        int food = -1;
        // Finds the food's slot among 1..69, taking a slot with hp 0 or more as in use.
        for(int k = 1; k < 70; k++)
        {
            if(game.hp[k] >= 0 && game.objType[k] == 23)
            {
                food = k;
            }
        }
        game.objX[food] = game.objX[0];
        game.objY[food] = game.objY[0];
        score = game.score;
        run(1);
        // After those 55 frames, type 23 at combo 0 and stamina 20 scores 120.
        assertEquals(score + 120, game.score);
    }

    @Test
    public void aHeldChargeDashesAndHitsHarderThanATap()
    {
        play(0);
        // Starts at x -4096 facing 0, the direction in which the dash below moves x upward.
        game.objX[0] = -4096;
        game.facing[0] = 0;
        // Key 5 held for 13 frames charges power 10; after release the player moves 2048 units a
        // frame and is back in state 0 two frames later.
        keys.keyPressed(Canvas.KEY_NUM5);
        run(13);
        keys.keyReleased(Canvas.KEY_NUM5);
        run(1);
        assertEquals(10, game.lastPower);
        int x = game.objX[0];
        run(1);
        assertEquals(x + 2048, game.objX[0]);
        run(1);
        assertEquals(x + 4096, game.objX[0]);
        run(2);
        assertEquals(0, game.objState[0]);

        // An animal with 16 hp is placed 9 * 256 units ahead; a one-frame tap hits it at power 1,
        // leaving 15 hp and animState 4.
        int k = placeAnimal(game.objX[0] + 9 * 256, 16);
        keys.keyPressed(Canvas.KEY_NUM5);
        run(1);
        keys.keyReleased(Canvas.KEY_NUM5);
        run(1);
        assertEquals(1, game.lastPower);
        assertEquals(15, game.hp[k]);
        assertEquals(4, game.animState[k]);
    }

    /**
     * Puts a type 1 animal with the hp at x, on the player's line, facing the player.
     */
    private static int placeAnimal(int x, int hp)
    {
        // Always uses the last slot, 69, and counts it in liveEnemies as a spawned animal would be
        // counted.
        int k = 69;
        game.objType[k] = 1;
        game.hp[k] = hp;
        game.maxHp[k] = hp;
        game.hitCount[k] = 0;
        game.objX[k] = x;
        game.objY[k] = game.objY[0];
        game.objState[k] = 0;
        game.animState[k] = 0;
        game.objTimer[k] = 50;
        // Facing 1 when the animal is to the player's right and 0 when it is to the left, so it
        // faces the player either way.
        game.facing[k] = x > game.objX[0] ? 1 : 0;
        game.liveEnemies++;
        return k;
    }

    @Test
    public void anAttackingAnimalHurtsAndKnocksThePlayerBackThenThePlayerIsBrieflySafe()
    {
        play(0);
        game.objX[0] = 0;
        game.facing[0] = 0;
        game.hp[0] = 40;
        game.combo = 3;
        game.comboWindow = 50;
        int k = placeAnimal(8 * 256, 10);
        // animState 7 with timer 5 lands an attack on the next frame: the player loses 2 stamina,
        // starts knockback, loses the combo and lastHit becomes 1.
        game.animState[k] = 7;
        game.objTimer[k] = 5;
        run(1);
        assertEquals(38, game.hp[0]);
        assertEquals(2, game.objState[0]);
        assertEquals(0, game.combo);
        assertEquals(1, game.lastHit);
        // The knockback carries the player below x 0, away from the animal, and the safe time
        // keeps stamina at 38.
        run(1);
        assertTrue(game.objX[0] < 0);
        assertEquals(38, game.hp[0]);
    }

    @Test
    public void endlessStagesFollowTheKillsAndTheEndingFollowsScoreAndCause()
    {
        play(-1);
        // 30 kills move to stage 1 with a banner (subState 4) that ends within 31 frames; 60 kills
        // reach stage 2.
        game.killCount = 30;
        run(1);
        assertEquals(1, game.stageIdx);
        assertEquals(4, game.subState);
        run(31);
        assertEquals(2, game.subState);
        game.killCount = 60;
        run(1);
        assertEquals(2, game.stageIdx);

        // Each row holds the cause, the score and the expected ending. With cause 0, zero stamina
        // at the end of a knockback, the ending is 4 below 20000, 5 from 20000 and 6 from 50000.
        // With cause 1, 6000 ticks, it is 7 below 50000, 8 from 50000 and 9 from 100000.
        int[][] endings = {{0, 19999, 4}, {0, 20000, 5}, {0, 50000, 6}, {1, 49999, 7}, {1, 50000, 8}, {1, 100000, 9}};
        for(int[] ending : endings)
        {
            play(-1);
            game.score = ending[1];
            if(ending[0] == 0)
            {
                game.hp[0] = 0;
                game.objState[0] = 2;
                game.objTimer[0] = 1;
            } else
            {
                game.elapsedTicks = 6000;
            }
            run(1);
            assertEquals(ending[2], game.stageIdx);
        }
        // Sixty frames after the last ending, the game has moved on to scene 4, the result.
        run(60);
        assertEquals(4, game.sceneId);
    }
}
