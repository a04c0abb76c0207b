/*
 * Builds every data file the game reads into src/main/resources: silent sounds, two bitmap fonts,
 * a language list, three string tables, four standalone images and a series of packs. A pack is
 * opened by begin, filled through entry, image, sheet and opaque, and written by end. They share
 * the static pack and out streams, so one pack must be ended before the next begins. Each entry is
 * a four-byte big-endian length followed by its bytes.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/*
 * Writes the game's data files into src/main/resources (run from the project root:
 * java tools/MakeResources.java). Art is blank placeholders: one-pixel outlines per frame;
 * sounds are silent; the fonts' glyphs are rendered from a typeface the JDK finds.
 * The formats are the readers' in GameScreen, Font, Dialogue and GameScreen3 (see shared/RESOURCES.md).
 */
public class MakeResources {
    /**
     * new File(OUT, path) joins even a path with a leading slash under this folder, relative to
     * the working directory.
     */
    static final File OUT = new File("src/main/resources");
    static ByteArrayOutputStream pack;
    /**
     * Wraps the current pack; begin replaces both together, so entries always land in the pack
     * that end writes.
     */
    static DataOutputStream out;

    public static void main(String[] args) throws IOException {
        // mkdirs also creates OUT itself, which every later write depends on.
        new File(OUT, "en").mkdirs();
        sounds();
        font("/font-10x10.cf", java.awt.Font.PLAIN, Color.WHITE);
        font("/font-10x10g.cf", java.awt.Font.BOLD, new Color(0xFFD040));
        // Plain UTF-8 text written as is, unlike the string tables, so it carries no length
        // prefix.
        write("language.bin", "1\nEnglish\nen\n".getBytes("UTF-8"));
        strings("/en/menu.bin", MENU);
        strings("/en/misc.bin", MISC);
        strings("/en/dialogue.bin", DIALOGUE);
        write("/cn.png", png(160, 80, 1, 1, 0x3060C0));
        write("/gf.png", png(160, 80, 1, 1, 0x30A060));
        write("/rsg.png", png(160, 80, 1, 1, 0xC06030));
        write("/title0.png", png(320, 240, 1, 1, 0xE0C040));

        begin(); // loadGameImages
        // Images are single frames; sheets put eight frames to a row, so sheet(7, 7, 4, …) gives
        // one row of 28 x 7.
        image(120, 120, 0x4080FF); image(72, 160, 0x2050A0); image(4, 40, 0x80C0FF); sheet(40, 55, 1, 0xFFFFFF);
        image(160, 18, 0x40A0FF); image(160, 18, 0x204080); sheet(7, 7, 4, 0xFFFFFF); image(320, 90, 0x2050A0);
        image(290, 40, 0x4080FF); sheet(13, 13, 5, 0xFFFFFF); image(320, 16, 0x2050A0);
        end("/preload.bin");

        begin(); // GameScreen3 loadStep 5: the script, patterns, cosine and sine, pieces, frame
        entry(script());
        for (int k = 0; k < 5; k++) {
            entry(pattern(k));
        }
        for (int table = 0; table < 2; table++) {
            ByteArrayOutputStream shorts = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(shorts);
            // One turn in 256 steps, scaled so 1.0 becomes 16384: angle 64 gives cos 0 and sin
            // 16384, and angle 128 gives cos -16384. Every value fits a signed short.
            for (int angle = 0; angle < 256; angle++) {
                double turn = 2 * Math.PI * angle / 256;
                data.writeShort((int) Math.round(16384 * (table == 0 ? Math.cos(turn) : Math.sin(turn))));
            }
            entry(shorts.toByteArray());
        }
        // Widths and heights pair up by kind and index, each a 24-frame sheet in three rows of
        // eight: kind 1's first piece, 39 x 13, becomes a 312 x 39 image.
        int[][] widths = {{11}, {39, 31, 26, 19}, {16, 16, 14, 16, 16}, {24, 20, 43}, {15}, {7}, {16, 10, 11}};
        int[][] heights = {{11}, {13, 13, 13, 13}, {8, 16, 20, 8, 16}, {36, 37, 46}, {15}, {13}, {16, 13, 11}};
        int[] colours = {0xFFFFFF, 0x40FF40, 0xFF8040, 0xFF4040, 0xFFFF40, 0x40FFFF, 0xFF40FF};
        for (int kind = 0; kind < 7; kind++) {
            for (int i = 0; i < widths[kind].length; i++) {
                sheet(widths[kind][i], heights[kind][i], 24, colours[kind]);
            }
        }
        image(18, 18, 0xFF4040); image(18, 18, 0xFF4040); image(25, 31, 0xFF0000);
        // Ten frames of 16 x 18 fill eight columns and two rows, a 128 x 36 image.
        sheet(16, 18, 10, 0xFFFF40); image(20, 8, 0xFFFFFF); image(20, 8, 0xFF4040);
        image(65, 32, 0x4080FF); image(75, 32, 0x4080FF);
        end("/res.bin");

        begin(); // Actor.load
        // Seven frames fit one row, since columns is min(7, 8): a 448 x 64 image.
        sheet(64, 64, 7, 0x808080);
        int[] baseX = {29, 23, 25, 40, 34, 20, 15, 34, 26, 27, 23, 32, 27, 55, 33};
        int[] baseY = {19, 15, 42, 34, 19, 15, 8, 28, 16, 20, 11, 21, 20, 44, 19};
        // Each index pairs a frame width with a frame height, nine frames per sheet in rows of
        // eight: 29 x 19 gives a 232 x 38 image.
        for (int i = 0; i < 15; i++) {
            sheet(baseX[i], baseY[i], 9, 0x40FF40);
        }
        int[] halfWidths = {21, 18, 9, 15, 12, 15, 24};
        for (int i = 0; i < 7; i++) {
            // Full width is twice the half width: 21 gives 42.
            image(2 * halfWidths[i], 8, 0x40FF40);
        }
        end("/avatar.bin");

        begin(); // Dialogue.loadPortraits
        for (int i = 0; i < 5; i++) {
            image(80, 80, 0xE0E0E0);
        }
        end("/portraits.bin");

        begin(); // loadMenuImages
        // Opaque has no alpha channel and is filled solid, unlike the outlined placeholders.
        opaque(320, 240, 0x041028); sheet(16, 16, 4, 0xFFFFFF); sheet(22, 22, 7, 0xFFD040); sheet(22, 22, 7, 0x606060);
        image(26, 30, 0x4080FF); image(32, 34, 0xFFFFFF); image(320, 34, 0x2050A0); image(320, 44, 0x2050A0);
        sheet(45, 40, 7, 0xFFD040); sheet(45, 40, 7, 0xFFFFFF); sheet(18, 18, 4, 0x40FFFF); image(38, 38, 0xFFD040);
        image(3, 7, 0xFF4040); image(220, 110, 0x4080FF); image(220, 110, 0xFFFFFF); image(290, 60, 0x4080FF);
        end("/ui.bin");
        begin();
        for (int i = 0; i < 7; i++) {
            image(60, 60, 0xFFD040);
        }
        end("/awards.bin");
        begin();
        for (int i = 0; i < 6; i++) {
            image(100, 60, 0x40FFFF);
        }
        end("/minigames.bin");

        // The first cutscene pack holds 4 + 2 * 6 = 16 frames; the rest hold the counts listed,
        // all 176 x 132.
        int[] cutsceneFrames = {4 + 2 * 6, 1, 1, 1, 8, 4, 2, 5};
        for (int file = 0; file < 8; file++) {
            begin();
            for (int i = 0; i < cutsceneFrames[file]; i++) {
                image(176, 132, 0xE0E0E0);
            }
            end("/cs" + file + ".bin");
        }
        int[] layouts = {9, 9, 12};
        for (int chapter = 0; chapter < 3; chapter++) {
            begin();
            for (int level = 0; level < layouts[chapter]; level++) {
                // Only the last index of each chapter, 8, 8 and 11, takes the boss entry.
                layout(chapter, level, level == layouts[chapter] - 1);
            }
            end("/chapter" + chapter + ".bin");
        }
    }

