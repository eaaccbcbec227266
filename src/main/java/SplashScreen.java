/*
 * Fills the whole display white for the splash, using the canvas size GameMidlet recorded, and
 * keeps a frame counter that update advances and nothing here reads or resets.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The splash shown during the first 1.5 s wait of loading. No splash art ships, so it is a plain
 * white screen; update counts the frames it has been advanced.
 */
class SplashScreen
{
    static int frames;

    static void update()
    {
        frames++;
    }

    static void paint(Graphics gc)
    {
        gc.setClip(0, 0, GameMidlet.displayWidth, GameMidlet.displayHeight);
        gc.setColor(0xffffff);
        gc.fillRect(0, 0, GameMidlet.displayWidth, GameMidlet.displayHeight);
    }
}
