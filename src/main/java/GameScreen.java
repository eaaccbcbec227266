/*
 * Runs the game as a per-frame scene machine: updateGame handles pause and dialogs, routes keys,
 * calls enterScene on a scene's first frame, updateScene every frame and leaveScene once the
 * returned id differs, while paintGame draws the same scene and masks the area outside the clip
 * rectangle. Scenes 0 to 6 are loading, main menu, records, playfield, result, name entry and task
 * select; 10 is the probation screens and 99 exits. Play objects share 70 parallel array slots:
 * slot 0 is the player, hp below zero marks a free slot, and objType / 10 separates animals,
 * effects and food.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameScreen extends GameBase
{
    /**
     * Set to 20 when main menu item 2 is chosen. drawPopup counts it down once per painted frame,
     * so the popup stays up for 20 paints.
     */
    private int popupFrames = 0;//试玩版广告提示图显示帧数
    /**
     * Loaded lazily by drawPopup the first time the popup is painted, so nothing is drawn on that
     * first frame. A failed load is retried on the next painted frame.
     */
    public Image probationImage = null;//试玩版广告提示图
    /**
     * Soft-key captions for probation steps 0 and 1 (the A pair) and steps 2 and 3 (the B pair).
     * updateTitle reapplies them on every frame of a step.
     */
    private String leftLabelA = "确定";
    private String rightLabelA = "首页";
    private String leftLabelB = "确定";
    private String rightLabelB = "首页";
    /**
     * Step of updateTitle in scene 10. updateMainMenu sets 2 to open the download page and
     * handleTaskSelectKey sets 0 for the end notice. It must be set together with menuStep so that
     * update and paint agree on the step.
     */
    private int titleStep = 0;
    /**
     * Paint-side step of drawMenuScreen. It advances during paint while titleStep advances during
     * update, and callers reset both together.
     */
    private int menuStep = 0;
    private final int maxRows;
    private final int minRow;
    /**
     * Choice on probation step 3, always 0 or 1. Up and down both toggle it. drawMenuScreen uses
     * it to pick the image pair and to place the arrow at y offset 0 or 40, and updateTitle uses
     * it to pick which page request to make.
     */
    public int selectedOption;
    public Image blinkImage;
    public final int blinkMax;
    /**
     * Counts paints for drawBlink. Values 0 to 4 draw the image at its spot, 5 to 9 draw it
     * shifted left by blinkWidth, and the eleventh paint resets the count, so the arrow alternates
     * every five paints.
     */
    public int blinkTick;
    /**
     * Top-left corner of the blinking arrow before the offsets passed to drawBlink are added.
     */
    public int blinkX;
    public int blinkY;
    public int blinkWidth;
    public int blinkHeight;
    public Image fontImage1;
    public Image fontImage2;
    public Image fontImage3;
    public Image fontImage4;
    public Image backgroundImage;
    public final int ballWidth;
    public final int ballHeight;
    public final int ballOffset;
    public final int bonusX;
    public final int bonusY;
    public boolean running;
    /**
     * Task index kept when a task is restarted from the in-game menu. When the player backs out of
     * task select while a game is running, taskIndex is set back to this value before the game
     * resumes.
     */
    int sessionIndex;
    public Font font;
    public Random random;
    /**
     * Image slots 0 to 15. loadAssets fills slot n with resourceNames[n], and the drawing helpers
     * skip empty slots.
     */
    public Image[] imageCache;
    /**
     * Indexed by the track number given to playMusic, for example 7 on the main menu and 1 during
     * play.
     */
    public static String[] musicFiles =
    {
        "/start.mid", "/game.mid", "/clear.mid", "/miss.mid", "/hit.mid", "/kara.mid", "/get.mid", "/title.mid", "/record.mid", "/sel.mid", "/ok"
    };
    /**
     * Size of the play area: the display minus GameMidlet.borderX and borderY on each side. Scenes
     * draw inside this area and paintGame blackens the rest.
     */
    public int clipWidth;
    public int clipHeight;
    public int screenWidth;
    public int screenHeight;
    /**
     * Screen centre. All playfield and menu coordinates are laid out around it.
     */
    public int centerX;
    public int centerY;
    /**
     * Width of one full-width glyph in the game font, used as the grid step for names and records.
     */
    public int charWidth;
    /**
     * Font height plus one pixel, used as the row step for menu text.
     */
    public int lineHeight;
    /**
     * Scene id read by every dispatcher. updateGame replaces it with the id that updateScene
     * returns.
     */
    public int sceneId;
    /**
     * Scene of the previous frame. Starting at -1 makes updateGame call enterScene(0) on the very
     * first frame.
     */
    public int prevScene;
    /**
     * Phase within the current scene. Most scenes use 1 fade in, 2 interactive, 3 leave requested
     * and 4 fade out; the playfield adds 5 for its menu and 7 for its closing fade. On a scene
     * change updateGame sets -1, and enterScene resets it.
     */
    public int subState;
    /**
     * Scene to go to once the current fade-out ends. Key handlers and dialogs set it, and the
     * update methods return it.
     */
    public int nextScene;
    public int savedKey;
    public int prevFrameState;
    /**
     * Commands rebuilt by setSoftKeys from the current captions, with priority 1 on the left and 2
     * on the right.
     */
    public Command leftCommand;
    public Command rightCommand;
    /**
     * Frames of vibration left. startVibration raises it, updateGame counts it down once per frame,
     * and stopVibration clears it.
     */
    public int vibrationFrames;
    /**
     * Frame counter of the current phase. Fades end at 5, screens that leave by themselves do so
     * after 50 frames, and menus mask it to 0..7 so that stateTimer / 2 % 2 bobs the arrows.
     */
    public int stateTimer;
    /**
     * Off-screen image the size of the clip area, created once by startLoading. drawBackground
     * paints into bufferGraphics, and scenes copy bufferImage into the clip area as their
     * background.
     */
    Image bufferImage;
    Graphics bufferGraphics;
    /**
     * Persistent settings and records: [0] music on, [1] the flag that enables updateAutoAttack,
     * [2] vibration, [3] backlight, [4] index of the first task not yet cleared, [5..9] the five
     * scores from highest down, and [10..24] three name cells for each score row.
     */
    public int[] saveData;
    SoundPlayer music;
    /**
     * Advanced by updatePause once per paused frame. drawPauseScreen reads bit 1, so the pause
     * text changes colour every two frames.
     */
    int animTick;
    /**
     * Captions that were showing when pause began. updatePause restores them on resume.
     */
    public static String leftCaption = " ";
    public static String rightCaption = " ";
    static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    /**
     * Row height of the pause band. The white band is three of these rows tall.
     */
    static int lineSpacing = 21;
    static String pauseText = "\u6e38\u620f\u6682\u505c";
    /**
     * Two text lines per dialog type. The type given to openDialog selects the row, and
     * updateDialog acts when type 0 or type 3 is confirmed.
     */
    static final String[][] dialogTexts =
    {
        {"\u8981\u9000\u51fa", "\u7a0b\u5f0f\u5417\uff1f"},
        {"\u6e05\u9664\u6240\u6709\u7684", "\u6e38\u620f\u8bb0\u5f55\u5417\uff1f"},
        {"\u8981\u56de\u5230", "\u521d\u671f\u8bbe\u5b9a\u5417\uff1f"},
        {"\u8981\u56de\u5230", "\u9996\u9875\u5417\uff1f"}
    };
    /**
     * Type of the open dialog. pollDialog returns it on confirm, and drawDialog uses it as the row
     * of dialogTexts.
     */
    private int dialogChoice;
    private boolean dialogVisible;
    private boolean dialogPending;
    /**
     * Captions that were showing before openDialog. They are restored only when the dialog is
     * cancelled.
     */
    private String savedLeftLabel;
    private String savedRightLabel;
    /**
     * Width and reference line for the dialog box. drawDialog centres its text at menuWidth / 2
     * and ends the box one pixel above menuCenterY.
     */
    int menuWidth;
    int menuCenterY;
    /**
     * Last arguments given to playMusic; updateGame replays them when play resumes from pause.
     */
    public static int currentTrack = 0;
    public static int currentMode = 0;
    /**
     * Text of the current soft keys. updatePause compares it with the continue caption, and
     * openDialog saves it.
     */
    protected String leftSoftText;
    protected String rightSoftText;
    /**
     * Entries 0..15 are image names loaded into the imageCache slot with the same index. Entries
     * 16..26 are walked by loadAssets through skipImage, which only reports success.
     */
    String[] resourceNames;
    /**
     * Static, so only the first run of the loading scene waits 1500 ms on the splash. drawSplash
     * shows SplashScreen while this is true and LoadingScreen after it turns false.
     */
    static boolean firstLoad = true;
    /**
     * Five main menu entries. Choosing index 0 opens the probation download page, 1 task select, 2
     * the popup, 3 records and 4 settings.
     */
    String[] mainMenuItems;
    /**
     * Selected main menu entry, kept in 0..4 by wrap-around.
     */
    int menuIndex;
    /**
     * True once the playfield has been entered; enterMenu clears it. While true, leaving help or
     * settings returns to the in-game list (subMenu 0) instead of closing the sub-menu, and
     * backing out of task select resumes the game.
     */
    boolean gameEntered;
    String[] mainMenu2;
    /**
     * Six in-game menu rows shown in task mode; newGameMenu is shown in other cases.
     * handleMenuKeys maps rows to actions: 0 restart, 1 continue, 2 settings, 3 help, 4 main menu,
     * 5 quit dialog.
     */
    String[] fullMenu;
    String[] newGameMenu;
    String[] settingItems;
    String[] onOffLabels;
    /**
     * Help text, read seven lines per page for pages 0 to 10. The first line of each page is drawn
     * highlighted.
     */
    String[] description;
    /**
     * Sub-menu shown in subState 5: 0 is the in-game list, 1 the help pages, 2 settings, and 4 a
     * wait for one key, which setMenuRow sets for a non-zero row.
     */
    int subMenu;
    /**
     * Row selected in the in-game list, 0..5 with wrap-around.
     */
    int menuRow;
    int settingRow;
    /**
     * Help page 0..10 with wrap-around.
     */
    int helpPage;
    String[] activeMenu;
    /**
     * Where the records scene was opened from: 0 the main menu (it waits for the back key), 1 the
     * result screen (it leaves after 50 frames), 2 name entry (it keeps recordHighlight and the
     * music already playing).
     */
    int recordsFrom;
    /**
     * Score row that was just named, which drawRecords makes blink; -1 for none.
     */
    int recordHighlight;
    /**
     * Task select mode: 0 lists tasks, 1 shows the all-tasks-cleared screen after the last task is
     * cleared.
     */
    int taskSubMode;
    /**
     * Selected task, 0..25. It is -1 until enterTask picks the first task not yet cleared.
     */
    int taskIndex;
    /**
     * Five text pieces per task kind, starting at taskKinds[task] * 5. Pieces 0 and 1 wrap the
     * first target, pieces 2 and 3 wrap the second, and piece 4 is a third line.
     */
    String[] taskTexts;
    /**
     * Two numbers per task, at task * 2 and task * 2 + 1, inserted into the description. A value
     * of -1 means nothing is shown.
     */
    int[] taskTargets;
    /**
     * Text kind 0..7 for each of the 26 tasks. Kind 6 also lowers the starting stamina, and kind 7
     * spawns only type 4 animals with multiplied hp and a fixed total.
     */
    int[] taskKinds;
    /**
     * Maps a frame number (objState * 4 plus an animation column, sometimes plus 4) to a sprite
     * column. An entry of -1 draws nothing, and frame 20 lies past the end of the table so the
     * player is skipped while blinking.
     */
    int[] spriteFrameMap;
    /**
     * Vertical bob of food in six steps, indexed by objTimer % 6 and doubled to pixels.
     */
    int[] wobbleOffsets;
    /**
     * Four rows of ten animal types (1..4). spawnSeq takes one row per ten spawns.
     */
    int[] spawnTable;
    /**
     * Animal hp by spawn row cfg and animal type: hpTable[cfg * 4 + type - 1], with cfg 0..3.
     */
    int[] hpTable;
    /**
     * Damage dealt to the player, with the same layout as hpTable. checkHits may double it.
     */
    int[] damageTable;
    /**
     * Six spawn points as (x, y) pairs in world units, multiplied by 256 when used. Three sit at x
     * -40 and three at x 40, beyond the ±24 the player can reach, so new animals walk in.
     */
    int[] spawnPositions;
    /**
     * Kill counts that move challenge mode from stage 0 to 1, from 1 to 2 and from 2 to 3. Only
     * the first three entries are read, under stageIdx < 3.
     */
    int[] stageBoundary;
    /**
     * Body width in world units for objType 0..4, where 0 is the player. Half the sum of two
     * widths gives the contact distance.
     */
    int[] sizeTable;
    /**
     * Body height for each objType. spawnHitEffect raises the hit effect by this many units.
     */
    int[] heightTable;
    /**
     * Food tables indexed by food type - 20 (rank 0..3): pickup width here, base points and
     * stamina gain in the next two arrays.
     */
    int[] foodReach;
    int[] foodPoints;
    int[] foodStamina;
    /**
     * Two banner lines per challenge stageIdx, read at stageIdx * 2.
     */
    String[] storyLines;
    /**
     * Task banner text for stageIdx 10, 11 and 12, read at index stageIdx - 10.
     */
    String[] clearTexts;
    String[] pauseMenu;
    /**
     * Gradient colour pairs (from, to) for drawBackground mode 1. Challenge mode uses pair
     * elapsedTicks / 500 and task mode uses pair selectedStage * 12 / 26.
     */
    int[] colorTable;
    /**
     * Six ints per task: [0] goal kind (0 score, 1 kills, 2 combo, 3 full stamina, 4 survive), [1]
     * goal amount, [2] extra defeat rule (1 time limit, 2 any hit), [3] time limit in seconds, [4]
     * flags (1 forbids attacking, 2 drops food every 100 frames), [5] number of animals on the
     * field at once.
     */
    int[] stageConfig;
    /**
     * 0 for challenge mode, 1 for task mode.
     */
    int gameMode;
    int prevPlayerState;
    int hitCounter;
    /**
     * True while the in-game menu replaces the field, in subState 5 and in the closing fade 7.
     * drawPlayfield then calls drawSubMenu instead of drawing the field.
     */
    boolean inTransition;
    /**
     * While true, the play clock and the stamina drain stop and checkHits takes no stamina.
     */
    boolean frozen;
    /**
     * True from the start of a charge until the charge ends or is cancelled. updateAutoAttack
     * starts a charge only while this is false.
     */
    boolean isCharging;
    boolean flagU;
    /**
     * Frames of player invulnerability after a knockback. During them the sprite blinks, checkHits
     * ignores attacks and animals start no wind-up.
     */
    int invulnTimer;
    int shakeTimer;
    /**
     * Damage of the last released attack: charge / 5 * 5, 2 for a short hold, 1 for a tap. A value
     * of 5 or more counts as a heavy hit.
     */
    int lastPower;
    /**
     * Dash frames left after releasing a charge, one per full five charge frames. Reaching a bound
     * or colliding sets it to zero.
     */
    int chargeLeft;
    /**
     * Play frames, capped at 6000. Ten frames make one second in task timers.
     */
    int elapsedTicks;
    /**
     * Animation counter that cycles through 0..119, one step per playfield frame.
     */
    int animTick2;
    /**
     * Animal aggression. In challenge mode it rises with kills (nextTarget / 20); in task mode it
     * is set to 1, 3 or 5 per task. It scales the chase, attack and dodge odds and the horizontal
     * speed.
     */
    int difficulty;
    /**
     * Collected meat in kg, capped at 999999 in challenge mode and 99999 in tasks.
     */
    int score;
    int killCount;
    int hitWindow;
    /**
     * Counts frames up to a stamina drain on every seventh frame. Collecting food sets it to -14,
     * which adds 14 frames before the next drain.
     */
    int staminaTimer;
    /**
     * Frames after a kill during which another kill drops two pieces of food. Each kill resets it
     * to 10, and a hit on the player clears it.
     */
    int killWindow;
    /**
     * Pickup combo, capped at 99. comboWindow counts 50 frames from the last pickup and clears the
     * combo when it runs out or when the player is hit.
     */
    int combo;
    int comboWindow;
    /**
     * Set to 1 when the player is first hit. Defeat rule 2 reads it.
     */
    int lastHit;
    /**
     * Total kills the spawner may reach. spawnAnimals keeps no more than nextTarget - killCount
     * animals alive.
     */
    int nextTarget;
    /**
     * Most animals alive at once.
     */
    int maxAnimals;
    /**
     * Frame counter of the banner and ending sequence in playfield subState 4.
     */
    int stateCounter;
    /**
     * Selects the banner and its text. Challenge mode uses 0..3 for stage banners, 4..6 for
     * stamina-out endings and 7..9 for time-up endings chosen by score. Task mode uses 10 start,
     * 11 cleared, 12 failed.
     */
    int stageIdx;
    /**
     * Extra frames the sequence pauses at stateCounter 8.
     */
    int holdFrames;
    int stageSfx;
    /**
     * Task description built by enterNewGame and scrolled along the bottom of the in-game menu.
     */
    String bannerText;
    /**
     * X offset of the scrolling banner from centerX; it starts at clipWidth / 2.
     */
    int bannerOffset;
    /**
     * Task being played. It is the row index into stageConfig and taskTargets.
     */
    int selectedStage;
    /**
     * Position in world units times 256. It is drawn at centre + value * 2 / 256, so one world
     * unit is two pixels.
     */
    int[] objX;
    int[] objY;
    /**
     * Height offset used by effects; they are drawn at objY + objZ.
     */
    int[] objZ;
    /**
     * Per-frame animal velocity chosen by the AI and kept until objTimer runs out.
     */
    int[] velX;
    int[] velY;
    /**
     * When non-zero, a blocked animal stops instead of turning back once.
     */
    int[] stopWhenBlocked;
    /**
     * Displacement applied this frame by resolveCollisions. For effects it is their velocity, and
     * for type 14 it is the rectangle size.
     */
    int[] dx;
    int[] dy;
    int[] dz;
    /**
     * Drawing state: 0 idle, 1 moving, 2 knocked back, 3 attacking.
     */
    int[] objState;
    /**
     * Frames left in the current AI or player step. For effects and food it is the remaining life.
     */
    int[] objTimer;
    /**
     * Stamina (0..50) for slot 0, hit points for animals, and 1 for effects and food. A value
     * below 0 marks the slot free, and 0 marks a dying animal.
     */
    int[] hp;
    int[] maxHp;
    int[] hitCount;
    /**
     * Animal AI state: 0 rest, 1 chase, 3 walk in, 4 hit, 5 wander, 6 wind-up, 7 attack, 8 heavy
     * hit, 9 dodge. For the player it holds the charge frames, 0 on the release frame. For score
     * popups it holds the points.
     */
    int[] animState;
    /**
     * 0 is the player, 1..4 animals, 10..14 effects (10 hit effect, 12 trail, 13 score popup), and
     * 20..23 food by rank.
     */
    int[] objType;
    /**
     * 0 for a close attack in front, 1 for a rush. Types above 2 switch between them by distance
     * in updateMovement.
     */
    int[] attackKind;
    int[] typeCopy;
    /**
     * 0 means facing right and 1 left; the player also uses 2 for up and 3 for down.
     */
    int[] facing;
    /**
     * Animals alive. spawnAnimals increases it and each kill decreases it.
     */
    int liveEnemies;
    /**
     * Effect and food counts, each capped at 30 by spawnFloater and spawnFood.
     */
    int effectCount;
    int foodCount;
    /**
     * Draw order from sortByDepth: sortedIdx[0..visibleCount-1], sorted by ascending objY.
     */
    int[] sortedY;
    int[] sortedIdx;
    int visibleCount;
    /**
     * Scratch arrays used to order the six spawn points by distance from the player.
     */
    int[] spawnOrder;
    int[] spawnDist;
    /**
     * Batch of ten animal types copied from one spawnTable row and optionally shuffled. seqPos is
     * the next entry to use, and the batch is refilled when seqPos wraps to 0.
     */
    int[] spawnSeq;
    int seqPos;
    /**
     * Set when task select backs into a running game. enterNewGame then keeps all play state and
     * reopens the in-game menu.
     */
    boolean resumeMode;
    /**
     * Set when a task ends and task select opens. It changes the task select captions and makes
     * the back key go to the main menu.
     */
    boolean fromResume;
    /**
     * Whether the last score entered the top five, and its shared rank 1..5.
     */
    boolean ranked;
    int rankPos;
    /**
     * The 32 cells of the 8 by 4 name grid. Cells 0..29 can go into a name, 30 deletes the last
     * cell and 31 confirms.
     */
    String[] fullWidthChars;
    /**
     * Up to three chosen cells, with -1 where empty. nameLen counts the filled entries.
     */
    int[] nameBuf;
    int nameLen;
    /**
     * Cursor position in the name grid: column 0..7 and row 0..3.
     */
    int cursorCol;
    int cursorRow;

    /**
     * Builds the constant tables and allocates 70 slots for every per-object array. enterNewGame
     * resets the play state later.
     */
    GameScreen()
    {
        maxRows = 10;
        minRow = 0;
        selectedOption = 0;
        blinkImage = null;
        blinkMax = 10;
        blinkTick = 0;
        blinkX = 12;
        blinkY = 32;
        blinkWidth = 12;
        blinkHeight = 12;
        fontImage1 = null;
        fontImage2 = null;
        fontImage3 = null;
        fontImage4 = null;
        backgroundImage = null;
        ballWidth = 40;
        ballHeight = 25;
        ballOffset = 30;
        bonusX = 0;
        bonusY = 0;
        running = true;
        sessionIndex = 0;
        imageCache = new Image[16];
        leftCommand = null;
        rightCommand = null;
        bufferImage = null;
        bufferGraphics = null;
        saveData = new int[25];
        music = new SoundPlayer();
        animTick = 0;
        dialogChoice = -1;
        dialogVisible = false;
        dialogPending = false;
        menuWidth = 128;
        menuCenterY = 128;
        leftSoftText = " ";
        rightSoftText = " ";
        resourceNames = (new String[]
                {
                    "chara0", "chara1", "chara2", "chara3", "chara4", "chara5", "title", "bg", "over", "face", "effect", "item", "figure", "bg0", "timeover", "combo", "start", "game", "clear", "miss", "hit", "kara", "get", "title", "record", "sel", "ok"
                });
        mainMenuItems = (new String[]
                {
                    "\u5b8c\u6574\u7248\u4e0b\u8f7d", "\u4efb\u52a1\u6a21\u5f0f", "\u6311\u6218\u6a21\u5f0f", "\u8bb0\u5f55", "\u8bbe\u7f6e"
                });
        gameEntered = false;
        mainMenu2 = (new String[]
                {
                    "\u5e2e\u52a9", "\u8bbe\u7f6e", "\u9996\u9875", "\u4efb\u52a1\u9009\u62e9"
                });
        fullMenu = (new String[]
                {
                    "\u9009\u62e9\u4efb\u52a1", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9996\u9875", "\u9000\u51fa"
                });
        newGameMenu = (new String[]
                {
                    "\u65b0\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u8bbe\u7f6e", "\u5e2e\u52a9", "\u9996\u9875", "\u9000\u51fa"
                });
        settingItems = (new String[]
                {
                    "\u97f3\u4e50", "\u81ea\u52a8\u653b\u51fb"
                });
        onOffLabels = (new String[]
                {
                    "\u5173", "\u5f00"
                });
        description = (new String[]
                {
                    "- \u6e38\u620f\u63cf\u8ff0 -", "\u672c\u6e38\u620f\u662f\u4e00\u4e2a\u4ee5", "\u72e9\u730e\u4e3a\u4e3b\u9898\u7684\u52a8", "\u4f5c\u6e38\u620f\uff0c\u73a9\u5bb6\u5728", "\u6e38\u620f\u4e2d\u626e\u6f14\u730e\u4eba", "\u7684\u89d2\u8272\uff0c\u8981\u60f3\u5728", "\u4e0e\u6050\u9f99\u3001\u91ce\u732a\u7b49", "- \u6e38\u620f\u63cf\u8ff0 -",
                    "\u5404\u79cd\u5f3a\u608d\u7684\u91ce\u517d", "\u7684\u640f\u6597\u4e2d\u751f\u5b58\u4e0b", "\u6765\uff0c\u73a9\u5bb6\u9700\u8981\u5177", "\u6709\u8db3\u591f\u7684\u52c7\u6c14\u548c", "\u667a\u6167\uff0c\u4f60\u662f\u5426\u5df2", "\u7ecf\u51c6\u5907\u597d\u5566\uff1f  ", "- \u6e38\u620f\u89c4\u5219 -", "\u6e38\u620f\u76ee\u7684:\u64cd\u4f5c  ",
                    "\u9965\u997f\u7684\u733f\u4eba\u8d1d\u514b ", "\u6797,\u5e76\u4ece\u52a8\u7269\u8eab\u4e0a", "\u5f97\u5230\u5c3d\u53ef\u80fd\u591a\u7684 ", "\u98df\u7269\u3002         ", "", "- \u6e38\u620f\u89c4\u5219 -", "\u65f6\u95f4\u5230\u4e8618:00, ", "\u4f53\u529b\u964d\u52300\u4ee5\u540e, ", "\u4f1a\u6709\u4e24\u4e2a\u6a21\u5f0f\uff1a ", "\u6311\u6218\u6a21\u5f0f\u548c\u4efb\u52a1 ", "\u6a21\u5f0f\u3002         ", "       ",
                    "- \u6e38\u620f\u89c4\u5219 -", "\u8d1d\u514b\u6797\u7684\u4f53\u529b   ", "\u6b63\u5728\u4e00\u70b9\u4e00\u70b9   ", "\u6d88\u51cf\u3002\u5c31\u7b97\u4e0d   ", "\u80fd\u5b8c\u5168\u9971\uff0c\u6700   ", "\u8d77\u7801\u8981\u8ba9\u8eab\u4f53   ", "\u80fd\u591f\u7ef4\u6301\u4e0b\u53bb   ", "- \u6e38\u620f\u89c4\u5219 -",
                    "\u5982\u679c\u5728\u4e00\u5b9a\u65f6   ", "\u95f4\u5185\u8fde\u7eed\u83b7\u5f97   ", "\u98df\u7269\uff0c\u5c31\u4f1a\u6709   ", "\u8fde\u7eed\u52a0\u5206\u3002\u66f4   ", "\u4f1a\u6709\u5927\u91cf\u5f97\u5206\u3002 ", "", "- \u64cd\u4f5c\u8bf4\u660e -", "\u2190/\uff14   \u5411\u5de6\u79fb\u52a8", "\u2192/\uff16 \u3000\u5411\u53f3\u79fb\u52a8", "\u2191/\uff12 \u3000\u5411\u4e0a\u79fb\u52a8", "\u2193/\uff18 \u3000\u5411\u4e0b\u79fb\u52a8", "1/3/7/9\u659c\u5411\u79fb\u52a8", "\u786e\u5b9a/\uff15\u3000\u653b\u51fb",
                    "- \u64cd\u4f5c\u8bf4\u660e -", "\u653b\u51fb\u52a8\u7269\u65f6\u82e5\u4e0d", "\u6309\u653b\u51fb\u952e,\u733f\u4eba ", "\u653b\u51fb\u529b\u5c06\u4e3a\u6700\u4f4e", "\u81ea\u52a8\u653b\u51fb\u4f1a\u88ab\u542f", "\u52a8\u3002\u9009\u9879\u4e2d\u7684  ", "\u5f00/\u5173\u4e3a\u53ef\u7528\u3002 ", "- \u64cd\u4f5c\u8bf4\u660e -",
                    "\u5728\u4e00\u5b9a\u65f6\u95f4\u5185\u6309\u4e0b", "\u653b\u51fb\u952e\u7136\u540e\u8fc5\u901f\u653e", "\u5f00\u53ef\u4ee5\u53d1\u6325\u66f4\u5927\u7684", "\u5a01\u529b\u3002\u4f46\u4f1a\u6709\u4e00\u5b9a", "\u6f0f\u6d1e,\u6240\u4ee5\u73a9\u5bb6\u8981 ", "\u6ce8\u610f\u5c0f\u5fc3\u3002\u3000\u3000\u3000", "- \u5ba2\u670d\u4fe1\u606f -", "\u5ba2\u670d\u7535\u8bdd\uff1a        ", "010-55500100", "8005550100  ", "\u5ba2\u670d\u7f51\u7ad9\uff1a        ", "support@   ", "   vendor.example", "- \u5ba2\u670d\u4fe1\u606f -",
                    "\u652f\u6301\u7f51\u7ad9\uff1a        ", "www.portal.example", "Copyright (C)", "Example Co., Ltd.", "All rights", "reserved."
                });
        activeMenu = fullMenu;
        taskIndex = -1;
        taskTexts = (new String[]
                {
                    "", "\u79d2\u4ee5\u5185", "\u83b7\u5f97", "kg\u8089", "", "\u4e0d\u80fd\u53d7\u5230\u653b\u51fb", "", "\u6253\u8d25", "\u53ea\u52a8\u7269", "", "", "\u79d2\u65f6\u95f4\u5185", "\u4e0d\u80fd\u8fdb\u884c\u653b\u51fb", "", "\u8bf7\u4fdd\u4f4f\u6027\u547d", "", "\u79d2\u4ee5\u5185", "\u8fbe\u5230", "\u6b21\u8fde\u51fb", "", "", "\u79d2\u4ee5\u5185",
                    "\u6253\u8d25", "\u53ea\u52a8\u7269", "", "\u4e0d\u80fd\u53d7\u5230\u653b\u51fb", "", "\u83b7\u5f97", "kg\u8089", "", "", "\u79d2\u4ee5\u5185", "\u8d1d\u514b\u6797", "", "\u9971\u9910\u4e00\u987f", "\u6253\u8d25", "", "\u5e78\u5b58\u7684", "", "\u6050\u9f99"
                });
        taskTargets = (new int[]
                {
                    60, 3000, -1, 10, 30, -1, 60, 10, 60, 10, -1, 3000, 90, -1, -1, -1, 60, 5000, -1, 20, 45, -1, 60,
                    20, 60, 15, -1, 5000, 60, -1, -1, -1, 60, 10000, -1, 20, 60, -1, 60, 30, 60, 25, -1, 8000, 20, -1, -1,
                    -1, 60, 30, -1, 10000
                });
        taskKinds = (new int[]
                {
                    0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 4, 5
                });
        spriteFrameMap = (new int[]
                {
                    0, 0, 1, 1, 0, 1, 0, 1, 4, -1, 4, -1, 2, 2, 2, 2, 3, 3, 3, 3
                });
        wobbleOffsets = (new int[]
                {
                    0, 1, 3, 5, 3, 1
                });
        spawnTable = (new int[]
                {
                    1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1, 2, 2, 3, 3, 1, 2, 3, 3, 4, 4,
                    4, 1, 1, 2, 2, 3, 3, 3
                });
        hpTable = (new int[]
                {
                    1, 2, 3, 4, 1, 4, 4, 4, 2, 4, 8, 8, 3, 5, 10, 16
                });
        damageTable = (new int[]
                {
                    2, 2, 2, 2, 2, 5, 5, 5, 3, 6, 10, 10, 4, 8, 12, 16
                });
        spawnPositions = (new int[]
                {
                    -40, -6, -40, 8, -40, 21, 40, -6, 40, 8, 40, 21
                });
        stageBoundary = (new int[]
                {
                    30, 60, 100, -1, -1
                });
        sizeTable = (new int[]
                {
                    6, 6, 13, 15, 17
                });
        heightTable = (new int[]
                {
                    14, 7, 14, 6, 6
                });
        foodReach = (new int[]
                {
                    4, 6, 8, 10
                });
        foodPoints = (new int[]
                {
                    40, 80, 160, 320
                });
        foodStamina = (new int[]
                {
                    4, 8, 16, 32
                });
        storyLines = (new String[]
                {
                    "\u8d1d\u514b\u6797\u8981\u51fa\u53bb", "\u72e9\u730e\u4e86.", "\u4ed6\u597d\u50cf\u53d1\u73b0\u4e86", "\u9e7f\u7fa4.", "\u8fd9\u4e00\u56de\u4ed6\u8981\u5f00", "\u59cb\u730e\u91ce\u732a\u4e86", "\u6700\u540e\u7ec8\u4e8e\u8981\u548c", "\u957f\u6bdb\u8c61\u5bf9\u51b3\u4e86", "\u7a7a\u7740\u809a\u5b50", "\u56de\u53bb\u4e86",
                    "\u8981\u50cf\u8d1d\u514b\u6797\u90a3", "\u6837\u52aa\u529b\u554a", "\u8089\u867d\u7136\u4e0d\u591a,\u4f46", "\u53ef\u4ee5\u5f97\u5230\u624b", "\u5df2\u7ecf\u7b97\u6ee1\u8db3\u4e86", "\u89c9\u5f97\u4e0d\u662f", "\u975e\u5e38\u6ee1\u610f", "\u56de\u53bb\u4e86", "\u9965\u80a0\u8f98\u8f98\u7684\u611f", "\u89c9\u5df2\u7ecf\u6ca1\u6709\u4e86"
                });
        clearTexts = (new String[]
                {
                    "\u5f00\u59cb", "\u5b8c\u6210\u4efb\u52a1!!", "\u4efb\u52a1\u5931\u8d25!!"
                });
        pauseMenu = (new String[]
                {
                    "- PAUSE -", "\u91cd\u65b0\u6e38\u620f", "\u6e38\u620f\u6682\u505c", "\u6709\u3000\u97f3\u4e50", "\u6709\u3000\u632f\u52a8", "\u65e0\u3000\u97f3\u4e50", "\u65e0\u3000\u632f\u52a8", "\u6e38\u620f\u8bf4\u660e"
                });
        colorTable = (new int[]
                {
                    11519, 13749247, 7082495, 13357311, 8388863, 13424895, 11141375, 13946111, 13107440, 13479920,
                    13831378, 15116287, 11341947, 15891442, 13172859, 16749801, 14876774, 16751084, 13893702, 16750244,
                    15204391, 16758934, 14352384, 16750423
                });
        stageConfig = (new int[]
                {
                    0, 3000, 1, 60, 0, 5, 1, 10, 2, 0, 0, 5, 4, 30, 0, 0, 3, 5, 2, 10, 1, 60, 0, 5, 1, 10, 1, 60, 0,
                    5, 0, 3000, 2, 0, 0, 5, 3, 0, 1, 90, 0, 5, 1, 1, 0, 0, 2, 1, 0, 5000, 1, 60, 0, 6, 1, 20, 2, 0, 0, 6, 4,
                    45, 0, 0, 3, 6, 2, 20, 1, 60, 0, 6, 1, 15, 1, 60, 0, 6, 0, 5000, 2, 0, 0, 6, 3, 0, 1, 60, 0, 6, 1, 2, 0,
                    0, 2, 2, 0, 10000, 1, 60, 0, 7, 1, 20, 2, 0, 0, 6, 4, 60, 0, 0, 3, 6, 2, 30, 1, 60, 0, 6, 1, 25, 1, 60,
                    0, 6, 0, 8000, 2, 0, 0, 6, 3, 0, 1, 20, 0, 6, 1, 3, 0, 0, 2, 3, 1, 30, 1, 60, 0, 6, 0, 10000, 2, 0, 0,
                    6
                });
        objX = new int[70];
        objY = new int[70];
        objZ = new int[70];
        velX = new int[70];
        velY = new int[70];
        stopWhenBlocked = new int[70];
        dx = new int[70];
        dy = new int[70];
        dz = new int[70];
        objState = new int[70];
        objTimer = new int[70];
        hp = new int[70];
        maxHp = new int[70];
        hitCount = new int[70];
        animState = new int[70];
        objType = new int[70];
        attackKind = new int[70];
        typeCopy = new int[70];
        facing = new int[70];
        sortedY = new int[70];
        sortedIdx = new int[70];
        spawnOrder = new int[6];
        spawnDist = new int[6];
        spawnSeq = new int[10];
        resumeMode = false;
        fromResume = false;
        fullWidthChars = (new String[]
                {
                    "\uff21", "\uff22", "\uff23", "\uff24", "\uff25", "\uff26", "\uff27", "\uff28", "\uff29", "\uff2a", "\uff2b", "\uff2c", "\uff2d", "\uff2e", "\uff2f", "\uff30", "\uff31", "\uff32",
                    "\uff33", "\uff34", "\uff35", "\uff36", "\uff37", "\uff38", "\uff39", "\uff3a", "\u30fb", "\u3000", "\u3000", "\u3000", "\u2190", "OK"
                });
        nameBuf = new int[3];
    }

    /**
     * Draws the popup image at (14, 44) while popupFrames is positive and counts one frame down
     * per call, whether or not the image has loaded yet.
     */
    public void drawPopup(Graphics gc)
    {
        if(popupFrames > 0)
        {
            gc.setClip(0, 0, 128, 128);
            if(probationImage != null)
            {
                gc.drawImage(probationImage, 14, 44, Graphics.TOP | Graphics.LEFT);
            } else
            {
                try
                {
                    probationImage = Image.createImage("/Probation/showPImg.png");
                }
                catch(Exception e)
                {
                    System.out.println("load map error!");
                }
            }
            popupFrames--;
        }
    }

    // probation screens: steps 0-1 show the end notice, steps 2-3 the full version download page
    public int updateTitle()
    {
        // Scene to return: 10 stays on the probation screens and 1 goes to the main menu.
        int i = 10;
        switch(titleStep)
        {
        // Steps 0 and 2 only set the captions and move on, so input is read from the next frame
        // onward.
        case 0:
            setSoftKeys(leftLabelA, rightLabelA);
            titleStep++;
            break;

        case 1:
            setSoftKeys(leftLabelA, rightLabelA);
            // The key mask that pollDialog treats as cancel returns to the main menu.
            if(canvas.isPressed(262144))
            {
                i = 1;
            } else
            if(canvas.isPressed(196640))
            {
                // The select mask asks the platform to open a web page, then destroys the midlet
                // whatever the result. The six-second sleep holds this thread during that time,
                // and any exception is swallowed, leaving the screen as it is.
                try
                {
                    if(GameMidlet.instance.platformRequest("http://store.vendor.example/Game/Game.jsp?companyID=partner&gameID=genshi&mobileType=N7260&redirectType=1"))
                    {
                        GameMidlet.instance.notifyDestroyed();
                        sleepMs(6000L);
                    } else
                    {
                        GameMidlet.instance.notifyDestroyed();
                        sleepMs(6000L);
                    }
                } catch(Exception e) { }
            }
            break;

        case 2:
            setSoftKeys(leftLabelB, rightLabelB);
            titleStep++;
            break;

        case 3:
            setSoftKeys(leftLabelB, rightLabelB);
            if(canvas.isPressed(4096)) //上方向键
            {
                // With only two options, up and down both flip the choice between 0 and 1.
                if(selectedOption == 0)
                {
                    selectedOption = 1;
                } else
                {
                    selectedOption = 0;
                }
            }
            if(canvas.isPressed(32768))//下方向键
            {
                if(selectedOption == 0)
                {
                    selectedOption = 1;
                } else
                {
                    selectedOption = 0;
                }
            }
            if(canvas.isPressed(262144))
            {
                i = 1;
            } else
            if(canvas.isPressed(196640))
            {
                // Options 0 and 1 request different pages. Option 0 then destroys the midlet
                // directly, while option 1 goes through canvas.requestExit.
                if(selectedOption == 0)
                {
                    try
                    {
                        if(GameMidlet.instance.platformRequest("http://store.vendor.example/Game/Game.jsp?companyID=partner&gameID=genshi&mobileType=N7260&redirectType=0"))
                        {
                            GameMidlet.instance.notifyDestroyed();
                            sleepMs(6000L);
                        } else
                        {
                            GameMidlet.instance.notifyDestroyed();
                            sleepMs(6000L);
                        }
                    } catch(Exception e) { }
                } else
                {
                    try
                    {
                        if(GameMidlet.instance.platformRequest("http://store.vendor.example/Game/Game.jsp?companyID=partner&gameID=genshi&mobileType=N7260&redirectType=1"))
                        {
                            canvas.requestExit(Integer.MIN_VALUE, true);
                            sleepMs(6000L);
                        } else
                        {
                            canvas.requestExit(Integer.MIN_VALUE, true);
                            sleepMs(6000L);
                        }
                    } catch(Exception e) { }
                }
            }
            break;

        default:
            break;
        }
        return i;
    }

    // draws the probation screens driven by updateTitle()
    public void drawMenuScreen(Graphics gc)
    {
        // Case 0 has no break, so the first paint both loads the images and draws the end notice.
        // Case 2 only loads the images and advances, so step 3 draws from the next paint onward.
        switch(menuStep)
        {
        case 0:
            loadProbationImages();
            menuStep++;

        case 1:
            drawEndNotice(gc);
            // End-notice layout: image 3 below the text, the arrow offset by (5, 59) from the
            // blink origin, and fixed captions.
            gc.drawImage(fontImage3, 35, 90, Graphics.TOP | Graphics.LEFT);
            drawBlink(gc, 5, 59);
            drawSoftKeys(gc, "\u786e\u5b9a", "\u9996\u9875");
            break;

        case 2:
            loadProbationImages();
            menuStep++;
            break;

        case 3:
            clearScreen(gc);
            // The highlighted option swaps the image pair and puts the arrow either on the top row
            // or 40 pixels lower.
            if(selectedOption == 0)
            {
                gc.drawImage(fontImage1, 25, 30, Graphics.TOP | Graphics.LEFT);
                gc.drawImage(fontImage4, 25, 70, Graphics.TOP | Graphics.LEFT);
                drawBlink(gc, 0, 0);
            } else
            {
                gc.drawImage(fontImage2, 25, 30, Graphics.TOP | Graphics.LEFT);
                gc.drawImage(fontImage3, 25, 70, Graphics.TOP | Graphics.LEFT);
                drawBlink(gc, 0, 40);
            }
            drawSoftKeys(gc, "\u786e\u5b9a", "\u9996\u9875");
            break;

        default:
            break;
        }
    }

    public void drawBlink(Graphics gc, int x, int y)//闪烁的图(箭头)
    {
        // blinkTick decides the draw position. The shifted draw moves the image left by one arrow
        // width inside the same clip, so a different part of the image shows, or nothing if the
        // image is only one arrow wide.
        if(blinkTick < 5)
        {
            blinkTick++;
            gc.setClip(blinkX + x, blinkY + y, blinkWidth, blinkHeight);
            gc.drawImage(blinkImage, blinkX + x, blinkY + y, Graphics.TOP | Graphics.LEFT);
        } else
        if(blinkTick < 10)
        {
            blinkTick++;
            gc.setClip(blinkX + x, blinkY + y, blinkWidth, blinkHeight);
            gc.drawImage(blinkImage, (blinkX + x) - blinkWidth, blinkY + y, Graphics.TOP | Graphics.LEFT);
        } else
        {
            blinkTick = 0;
            gc.setClip(blinkX + x, blinkY + y, blinkWidth, blinkHeight);
            gc.drawImage(blinkImage, (blinkX + x) - blinkWidth, blinkY + y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Clears to the probation background and draws the three notice lines centred at x 64 on a
     * 128-pixel layout, 20 pixels apart.
     */
    public void drawEndNotice(Graphics gc)
    {
        clearScreen(gc);
        gc.setColor(0, 0, 0);
        gc.drawString("\u8bc4\u6d4b\u7248\u7ed3\u675f\uff0c\u5b8c\u6574", 64, 25, Graphics.HCENTER | Graphics.TOP);
        gc.drawString("\u7248\u5c06\u62e5\u6709\u66f4\u591a\u4e30\u5bcc", 64, 45, Graphics.HCENTER | Graphics.TOP);
        gc.drawString("\u5185\u5bb9\u3002", 64, 65, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Fills the 176 by 208 area with dark grey and draws backgroundImage at the origin.
     * loadProbationImages must have run first, because drawImage rejects a null image.
     */
    public void clearScreen(Graphics gc)
    {
        gc.setClip(0, 0, 176, 240);
        gc.setColor(60, 55, 50);
        gc.fillRect(0, 0, 176, 208);
        gc.setColor(255, 0, 0);
        gc.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Loads the six probation images once, guarded by blinkImage. If the first load fails, all are
     * retried on the next call. If a later load fails after blinkImage is set, that image stays
     * null.
     */
    public void loadProbationImages()
    {
        if(blinkImage == null)
        {
            try
            {
                blinkImage = Image.createImage("/Probation/pecott.png");
                backgroundImage = Image.createImage("/Probation/bgPImg.png");
                fontImage1 = Image.createImage("/Probation/font1.png");
                fontImage2 = Image.createImage("/Probation/font2.png");
                fontImage3 = Image.createImage("/Probation/font3.png");
                fontImage4 = Image.createImage("/Probation/font4.png");
            }
            catch(Exception ex)
            {
                System.out.println(new StringBuffer().append(ex).append("load map error!").toString());
            }
        }
    }

    /**
     * Sleeps for the given time and ignores interruption.
     */
    private void sleepMs(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(Exception e) { }
    }

    /**
     * Draws a white caption bar 17 pixels tall at y 111 of a 128-pixel square, with the left text
     * left-aligned and the right text right-aligned. A null side is left blank.
     */
    public void drawSoftKeys(Graphics gc, String left, String right)
    {
        gc.setClip(0, 0, 128, 128);
        gc.setColor(0xffffff);
        gc.fillRect(0, 111, 128, 17);
        gc.setColor(0);
        if(left != null)
        {
            gc.drawString(left, 0, 111, Graphics.TOP | Graphics.LEFT);
        }
        if(right != null)
        {
            gc.drawString(right, 128, 111, Graphics.TOP | Graphics.RIGHT);
        }
    }

    /**
     * Sets up the layout from the display and the font. It must run before the first updateGame,
     * because prevScene -1 makes that call enter scene 0.
     */
    public void initGame()
    {
        font = canvas.fontForSize(2);
        lineHeight = font.getHeight() + 1;
        charWidth = font.stringWidth("\uff20");
        random = new Random();
        screenWidth = GameMidlet.displayWidth;
        screenHeight = GameMidlet.displayHeight;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        // Example: a 176-pixel-wide display with borderX 24 leaves a 128-pixel-wide play area.
        clipWidth = screenWidth - GameMidlet.borderX * 2;
        clipHeight = screenHeight - GameMidlet.borderY * 2;
        prevScene = -1;
        sceneId = 0;
        subState = 0;
        DeviceEffects.setEnabled(true);
    }

    // pause handling; returns false once the player resumes
    boolean updatePause()
    {
        // Step 0 runs once per pause and falls through into step 1: it stops all sound and swaps
        // in the continue caption. The caption check keeps the captions saved on first entry from
        // being replaced by the continue caption itself.
        switch(GameMidlet.pauseStep)
        {
        case 0:
            stopAllSounds();
            if(!leftSoftText.equals("\u7ee7\u7eed"))
            {
                leftCaption = leftSoftText;
                rightCaption = rightSoftText;
                setSoftKeys("\u7ee7\u7eed", null);
            }
            GameMidlet.pauseStep++;

        case 1:
            // Step 1 paints one pause frame per call and sleeps 50 ms. The mask 131072 clears the
            // pause, restores the saved captions and flushes keys, and the method then returns
            // false.
            animTick++;
            canvas.repaint();
            canvas.serviceRepaints();
            try { Thread.sleep(50L); } catch(Exception ex) { }
            if(canvas.isPressed(131072)) //从暂停状态回到游戏
            {
                GameMidlet.paused = false;
                setSoftKeys(leftCaption, rightCaption);
                canvas.resetKeys();
                canvas.repaint();
                canvas.serviceRepaints();
                return false;
            }
            break;

        default:
            break;
        }
        return true;
    }

    public void updateGame()
    {
        // The loading scene ignores pause. In other scenes updatePause owns the frame until it
        // returns false, and then the track that was playing before the pause restarts with its
        // mode on channel 0.
        if(GameMidlet.paused)
        {
            if(sceneId == 0)
            {
                GameMidlet.paused = false;
            } else
            {
                if(updatePause())
                {
                    return;
                }
                canvas.repaint();
                canvas.serviceRepaints();
                playMusic(currentTrack, currentMode, 0);
            }
        }
        // An open dialog consumes the whole frame, including the frame on which it closes.
        if(updateDialog())
        {
            return;
        }
        // Keys are handled before the update, so a press changes subState in time for this frame's
        // updateScene.
        handleSceneKeys(sceneId, savedKey);
        // Counts down the vibration set by startVibration and switches it off when the count
        // reaches 0.
        if(vibrationFrames > 0)
        {
            if(--vibrationFrames <= 0)
            {
                stopVibration();
            }
        }
        // prevScene lags one frame behind, so enterScene runs exactly once, just before the first
        // updateScene of a new scene.
        if(prevScene != sceneId)
        {
            enterScene(sceneId);
        }
        int next = updateScene(sceneId);
        canvas.updateKeys();
        // On a change, the old scene's leaveScene runs (which stops vibration and sound), and
        // subState is parked at -1 until enterScene resets it on the next frame.
        if(sceneId != next)
        {
            leaveScene(sceneId);
            subState = -1;
        }
        prevScene = sceneId;
        sceneId = next;
        // 99 is also what updateScene returns for an unknown scene id.
        if(sceneId == 99)
        {
            canvas.requestExit(-1, true);
        }
        // Switches the backlight on again every frame while setting 3 is on.
        if(saveData[3] == 1)
        {
            DeviceEffects.setLightOn(true);
        }
    }

    /**
     * Darkens the current frame with black lines on every other column, draws a white band three
     * lineSpacing rows tall across the middle with two black rules, then draws the pause text,
     * which alternates between white (invisible on the band) and black.
     */
    void drawPauseScreen(Graphics gc)
    {
        gc.setFont(smallFont);
        gc.setColor(0);
        for(int i = 0; i < screenWidth; i += 2)
        {
            gc.drawLine(i, 0, i, screenHeight - 1);
        }
        gc.setFont(smallFont);
        gc.setColor(0xffffff);
        gc.fillRect(0, (screenHeight - (lineSpacing * 3)) / 2, screenWidth, lineSpacing * 3);
        gc.setColor(0);
        gc.drawLine(0, ((screenHeight - (lineSpacing * 3)) / 2) + 1, screenWidth, ((screenHeight - (lineSpacing * 3)) / 2) + 1);
        gc.drawLine(0, ((screenHeight + (lineSpacing * 3)) / 2) - 2, screenWidth, ((screenHeight + (lineSpacing * 3)) / 2) - 2);
        // Example: animTick values 2 and 3 give white text and 4 and 5 give black, so the text
        // blinks every two paused frames.
        if((animTick & 0x2) != 0)
        {
            gc.setColor(0xffffff);
        } else
        {
            gc.setColor(0);
        }
        gc.setClip(0, 0, screenWidth, screenHeight);
        gc.drawString(pauseText, screenWidth / 2, (screenHeight - lineSpacing) / 2, Graphics.HCENTER | Graphics.TOP);
        gc.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the current scene, then black bars over the border outside the clip rectangle (except
     * while loading), then either the pause overlay or the open dialog on top.
     */
    public void paintGame(Graphics gc)
    {
        // A pending redraw request first clears the whole screen to black and drops held keys.
        if(canvas.isRedrawNeeded())
        {
            canvas.resetKeys();
            gc.setColor(canvas.toDeviceColor(0));
            gc.fillRect(0, 0, screenWidth, screenHeight);
            canvas.setRedrawNeeded(false);
        }
        gc.setFont(font);
        paintScene(sceneId, gc);
        gc.setColor(canvas.toDeviceColor(0));
        // Example: screenWidth 176 and clipWidth 128 give 24-pixel bars at x 0 and x 152.
        if(screenWidth > clipWidth && 0 != sceneId)
        {
            gc.fillRect(0, 0, (screenWidth - clipWidth) / 2, screenHeight);
            gc.fillRect(((screenWidth - clipWidth) / 2) + clipWidth, 0, (screenWidth - clipWidth) / 2, screenHeight);
        }
        if(screenHeight > clipHeight && 0 != sceneId)
        {
            gc.fillRect(0, 0, screenWidth, (screenHeight - clipHeight) / 2);
            gc.fillRect(0, ((screenHeight - clipHeight) / 2) + clipHeight, screenWidth, (screenHeight - clipHeight) / 2);
        }
        // The pause overlay returns before the dialog is drawn, so a dialog stays hidden while the
        // game is paused.
        if(GameMidlet.paused && sceneId != 0)
        {
            drawPauseScreen(gc);
            return;
        }
        if(dialogVisible)
        {
            drawDialog(gc);
        }
    }

    /**
     * Shows dialog type 0..3 with yes/no captions. The previous captions are kept so that
     * cancelling can put them back.
     */
    void openDialog(int type)
    {
        savedLeftLabel = leftSoftText;
        savedRightLabel = rightSoftText;
        setSoftKeys("是", "否");
        dialogChoice = type;
        dialogVisible = true;
    }

    /**
     * Returns true whenever a dialog was open at the start of the frame, so updateGame skips the
     * scene for that frame. Confirming type 0 exits. Confirming type 3 starts the playfield's
     * closing fade toward the main menu, which is the path the in-game menu uses.
     */
    boolean updateDialog()
    {
        if(!dialogVisible)
        {
            return false;
        }
        switch(pollDialog())
        {
        case 0: // quit confirmed
            canvas.requestExit(Integer.MIN_VALUE, true);
            break;

        case 3: // back to the main menu confirmed
            nextScene = 1;
            stateTimer = 0;
            subState = 7;
            inTransition = true;
            setSoftKeys("", "");
            break;

        default:
            break;
        }
        return true;
    }

    /**
     * Returns dialogChoice on the mask 131072, -2 on the mask 262144 after restoring the captions,
     * and -1 while the player has not decided. Either key hides the dialog and clears keys.
     */
    int pollDialog()
    {
        if(canvas.isPressed(131072))
        {
            dialogVisible = false;
            canvas.resetKeys();
            return dialogChoice;
        }
        if(canvas.isPressed(262144))
        {
            dialogVisible = false;
            setSoftKeys(savedLeftLabel, savedRightLabel);
            canvas.resetKeys();
            return -2;
        } else
        {
            return -1;
        }
    }

    private void drawDialog(Graphics gc)
    {
        // The box is two text lines plus 9 pixels tall and ends just above menuCenterY. Example:
        // lineHeight 14 gives a 37-pixel box starting at y 90, with a white inner border and two
        // centred lines.
        int boxHeight = lineHeight * 2 + 9;
        int boxTop = (menuCenterY - boxHeight) - 1;
        gc.setClip(2, boxTop, menuWidth - 4, boxHeight);
        gc.setColor(26112);
        gc.fillRect(2, boxTop, menuWidth - 4, boxHeight);
        gc.setColor(0xffffff);
        gc.drawLine(4, boxTop + 1, menuWidth - 5, boxTop + 1);
        gc.drawLine(4, boxTop + boxHeight - 2, menuWidth - 5, boxTop + boxHeight - 2);
        gc.drawLine(3, boxTop + 2, 3, boxTop + boxHeight - 3);
        gc.drawLine(menuWidth - 4, boxTop + 2, menuWidth - 4, boxTop + boxHeight - 3);
        gc.setColor(10092441);
        gc.drawString(dialogTexts[dialogChoice][0], menuWidth / 2, boxTop + 4, Graphics.TOP | Graphics.HCENTER);
        gc.drawString(dialogTexts[dialogChoice][1], menuWidth / 2, boxTop + lineHeight + 5, Graphics.TOP | Graphics.HCENTER);
    }

    public void onError(Exception ex)
    {
    }

    /**
     * With retry true it keeps calling loadImage until one call succeeds, so it only ever returns
     * true. With retry false it makes one attempt and returns that result.
     */
    public boolean loadImageRetry(int resIdx, String path, boolean retry)
    {
        boolean ok;
        do
        {
            if(ok = loadImage(resIdx, path))
            {
                retry = false;
            }
        } while(retry);
        return ok;
    }

    // load image from JAR resources
    public boolean loadImage(int resIdx, String path)
    {
        try
        {
            // The old image is dropped and collected before the new one is decoded.
            releaseImage(resIdx);
            // The resource path is '/' + name + '.png'. On any failure the slot is left empty and
            // the method returns false.
            imageCache[resIdx] = Image.createImage(new StringBuffer().append("/").append(path).append(".png").toString());
            return true;
        }
        catch(Exception ex)
        {
            imageCache[resIdx] = null;
            return false;
        }
    }

    // draw cached image at position
    public void drawCachedImage(Graphics gc, int resIdx, int posX, int posY, int anchor)
    {
        if(imageCache[resIdx] != null)
        {
            gc.drawImage(imageCache[resIdx], posX, posY, anchor);
        }
    }

    // draw a region of a cached image, positioned by anchor
    public void drawSprite(Graphics gc, int resIdx, int posX, int posY, int srcX, int srcY, int sw, int sh, int anchor)
    {
        // anchor only converts posX and posY to a top-left corner through alignX and alignY; 0
        // means they already are one. The source rectangle is cut out by clipping to sw × sh and
        // drawing the whole image shifted by (-srcX, -srcY). Example: source (64, 24), size 32 ×
        // 24, at (100, 50) clips to (100, 50, 32, 24) and draws the image at (36, 26).
        if(anchor != 0)
        {
            posX = alignX(gc, posX, sw, anchor);
            posY = alignY(gc, posY, sh, anchor);
        }
        if(imageCache[resIdx] != null)
        {
            gc.setClip(posX, posY, sw, sh);
            gc.drawImage(imageCache[resIdx], posX - srcX, posY - srcY, Graphics.TOP | Graphics.LEFT);
            // The clip is reset to the whole screen, so callers cannot rely on a clip they set
            // beforehand.
            gc.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    // release image resource
    public boolean releaseImage(int resIdx)
    {
        // Drops the cached image and asks the VM to collect it.
        imageCache[resIdx] = null;
        System.gc();
        return true;
    }

    // always reports success
    public boolean skipImage(int resIdx, String path)
    {
        return true;
    }

    /**
     * Remembers the track for resume. The file is loaded even with music off but only played when
     * setting 0 is on. mode 0 loops, 1 plays once.
     */
    public void playMusic(int track, int mode, int channel)
    {
        currentTrack = track;
        currentMode = mode;
        try
        {
            music.load(channel, musicFiles[track]);
            if(saveData[0] > 0)
            {
                SoundPlayer.play(channel, mode);
                SoundPlayer.setVolume(0, 100);
            }
        } catch(Exception ex) {}
    }

    /**
     * Stops the given channel and swallows any exception.
     */
    public void stopSound(int effect, int channel)
    {
        try
        {
            SoundPlayer.stop(channel);
        } catch(Exception ex) {}
    }

    /**
     * Stops channels 0 to 3.
     */
    public void stopAllSounds()
    {
        for(int i = 0; i < 4; i++)
        {
            stopSound(0, i);
        }
    }

    /**
     * Vibrates for ceil(strength / 100) frames when setting 2 is on: 500 gives 5 frames, 250 gives
     * 3. A longer pending vibration is never shortened.
     */
    public void startVibration(int strength)
    {
        int beats = strength / 100;
        if(strength % 100 > 0)
        {
            beats++;
        }
        if(saveData[2] == 1 && beats > 0)
        {
            DeviceEffects.setVibrating(true);
            if(beats > vibrationFrames)
            {
                vibrationFrames = beats;
            }
        }
    }

    /**
     * Turns the vibrator off and clears the counter, which ends updateGame's countdown.
     */
    public void stopVibration()
    {
        DeviceEffects.setVibrating(false);
        vibrationFrames = 0;
    }

    /**
     * Records the captions and rebuilds both Commands. A null caption leaves that side without a
     * command, while an empty string still creates one.
     */
    public void setSoftKeys(String left, String right)
    {
        leftCommand = null;
        rightCommand = null;
        System.gc();
        leftSoftText = left;
        rightSoftText = right;
        if(left != null)
        {
            leftCommand = new Command(left, Command.SCREEN, 1);
        } else
        {
            leftCommand = null;
        }
        if(right != null)
        {
            rightCommand = new Command(right, Command.SCREEN, 2);
        } else
        {
            rightCommand = null;
        }
    }

    // draw text string
    public void drawText(Graphics gc, String text, int posX, int posY, int anchor)
    {
        if(text != null)
        {
            gc.drawString(text, posX, posY, anchor);
        }
    }

    // draw text with a shadow offset down-right
    public void drawOutlinedText(Graphics gc, String text, int posX, int posY, int color, int shadowColor, int anchor)
    {
        // The shadow is drawn at offsets (+1, 0), (+1, +1) and (0, +1) before the main text,
        // giving a one-pixel edge down and to the right.
        gc.setColor(canvas.toDeviceColor(shadowColor));
        drawText(gc, text, posX + 1, posY + 0, anchor);
        drawText(gc, text, posX + 1, posY + 1, anchor);
        drawText(gc, text, posX + 0, posY + 1, anchor);
        gc.setColor(canvas.toDeviceColor(color));
        drawText(gc, text, posX, posY, anchor);
    }

    // align X coordinate based on anchor flags
    int alignX(Graphics gc, int posX, int width, int anchor)
    {
        // HCENTER takes precedence over RIGHT; any other anchor counts as left-aligned. Example:
        // width 32 at x 100 gives 84 for HCENTER and 68 for RIGHT.
        if((anchor & Graphics.HCENTER) != 0)
        {
            return posX - (width / 2);
        } else
        if((anchor & Graphics.RIGHT) != 0)
        {
            return posX - width;
        } else
        {
            return posX;
        }
    }

    // align Y coordinate based on anchor flags
    int alignY(Graphics gc, int posY, int height, int anchor)
    {
        // VCENTER takes precedence over BOTTOM; otherwise posY is already the top. Example: height
        // 12 at y 40 gives 34 when centred and 28 for BOTTOM.
        if((anchor & Graphics.VCENTER) != 0)
        {
            return posY - (height / 2);
        } else
        if((anchor & Graphics.BOTTOM) != 0)
        {
            return posY - height;
        } else
        {
            return posY;
        }
    }

    // route key handling to the current scene
    public void handleSceneKeys(int sceneId, int key)
    {
        // Scenes 0 and 10 have no handler here; scene 10 reads its keys in updateTitle.
        switch(sceneId)
        {
        case 1:
            handleMainMenuKey(key);
            break;
        case 2:
            handleRecordKey(key);
            break;
        case 3:
            handlePlayKey(key);
            break;
        case 4:
            handleResultKey(key);
            break;
        case 5:
            handleNameInput(key);
            break;
        case 6:
            handleTaskSelectKey(key);
            break;
        default:
            break;
        }
    }

    // enter a new scene
    public void enterScene(int sceneId)
    {
        // Every scene starts from subState 0, blank captions and cleared keys. The scene's own
        // entry method then sets its first phase.
        subState = 0;
        setSoftKeys("", "");
        canvas.resetKeys();
        switch(sceneId)
        {
        case 0: // loading
            startLoading();
            break;
        case 1: // main menu
            enterMenu();
            break;
        case 2: // records
            enterRecords();
            break;
        case 3: // playfield
            enterNewGame();
            break;
        case 4: // result
            // Entering the result scene is the point where the score is inserted into the records.
            insertRecord();
            break;
        case 5: // name entry
            enterNameEntry();
            break;
        case 6: // task select
            enterTask();
            break;
        default:
            break;
        }
    }

    // update current scene per frame
    public int updateScene(int sceneId)
    {
        // Any scene id without a case returns 99, which updateGame turns into an exit request.
        int next = 99;
        switch(sceneId)
        {
        case 0:
            next = loadAssets();
            break;
        case 1:
            next = updateMainMenu();
            break;
        case 2:
            next = updateRecords();
            break;
        case 3:
            next = updatePlayfield();
            break;
        case 4:
            next = updateResult();
            break;
        case 5:
            next = updateNameEntry();
            break;
        case 6:
            next = updateTaskSelect();
            break;
        case 10: // probation screens
            next = updateTitle();
            break;
        default:
            break;
        }
        return next;
    }

    // leave a scene
    public void leaveScene(int sceneId)
    {
        switch(sceneId)
        {
        case 0:
            leaveLoading();
            break;
        case 1:
            leaveMenu();
            break;
        case 2:
            leaveRecords();
            break;
        case 3:
            leaveStage();
            break;
        case 4:
            leaveResult();
            break;
        case 5:
            leaveNameEntry();
            break;
        case 6:
            leaveTask();
            break;
        default:
            break;
        }
        // Every scene change stops vibration and all sound after the scene's own hook has run.
        stopVibration();
        stopAllSounds();
    }

    // paint current scene
    public void paintScene(int sceneId, Graphics gc)
    {
        switch(sceneId)
        {
        case 0:
            drawSplash(gc, 0);
            break;
        case 1:
            drawMainMenu(gc, 0);
            break;
        case 2:
            drawRecords(gc, 0);
            break;
        case 3:
            drawPlayfield(gc, 0);
            break;
        case 4:
            drawResultScreen(gc, 0);
            break;
        case 5:
            drawNameEntry(gc, 0);
            break;
        case 6:
            drawTaskScreen(gc, 0);
            break;
        case 10:
            drawMenuScreen(gc);
            break;
        default:
            break;
        }
    }

    // 从 RecordStore "GenShi" 加载存档数据
    void loadSaveData()
    {
        int i;
        try
        {
            // Record 1 holds 25 ints in the order 0, 2, 3, 1, 4, then scores 5..9 and names
            // 10..24. writeSaveData must keep exactly this order.
            RecordStore store = RecordStore.openRecordStore("GenShi", false);
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            saveData[0] = dis.readInt();
            saveData[2] = dis.readInt();
            saveData[3] = dis.readInt();
            saveData[1] = dis.readInt();
            saveData[4] = dis.readInt();
            for(int k = 0; k < 5; k++)
            {
                saveData[5 + k] = dis.readInt();
            }
            for(i = 0; i < 15; i++)
            {
                saveData[10 + i] = dis.readInt();
            }
            dis.close();
            bais.close();
            store.closeRecordStore();
        }
        catch(Exception ex)
        {
            // Any failure, such as a missing store or a short record, resets every entry: all four
            // flags on, no task cleared, scores 5000 down to 1000 in steps of 1000, and the three
            // name cells of row i all set to cell i.
            saveData[0] = 1;
            saveData[2] = 1;
            saveData[3] = 1;
            saveData[1] = 1;
            saveData[4] = 0;
            for(i = 0; i < 5; i++)
            {
                saveData[5 + i] = 5000 - i * 1000;
                saveData[10 + i * 3 + 0] = i;
                saveData[10 + i * 3 + 1] = i;
                saveData[10 + i * 3 + 2] = i;
            }
        }
        SoundPlayer.setVolume(0, 100);
    }

    // 将游戏设置和数据记录写入 RecordStore "GenShi"
    void writeSaveData()
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        // The store is deleted and recreated so that the single record added below gets record id
        // 1, the id loadSaveData reads. When no store exists yet the delete throws, and that
        // exception is ignored.
        try
        {
            RecordStore.deleteRecordStore("GenShi");
        } catch(RecordStoreException e) { }
        try
        {
            // Same field order as loadSaveData.
            dos.writeInt(saveData[0]);
            dos.writeInt(saveData[2]);
            dos.writeInt(saveData[3]);
            dos.writeInt(saveData[1]);
            dos.writeInt(saveData[4]);
            for(int k = 0; k < 5; k++)
            {
                dos.writeInt(saveData[5 + k]);
            }
            for(int k = 0; k < 15; k++)
            {
                dos.writeInt(saveData[10 + k]);
            }
            dos.flush();
            dos.close();
            byte[] data = baos.toByteArray();
            baos.close();
            RecordStore store = RecordStore.openRecordStore("GenShi", true);
            store.getSize();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        }
        catch(Exception ex) { }
    }

    /**
     * Creates the playfield-sized back buffer used by drawBackground and the scene backgrounds.
     * Failing to create it is fatal.
     */
    public void startLoading()
    {
        stateTimer = 0;
        subState = 1;
        if(bufferImage == null)
        {
            try
            {
                bufferImage = Image.createImage(clipWidth, clipHeight);
                bufferGraphics = bufferImage.getGraphics();
            }
            catch(Exception ex)
            {
                GameMidlet.fail(null);
            }
        }
    }

    /**
     * Forces a repaint and waits 1500ms so the splash screen is visible.
     * Only executed on first load (firstLoad flag).
     */
    void waitFrame()
    {
        canvas.repaint();
        canvas.serviceRepaints();
        try { Thread.sleep(1500L); } catch(Exception ex) { }
        firstLoad = false;
    }

    // 分步加载：存档→图片→声音
    public int loadAssets()
    {
        // On the first run only, holds the splash for 1500 ms.
        if(firstLoad)
        {
            waitFrame();
        }
        LoadingScreen.setup(128, 128, 33);
        int result = 0;
        // subState 1 walks stateTimer through three steps: 0 reads the save, 1..16 load images
        // into slots 0..15, and 17..27 pass the sound names to skipImage. Each image or skip step
        // pumps a frame, so the progress display advances within a single call.
        if(subState == 1)
        {
            if(stateTimer == 0)
            {
                loadSaveData();
                stateTimer++;
                pumpFrame();
            } else
            {
                if(stateTimer <= 16)
                {
                    // All 16 images load within this one call, each retried until it succeeds. The
                    // call then returns 0 so the scene stays on loading.
                    while(stateTimer <= 16)
                    {
                        int resIdx = stateTimer - 1;
                        System.gc();
                        if(loadImageRetry(resIdx, resourceNames[stateTimer - 1], true))
                        {
                            stateTimer++;
                            pumpFrame();
                        } else
                        {
                            GameMidlet.fail(null);
                        }
                        canvas.updateKeys();
                    }
                    return result;
                }
                if(stateTimer <= 27)
                {
                    while(stateTimer <= 27)
                    {
                        int resIdx = stateTimer - 16 - 1;
                        System.gc();
                        if(skipImage(resIdx, resourceNames[stateTimer - 1]))
                        {
                            stateTimer++;
                            pumpFrame();
                        } else
                        {
                            GameMidlet.fail(null);
                        }
                        canvas.updateKeys();
                    }
                    return result;
                }
                // The call after the skips switches to subState 2, which pumps five more frames
                // and then returns 1 to open the main menu. The scene therefore takes nine calls
                // in total: save, images, skips, this switch, and five pumps.
                stateTimer = 0;
                subState = 2;
            }
        } else
        if(subState == 2)
        {
            pumpFrame();
            if(++stateTimer >= 5)
            {
                result = 1;
            }
        }
        return result;
    }

    // 帧刷新+等待
    void pumpFrame()
    {
        // Steps the splash and loading animations, forces an immediate paint and sleeps 100 ms.
        // The loading loops call it so that progress stays visible while one updateScene call
        // runs.
        SplashScreen.update();
        LoadingScreen.update();
        canvas.repaint();
        canvas.serviceRepaints();
        try { Thread.sleep(100L); } catch(Exception ex) { }
    }

    public void leaveLoading()
    {
    }

    public void drawSplash(Graphics gc, int mode)
    {
        if(firstLoad)
        {
            SplashScreen.paint(gc);
        } else
        {
            LoadingScreen.paint(gc, GameMidlet.instance);
        }
    }

    // main menu key handling
    public void handleMainMenuKey(int key)
    {
        // In subState 2, the masks that updatePlayer treats as up and down move menuIndex,
        // wrapping over the five entries.
        if(subState == 2)
        {
            if(canvas.isPressed(4100))
            {
                menuIndex--;
                if(menuIndex < 0)
                {
                    menuIndex = 4;
                }
            }
            if(canvas.isPressed(33024))
            {
                menuIndex++;
                if(menuIndex >= 5)
                {
                    menuIndex = 0;
                }
            }
            // Settings (index 4) opens straight into sub-menu 2 over a tiled background. The other
            // entries go to subState 3, which updateMainMenu acts on.
            if(canvas.isPressed(196640))
            {
                if(menuIndex == 4)
                {
                    subState = 5;
                    setSoftKeys(" ", "返回");
                    setSoftKeys("选择", "返回");
                    subMenu = 2;
                    settingRow = 0;
                    drawBackground(0, 2, 1);
                } else
                if(menuIndex == 5)
                {
                    subState = 5;
                    setSoftKeys(" ", "返回");
                    subMenu = 1;
                    helpPage = 0;
                    drawBackground(0, 2, 1);
                } else
                {
                    subState = 3;
                }
            }
            // The cancel mask asks whether to quit.
            if(canvas.isPressed(262144))
            {
                openDialog(0);
            }
            if(canvas.isPressed(1024))
            {
            }
            if(canvas.isPressed(2048))
            {
            }
        } else
        if(subState == 5 && handleMenuKeys(key) != 0)
        {
            // While a sub-menu is open, any non-zero result from handleMenuKeys returns to the
            // list. With gameEntered false, leaving settings gives result 2.
            subState = 2;
            setSoftKeys("选择", "退出");
        }
    }

    /**
     * Clears gameEntered so that help and settings behave as main-menu screens, and starts track 7
     * looping.
     */
    public void enterMenu()
    {
        gameEntered = false;
        stateTimer = 0;
        subState = 1;
        playMusic(7, 0, 0);
    }

    public int updateMainMenu()
    {
        // Phases: 1 and 4 run six frames (stateTimer must exceed 5), 2 and 5 cycle stateTimer for
        // the arrow bob, and 3 acts on the chosen item.
        int nextState = 1;
        switch(subState)
        {
        case 1: // fade in
        case 4: // fade out
            if(++stateTimer > 5)
            {
                if(subState == 1)
                {
                    setSoftKeys("选择", "退出");
                    stateTimer = 0;
                    subState = 2;
                    break;
                }
                nextState = nextScene;
            }
            break;
        case 2:
        case 5:
            stateTimer++;
            stateTimer &= 0x7;
            break;
        case 3: // item chosen
            // Item 2 shows the popup for 20 frames and stays on the menu.
            if(menuIndex == 2)
            {
                popupFrames = 20;
                subState = 2;
                break;
            }
            // The other items set the destination. Steps 2 and 2 open scene 10 on its download
            // page.
            if(menuIndex == 0)
            {
                nextScene = 10;
                titleStep = 2;
                menuStep = 2;
            } else
            if(menuIndex == 1)
            {
                nextScene = 6;
                taskSubMode = 0;
            } else
            if(menuIndex == 3)
            {
                nextScene = 2;
                recordsFrom = 0;
            }
            // The fade-out then returns nextScene once stateTimer passes 5.
            stateTimer = 0;
            subState = 4;
            setSoftKeys(" ", " ");
            break;
        default:
            break;
        }
        return nextState;
    }

    public void leaveMenu()
    {
    }

    // 主菜单界面的绘制
    public void drawMainMenu(Graphics gc, int mode)
    {
        // Phases 1 to 4 draw the title image and the five items, with the selected item in yellow.
        // Arrows cut from image 12 sit on both sides of the selected text and move 2 pixels
        // outward on every other pair of frames.
        if((subState >= 1) && (subState <= 4))
        {
            // Centres the 24-pixel arrow sprite on a text row. The value is negative when
            // lineHeight is below 24.
            int arrowOffset = (lineHeight - 24) / 2;
            drawCachedImage(gc, 6, centerX, centerY, Graphics.HCENTER | Graphics.VCENTER);
            for(int i = 0; i < mainMenuItems.length; i++)
            {
                int col;
                if(i == menuIndex)
                {
                    col = 0xffff00;
                } else
                {
                    col = 0xa00000;
                }
                drawOutlinedText(gc, mainMenuItems[i], centerX, (centerY + (i * (lineHeight + 0))) - 3, col, 0, Graphics.HCENTER | Graphics.TOP);
            }
            drawSprite(gc, 12, centerX - font.stringWidth(mainMenuItems[menuIndex]) / 2 - stateTimer / 2 % 2 * 2, centerY + menuIndex * (lineHeight + 0) + arrowOffset - 1 - 3, 64, 24, 32, 24, Graphics.RIGHT | Graphics.TOP);
            drawSprite(gc, 12, centerX + font.stringWidth(mainMenuItems[menuIndex]) / 2 + stateTimer / 2 % 2 * 2, centerY + menuIndex * (lineHeight + 0) + arrowOffset - 1 - 3, 64, 24, 32, 24, Graphics.LEFT | Graphics.TOP);
            // The fade in uses step 5 - stateTimer so the cover opens; the fade out uses
            // stateTimer so it closes.
            if((subState == 1) || (subState == 4))
            {
                drawFade(gc, 5, subState == 1 ? 5 - stateTimer : stateTimer, 0);
            }
        } else
        if(subState == 5)
        {
            drawSubMenu(gc, 0);
        } else
        {
            gc.setColor(canvas.toDeviceColor(0));
            gc.fillRect(centerX - (clipWidth / 2), centerY - (clipHeight / 2), clipWidth, clipHeight);
        }
        if(popupFrames > 0)
        {
            drawPopup(gc);
        }
    }

    /**
     * Redraws the tiled background into the buffer and opens either the in-game list (row 0) or
     * the key-wait sub-menu 4, with the list cursor at the top.
     */
    public void setMenuRow(int row)
    {
        drawBackground(0, 2, 1);
        subMenu = row == 0 ? 0 : 4;
        menuRow = 0;
    }

    // 菜单/帮助/设置子界面的按键处理
    public int handleMenuKeys(int key)
    {
        // Returns 0 when there is nothing to do, 1 to go back to the main menu, 2 to close the
        // menu or sub-menu, and 3 to restart. The caller decides what each result means in its
        // scene.
        int result = 0;
        if(subMenu == 0)
        {
            if(canvas.isPressed(4100) && --menuRow < 0)
            {
                menuRow = 5;
            }
            if(canvas.isPressed(33024) && ++menuRow > 5)
            {
                menuRow = 0;
            }
            // Row 0 restarts, 1 continues, 2 opens settings, 3 help, 4 the main menu, and 5 the
            // quit dialog. The cancel mask also continues.
            if(canvas.isPressed(196640))
            {
                if(menuRow == 0)
                {
                    result = 3;
                } else
                if(menuRow == 1)
                {
                    result = 2;
                } else
                if(menuRow == 3)
                {
                    setSoftKeys(" ", "返回");
                    subMenu = 1;
                    helpPage = 0;
                } else
                if(menuRow == 2)
                {
                    setSoftKeys("选择", "返回");
                    subMenu = 2;
                    settingRow = 0;
                } else
                if(menuRow == 4)
                {
                    result = 1;
                } else
                if(menuRow == 5)
                {
                    openDialog(0);
                }
            }
            if(canvas.isPressed(262144))
            {
                result = 2;
            }
        } else
        if(subMenu == 1)
        {
            // Help pages turn with the left and right masks and wrap over 11 pages. Back returns
            // to the list during a game and closes help otherwise.
            if(canvas.isPressed(8208) && --helpPage < 0)
            {
                helpPage = 10;
            }
            if(canvas.isPressed(16448) && ++helpPage >= 11)
            {
                helpPage = 0;
            }
            if(canvas.isPressed(262144))
            {
                if(gameEntered)
                {
                    subMenu = 0;
                    setSoftKeys("选择", "返回");
                } else
                {
                    result = 2;
                }
            }
        } else
        if(subMenu == 2)
        {
            if(canvas.isPressed(4100) && --settingRow < 0)
            {
                settingRow = 1;
            }
            if(canvas.isPressed(33024) && ++settingRow > 1)
            {
                settingRow = 0;
            }
            // Toggling subtracts one and takes the absolute value, so 1 becomes 0 and 0 becomes -1
            // and then 1. Turning music on restarts the current scene's track: 1 on the playfield
            // and 7 on the main menu.
            if(canvas.isPressed(196640))
            {
                saveData[0 + settingRow]--;
                if(saveData[0 + settingRow] < 0)
                {
                    saveData[0 + settingRow] *= -1;
                }
                if(settingRow == 0)
                {
                    if(saveData[0] == 0)
                    {
                        stopAllSounds();
                    } else
                    {
                        if(sceneId == 3)
                        {
                            if(gameMode == 0)
                            {
                                playMusic(1, 0, 0);
                            } else
                            {
                                playMusic(1, 0, 0);
                            }
                        } else
                        if(sceneId == 1)
                        {
                            playMusic(7, 0, 0);
                        }
                        SoundPlayer.setVolume(0, 100);
                    }
                } else
                if(settingRow == 1)
                {
                    // Switching row 1 on calls startVibration(200), which only vibrates when
                    // saveData[2] is 1; switching it off stops vibration.
                    if(saveData[0 + settingRow] == 1)
                    {
                        startVibration(200);
                    } else
                    {
                        stopVibration();
                    }
                }
            }
            // Leaving settings always writes the save, so the toggles persist.
            if(canvas.isPressed(262144))
            {
                if(gameEntered)
                {
                    subMenu = 0;
                    writeSaveData();
                    setSoftKeys("选择", "返回");
                } else
                {
                    writeSaveData();
                    result = 2;
                }
            }
        } else
        if(subMenu == 4)
        {
            // Sub-menu 4 waits for the mask 131072, then restarts track 7 and closes.
            if(canvas.isPressed(131072))
            {
                playMusic(7, 0, 0);
                result = 2;
            }
            if(canvas.isPressed(262144))
            {
            }
        }
        return result;
    }

    public void drawSubMenu(Graphics gc, int mode)
    {
        // Centres the 8-pixel arrow on a text row.
        int arrowOffset = (lineHeight - 8) / 2;
        if(bufferImage != null)
        {
            gc.drawImage(bufferImage, centerX - (clipWidth / 2), centerY - (clipHeight / 2), Graphics.TOP | Graphics.LEFT);
        }
        if(subMenu == 0)
        {
            drawOutlinedText(gc, " [菜单] ", centerX - (clipWidth / 2), centerY - (clipHeight / 2) + (lineHeight / 2), 0xffffff, 0x808080, Graphics.LEFT | Graphics.TOP);
            // Task mode during play shows fullMenu and every other case shows newGameMenu; both
            // lists have six rows.
            if((sceneId == 3) && (gameMode != 0))
            {
                activeMenu = fullMenu;
            } else
            {
                activeMenu = newGameMenu;
            }
            // Rows start one line below the title and 24 pixels in from the left, with the
            // selected row in yellow.
            for(int i = 0; i < 6; i++)
            {
                drawOutlinedText(gc, activeMenu[i], centerX - (clipWidth / 2) + 24, centerY - (clipHeight / 2) + (i + 1) * lineHeight + (lineHeight / 2), i == menuRow ? 0xffff00 : 0xffffff, 0x808080, Graphics.LEFT | Graphics.TOP);
            }
            drawSprite(gc, 12, centerX - (clipWidth / 2) + 8 + stateTimer / 2 % 2 * 2, centerY - (clipHeight / 2) + (menuRow + 1) * lineHeight + arrowOffset - 1 + (lineHeight / 2), 24, 12, 8, 12, Graphics.RIGHT | Graphics.TOP);
            return;
        }
        if(subMenu == 1)
        {
            // The seven help rows share the height above the page counter, clamped between 1 and
            // 1.5 line heights. Example: clipHeight 208 and lineHeight 14 give 188 / 7 = 26,
            // clamped to 21.
            int rowStep = (clipHeight - lineHeight - 6) / 7;
            if(rowStep <= lineHeight)
            {
                rowStep = lineHeight;
            } else
            if(rowStep > lineHeight * 3 / 2)
            {
                rowStep = lineHeight * 3 / 2;
            }
            drawSprite(gc, 12, centerX - (clipWidth / 2) + stateTimer / 2 % 2 * 2 + 2, centerY + (clipHeight / 2) - 2, 16, 12, 8, 12, Graphics.LEFT | Graphics.BOTTOM);
            drawSprite(gc, 12, centerX + (clipWidth / 2) - stateTimer / 2 % 2 * 2 - 2, centerY + (clipHeight / 2) - 2, 24, 12, 8, 12, Graphics.RIGHT | Graphics.BOTTOM);
            for(int i = 0; i < 7; i++)
            {
                int c;
                int bc;
                if(i == 0)
                {
                    c = 0xffff00;
                    bc = 0x808000;
                } else
                {
                    c = 0xffffff;
                    bc = 0x808080;
                }
                // Page lines come from description[helpPage * 7 + i], so page 10 ends at index 76.
                drawOutlinedText(gc, description[helpPage * 7 + i], centerX, centerY - (clipHeight / 2) + rowStep * i + 2, c, bc, Graphics.TOP | Graphics.HCENTER);
            }
            drawOutlinedText(gc, new StringBuffer().append("").append(helpPage + 1).append(" / ").append(11).toString(), centerX, centerY + (clipHeight / 2) - 4, 0xffffff, 0x808080, Graphics.BOTTOM | Graphics.HCENTER);
            return;
        }
        if(subMenu == 2)
        {
            drawOutlinedText(gc, " [设置] ", centerX - (clipWidth / 2), centerY - (clipHeight / 2) + (lineHeight / 2), 0xffffff, 0x808080, Graphics.LEFT | Graphics.TOP);
            for(int i = 0; i < settingItems.length; i++)
            {
                drawOutlinedText(gc, settingItems[i], centerX - (clipWidth / 2) + 24, centerY - (clipHeight / 2) + (i + 1) * lineHeight * 3 / 2 + (lineHeight / 2), i == settingRow ? 0xffff00 : 0xffffff, 0x808080, Graphics.LEFT | Graphics.TOP);
                // The value label indexes onOffLabels with the setting itself, so each setting
                // must stay 0 or 1.
                drawOutlinedText(gc, onOffLabels[saveData[0 + i]], centerX + (clipWidth / 2) - 24, centerY - (clipHeight / 2) + (i + 1) * lineHeight * 3 / 2 + (lineHeight / 2), i == settingRow ? 0xffff00 : 0xffffff, 0x808080, Graphics.RIGHT | Graphics.TOP);
            }
            drawSprite(gc, 12, centerX - (clipWidth / 2) + 8 + stateTimer / 2 % 2 * 2, centerY - (clipHeight / 2) + (settingRow + 1) * lineHeight * 3 / 2 + arrowOffset - 1 + (lineHeight / 2), 24, 12, 8, 12, Graphics.RIGHT | Graphics.TOP);
            return;
        }
    }

    public void handleRecordKey(int key)
    {
        // Only the records screen's interactive phase accepts the back mask.
        if(subState == 2 && canvas.isPressed(262144))
        {
            subState = 3;
        }
    }

    // 记录界面数据获取
    public void enterRecords()
    {
        stateTimer = 0;
        // Coming from name entry keeps the highlighted row and the music already playing. Any
        // other entry clears the highlight and starts track 8.
        if(recordsFrom != 2)
        {
            recordHighlight = -1;
        }
        subState = 1;
        // Tiles the background with the tile column that drawBackground selects for value 2.
        drawBackground(0, 2, 0);
        if(recordsFrom != 2)
        {
            playMusic(8, 0, 0);
        }
    }

    /**
     * The records screen always ends on the main menu.
     */
    public int updateRecords()
    {
        int nextState = 2;
        switch(subState)
        {
        case 1: // fade-in
        case 4: // fade-out
            if(++stateTimer >= 5)
            {
                if(subState == 1)
                {
                    if(recordsFrom == 0)
                    {
                        setSoftKeys(" ", "返回");
                    } else
                    {
                        setSoftKeys(" ", "首页");
                    }
                    stateTimer = 0;
                    subState = 2;
                    break;
                }
                nextState = 1;
            }
            break;
        case 2:
            // When opened from the main menu it waits for the back key; when opened after a game
            // it leaves by itself after 50 frames.
            if(recordsFrom != 0)
            {
                stateTimer++;
                if(stateTimer > 50)
                {
                    stateTimer = 0;
                    subState = 4;
                    setSoftKeys("", "");
                }
            }
            break;
        case 3:
            stateTimer = 0;
            subState = 4;
            setSoftKeys("", "");
            break;
        default:
            break;
        }
        return nextState;
    }

    public void leaveRecords()
    {
    }

    // 记录界面的绘制
    public void drawRecords(Graphics gc, int mode)
    {
        if(subState >= 1)
        {
            // Row height is a sixth of the clip, clamped to 1..2 line heights. The name and score
            // columns span at least three quarters of the clip width.
            int rowHeight = clipHeight / 6;
            if(rowHeight <= lineHeight)
            {
                rowHeight = lineHeight;
            } else
            if(rowHeight > (lineHeight * 2))
            {
                rowHeight = lineHeight * 2;
            }
            int colWidth = charWidth * 9;
            if(colWidth < ((clipWidth * 3) / 4))
            {
                colWidth = (clipWidth * 3) / 4;
            }
            if(bufferImage != null)
            {
                gc.drawImage(bufferImage, centerX - (clipWidth / 2), centerY - (clipHeight / 2), Graphics.TOP | Graphics.LEFT);
            }
            int prevScore = -1;
            int rowIdx = -1;
            if(subState != 1 && subState != 4)
            {
                for(int i = 0; i < 6; i++)
                {
                    if(i != 0)
                    {
                        // Equal scores share the number of the first row holding that score.
                        // Example: 5000, 4000, 4000, 3000 are numbered 1, 2, 2, 4.
                        if(prevScore != saveData[5 + i - 1])
                        {
                            prevScore = saveData[5 + i - 1];
                            rowIdx = i;
                        }
                        // The rank colour adds 51 * (6 - rank) of green to red, so rank 1 is
                        // 0xffff00 and rank 5 is 0xff3300.
                        drawOutlinedText(gc, new StringBuffer().append("").append(rowIdx).append(".").toString(), centerX - (colWidth / 2), centerY - (clipHeight / 2) + 2 + rowHeight * i, 0xff0000 + 51 * (6 - rowIdx) * 256, 0x800000 + 24 * (6 - rowIdx) * 256, Graphics.TOP | Graphics.LEFT);
                        int tc;
                        int bc;
                        // The newly named row alternates between yellow and white with the parity
                        // of stateTimer, which counts while the screen waits to leave.
                        if(recordHighlight == i - 1 && stateTimer % 2 == 0)
                        {
                            tc = 0xffff00;
                            bc = 0x808000;
                        } else
                        {
                            tc = 0xffffff;
                            bc = 0x808080;
                        }
                        for(int k = 0; k < 3; k++)
                        {
                            int ch = saveData[10 + 3 * (i - 1) + k];
                            // Only cells 0..29 are drawn, so the 99 placeholder and -1 blanks show
                            // as gaps.
                            if(ch >= 0 && ch < 30)
                            {
                                drawOutlinedText(gc, fullWidthChars[ch], centerX - (colWidth / 2) + charWidth * 3 / 2 + charWidth * k, centerY - (clipHeight / 2) + 2 + rowHeight * i, tc, bc, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        drawOutlinedText(gc, new StringBuffer().append("").append(prevScore).append("kg").toString(), centerX + (colWidth / 2), centerY - (clipHeight / 2) + 2 + rowHeight * i, tc, bc, Graphics.TOP | Graphics.RIGHT);
                    } else
                    {
                        drawOutlinedText(gc, "记录", centerX, centerY - (clipHeight / 2) + 2, 0xffff00, 0x808000, Graphics.TOP | Graphics.HCENTER);
                    }
                }
                return;
            }
            drawFade(gc, 5, subState == 1 ? 5 - stateTimer : stateTimer, 0);
        } else
        {
            gc.setColor(canvas.toDeviceColor(0));
            gc.fillRect(centerX - (clipWidth / 2), centerY - (clipHeight / 2), clipWidth, clipHeight);
        }
    }

    //任务选择界面的按键设置规则
    public void handleTaskSelectKey(int key)
    {
        if(subState == 2)
        {
            // In list mode, left and right wrap over the 26 tasks.
            if(taskSubMode == 0)
            {
                if(canvas.isPressed(8208))
                {
                    taskIndex--;
                    if(taskIndex < 0)
                    {
                        taskIndex = 25;
                    }
                }
                if(canvas.isPressed(16448))
                {
                    taskIndex++;
                    if(taskIndex >= 26)
                    {
                        taskIndex = 0;
                    }
                }
                if(canvas.isPressed(196640))
                {
                    if(fromResume)
                    {
                        fromResume = false;
                    }
                    // Only tasks up to the first uncleared one can start. Task 8 goes to the
                    // probation end notice instead of play; any other task starts task mode at
                    // that index.
                    if(taskIndex <= saveData[4])
                    {
                        if(taskIndex == 8)
                        {
                            nextScene = 10;
                            titleStep = 0;
                            menuStep = 0;
                            fromResume = false;
                            subState = 3;
                        } else
                        {
                            nextScene = 3;
                            gameMode = 1;
                            subState = 3;
                            selectedStage = taskIndex;
                        }
                    }
                }
                // Back goes to the main menu unless a game is running and this screen was not
                // opened by a task ending. In that case the running game resumes at the task it
                // was playing.
                if(canvas.isPressed(262144))
                {
                    if(fromResume)
                    {
                        nextScene = 1;
                        fromResume = false;
                    } else
                    if(!gameEntered)
                    {
                        nextScene = 1;
                    } else
                    {
                        if(taskIndex != sessionIndex)
                        {
                            taskIndex = sessionIndex;
                        }
                        resumeMode = true;
                        nextScene = 3;
                    }
                    subState = 3;
                }
            } else
            if(canvas.isPressed(196640))
            {
                // On the all-cleared screen, the select mask fades back into the task list through
                // scene 6 again.
                if(fromResume)
                {
                    fromResume = false;
                }
                nextScene = 6;
                subState = 3;
            }
        }
    }

    // 任务模式的生成数据
    public void enterTask()
    {
        stateTimer = 0;
        // The first visit picks the first uncleared task, or task 0 once all 26 are cleared. Later
        // visits keep the last index.
        if(taskIndex < 0)
        {
            if(saveData[4] < 26)
            {
                taskIndex = saveData[4];
            } else
            {
                taskIndex = 0;
            }
        }
        subState = 1;
        drawBackground(0, 1, 0);
    }

    /**
     * Phases work as in the other scenes. In list mode stateTimer cycles 0..7 for the arrows; on
     * the all-cleared screen it counts toward 50.
     */
    public int updateTaskSelect()
    {
        int nextState = 6;
        switch(subState)
        {
        case 1: // fade-in
        case 4: // fade-out
            if(++stateTimer >= 5)
            {
                if(subState == 1)
                {
                    if(taskSubMode == 0)
                    {
                        if(fromResume)
                        {
                            setSoftKeys("选择", "首页");
                        } else
                        {
                            setSoftKeys("选择", "返回");
                        }
                    } else
                    {
                        setSoftKeys("下一步", "");
                    }
                    stateTimer = 0;
                    subState = 2;
                    // The all-cleared screen plays track 2 once on arrival.
                    if(taskSubMode == 1)
                    {
                        playMusic(2, 1, 0);
                    }
                    break;
                }
                // After the all-cleared screen, the fade-out reopens the list without leaving the
                // scene.
                if(taskSubMode == 1)
                {
                    stateTimer = 0;
                    subState = 1;
                    taskSubMode = 0;
                    break;
                }
                nextState = nextScene;
            }
            break;

        case 2:
            stateTimer++;
            // The all-cleared screen moves on by itself after 50 frames.
            if(taskSubMode == 1)
            {
                if(stateTimer > 50)
                {
                    nextScene = 6;
                    subState = 3;
                }
                break;
            }
            stateTimer &= 7;
            break;

        case 3:
            stateTimer = 0;
            subState = 4;
            setSoftKeys("", "");
            break;

        default:
            break;
        }
        return nextState;
    }

    public void leaveTask()
    {
    }

    // 任务模式开始界面的绘制
    public void drawTaskScreen(Graphics gc, int mode)
    {
        if(subState >= 1)
        {
            if(bufferImage != null)
            {
                gc.drawImage(bufferImage, centerX - (clipWidth / 2), centerY - (clipHeight / 2), Graphics.TOP | Graphics.LEFT);
            }
            if(taskSubMode == 0)
            {
                drawOutlinedText(gc, "任务模式", centerX, (centerY - (clipHeight / 2)) + 4, 0xffff00, 0x808000, Graphics.HCENTER | Graphics.TOP);
                drawOutlinedText(gc, new StringBuffer().append("任务").append(taskIndex + 1).toString(), centerX, centerY - lineHeight - lineHeight / 2, 0xffff00, 0x808000, Graphics.HCENTER | Graphics.BOTTOM);
                String line1 = taskTexts[taskKinds[taskIndex] * 5];
                if(taskTargets[taskIndex * 2] >= 0)
                {
                    line1 = new StringBuffer().append(line1).append("").append(taskTargets[taskIndex * 2]).toString();
                }
                line1 = new StringBuffer().append(line1).append(taskTexts[taskKinds[taskIndex] * 5 + 1]).toString();
                // Locked tasks keep the length of their text but show only question marks.
                if(taskIndex > saveData[4])
                {
                    int len = line1.length();
                    line1 = "";
                    for(int k = 0; k < len; k++)
                    {
                        line1 = new StringBuffer().append(line1).append("？").toString();
                    }
                }
                drawOutlinedText(gc, line1, centerX, centerY - lineHeight / 2, 0xffffff, 0x808080, Graphics.HCENTER | Graphics.TOP);
                String line2 = taskTexts[taskKinds[taskIndex] * 5 + 2];
                if(taskTargets[taskIndex * 2 + 1] >= 0)
                {
                    line2 = new StringBuffer().append(line2).append("").append(taskTargets[taskIndex * 2 + 1]).toString();
                }
                line2 = new StringBuffer().append(line2).append(taskTexts[taskKinds[taskIndex] * 5 + 3]).toString();
                if(taskIndex > saveData[4])
                {
                    int len = line2.length();
                    line2 = "";
                    for(int k = 0; k < len; k++)
                    {
                        line2 = new StringBuffer().append(line2).append("？").toString();
                    }
                }
                drawOutlinedText(gc, line2, centerX, centerY + lineHeight / 2, 0xffffff, 0x808080, Graphics.HCENTER | Graphics.TOP);
                String line3 = taskTexts[taskKinds[taskIndex] * 5 + 4];
                if(taskIndex > saveData[4])
                {
                    int len = line3.length();
                    line3 = "";
                    for(int k = 0; k < len; k++)
                    {
                        line3 = new StringBuffer().append(line3).append("？").toString();
                    }
                }
                drawOutlinedText(gc, line3, centerX, centerY + lineHeight + lineHeight / 2, 0xffffff, 0x808080, Graphics.HCENTER | Graphics.TOP);
                String status;
                int sc;
                int sbc;
                // Status colours: locked tasks in red, the current task in cyan, cleared tasks in
                // yellow.
                if(taskIndex > saveData[4])
                {
                    status = "[不可选]";
                    sc = 0xff0000;
                    sbc = 0x800000;
                } else
                if(taskIndex == saveData[4])
                {
                    status = "[任务未完成]";
                    sc = 65535;
                    sbc = 32896;
                } else
                {
                    status = "[完成任务]";
                    sc = 0xffff00;
                    sbc = 0x808000;
                }
                drawOutlinedText(gc, status, centerX, (centerY + (clipHeight / 2)) - 4, sc, sbc, Graphics.HCENTER | Graphics.BOTTOM);
                // The side arrows move 4 pixels inward every two frames to hint at left and right.
                drawSprite(gc, 12, centerX - (clipWidth / 2) + 2 + 2 * (stateTimer / 2 % 2) * 2, centerY, 16, 12, 8, 12, Graphics.LEFT | Graphics.VCENTER);
                drawSprite(gc, 12, centerX + (clipWidth / 2) - 2 - 2 * (stateTimer / 2 % 2) * 2, centerY, 24, 12, 8, 12, Graphics.RIGHT | Graphics.VCENTER);
            } else
            {
                drawCachedImage(gc, 14, centerX, centerY - lineHeight, Graphics.HCENTER | Graphics.VCENTER);
                drawOutlinedText(gc, "所有任务完成", centerX, centerY + 40, 0xffff00, 0x808000, Graphics.HCENTER | Graphics.TOP);
            }
            if((subState == 1) || (subState == 4))
            {
                drawFade(gc, 5, subState == 1 ? 5 - stateTimer : stateTimer, 0);
            }
        } else
        {
            gc.setColor(canvas.toDeviceColor(0));
            gc.fillRect(centerX - (clipWidth / 2), centerY - (clipHeight / 2), clipWidth, clipHeight);
        }
    }

    // 游戏中的按键设置规则
    public void handlePlayKey(int key)
    {
        if(subState == 2)
        {
            // During play, the mask 131072 opens the in-game menu over a tiled background and
            // restarts the banner scroll from the right half.
            if(canvas.isPressed(131072))
            {
                subState = 5;
                inTransition = true;
                setMenuRow(0);
                setSoftKeys("选择", "返回");
                bannerOffset = clipWidth / 2;
            } else
            if(canvas.isPressed(1024))
            {
            }
        } else
        if(subState == 4)
        {
            // During a banner, the mask 65569 skips the wait between frames 7 and 22 by jumping
            // straight to 23.
            if(canvas.isPressed(65569) && stateCounter > 6 && stateCounter < 23)
            {
                stateCounter = 23;
            }
        } else
        if(subState == 5)
        {
            int result = handleMenuKeys(key);
            // Closing the menu repaints the gradient that the tiled menu replaced, using the same
            // colour pair as before.
            if(result == 2)
            {
                setSoftKeys("菜单", "");
                subState = 2;
                inTransition = false;
                if(gameMode == 0)
                {
                    drawBackground(1, colorTable[elapsedTicks / 500 * 2], colorTable[elapsedTicks / 500 * 2 + 1]);
                } else
                {
                    drawBackground(1, colorTable[selectedStage * 12 / 26 * 2], colorTable[selectedStage * 12 / 26 * 2 + 1]);
                }
            } else
            if(result == 1)
            {
                openDialog(3);
            } else
            if(result == 3)
            {
                // Restart: challenge mode re-enters the playfield at once, calling enterNewGame
                // directly because the scene id stays 3 and enterScene would not run. Task mode
                // fades to task select and remembers the task.
                if(gameMode == 0)
                {
                    nextScene = 3;
                    enterNewGame();
                } else
                {
                    sessionIndex = taskIndex;
                    nextScene = 6;
                    stateTimer = 0;
                    subState = 7;
                    inTransition = true;
                    setSoftKeys("", "");
                }
            }
        }
    }

    // 新游戏界面数据配置
    public void enterNewGame()
    {
        // Starts a fresh game, or, when resumeMode is set, keeps everything and reopens the
        // in-game menu.
        gameEntered = true;
        if(!resumeMode)
        {
            stateTimer = 0;
            animTick2 = 0;
            inTransition = false;
            frozen = false;
            prevPlayerState = 0;
            hitCounter = 0;
            shakeTimer = 0;
            isCharging = false;
            // All 70 slots are freed (hp -1), then slot 0 is set up as the player.
            for(int i = 0; i < 70; i++)
            {
                objX[i] = 0;
                objY[i] = 0;
                objZ[i] = 0;
                velX[i] = 0;
                velY[i] = 0;
                stopWhenBlocked[i] = 0;
                dx[i] = 0;
                dy[i] = 0;
                dz[i] = 0;
                objState[i] = 0;
                objTimer[i] = 0;
                hp[i] = -1;
                maxHp[i] = 0;
                hitCount[i] = 0;
                animState[i] = 0;
                objType[i] = 0;
                attackKind[i] = 0;
                typeCopy[i] = 0;
                facing[i] = 0;
            }
            objX[0] = 0;
            // Starts below the lower bound; the clamp in updatePlayer pulls the player to 6144 on
            // the first frame.
            objY[0] = 7168;
            // Tasks whose taskKinds entry is 6 start with 16 stamina instead of the full 50.
            if(gameMode == 1 && taskKinds[selectedStage] == 6)
            {
                hp[0] = 16;
            } else
            {
                hp[0] = 50;
            }
            objState[0] = 0;
            objType[0] = 0;
            facing[0] = 0;
            liveEnemies = 0;
            effectCount = 0;
            foodCount = 0;
            visibleCount = 0;
            staminaTimer = 0;
            killWindow = 0;
            comboWindow = 0;
            combo = 0;
            seqPos = 0;
            invulnTimer = 0;
            stateCounter = 0;
            killCount = 0;
            score = 0;
            elapsedTicks = 0;
            hitWindow = 0;
            lastHit = 0;
            if(gameMode != 0)
            {
                // Task mode: start banner 10, difficulty 1, 3 or 5 by eighths of the task list
                // (task 9 gives 9 / 8 * 2 + 1 = 3, and task 24 gives 7, capped to 5), and
                // maxAnimals taken from the task row.
                stageIdx = 10;
                difficulty = selectedStage / 8 * 2 + 1;
                if(difficulty > 5)
                {
                    difficulty = 5;
                }
                maxAnimals = stageConfig[selectedStage * 6 + 5];
                nextTarget = maxAnimals;
                bannerText = "";
                // The banner joins piece 0, target 0, piece 1, piece 2, target 1, piece 3 and
                // piece 4. Targets of -1 are left out.
                for(int i = 0; i < 3; i++)
                {
                    bannerText = new StringBuffer().append(bannerText).append(taskTexts[taskKinds[selectedStage] * 5 + i * 2]).toString();
                    if(i == 2)
                    {
                        break;
                    }
                    if(taskTargets[selectedStage * 2 + i] >= 0)
                    {
                        bannerText = new StringBuffer().append(bannerText).append(taskTargets[selectedStage * 2 + i]).toString();
                    }
                    bannerText = new StringBuffer().append(bannerText).append(taskTexts[taskKinds[selectedStage] * 5 + i * 2 + 1]).toString();
                }
            } else
            {
                // Challenge mode: stage 0 with four animals at a time. nextTarget 10 is the first
                // kill count that raises difficulty.
                stageIdx = 0;
                difficulty = 0;
                maxAnimals = 4;
                nextTarget = 10;
            }
            setSoftKeys("", "");
            subState = 1;
            if(gameMode == 0)
            {
                drawBackground(1, colorTable[0], colorTable[1]);
                return;
            }
            // Task gradient pair example: task 13 gives 13 * 12 / 26 = 6, so colours 12 and 13 are
            // used.
            drawBackground(1, colorTable[selectedStage * 12 / 26 * 2], colorTable[selectedStage * 12 / 26 * 2 + 1]);
            return;
        }
        // Resume path: the game continues behind the menu and track 1 restarts.
        resumeMode = false;
        subState = 5;
        inTransition = true;
        setMenuRow(0);
        setSoftKeys("选择", "返回");
        bannerOffset = clipWidth / 2;
        playMusic(1, 0, 0);
    }

    // 游戏主循环：胜负判定、实体更新、结束演出
    public int updatePlayfield()
    {
        int nextState = 3;
        // Phases 1 and 7 are fades, 2 is play, 4 is banners and endings, and 5 is the in-game
        // menu. Only phase 2 runs the simulation; phases 4 and 5 keep the depth sort and the
        // animation counter going.
        if(subState != 1 && subState != 7)
        {
            if(subState == 2 || subState == 4 || subState == 5)
            {
                if(subState == 2)
                {
                    // Challenge ends when stamina runs out (checked once the knockback timer
                    // reaches 1) or when the clock reaches 6000. Time-up picks ending 7, 8 or 9
                    // for scores below 50000, below 100000 or above. Stamina-out picks 4, 5 or 6
                    // for scores below 20000, below 50000 or above.
                    if(gameMode == 0)
                    {
                        if(objState[0] == 2 && hp[0] <= 0 && objTimer[0] == 1 || elapsedTicks >= 6000)
                        {
                            subState = 4;
                            stateCounter = 0;
                            stageSfx = 8;
                            if(elapsedTicks >= 6000)
                            {
                                if(score < 50000)
                                {
                                    stageIdx = 7;
                                } else
                                if(score < 100000)
                                {
                                    stageIdx = 8;
                                } else
                                {
                                    stageIdx = 9;
                                    stageSfx = 14;
                                }
                            } else
                            if(score < 20000)
                            {
                                stageIdx = 4;
                            } else
                            if(score < 50000)
                            {
                                stageIdx = 5;
                            } else
                            {
                                stageIdx = 6;
                            }
                            setSoftKeys("", "");
                        }
                        // Reaching 30, 60 and 100 kills shows the banners for stages 1, 2 and 3.
                        // Every 10 kills raise nextTarget, and with it maxAnimals (4 + nextTarget
                        // / 50) and difficulty (nextTarget / 20). Example: nextTarget 60 gives 5
                        // animals and difficulty 3.
                        if(stageIdx < 3)
                        {
                            if(killCount >= stageBoundary[stageIdx])
                            {
                                subState = 4;
                                stateCounter = 0;
                                stageIdx++;
                                stageSfx = 9;
                            }
                            if(killCount >= nextTarget)
                            {
                                nextTarget += 10;
                                maxAnimals = 4 + nextTarget / 50;
                                difficulty = nextTarget / 20;
                            }
                            if(subState == 4)
                            {
                                setSoftKeys("", "");
                            }
                        } else
                        if(stageIdx == 3 && killCount >= nextTarget)
                        {
                            // From stage 3 on, the spawn budget only grows by 20 each time it is
                            // reached.
                            nextTarget += 20;
                        }
                    } else
                    {
                        boolean complete = false;
                        boolean defeat = false;
                        // Task defeat happens when stamina runs out, when the time limit of rule 1
                        // passes (seconds times 10 frames), or under rule 2 when any hit's
                        // knockback finishes.
                        if(objState[0] == 2 && hp[0] <= 0 && objTimer[0] == 1)
                        {
                            defeat = true;
                        }
                        if(stageConfig[selectedStage * 6 + 2] == 1 && elapsedTicks >= stageConfig[selectedStage * 6 + 3] * 10)
                        {
                            defeat = true;
                        }
                        if(stageConfig[selectedStage * 6 + 2] == 2 && lastHit > 0 && objState[0] == 2 && objTimer[0] == 1)
                        {
                            defeat = true;
                        }
                        // Goals count only while stamina remains. If defeat and completion happen
                        // on the same frame, defeat wins.
                        if(hp[0] > 0)
                        {
                            switch(stageConfig[selectedStage * 6])
                            {
                            case 0: // collect N kg of meat
                                if(score >= stageConfig[selectedStage * 6 + 1])
                                {
                                    complete = true;
                                }
                                break;
                            case 1: // defeat N animals
                                if(killCount >= stageConfig[selectedStage * 6 + 1])
                                {
                                    complete = true;
                                }
                                break;
                            case 2: // reach an N-hit combo
                                if(combo >= stageConfig[selectedStage * 6 + 1])
                                {
                                    complete = true;
                                }
                                break;
                            case 3: // fill the stamina bar
                                if(hp[0] >= 50)
                                {
                                    complete = true;
                                }
                                break;
                            case 4: // survive N seconds
                                if(elapsedTicks >= stageConfig[selectedStage * 6 + 1] * 10)
                                {
                                    complete = true;
                                }
                                break;
                            default:
                                break;
                            }
                        }
                        if(defeat)
                        {
                            stageIdx = 12;
                            subState = 4;
                            stateCounter = 0;
                        } else
                        if(complete)
                        {
                            stageIdx = 11;
                            subState = 4;
                            stateCounter = 0;
                        }
                        if(subState == 4)
                        {
                            setSoftKeys("", "");
                        }
                        // Keeps the field refilled: total allowed kills stay maxAnimals ahead.
                        // Kind 7 has a fixed total.
                        if(taskKinds[selectedStage] != 7 && nextTarget - killCount < maxAnimals)
                        {
                            nextTarget++;
                        }
                        // With flag 2, food falls every 100 frames at x ±37 units (outside the
                        // field) and a random y from -6 to 23 units, and updateFood slides it
                        // inside. The food type is 22 for tasks below 16 and 23 from task 16 on.
                        if((stageConfig[selectedStage * 6 + 4] & 2) != 0 && elapsedTicks > 0 && elapsedTicks % 100 == 0)
                        {
                            spawnFood(0, 22 + selectedStage / 8 / 2, random.nextInt() % 2 == 0 ? -9472 : 9472, (Math.abs(random.nextInt()) % 30 - 6) * 256);
                        }
                    }
                }
                if(subState == 2)
                {
                    // Player and animal displacements are zeroed before the steps, and the order
                    // matters. The player moves first, then the release hit lands, then spawning
                    // and animal AI plan their moves against moves already planned. Hits on the
                    // player follow, then collision resolution (which applies all moves), pickups
                    // and timers.
                    for(int k = 0; k < 70; k++)
                    {
                        if(objType[k] / 10 == 0)
                        {
                            dx[k] = 0;
                            dy[k] = 0;
                        }
                    }
                    updatePlayer();
                    updateAttackPhase();
                    spawnAnimals();
                    updateMovement();
                    updateAutoAttack();
                    checkHits();
                    resolveCollisions();
                    collectFood();
                    updateEffects();
                    updateFood();
                    // The challenge clock runs for 6000 frames. The gradient changes every 500
                    // frames, giving 12 colour pairs.
                    if(!frozen && ++elapsedTicks > 6000)
                    {
                        elapsedTicks = 6000;
                    }
                    if(gameMode == 0 && elapsedTicks < 6000 && elapsedTicks > 0 && elapsedTicks % 500 == 0)
                    {
                        drawBackground(1, colorTable[elapsedTicks / 500 * 2], colorTable[elapsedTicks / 500 * 2 + 1]);
                    }
                    // Stamina drains one point every seventh frame. At 0 the player is knocked
                    // down for 5 frames with a vibration, which the end checks above detect.
                    if(!frozen && ++staminaTimer > 6)
                    {
                        staminaTimer = 0;
                        if(objState[0] != 2 && --hp[0] <= 0)
                        {
                            hp[0] = 0;
                            objState[0] = 2;
                            objTimer[0] = 5;
                            startVibration(500);
                        }
                    }
                    if(--killWindow <= 0)
                    {
                        killWindow = 0;
                    }
                    if(--comboWindow <= 0)
                    {
                        comboWindow = 0;
                        combo = 0;
                    }
                }
                if(subState == 5)
                {
                    if(gameMode == 1)
                    {
                        // The banner scrolls left by 3/8 of a character per frame and wraps to the
                        // right once its end passes the left edge.
                        bannerOffset -= charWidth * 3 / 8;
                        if(bannerOffset + font.stringWidth(bannerText) < clipWidth / -2)
                        {
                            bannerOffset = clipWidth / 2;
                        }
                    }
                    stateTimer++;
                    stateTimer &= 0x7;
                }
                sortByDepth();
                if(++animTick2 > 119)
                {
                    animTick2 = 0;
                }
                if(invulnTimer > 0)
                {
                    invulnTimer--;
                }
                // The end sequence runs on stateCounter: 6 music and task progress, 8 held for
                // holdFrames, over 24 leave for endings, over 30 back to play for banners.
                if(subState == 4)
                {
                    stateCounter++;
                    // At frame 6, endings start their music (failure plays track 3, other endings
                    // track 2). The pause at frame 8 is set: 15 frames for endings and start
                    // banners when music is on, none for stages 1..3. A cleared task unlocks the
                    // next one if it was the newest, and the save is written.
                    if(stateCounter == 6)
                    {
                        if(stageIdx != 0 && stageIdx != 10)
                        {
                            if(stageIdx == 12)
                            {
                                playMusic(3, 1, 0);
                            } else
                            if(stageIdx >= 4)
                            {
                                playMusic(2, 1, 0);
                            }
                        }
                        if(stageIdx >= 1 && stageIdx <= 3)
                        {
                            holdFrames = 0;
                        } else
                        {
                            holdFrames = saveData[0] == 1 ? 15 : 0;
                        }
                        if(gameMode == 1)
                        {
                            taskSubMode = 0;
                            if(stageIdx == 11)
                            {
                                if(saveData[4] == taskIndex && saveData[4] < 26)
                                {
                                    saveData[4]++;
                                }
                                // taskIndex moves to the next task. After the last task it wraps
                                // to 0, and task select opens on the all-cleared screen.
                                taskIndex++;
                                if(taskIndex == 26)
                                {
                                    taskSubMode = 1;
                                    taskIndex = 0;
                                }
                                writeSaveData();
                            }
                        }
                    }
                    // Frame 8 is replayed by stepping back each frame until holdFrames runs out,
                    // which stretches the banner by that many frames.
                    if(stateCounter == 8 && holdFrames > 0)
                    {
                        stateCounter--;
                        holdFrames--;
                    }
                    // Endings and task results leave at frame 25: challenge mode goes to the
                    // result scene and task mode to task select. Start and stage banners (0..3 and
                    // 10) continue to frame 31 and return to play; the start banners silence their
                    // music at frame 25 and then restart track 1.
                    if(stateCounter > 24 && (stageIdx >= 4 && stageIdx <= 9 || stageIdx >= 11))
                    {
                        if(gameMode == 0)
                        {
                            nextScene = 4;
                        } else
                        {
                            fromResume = true;
                            nextScene = 6;
                        }
                        stateTimer = 0;
                        subState = 7;
                        setSoftKeys("", "");
                    }
                    if(stateCounter == 25 && (stageIdx == 0 || stageIdx == 10))
                    {
                        stopAllSounds();
                    }
                    if(stateCounter > 30)
                    {
                        subState = 2;
                        if(stageIdx == 0 || stageIdx == 10)
                        {
                            if(gameMode == 0)
                            {
                                playMusic(1, 0, 0);
                            } else
                            {
                                playMusic(1, 0, 0);
                            }
                        }
                        setSoftKeys("菜单", "");
                    }
                }
            }
        } else
        if(++stateTimer >= 5)
        {
            // Fade phases last five frames. After the fade in, subState 4 runs the start banner
            // from stateCounter 0; after the closing fade, the scene changes to nextScene.
            if(subState == 1)
            {
                stateTimer = 0;
                subState = 4;
                stageSfx = 9;
            } else
            if(subState == 7)
            {
                nextState = nextScene;
            }
        }
        return nextState;
    }

    public void leaveStage()
    {
        stopAllSounds();
    }

    // 游戏主界面的绘制
    public void drawPlayfield(Graphics gc, int mode)
    {
        if(subState >= 1)
        {
            int tick = animTick2;
            // Outside the menu it draws the buffered gradient, then the objects in depth order,
            // then popups and rectangles on top, then the HUD and any banner.
            if(!inTransition)
            {
                if(bufferImage != null)
                {
                    gc.drawImage(bufferImage, centerX - (clipWidth / 2), centerY - (clipHeight / 2), Graphics.TOP | Graphics.LEFT);
                }
                for(int n = 0; n < visibleCount; n++)
                {
                    int i = sortedIdx[n];
                    if(objType[i] / 10 == 0)
                    {
                        int frame;
                        if(i == 0 && objState[i] <= 1)
                        {
                            // The player's idle and walk frames advance every two ticks and other
                            // frames every tick. frame = column + objState * 4, and spriteFrameMap
                            // then picks the sprite. Example: a walking player at tick 6 gets 6 /
                            // 2 % 4 = 3, frame 7, sprite column 1.
                            frame = tick / 2 % 4 + objState[i] * 4;
                        } else
                        {
                            frame = tick % 4 + objState[i] * 4;
                        }
                        // The release frame of the player's attack, and an animal's attack or last
                        // wind-up frame, use the next row of four frames, 16..19.
                        if(i == 0 && objState[i] == 3 && animState[i] == 0)
                        {
                            frame += 4;
                        }
                        if(i > 0)
                        {
                            if(animState[i] == 7)
                            {
                                frame += 4;
                            }
                            if(animState[i] == 6 && objTimer[i] <= 1)
                            {
                                frame += 4;
                            }
                        }
                        // While invulnerable, the player is skipped on odd ticks by switching to
                        // frame 20, which no mapping covers.
                        if(i == 0 && objState[i] != 2 && invulnTimer > 0 && tick % 2 != 0)
                        {
                            frame = 20;
                        }
                        int x = centerX + objX[i] * 2 / 256;
                        int y = centerY + objY[i] * 2 / 256;
                        drawShadow(gc, objType[i], x, y);
                        if(frame < 20 && spriteFrameMap[frame] >= 0)
                        {
                            if(i == 0)
                            {
                                drawPlayerSprite(gc, x, y, spriteFrameMap[frame], facing[i], Graphics.HCENTER | Graphics.BOTTOM);
                            } else
                            {
                                // Animals facing right add flag 16, which makes drawAnimal take
                                // the second sprite row.
                                drawAnimal(gc, objType[i], x, y, facing[i] == 0 ? spriteFrameMap[frame] | 16 : spriteFrameMap[frame], Graphics.HCENTER | Graphics.BOTTOM);
                            }
                        }
                        // While the player charges past the first frame, a circle that grows with
                        // the charge is drawn every other tick, 18 pixels ahead when facing
                        // sideways. A charge of 15 gives radius 20.
                        if(i == 0 && animState[i] > 1 && animTick2 % 2 == 0 && objState[i] == 3)
                        {
                            gc.setColor(canvas.toDeviceColor(0xffff00 + animTick2 % 2 * 255));
                            if(facing[i] <= 1)
                            {
                                drawFlash(gc, x + (facing[i] == 0 ? -18 : 18), y - 20, animState[i] * 2 * 2 / 3);
                            } else
                            {
                                drawFlash(gc, x + (facing[i] == 2 ? 12 : -10), y - (facing[i] == 2 ? 16 : 36), animState[i] * 2 * 2 / 3);
                            }
                        }
                    } else
                    if(objType[i] / 10 == 1)
                    {
                        // Effects are drawn 5 pixels right and 12 down from their position
                        // including height. Popups and rectangles are left to the loop below.
                        if(objType[i] != 13 && objType[i] != 14)
                        {
                            int x = centerX + objX[i] * 2 / 256;
                            int y = centerY + (objY[i] + objZ[i]) * 2 / 256;
                            drawEffectSprite(gc, objType[i], objTimer[i], x + 5, y + 12);
                        }
                    } else
                    if(objType[i] / 10 == 2)
                    {
                        int x = centerX + objX[i] * 2 / 256;
                        int y = centerY + objY[i] * 2 / 256;
                        // (type - 20) / 2 + 1 gives shadow size 1 for ranks 0 and 1 and size 2 for
                        // ranks 2 and 3.
                        drawShadow(gc, (objType[i] - 20) / 2 + 1, x, y);
                        // Food blinks during its last 30 frames by drawing only on odd timer
                        // values, and bobs by wobbleOffsets.
                        if(objTimer[i] >= 30 || objTimer[i] % 2 != 0)
                        {
                            int bobY = y + wobbleOffsets[objTimer[i] % 6] * 2;
                            drawFood(gc, objType[i], x, bobY);
                        }
                    }
                }
                // Popups (type 13) and rectangles (type 14) are drawn after all bodies so nothing
                // covers them. Type 14 uses dx and dy as its size.
                for(int n = 0; n < 70; n++)
                {
                    if(hp[n] >= 0)
                    {
                        if(objType[n] == 13)
                        {
                            int x = centerX + objX[n] * 2 / 256;
                            int y = centerY + objY[n] * 2 / 256;
                            drawScorePopup(gc, animState[n], x, y, Graphics.HCENTER | Graphics.VCENTER);
                        } else
                        if(objType[n] == 14)
                        {
                            int x = centerX + objX[n] * 2 / 256;
                            int y = centerY + (objY[n] + objZ[n]) * 2 / 256;
                            gc.setColor(canvas.toDeviceColor(33023));
                            gc.drawRect(x - dx[n] / 2 / 256, y - dy[n] / 2 / 256, dx[n] / 256 + 1, dy[n] / 256 + 1);
                        }
                    }
                }
                drawBar(gc, centerY + 52);
                drawLeftHud(gc, centerX - (clipWidth / 2), centerY - (clipHeight / 2), Graphics.TOP | Graphics.LEFT);
                drawRightHud(gc, centerX + (clipWidth / 2), centerY - (clipHeight / 2), Graphics.TOP | Graphics.RIGHT);
                drawComboBanner(gc);
                if(subState == 4)
                {
                    if(gameMode == 0)
                    {
                        // Challenge banners show text between frames 6 and 24. Stage banners use a
                        // 160-pixel box with image 9; endings use a 200-pixel box with image 8, or
                        // image 14 for ending 9.
                        if(stateCounter > 5 && stateCounter < 25)
                        {
                            if(stageIdx < 4)
                            {
                                gc.setColor(canvas.toDeviceColor(0));
                                gc.fillRect(centerX - 116, centerY - 80, 232, 160);
                                drawCachedImage(gc, 9, centerX, centerY - 72 + 10, Graphics.HCENTER | Graphics.TOP);
                                gc.setColor(canvas.toDeviceColor(0xffffff));
                                for(int k = 0; k < 2; k++)
                                {
                                    drawText(gc, storyLines[stageIdx * 2 + k], centerX, centerY + 8 + 18 * k * 2 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                                }
                            } else
                            {
                                gc.setColor(canvas.toDeviceColor(0));
                                gc.fillRect(centerX - 116, centerY - 100, 232, 200);
                                drawCachedImage(gc, stageIdx < 9 ? 8 : 14, centerX, centerY - 92 + 10, Graphics.HCENTER | Graphics.TOP);
                                gc.setColor(canvas.toDeviceColor(0xffffff));
                                for(int k = 0; k < 2; k++)
                                {
                                    drawText(gc, storyLines[stageIdx * 2 + k], centerX, centerY + 18 + 18 * k * 2 - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                                }
                            }
                        } else
                        {
                            // Frames 0..5 open the box and frames 25..30 close it, with grow equal
                            // to stateCounter or 30 - stateCounter. Example: frame 3 of a stage
                            // banner gives a box 96 pixels tall.
                            int grow = stateCounter <= 5 ? stateCounter : 30 - stateCounter;
                            gc.setColor(canvas.toDeviceColor(0));
                            if(stageIdx < 4)
                            {
                                gc.fillRect(centerX - 116, centerY - 8 * grow * 2, 232, 16 * grow * 2);
                            } else
                            {
                                gc.fillRect(centerX - 116, centerY - 10 * grow * 2, 232, 20 * grow * 2);
                            }
                        }
                    } else
                    if(stateCounter > 5 && stateCounter < 25)
                    {
                        // Task banners are one line tall, with start text in white, cleared in
                        // green and failed in red.
                        gc.setColor(canvas.toDeviceColor(0));
                        gc.fillRect(centerX - 116, centerY - lineHeight, 232, lineHeight * 2);
                        if(stageIdx == 10)
                        {
                            gc.setColor(canvas.toDeviceColor(0xffffff));
                        } else
                        if(stageIdx == 11)
                        {
                            gc.setColor(canvas.toDeviceColor(0xff00));
                        } else
                        {
                            gc.setColor(canvas.toDeviceColor(0xff0000));
                        }
                        drawText(gc, clearTexts[stageIdx - 10], centerX, centerY - lineHeight / 2, Graphics.TOP | Graphics.HCENTER);
                    } else
                    {
                        int grow = stateCounter <= 5 ? stateCounter : 30 - stateCounter;
                        gc.setColor(canvas.toDeviceColor(0));
                        // The task box widens to 232 pixels over five frames; grow 2 gives a width
                        // of 92.
                        gc.fillRect(centerX - 58 * grow / 5 * 2, centerY - lineHeight, 116 * grow / 5 * 2, lineHeight * 2);
                    }
                }
            } else
            {
                drawSubMenu(gc, 0);
                // In task mode, the list screen also shows the scrolling task banner on a strip at
                // the bottom.
                if(gameMode == 1 && subMenu == 0)
                {
                    gc.setColor(canvas.toDeviceColor(128));
                    gc.fillRect(centerX - (clipWidth / 2), centerY + (clipHeight / 2) - lineHeight - 4, clipWidth, lineHeight + 4);
                    gc.setColor(canvas.toDeviceColor(0xffffff));
                    drawText(gc, bannerText, centerX + bannerOffset, centerY + (clipHeight / 2) - lineHeight - 2, Graphics.TOP | Graphics.LEFT);
                }
            }
            if(subState == 1 || subState == 7)
            {
                drawFade(gc, 5, subState == 1 ? 5 - stateTimer : stateTimer, 0);
            }
        } else
        {
            gc.setColor(canvas.toDeviceColor(0));
            gc.fillRect(centerX - (clipWidth / 2), centerY - (clipHeight / 2), clipWidth, clipHeight);
        }
    }

    // 玩家移动、蓄力与冲刺
    void updatePlayer()
    {
        prevPlayerState = prevFrameState;
        dx[0] = 0;
        dy[0] = 0;
        if(flagU)
        {
            flagU = false;
        }
        // Knocked back (state 2): the player slides 3 units per frame opposite to the facing until
        // objTimer runs out, then stands with 5 frames of invulnerability.
        if(objState[0] == 2)
        {
            if(--objTimer[0] > 0)
            {
                dx[0] = facing[0] == 0 ? -768 : 768;
                dy[0] = 0;
            } else
            {
                objState[0] = 0;
                invulnTimer = 5;
            }
            isCharging = false;
        }
        // Walking lasts one frame; holding a direction sets it again below.
        if(objState[0] == 1)
        {
            objState[0] = 0;
            isCharging = false;
        }
        if(objState[0] == 0)
        {
            // Direction masks are checked in order, so a later one overrides an earlier one, and
            // the four diagonals (masks 2, 8, 128 and 512) win over the straight directions.
            // Walking speed is 4 units, or 8 pixels, per frame.
            if(canvas.isHeld(4100))
            {
                objState[0] = 1;
                dy[0] = -1024;
                facing[0] = 2;
            }
            if(canvas.isHeld(33024))
            {
                objState[0] = 1;
                dy[0] = 1024;
                facing[0] = 3;
            }
            if(canvas.isHeld(8208))
            {
                objState[0] = 1;
                dx[0] = -1024;
                facing[0] = 1;
            }
            if(canvas.isHeld(16448))
            {
                objState[0] = 1;
                dx[0] = 1024;
                facing[0] = 0;
            }
            if(canvas.isHeld(2))
            {
                objState[0] = 1;
                dx[0] = -1024;
                dy[0] = -1024;
                facing[0] = 1;
            }
            if(canvas.isHeld(8))
            {
                objState[0] = 1;
                dx[0] = 1024;
                dy[0] = -1024;
                facing[0] = 0;
            }
            if(canvas.isHeld(128))
            {
                objState[0] = 1;
                dx[0] = -1024;
                dy[0] = 1024;
                facing[0] = 1;
            }
            if(canvas.isHeld(512))
            {
                objState[0] = 1;
                dx[0] = 1024;
                dy[0] = 1024;
                facing[0] = 0;
            }
            // The attack mask starts a charge unless the task's flag 1 forbids attacking.
            if(canvas.isHeld(65568))
            {
                if(gameMode == 1 && (stageConfig[selectedStage * 6 + 4] & 1) != 0)
                {
                    isCharging = false;
                } else
                {
                    objState[0] = 3;
                    animState[0] = 1;
                    isCharging = true;
                }
            } else
            {
                isCharging = false;
            }
        } else
        if(objState[0] == 3)
        {
            // While charging, the player moves at half speed. Holding the mask 65569 raises the
            // charge, up to 20.
            if(animState[0] >= 1)
            {
                if(canvas.isHeld(4100))
                {
                    dy[0] = -512;
                }
                if(canvas.isHeld(33024))
                {
                    dy[0] = 512;
                }
                if(canvas.isHeld(8208))
                {
                    dx[0] = -512;
                }
                if(canvas.isHeld(16448))
                {
                    dx[0] = 512;
                }
                if(canvas.isHeld(2))
                {
                    dx[0] = -512;
                    dy[0] = -512;
                }
                if(canvas.isHeld(8))
                {
                    dx[0] = 512;
                    dy[0] = -512;
                }
                if(canvas.isHeld(128))
                {
                    dx[0] = -512;
                    dy[0] = 512;
                }
                if(canvas.isHeld(512))
                {
                    dx[0] = 512;
                    dy[0] = 512;
                }
                if(canvas.isHeld(65569))
                {
                    if(++animState[0] > 20)
                    {
                        animState[0] = 20;
                    }
                } else
                {
                    // On release, lastPower = charge / 5 * 5 and chargeLeft = charge / 5. Example:
                    // charge 13 gives power 10 and two dash frames. A charge of 2..4 gives power 2
                    // and no dash, and a tap (charge 1) gives power 1. Setting animState to 0 is
                    // what makes updateAttackPhase strike on this frame.
                    if(animState[0] > 1)
                    {
                        lastPower = animState[0] / 5 * 5;
                        if(lastPower <= 0)
                        {
                            lastPower = 2;
                        }
                        chargeLeft = animState[0] / 5;
                    } else
                    {
                        lastPower = 1;
                        chargeLeft = 0;
                    }
                    animState[0] = 0;
                    dx[0] = 0;
                    dy[0] = 0;
                }
            } else
            if(chargeLeft > 0)
            {
                // Dash: 8 units per frame sideways or 6 units up or down, leaving a trail behind.
                chargeLeft--;
                if(facing[0] == 0)
                {
                    dx[0] = 2048;
                    spawnFloater(12, objX[0], objY[0] + 2, 0, -128, 0, -256, 3, 0);
                } else
                if(facing[0] == 1)
                {
                    dx[0] = -2048;
                    spawnFloater(12, objX[0], objY[0] + 2, 0, 128, 0, -256, 3, 0);
                } else
                if(facing[0] == 2)
                {
                    dy[0] = -1536;
                    spawnFloater(12, objX[0] - 768, objY[0] + 2, 0, 0, 0, -512, 3, 0);
                } else
                {
                    dy[0] = 1536;
                    spawnFloater(12, objX[0] + 768, objY[0] - 2, 0, 0, 0, -512, 3, 0);
                }
            } else
            {
                // When the dash is over, the player goes back to standing.
                objState[0] = 0;
                isCharging = false;
            }
        }
        prevPlayerState = 0;
        // Clamps the player to x ±24 units and y -6..24 units. Touching a bound ends the dash.
        if(objX[0] + dx[0] < -6144)
        {
            dx[0] = -6144 - objX[0];
            chargeLeft = 0;
        }
        if(objX[0] + dx[0] > 6144)
        {
            dx[0] = 6144 - objX[0];
            chargeLeft = 0;
        }
        if(objY[0] + dy[0] < -1536)
        {
            dy[0] = -1536 - objY[0];
            chargeLeft = 0;
        }
        if(objY[0] + dy[0] > 6144)
        {
            dy[0] = 6144 - objY[0];
            chargeLeft = 0;
        }
        // Blocking passes half widths to rectOverlap, so the player stops within a quarter of the
        // summed widths of an animal. Example: widths 6 and 13 block within 19 * 256 / 4 = 1216
        // horizontally. The halfway test catches a fast move that would skip past. A blocked move
        // is cancelled entirely.
        int nx = objX[0] + dx[0];
        int ny = objY[0] + dy[0] - 512;
        int hw = sizeTable[objType[0]] * 256 / 2;
        int hh = 768;
        for(int i = 1; i < 70; i++)
        {
            if(hp[i] > 0 && objType[i] / 10 == 0)
            {
                int ox = objX[i];
                int oy = objY[i] - 512;
                int ohw = sizeTable[objType[i]] * 256 / 2;
                int ohh = 768;
                if(rectOverlap(nx, ny, hw, hh, ox, oy, ohw, ohh))
                {
                    dx[0] = 0;
                    dy[0] = 0;
                    return;
                }
                if(rectOverlap(nx - dx[0] / 2, ny - dy[0] / 2, hw, hh, ox, oy, ohw, ohh))
                {
                    dx[0] = 0;
                    dy[0] = 0;
                    return;
                }
            }
        }
    }

    // 玩家攻击命中判定
    void updateAttackPhase()
    {
        // Runs on every frame where state is 3 and animState is 0: the release frame and each dash
        // frame.
        if(objState[0] == 3 && animState[0] == 0)
        {
            int bodyW = sizeTable[objType[0]] * 256;
            int atkH = 1792;
            int atkX = objX[0];
            int atkY = objY[0] - 512;
            int atkW;
            // Sideways box: half the body width plus 12 units wide, centred 9 units ahead, 7 units
            // tall, with the height doubled for heavy hits. Up or down box: body width plus 4
            // units wide, 3 units ahead, with the width doubled for heavy hits. Example: player
            // width 6 gives a sideways box 3840 wide.
            if(facing[0] <= 1)
            {
                atkW = bodyW / 2 + 3072;
                atkX += (facing[0] == 0 ? 1 : -1) * 9 * 256;
                if(lastPower >= 5)
                {
                    atkH *= 2;
                }
            } else
            {
                atkW = bodyW + 1024;
                atkY += (facing[0] == 2 ? -1 : 1) * 3 * 256;
                if(lastPower >= 5)
                {
                    atkW *= 2;
                }
            }
            for(int k = 1; k < 70; k++)
            {
                if(objType[k] / 10 == 0 && hp[k] > 0)
                {
                    int ew = sizeTable[objType[k]] * 256;
                    if(rectOverlap(atkX, atkY, atkW, atkH, objX[k], objY[k] - 512, ew, 1024))
                    {
                        // Animals already reeling (state 4 or 8) are not hurt again by the same
                        // swing or dash, but they still get a hit effect and turn to face the
                        // player. Heavy hits set 8 and others set 4, both for 5 frames. hp stops
                        // at 0, and updateMovement handles the kill.
                        if(animState[k] != 8 && animState[k] != 4)
                        {
                            if(lastPower >= 5)
                            {
                                animState[k] = 8;
                                objTimer[k] = 5;
                            } else
                            {
                                animState[k] = 4;
                                objTimer[k] = 5;
                            }
                            hp[k] -= lastPower;
                            if(hp[k] <= 0)
                            {
                                hp[k] = 0;
                            }
                            hitCount[k]++;
                        }
                        spawnHitEffect(k, false);
                        if(objX[0] > objX[k])
                        {
                            facing[k] = 0;
                        } else
                        {
                            facing[k] = 1;
                        }
                    }
                }
            }
            return;
        }
    }

    // 自动攻击：走近动物时自动开始蓄力
    void updateAutoAttack()
    {
        // Only runs when saveData[1] is set and attacking is allowed. It tests the light-attack
        // box at next-frame positions and, for the first animal inside, starts a charge as if the
        // attack key had been pressed, but only while the player is walking and not already
        // charging.
        if(saveData[1] == 1)
        {
            if(gameMode == 1 && (stageConfig[selectedStage * 6 + 4] & 1) != 0)
            {
                return;
            }
            int px = objX[0] + dx[0];
            int py = objY[0] + dy[0] - 512;
            int bodyW = sizeTable[objType[0]] * 256;
            int ah = 1792;
            int aw;
            if(facing[0] <= 1)
            {
                aw = bodyW / 2 + 3072;
                px += (facing[0] == 0 ? 1 : -1) * 9 * 256;
            } else
            {
                aw = bodyW + 1024;
                py += (facing[0] == 2 ? -1 : 1) * 3 * 256;
            }
            for(int k = 1; k < 70; k++)
            {
                if(hp[k] > 0 && objType[k] / 10 == 0 && rectOverlap(px, py, aw, ah, objX[k] + dx[k], objY[k] + dy[k] - 512, sizeTable[objType[k]] * 256, 1024))
                {
                    if(objState[0] != 3 && objState[0] == 1 && !isCharging)
                    {
                        objState[0] = 3;
                        animState[0] = 1;
                        isCharging = true;
                    }
                    return;
                }
            }
            return;
        }
    }

    // 生成新的动物
    void spawnAnimals()
    {
        // The alive target is min(maxAnimals, nextTarget - killCount). Example: maxAnimals 4,
        // nextTarget 10 and killCount 8 allow at most 2 alive.
        int target;
        if(nextTarget - killCount >= maxAnimals)
        {
            target = maxAnimals;
        } else
        {
            target = nextTarget - killCount;
        }
        if(liveEnemies < target)
        {
            // Spawn points are ordered by Manhattan distance from the player, farthest first.
            for(int k = 0; k < 6; k++)
            {
                int distX = Math.abs(spawnPositions[k * 2] * 256 - objX[0]);
                int distY = Math.abs(spawnPositions[k * 2 + 1] * 256 - objY[0]);
                spawnDist[k] = distX + distY;
                spawnOrder[k] = k;
            }
            for(int k = 0; k < 6; k++)
            {
                for(int m2 = k + 1; m2 < 6; m2++)
                {
                    if(spawnDist[m2] > spawnDist[k])
                    {
                        int tmpD = spawnDist[k];
                        int tmpO = spawnOrder[k];
                        spawnDist[k] = spawnDist[m2];
                        spawnOrder[k] = spawnOrder[m2];
                        spawnDist[m2] = tmpD;
                        spawnOrder[m2] = tmpO;
                    }
                }
            }
            // At most one animal spawns per frame, into the first free slot. If every spawn point
            // has an animal within 21 units across and 4 units up or down, nothing spawns this
            // frame.
            for(int slot = 1; slot < 70; slot++)
            {
                if(hp[slot] < 0)
                {
                    int found = 0;
                    int p = 0;
                    // farthest spawn point that has no animal close by
                    while(p < 6)
                    {
                        int spot = spawnOrder[p];
                        int free = 1;
                        objX[slot] = spawnPositions[spot * 2] * 256;
                        objY[slot] = spawnPositions[spot * 2 + 1] * 256;
                        int sx = objX[slot];
                        int sy = objY[slot];
                        int other = 1;
                        while(other < 70 && free != 0)
                        {
                            if(hp[other] < 0 || objType[other] / 10 != 0)
                            {
                                other++;
                                continue;
                            }
                            if(Math.abs(sx - objX[other]) < 5376 && Math.abs(sy - objY[other]) < 1024)
                            {
                                free = 0;
                            }
                            other++;
                        }
                        if(free != 0)
                        {
                            found = 1;
                            break;
                        }
                        p++;
                    }
                    if(found == 0)
                    {
                        return;
                    }
                    int cfg;
                    int shuffle;
                    // Spawn row cfg: challenge mode uses the stage, kind 7 tasks use row 3 in
                    // fixed order, and other tasks use selectedStage / 8 + selectedStage / 20
                    // clamped to 0..3 (task 21 gives 3). Tasks 2, 10 and 18 keep the table order.
                    if(gameMode == 0)
                    {
                        cfg = stageIdx;
                        shuffle = 1;
                    } else
                    if(taskKinds[selectedStage] == 7)
                    {
                        cfg = 3;
                        shuffle = 0;
                    } else
                    {
                        cfg = selectedStage / 8 + selectedStage / 20;
                        shuffle = selectedStage != 2 && selectedStage != 10 && selectedStage != 18 ? 1 : 0;
                    }
                    if(cfg < 0)
                    {
                        cfg = 0;
                    }
                    if(cfg > 3)
                    {
                        cfg = 3;
                    }
                    // A new batch of ten is copied only when seqPos is 0. The shuffle swaps each
                    // position k, from 9 down to 2, with a random position below k.
                    if(seqPos == 0)
                    {
                        for(int k = 0; k < 10; k++)
                        {
                            spawnSeq[k] = spawnTable[10 * cfg + k];
                        }
                        if(shuffle != 0)
                        {
                            for(int k = 9; k > 1; k--)
                            {
                                int r = Math.abs(random.nextInt()) % k;
                                int tmp = spawnSeq[k];
                                spawnSeq[k] = spawnSeq[r];
                                spawnSeq[r] = tmp;
                            }
                        }
                    }
                    if(gameMode == 1 && taskKinds[selectedStage] == 7)
                    {
                        objType[slot] = 4;
                        objType[slot] = 4;
                    } else
                    {
                        objType[slot] = spawnSeq[seqPos];
                        typeCopy[slot] = spawnSeq[seqPos];
                    }
                    if(objType[slot] <= 2)
                    {
                        attackKind[slot] = 0;
                    } else
                    {
                        attackKind[slot] = 1;
                    }
                    hp[slot] = hpTable[cfg * 4 + (objType[slot] - 1)];
                    // Kind 7 multiplies hp by selectedStage * 3 / 8 + 3. Example: task 23 gives 11
                    // times 16 = 176.
                    if(gameMode == 1 && taskKinds[selectedStage] == 7)
                    {
                        hp[slot] *= selectedStage * 3 / 8 + 3;
                    }
                    maxHp[slot] = hp[slot];
                    // New animals face the player, start walking in (state 3) and take the next
                    // entry of the batch.
                    if(objX[slot] > objX[0])
                    {
                        facing[slot] = 1;
                    } else
                    {
                        facing[slot] = 0;
                    }
                    hitCount[slot] = 0;
                    objState[slot] = 1;
                    animState[slot] = 3;
                    objTimer[slot] = 0;
                    if(++seqPos >= 10)
                    {
                        seqPos = 0;
                    }
                    liveEnemies++;
                    return;
                }
            }
            return;
        }
    }

    // 动物的AI与移动
    void updateMovement()
    {
        // The player's body box, which animal attacks target.
        int atkCW = sizeTable[objType[0]] * 256;
        int atkCH = 1024;
        int atkCX = objX[0];
        int atkCY = objY[0] - 512;
        for(int k = 1; k < 70; k++)
        {
            // Dying animals (hp 0) still run here so that their hit state can turn into a kill.
            if(hp[k] >= 0 && objType[k] / 10 == 0)
            {
                int distX = objX[k] - objX[0];
                int distY = objY[k] - objY[0];
                // Contact distance: half the summed widths, in 256ths of a unit.
                int reach = (sizeTable[objType[0]] + sizeTable[objType[k]]) * 256 / 2;
                if(objTimer[k] > 0)
                {
                    objTimer[k]--;
                }
                int wander = 0;
                int chase = 0;
                // The AI decides only when objTimer reaches 0; otherwise the current velocity
                // continues.
                if(objTimer[k] <= 0)
                {
                    // Animals turn toward the player once it is more than one unit behind them,
                    // except during a wind-up.
                    if(animState[k] != 6)
                    {
                        if(facing[k] == 0)
                        {
                            if(distX > 256)
                            {
                                facing[k] = 1;
                            }
                        } else
                        if(distX < -256)
                        {
                            facing[k] = 0;
                        }
                    }
                    // After an attack the animal rests for 5 frames; after a dodge it rests for 2.
                    if(animState[k] == 7)
                    {
                        animState[k] = 0;
                        objTimer[k] = 5;
                        velX[k] = 0;
                        velY[k] = 0;
                        stopWhenBlocked[k] = 0;
                    } else
                    if(animState[k] == 9)
                    {
                        animState[k] = 0;
                        objTimer[k] = 2;
                        velX[k] = 0;
                        velY[k] = 0;
                        stopWhenBlocked[k] = 0;
                    } else
                    if(animState[k] == 3)
                    {
                        // Walking in moves 3 units per frame for 5 frames while the animal is
                        // outside the edge limit, then the animal rests.
                        if(facing[k] == 0 && objX[k] < (-32 + sizeTable[objType[k]] / 2) * 256)
                        {
                            objTimer[k] = 5;
                            velX[k] = 768;
                            velY[k] = 0;
                            stopWhenBlocked[k] = 1;
                        } else
                        if(facing[k] != 0 && objX[k] > (32 - sizeTable[objType[k]] / 2) * 256)
                        {
                            objTimer[k] = 5;
                            velX[k] = -768;
                            velY[k] = 0;
                            stopWhenBlocked[k] = 1;
                        } else
                        {
                            objTimer[k] = 2;
                            animState[k] = 0;
                            stopWhenBlocked[k] = 0;
                        }
                    } else
                    if(animState[k] == 8)
                    {
                        animState[k] = 4;
                        objTimer[k] = 1;
                    } else
                    if(animState[k] == 4)
                    {
                        if(hp[k] <= 0)
                        {
                            int rank = objType[k] - 1;
                            if(hitCount[k] > maxHp[k] / 2)
                            {
                                rank -= 2;
                            } else
                            if(hitCount[k] > maxHp[k] / 4)
                            {
                                rank--;
                            }
                            if(rank < 0)
                            {
                                rank = 0;
                            }
                            if(killWindow > 0)
                            {
                                spawnFood(k, 20 + rank, objX[k] - foodReach[rank] * 256 / 3, objY[k] - 1024);
                                spawnFood(k, 20 + rank, objX[k] + foodReach[rank] * 256 / 3, objY[k] + 1024);
                            } else
                            {
                                spawnFood(k, 20 + rank, objX[k], objY[k]);
                            }
                            hp[k] = -1;
                            liveEnemies--;
                            killWindow = 10;
                            killCount++;
                            continue;
                        }
                        animState[k] = 0;
                        objTimer[k] = 3;
                    } else
                    if(animState[k] == 6)
                    {
                        animState[k] = 7;
                        if(attackKind[k] == 0)
                        {
                            velX[k] = 0;
                            velY[k] = 0;
                            stopWhenBlocked[k] = 0;
                            objTimer[k] = 4;
                        } else
                        {
                            velX[k] = facing[k] == 0 ? 1280 : -1280;
                            velY[k] = 0;
                            stopWhenBlocked[k] = 1;
                            objTimer[k] = 10;
                        }
                    } else
                    if(animState[k] != 2 && animState[k] != 1 && animState[k] != 5)
                    {
                        if(animState[k] == 0)
                        {
                            int roll = Math.abs(random.nextInt()) % 100;
                            int chance = difficulty * 4 + 30;
                            if(objX[k] < (-32 + sizeTable[objType[k]] / 2) * 256)
                            {
                                facing[k] = 0;
                                objTimer[k] = 3;
                                animState[k] = 3;
                            } else
                            if(objX[k] > (32 - sizeTable[objType[k]] / 2) * 256)
                            {
                                facing[k] = 1;
                                objTimer[k] = 3;
                                animState[k] = 3;
                            } else
                            if(roll < chance)
                            {
                                animState[k] = 1;
                                chase = 1;
                            } else
                            if(roll < chance + chance * 4 / 5)
                            {
                                animState[k] = 5;
                                wander = 1;
                            }
                        }
                    } else
                    if(Math.abs(random.nextInt()) % 100 > 50 + difficulty * 4)
                    {
                        animState[k] = 0;
                        objTimer[k] = 5;
                        velX[k] = 0;
                        velY[k] = 0;
                        stopWhenBlocked[k] = 0;
                    } else
                    if(animState[k] == 5)
                    {
                        wander = 1;
                    } else
                    {
                        chase = 1;
                    }
                }
                if(wander != 0)
                {
                    int uH = 0;
                    int uV = 0;
                    if(objX[k] < (-32 - sizeTable[objType[k]] / 4) * 256)
                    {
                        int pick = Math.abs(random.nextInt()) % 8;
                        if(pick <= 1)
                        {
                            uV = -1;
                        } else
                        if(pick <= 3)
                        {
                            uV = 1;
                        } else
                        {
                            uH = 1;
                        }
                    } else
                    if(objX[k] < -5376)
                    {
                        int pick = Math.abs(random.nextInt()) % 8;
                        if(pick <= 1)
                        {
                            uV = -1;
                        } else
                        if(pick <= 3)
                        {
                            uV = 1;
                        } else
                        if(pick == 4)
                        {
                            uH = -1;
                        } else
                        {
                            uH = 1;
                        }
                    } else
                    if(objX[k] < 5376)
                    {
                        int pick = Math.abs(random.nextInt()) % 4;
                        if(pick == 0)
                        {
                            uV = -1;
                        } else
                        if(pick == 1)
                        {
                            uV = 1;
                        } else
                        if(pick == 2)
                        {
                            uH = -1;
                        } else
                        if(pick == 3)
                        {
                            uH = 1;
                        }
                    } else
                    if(objX[k] < (32 + sizeTable[objType[k]] / 4) * 256)
                    {
                        int pick = Math.abs(random.nextInt()) % 8;
                        if(pick <= 1)
                        {
                            uV = -1;
                        } else
                        if(pick <= 3)
                        {
                            uV = 1;
                        } else
                        if(pick == 4)
                        {
                            uH = 1;
                        } else
                        {
                            uH = -1;
                        }
                    } else
                    {
                        int pick = Math.abs(random.nextInt()) % 8;
                        if(pick <= 1)
                        {
                            uV = -1;
                        } else
                        if(pick <= 3)
                        {
                            uV = 1;
                        } else
                        {
                            uH = -1;
                        }
                    }
                    objTimer[k] = 5 + Math.abs(random.nextInt()) % 11;
                    velX[k] = uH * 2 * 256 + difficulty * 51 * uH;
                    velY[k] = uV * 2 * 256;
                    stopWhenBlocked[k] = 0;
                    if(objX[k] > (32 + sizeTable[objType[k]] / 4) * 256 && velY[k] == 0)
                    {
                        stopWhenBlocked[k] = 1;
                    }
                    if(objX[k] < (-32 - sizeTable[objType[k]] / 4) * 256 && velY[k] == 0)
                    {
                        stopWhenBlocked[k] = 1;
                    }
                }
                if(chase != 0)
                {
                    int uH2 = 0;
                    int uV2 = 0;
                    if(attackKind[k] == 0)
                    {
                        if(Math.abs(random.nextInt() % 3) != 0)
                        {
                            if(facing[k] == 0)
                            {
                                if(distX < -1 * reach)
                                {
                                    uH2 = 1;
                                } else
                                {
                                    uH2 = -1;
                                }
                            } else
                            if(distX > reach)
                            {
                                uH2 = -1;
                            } else
                            {
                                uH2 = 1;
                            }
                        } else
                        if(Math.abs(distY) > 1024)
                        {
                            if(distY > 0)
                            {
                                uV2 = -1;
                            } else
                            {
                                uV2 = 1;
                            }
                        }
                    } else
                    if(Math.abs(random.nextInt() % 3) != 0)
                    {
                        if(Math.abs(distY) > 1024)
                        {
                            if(distY > 0)
                            {
                                uV2 = -1;
                            } else
                            {
                                uV2 = 1;
                            }
                        }
                    } else
                    if(animTick2 % 2 == 1)
                    {
                        uH2 = -1;
                    } else
                    {
                        uH2 = 1;
                    }
                    if(objX[k] < (-32 + sizeTable[objType[k]] / 4) * 256)
                    {
                        uH2 = 1;
                        uV2 = 0;
                    }
                    if(objX[k] > (32 - sizeTable[objType[k]] / 4) * 256)
                    {
                        uH2 = -1;
                        uV2 = 0;
                    }
                    objTimer[k] = 5 + Math.abs(random.nextInt()) % 11;
                    velX[k] = uH2 * 2 * 256 + difficulty * 51 * uH2;
                    velY[k] = uV2 * 2 * 256;
                    stopWhenBlocked[k] = 0;
                    if(objX[k] > (32 + sizeTable[objType[k]] / 4) * 256 && velY[k] == 0)
                    {
                        stopWhenBlocked[k] = 1;
                    }
                    if(objX[k] < (-32 - sizeTable[objType[k]] / 4) * 256 && velY[k] == 0)
                    {
                        stopWhenBlocked[k] = 1;
                    }
                }
                if(animState[k] != 6 && animState[k] != 7 && objType[k] > 2)
                {
                    if(Math.abs(distX) > 5376)
                    {
                        attackKind[k] = 1;
                    } else
                    {
                        attackKind[k] = 0;
                    }
                }
                if(animState[k] == 0 || animState[k] == 1 || animState[k] == 5)
                {
                    int ex = objX[k];
                    int ey = objY[k] - 512;
                    int eh = 1024;
                    int ew;
                    int hitX;
                    if(attackKind[k] == 0)
                    {
                        ew = (sizeTable[objType[k]] + 2) * 256 / 2;
                        hitX = ex + (facing[k] == 0 ? ew / 2 + 512 : -1 * ew / 2 - 512);
                    } else
                    {
                        ew = 12800;
                        hitX = ex + (facing[k] == 0 ? 3328 : -3328);
                    }
                    if(rectOverlap(atkCX, atkCY, atkCW, atkCH, hitX, ey, ew, eh))
                    {
                        int blockedOther = 0;
                        for(int o2 = 1; o2 < 70; o2++)
                        {
                            if(hp[o2] >= 0 && o2 != k && objX[0] < objX[o2] && objX[o2] < objX[k] && Math.abs(objY[k] - objY[o2]) < 1536)
                            {
                                blockedOther = 1;
                                break;
                            }
                        }
                        if(Math.abs(random.nextInt() % 100) < 45 + difficulty * 5 && blockedOther == 0
                                && objX[k] > (-32 + sizeTable[objType[k]] / 2) * 256 && objX[k] < (32 - sizeTable[objType[k]] / 2) * 256
                                && invulnTimer <= 0)
                        {
                            animState[k] = 6;
                            objTimer[k] = 6 - difficulty / 2;
                            velX[k] = 0;
                            velY[k] = 0;
                            stopWhenBlocked[k] = 1;
                        }
                    }
                }
                if((animState[k] == 0 || animState[k] == 1 || animState[k] == 5) && Math.abs(distX) <= (sizeTable[objType[k]] + sizeTable[objType[0]]) * 256
                        && facing[0] >= 2)
                {
                    int dodgeChance = 25 - Math.abs(distY) / 256;
                    if(Math.abs(random.nextInt() % 50) < dodgeChance)
                    {
                        animState[k] = 9;
                        objTimer[k] = 3;
                        velX[k] = facing[k] == 0 ? -1536 : 1536;
                        velY[k] = 0;
                        stopWhenBlocked[k] = 1;
                    }
                }
                if(animState[k] == 0 || animState[k] == 1 || animState[k] == 5)
                {
                    int lo;
                    int hi;
                    if(facing[k] == 0)
                    {
                        lo = -1 * reach * 256 * 2;
                        hi = -1 * reach * 256 / 3;
                    } else
                    {
                        lo = reach * 256 / 3;
                        hi = reach * 256 * 2;
                    }
                    if(distX >= lo && distX <= hi && Math.abs(distY) <= 1024)
                    {
                        int dodgeChance = 15 + difficulty * 5;
                        if(Math.abs(random.nextInt() % 100) < dodgeChance)
                        {
                            animState[k] = 9;
                            objTimer[k] = 3;
                            velX[k] = facing[k] == 0 ? -1536 : 1536;
                            velY[k] = 0;
                            stopWhenBlocked[k] = 1;
                        }
                    }
                }
                if(animState[k] == 0 || animState[k] == 6 || animState[k] == 7)
                {
                    if(animState[k] == 0)
                    {
                        objState[k] = 0;
                    } else
                    {
                        objState[k] = 3;
                        if(animState[k] == 7 && attackKind[k] != 0)
                        {
                            if(facing[k] == 0)
                            {
                                spawnFloater(12, objX[k] - sizeTable[objType[k]] * 256 / 4, objY[k] + 2, 0, -256, 0, -256, 3, 0);
                            } else
                            {
                                spawnFloater(12, objX[k] - sizeTable[objType[k]] * 256 / 4, objY[k] + 2, 0, 256, 0, -256, 3, 0);
                            }
                        }
                    }
                }
                if(animState[k] == 4)
                {
                    objState[k] = 2;
                    velX[k] = facing[k] == 0 ? -768 : 768;
                    velY[k] = 0;
                    stopWhenBlocked[k] = 1;
                } else
                if(animState[k] == 8)
                {
                    objState[k] = 2;
                    velX[k] = facing[k] == 0 ? -768 : 768;
                    velY[k] = 0;
                    stopWhenBlocked[k] = 1;
                } else
                if(animState[k] == 3 || animState[k] == 5 || animState[k] == 1 || animState[k] == 9)
                {
                    objState[k] = 1;
                }
                if(objX[k] + velX[k] < (-32 + sizeTable[objType[k]] / 2) * 256 && animState[k] != 3)
                {
                    objTimer[k] = 0;
                    velX[k] = 0;
                }
                if(objX[k] + velX[k] > (32 - sizeTable[objType[k]] / 2) * 256 && animState[k] != 3)
                {
                    objTimer[k] = 0;
                    velX[k] = 0;
                }
                dx[k] = velX[k];
                dy[k] = velY[k];
                if(objY[k] + dy[k] < -1536)
                {
                    dy[k] = -1536 - objY[k];
                }
                if(objY[k] + dy[k] > 6144)
                {
                    dy[k] = 6144 - objY[k];
                }
                int nx = objX[k] + dx[k];
                int ny = objY[k] + dy[k] - 512;
                int ehw = sizeTable[objType[k]] * 256 / 2;
                int ehh = 768;
                for(int o3 = 0; o3 < 70; o3++)
                {
                    if(hp[o3] > 0 && objType[o3] / 10 == 0 && k != o3)
                    {
                        int ox = objX[o3] + dx[o3];
                        int oy = objY[o3] + dy[o3] - 512;
                        int ohw = sizeTable[objType[o3]] * 256 / 2;
                        int ohh = 768;
                        if(rectOverlap(nx, ny, ehw, ehh, ox, oy, ohw, ohh))
                        {
                            dx[k] = 0;
                            dy[k] = 0;
                            break;
                        }
                        if(rectOverlap(nx - dx[k] / 2, ny - dy[k] / 2, ehw, ehh, ox - dx[o3], oy - dy[o3], ohw, ohh))
                        {
                            dx[k] = 0;
                            dy[k] = 0;
                            break;
                        }
                    }
                }
            }
        }
    }

    // 动物攻击玩家的受击判定
    void checkHits()
    {
        int atkCW = sizeTable[objType[0]] * 256;
        int atkCH = 1024;
        int atkCX = objX[0];
        int atkCY = objY[0] - 512;
        for(int k = 1; k < 70; k++)
        {
            if(hp[k] >= 0 && objType[k] / 10 == 0 && animState[k] == 7 && objState[0] != 2 && invulnTimer == 0)
            {
                int ehw = (sizeTable[objType[k]] + 2) * 256 / 2;
                int ehh = 1024;
                int ex = objX[k];
                int ey = objY[k] - 512;
                if(rectOverlap(atkCX, atkCY, atkCW, atkCH, ex + (facing[k] == 0 ? ehw / 2 + 512 : -1 * ehw / 2 - 512), ey, ehw, ehh))
                {
                    boolean doubleDamage = false;
                    int dmgCfg;
                    if(gameMode == 0)
                    {
                        dmgCfg = stageIdx;
                    } else
                    if(taskKinds[selectedStage] == 7)
                    {
                        dmgCfg = 3;
                    } else
                    {
                        dmgCfg = selectedStage / 8 + selectedStage / 16;
                    }
                    if(dmgCfg < 0)
                    {
                        dmgCfg = 0;
                    }
                    if(dmgCfg > 3)
                    {
                        dmgCfg = 3;
                    }
                    int dmg = damageTable[dmgCfg * 4 + (objType[k] - 1)];
                    if(facing[0] >= 2 || facing[0] == facing[k])
                    {
                        doubleDamage = true;
                    }
                    if(objState[0] == 3 && animState[0] > 1)
                    {
                        doubleDamage = true;
                    }
                    if(doubleDamage)
                    {
                        dmg *= 2;
                    }
                    if(!frozen)
                    {
                        hp[0] -= dmg;
                    }
                    if(hp[0] < 0)
                    {
                        hp[0] = 0;
                    }
                    objState[0] = 2;
                    objTimer[0] = 5;
                    invulnTimer = 5;
                    lastHit = 1;
                    spawnHitEffect(0, false);
                    startVibration(500);
                    killWindow = 0;
                    comboWindow = 0;
                    combo = 0;
                    isCharging = false;
                    animState[0] = 0;
                    chargeLeft = 0;
                    if(objX[k] > objX[0])
                    {
                        facing[0] = 0;
                    } else
                    {
                        facing[0] = 1;
                    }
                }
            }
        }
    }

    // 实体相互撞后的停止/反弹，然后应用位移
    void resolveCollisions()
    {
        for(int k = 0; k < 70; k++)
        {
            if(hp[k] > 0 && objType[k] / 10 == 0)
            {
                for(int k2 = 0; k2 < 70; k2++)
                {
                    if(hp[k2] > 0 && objType[k2] / 10 == 0)
                    {
                        int nx = objX[k] + dx[k];
                        int ny = objY[k] + dy[k] - 512;
                        int hw = sizeTable[objType[k]] * 256 / 2;
                        int hh = 768;
                        if(hp[k] > 0 && k != k2)
                        {
                            int ox = objX[k2] + dx[k2];
                            int oy = objY[k2] + dy[k2] - 512;
                            int ohw = sizeTable[objType[k2]] * 256 / 2;
                            int ohh = 768;
                            int hit = 0;
                            if(rectOverlap(nx, ny, hw, hh, ox, oy, ohw, ohh))
                            {
                                hit = 1;
                            }
                            if(rectOverlap(nx - dx[k] / 2, ny - dy[k] / 2, hw, hh, ox - dx[k2] / 2, oy - dy[k2] / 2, ohw, ohh))
                            {
                                hit = 1;
                            }
                            if(hit != 0)
                            {
                                if(stopWhenBlocked[k] != 0)
                                {
                                    dx[k] = 0;
                                    dy[k] = 0;
                                } else
                                if(animState[k] != 8)
                                {
                                    if(k == 0)
                                    {
                                        dx[k] = 0;
                                        dy[k] = 0;
                                        chargeLeft = 0;
                                    } else
                                    {
                                        velX[k] *= -1;
                                        velY[k] *= -1;
                                        stopWhenBlocked[k] = 1;
                                        dx[k] = velX[k];
                                        dy[k] = velY[k];
                                        if(objY[k] + dy[k] < -1536)
                                        {
                                            dy[k] = -1536 - objY[k];
                                        }
                                        if(objY[k] + dy[k] > 6144)
                                        {
                                            dy[k] = 6144 - objY[k];
                                        }
                                        k2--;
                                    }
                                } else
                                {
                                    dx[k] = 0;
                                    dy[k] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        for(int k = 0; k < 70; k++)
        {
            if(hp[k] >= 0 && objType[k] / 10 == 0)
            {
                objX[k] += dx[k];
                objY[k] += dy[k];
            }
        }
    }

    // spawn a short-lived particle in a free slot
    void spawnFloater(int type, int x, int y, int z, int vx, int vy, int vz, int life, int state)
    {
        if(effectCount < 30)
        {
            effectCount++;
            for(int k = 0; k < 70; k++)
            {
                if(hp[k] < 0)
                {
                    hp[k] = 1;
                    objTimer[k] = life + 1;
                    objType[k] = type;
                    animState[k] = state;
                    objX[k] = x;
                    objY[k] = y;
                    objZ[k] = z;
                    dx[k] = vx;
                    dy[k] = vy;
                    dz[k] = vz;
                    return;
                }
            }
            return;
        }
    }

    // move particles and free them when their time runs out
    void updateEffects()
    {
        for(int k = 0; k < 70; k++)
        {
            if(hp[k] >= 0 && objType[k] / 10 == 1)
            {
                if(--objTimer[k] > 0)
                {
                    if(objType[k] != 14)
                    {
                        objX[k] += dx[k];
                        objY[k] += dy[k];
                        objZ[k] += dz[k];
                    }
                } else
                {
                    hp[k] = -1;
                    effectCount--;
                }
            }
        }
    }

    // insertion sort of active objects by Y for drawing order
    void sortByDepth()
    {
        visibleCount = 0;
        for(int k = 0; k < 70; k++)
        {
            if(hp[k] >= 0 && objType[k] != 13)
            {
                visibleCount++;
                sortedIdx[visibleCount - 1] = k;
                sortedY[visibleCount - 1] = objY[k];
                for(int p = visibleCount - 1; p >= 1 && sortedY[p] < sortedY[p - 1]; p--)
                {
                    int tmpY = sortedY[p];
                    int tmpIdx = sortedIdx[p];
                    sortedY[p] = sortedY[p - 1];
                    sortedIdx[p] = sortedIdx[p - 1];
                    sortedY[p - 1] = tmpY;
                    sortedIdx[p - 1] = tmpIdx;
                }
            }
        }
    }

    void spawnHitEffect(int idx, boolean front)
    {
        int offset;
        int side;
        int speed;
        if(front)
        {
            offset = sizeTable[objType[idx]] / 2 * 256;
            side = 0;
            speed = 2;
        } else
        {
            offset = 0;
            side = 1;
            speed = 3;
        }
        if(facing[idx] == side)
        {
            spawnFloater(10, objX[idx] + offset, objY[idx] + 2, -1 * heightTable[objType[idx]] * 256, speed * 256, 0, 0, 2, 0);
        } else
        {
            spawnFloater(10, objX[idx] - offset, objY[idx] + 2, -1 * heightTable[objType[idx]] * 256, -1 * speed * 256, 0, 0, 2, 0);
        }
    }

    // drop a piece of food in a free slot
    void spawnFood(int source, int type, int x, int y)
    {
        if(foodCount < 30)
        {
            foodCount++;
            for(int k = 0; k < 70; k++)
            {
                if(hp[k] < 0)
                {
                    hp[k] = 1;
                    objTimer[k] = 80;
                    objType[k] = type;
                    objX[k] = x;
                    objY[k] = y;
                    objZ[k] = 0;
                    dx[k] = 0;
                    dy[k] = 0;
                    dz[k] = 0;
                    return;
                }
            }
            return;
        }
    }

    // food times out and is pushed back inside the field
    void updateFood()
    {
        for(int k = 0; k < 70; k++)
        {
            if(hp[k] >= 0 && objType[k] / 10 == 2)
            {
                if(--objTimer[k] <= 0)
                {
                    hp[k] = -1;
                    foodCount--;
                } else
                if(objX[k] > 6656)
                {
                    objX[k] -= 512;
                } else
                if(objX[k] < -6656)
                {
                    objX[k] += 512;
                }
            }
        }
    }

    // player picks up food: score, combo and stamina
    void collectFood()
    {
        for(int k = 1; k < 70; k++)
        {
            if(hp[k] >= 0 && objType[k] / 10 == 2)
            {
                int distX = objX[0] - objX[k];
                int distY = objY[0] - objY[k];
                int reach = (sizeTable[objType[0]] + foodReach[objType[k] - 20]) * 256 / 2;
                if(Math.abs(distY) < 1280 && Math.abs(distX) < reach)
                {
                    int base = foodPoints[objType[k] - 20];
                    int gain = foodStamina[objType[k] - 20];
                    if(++combo > 99)
                    {
                        combo = 99;
                    }
                    int points = base + (combo - 1) * 10;
                    comboWindow = 50;
                    if(hp[0] < 25)
                    {
                        points /= 4;
                    } else
                    if(hp[0] < 50)
                    {
                        points /= 2;
                    } else
                    if(hp[0] == 50)
                    {
                        points *= 2;
                    }
                    if(objTimer[k] < 30)
                    {
                        points += points / 2;
                        gain += gain / 2;
                    }
                    score += points;
                    if(gameMode == 0)
                    {
                        if(score > 999999)
                        {
                            score = 999999;
                        }
                    } else
                    if(score > 99999)
                    {
                        score = 99999;
                    }
                    hp[0] += gain;
                    if(hp[0] > 50)
                    {
                        hp[0] = 50;
                    }
                    staminaTimer = -14;
                    spawnFloater(13, objX[k], objY[k] - 5120, 0, 0, -512, 0, 5, points);
                    hp[k] = -1;
                    foodCount--;
                }
            }
        }
    }

    void drawLeftHud(Graphics gc, int x, int y, int anchor)
    {
        int offset = 0;
        int baseX = alignX(gc, x, 60, anchor);
        int baseY = alignY(gc, y, 12, anchor);
        int limit;
        if(gameMode == 0)
        {
            limit = 720 * elapsedTicks / 6000 + 360;
        } else
        if(taskKinds[selectedStage] != 1 && taskKinds[selectedStage] != 5 && taskKinds[selectedStage] != 7)
        {
            int target;
            if(taskKinds[selectedStage] == 2)
            {
                target = stageConfig[selectedStage * 6 + 1];
            } else
            {
                target = stageConfig[selectedStage * 6 + 3];
            }
            limit = (target - elapsedTicks / 10) * 60;
            if(limit < 0)
            {
                limit = 0;
            }
        } else
        {
            limit = 5940;
        }
        drawSprite(gc, 12, baseX + offset, baseY, 48, 12, 12, 12, Graphics.TOP | Graphics.LEFT);
        offset += 10;
        drawNumber(gc, baseX + offset, baseY, limit / 60, 2, true, Graphics.TOP | Graphics.LEFT);
        if(gameMode == 0)
        {
            offset += 16;
            drawSprite(gc, 12, baseX + offset, baseY, 88, 0, 8, 12, Graphics.TOP | Graphics.LEFT);
            offset += 8;
            drawNumber(gc, baseX + offset, baseY, limit % 60, 2, true, Graphics.TOP | Graphics.LEFT);
        } else
        {
            drawNumber(gc, baseX + 30, baseY, killCount <= 99 ? killCount : 99, 2, true, Graphics.TOP | Graphics.LEFT);
            drawSprite(gc, 12, baseX + 46, baseY, 78, 12, 12, 12, Graphics.TOP | Graphics.LEFT);
        }
    }

    void drawRightHud(Graphics gc, int x, int y, int anchor)
    {
        int offset;
        int len;
        if(gameMode == 0)
        {
            offset = 0;
            len = 6;
        } else
        {
            offset = 16;
            len = 5;
        }
        int baseX = alignX(gc, x, 76, anchor);
        int baseY = alignY(gc, y, 12, anchor);
        drawSprite(gc, 12, baseX + offset, baseY, 32, 12, 18, 12, Graphics.TOP | Graphics.LEFT);
        offset += 18;
        drawNumber(gc, baseX + offset, baseY, score, len, true, Graphics.TOP | Graphics.LEFT);
    }

    void drawComboBanner(Graphics gc)
    {
        if(comboWindow > 0 && combo >= 1)
        {
            int offset;
            if(comboWindow > 47)
            {
                int t2 = comboWindow - 47;
                offset = t2 * 2 * (t2 * 2);
            } else
            if(comboWindow <= 6)
            {
                offset = (6 - comboWindow) * (6 - comboWindow);
            } else
            {
                offset = 0;
            }
            drawCachedImage(gc, 15, centerX + (clipWidth / 2) + offset * 2, centerY - (clipHeight / 2) + 10, Graphics.TOP | Graphics.RIGHT);
            drawNumber(gc, centerX + (clipWidth / 2) + offset * 2 - 24, centerY - (clipHeight / 2) + 10, combo, 2, false, Graphics.TOP | Graphics.RIGHT);
        }
    }

    // stamina bar
    void drawBar(Graphics gc, int y)
    {
        gc.setColor(canvas.toDeviceColor(0));
        gc.fillRect(centerX - 40 - 1 - 8, y + 5, 102, 6);
        if(hp[0] > 0)
        {
            if(hp[0] >= 26)
            {
                gc.setColor(canvas.toDeviceColor(0xff00));
            } else
            if(hp[0] >= 13)
            {
                gc.setColor(canvas.toDeviceColor(0xffff00));
            } else
            {
                gc.setColor(canvas.toDeviceColor(0xff0000));
            }
            gc.fillRect(centerX - 40 - 8, y + 1 + 5, hp[0] * 2, 4);
        }
        drawSprite(gc, 11, centerX - 52 - 5, y + 8 + 5, 5, 28, 12, 10, Graphics.BOTTOM | Graphics.HCENTER);
    }

    // 背景：mode 0 铺方块，否则从 colorFrom 到 colorTo 渐变
    void drawBackground(int mode, int colorFrom, int colorTo)
    {
        if(mode == 0)
        {
            for(int t = 0; t < 36; t++)
            {
                drawSprite(bufferGraphics, 11, t % 6 * 11 * 2, t / 6 * 11 * 2, 11 * colorFrom * 2 + 21, 18, 22, 22, Graphics.TOP | Graphics.LEFT);
            }
            return;
        }
        int r1 = colorFrom >> 16 & 0xff;
        int g1 = colorFrom >> 8 & 0xff;
        int b1 = colorFrom >> 0 & 0xff;
        int dR = ((colorTo >> 16 & 0xff) - r1) / 9;
        int dG = ((colorTo >> 8 & 0xff) - g1) / 9;
        int dB = ((colorTo >> 0 & 0xff) - b1) / 9;
        for(int s = 0; s < 10; s++)
        {
            bufferGraphics.setColor(canvas.toDeviceColor(((r1 + dR * s) << 16 & 0xff0000) + ((g1 + dG * s) << 8 & 0xff00) + b1 + dB * s));
            bufferGraphics.fillRect(0, s * 5 * 2, clipWidth, 10);
        }
        drawCachedImage(bufferGraphics, 13, 0, 48, Graphics.LEFT | Graphics.BOTTOM);
        for(int s = 0; s < 4; s++)
        {
            drawCachedImage(bufferGraphics, 7, s * 16 * 2, 48, Graphics.TOP | Graphics.LEFT);
        }
    }

    // rectOverlap - centre/size box intersection test
    boolean rectOverlap(int ax, int ay, int aw, int ah, int bx, int by, int bw, int bh)
    {
        int sumW = (aw + bw) / 2;
        int sumH = (ah + bh) / 2;
        int distX = Math.abs(ax - bx);
        int distY = Math.abs(ay - by);
        if(distX <= sumW && distY <= sumH)
        {
            return true;
        }
        return false;
    }

    public void handleResultKey(int key)
    {
        if(subState == 2 && canvas.isPressed(196640))
        {
            subState = 3;
        }
    }

    // 游戏结束的记录数据更新
    public void insertRecord()
    {
        stateTimer = 0;
        subState = 1;
        int lastIdx = 0;
        ranked = false;
        for(int k = 4; k >= 0 && score >= saveData[5 + k]; k--)
        {
            ranked = true;
            if(k < 4)
            {
                saveData[5 + k + 1] = saveData[5 + k];
                saveData[10 + 3 * (k + 1) + 0] = saveData[10 + 3 * k + 0];
                saveData[10 + 3 * (k + 1) + 1] = saveData[10 + 3 * k + 1];
                saveData[10 + 3 * (k + 1) + 2] = saveData[10 + 3 * k + 2];
            }
            saveData[5 + k] = score;
            saveData[10 + 3 * k + 0] = 99;
            saveData[10 + 3 * k + 1] = 99;
            saveData[10 + 3 * k + 2] = 99;
            lastIdx = k;
        }
        int prevScore = -1;
        int rankIdx = -1;
        if(ranked)
        {
            for(int k = 0; k <= lastIdx; k++)
            {
                if(prevScore != saveData[5 + k])
                {
                    prevScore = saveData[5 + k];
                    rankIdx = k;
                }
            }
            rankPos = rankIdx + 1;
        }
        drawBackground(0, 0, 0);
    }

    public int updateResult()
    {
        int nextState = 4;
        switch(subState)
        {
        case 1: // fade-in
        case 4: // fade-out
            if(++stateTimer >= 5)
            {
                if(subState == 1)
                {
                    setSoftKeys("下一步", "");
                    stateTimer = 0;
                    subState = 2;
                    break;
                }
                if(ranked)
                {
                    nextState = 5;
                    recordsFrom = 2;
                    break;
                }
                nextState = 2;
                recordsFrom = 1;
            }
            break;
        case 2:
            stateTimer++;
            if(stateTimer > 50)
            {
                stateTimer = 0;
                subState = 4;
                setSoftKeys("", "");
            }
            break;
        case 3:
            stateTimer = 0;
            subState = 4;
            setSoftKeys("", "");
            break;
        default:
            break;
        }
        return nextState;
    }

    public void leaveResult()
    {
    }

    // 游戏结束界面的绘制
    public void drawResultScreen(Graphics gc, int mode)
    {
        if(subState >= 1)
        {
            int rowHeight = clipHeight / 6;
            if(rowHeight <= lineHeight)
            {
                rowHeight = lineHeight;
            } else
            if(rowHeight > (lineHeight * 2))
            {
                rowHeight = lineHeight * 2;
            }
            if(bufferImage != null)
            {
                gc.drawImage(bufferImage, centerX - (clipWidth / 2), centerY - (clipHeight / 2), Graphics.TOP | Graphics.LEFT);
            }
            drawCachedImage(gc, 9, centerX, centerY - (clipHeight / 4), Graphics.HCENTER | Graphics.VCENTER);
            drawOutlinedText(gc, new StringBuffer().append("").append(score).append("kg").toString(), centerX, centerY, 0xffffff, 0x808080, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(gc, "得到食物", centerX, centerY + rowHeight, 0xffffff, 0x808080, Graphics.TOP | Graphics.HCENTER);
            if(ranked)
            {
                drawOutlinedText(gc, new StringBuffer().append("").append(rankPos).append("排行").toString(), centerX, centerY + rowHeight * 2, 0xffff00, 0x808000, Graphics.TOP | Graphics.HCENTER);
            }
            if(subState == 1 || subState == 4)
            {
                drawFade(gc, 5, subState == 1 ? 5 - stateTimer : stateTimer, 0);
            }
        } else
        {
            gc.setColor(canvas.toDeviceColor(0));
            gc.fillRect(centerX - (clipWidth / 2), centerY - (clipHeight / 2), clipWidth, clipHeight);
        }
    }

    public void handleNameInput(int key)
    {
        int cell = cursorCol + cursorRow * 8;
        if(subState == 2)
        {
            if(canvas.isPressed(262144))
            {
                nameBuf[0] = -1;
                nameBuf[1] = -1;
                nameBuf[2] = -1;
                cursorCol = 0;
                cursorRow = 0;
                nameLen = 0;
            }
            if(canvas.isPressed(131072))
            {
                subState = 3;
            }
            if(canvas.isPressed(65568))
            {
                if(cell < 30 && nameLen < 3)
                {
                    nameBuf[nameLen] = cell;
                    nameLen++;
                    if(nameLen > 2)
                    {
                        cursorCol = 7;
                        cursorRow = 3;
                    }
                } else
                if(cell == 30 && nameLen > 0)
                {
                    if(--nameLen < 0)
                    {
                        nameLen = 0;
                    }
                    nameBuf[nameLen] = -1;
                } else
                if(cell == 31)
                {
                    subState = 3;
                }
            }
            if(canvas.isPressed(4100))
            {
                cursorRow--;
                if(cursorRow < 0)
                {
                    cursorRow = 3;
                }
            }
            if(canvas.isPressed(33024))
            {
                cursorRow++;
                if(cursorRow > 3)
                {
                    cursorRow = 0;
                }
            }
            if(canvas.isPressed(8208))
            {
                cursorCol--;
                if(cursorCol < 0)
                {
                    cursorCol = 7;
                }
            }
            if(canvas.isPressed(16448))
            {
                cursorCol++;
                if(cursorCol > 7)
                {
                    cursorCol = 0;
                }
            }
        }
    }

    // 名字输入界面初始化
    public void enterNameEntry()
    {
        stateTimer = 0;
        nameBuf[0] = -1;
        nameBuf[1] = -1;
        nameBuf[2] = -1;
        nameLen = 0;
        cursorCol = 0;
        cursorRow = 0;
        subState = 1;
        drawBackground(0, 0, 0);
    }

    public int updateNameEntry()
    {
        int nextState = 5;
        switch(subState)
        {
        case 1: // fade-in
        case 4: // fade-out
            if(++stateTimer >= 5)
            {
                if(subState == 1)
                {
                    setSoftKeys("确定", "清除");
                    stateTimer = 0;
                    subState = 2;
                    break;
                }
                nextState = 2;
            }
            break;
        case 3: // store the name in the new record slot
        {
            for(int idx = 0; idx < 5; idx++)
            {
                if(saveData[10 + idx * 3 + 0] != 99)
                {
                    continue;
                }
                saveData[10 + idx * 3 + 0] = nameBuf[0];
                saveData[10 + idx * 3 + 1] = nameBuf[1];
                saveData[10 + idx * 3 + 2] = nameBuf[2];
                recordHighlight = idx;
                writeSaveData();
                break;
            }
            stateTimer = 0;
            subState = 4;
            setSoftKeys("", "");
            break;
        }
        default:
            break;
        }
        return nextState;
    }

    public void leaveNameEntry()
    {
    }

    // 名字输入界面的绘制
    public void drawNameEntry(Graphics gc, int mode)
    {
        if(subState >= 1)
        {
            int cellW = clipWidth / 8;
            int cellH = clipHeight / 8;
            int colX = (cellW - charWidth) / 2;
            int rowY = ((clipHeight / 2) - lineHeight * 2) / 2;
            if(bufferImage != null)
            {
                gc.drawImage(bufferImage, centerX - (clipWidth / 2), centerY - (clipHeight / 2), Graphics.TOP | Graphics.LEFT);
            }
            drawOutlinedText(gc, "请", centerX, centerY - (clipHeight / 2) + 4, 0xffffff, 0x808080, Graphics.TOP | Graphics.HCENTER);
            drawOutlinedText(gc, "输入名字", centerX, centerY - (clipHeight / 2) + 6 + lineHeight, 0xffffff, 0x808080, Graphics.TOP | Graphics.HCENTER);
            gc.setColor(canvas.toDeviceColor(128));
            gc.fillRect(centerX - (clipWidth / 2) + cellW * cursorCol + colX - 1, centerY + cellH * cursorRow - 1, charWidth + 2, lineHeight + 2);
            gc.setColor(canvas.toDeviceColor(192));
            gc.fillRect(centerX - (clipWidth / 2) + cellW * cursorCol + colX, centerY + cellH * cursorRow, charWidth, lineHeight);
            for(int k = 0; k < fullWidthChars.length; k++)
            {
                drawOutlinedText(gc, fullWidthChars[k], centerX - (clipWidth / 2) + cellW * (k % 8) + colX, centerY + cellH * (k / 8), 0xffffff, 0x808080, Graphics.TOP | Graphics.LEFT);
            }
            for(int k = 0; k < 3; k++)
            {
                gc.setColor(canvas.toDeviceColor(0xffffff));
                gc.fillRect(centerX - charWidth * 6 / 2 + charWidth * 2 * k + charWidth / 4, centerY - rowY - charWidth * 3 / 4, charWidth * 3 / 2, lineHeight * 3 / 2);
                if(k < nameLen)
                {
                    gc.setColor(canvas.toDeviceColor(12582912));
                } else
                {
                    gc.setColor(canvas.toDeviceColor(192));
                }
                gc.fillRect(centerX - charWidth * 6 / 2 + charWidth * 2 * k + charWidth / 4 + 2, centerY - rowY - charWidth * 3 / 4 + 2, charWidth * 3 / 2 - 4, lineHeight * 3 / 2 - 4);
                int ch;
                if(k < nameLen)
                {
                    ch = nameBuf[k];
                } else
                if(k == nameLen)
                {
                    ch = cursorCol + cursorRow * 8;
                } else
                {
                    ch = -1;
                }
                if(ch >= 0 && ch < 30)
                {
                    drawOutlinedText(gc, fullWidthChars[ch], centerX - charWidth * 6 / 2 + charWidth * 2 * k + charWidth, centerY - rowY - charWidth * 3 / 4 + lineHeight / 4, 0xffffff, 0x808080, Graphics.TOP | Graphics.HCENTER);
                }
            }
            if(subState != 1 && subState != 4)
            {
                return;
            }
            drawFade(gc, 5, subState == 1 ? 5 - stateTimer : stateTimer, 0);
            return;
        }
        gc.setColor(canvas.toDeviceColor(0));
        gc.fillRect(centerX - (clipWidth / 2), centerY - (clipHeight / 2), clipWidth, clipHeight);
    }

    // closing/opening frame drawn as four bars around the clip area
    void drawFade(Graphics gc, int steps, int step, int color)
    {
        if(step == 0)
        {
            return;
        }
        int stepW = clipWidth / (2 * steps);
        int stepH = clipHeight / (2 * steps);
        int left = centerX - (clipWidth / 2);
        int right = centerX + (clipWidth / 2);
        int top = centerY - (clipHeight / 2);
        int bottom = centerY + (clipHeight / 2);
        gc.setColor(canvas.toDeviceColor(color));
        if(step == steps)
        {
            gc.fillRect(left, top, clipWidth, clipHeight);
        } else
        {
            gc.fillRect(left, top, stepW * step, bottom - top);
            gc.fillRect(right - stepW * step, top, stepW * step, bottom - top);
            gc.fillRect(left, top, right - left, stepH * step);
            gc.fillRect(left, bottom - stepH * step, right - left, stepH * step);
        }
    }

    // player frame from image 0; sideways frames are shifted by 8 pixels
    void drawPlayerSprite(Graphics gc, int x, int y, int frame, int dir, int anchor)
    {
        int cellW = 29;
        int cellH = 29;
        int srcX = frame * cellW;
        int srcY;
        switch(dir)
        {
        case 0:
            srcY = cellH;
            x += 8;
            break;
        case 1:
            srcY = 0;
            x -= 8;
            break;
        default:
            srcY = cellH * dir;
            break;
        }
        drawSprite(gc, 0, x, y, srcX, srcY, cellW, cellH, anchor);
    }

    // animal frame; the low nibble selects the column, bit 0x10 the mirrored row
    void drawAnimal(Graphics gc, int idx, int x, int y, int frame, int anchor)
    {
        if(idx == 4 && gameMode == 1 && taskKinds[selectedStage] == 7)
        {
            idx++;
        }
        int w;
        int h;
        if(idx == 1)
        {
            w = 11;
            h = 11;
        } else
        {
            w = 29;
            h = 29;
        }
        drawSprite(gc, idx, x, y, (frame & 0xf) * w, (frame & 0xf0) != 0 ? h : 0, w, h, anchor);
    }

    void drawEffectSprite(Graphics gc, int type, int frame, int x, int y)
    {
        int row;
        int col;
        if(type == 10)
        {
            row = 0;
            col = frame > 1 ? 0 : 1;
        } else
        if(type == 11)
        {
            row = 1;
            col = 0;
        } else
        {
            row = 2;
            col = frame > 1 ? 0 : 1;
        }
        drawSprite(gc, 10, x, y, col * 7 * 2, row * 7 * 2, 14, 14, Graphics.HCENTER | Graphics.VCENTER);
    }

    // "+" sign followed by the points
    void drawScorePopup(Graphics gc, int value, int x, int y, int anchor)
    {
        int digits = 1;
        if(value < 10)
        {
            digits = 1;
        } else
        if(value < 100)
        {
            digits = 2;
        } else
        if(value < 1000)
        {
            digits = 3;
        } else
        if(value < 10000)
        {
            digits = 4;
        }
        int baseX = alignX(gc, x, (digits + 1) * 5 * 2, anchor);
        int baseY = alignY(gc, y, 14, anchor);
        drawSprite(gc, 12, baseX, baseY, 100, 0, 10, 14, Graphics.TOP | Graphics.LEFT);
        drawNumber(gc, baseX + 10, baseY, value, digits, false, Graphics.TOP | Graphics.LEFT);
    }

    void drawFood(Graphics gc, int type, int x, int y)
    {
        if(type >= 20 && type <= 23)
        {
            drawSprite(gc, 11, x, y - 8, 11 * (type - 20) * 2, 0, 22, 18, Graphics.HCENTER | Graphics.BOTTOM);
            return;
        }
    }

    void drawShadow(Graphics gc, int size, int x, int y)
    {
        int[] widths = {4, 1, 6, 13, 13};
        gc.setColor(canvas.toDeviceColor(0));
        gc.fillRect(x - widths[size] * 2 / 2, y - 3 - 1, widths[size] * 2, 5);
        drawSprite(gc, 10, x - widths[size] * 2 / 2, y - 2, 0, 43, 5, 3, Graphics.RIGHT | Graphics.VCENTER);
        drawSprite(gc, 10, x + widths[size] * 2 / 2, y - 2, 6, 43, 5, 3, Graphics.LEFT | Graphics.VCENTER);
    }

    void drawNumber(Graphics gc, int x, int y, int num, int digits, boolean pad, int anchor)
    {
        if(num >= 0 && digits >= 1 && digits <= 9)
        {
            boolean started = pad || digits < 2;
            int baseX = alignX(gc, x, 8 * digits, anchor);
            int baseY = alignY(gc, y, 12, anchor);
            int divisor = 1;
            if(digits > 1)
            {
                for(int p = 0; p < digits - 1; p++)
                {
                    divisor *= 10;
                }
            }
            for(int p = 0; p < digits; p++)
            {
                int dig = num / divisor;
                if(dig > 0 || p == digits - 1)
                {
                    started = true;
                }
                if(started)
                {
                    drawSprite(gc, 12, baseX + p * 4 * 2, baseY, 4 * dig * 2, 0, 8, 12, Graphics.TOP | Graphics.LEFT);
                }
                num %= divisor;
                divisor /= 10;
            }
            return;
        }
    }

    void drawFlash(Graphics gc, int x, int y, int r)
    {
        gc.fillArc(x - r, y - r, r * 2, r * 2, 0, 360);
    }
}
