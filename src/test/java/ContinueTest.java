/*
 * With the cheat, plays chapter 1 to its second level and loses every life. It then goes past the
 * results to menu 8, the continue question. Choosing Yes goes through state 10 back to the same
 * level with five lives.
 */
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
        GameDriver.nextLevel();
        GameDriver.skipToPlay();
        GameDriver.loseEveryLife();
        assertEquals(0, GameDriver.get("lives"));
        GameDriver.pressNext();
        GameDriver.waitForMenu(8);
        assertEquals("Play this level again?", GameDriver.get("subtitle"));
        assertArrayEquals(new String[] {"Yes", "No"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.choose("Yes");
        GameDriver.waitForState(10, 5000);
        // Level 1 is the second level, counting from 0; the first level is skipped because the
        // question only comes past it.
        assertEquals(1, GameDriver.get("level"));
        assertEquals(5, GameDriver.get("lives"));
        GameDriver.assertNoGameErrors();
    }
}
