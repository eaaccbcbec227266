/*
 * Entry point of the MIDlet. It builds the game screen and canvas once, records the canvas size
 * and the margins that centre the playfield, and holds static state that the other classes read
 * directly: the instance, the size and the pause flag. pauseApp only raises the pause flag,
 * destroyApp only stops the game loop, and fail ends everything through the canvas.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp builds the GameScreen and its canvas, shows the canvas and
 * starts the canvas's game thread; a later startApp (after a pause) builds nothing new.
 */
public class GameMidlet extends MIDlet
{
    static GameMidlet instance;
    /**
     * The canvas's size.
     */
    static int displayWidth;
    static int displayHeight;
    /**
     * Margins that centre the 128x128 playfield on a larger display; 0 on a display that is not
     * larger.
     */
    static int borderX;
    static int borderY;
    /**
     * Set by pauseApp and the canvas's hideNotify, with pauseStep 0. GameScreen.updateGame shows
     * the pause overlay and clears paused when the player resumes.
     */
    static boolean paused;
    static int pauseStep;
    GameScreen screen;
    MainCanvas canvas;

    public GameMidlet()
    {
        // Set when the host constructs the MIDlet, before startApp, so DeviceEffects, fail and the
        // tests can reach it through the static field.
        instance = this;
    }

    protected void startApp()
    {
        // canvas stays set after the first call, so a resume after a pause keeps the running game
        // and its thread.
        if(canvas == null)
        {
            screen = new GameScreen();
            canvas = new MainCanvas(this, screen);
            displayWidth = canvas.getWidth();
            displayHeight = canvas.getHeight();
            // A 176-wide canvas gives (176 - 128) / 2 = 24; a 120-wide one gives -4, which is
            // clamped to 0.
            borderX = Math.max(0, (displayWidth - 128) / 2);
            borderY = Math.max(0, (displayHeight - 128) / 2);
            Display.getDisplay(this).setCurrent(canvas);
            // The thread runs MainCanvas.run, which calls initGame and then the frame loop; it
            // starts after the canvas is made current.
            new Thread(canvas).start();
        }
    }

    protected void pauseApp()
    {
        paused = true;
        pauseStep = 0;
    }

    protected void destroyApp(boolean unconditional)
    {
        if(screen != null)
        {
            screen.running = false;
        }
    }

    /**
     * A fatal error: the game cannot go on, so the MIDlet ends. Every caller passes a null
     * reason.
     */
    static void fail(String reason)
    {
        // Needs the canvas that the first startApp built; requestExit stops the loop, calls
        // destroyApp and notifies the host.
        instance.canvas.requestExit(-1, true);
    }
}