    // 18 silent sounds: MIDI, but for the two AMR ones at the end (GameScreen3.soundFileTypes)
    static void sounds() throws IOException {
        byte[] midi = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
        // Room for the six-byte header plus 50 frame bytes.
        byte[] amr = new byte[6 + 50];
        System.arraycopy("#!AMR\n".getBytes("US-ASCII"), 0, amr, 0, 6);
        java.util.Arrays.fill(amr, 6, amr.length, (byte) 0x7C); // one second of NO_DATA frames
        begin();
        // The same two arrays are reused, giving sixteen identical MIDI entries followed by two
        // AMR entries.
        for (int k = 0; k < 18; k++) {
            entry(k < 16 ? midi : amr);
        }
        end("/s.bin");
    }

    // The Font class's format: cell, lineHeight, lineGap, charGap, spaceGap, the characters, their widths, the sheet
    static void font(String path, int style, Color colour) throws IOException {
        StringBuilder chars = new StringBuilder();
        // The 94 printable ASCII characters from '!' to '~'; space is not among them.
        for (char c = 33; c < 127; c++) {
            chars.append(c);
        }
        // Sixteen 10 x 10 cells to a row, so (94 + 15) / 16 = 6 rows and a 160 x 60 sheet.
        BufferedImage sheet = new BufferedImage(160, 10 * ((chars.length() + 15) / 16), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        // With antialiasing off, glyph pixels are drawn solid, so the width scan below counts only
        // pixels the glyph covers.
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, style, 10));
        g.setColor(colour);
        byte[] widths = new byte[chars.length()];
        for (int i = 0; i < chars.length(); i++) {
            int x = i % 16 * 10;
            int y = i / 16 * 10;
            // Clipping keeps a glyph inside its own cell, where a spill would widen the next
            // character.
            g.setClip(x, y, 10, 10);
            // The baseline sits at y + 8, leaving two rows below it in the cell.
            g.drawString(chars.substring(i, i + 1), x, y + 8);
            // The width is the rightmost column holding any pixel with non-zero alpha, plus one; a
            // cell with no pixels keeps width 1.
            int width = 1;
            for (int column = 0; column < 10; column++) {
                for (int row = 0; row < 10; row++) {
                    if ((sheet.getRGB(x + column, y + row) >>> 24) != 0) {
                        width = column + 1;
                    }
                }
            }
            widths[i] = (byte) width;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(10);
        data.writeByte(10);
        data.writeByte(12);
        data.writeByte(1);
        data.writeByte(3);
        // writeUTF puts a two-byte length ahead of the characters.
        data.writeUTF(chars.toString());
        data.write(widths);
        byte[] png = encode(sheet);
        // The sheet's PNG is length-prefixed, like a pack entry.
        data.writeInt(png.length);
        data.write(png);
        write(path, bytes.toByteArray());
    }

