/*
 * Opens Extras > Challenges (state 40) twice. Without the cheat, slot 0 shows the locked label,
 * the left soft key leaves the page where it is, and left and right wrap the slot between 5 and 0.
 * With the cheat, the same slot shows label 52 and starts. Each run goes through state 11 into
 * play (state 0) and on to the results (state 22). Afterwards the test checks the sequence count,
 * the score and the kept slot high score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Extras > Challenges: six pages, locked ones say so; an unlocked one plays to its results page
public class ChallengesTest {
    @Test
    public void playsAnUnlockedChallenge() throws Exception {
        GameDriver.startToMenu();
        GameDriver.openExtras("Challenges", 40);
        // Label 58 is the subtitle of a locked challenge.
        String locked = ((String[]) GameDriver.get("labels"))[58];
        assertEquals(locked, GameDriver.get("subtitle"));
        GameDriver.press(GameDriver.LEFT_SOFT);
        assertEquals("a locked challenge does not start", 40, GameDriver.state());
        GameDriver.press(GameDriver.LEFT);
        assertEquals("the pages wrap", 5, GameDriver.get("challengeSlot"));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(0, GameDriver.get("challengeSlot"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(2);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(0);

        GameDriver.cheat();
        GameDriver.openExtras("Challenges", 40);
        assertEquals(((String[]) GameDriver.get("labels"))[52], GameDriver.get("subtitle"));
        // the challenge ends when the ball is lost; play it again until something is hit
        int score = 0;
        // Up to five runs. The loop stops at the first run that scores, and each later run first
        // goes back from the results to the Challenges page.
        for (int attempt = 0; attempt < 5 && score == 0; attempt++) {
            if (attempt > 0) {
                GameDriver.pressNext();
                GameDriver.waitForState(40, 5000);
            }
            GameDriver.press(GameDriver.LEFT_SOFT);
            GameDriver.waitForState(11, 5000);
            GameDriver.waitForState(0, 10000);
            assertEquals(0, GameDriver.get("lives"));
            GameDriver.autoplay("the results", 150000, () -> GameDriver.state() == 22);
            score = (Integer) GameDriver.get("score");
        }
        // getCount is static, so it is invoked with null; it must show targets were hit during the
        // scoring run.
        int count = (Integer) GameDriver.gameClass("SequenceController").getMethod("getCount").invoke(null);
        assertTrue("targets were hit", count > 0 && score > 0);
        // Slot 0's stored high score must equal this run's score.
        assertEquals("the new high score is kept", score, ((int[]) GameDriver.get("slotHighScores"))[0]);
        assertTrue(GameDriver.get("newHighScore").equals(true));
        GameDriver.pressNext();
        GameDriver.waitForState(40, 5000);
        GameDriver.assertNoGameErrors();
    }
}
