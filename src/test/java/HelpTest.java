/*
 * Walks through the text pages shown in state 81. A Help topic's scroll flags change as it
 * scrolls, and backing out of a second topic restores that topic's place in the Help menu. The
 * About and Credits pages under More each return to menu 3 with their own item highlighted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Help topics, About (with the jad's version) and Credits: text pages that scroll; back returns to their menu
public class HelpTest {
    @Test
    public void showsAndScrollsTheTextPages() throws Exception {
        GameDriver.startToMenu();
        GameDriver.choose("Help");
        GameDriver.waitForMenu(5);
        GameDriver.choose("How to play");
        GameDriver.waitForState(81, 5000);
        // Flag 2 means the page can scroll down and flag 1 that it can scroll up. At the top only
        // 2 is set; after one step down both are, giving 3.
        assertEquals("scrolls down only", 2, GameDriver.call("getScrollFlags"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("scrolls both ways", 3, GameDriver.call("getScrollFlags"));
        GameDriver.press(GameDriver.UP);
        assertEquals(2, GameDriver.call("getScrollFlags"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(5);
        GameDriver.choose("Pickups");
        GameDriver.waitForState(81, 5000);
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(5);
        // Pickups is item 1 of the Help menu, so going back leaves it highlighted.
        assertEquals("back on the topic it came from", 1, GameDriver.get("selectedIndex"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(0);

        GameDriver.choose("More");
        GameDriver.waitForMenu(3);
        GameDriver.choose("About");
        GameDriver.waitForState(81, 5000);
        assertEquals("About", GameDriver.get("title"));
        assertTrue(((String) GameDriver.get("text")).contains("Version 1.0.0"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(3);
        assertEquals("About", ((String[]) GameDriver.get("menuItems"))[(Integer) GameDriver.get("selectedIndex")]);
        GameDriver.choose("Credits");
        GameDriver.waitForState(81, 5000);
        assertEquals("Credits", GameDriver.get("title"));
        GameDriver.press(GameDriver.RIGHT_SOFT);
        GameDriver.waitForMenu(3);
        assertEquals("Credits", ((String[]) GameDriver.get("menuItems"))[(Integer) GameDriver.get("selectedIndex")]);
        GameDriver.assertNoGameErrors();
    }
}
