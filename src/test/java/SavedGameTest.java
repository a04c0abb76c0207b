/*
 * Runs the game twice against file-backed storage in an emptied home folder. The first run applies
 * the cheat, starts Chapter 2, advances a level, then leaves through the pause menu and exits,
 * answering Yes to each menu it waits for. The second run reads the stored chapter, level, unlock
 * flags and volume before answering the start-up questions. It then checks that Play lists
 * Continue ahead of New game and that continuing reaches state 10 on the saved level.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

// Progress is saved in the record store on exit and read back at the next start: Play offers Continue
public class SavedGameTest {
    @Test
    public void continuesTheSavedGameAfterARestart() throws Exception {
        // the record store's files, in a home of this test's own
        File home = new File("target/saved-game-home").getAbsoluteFile();
        // Emptied first so records from an earlier run cannot satisfy the assertions after the
        // restart.
        deleteFolder(home);
        // Set before the first start, so both runs resolve the same folder for their record store
        // files.
        System.setProperty("user.home", home.getPath());
        GameDriver.start("target/program.jad", "file");
        GameDriver.answerStartUp();
        GameDriver.cheat();
        GameDriver.play("Chapter 2");
        GameDriver.nextLevel();
        GameDriver.skipToPlay();
        GameDriver.pause();
        GameDriver.choose("Main menu");
        GameDriver.waitForMenu(11);
        GameDriver.choose("Yes");
        GameDriver.waitForMenu(0);
        GameDriver.choose("Exit");
        GameDriver.waitForMenu(9);
        GameDriver.choose("Yes");

        // Same descriptor and storage kind as the first run, so the second start reads the records
        // the first one wrote.
        GameDriver.start("target/program.jad", "file");
        assertEquals("the saved chapter", 1, GameDriver.get("chapter"));
        assertEquals("the saved level", 1, GameDriver.get("level"));
        assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) GameDriver.get("chapterUnlocked"));
        assertEquals("the sound option", 0, GameDriver.get("volume"));
        GameDriver.answerStartUp();
        GameDriver.choose("Play");
        GameDriver.waitForMenu(6);
        assertArrayEquals(new String[] {"Continue", "New game"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.choose("Continue");
        GameDriver.waitForState(10, 5000);
        assertEquals(1, GameDriver.get("level"));
        GameDriver.assertNoGameErrors();
    }

    /**
     * Depth first: a folder's children go before the folder itself, because a folder that is not
     * empty cannot be deleted; for a missing path listFiles returns null and the loop is skipped.
     */
    static void deleteFolder(File file) {
        File[] files = file.listFiles();
        if (files != null) {
            for (File child : files) {
                deleteFolder(child);
            }
        }
        file.delete();
    }
}
