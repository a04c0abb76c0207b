/*
 * Chooses Exit from the main menu. Answering the question (menu 9) with No returns to the main
 * menu. Answering Yes ends the MIDlet, which shows as the emulator's current MIDlet changing, and
 * clears the game's running flag.
 */
import static org.junit.Assert.assertEquals;

import org.microemu.MIDletBridge;
import org.junit.Test;

// Exit with its question: no returns to the main menu, yes ends the MIDlet
public class ExitTest {
    @Test
    public void exitsAfterTheQuestion() throws Exception {
        GameDriver.startToMenu();
        GameDriver.choose("Exit");
        GameDriver.waitForMenu(9);
        assertEquals("Leave the game?", GameDriver.get("subtitle"));
        GameDriver.choose("No");
        GameDriver.waitForMenu(0);
        GameDriver.choose("Exit");
        GameDriver.waitForMenu(9);
        GameDriver.choose("Yes");
        GameDriver.waitFor("the MIDlet's end", 5000, () -> MIDletBridge.getCurrentMIDlet() != GameDriver.midlet);
        assertEquals(false, GameDriver.get("running"));
        GameDriver.assertNoGameErrors();
    }
}
