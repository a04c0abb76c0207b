/*
 * Draws one frame of a sheet of equal-sized frames, framesPerRow to a row, by clipping to the
 * frame and shifting the whole sheet under it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int offsetX;
    public int offsetY;
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int framesPerRow;

    public Sprite(Image image, int frameWidth, int frameHeight, int framesPerRow) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.framesPerRow = framesPerRow;
    }

    // Draws one frame with its top-left at (x + offsetX, y + offsetY); leaves the clip on that frame.
    public final void draw(Graphics graphics, int x, int y, int frame) {
        x += this.offsetX;
        y += this.offsetY;
        graphics.setClip(x, y, this.frameWidth, this.frameHeight);
        // Frame 5 at 4 per row is column 1, row 1; with 16-pixel frames the sheet goes at (x - 16,
        // y - 16), anchored TOP | LEFT.
        graphics.drawImage(this.image, x - frame % this.framesPerRow * this.frameWidth, y - frame / this.framesPerRow * this.frameHeight, 20);
    }
}
