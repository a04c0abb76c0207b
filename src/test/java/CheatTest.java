/*
 * Enters the cheat on the main menu, checks the unlocks, then plays chapter 3. Pressing the left
 * soft key while in play (state 0) with no sweep running clears level 1 and later beats the boss.
 * Level 2 is checked for a moving enemy. The pause menu's Next level and Skip chapter jump to
 * level 3 and then to the chapter's last level with its cutscene. After the boss, the test follows
 * the closing cutscene, the chapter-complete page (state 23), the last cutscene and state 31 back
 * to the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Keys 1, 3, 7, 9 on the main menu unlock everything and add Next level and Skip chapter in play;
// with the power key always there, levels and the story's end are reached by sweeping the board
public class CheatTest {
    @Test
    public void unlocksEverythingAndSkipsLevels() throws Exception {
        GameDriver.startToMenu();
        GameDriver.cheat();
        assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) GameDriver.get("chapterUnlocked"));
        assertEquals(6, GameDriver.get("slotsUnlocked"));
        assertEquals(20, GameDriver.get("cutscenesSeen"));
        GameDriver.play("Chapter 3");
        // Chapters count from 0, so Chapter 3 is chapter 2.
        assertEquals(2, GameDriver.get("chapter"));

        // the power key is always there with the cheat; sweeping the board clears the level
        GameDriver.waitFor("the next level", 60000, () -> {
            // A press is sent only when no sweep is running, so each sweep finishes before the
            // next one starts.
            if (GameDriver.state() == 0 && GameDriver.get("sweeping", "Actor2").equals(false)) {
                GameDriver.press(GameDriver.LEFT_SOFT);
            }
            // Levels count from 0 as well: 1 means the second level has begun.
            return (Integer) GameDriver.get("level") == 1;
        });
        GameDriver.skipToPlay();
        // level 2 has a walking enemy
        Object enemy = ((Object[][]) GameDriver.get("actorPools", "Actor2"))[3][0];
        // Exactly one actor must be in use in pool 3; its first slot is the enemy whose x is
        // watched.
        assertEquals(1, ((int[]) GameDriver.get("poolCounts", "Actor2"))[3]);
        int x = (Integer) GameDriver.field(enemy.getClass(), "x").get(enemy);
        // The enemy's x is read again on each pass until it differs from the value taken before.
        GameDriver.waitFor("the enemy to move", 5000, () -> (Integer) GameDriver.field(enemy.getClass(), "x").get(enemy) != x);
        GameDriver.pause();
        assertArrayEquals(new String[] {"Resume", "Help", "Options", "Next level", "Skip chapter", "Main menu"},
            (String[]) GameDriver.get("menuItems"));
        GameDriver.choose("Next level");
        GameDriver.skipToPlay();
        assertEquals(2, GameDriver.get("level"));
        GameDriver.pause();
        GameDriver.choose("Skip chapter");
        GameDriver.waitFor("the last level's cutscene", 10000, () -> GameDriver.state() == 30);
        assertEquals(17, GameDriver.get("currentScript", "Dialogue"));
        assertEquals("the chapter's last level", 11, GameDriver.get("level"));
        GameDriver.skipToPlay();
        assertEquals("the boss level", true, GameDriver.get("bossLevel"));
        Class<?> actors = GameDriver.gameClass("Actor2");
        // getBossHitPoints is static, so it is invoked with null; 25 is its value at a full bar.
        assertEquals("the boss's health bar is full", 25, actors.getMethod("getBossHitPoints").invoke(null));
        GameDriver.waitFor("the boss beaten", 60000, () -> {
            // The sweep is triggered only while the boss still has hit points, so no press lands
            // after the fight is won.
            if (GameDriver.state() == 0 && GameDriver.get("sweeping", "Actor2").equals(false)
                    && (Integer) actors.getMethod("getBossHitPoints").invoke(null) > 0) {
                GameDriver.press(GameDriver.LEFT_SOFT);
            }
            return GameDriver.state() == 30;
        });
        assertEquals("the chapter's closing cutscene", 18, GameDriver.get("currentScript", "Dialogue"));
        GameDriver.skipCutscene();
        GameDriver.waitForState(23, 5000);
        assertEquals("Chapter 3 complete", GameDriver.get("subtitle"));
        GameDriver.pressNext();
        GameDriver.waitForState(30, 5000);
        assertEquals("the last cutscene", 19, GameDriver.get("currentScript", "Dialogue"));
        GameDriver.skipCutscene();
        GameDriver.waitForState(31, 5000);
        GameDriver.pressNext();
        GameDriver.waitForMenu(0);
        GameDriver.assertNoGameErrors();
    }
}
