/*
 * Starts the game, enters the cheat and opens Extras > Awards (state 42), where all seven award
 * flags must be set. It steps through the pages with the right key and checks each subtitle
 * against the label table, steps back once with the left key, and returns to the Extras menu with
 * the right soft key.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Extras > Awards: left/right through the seven awards, owned ones shown
public class AwardsTest {
    @Test
    public void pagesThroughTheAwards() throws Exception {
        GameDriver.startToMenu();
        GameDriver.cheat();
        GameDriver.openExtras("Awards", 42);
        assertArrayEquals(new boolean[] {true, true, true, true, true, true, true}, (boolean[]) GameDriver.get("awards"));
        String[] texts = (String[]) GameDriver.get("labels");
        for (int page = 1; page <= 7; page++) {
            GameDriver.press(GameDriver.RIGHT);
            // Seven presses from page 0 wrap round: the seventh gives 7 % 7 = 0, the first page
            // again.
            assertEquals(page % 7, GameDriver.get("awardPage"));
            // Award subtitles start at label 66, one per page.
            assertEquals(texts[66 + page % 7], GameDriver.get("subtitle"));
        }
        GameDriver.press(GameDriver.LEFT);
        assertEquals(6, GameDriver.get("awardPage"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(2);
        assertEquals("back on Awards", 1, GameDriver.get("selectedIndex"));
        GameDriver.assertNoGameErrors();
    }
}
