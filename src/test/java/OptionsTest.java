/*
 * With the cheat on, opens More > Options (menu 4) and toggles sound, checking the flag, the
 * volume and the highlight that stays on the item. It also drives the sound queue directly through
 * pauseSound, resumeSound and playSound. The language menu (13) lists only English and returns to
 * Options. Reset progress (menu 10) answered No keeps the cheat's unlocks; answered Yes leaves
 * only chapter 1 and no slots unlocked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// More > Options: sound on/off and language; More > Reset progress with its question
public class OptionsTest {
    @Test
    public void changesOptionsAndResetsProgress() throws Exception {
        GameDriver.startToMenu();
        GameDriver.cheat();
        GameDriver.choose("More");
        GameDriver.waitForMenu(3);
        GameDriver.choose("Options");
        GameDriver.waitForMenu(4);
        assertArrayEquals(new String[] {"Sound: off", "Language"}, (String[]) GameDriver.get("menuItems"));
        // The item's text shows the current setting, so choosing Sound: off turns sound on and
        // relabels the item as Sound: on.
        GameDriver.choose("Sound: off");
        assertArrayEquals(new String[] {"Sound: on", "Language"}, (String[]) GameDriver.get("menuItems"));
        assertTrue(GameDriver.get("soundEnabled").equals(true));
        assertEquals(0, GameDriver.get("selectedIndex"));
        // sound turned off with nothing queued, then on: the next sound is the first in the queue
        GameDriver.set("queueSize", 0);
        ((int[][]) GameDriver.get("soundQueue"))[0][0] = -1;
        // Queue slot 0 was set to -1 beforehand. Finding sound 9 there after the pause and resume
        // shows that playSound wrote to the first slot of an empty queue.
        GameDriver.call("pauseSound");
        GameDriver.call("resumeSound");
        GameDriver.call("playSound", 9, 1);
        assertEquals(9, ((int[][]) GameDriver.get("soundQueue"))[0][0]);
        GameDriver.choose("Sound: on");
        assertTrue(GameDriver.get("soundEnabled").equals(false));
        // Turning sound off also brings the volume to 0.
        assertEquals(0, GameDriver.get("volume"));
        GameDriver.choose("Language");
        GameDriver.waitForMenu(13);
        assertArrayEquals(new String[] {"English"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.choose("English");
        GameDriver.waitForMenu(4);
        assertArrayEquals(new String[] {"Sound: off", "Language"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(3);

        GameDriver.choose("Reset progress");
        GameDriver.waitForMenu(10);
        assertEquals("Erase all progress?", GameDriver.get("subtitle"));
        GameDriver.choose("No");
        GameDriver.waitForMenu(3);
        // Reset progress is item 2 of the More menu, so answering No leaves it highlighted.
        assertEquals(2, GameDriver.get("selectedIndex"));
        assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) GameDriver.get("chapterUnlocked"));
        GameDriver.choose("Reset progress");
        GameDriver.waitForMenu(10);
        GameDriver.choose("Yes");
        GameDriver.waitForMenu(0);
        assertArrayEquals(new boolean[] {true, false, false}, (boolean[]) GameDriver.get("chapterUnlocked"));
        assertEquals(0, GameDriver.get("slotsUnlocked"));
        GameDriver.assertNoGameErrors();
    }
}
