/*
 * Harness for the emulator tests. start launches GameMidlet in MicroEmulator's headless host with
 * the Phone device, hooks the display's repaints into a frame counter, collects host messages and
 * keeps the MIDlet's screen and canvas in static fields. Input helpers press the host's buttons
 * just after a painted frame so the next frame reads them, and wait helpers poll game fields or
 * count painted frames. Other helpers restart the MIDlet, wipe the save, move through the menu and
 * read the saved record straight from the record store.
 */
import java.awt.Graphics2D;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.ButtonName;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceButtonsHelper;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless host and plays it through the host's
 * phone buttons, in step with the game's frames.
 */
public class GameDriver
{
    /**
     * The host's phone; it records the vibration asked of it, which MicroEmulator's own ignores.
     */
    public static class Phone extends J2SEDevice
    {
        /**
         * Every duration asked for, including 0 to stop, in call order; nothing here clears it.
         */
        static final List<Integer> vibrations = new ArrayList<Integer>();

        public boolean vibrate(int duration)
        {
            vibrations.add(duration);
            // Returning true reports vibration as supported.
            return true;
        }
    }

    /**
     * A Vector, because the host adds messages from its own threads while tests read them.
     */
    static final List<String> messages = new Vector<String>();
    /**
     * Guards frames: the repaint listener increments it and wakes the waiters in frames(n).
     */
    private static final Object frameLock = new Object();
    private static int frames;
    static GameScreen screen;
    static MainCanvas canvas;

    static void start() throws Exception
    {
        // The device is named by the binary name GameDriver$Phone so the host builds this
        // subclass; with the system class loader, the tests and the MIDlet share the same
        // GameMidlet statics.
        Headless.main(new String[] {"--device", "GameDriver$Phone", "--appclassloader", "system", "GameMidlet"});
        // The display's emulator context is a private field, so reflection reaches it to add a
        // listener that runs on every repaint.
        Field context = J2SEDeviceDisplay.class.getDeclaredField("context");
        context.setAccessible(true);
        ((EmulatorContext)context.get(DeviceFactory.getDevice().getDeviceDisplay())).getDisplayComponent()
                .addDisplayRepaintListener(image -> {
                    synchronized(frameLock)
                    {
                        frames++;
                        frameLock.notifyAll();
                    }
                });
        Message.addListener((level, title, text, error) -> messages.add(text));
        joined();
    }

