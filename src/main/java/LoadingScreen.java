/*
 * Draws a loading bar. stepsDone counts update calls and nothing here resets it, steps is the
 * total for one load, and paint fills a bar in proportion to their ratio inside an outline centred
 * on the canvas.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The loading screen's progress bar: the steps done out of the steps of one load, drawn in a
 * box of the given size centred on the display.
 */
class LoadingScreen
{
    static int boxWidth;
    static int boxHeight;
    static int steps;
    static int stepsDone;

    /**
     * Called on every loadAssets call, so it does not restart the count.
     */
    static void setup(int width, int height, int stepCount)
    {
        boxWidth = width;
        boxHeight = height;
        steps = stepCount;
    }

    static void update()
    {
        stepsDone++;
    }

    static void paint(Graphics gc, GameMidlet midlet)
    {
        int width = midlet.canvas.getWidth();
        int height = midlet.canvas.getHeight();
        int x = (width - boxWidth) / 2;
        int y = (height - boxHeight) / 2;
        gc.setClip(0, 0, width, height);
        gc.setColor(0);
        gc.fillRect(0, 0, width, height);
        gc.setColor(0xffffff);
        gc.drawRect(x + 8, y + boxHeight / 2 - 4, boxWidth - 17, 8);
        // The inner width is boxWidth - 20: with boxWidth 100 and 3 of 6 steps done, 80 * 3 / 6 =
        // 40 pixels. Multiplying before dividing keeps the integer result exact.
        gc.fillRect(x + 10, y + boxHeight / 2 - 2, (boxWidth - 20) * stepsDone / steps, 5);
    }
}
