/*
 * Starts the game with in-memory storage and walks its start-up sequence. It waits for splash
 * indices 0 to 3 in state 91, then checks the title is still showing after four idle seconds. Fire
 * is pressed and the sound menu is answered with separate key-down and key-up calls. Last come the
 * main menu's items and soft keys.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Splash screens, the title waiting for fire, the sound question, the loading spinner, the main menu
public class StartUpTest {
    @Test
    public void startsUpToTheMainMenu() throws Exception {
        GameDriver.start("target/program.jad", "memory");
        for (int stage = 0; stage <= 3; stage++) {
            // The lambda can only capture a final copy, not the changing loop variable.
            final int shown = stage;
            GameDriver.waitFor("splash screen " + stage, 10000,
                () -> GameDriver.state() == 91 && (Integer) GameDriver.get("splashIndex") == shown);
        }
        Thread.sleep(4000);
        assertEquals("the title waits for fire", 91, GameDriver.state());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(12);
        assertEquals("Sound", GameDriver.get("title"));
        assertArrayEquals(new String[] {"Sound: on", "Sound: off"}, (String[]) GameDriver.get("menuItems"));
        // The press and release are split so the spinner check runs while fire is still held down;
        // the sound flag is only read after the release.
        GameDriver.call("keyPressed", GameDriver.FIRE);
        GameDriver.waitFor("the loading spinner", 5000, () -> GameDriver.state() == 92 && GameDriver.get("spinning").equals(true));
        GameDriver.call("keyReleased", GameDriver.FIRE);
        assertTrue(GameDriver.get("soundEnabled").equals(true));
        GameDriver.waitForMenu(0);
        assertArrayEquals(new String[] {"Play", "Extras", "Help", "More", "Exit"}, (String[]) GameDriver.get("menuItems"));
        assertEquals("select on the left soft key", 0, GameDriver.call("getCommand", 0));
        assertEquals("nothing on the right", -1, GameDriver.call("getCommand", 1));
        GameDriver.assertNoGameErrors();
    }
}
