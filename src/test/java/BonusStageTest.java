/*
 * Plays chapter 1 with the cheat to its third level and checks that it runs as a bonus stage. It
 * expects slot mode on slot 0, a timer that counts down, a hurry mode that follows, and a time-up
 * flag at the end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Level 3 of chapter 1 is a bonus stage: its intro dialogue, then a timed stage that hurries when idle
public class BonusStageTest {
    @Test
    public void playsTheBonusStageOfLevelThree() throws Exception {
        GameDriver.startToMenu();
        GameDriver.cheat();
        GameDriver.play("Chapter 1");
        GameDriver.nextLevel();
        GameDriver.skipToPlay();
        GameDriver.nextLevel();
        // Each pass presses the right soft key while a dialogue script runs, so the intro is
        // skipped page by page. The wait ends once state 30 shows with script 0.
        GameDriver.waitFor("the bonus-stage intro", 20000, () -> {
            if ((Integer) GameDriver.get("currentScript", "Dialogue") != 0) {
                GameDriver.press(GameDriver.RIGHT_SOFT);
            }
            return GameDriver.state() == 30 && (Integer) GameDriver.get("currentScript", "Dialogue") == 0;
        });
        GameDriver.skipToPlay();
        assertTrue(GameDriver.get("slotMode").equals(true));
        assertEquals(0, GameDriver.get("currentSlot"));
        int time = (Integer) GameDriver.get("timeLeft");
        GameDriver.waitFor("hurry-up", 15000, () -> GameDriver.get("hurryMode").equals(true));
        // 100 is a margin: the timer must have dropped by more than that while the test waited for
        // hurry mode.
        assertTrue("the counter runs", (Integer) GameDriver.get("timeLeft") < time - 100);
        GameDriver.waitFor("time up", 30000, () -> GameDriver.get("timeUp").equals(true));
        GameDriver.assertNoGameErrors();
    }
}
