/*
 * Builds a resource folder with a second language, Upper, whose menu, misc and dialogue tables are
 * the English ones in upper case. It starts the game from the built jad with that folder. The
 * language menu (13) must come first. Choosing Upper leads through the title splash to the sound
 * question (menu 12), and then to a main menu in upper case.
 */
import static org.junit.Assert.assertArrayEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.Test;

// With two languages in language.bin (in this test's own copy of the resources) the language menu comes first
public class LanguageTest {
    @Test
    public void asksForTheLanguageFirst() throws Exception {
        File folder = new File("target/two-languages");
        new File(folder, "up").mkdirs();
        // The file holds the language count, then the two names, then their folder codes, one per
        // line; the folder up matches the second name.
        Files.write(new File(folder, "language.bin").toPath(), "2\nEnglish\nUpper\nen\nup\n".getBytes("UTF-8"));
        for (String table : new String[] {"menu", "misc", "dialogue"}) {
            DataInputStream in = new DataInputStream(new FileInputStream("target/classes/en/" + table + ".bin"));
            DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "up/" + table + ".bin")));
            // Each table is an int count followed by that many modified-UTF strings. Copying it
            // string by string keeps the format while every entry is upper-cased.
            int count = in.readInt();
            out.writeInt(count);
            for (int i = 0; i < count; i++) {
                out.writeUTF(in.readUTF().toUpperCase());
            }
            in.close();
            out.close();
        }
        // the title's overlay for the second language
        Files.copy(new File("target/classes/title0.png").toPath(), new File(folder, "title1.png").toPath(),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // Titles are read from the classes folder, while languages come from this folder, which
        // holds only the language list, the up tables and title1.png.
        GameDriver.start("target/program.jad", "memory", folder.getPath());
        GameDriver.waitForMenu(13);
        assertArrayEquals(new String[] {"English", "Upper"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.choose("Upper");
        // The title is splash 3 of state 91; FIRE is sent only once it shows.
        GameDriver.waitFor("the title", 20000, () -> GameDriver.state() == 91 && (Integer) GameDriver.get("splashIndex") == 3);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.waitForMenu(12);
        GameDriver.choose("SOUND: OFF");
        GameDriver.waitForMenu(0);
        assertArrayEquals(new String[] {"PLAY", "EXTRAS", "HELP", "MORE", "EXIT"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.assertNoGameErrors();
    }
}
