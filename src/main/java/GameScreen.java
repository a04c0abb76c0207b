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

public abstract class GameScreen extends Canvas implements InputTables, CommandListener,  PlayerListener {
    public Display display;
    public long         lastFrameTime;
    public Font font;
    public int state;
    public int menuId;
    public String[] menuItems;
    public int menuX;
    public int menuY;
    public int menuMaxWidth;
    public int menuHeight;
    public int selectedIndex;
    public int[] itemWidths;
    public int textId;
    public int textWidth;
    public int textHeight;
    public int textTotalHeight;
    private String text;
    private int[] textLayout;
	public static int lineCount = 0;
    private int scrollOffset;
    private int scrollCooldown;
    private int scrollVelocity;
    private int[]       repeatCounters                      = new int[1];
    public int heldKeys, pressedKeys, newKeys;
    private static final int[]  stepTable        = {-1, 0, 1, 1, 0, 1, 1, 1, 0};
    private static final int[] axisMasks         = {32768, 65536};
    private int pendingKey = -1;
    private int activeKeyMask;
    public int[][] soundQueue;
    public int queueSize = 0;
    public int savedType = 0;
    public int savedValue = 0;
    public boolean soundEnabled = false;
    private static final String mimeTypes[] = {"audio/midi", "audio/amr", "audio/x-wav", "audio/mmf"};
    public int sourceCount;
    public int soundIds[];
    public byte[][] soundData;
    private boolean mediaEnded = false;
    public long[] queueTimes;
    public Player[] players;
    public Player currentPlayer;
    public int playState = -1;
    public int initialVolume = 33;
    public int volume = 33;
    public boolean vibrationEnabled=true;
    private int cooldown;
    public DataInputStream resourceStream;
    private static Random random;

    public GameScreen(MIDlet mIDlet) {
        this.display = Display.getDisplay(mIDlet);
        setFullScreenMode(true);
    }

    public void paint(final Graphics graphics) {
        if ((getWidth() != 320) || (getHeight() != 240)) {
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setColor(0);
            if ((getWidth() > 320) || (getHeight() > 240)) {
                graphics.fillRect(0, 0, getWidth(), getHeight());
            }
            graphics.translate((getWidth() - 320) >> 1, (getHeight() - 240) >> 1);
            graphics.setClip(0, 0, 320, 240);
        }
        drawFrame(graphics);
    }

    public final void flushFrame() {
        Thread.yield();
        repaint();
        serviceRepaints();
    }

    public abstract void drawFrame(Graphics graphics);

    public void hideNotify() {
        stopSound();
        clearKeys();
        pauseGame();
    }

    protected void sizeChanged(int i, int i2) {
    }

    public void showNotify() {
        clearKeys();
        resumeGame();
    }

    public abstract void pauseGame();

    public abstract void resumeGame();

    public final void setIdle() {
        this.state = 0;
    }

    public final void drawText(Graphics graphics, String string, int[] iArr, int n, int n2, int n3) {
        drawWrapped(graphics, string, iArr, 0, n, n2, n3, false);
    }

    public final int drawWrapped(Graphics graphics, String str, int[] intArray, int n, int n2, int n3, int n4, boolean bl) {
        int n5 = graphics.getClipY();
        int n6 = graphics.getClipHeight();
        int n7 = -1;
        int n8 = n5 + n6;
        int n9 = n;
        while (n9 < intArray.length) {
            int n10;
            int n11 = n9 <= 0 ? 2 : n9;
            int n12 = intArray[n11++];
            int n13 = n3 + intArray[n11++];
            if (n12 < 0) {
                return n7;
            }
            int n14 = intArray[n11++];
            int n15 = intArray[n11++];
            if (((n10 = n13 + this.font.lineHeight) < n5) || (!bl && n13 < n5)) {
                n9 = n11;
                continue;
            }
            if (n13 >= n8 || (!bl && n10 >= n8)) {
                n7 = n11 - 4;
                break;
            }
            int n16 = n2;
            switch (n4) {
                case Graphics.HCENTER: {
                    n16 -= n12 >> 1;
                    break;
                }
                case Graphics.RIGHT: {
                    n16 -= n12;
                }
            }
            this.font.drawSegment(graphics, str, n14, n15, n16, n13, 20);
            n9 = n11;
        }
        return n7;
    }

