/*
 * Runs a game screen on a fixed 320x240 canvas that is centred on any display size. Raw key codes
 * become bit masks. updateInput turns the masks into numbered actions for menus, scrolling text
 * and soft-key commands, and sends them to subclass callbacks. The class also lays out wrapped
 * text and queues sounds through MMAPI players. It reads length-prefixed data from one shared
 * resource stream and stores byte records in a record store. A subclass's game loop drives it: key
 * callbacks fill heldKeys, pressedKeys and newKeys, updateInput consumes them, updateSound
 * advances the sound queue, and flushFrame paints through drawFrame.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Subclasses supply the drawing, the pause and resume handling, and the reactions to actions and
 * commands. They must also assign font before any menu or text method runs, because those methods
 * read its metrics.
 */
public abstract class GameScreen extends Canvas implements InputTables, CommandListener,  PlayerListener {
    public Display display;
    public long         lastFrameTime;
    public Font font;
    /**
     * Selects how updateInput treats keys: 0 is idle (set by setIdle), 1 is a menu (set by
     * setMenu) and 2 is scrolling text (set by setText).
     */
    public int inputMode;
    public int menuId;
    public String[] menuItems;
    public int menuX;
    public int menuY;
    public int menuMaxWidth;
    public int menuHeight;
    /**
     * Index into menuItems. updateInput wraps it at both ends and reports it as the value of
     * action 4.
     */
    public int selectedIndex;
    public int[] itemWidths;
    public int textId;
    public int textWidth;
    public int textHeight;
    /**
     * Full laid-out height of the text, while textHeight is the visible window; getScrollFlags
     * compares scrollOffset against both.
     */
    public int textTotalHeight;
    private String text;
    private int[] textLayout;
	/**
	 * Number of lines produced by the latest layoutText call; it is static, so all instances share
	 * it.
	 */
	public static int lineCount = 0;
    /**
     * Pixels the text has been scrolled up, changed in steps of font.lineGap.
     */
    private int scrollOffset;
    /**
     * Update ticks left before a held up or down key may scroll; a fresh press sets it to 3, which
     * holds back held scrolling for three ticks.
     */
    private int scrollCooldown;
    /**
     * Pixels added to the drawing position while a scroll slides. A held-key step adds one lineGap
     * here, and the value decays by 5 each updateInput, so the text glides to its new offset.
     */
    private int scrollVelocity;
    /**
     * Progress through each key sequence from InputTables; it has one entry, for sequence 0.
     */
    private int[]       sequenceSteps                      = new int[1];
    /**
     * Bit masks from toGameKey: heldKeys holds keys currently down, pressedKeys collects presses
     * for pollKey, and newKeys collects presses not yet handled by updateInput.
     */
    public int heldKeys, pressedKeys, newKeys;
    /**
     * Maps a soft-key number taken from InputTables.COMMAND_SOFT_KEYS to an index into
     * softKeyBits; getCommand also compares it with its side argument.
     */
    private static final int[]  softKeySides        = {-1, 0, 1, 1, 0, 1, 1, 1, 0};
    /**
     * Index 0 is the bit toGameKey returns for key code -6, and index 1 is the bit for -7.
     */
    private static final int[] softKeyBits         = {32768, 65536};
    /**
     * Command waiting to be delivered through onCommand, or -1 when none is waiting.
     */
    private int pendingCommand = -1;
    /**
     * Bit n set means command n is shown; showCommand, hideCommand and setCommands change it.
     */
    private int shownCommands;
    /**
     * Up to five queued sounds. Each entry holds the sound index in [0] and the once flag in [1],
     * with -1 marking empty slots; entry 0 is the head that gets played.
     */
    public int[][] soundQueue;
    public int queueSize = 0;
    /**
     * Together with savedOnce, this holds the queue head stored by pauseSound and queued again by
     * resumeSound.
     */
    public int savedSound = 0;
    public int savedOnce = 0;
    public boolean soundEnabled = false;
    /**
     * Indexed by each sound's type from loadSounds to choose the MIME type for
     * Manager.createPlayer.
     */
    private static final String mimeTypes[] = {"audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"};
    public int soundCount;
    public int soundTypes[];
    public byte[][] soundData;
    /**
     * Set by playerUpdate at end of media and by stopSound, and cleared when playback starts.
     * updateSound reads it to tell that a one-shot head has finished.
     */
    private boolean mediaEnded = false;
    /**
     * Time each soundQueue entry was queued, in milliseconds, used to drop stale entries.
     */
    public long[] queueTimes;
    public Player[] players;
    public Player currentPlayer;
    /**
     * 1 once the head sound has been started, -1 while the next head still needs starting.
     */
    public int playState = -1;
    public int initialVolume = 33;
    /**
     * Applied through setVolume on every start; VolumeControl levels run from 0 to 100.
     */
    public int volume = 33;
    public boolean vibrationEnabled=true;
    private int cooldown;
    /**
     * Every read method uses this one stream; openResource sets it and closeResource clears it, so
     * only one resource can be read at a time.
     */
    public DataInputStream resourceStream;
    /**
     * Created on first use by randomInt and seeded with the current time.
     */
    private static Random random;

    /**
     * Full-screen mode hands the whole display to paint, which then centres the 320x240 scene.
     */
    public GameScreen(MIDlet midlet) {
        this.display = Display.getDisplay(midlet);
        setFullScreenMode(true);
    }

