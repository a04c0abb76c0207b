/*
 * Plays chapter 1 until something scores, loses every life and checks the new-high-score flag. It
 * then opens More > Records (state 41). The score must be kept as chapter 1's record, chapter 2's
 * must still be 0, and going back leaves Records highlighted in menu 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// More > Records: the chapter high score set when the last life is lost
public class RecordsTest {
    @Test
    public void keepsTheChapterHighScore() throws Exception {
        GameDriver.startToMenu();
        GameDriver.play("Chapter 1");
        GameDriver.autoplay("a score", 60000, () -> (Integer) GameDriver.get("score") > 0);
        GameDriver.loseEveryLife();
        // The score is read after the last life is lost, as it stands when the results show.
        int score = (Integer) GameDriver.get("score");
        assertTrue(GameDriver.get("newHighScore").equals(true));
        GameDriver.pressNext();
        GameDriver.waitForMenu(0);
        GameDriver.choose("More");
        GameDriver.waitForMenu(3);
        GameDriver.choose("Records");
        GameDriver.waitForState(41, 5000);
        assertEquals(score, ((int[]) GameDriver.get("chapterHighScores"))[0]);
        assertEquals(0, ((int[]) GameDriver.get("chapterHighScores"))[1]);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(3);
        assertEquals("Records", ((String[]) GameDriver.get("menuItems"))[(Integer) GameDriver.get("selectedIndex")]);
        GameDriver.assertNoGameErrors();
    }
}
