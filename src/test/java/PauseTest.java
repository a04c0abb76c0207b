/*
 * Plays chapter 1 and opens the pause menu (menu 1). It checks that Help and Options come back to
 * it, and that the Main menu question (menu 11) answered No does too. Back in play it sets the
 * power charges one short and applies item 3, so the power command shows; using it removes bricks.
 * Calling hideNotify then brings up the pause screen (state 90), which only the resume key leaves.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// In play: the pause menu, the power soft key at five charges, and the pause screen after hideNotify
public class PauseTest {
    @Test
    public void pausesAndResumes() throws Exception {
        GameDriver.startToMenu();
        GameDriver.play("Chapter 1");
        GameDriver.pause();
        assertArrayEquals(new String[] {"Resume", "Help", "Options", "Main menu"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.choose("Help");
        GameDriver.waitForMenu(5);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(1);
        GameDriver.choose("Options");
        GameDriver.waitForMenu(4);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(1);
        GameDriver.choose("Main menu");
        GameDriver.waitForMenu(11);
        GameDriver.choose("No");
        GameDriver.waitForMenu(1);
        GameDriver.choose("Resume");
        GameDriver.waitForState(0, 5000);
        // getCommand(0) is the left soft key's command; -1 means the key shows none.
        assertEquals("no power key before five charges", -1, GameDriver.call("getCommand", 0));

        // the fifth charge shows the power key; it sweeps the board and spends the charges
        GameDriver.set("powerCharges", 4);
        // Item 3 adds one power charge, taking the count from 4 to 5, where command 5 appears.
        GameDriver.call("applyItem", 3, 0);
        assertEquals(5, GameDriver.call("getCommand", 0));
        int bricks = (Integer) GameDriver.gameClass("Actor2").getMethod("countBricksLeft").invoke(null);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitFor("the sweep", 10000,
            () -> (Integer) GameDriver.gameClass("Actor2").getMethod("countBricksLeft").invoke(null) < bricks);
        // Using the power spends all five charges, so the command is gone again.
        assertEquals(0, GameDriver.get("powerCharges"));
        assertEquals(-1, GameDriver.call("getCommand", 0));

        GameDriver.call("hideNotify");
        GameDriver.waitForState(90, 5000);
        GameDriver.press(GameDriver.FIRE);
        // FIRE is ignored on this screen; only the driver's RESUME key leaves it.
        assertEquals("only 0 resumes", 90, GameDriver.state());
        GameDriver.press(GameDriver.RESUME);
        GameDriver.waitForState(0, 5000);
        // runActive in GameScreen3 must be true again once play resumes.
        assertTrue(GameDriver.get("runActive", "GameScreen3").equals(true));
        GameDriver.assertNoGameErrors();
    }
}