    public void paint(final Graphics graphics) {
        // On any other size the origin is moved so the 320x240 area is centred. Example: a 360x640
        // screen gets a translation of (20, 200) with black fill around it.
        if ((getWidth() != 320) || (getHeight() != 240)) {
            // Resetting the translation first makes the centring offset absolute instead of adding
            // to a translation the platform may have left.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0);
            // Black fill is drawn only when the screen is larger in some direction; a smaller
            // screen just crops the edges of the scene.
            if ((getWidth() > 320) || (getHeight() > 240)) {
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
            graphics.translate((getWidth() - 320) >> 1, (getHeight() - 240) >> 1);
            graphics.setClip(0, 0, 320, 240);
        }
        drawFrame(graphics);
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so the frame is on screen when this
     * returns; the yield gives other threads, such as event delivery, a turn first.
     */
    public final void flushFrame() {
        Thread.yield();
        repaint();
        serviceRepaints();
    }

    public abstract void drawFrame(Graphics graphics);

    /**
     * Stopping sound and clearing keys keeps a playing sound or a key that was down from carrying
     * over while the screen is hidden.
     */
    public void hideNotify() {
        stopSound();
        clearKeys();
        pauseGame();
    }

    protected void sizeChanged(int width, int height) {
    }

    /**
     * Key state is cleared again so nothing gathered while hidden affects the resumed game.
     */
    public void showNotify() {
        clearKeys();
        resumeGame();
    }

    public abstract void pauseGame();

    public abstract void resumeGame();

    /**
     * Idle mode still lets FIRE trigger command 0 or 1 in updateInput when shown.
     */
    public final void setIdle() {
        this.inputMode = 0;
    }

    /**
     * Draws a whole layout from its first line. Lines only partly inside the clip are skipped, and
     * the first line crossing the clip bottom stops the drawing.
     */
    public final void drawText(Graphics graphics, String text, int[] layout, int x, int y, int align) {
        drawWrapped(graphics, text, layout, 0, x, y, align, false);
    }

    /**
     * Draws lines of a layoutText array starting at entry from, where 0 or less means the first
     * line. It returns -1 on reaching the terminator, or else the array index of the first line
     * that did not fit, which can be passed back as from to draw the next page. With partial true,
     * lines cut by the clip are drawn as well.
     */
    public final int drawWrapped(Graphics graphics, String text, int[] layout, int from, int x, int y, int align, boolean partial) {
        int clipTop = graphics.getClipY();
        int clipHeight = graphics.getClipHeight();
        int cut = -1;
        int clipBottom = clipTop + clipHeight;
        int entry = from;
        while (entry < layout.length) {
            int lineBottom;
            // Entries 0 and 1 hold the header, so line records start at index 2, four ints each.
            int field = entry <= 0 ? 2 : entry;
            int lineWidth = layout[field++];
            int lineY = y + layout[field++];
            if (lineWidth < 0) {
                return cut;
            }
            int start = layout[field++];
            int count = layout[field++];
            // Lines wholly above the clip are skipped; without partial, so is any line whose top
            // lies above it.
            if (((lineBottom = lineY + this.font.lineHeight) < clipTop) || (!partial && lineY < clipTop)) {
                entry = field;
                continue;
            }
            if (lineY >= clipBottom || (!partial && lineBottom >= clipBottom)) {
                // field has already moved past the four values, so field - 4 points back at this
                // line's record.
                cut = field - 4;
                break;
            }
            int lineX = x;
            // x is an anchor point: centred lines start half their width to its left,
            // right-aligned lines a full width to its left, and other align values draw from x.
            switch (align) {
                case Graphics.HCENTER: {
                    lineX -= lineWidth >> 1;
                    break;
                }
                case Graphics.RIGHT: {
                    lineX -= lineWidth;
                }
            }
            // Anchor 20 is TOP|LEFT, because lineX already includes the alignment.
            this.font.drawSegment(graphics, text, start, count, lineX, lineY, 20);
            entry = field;
        }
        return cut;
    }

    /*
     * Fills outBuffer with: [0] widest line, [1] total height, then per line
     * width, y, start index and length; the list ends with -1.
     * "<brk>" tags add an extra line gap.
     */
    public final int[] layoutText(String text, int maxWidth, int[] layout) {
        // Scanning restarts at lineStart after every written line, so a word that overflowed is
        // measured again on the next line. Example with maxWidth 20, character width 5, charGap 1
        // and spaceGap 3: "ab cd" reaches 21 at 'c'. Line one is width 11, start 0, length 2. The
        // next scan skips the leading space and gives width 11, start 3, length 2 at y = lineGap,
        // and the header becomes 11 and lineGap + lineHeight.
        int pos = 2;
        char[] chars = text.toCharArray();
        int breakPending = 0;
        int textEnd = 0;
        int lineStarted = 0;
        int lineStart = 0;
        int nextLineStart = 0;
        int lineEnd = 0;
        int lastChar = 0;
        int lineWidth = 0;
        int width = 0;
        int maxLineWidth = 0;
        int totalHeight = 0;
        int lineY = 0;
        // lineCount is static and is reset on every layout.
        lineCount = 0;
        int index = 0;
        while (true) {
            // A pending break writes one line record and then starts a new scan at the next line's
            // start.
            if (breakPending != 0) {
                lineCount++;
                breakPending = 0;
                if (lineEnd <= lineStart) {
                    // no word boundary on this line, so it is cut inside the word
                    lineEnd = index - 1;
                    nextLineStart = index;
                }
                // Each line record is width, y, start index, then character count.
                layout[pos++] = lineWidth;
                layout[pos++] = lineY;
                layout[pos++] = lineStart;
                layout[pos++] = 1 + lineEnd - lineStart;
                lineStart = nextLineStart;
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                // totalHeight follows the bottom of the last written line, while lineY moves on to
                // the next line's top.
                totalHeight = lineY + this.font.lineHeight;
                lineY += this.font.lineGap;
                lineStarted = 1;
                continue;
            }
            // Starting a line rewinds index to lineStart, so characters after the last word
            // boundary are measured again.
            if (lineStarted != 0) {
                lineStarted = 0;
                index = lineStart;
                width = 0;
                lineWidth = 0;
            }
            // Reached after the final line is written. layout must hold 2 header ints, 4 per line
            // and the -1 terminator.
            if (textEnd != 0) {
                layout[0] = maxLineWidth;
                layout[1] = totalHeight;
                layout[pos] = -1;
                return layout;
            }
            char c = chars[index];
            // A character gap separates each character from the one before it on the same line,
            // including before spaces and tags.
            if (lineStart != index) {
                width += this.font.charGap;
            }
            // A tag after some text first ends the current line just before the tag; the tag
            // itself is handled when it starts a line.
            if (c == '<') {
                if (lineStart < index) {
                    breakPending = 1;
                    nextLineStart = index;
                    lineEnd = lastChar;
                    lineWidth = width;
                    continue;
                }
                // Only a brk tag adds space; other tags are skipped without effect. The three
                // characters after '<' are read, so they must exist.
                if (new String(chars, index + 1, 3).equals("brk")) {
                    lineY += this.font.lineGap;
                }
                // The scan runs to the closing '>', which must be present; the line then resumes
                // right after it.
                while (chars[index] != '>') {
                    index++;
                }
                lineStart = index + 1;
            } else if (c == ' ') {
                // A space closes the word before it. The word's end and the width up to it, minus
                // the gap just added, become the break point if a later character overflows.
                if (lineEnd != lastChar) {
                    lineEnd = lastChar;
                    lineWidth = width - this.font.charGap;
                }
                // Leading spaces are dropped by moving lineStart past them, and they add no width.
                if (lineStart == index) {
                    lineStart++;
                    lineEnd = lineStart;
                } else {
                    width += this.font.spaceGap;
                }
            } else {
                lastChar = index;
                int charWidth = this.font.charWidth(c);
                // Overflow breaks at the last recorded word end. index is not advanced, so if the
                // line must be cut inside a word, the overflowing character starts the next line.
                if ((width += charWidth) > maxWidth) {
                    breakPending = 1;
                    nextLineStart = lineEnd + 1;
                    // With no word boundary yet, the width excludes the overflowing character.
                    if (lineEnd <= lineStart) {
                        lineWidth = width - charWidth;
                    }
                    continue;
                }
            }
            index++;
            // Passing the last character queues the final line, ending at the last non-space
            // character seen.
            if (index >= chars.length) {
                breakPending = 1;
                textEnd = 1;
                lineEnd = lastChar;
                lineWidth = width;
            }
        }
    }

    /**
     * Measures each item and keeps the widest, computes the block height, and switches input to
     * menu mode with the first item selected.
     */
    public final void setMenu(int id, String[] items) {
        this.menuId = id;
        this.menuItems = items;
        this.itemWidths = new int[items.length];
        int maxWidth = 0;
        for (int i = items.length; --i >= 0; ) {
            int width = this.font.stringWidth(items[i]);
            if (width > maxWidth) {
                maxWidth = width;
            }
            this.itemWidths[i] = width;
        }
        this.menuMaxWidth = maxWidth;
        // Items are 14 pixels apart: 3 items with lineHeight 12 give 3*12 + 2*14 = 64.
        this.menuHeight = items.length * this.font.lineHeight + (items.length -1 ) * 14;
        this.selectedIndex = 0;
        this.inputMode = 1;
    }

    public final void drawMenu(Graphics graphics) {
        int y = this.menuY;
        for (int i = 0; i < this.menuItems.length; ++i) {
            // Anchor 17 is TOP|HCENTER, so menuX is the centre line of every item.
            this.font.draw(graphics, this.menuItems[i], this.menuX, y, 17);
            // Uses the same 14-pixel spacing as menuHeight, so the drawn list matches the centring
            // done by setMenuPosition.
            y += 14 + this.font.lineHeight;
        }
    }

    /**
     * Compares by reference with ==, so item must be the same String object held in menuItems. The
     * scan runs from the last item down to index 1; when nothing matches, it stops at 0 and the
     * first item is selected.
     */
    public final void selectItem(String item) {
        this.selectedIndex = this.menuItems.length;
        while (--this.selectedIndex > 0) {
            if (item == this.menuItems[this.selectedIndex]) {
                return;
            }
        }
    }

    /**
     * Needs setMenu first, since it centres menuHeight on centreY: menuHeight 64 with centreY 120
     * gives menuY 88.
     */
    public final void setMenuPosition(int x, int centreY) {
        this.menuX = x;
        this.menuY = centreY - (this.menuHeight >> 1);
    }

    /**
     * Lays out the text at width and shows a window of the given number of lines, shrunk to the
     * text's height when the text is shorter. Example: 4 lines with lineGap 14 and lineHeight 12
     * give 54 pixels, or 40 if the text is only 40 high. Scrolling is reset and input switches to
     * text mode.
     */
    public final void setText(int id, String text, int[] layout, int width, int lines) {
        this.textId = id;
        this.text = text;
        this.textLayout = this.layoutText(text, width, layout);
        this.textWidth = width;
        this.textHeight = (lines -1 ) * this.font.lineGap + this.font.lineHeight;
        if (layout[1] < this.textHeight) {
            this.textHeight = layout[1];
        }
        this.scrollOffset = 0;
        this.textTotalHeight = layout[1];
        this.scrollVelocity = 0;
        this.inputMode = 2;
    }

    /**
     * Leaves the clip set to the text window on return. Lines cut by the window edges are drawn
     * because partial is true.
     */
    public final void drawTextBox(Graphics graphics, int x, int y, int align) {
        graphics.setClip(x, y, this.textWidth, this.textHeight);
        int textX = x;
        switch (align) {
            case Graphics.HCENTER: {
                textX += this.textWidth >> 1;
                break;
            }
            case Graphics.RIGHT: {
                textX += this.textWidth;
            }
        }
        // Subtracting scrollOffset moves the text up, and adding scrollVelocity holds it nearer
        // its previous spot while a slide is running.
        this.drawWrapped(graphics, this.text, this.textLayout, 0, textX, y + this.scrollVelocity - this.scrollOffset, align, true);
    }

    /**
     * Bit 1 means text lies above the window and bit 2 means text lies below it.
     */
    public final int getScrollFlags() {
        int flags = 0;
        if (this.scrollOffset > 0) {
            flags |= 1;
        }
        if (this.scrollOffset + this.textHeight < this.textTotalHeight) {
            flags |= 2;
        }
        return flags;
    }

    /**
     * Call once per tick. It reports at most one action through onAction, and when several occur,
     * the one set last wins. The codes are: 0 and 1 move within a menu, 2 and 3 are left and right
     * in a menu, 4 selects (value is the index), 5 is a menu command (value menuId), 6 and 7
     * scroll text up and down, 8 is a text command (value textId), and 9 completes a key sequence.
     */
    public final void updateInput() {
        int action;
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        // Both branches start with no action; the cooldown only counts down here.
        if (this.scrollCooldown >= 0) {
            action = -1;
            this.scrollCooldown--;
        } else {
            action = -1;
        }
        int value = 0;
        // Walks each bit from 1 to 1<<30; the loop ends when the shift reaches the sign bit.
        for (int key = 1; key > 0; key <<= 1) {
            if ((this.newKeys & key) != 0) {
                // 1024 is the UP bit from toGameKey, which the 2 key also carries (1028).
                if ((key & 1024) > 0) {
                    if (this.inputMode == 1) {
                        this.selectedIndex--;
                        action = 0;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.menuItems.length - 1;
                        }
                    } else if (this.inputMode == 2 && (this.getScrollFlags() & 1) > 0 && this.scrollVelocity == 0) {
                        this.scrollOffset -= this.font.lineGap;
                        this.scrollCooldown = 3;
                        action = 6;
                    }
                }
                // 2048 is DOWN, also carried by the 8 key (2304).
                if ((key & 2048) > 0) {
                    if (this.inputMode == 1) {
                        this.selectedIndex++;
                        action = 1;
                        if (this.selectedIndex >= this.menuItems.length) {
                            this.selectedIndex = 0;
                        }
                    } else if (this.inputMode == 2 && (this.getScrollFlags() & 2) > 0) {
                        // A down press reports action 7 even during a slide, but moves the text
                        // only when no slide is running.
                        if (this.scrollVelocity == 0) {
                            this.scrollOffset += this.font.lineGap;
                            this.scrollCooldown = 3;
                        }
                        action = 7;
                    }
                }
                // 4096 is LEFT, 8192 is RIGHT and 16384 is FIRE, also carried by the 4, 6 and 5
                // keys.
                if ((key & 4096) > 0 && this.inputMode == 1) {
                    action = 2;
                }
                if ((key & 8192) > 0 && this.inputMode == 1) {
                    action = 3;
                }
                if ((key & 16384) > 0 && this.inputMode == 1) {
                    action = 4;
                    value = this.selectedIndex;
                }
                // In idle mode FIRE chooses command 0 if it is shown, otherwise command 1 if
                // shown.
                if ((key & 16384) > 0 && this.inputMode == 0) {
                    if ((this.shownCommands & 1) > 0) {
                        this.pendingCommand = 0;
                    } else if ((this.shownCommands & 2) > 0) {
                        this.pendingCommand = 1;
                    }
                }
                int commandBit = 1;
                int command = 0;
                // The first shown command whose soft-key bit is in this key becomes pending.
                // commandBit turns negative after 31 shifts, which ends the loop.
                while (commandBit >= 0) {
                    if ((this.shownCommands & commandBit) > 0 && (key & softKeyBits[softKeySides[InputTables.COMMAND_SOFT_KEYS[command]]]) > 0) {
                        this.pendingCommand = command;
                        break;
                    }
                    commandBit <<= 1;
                    ++command;
                }
                // advance through the key sequences; a completed one reports action 9
                int sequenceIndex = 1;
                // sequenceIndex starts at 1, so only sequence 0 is checked. A key matching the
                // expected step advances it; any other key, or completing the sequence, resets it
                // to step 0.
                while (this.newKeys != 0 && --sequenceIndex >= 0) {
                    int[] sequence = InputTables.KEY_SEQUENCES[sequenceIndex];
                    int step = this.sequenceSteps[sequenceIndex];
                    if ((key & sequence[step]) > 0) {
                        if (step + 1 != sequence.length) {
                            this.sequenceSteps[sequenceIndex]++;
                            continue;
                        }
                        action = 9;
                        value = sequenceIndex;
                    }
                    this.sequenceSteps[sequenceIndex] = 0;
                }
                // Each handled press is removed, so it is reported only once.
                this.newKeys &= ~ key;
            }
        }
        // Commands are resolved after every key bit, so a command from this tick is delivered in
        // the same tick. Command 0 selects in a menu, and commands 1 to 3 (mask 14) give action 5
        // in a menu or 8 in text. All remaining new presses are dropped.
        if (this.pendingCommand >= 0) {
            int pendingBit = 1 << this.pendingCommand;
            if (this.inputMode == 1) {
                if ((pendingBit & 1) > 0) {
                    action = 4;
                    value = this.selectedIndex;
                } else if ((pendingBit & 14) > 0) {
                    action = 5;
                    value = this.menuId;
                }
            } else if (this.inputMode == 2 && (pendingBit & 14) > 0) {
                action = 8;
                value = this.textId;
            }
            this.newKeys = 0;
            this.onCommand(this.pendingCommand);
            this.pendingCommand = -1;
        }
        // Held keys keep scrolling text once the cooldown has run out. The limit of 5 on velocity
        // starts a new step only after the previous slide has nearly finished.
        for (int heldKey = 1; heldKey > 0; heldKey <<= 1) {
            if ((this.heldKeys & heldKey) == 0 || this.inputMode != 2) continue;
            if ((heldKey & 1024) > 0 && this.scrollCooldown <= 0 && (this.getScrollFlags() & 1) > 0 && this.scrollVelocity >= -5) {
                this.scrollOffset -= this.font.lineGap;
                this.scrollVelocity -= this.font.lineGap;
            }
            if ((heldKey & 2048) <= 0 || this.scrollCooldown > 0 || (this.getScrollFlags() & 2) <= 0 || this.scrollVelocity > 5) continue;
            this.scrollOffset += this.font.lineGap;
            this.scrollVelocity += this.font.lineGap;
        }
        // Velocity decays by 5 per tick toward zero, reporting 7 or 6 while the text slides.
        // Example: after a held step with lineGap 14, the slide is drawn at 9, then 4 on following
        // ticks.
        if (this.scrollVelocity > 0) {
            this.scrollVelocity -= 5;
            if (this.scrollVelocity < 0) {
                this.scrollVelocity = 0;
            }
            action = 7;
        }
        if (this.scrollVelocity < 0) {
            this.scrollVelocity += 5;
            if (this.scrollVelocity > 0) {
                this.scrollVelocity = 0;
            }
            action = 6;
        }
        if (action >= 0) {
            this.onAction(action, value);
        }
    }

    public abstract void onAction(int action, int value);

    /**
     * A press sets its bits in all three masks: held until release, and kept in pressedKeys and
     * newKeys until pollKey or updateInput consumes them.
     */
    public void keyPressed(int keyCode) {
        int key = this.toGameKey(keyCode);
        this.heldKeys |= key;
        this.pressedKeys |= key;
        this.newKeys |= key;
    }

    /**
     * Release changes only heldKeys, so a quick press and release still reaches updateInput and
     * pollKey.
     */
    public void keyReleased(int keyCode) {
        int key = this.toGameKey(keyCode);
        if (this.heldKeys != 0) {
            this.heldKeys &= ~ key;
        }
    }

    /**
     * Returns 0 for keys it does not map. Some digit keys return two bits so they count both as a
     * digit and as a direction.
     */
    private int toGameKey(int keyCode) {
        switch (keyCode) {
            // Letter keys are mapped onto digit key codes; any other lowercase letter becomes the
            // 1 key.
            case 'm':
            case 'M': {
                keyCode = KEY_NUM0;
                break;
            }
            case 'b': {
                keyCode = KEY_NUM8;
                break;
            }
            case 't': {
                keyCode = KEY_NUM2;
                break;
            }
            case 'f': {
                keyCode = KEY_NUM4;
                break;
            }
            case 'h': {
                keyCode = KEY_NUM6;
                break;
            }
            case 'g': {
                keyCode = KEY_NUM5;
            }
        }
        if (keyCode >= 'a' && keyCode <= 'z') {
            keyCode = KEY_NUM1;
        }
        // Codes -6 and -7 give the two soft-key bits before any other test.
        if (keyCode == -6) {
            return 32768;
        }
        if (keyCode == -7) {
            return 65536;
        }
        // The combined values split into a digit bit plus a direction bit: 1028 = 1024|4 (UP),
        // 4112 = 4096|16 (LEFT), 16416 = 16384|32 (FIRE), 8256 = 8192|64 (RIGHT), 2304 = 2048|256
        // (DOWN).
        switch (keyCode) {
            case KEY_NUM0: {
                return 1;
            }
            case KEY_NUM1: {
                return 2;
            }
            case KEY_NUM2: {
                return 1028;
            }
            case KEY_NUM3: {
                return 8;
            }
            case KEY_NUM4: {
                return 4112;
            }
            case KEY_NUM5: {
                return 16416;
            }
            case KEY_NUM6: {
                return 8256;
            }
            case KEY_NUM7: {
                return 128;
            }
            case KEY_NUM8: {
                return 2304;
            }
            case KEY_NUM9: {
                return 512;
            }
        }
        // Keys that are not digits fall back to the platform's game actions.
        switch (this.getGameAction(keyCode)) {
            case UP: {
                return 1024;
            }
            case DOWN: {
                return 2048;
            }
            case FIRE: {
                return 16384;
            }
            case LEFT: {
                return 4096;
            }
            case RIGHT: {
                return 8192;
            }
        }
        // Codes in the first list give the 32768 soft bit and codes in the second list give the
        // 65536 bit; anything else gives 0.
        return keyCode == -202 || keyCode == -21 || keyCode == -6 || keyCode == -1 || keyCode == 21 || keyCode == 57345 ? 32768 : (keyCode == -203 || keyCode == -22 || keyCode == -7 || keyCode == -4 || keyCode == 22 || keyCode == 57346 ? 65536 : 0);
    }

    /**
     * Returns the lowest set bit of pressedKeys and clears it, or 0 when none is set. Example:
     * pressedKeys 10 returns 2 and leaves 8.
     */
    public final int pollKey() {
        int key = 0;
        int bit = 1;
        while (this.pressedKeys != 0) {
            if ((this.pressedKeys & bit) > 0) {
                key = bit;
                this.pressedKeys &= ~ bit;
                break;
            }
            bit <<= 1;
        }
        return key;
    }

    /**
     * Resets all three masks and any pending command, so no stale press is reported later.
     */
    public final void clearKeys() {
        this.heldKeys = 0;
        this.newKeys = 0;
        this.pressedKeys = 0;
        this.pendingCommand = -1;
    }

    public void pointerPressed(int x, int y) {
    }

    public void pointerReleased(int x, int y) {
    }

    public void pointerDragged(int x, int y) {
    }

    /**
     * Hides every shown command missing from commands, then shows each non-negative entry.
     * Example: with {0, 2} shown, commands {1, -1} leaves only command 1 shown.
     */
    public final void setCommands(int[] commands) {
        int index = 0;
        for (int bit = 1; bit >= 0; bit <<= 1) {
            if ((this.shownCommands & bit) > 0) {
                boolean listed = false;
                int i = commands.length;
                while (--i >= 0) {
                    if (commands[i] != index) continue;
                    listed = true;
                    break;
                }
                if (!listed) {
                    this.hideCommand(index);
                }
            }
            ++index;
        }
        index = commands.length;
        while (--index >= 0) {
            int command = commands[index];
            if (command < 0) continue;
            this.showCommand(command);
        }
    }

    /**
     * The loops that test these bits stop before the sign bit, so they only reach commands 0 to
     * 30.
     */
    public final void showCommand(int command) {
        this.shownCommands |= 1 << command;
    }

    public final void hideCommand(int command) {
        this.shownCommands &= ~ (1 << command);
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    /**
     * Returns the lowest-numbered shown command whose soft key maps to side, or -1 when none does.
     */
    public final int getCommand(int side) {
        int command = -1;
        int bit = 1;
        int index = 0;
        while (bit >= 0) {
            if ((this.shownCommands & bit) > 0 && side == softKeySides[InputTables.COMMAND_SOFT_KEYS[index]]) {
                command = index;
                break;
            }
            bit <<= 1;
            ++index;
        }
        return command;
    }

    public abstract void onCommand(int command);

    /**
     * Reads count sounds into slots starting at first, giving each a prefetched player that
     * reports back to playerUpdate, and empties the queue.
     */
    public final void loadSounds(int[] types, int first, int count) throws IOException {
		int index;
        this.soundQueue = new int[5][2];
        for (index = 0; index < 5; ++index) {
            this.soundQueue[index][0] = -1;
            this.soundQueue[index][1] = -1;
        }
        this.soundCount = types.length;
        this.queueTimes = new long[5];
        // The arrays are created only on the first call and sized from that call's types.length,
        // so later calls can fill other slots from first onward.
        if (this.players == null) {
            this.players = new Player[this.soundCount];
        }
        if (this.soundTypes == null) {
            this.soundTypes = new int[this.soundCount];
        }
        if (this.soundData == null) {
            this.soundData = new byte[this.soundCount][];
        }
        index = first;
        // Each sound is a length-prefixed blob from resourceStream, so the stream must sit at the
        // first one.
        while (--count >= 0) {
            this.soundTypes[index] = types[index];
            this.soundData[index] = this.readByteArray();
            try {
                Player player = Manager.createPlayer(new ByteArrayInputStream(this.soundData[index]), mimeTypes[this.soundTypes[index]]);
                player.addPlayerListener(this);
                // Realizing and prefetching here leaves start less work to do when a sound is
                // played.
                player.realize();
                player.prefetch();
                this.players[index] = player;
            } catch (MediaException mediaException) {
                this.soundCount = 0;
                return;
            } catch (Throwable throwable) {
                this.soundCount = 0;
                return;
            }
            ++index;
        }
    }

    /**
     * Loads every sound from slot 0 and closes the stream even when reading throws.
     */
    public final void loadSoundResource(String path, int[] types) throws IOException {
        this.openResource(path);
        try {
            this.loadSounds(types, 0, types.length);
        } finally {
            this.closeResource();
        }
    }

    /**
     * END_OF_MEDIA is compared by reference with the PlayerListener constant.
     */
    public void playerUpdate(Player player, String event, Object eventData) {
        if (event == END_OF_MEDIA) {
            mediaEnded = true;
        }
    }

    /**
     * Call each tick: it drops stale entries, moves past a finished or interruptible head, and
     * starts the head's player.
     */
    public final void updateSound() {
        if (!this.soundEnabled) {
            this.stopSound();
            return;
        }
        if (this.currentPlayer == null && this.queueSize <= 0) {
            return;
        }
        // A size over five does not fit the arrays, so the queue is emptied.
        if (this.queueSize > 5) {
            this.soundQueue = new int[5][2];
            for (int k = 0; k < 5; ++k) {
                this.soundQueue[k][0] = -1;
                this.soundQueue[k][1] = -1;
            }
            this.queueSize = 0;
            return;
        }
        try {
            int index;
            if (this.currentPlayer != null) {
                // Stale entries are dropped only while another sound waits and the head plays
                // once.
                if (this.queueSize > 1 && this.soundQueue[0][1] != 0) {
                    // drop queued entries older than a second, except type 2
                    for (index = 0; index < this.queueSize; ++index) {
                        try {
                            if (System.currentTimeMillis() - this.queueTimes[index] <= 1000 || this.soundQueue[index][0] == 2) continue;
                            for (int k = index; k < this.queueSize - 1; ++k) {
                                this.soundQueue[k][0] = this.soundQueue[k + 1][0];
                                this.soundQueue[k][1] = this.soundQueue[k + 1][1];
                                this.queueTimes[k] = this.queueTimes[k + 1];
                            }
                            this.queueSize--;
                            this.soundQueue[this.queueSize][0] = -1;
                            this.soundQueue[this.queueSize][1] = 0;
                            this.queueTimes[this.queueSize] = -1;
                        } catch (Exception exception) {
                            System.out.println("ERROR Check array: " + exception);
                        }
                    }
                }
                // The head leaves the queue when a one-shot has ended, or when another sound waits
                // and the head loops or is sound 1, 2 or 3. A looping head or sound 1 is stopped
                // first; sounds 2 and 3 are not stopped, so they play on.
                if (this.mediaEnded && this.soundQueue[0][1] != 0 || this.queueSize > 1 && (this.soundQueue[0][1] == 0 || this.soundQueue[0][0] == 1 || this.soundQueue[0][0] == 2 || this.soundQueue[0][0] == 3)) {
                    if (this.soundQueue[0][1] == 0 || this.soundQueue[0][0] == 1) {
                        this.stopSound();
                    }
                    this.currentPlayer = null;
                    for (index = 0; index < this.queueSize - 1; ++index) {
                        this.soundQueue[index][0] = this.soundQueue[index + 1][0];
                        this.soundQueue[index][1] = this.soundQueue[index + 1][1];
                        this.queueTimes[index] = this.queueTimes[index + 1];
                    }
                    this.soundQueue[this.queueSize - 1][0] = -1;
                    this.soundQueue[this.queueSize - 1][1] = -1;
                    this.queueSize--;
                    this.playState = -1;
                } else if (this.queueSize != 1) {
                    return;
                }
            }
            if (this.currentPlayer == null && this.queueSize > 0) {
                try {
                    // The head's sound index picks its player from players.
                    this.currentPlayer = this.players[this.soundQueue[0][0]];
                } catch (Exception exception) {
                    System.out.println("ERROR aza: " + exception);
                }
            }
            if (this.queueSize <= 0) {
                return;
            }
            // playState 1 means the head is already started, so start is not repeated every tick.
            if (this.playState == 1) {
                return;
            }
            if (this.currentPlayer != null) {
                this.playState = 1;
                this.playSound(this.soundQueue[0][1]);
            }
        } catch (Exception exception) {
            System.out.println("ERROR aza1: " + exception);
        }
    }

    /**
     * Setting mediaEnded makes updateSound treat a stopped one-shot head as finished.
     */
    public final void stopSound() {
        if (this.currentPlayer != null) {
            try {
                this.currentPlayer.stop();
                mediaEnded = true;
            } catch (Exception exception) {
                System.out.println("aza3 " + exception);
            }
        }
    }

    /**
     * Looks up VolumeControl by name and, failing that, scans every control. With no current
     * player both lookups throw and are caught, so nothing changes.
     */
    public final void setVolume(int level) {
        VolumeControl volumeControl = null;
        try {
            volumeControl = (VolumeControl) this.currentPlayer.getControl("VolumeControl");
        } catch (Exception exception) {
            System.out.println("aza4 " + exception);
        }
        if (volumeControl == null) {
            try {
                Control controls[] = this.currentPlayer.getControls();
                for (int i = controls.length; --i >= 0;)
                    if (controls[i] instanceof VolumeControl) {
                        volumeControl = (VolumeControl)controls[i];
                        break;
                    }
            } catch (Exception exception) {
                System.out.println("aza5 " + exception);
            }
        }
        if (volumeControl != null)
            volumeControl.setLevel(level);
    }

    /**
     * Empties the queue and releases the player in order: stop, deallocate, close. The slot in
     * players still refers to the closed player.
     */
    public final void closePlayer() {
        if (this.currentPlayer != null) {
            try {
                this.soundQueue = new int[5][2];
                for (int k = 0; k < 5; ++k) {
                    this.soundQueue[k][0] = -1;
                    this.soundQueue[k][1] = -1;
                }
                this.queueSize = 0;
                this.playState = -1;
                this.currentPlayer.stop();
                this.currentPlayer.deallocate();
                this.currentPlayer.close();
                this.currentPlayer = null;
            } catch (Exception exception) {
                System.out.println("aza3 " + exception);
            }
        }
    }

    /**
     * once of 0 or less sets the loop count to -1, which plays forever; otherwise the player keeps
     * its current loop count. Volume is applied again before each start.
     */
    public final void playSound(int once) {
        if (this.currentPlayer == null)
            return;
        try {
            if (once <= 0)
                this.currentPlayer.setLoopCount(-1);
            this.setVolume(this.volume);
            mediaEnded = false;
            this.currentPlayer.start();
        } catch (Exception exception) {
            System.out.println("ERROR aza2: " + exception);
        }
    }

    /**
     * Ignored while sound is off. On a non-empty queue, sound 2 replaces everything and plays
     * once. A full queue drops its oldest entry, and a sound equal to the last entry is ignored.
     * Example: with queue [3, 4], playSound(4, 0) changes nothing.
     */
    public final void playSound(int sound, int once) {
        if (!this.soundEnabled) {
            return;
        }
        if (this.queueSize > 0) {
            if (sound == 2) {
                this.stopSound();
                this.currentPlayer = null;
                this.playState = -1;
                this.soundQueue = new int[5][2];
                this.queueTimes = new long[5];
                this.queueSize = 0;
                this.soundQueue[this.queueSize][0] = sound;
                this.soundQueue[this.queueSize][1] = 1;
                this.queueTimes[this.queueSize] = System.currentTimeMillis();
                this.queueSize++;
                return;
            }
            if (this.queueSize >= 5) {
                for (int k = 0; k < this.queueSize - 1; ++k) {
                    this.soundQueue[k][0] = this.soundQueue[k + 1][0];
                    this.soundQueue[k][1] = this.soundQueue[k + 1][1];
                    this.queueTimes[k] = this.queueTimes[k + 1];
                }
                this.queueSize--;
            }
            if (this.soundQueue[this.queueSize - 1][0] == sound) {
                return;
            }
        }
        this.soundQueue[this.queueSize][0] = sound;
        this.soundQueue[this.queueSize][1] = once;
        this.queueTimes[this.queueSize] = System.currentTimeMillis();
        this.queueSize++;
    }

    /**
     * Queues again the head saved by pauseSound; savedSound starts at 0, so without a prior pause
     * this queues sound 0.
     */
    public final void resumeSound() {
        this.soundEnabled = true;
        this.queueSize = 0;
        if (this.savedSound >= 0) {
            this.playSound(this.savedSound, this.savedOnce);
        }
    }

    /**
     * Runs updateSound only while a player is current, so starting from an idle queue needs
     * updateSound directly.
     */
    public final void pumpSound() {
        if (this.currentPlayer == null) {
            return;
        }
        this.updateSound();
    }

    /**
     * Needs soundQueue from loadSounds. Slots are marked empty but queueSize stays until
     * resumeSound sets it to 0.
     */
    public final void pauseSound() {
        this.soundEnabled = false;
        this.savedSound = this.soundQueue[0][0];
        this.savedOnce = this.soundQueue[0][1];
        for (int k = 0; k < this.queueSize; ++k) {
            this.soundQueue[k][0] = -1;
            this.soundQueue[k][1] = -1;
        }
        this.playState = -1;
        this.stopSound();
        this.currentPlayer = null;
    }

    /**
     * Display.vibrate throws IllegalArgumentException for a negative duration; that is swallowed
     * here.
     */
    public final void vibrate(int millis) {
        if (this.vibrationEnabled) {
            try {
                this.display.vibrate(millis);
            }
            catch (IllegalArgumentException e) {

            }
        }
    }

    /**
     * The resource is looked up through the String class's getResourceAsStream and then wrapped
     * for the read methods below.
     */
    public final DataInputStream openResource(String path) {
        InputStream inputStream = path.getClass().getResourceAsStream(path);
        this.resourceStream = new DataInputStream(inputStream);
        return this.resourceStream;
    }

    /**
     * Errors on close are ignored; the field is cleared and a collection is requested.
     */
    public final void closeResource() {
        try {
            this.resourceStream.close();
        } catch (IOException iOException) {
        }
        this.resourceStream = null;
        GameScreen.collectGarbage();
    }

    /**
     * Skips count length-prefixed records without keeping them.
     */
    public final void skipResources(int count) throws IOException {
        while (--count >= 0) {
            this.readByteArray();
        }
    }

    /**
     * Decodes one length-prefixed blob; Image.createImage throws IllegalArgumentException if the
     * bytes are not a decodable image.
     */
    public final Image readImage() throws IOException {
        byte[] bytes = this.readByteArray();
        return Image.createImage(bytes, 0, bytes.length);
    }

    public final Sprite readAnimation(int frameWidth, int frameHeight) throws IOException {
        Image image = this.readImage();
        return new Sprite(image, frameWidth, frameHeight, 8);
    }

    /**
     * Uses its own stream, not resourceStream: an int count followed by that many readUTF strings.
     * Returns null when the resource is missing.
     */
    public static String[] readStringArray(String path) throws IOException {
        String[] strings = null;
        InputStream inputStream;
        if ((inputStream = path.getClass().getResourceAsStream(path)) != null) {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int count = dataInputStream.readInt();
            strings = new String[count];
            for (int i = 0; i < count; ++i) {
                strings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        return strings;
    }

    /**
     * The int prefix counts bytes, so it is halved: a prefix of 10 reads 5 shorts.
     */
    public final short[] readShortArray() throws IOException {
        int count = this.resourceStream.readInt() >> 1;
        short[] shorts = new short[count];
        for (int i = 0; i < count; ++i) {
            shorts[i] = this.resourceStream.readShort();
        }
        return shorts;
    }

    /**
     * Every record is a big-endian int length followed by that many bytes; readFully throws
     * EOFException if the stream ends early.
     */
    public final byte[] readByteArray() throws IOException {
        int size = this.resourceStream.readInt();
        byte[] bytes = new byte[size];
        this.readFully(bytes);
        return bytes;
    }

    public final void readFully(byte[] bytes) throws IOException {
        this.resourceStream.readFully(bytes);
    }

    /**
     * Tokens are applied from last to first, each replacing all its occurrences: "%a of %b" with
     * tokens {"%a", "%b"} and values {3, 5} gives "3 of 5".
     */
    public static String replaceTokens(String text, String[] tokens, int[] values) {
        for (int i = tokens.length; --i >= 0; ) {
            text = GameScreen.replaceIntToken(text, tokens[i], values[i]);
        }
        return text;
    }

    public static String replaceIntToken(String text, String token, int value) {
        return GameScreen.replaceText(text, token, Integer.toString(value));
    }

    /**
     * Replaces every occurrence, searching again from the start after each replacement.
     */
    public static String replaceText(String text, String token, String replacement) {
        int index;
        while ((index = text.indexOf(token)) >= 0) {
            StringBuffer buffer = new StringBuffer();
            buffer.append(text.substring(0, index));
            buffer.append(replacement);
            buffer.append(text.substring(index + token.length()));
            text = buffer.toString();
        }
        return text;
    }

    /**
     * Record ids start at 1, so index 0 reads id 1. Returns null when the record is absent or any
     * step fails; the store is created if missing.
     */
    public static byte[] loadRecord(int index) {
        byte[] record = null;
        RecordStore recordStore = null;
        String storeName = "RS";
        try {
            if ((recordStore = RecordStore.openRecordStore(storeName, true)).getNumRecords() > index) {
                record = recordStore.getRecord(index + 1);
            }
        } catch (Exception exception) {
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        GameScreen.collectGarbage();
        return record;
    }

    /**
     * Overwrites the record if it exists, or else appends it when enough space is left. Appending
     * takes the next id, which equals index + 1 only when index equals the record count: with 2
     * records, saveRecord(5, data) stores it as id 3.
     */
    public static boolean saveRecord(int index, byte[] record) {
        boolean saved = false;
        RecordStore recordStore = null;
        String storeName = "RS";
        try {
            if ((recordStore = RecordStore.openRecordStore(storeName, true)).getNumRecords() > index) {
                recordStore.setRecord(index + 1, record, 0, record.length);
                saved = true;
            }
            if (!saved && recordStore.getSizeAvailable() >= record.length) {
                recordStore.addRecord(record, 0, record.length);
                saved = true;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        if (recordStore != null) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception exception) {
            }
        }
        GameScreen.collectGarbage();
        return saved;
    }

    /**
     * Returns a value below the magnitude of bound that carries bound's sign, and 0 when bound is
     * 0. Example: bound -6 with nextInt 17 gives 17 % 6 = 5, then -5.
     */
    public static int randomInt(int bound) {
        if (bound == 0) {
            return 0;
        }
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int range = bound < 0 ? -bound : bound;
        int value = random.nextInt();
        if (value < 0) {
            value = -value;
        }
        int result = value % range;
        if (bound < 0) {
            result = -result;
        }
        return result;
    }

    /**
     * True when randomInt(2) gives 0, roughly half the time.
     */
    public static boolean coinFlip() {
        return randomInt(2) == 0;
    }

    /**
     * weights must sum to total. Example: weights {2, 3, 5} with total 10 and roll 4: 4 is not
     * below 2, leaving 2, which is below 3, so the result is index 1.
     */
    public static int pickWeighted(int[] weights, int total) {
        int roll = randomInt(total);
        int index = 0;
        while (true) {
            if (roll < weights[index]) {
                return index;
            }
            roll -= weights[index];
            ++index;
        }
    }

    /**
     * Swaps random pairs; a draw of the same index twice uses up a swap without changing anything.
     */
    public static void shuffle(int[] values, int swaps) {
        int size = values.length;
        int count = swaps;
        while (--count >= 0) {
            int first = randomInt(size);
            int second = randomInt(size);
            if (first == second) continue;
            int held = values[first];
            values[first] = values[second];
            values[second] = held;
        }
    }

    /**
     * System.gc is only a request; the platform decides whether to collect.
     */
    public static void collectGarbage() {
        System.gc();
    }
}
