import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * A bitmap font. Its ".cf" file, as DataOutputStream writes it:
 *   byte cell size (square glyph cells, 16 to a row of the sheet), byte lineHeight,
 *   byte lineGap (line advance), byte charGap (between glyphs), byte spaceGap (a space's width),
 *   UTF the characters it holds, in sheet order, then one byte per character: its width,
 *   then int length + that many bytes: the PNG glyph sheet.
 * A line is as wide as its glyphs and spaces, plus charGap between each two, as GameScreen.layoutText measures.
 */
public final class Font {
    public int lineHeight;
    public int lineGap;
    public int charGap;
    public int spaceGap;
    private int cell;
    private String chars;
    private byte[] widths;
    private Image sheet;
    private char[] digits;

    public Font(String path) throws IOException {
        DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
        this.cell = in.readByte();
        this.lineHeight = in.readByte();
        this.lineGap = in.readByte();
        this.charGap = in.readByte();
        this.spaceGap = in.readByte();
        this.chars = in.readUTF();
        this.widths = new byte[this.chars.length()];
        in.readFully(this.widths);
        byte[] png = new byte[in.readInt()];
        in.readFully(png);
        in.close();
        this.sheet = Image.createImage(png, 0, png.length);
    }

    public final void setCharset(char[] newDigits) {
        this.digits = newDigits;
    }

    public final int charWidth(char c) {
        int index = this.chars.indexOf(c);
        return index < 0 ? 0 : this.widths[index];
    }

    public final int stringWidth(String string) {
        return this.segmentWidth(string, 0, string.length());
    }

    private int segmentWidth(String string, int start, int length) {
        int width = length > 0 ? (length - 1) * this.charGap : 0;
        for (int i = start; i < start + length; ++i) {
            char c = string.charAt(i);
            width += c == ' ' ? this.spaceGap : this.charWidth(c);
        }
        return width;
    }

    public final void draw(Graphics graphics, String string, int x, int y, int anchor) {
        this.drawSegment(graphics, string, 0, string.length(), x, y, anchor);
    }

    public final void draw(Graphics graphics, int value, int x, int y, int anchor) {
        StringBuffer buffer = new StringBuffer();
        do {
            buffer.insert(0, this.digits[value % 10]);
            value /= 10;
        } while (value > 0);
        this.draw(graphics, buffer.toString(), x, y, anchor);
    }

    public final void draw(Graphics graphics, char[] text, int x, int y) {
        this.draw(graphics, new String(text), x, y, 20);
    }

    // Draws length characters from start; glyphs are clipped within the caller's clip, which is kept
    public final void drawSegment(Graphics graphics, String string, int start, int length, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= this.segmentWidth(string, start, length) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= this.segmentWidth(string, start, length);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= this.lineHeight >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= this.lineHeight;
        }
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = start; i < start + length; ++i) {
            char c = string.charAt(i);
            int index = this.chars.indexOf(c);
            if (c == ' ') {
                x += this.spaceGap;
            } else if (index >= 0) {
                graphics.clipRect(x, y, this.widths[index], this.lineHeight);
                graphics.drawImage(this.sheet, x - index % 16 * this.cell, y - index / 16 * this.cell, 20);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                x += this.widths[index];
            }
            x += this.charGap;
        }
    }
}
