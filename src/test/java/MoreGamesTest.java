/*
 * Starts the game from a copy of the jad with a catalogue address added, and checks that the main
 * menu gains More games. Choosing it ends the MIDlet. The emulator then gets a platform request
 * for the address, caught by a message listener.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

// With UNITYGAMECATALOGURL in the jad, More games asks the platform to open that address and exits
public class MoreGamesTest {
    @Test
    public void opensTheCatalogue() throws Exception {
        File jad = new File("target/more-games.jad");
        String properties = new String(Files.readAllBytes(new File("target/program.jad").toPath()), "UTF-8");
        // The added line ends with a space before its newline.
        Files.write(jad.toPath(), (properties + "UNITYGAMECATALOGURL: http://localhost/more-games \n").getBytes("UTF-8"));
        final StringBuffer requests = new StringBuffer();
        // The listener gathers the text of every message the emulator reports, platform requests
        // among them.
        Message.addListener((level, title, text, throwable) -> requests.append(text));
        GameDriver.start(jad.getPath(), "memory");
        GameDriver.answerStartUp();
        assertArrayEquals(new String[] {"Play", "Extras", "Help", "More", "More games", "Exit"}, (String[]) GameDriver.get("menuItems"));
        GameDriver.choose("More games");
        GameDriver.waitFor("the MIDlet's end", 5000, () -> MIDletBridge.getCurrentMIDlet() != GameDriver.midlet);
        GameDriver.waitFor("the platform request", 5000, () -> requests.indexOf("http://localhost/more-games") >= 0);
        // No message may hold the address followed by that space, so the value must be used
        // trimmed.
        assertEquals(-1, requests.indexOf("more-games "));
        GameDriver.assertNoGameErrors();
    }
}
