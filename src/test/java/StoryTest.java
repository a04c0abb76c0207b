/*
 * Drives Chapter 1 from the main menu through the opening cutscene and into play. It then checks
 * paddle movement, scoring, the loss of a life and two item effects. Some fields are read from
 * classes named by the second argument of get. The items are applied by calling applyItem
 * directly, not by catching them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Play > Chapter 1 > the opening cutscene (next, then skip) > the level banner > play
public class StoryTest {
    @Test
    public void playsTheFirstLevelOfTheStory() throws Exception {
        GameDriver.startToMenu();
        GameDriver.choose("Play");
        GameDriver.waitForMenu(7);
        GameDriver.choose("Chapter 1");
        GameDriver.waitForState(30, 5000);
        assertEquals(1, GameDriver.get("currentScript", "Dialogue"));
        // Polls until the left soft key's command becomes 1 before pressing it, so the first press
        // is not lost.
        GameDriver.waitFor("the next soft key", 5000, () -> (Integer) GameDriver.call("getCommand", 0) == 1);
        GameDriver.press(GameDriver.LEFT_SOFT);
        // Left soft is pressed on every poll, so lines keep advancing until script 2 becomes
        // current or twenty seconds pass.
        GameDriver.waitFor("the second cutscene", 20000, () -> {
            GameDriver.press(GameDriver.LEFT_SOFT);
            return (Integer) GameDriver.get("currentScript", "Dialogue") == 2;
        });
        GameDriver.skipCutscene();
        GameDriver.waitForState(10, 5000);
        // State 10 must come first and then 0, so the level banner is seen before play begins.
        GameDriver.waitForState(0, 10000);
        assertEquals(5, GameDriver.get("lives"));

        int paddle = (Integer) GameDriver.get("paddleX", "Actor2");
        GameDriver.hold(GameDriver.RIGHT, 600);
        assertTrue("the paddle moves right", (Integer) GameDriver.get("paddleX", "Actor2") > paddle);

        GameDriver.autoplay("a broken brick", 60000, () -> (Integer) GameDriver.get("score") > 0);
        // Whatever number of bricks broke during autoplay, the score must be a whole multiple of
        // ten.
        assertTrue((Integer) GameDriver.get("score") % 10 == 0);

        // left alone, the ball is lost and costs a life
        GameDriver.waitFor("a lost ball", 60000, () -> (Integer) GameDriver.get("lives") == 4);

        // caught items: five balls, then the stage whose paddles bring one more, with no ball left for it
        GameDriver.autoplay("the ball in play", 20000, () -> GameDriver.get("ballInPlay", "Actor2").equals(true));
        // Fetched once and then polled: the five-ball wait can only pass if applyItem changes this
        // same array in place.
        int[] counts = (int[]) GameDriver.get("poolCounts", "Actor2");
        GameDriver.call("applyItem", 1, 0);
        GameDriver.waitFor("five balls", 5000, () -> counts[0] == 5);
        GameDriver.call("applyItem", 5, 2);
        // Both waits poll the same class, so the stage change has finished its timer before the
        // pending ball count is checked.
        GameDriver.waitFor("the stage change", 5000, () -> (Integer) GameDriver.get("stageChangeTimer", "Actor2") == 0);
        GameDriver.waitFor("the stage's ball", 5000, () -> (Integer) GameDriver.get("pendingBalls", "Actor2") == 0);
        GameDriver.assertNoGameErrors();
    }
}
