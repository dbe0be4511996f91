/**
 * Object type 2: a ground decal drawn into the tile strips from sheet 1. Frames 0 and 1 cover a
 * 2 x 2 block of mirrored copies. Its pixel values are what LevelScene.sumDamage adds up.
 */
public class Collectible extends Actor {
    public byte flip;
    /** Non-zero: enemies raising the alarm leave it alone. */
    public int delay;
    private int alarmTime;

    public Collectible() {
        super((byte) 2);
    }

    public void setup(short x, short y, byte variant) {
        super.setup(x, y, variant);
        // Token order after the base setup: frame, flip, delay.
        this.frame = Game.readByte();
        this.flip = Game.readByte();
        this.delay = Game.readShort();
        this.active = true;
    }

    /** The decal keeps its frame; only the alarm ends. */
    public void reset() {
        this.state = 0;
        this.active = true;
    }

    /** An alarm (state 3) dies down after two seconds. */
    public void update(int dt) {
        // alarmTime only grows in state 3 and goes back to 0 when the alarm ends, after more than
        // 2000 ms.
        if (this.state == 3 && (this.alarmTime += dt) > 2000) {
            this.alarmTime = 0;
            this.state = 0;
        }
    }

    public void draw(Graphics2 g) {
        Renderer r = Game.renderers[1];
        // Frames above 1 are single decals drawn with their own flip.
        if (this.frame > 1) {
            r.drawFrameClipped(this.frame, this.x, this.y, this.flip, g, 0);
            return;
        }
        int w = r.widths[this.frame];
        int h = r.heights[this.frame];
        // The top-left copy uses the stored flip; the other three use fixed flips 1, 2 and 3.
        r.drawFrameClipped(this.frame, this.x, this.y, this.flip, g, 0);
        // Flip bit 1 mirrors across, bit 2 mirrors down (the same bits collide reads), so the
        // block is symmetric about its centre.
        r.drawFrameClipped(this.frame, this.x + w, this.y, 1, g, 0);
        r.drawFrameClipped(this.frame, this.x, this.y + h, 2, g, 0);
        r.drawFrameClipped(this.frame, this.x + w, this.y + h, 3, g, 0);
    }

    /** The pixel value at (px, py) of the frame placed at (ox, oy) with the given flip. */
    public int collide(int ox, int oy, int px, int py, byte flip) {
        Renderer r = Game.renderers[1];
        int w = r.widths[this.frame];
        // Mirrored in x: at width 16, offset 0 reads column 15.
        int cx = (flip & 1) != 0 ? w - 1 - (px - ox) : px - ox;
        int cy = (flip & 2) != 0 ? r.heights[this.frame] - 1 - (py - oy) : py - oy;
        // Rows of w bytes from the frame's offset, read as 0 to 255. (px, py) must lie inside the
        // placed frame; there is no range check.
        return r.pixels[r.frameOffsets[this.frame] + cx + cy * w] & 0xFF;
    }
}
