import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Losing the last life shows the results, then Continue? (past the first level); yes replays the level
public class ContinueTest {
    @Test
    public void replaysTheLevelAfterTheLastLife() throws Exception {
        GameDriver.startToMenu();
        GameDriver.cheat();
        GameDriver.play("Chapter 1");
        GameDriver.pause();
        GameDriver.choose("Next level");
        GameDriver.skipToPlay();
        // the paddle kept at the left wall misses the ball
        GameDriver.call("keyPressed", GameDriver.LEFT);
        GameDriver.waitFor("the results", 150000, () -> {
            if (GameDriver.state() == 0 && (Boolean) GameDriver.gameClass("Actor2").getMethod("isWaiting").invoke(null)) {
                GameDriver.call("keyPressed", GameDriver.FIRE);
            }
            return GameDriver.state() == 20;
        });
        GameDriver.call("keyReleased", GameDriver.LEFT);
        assertEquals(0, GameDriver.get("lives"));
        GameDriver.waitFor("the next soft key", 10000, () -> (Integer) GameDriver.call("getSoftKey", 0) == 1);
        GameDriver.press(GameDriver.LEFT_SOFT);
        GameDriver.waitForMenu(8);
        assertEquals("Play this level again?", GameDriver.get("pendingText"));
        assertArrayEquals(new String[] {"Yes", "No"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.choose("Yes");
        GameDriver.waitForState(10, 5000);
        assertEquals(1, GameDriver.get("level"));
        assertEquals(5, GameDriver.get("lives"));
        GameDriver.assertNoGameErrors();
    }
}