    /**
     * Ends the running MIDlet, if any, and starts GameMidlet again as the host's launcher does.
     */
    static void restart() throws Exception
    {
        // Clearing running lets the game thread leave its loop; 300 ms covers about three of its
        // 100 ms frames.
        if(screen.running)
        {
            screen.running = false;
            Thread.sleep(300);
        }
        ((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
        joined();
    }

    private static void joined()
    {
        // Read from the static instance, which each GameMidlet constructor overwrites, so these
        // follow the newest MIDlet.
        screen = GameMidlet.instance.screen;
        canvas = GameMidlet.instance.canvas;
    }

    static void waitFor(String what, double seconds, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + (long)(seconds * 1000);
        while(!condition.getAsBoolean())
        {
            // Polls every 10 ms; once the deadline passes with the condition still false, the
            // assert fails the test with the description.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    static void waitForMenu() throws InterruptedException
    {
        waitFor("the main menu", 20, () -> screen.sceneId == 1 && screen.subState == 2);
        // One more painted frame past the menu state before a test presses keys.
        frames(1);
    }

    /**
     * Waits until the game has painted n more frames, or n seconds.
     */
    static void frames(int n) throws InterruptedException
    {
        synchronized(frameLock)
        {
            // Counted from the frames already painted: with 12 painted and n = 3 it waits for 15,
            // or at most 3 seconds.
            int target = frames + n;
            long end = System.currentTimeMillis() + 1000L * n;
            while(frames < target && System.currentTimeMillis() < end)
            {
                // wait releases frameLock so the listener can count, and the 50 ms timeout lets
                // the deadline be checked again.
                frameLock.wait(50);
            }
        }
    }

    /**
     * Holds a phone button for n frames. The press comes just after a frame, so the next frame
     * reads it.
     */
    static void hold(J2SEButton button, int n) throws InterruptedException
    {
        J2SEInputMethod input = (J2SEInputMethod)DeviceFactory.getDevice().getInputMethod();
        frames(1);
        input.buttonPressed(button, '\0');
        frames(n);
        input.buttonReleased(button, '\0');
        // The host sends the release 50 ms later; the frame after it has read it.
        Thread.sleep(60);
        frames(1);
    }

    static void hold(ButtonName name, int n) throws InterruptedException
    {
        hold(J2SEDeviceButtonsHelper.getButton(name), n);
    }

    static void press(ButtonName... names) throws InterruptedException
    {
        for(ButtonName name : names)
        {
            // Each name is a full press and release with its own frames, so RIGHT, SELECT reads as
            // two separate presses.
            hold(name, 1);
        }
    }

    /**
     * Presses the soft button that shows the game's left (or right) command.
     */
    static void soft(boolean left) throws InterruptedException
    {
        frames(1);
        Command command = left ? screen.leftCommand : screen.rightCommand;
        for(Object button : DeviceFactory.getDevice().getSoftButtons())
        {
            Command shown = ((SoftButton)button).getCommand();
            // Matched on label and priority rather than identity, because MainCanvas keeps showing
            // an older command whose label matches the new one.
            if(command != null && shown != null && shown.getLabel().equals(command.getLabel())
                    && shown.getPriority() == command.getPriority())
            {
                hold((J2SEButton)button, 1);
                return;
            }
        }
        throw new AssertionError("no soft button shows " + (left ? "left " : "right ") + command);
    }

    static void leftSoft() throws InterruptedException
    {
        soft(true);
    }

    static void rightSoft() throws InterruptedException
    {
        soft(false);
    }

    /**
     * The labels of the soft buttons, left button first.
     */
    static String softLabels()
    {
        StringBuilder labels = new StringBuilder();
        for(Object button : DeviceFactory.getDevice().getSoftButtons())
        {
            Command command = ((SoftButton)button).getCommand();
            // An empty soft button shows as '-', and every label ends with '|'.
            labels.append(command == null ? "-" : command.getLabel()).append('|');
        }
        return labels.toString();
    }

    /**
     * The strings and images that a frame painted now draws.
     */
    static List<Object> drawn()
    {
        final List<Object> drawn = new ArrayList<Object>();
        // The paint goes into a spare image of the canvas size, so the host display is untouched;
        // it runs on the test thread while the game thread keeps going.
        J2SEMutableImage frame = new J2SEMutableImage(GameMidlet.displayWidth, GameMidlet.displayHeight);
        Graphics2D awt = (Graphics2D)frame.getImage().getGraphics();
        awt.setClip(0, 0, frame.getWidth(), frame.getHeight());
        // Overriding drawString and drawImage records every string and image in paint order while
        // still drawing them.
        canvas.paint(new J2SEDisplayGraphics(awt, frame)
        {
            public void drawString(String text, int x, int y, int anchor)
            {
                drawn.add(text);
                super.drawString(text, x, y, anchor);
            }

            public void drawImage(Image image, int x, int y, int anchor)
            {
                drawn.add(image);
                super.drawImage(image, x, y, anchor);
            }
        });
        return drawn;
    }

    /**
     * Starts the game if it is not running, or starts it again unless it shows the main menu.
     */
    static void atMenu() throws Exception
    {
        if(screen == null)
        {
            start();
        } else
        if(!midletRunning() || screen.sceneId != 1 || screen.subState != 2 || !"退出".equals(screen.rightSoftText))
        {
            restart();
        }
        waitForMenu();
    }

    /**
     * Starts GameMidlet again with no saved data, at the main menu.
     */
    static void newSave() throws Exception
    {
        atMenu();
        // The game is stopped before its record store is deleted, and 300 ms lets its thread leave
        // the loop.
        screen.running = false;
        Thread.sleep(300);
        try
        {
            // A missing store throws RecordStoreNotFoundException, which here only means there is
            // nothing to wipe.
            RecordStore.deleteRecordStore("GenShi");
        }
        catch(RecordStoreNotFoundException nothingSavedYet) { }
        restart();
        waitForMenu();
    }

    /**
     * Moves the main menu to the row and chooses it with fire.
     */
    static void chooseRow(int row) throws InterruptedException
    {
        // At most five DOWN presses, so a row the menu cannot reach fails the assert below instead
        // of looping forever.
        for(int i = 0; i < 5 && screen.menuIndex != row; i++)
        {
            press(ButtonName.DOWN);
        }
        assertEquals(row, screen.menuIndex);
        press(ButtonName.SELECT);
    }

    /**
     * Opens the task cards in a new MIDlet, whose first card is the first task not yet cleared.
     */
    static void openCards(int firstUncleared) throws Exception
    {
        restart();
        waitForMenu();
        // Written into the new MIDlet's save data before the cards open, so they start at this
        // task.
        screen.saveData[4] = firstUncleared;
        chooseRow(1);
        waitFor("the task cards", 3, () -> screen.sceneId == 6 && screen.subState == 2);
        frames(1);
    }

    /**
     * Starts the task from its card in a new MIDlet and waits for play.
     */
    static void playTask(int task) throws Exception
    {
        openCards(task);
        press(ButtonName.SELECT);
        waitFor("play", 10, () -> screen.sceneId == 3 && screen.subState == 2);
        frames(1);
    }

    /**
     * The ints of the game's saved record, in their stored order.
     */
    static int[] savedInts() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore("GenShi", false);
        // Record 1 holds the save as 25 big-endian ints in a row; a shorter record makes readInt
        // throw EOFException.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        int[] ints = new int[25];
        for(int i = 0; i < 25; i++)
        {
            ints[i] = in.readInt();
        }
        return ints;
    }

    static boolean midletRunning()
    {
        // Both must hold: the host is running a GameMidlet, and its game loop has not been told to
        // stop.
        return MIDletBridge.getCurrentMIDlet() instanceof GameMidlet && screen.running;
    }
}
