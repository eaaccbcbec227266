/*
 * run calls GameScreen.initGame, then loops updateGame, the soft key sync and a blocking repaint,
 * pacing each pass to 100 ms. Key events from the UI thread are folded into two bit masks, held
 * and pressed, which GameScreen polls with isHeld and isPressed and clears with updateKeys or
 * resetKeys. Commands chosen by GameScreen are compared with the ones last shown and swapped only
 * on a change, and pressing a command comes back as a soft key bit. Hiding the canvas pauses the
 * MIDlet, and showing it raises the redraw flag.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas. Its thread runs GameScreen at ten frames a second; key events become
 * GameScreen's key masks (key N is 1 << N, * 1024, # 2048, up 4096, left 8192, right 16384,
 * down 32768, fire 65536, left soft key 131072, right soft key 262144); GameScreen's soft key
 * commands are handed to the host whenever they change.
 */
class MainCanvas extends Canvas implements Runnable, CommandListener
{
    private final GameMidlet midlet;
    private final GameScreen screen;
    /**
     * Keys down now.
     */
    private int heldKeys;
    /**
     * Keys pressed since the last updateKeys.
     */
    private int pressedKeys;
    /**
     * Raised by showNotify; GameScreen reads and clears it through isRedrawNeeded and
     * setRedrawNeeded.
     */
    private boolean redrawNeeded;
    /**
     * The commands last handed to the host.
     */
    private Command shownLeft;
    private Command shownRight;

    MainCanvas(GameMidlet midlet, GameScreen screen)
    {
        this.midlet = midlet;
        this.screen = screen;
        // Gives GameScreen its back-reference to keys, fonts, colours and exit before the game
        // thread can use it.
        screen.canvas = this;
        setCommandListener(this);
    }

    /**
     * The game thread: initGame once, then one frame every 100 ms until GameScreen.running is
     * cleared.
     */
    public void run()
    {
        screen.initGame();
        while(screen.running)
        {
            long start = System.currentTimeMillis();
            try
            {
                screen.updateGame();
                if(!screen.running)
                {
                    // The MIDlet has ended; its display no longer paints.
                    break;
                }
                showSoftKeys();
                repaint();
                // serviceRepaints blocks until paint has run, so a frame's drawing finishes before
                // the next updateGame changes the state.
                serviceRepaints();
            }
            catch(Exception ex)
            {
                // The exception goes to GameScreen.onError and the loop goes on to the next frame
                // unless running was cleared.
                screen.onError(ex);
            }
            // A frame that took 30 ms sleeps 70; one that took 100 ms or more does not sleep, and
            // the time lost is not made up.
            long wait = 100 - (System.currentTimeMillis() - start);
            if(wait > 0)
            {
                try
                {
                    Thread.sleep(wait);
                }
                catch(InterruptedException ex) { }
            }
        }
    }

    protected void paint(Graphics gc)
    {
        screen.paintGame(gc);
    }

    private void showSoftKeys()
    {
        shownLeft = handOn(shownLeft, screen.leftCommand);
        shownRight = handOn(shownRight, screen.rightCommand);
    }

    /**
     * Replaces the shown command with the wanted one. Some scenes make new commands every frame;
     * one with the label already shown is not handed on again, so the soft button never stands
     * empty between two frames.
     */
    private Command handOn(Command shown, Command wanted)
    {
        // Both null also matches through ==, so an unchanged empty side is left alone.
        if(shown == wanted || shown != null && wanted != null && shown.getLabel().equals(wanted.getLabel()))
        {
            return shown;
        }
        if(shown != null)
        {
            // Removing before adding keeps at most one of these commands per side on the canvas.
            removeCommand(shown);
        }
        if(wanted != null)
        {
            addCommand(wanted);
        }
        return wanted;
    }

    /**
     * GameScreen gives the left command priority 1 and the right one priority 2.
     */
    public void commandAction(Command c, Displayable d)
    {
        // Any priority other than 1 counts as the right soft key.
        pressedKeys |= c.getPriority() == 1 ? 131072 : 262144;
    }

    private int keyMask(int keyCode)
    {
        if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            // Digits take the low ten bits: KEY_NUM7 gives 1 << 7 = 128.
            return 1 << (keyCode - KEY_NUM0);
        }
        switch(keyCode)
        {
        case KEY_STAR:
            return 1024;
        case KEY_POUND:
            return 2048;
        // -6 and -7 are checked before getGameAction, so they yield the soft key bits whatever
        // game action the device maps them to.
        case -6:
            return 131072;
        case -7:
            return 262144;
        default:
            break;
        }
        // Any other key goes by its game action; a key with none gives 0, which changes no bits.
        switch(getGameAction(keyCode))
        {
        case UP:
            return 4096;
        case LEFT:
            return 8192;
        case RIGHT:
            return 16384;
        case DOWN:
            return 32768;
        case FIRE:
            return 65536;
        default:
            return 0;
        }
    }

    protected void keyPressed(int keyCode)
    {
        int mask = keyMask(keyCode);
        heldKeys |= mask;
        // The pressed bit outlives the release, so a tap that ends before the next frame is still
        // read once.
        pressedKeys |= mask;
    }

    protected void keyReleased(int keyCode)
    {
        // Only the held bit is cleared; the pressed bit stays until updateKeys.
        heldKeys &= ~keyMask(keyCode);
    }

    /**
     * True when a key of the mask was pressed since the last updateKeys.
     */
    boolean isPressed(int mask)
    {
        return (pressedKeys & mask) != 0;
    }

    /**
     * True when a key of the mask is down now.
     */
    boolean isHeld(int mask)
    {
        return (heldKeys & mask) != 0;
    }

    void updateKeys()
    {
        // Held bits are kept, so a key still down reads as held in the next frame.
        pressedKeys = 0;
    }

    void resetKeys()
    {
        pressedKeys = 0;
        // Also forgets keys still down; their later release clears bits that are already clear.
        heldKeys = 0;
    }

    /**
     * Ends the game loop and the MIDlet. status is not used.
     */
    void requestExit(int status, boolean unconditional)
    {
        // Cleared first so run leaves its loop after the current frame without painting it.
        screen.running = false;
        midlet.destroyApp(unconditional);
        midlet.notifyDestroyed();
    }

    /**
     * Colours are given as 0xRRGGBB; MIDP's Graphics maps them to what the display can show.
     */
    int toDeviceColor(int rgb)
    {
        return rgb;
    }

    /**
     * Size 1 small, 2 medium, 3 large.
     */
    Font fontForSize(int size)
    {
        int[] sizes = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};
        // A size outside 1..3 throws ArrayIndexOutOfBoundsException.
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, sizes[size - 1]);
    }

    boolean isRedrawNeeded()
    {
        return redrawNeeded;
    }

    void setRedrawNeeded(boolean needed)
    {
        redrawNeeded = needed;
    }

    protected void showNotify()
    {
        redrawNeeded = true;
    }

    protected void hideNotify()
    {
        // Hiding takes the same path as a host pause: paused is set with pauseStep 0.
        midlet.pauseApp();
    }
}