    // Dialogue.script: script id, portrait, line number, line index; cutscene 1's scene waits for line 3
    static byte[] script() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Runs across all scripts, so each record's last byte is its index in DIALOGUE. Script 0
        // uses 0 and 1, script 1 uses 2 to 4, and script 2 starts at 5, making 41 records in all.
        int line = 0;
        for (int id = 0; id < 20; id++) {
            int count = id == 1 ? 3 : 2;
            for (int number = 1; number <= count; number++) {
                // write keeps only the low eight bits, and every value here stays below 41.
                bytes.write(id);
                // The portrait cycles 0 to 4 through id + number: script 1's first line gets (1 +
                // 1) % 5 = 2.
                bytes.write((id + number) % 5);
                bytes.write(number);
                bytes.write(line++);
            }
        }
        return bytes.toByteArray();
    }

    // A 6 x 8 challenge pattern: a checkerboard of one-cell bricks
    static byte[] pattern(int k) {
        byte[] cells = new byte[48];
        for (int i = 0; i < 48; i++) {
            int row = i / 6;
            // A cell gets code (row + k) % 5 where row + column + k is even, and -1 otherwise. For
            // k = 0 the top-left cell is 0 and its right neighbour is -1.
            cells[i] = (byte) ((row + i % 6 + k) % 2 == 0 ? (row + k) % 5 : -1);
        }
        return cells;
    }

    // A 10 x 12 level: rows of alternating short (codes 0..4) and tall (5..9, two rows high) bricks,
    // a walking enemy on every third level, the boss on the chapter's last one
    static void layout(int chapter, int level, boolean boss) throws IOException {
        byte[] cells = new byte[120];
        java.util.Arrays.fill(cells, (byte) -1);
        // One to three brick rows: chapter 0 gives 1 at level 0, 2 at level 1 and 3 at level 2.
        int rows = 1 + (level + chapter) % 3;
        for (int k = 0; k < rows; k++) {
            for (int column = 0; column < 10; column++) {
                int code = (column / 2 + k + level + chapter) % 5;
                // Rows go to grid rows 1, 3 and 5, leaving an empty row beneath each for a tall
                // brick's second row. Even columns take code, odd columns 5 + code: chapter 0
                // level 0 starts 0, 5, 1, 6.
                cells[(1 + 2 * k) * 10 + column] = (byte) (column % 2 == 0 ? code : 5 + code);
            }
        }
        entry(cells);
        // Each level writes exactly two entries, the second empty when neither case applies, so a
        // chapter pack holds twice as many entries as levels.
        if (boss) {
            entry(new byte[] {4, 4, 6});
        } else if (level % 3 == 1) {
            // Chapter 0 level 1 gives a first byte of (1 + 0) % 4 = 1.
            entry(new byte[] {(byte) ((level + chapter) % 4), 2, 6});
        } else {
            entry(new byte[0]);
        }
    }

    /**
     * Any pack not yet passed to end is dropped.
     */
    static void begin() {
        pack = new ByteArrayOutputStream();
        out = new DataOutputStream(pack);
    }

    static void end(String path) throws IOException {
        // DataOutputStream passes each write straight to pack without buffering, so no flush is
        // needed here.
        write(path, pack.toByteArray());
    }

    static void entry(byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    static void image(int width, int height, int colour) throws IOException {
        entry(png(width, height, 1, 1, colour));
    }

    static void sheet(int width, int height, int frames, int colour) throws IOException {
        entry(png(width, height, frames, 8, colour));
    }

    static void opaque(int width, int height, int colour) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        g.fillRect(0, 0, width, height);
        entry(encode(image));
    }

    // Frames of width x height, perRow to a row, each with a one-pixel outline
    static byte[] png(int width, int height, int frames, int perRow, int colour) throws IOException {
        // A sheet with fewer frames than perRow is only as wide as those frames; otherwise rows
        // round up: 10 frames at 8 per row take 2 rows.
        int columns = Math.min(frames, perRow);
        int rows = (frames + perRow - 1) / perRow;
        BufferedImage image = new BufferedImage(width * columns, height * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(colour));
        for (int frame = 0; frame < frames; frame++) {
            // drawRect with width - 1 and height - 1 covers exactly width by height pixels, an
            // outline on the frame's edge with a transparent inside.
            g.drawRect(frame % perRow * width, frame / perRow * height, width - 1, height - 1);
        }
        return encode(image);
    }

    static byte[] encode(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void strings(String path, String[] strings) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        // A count, then each string with writeUTF's two-byte length.
        data.writeInt(strings.length);
        for (String string : strings) {
            data.writeUTF(string);
        }
        write(path, bytes.toByteArray());
    }

    static void write(String path, byte[] bytes) throws IOException {
        // Any existing file is overwritten, and the parent folder must already exist.
        try (FileOutputStream file = new FileOutputStream(new File(OUT, path))) {
            file.write(bytes);
        }
    }

    /**
     * Only array position identifies a string, so inserting or reordering entries shifts the index
     * of every later one.
     */
    static final String[] MENU = {
        "Yes", "No", "Play", "Extras", "More", "Help", "About", "Exit", "Resume", "Next level",
        "Skip chapter", "Continue", "New game", "Challenges", "Awards", "Cutscenes", "Records", "Options",
        "Reset progress", "Credits", "Sound: on", "Sound: off", "Vibration: on", "Vibration: off",
        "How to play", "Pickups", "Bonus stages", "Chapter 1", "Chapter 2", "Chapter 3", "Main menu",
        "Paused", "Select chapter", "Continue?", "Exit?", "Reset?", "Sound", "Play this level again?",
        "Leave the game?", "Quit to the main menu?", "Erase all progress?", "Language", "More games"};

    /**
     * Markers such as <brk>, %n%, %c% and %s% are written as plain text; nothing here replaces
     * them.
     */
    static final String[] MISC = {
        "Move the paddle with 4 and 6 or the arrows and launch the ball with 5. Break every brick to clear the level."
            + "<brk>The ball comes off the paddle at a steeper angle the further from its centre it lands."
            + "<brk>Some bricks take more than one hit, and some walk about the board."
            + "<brk>Losing the ball costs a life. Lose them all and you may try the level again."
            + "<brk>The right soft key pauses the game.",
        "Falling pickups give extra balls, an extra life, a power charge or a bonus stage."
            + "<brk>At five charges the left soft key sweeps the board.",
        "Bonus stages come every third level. Score as much as you can before the time runs out."
            + "<brk>Stay idle and the clock hurries.",
        "Extras hold the challenges, the awards and the cutscenes you have seen."
            + "<brk>Challenges open as you reach the bonus stages of the story.",
        "Program<brk>Version %version%",
        "Program<brk>Code and story: the Program team<brk>Art and sound: placeholders",
        "Chapter", "Chapter %n%", "Level", "Level %n%", "Score", "High score",
        "Targets hit", "Bricks hit", "Pieces caught", "Rows cleared", "High score", "Boss level!", "",
        "Time up", "Well done!", "Results", "Challenge over", "New high score!", "Chapter %n% unlocked!",
        "Award earned!", "Chapter %n% complete", "Challenges", "Locked", "",
        "Paused", "Press 0 to resume", "Press 5",
        "Normal", "Rush", "Catch", "Rain", "Wall", "Pattern", "Storm",
        "Rush stage", "Catch stage", "Rain stage", "Wall stage", "Pattern stage", "Storm stage",
        "Break the bricks as they rush in.", "Catch the falling pieces.", "Hit the bricks raining down.",
        "Break the wall before it reaches you.", "Clear the pattern.", "Survive the storm.",
        "Break as many rushing bricks as you can.", "Catch as many pieces as you can.",
        "Hit as many falling bricks as you can.", "Break the wall again and again.",
        "Clear pattern after pattern.", "Weather the storm for as long as you can.",
        "Reach this bonus stage in the story to open this challenge.",
        "Rusher", "Catcher", "Rainmaker", "Wallbreaker", "Patterner", "Stormchaser", "Hero",
        "Score 8000 in the rush challenge.", "Score 8000 in the catch challenge.",
        "Score 10000 in the rain challenge.", "Score 10000 in the wall challenge.",
        "Score 12000 in the pattern challenge.", "Score 12000 in the storm challenge.",
        "Finish the story.",
        "The end", "", "Chapter %c%, scene %s%", "The opening", "The ending",
        "Loading", "Hurry up!"};

    // Script 0 is the bonus-stage intro, 1 the opening (three lines), then two lines for each cutscene 2..19
    static final String[] DIALOGUE = {
        "Bonus stage! The bricks come to us this time.", "Hit all you can before the clock runs out.",
        "The Shadow has walled up the valley with bricks.", "Only a paddle and a ball stand against it.",
        "Let's go, Ball. One brick at a time.",
        "That was easy. Too easy.", "More walls ahead.", "They are getting thicker.", "Then we hit harder.",
        "Do you hear that rumble?", "Just the bricks settling.", "Halfway through the first valley.",
        "Keep the ball up!", "Something walks between the bricks.", "Bounce it back where it came from.",
        "The first valley is free!", "On to the hills.", "The hills have taller bricks.", "Taller bricks fall harder.",
        "The Captain sends word from the hills.", "The Shadow is watching us.", "Let it watch.",
        "We are not stopping now.", "Another wall down.", "Another one behind it.", "The hills are free!",
        "The river is next.", "Cold water, hard bricks.", "Stay sharp.", "The current carries bricks downstream.",
        "Then we meet them at the bend.", "The Shadow's tower is near.",
        "I can see it from here.", "The bricks are shaking.", "So are my knees.", "The last wall of the river.",
        "Break it and the tower is open.", "The tower! The Shadow waits inside.", "Then let's knock.",
        "The Shadow is gone. The valley is free.", "Ball, we did it!"};
}