    /*
     * Fills outBuffer with: [0] widest line, [1] total height, then per line
     * width, y, start index and length; the list ends with -1.
     * "<brk>" tags add an extra line gap.
     */
    public final int[] layoutText(String string, int maxWidth, int[] outBuffer) {
        int pos = 2;
        char[] charArray = string.toCharArray();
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
        lineCount = 0;
        int index = 0;
        while (true) {
            if (breakPending != 0) {
                lineCount++;
                breakPending = 0;
                if (lineEnd <= lineStart) {
                    // no word boundary on this line, so it is cut inside the word
                    lineEnd = index - 1;
                    nextLineStart = index;
                }
                outBuffer[pos++] = lineWidth;
                outBuffer[pos++] = lineY;
                outBuffer[pos++] = lineStart;
                outBuffer[pos++] = 1 + lineEnd - lineStart;
                lineStart = nextLineStart;
                if (lineWidth > maxLineWidth) {
                    maxLineWidth = lineWidth;
                }
                totalHeight = lineY + this.font.lineHeight;
                lineY += this.font.lineGap;
                lineStarted = 1;
                continue;
            }
            if (lineStarted != 0) {
                lineStarted = 0;
                index = lineStart;
                width = 0;
                lineWidth = 0;
            }
            if (textEnd != 0) {
                outBuffer[0] = maxLineWidth;
                outBuffer[1] = totalHeight;
                outBuffer[pos] = -1;
                return outBuffer;
            }
            char c = charArray[index];
            if (lineStart != index) {
                width += this.font.charGap;
            }
            if (c == '<') {
                if (lineStart < index) {
                    breakPending = 1;
                    nextLineStart = index;
                    lineEnd = lastChar;
                    lineWidth = width;
                    continue;
                }
                if (new String(charArray, index + 1, 3).equals("brk")) {
                    lineY += this.font.lineGap;
                }
                while (charArray[index] != '>') {
                    index++;
                }
                lineStart = index + 1;
            } else if (c == ' ') {
                if (lineEnd != lastChar) {
                    lineEnd = lastChar;
                    lineWidth = width - this.font.charGap;
                }
                if (lineStart == index) {
                    lineStart++;
                    lineEnd = lineStart;
                } else {
                    width += this.font.spaceGap;
                }
            } else {
                lastChar = index;
                int charWidth = this.font.charWidth(c);
                if ((width += charWidth) > maxWidth) {
                    breakPending = 1;
                    nextLineStart = lineEnd + 1;
                    if (lineEnd <= lineStart) {
                        lineWidth = width - charWidth;
                    }
                    continue;
                }
            }
            index++;
            if (index >= charArray.length) {
                breakPending = 1;
                textEnd = 1;
                lineEnd = lastChar;
                lineWidth = width;
            }
        }
    }

    public final void setMenu(int n, String[] stringArray) {
        this.menuId = n;
        this.menuItems = stringArray;
        this.itemWidths = new int[stringArray.length];
        int n2 = 0;
        for (int i = stringArray.length; --i >= 0; ) {
            int n3 = this.font.stringWidth(stringArray[i]);
            if (n3 > n2) {
                n2 = n3;
            }
            this.itemWidths[i] = n3;
        }
        this.menuMaxWidth = n2;
        this.menuHeight = stringArray.length * this.font.lineHeight + (stringArray.length -1 ) * 14;
        this.selectedIndex = 0;
        this.state = 1;
    }

    public final void drawMenu(Graphics graphics) {
        int n = this.menuY;
        for (int i = 0; i < this.menuItems.length; ++i) {
            this.font.draw(graphics, this.menuItems[i], this.menuX, n, 17);
            n += 14 + this.font.lineHeight;
        }
    }

