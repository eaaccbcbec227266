/*
 * Opens the trial's download page from the menu and checks that both up and down flip its
 * two-option selection. It goes back with the right soft key, then takes the left one and expects
 * the store address in a host message and the MIDlet to end.
 */
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.microemu.device.impl.ButtonName.*;

/**
 * The trial's full version download page.
 */
public class DownloadPageTest extends GameDriver
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        atMenu();
    }

    @Test
    public void downloadPageTogglesItsOptionsGoesBackAndHandsTheStoreAddressToThePlatform() throws Exception
    {
        chooseRow(0);
        waitFor("the download page", 3, () -> screen.sceneId == 10);
        // Two frames pass before the page's selection is read.
        frames(2);
        assertEquals(0, screen.selectedOption);
        press(UP);
        assertEquals(1, screen.selectedOption);
        press(UP);
        assertEquals(0, screen.selectedOption);
        press(DOWN);
        assertEquals(1, screen.selectedOption);
        press(DOWN);
        assertEquals(0, screen.selectedOption);
        rightSoft();
        waitForMenu();
        chooseRow(0);
        waitFor("the download page", 3, () -> screen.sceneId == 10);
        frames(2);
        leftSoft();
        // messages holds every text the host has reported to its Message listeners since start.
        waitFor("the store address at the platform", 3,
                () -> messages.toString().contains("http://store.vendor.example/Game/Game.jsp?") && messages.toString().contains("redirectType=0"));
        // The left soft key ends this MIDlet, so a later test class has to start the game again.
        waitFor("the MIDlet to end", 3, () -> !(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
    }
}
