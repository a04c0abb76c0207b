/*
 * Opens Extras > Cutscenes (state 43) on a fresh start. The gallery begins at scene 1, left wraps
 * to 19 and then 18, and an unseen scene does not start. Starting chapter 1 and leaving it through
 * the pause menu makes the opening seen. After that the gallery plays it as dialogue script 1 in
 * state 30 and comes back when it is skipped.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Extras > Cutscenes: left/right through scenes 1..19; unseen ones are locked, seen ones replay
public class CutsceneGalleryTest {
    @Test
    public void replaysASeenCutscene() throws Exception {
        GameDriver.startToMenu();
        GameDriver.openExtras("Cutscenes", 43);
        assertEquals(1, GameDriver.get("galleryCutscene"));
        assertEquals("The opening", GameDriver.get("subtitle"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(19, GameDriver.get("galleryCutscene"));
        assertEquals("The ending", GameDriver.get("subtitle"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals("Chapter 3, scene 5", GameDriver.get("subtitle"));
        GameDriver.press(GameDriver.RIGHT);
        // Two presses from scene 18 pass 19 and wrap to scene 1, which no play has shown yet.
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("an unseen cutscene is locked", 43, GameDriver.state());

        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(0);
        GameDriver.play("Chapter 1");
        GameDriver.pause();
        GameDriver.choose("Main menu");
        GameDriver.waitForMenu(11);
        GameDriver.choose("Yes");
        GameDriver.waitForMenu(0);
        GameDriver.openExtras("Cutscenes", 43);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForState(30, 5000);
        assertEquals(1, GameDriver.get("currentScript", "Dialogue"));
        GameDriver.skipCutscene();
        GameDriver.waitForState(43, 5000);
        GameDriver.assertNoGameErrors();
    }
}