    public final void selectItem(String string) {
        this.selectedIndex = this.menuItems.length;
        while (--this.selectedIndex > 0) {
            if (string == this.menuItems[this.selectedIndex]) {
                return;
            }
        }
    }

    public final void setMenuPosition(int n, int n2) {
        this.menuX = n;
        this.menuY = n2 - (this.menuHeight >> 1);
    }

    public final void setText(int n, String string, int[] iArray, int n2, int n3) {
        this.textId = n;
        this.text = string;
        this.textLayout = this.layoutText(string, n2, iArray);
        this.textWidth = n2;
        this.textHeight = (n3 -1 ) * this.font.lineGap + this.font.lineHeight;
        if (iArray[1] < this.textHeight) {
            this.textHeight = iArray[1];
        }
        this.scrollOffset = 0;
        this.textTotalHeight = iArray[1];
        this.scrollVelocity = 0;
        this.state = 2;
    }

    public final void drawTextBox(Graphics graphics, int n, int n2, int n3) {
        graphics.setClip(n, n2, this.textWidth, this.textHeight);
        int n4 = n;
        switch (n3) {
            case Graphics.HCENTER: {
                n4 += this.textWidth >> 1;
                break;
            }
            case Graphics.RIGHT: {
                n4 += this.textWidth;
            }
        }
        this.drawWrapped(graphics, this.text, this.textLayout, 0, n4, n2 + this.scrollVelocity - this.scrollOffset, n3, true);
    }

    public final int getScrollFlags() {
        int n = 0;
        if (this.scrollOffset > 0) {
            n |= 1;
        }
        if (this.scrollOffset + this.textHeight < this.textTotalHeight) {
            n |= 2;
        }
        return n;
    }

    public final void updateInput() {
        int n3;
        if (this.cooldown > 0) {
            this.cooldown--;
        }
        if (this.scrollCooldown >= 0) {
            n3 = -1;
            this.scrollCooldown--;
        } else {
            n3 = -1;
        }
        int n4 = 0;
        for (int i = 1; i > 0; i <<= 1) {
            if ((this.newKeys & i) != 0) {
                if ((i & 1024) > 0) {
                    if (this.state == 1) {
                        this.selectedIndex--;
                        n3 = 0;
                        if (this.selectedIndex < 0) {
                            this.selectedIndex = this.menuItems.length - 1;
                        }
                    } else if (this.state == 2 && (this.getScrollFlags() & 1) > 0 && this.scrollVelocity == 0) {
                        this.scrollOffset -= this.font.lineGap;
                        this.scrollCooldown = 3;
                        n3 = 6;
                    }
                }
                if ((i & 2048) > 0) {
                    if (this.state == 1) {
                        this.selectedIndex++;
                        n3 = 1;
                        if (this.selectedIndex >= this.menuItems.length) {
                            this.selectedIndex = 0;
                        }
                    } else if (this.state == 2 && (this.getScrollFlags() & 2) > 0) {
                        if (this.scrollVelocity == 0) {
                            this.scrollOffset += this.font.lineGap;
                            this.scrollCooldown = 3;
                        }
                        n3 = 7;
                    }
                }
                if ((i & 4096) > 0 && this.state == 1) {
                    n3 = 2;
                }
                if ((i & 8192) > 0 && this.state == 1) {
                    n3 = 3;
                }
                if ((i & 16384) > 0 && this.state == 1) {
                    n3 = 4;
                    n4 = this.selectedIndex;
                }
                if ((i & 16384) > 0 && this.state == 0) {
                    if ((this.activeKeyMask & 1) > 0) {
                        this.pendingKey = 0;
                    } else if ((this.activeKeyMask & 2) > 0) {
                        this.pendingKey = 1;
                    }
                }
                int n5 = 1;
                int n6 = 0;
                while (n5 >= 0) {
                    if ((this.activeKeyMask & n5) > 0 && (i & axisMasks[stepTable[InputTables.SLOT_COMMANDS[n6]]]) > 0) {
                        this.pendingKey = n6;
                        break;
                    }
                    n5 <<= 1;
                    ++n6;
                }
                // advance through the key sequences; a completed one reports action 9
                int k = 1;
                while (this.newKeys != 0 && --k >= 0) {
                    int[] sequence = InputTables.KEY_SEQUENCES[k];
                    int step = this.repeatCounters[k];
                    if ((i & sequence[step]) > 0) {
                        if (step + 1 != sequence.length) {
                            this.repeatCounters[k]++;
                            continue;
                        }
                        n3 = 9;
                        n4 = k;
                    }
                    this.repeatCounters[k] = 0;
                }
                this.newKeys &= ~ i;
            }
        }
        if (this.pendingKey >= 0) {
            int n8 = 1 << this.pendingKey;
            if (this.state == 1) {
                if ((n8 & 1) > 0) {
                    n3 = 4;
                    n4 = this.selectedIndex;
                } else if ((n8 & 14) > 0) {
                    n3 = 5;
                    n4 = this.menuId;
                }
            } else if (this.state == 2 && (n8 & 14) > 0) {
                n3 = 8;
                n4 = this.textId;
            }
            this.newKeys = 0;
            this.onKeyAction(this.pendingKey);
            this.pendingKey = -1;
        }
        for (int j = 1; j > 0; j <<= 1) {
            if ((this.heldKeys & j) == 0 || this.state != 2) continue;
            if ((j & 1024) > 0 && this.scrollCooldown <= 0 && (this.getScrollFlags() & 1) > 0 && this.scrollVelocity >= -5) {
                this.scrollOffset -= this.font.lineGap;
                this.scrollVelocity -= this.font.lineGap;
            }
            if ((j & 2048) <= 0 || this.scrollCooldown > 0 || (this.getScrollFlags() & 2) <= 0 || this.scrollVelocity > 5) continue;
            this.scrollOffset += this.font.lineGap;
            this.scrollVelocity += this.font.lineGap;
        }
        if (this.scrollVelocity > 0) {
            this.scrollVelocity -= 5;
            if (this.scrollVelocity < 0) {
                this.scrollVelocity = 0;
            }
            n3 = 7;
        }
        if (this.scrollVelocity < 0) {
            this.scrollVelocity += 5;
            if (this.scrollVelocity > 0) {
                this.scrollVelocity = 0;
            }
            n3 = 6;
        }
        if (n3 >= 0) {
            this.onAction(n3, n4);
        }
    }

    public abstract void onAction(int n, int n2);

    public void keyPressed(int n) {
        int n2 = this.toGameKey(n);
        this.heldKeys |= n2;
        this.pressedKeys |= n2;
        this.newKeys |= n2;
    }

    public void keyReleased(int n) {
        int n2 = this.toGameKey(n);
        if (this.heldKeys != 0) {
            this.heldKeys &= ~ n2;
        }
    }

    private int toGameKey(int n) {
        switch (n) {
            case 'm':
            case 'M': {
                n = KEY_NUM0;
                break;
            }
            case 'b': {
                n = KEY_NUM8;
                break;
            }
            case 't': {
                n = KEY_NUM2;
                break;
            }
            case 'f': {
                n = KEY_NUM4;
                break;
            }
            case 'h': {
                n = KEY_NUM6;
                break;
            }
            case 'g': {
                n = KEY_NUM5;
            }
        }
        if (n >= 'a' && n <= 'z') {
            n = KEY_NUM1;
        }
        if (n == -6) {
            return 32768;
        }
        if (n == -7) {
            return 65536;
        }
        switch (n) {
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
        switch (this.getGameAction(n)) {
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
        return n == -202 || n == -21 || n == -6 || n == -1 || n == 21 || n == 57345 ? 32768 : (n == -203 || n == -22 || n == -7 || n == -4 || n == 22 || n == 57346 ? 65536 : 0);
    }

    public final int pollKey() {
        int n = 0;
        int n2 = 1;
        while (this.pressedKeys != 0) {
            if ((this.pressedKeys & n2) > 0) {
                n = n2;
                this.pressedKeys &= ~ n2;
                break;
            }
            n2 <<= 1;
        }
        return n;
    }

    public final void clearKeys() {
        this.heldKeys = 0;
        this.newKeys = 0;
        this.pressedKeys = 0;
        this.pendingKey = -1;
    }

    public void pointerPressed(int n, int n2) {
    }

    public void pointerReleased(int n, int n2) {
    }

    public void pointerDragged(int n, int n2) {
    }

    public final void syncKeys(int[] nArray) {
        int n = 0;
        for (int k = 1; k >= 0; k <<= 1) {
            if ((this.activeKeyMask & k) > 0) {
                boolean bl = false;
                int i = nArray.length;
                while (--i >= 0) {
                    if (nArray[i] != n) continue;
                    bl = true;
                    break;
                }
                if (!bl) {
                    this.releaseKey(n);
                }
            }
            ++n;
        }
        n = nArray.length;
        while (--n >= 0) {
            int n2 = nArray[n];
            if (n2 < 0) continue;
            this.pressKey(n2);
        }
    }

    public final void pressKey(int n) {
        this.activeKeyMask |= 1 << n;
    }

    public final void releaseKey(int n) {
        this.activeKeyMask &= ~ (1 << n);
    }

    public void commandAction(Command command, Displayable displayable) {
    }

    public final int getSoftKey(int n) {
        int n2 = -1;
        int n3 = 1;
        int n4 = 0;
        while (n3 >= 0) {
            if ((this.activeKeyMask & n3) > 0 && n == stepTable[InputTables.SLOT_COMMANDS[n4]]) {
                n2 = n4;
                break;
            }
            n3 <<= 1;
            ++n4;
        }
        return n2;
    }

    public abstract void onKeyAction(int n);

    public final void loadSounds(int[] nArray, int n, int n2) throws IOException {
		int k;
        this.soundQueue = new int[5][2];
        for (k = 0; k < 5; ++k) {
            this.soundQueue[k][0] = -1;
            this.soundQueue[k][1] = -1;
        }
        this.sourceCount = nArray.length;
        this.queueTimes = new long[5];
        if (this.players == null) {
            this.players = new Player[this.sourceCount];
        }
        if (this.soundIds == null) {
            this.soundIds = new int[this.sourceCount];
        }
        if (this.soundData == null) {
            this.soundData = new byte[this.sourceCount][];
        }
        k = n;
        while (--n2 >= 0) {
            this.soundIds[k] = nArray[k];
            this.soundData[k] = this.readByteArray();
            try {
                Player player = Manager.createPlayer(new ByteArrayInputStream(this.soundData[k]), mimeTypes[this.soundIds[k]]);
                player.addPlayerListener(this);
                player.realize();
                player.prefetch();
                this.players[k] = player;
            } catch (MediaException mediaException) {
                this.sourceCount = 0;
                return;
            } catch (Throwable throwable) {
                this.sourceCount = 0;
                return;
            }
            ++k;
        }
    }

    public final void loadSoundResource(String string, int[] nArray) throws IOException {
        this.openResource(string);
        try {
            this.loadSounds(nArray, 0, nArray.length);
        } finally {
            this.closeResource();
        }
    }

    public void playerUpdate(Player player, String string, Object object) {
        if (string == END_OF_MEDIA) {
            mediaEnded = true;
        }
    }

    public final void updateSound() {
        if (!this.soundEnabled) {
            this.stopSound();
            return;
        }
        if (this.currentPlayer == null && this.queueSize <= 0) {
            return;
        }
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
            int n;
            if (this.currentPlayer != null) {
                if (this.queueSize > 1 && this.soundQueue[0][1] != 0) {
                    // drop queued entries older than a second, except type 2
                    for (n = 0; n < this.queueSize; ++n) {
                        try {
                            if (System.currentTimeMillis() - this.queueTimes[n] <= 1000 || this.soundQueue[n][0] == 2) continue;
                            for (int k = n; k < this.queueSize - 1; ++k) {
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
                if (this.mediaEnded && this.soundQueue[0][1] != 0 || this.queueSize > 1 && (this.soundQueue[0][1] == 0 || this.soundQueue[0][0] == 1 || this.soundQueue[0][0] == 2 || this.soundQueue[0][0] == 3)) {
                    if (this.soundQueue[0][1] == 0 || this.soundQueue[0][0] == 1) {
                        this.stopSound();
                    }
                    this.currentPlayer = null;
                    for (n = 0; n < this.queueSize - 1; ++n) {
                        this.soundQueue[n][0] = this.soundQueue[n + 1][0];
                        this.soundQueue[n][1] = this.soundQueue[n + 1][1];
                        this.queueTimes[n] = this.queueTimes[n + 1];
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
                    this.currentPlayer = this.players[this.soundQueue[0][0]];
                } catch (Exception exception) {
                    System.out.println("ERROR aza: " + exception);
                }
            }
            if (this.queueSize <= 0) {
                return;
            }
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

    public final void setVolume(int n) {
        VolumeControl volumecontrol = null;
        try {
            volumecontrol = (VolumeControl) this.currentPlayer.getControl("VolumeControl");
        } catch (Exception exception) {
            System.out.println("aza4 " + exception);
        }
        if (volumecontrol == null) {
            try {
                Control acontrol[] = this.currentPlayer.getControls();
                for (int i = acontrol.length; --i >= 0;)
                    if (acontrol[i] instanceof VolumeControl) {
                        volumecontrol = (VolumeControl)acontrol[i];
                        break;
                    }
            } catch (Exception exception1) {
                System.out.println("aza5 " + exception1);
            }
        }
        if (volumecontrol != null)
            volumecontrol.setLevel(n);
    }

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

    public final void playSound(int n) {
        if (this.currentPlayer == null)
            return;
        try {
            if (n <= 0)
                this.currentPlayer.setLoopCount(-1);
            this.setVolume(this.volume);
            mediaEnded = false;
            this.currentPlayer.start();
        } catch (Exception exception) {
            System.out.println("ERROR aza2: " + exception);
        }
    }

    public final void playSound(int n, int n2) {
        if (!this.soundEnabled) {
            return;
        }
        if (this.queueSize > 0) {
            if (n == 2) {
                this.stopSound();
                this.currentPlayer = null;
                this.playState = -1;
                this.soundQueue = new int[5][2];
                this.queueTimes = new long[5];
                this.queueSize = 0;
                this.soundQueue[this.queueSize][0] = n;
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
            if (this.soundQueue[this.queueSize - 1][0] == n) {
                return;
            }
        }
        this.soundQueue[this.queueSize][0] = n;
        this.soundQueue[this.queueSize][1] = n2;
        this.queueTimes[this.queueSize] = System.currentTimeMillis();
        this.queueSize++;
    }

    public final void resumeSound() {
        this.soundEnabled = true;
        this.queueSize = 0;
        if (this.savedType >= 0) {
            this.playSound(this.savedType, this.savedValue);
        }
    }

    public final void pumpSound() {
        if (this.currentPlayer == null) {
            return;
        }
        this.updateSound();
    }

    public final void pauseSound() {
        this.soundEnabled = false;
        this.savedType = this.soundQueue[0][0];
        this.savedValue = this.soundQueue[0][1];
        for (int k = 0; k < this.queueSize; ++k) {
            this.soundQueue[k][0] = -1;
            this.soundQueue[k][1] = -1;
        }
        this.playState = -1;
        this.stopSound();
        this.currentPlayer = null;
    }

    public final void vibrate(int n) {
        if (this.vibrationEnabled) {
            try {
                this.display.vibrate(n);
            }
            catch (IllegalArgumentException e) {

            }
        }
    }

    public final DataInputStream openResource(String string) {
        InputStream inputStream = string.getClass().getResourceAsStream(string);
        this.resourceStream = new DataInputStream(inputStream);
        return this.resourceStream;
    }

    public final void closeResource() {
        try {
            this.resourceStream.close();
        } catch (IOException iOException) {
        }
        this.resourceStream = null;
        GameScreen.collectGarbage();
    }

    public final void skipResources(int n) throws IOException {
        while (--n >= 0) {
            this.readByteArray();
        }
    }

    public final Image readImage() throws IOException {
        byte[] byArray = this.readByteArray();
        return Image.createImage(byArray, 0, byArray.length);
    }

    public final Sprite readAnimation(int n, int n2) throws IOException {
        Image image = this.readImage();
        return new Sprite(image, n, n2, 8);
    }

    public static String[] readStringArray(String string) throws IOException {
        String[] stringArray = null;
        InputStream inputStream;
        if ((inputStream = string.getClass().getResourceAsStream(string)) != null) {
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            int k = dataInputStream.readInt();
            stringArray = new String[k];
            for (int i = 0; i < k; ++i) {
                stringArray[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        }
        return stringArray;
    }

    public final short[] readShortArray() throws IOException {
        int n = this.resourceStream.readInt() >> 1;
        short[] sArray = new short[n];
        for (int k = 0; k < n; ++k) {
            sArray[k] = this.resourceStream.readShort();
        }
        return sArray;
    }

    public final byte[] readByteArray() throws IOException {
        int n = this.resourceStream.readInt();
        byte[] byArray = new byte[n];
        this.readFully(byArray);
        return byArray;
    }

    public final void readFully(byte[] byArray) throws IOException {
        this.resourceStream.readFully(byArray);
    }

    public static String replaceTokens(String string, String[] stringArray, int[] nArray) {
        for (int i = stringArray.length; --i >= 0; ) {
            string = GameScreen.replaceIntToken(string, stringArray[i], nArray[i]);
        }
        return string;
    }

    public static String replaceIntToken(String string, String string2, int n) {
        return GameScreen.replaceText(string, string2, Integer.toString(n));
    }

    public static String replaceText(String string, String string2, String string3) {
        int n;
        while ((n = string.indexOf(string2)) >= 0) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(string.substring(0, n));
            stringBuffer.append(string3);
            stringBuffer.append(string.substring(n + string2.length()));
            string = stringBuffer.toString();
        }
        return string;
    }

    public static byte[] loadRecord(int n) {
        byte[] byArray = null;
        RecordStore recordStore = null;
        String string = "RS";
        try {
            if ((recordStore = RecordStore.openRecordStore(string, true)).getNumRecords() > n) {
                byArray = recordStore.getRecord(n + 1);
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
        return byArray;
    }

    public static boolean saveRecord(int n, byte[] byArray) {
        boolean bl = false;
        RecordStore recordStore = null;
        String string = "RS";
        try {
            if ((recordStore = RecordStore.openRecordStore(string, true)).getNumRecords() > n) {
                recordStore.setRecord(n + 1, byArray, 0, byArray.length);
                bl = true;
            }
            if (!bl && recordStore.getSizeAvailable() >= byArray.length) {
                recordStore.addRecord(byArray, 0, byArray.length);
                bl = true;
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
        return bl;
    }

    public static int randomInt(int n) {
        if (n == 0) {
            return 0;
        }
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        int n2 = n < 0 ? -n : n;
        int n3 = random.nextInt();
        if (n3 < 0) {
            n3 = -n3;
        }
        int n4 = n3 % n2;
        if (n < 0) {
            n4 = -n4;
        }
        return n4;
    }

    public static boolean coinFlip() {
        return randomInt(2) == 0;
    }

    public static int pickWeighted(int[] nArray, int n) {
        int n2 = randomInt(n);
        int n3 = 0;
        while (true) {
            if (n2 < nArray[n3]) {
                return n3;
            }
            n2 -= nArray[n3];
            ++n3;
        }
    }

    public static void shuffle(int[] nArray, int n) {
        int n2 = nArray.length;
        int n3 = n;
        while (--n3 >= 0) {
            int n4 = randomInt(n2);
            int n5 = randomInt(n2);
            if (n4 == n5) continue;
            int n6 = nArray[n4];
            nArray[n4] = nArray[n5];
            nArray[n5] = n6;
        }
    }

    public static void collectGarbage() {
        System.gc();
    }
}
