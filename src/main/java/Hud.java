/**
 * An overlay. As the level's pointer it marks the player's target; as an effect it holds a
 * position, a time and a drift that enemies draw; as the player's animation it plays a definition's
 * frames at the centre of the screen plus an offset.
 */
public class Hud {
    /** World point the pointer marks. */
    public int targetX;
    public int targetY;
    private int pointerTime;
    private int bob;
    /** Effect time in ms; effects end at 600. */
    public int elapsed = 600;
    /** Particles alive. */
    public int count;
    /** Effect position with 6 fraction bits, and its sideways drift. */
    public int effectX;
    public int effectY;
    public int drift;
    /** Offset of the animation from the screen centre. */
    public int offsetX;
    public int offsetY;
    private Gauge anim;
    private int animTime;
    private int loops;

    public void reset() {
        this.pointerTime = 0;
        this.elapsed = 600;
        this.count = 0;
        this.anim = null;
    }

    /** The pointer shows while this is called every frame. */
    public void updatePointer(int dt) {
        // The pointer lasts 100 ms after the last call, because update counts it down.
        this.pointerTime = 100;
        // Bob cycles every 600 ms, and draw lifts the pointer 3 pixels in the second half.
        this.bob = (this.bob + dt) % 600;
    }

    /** Starts an effect at world point (x, y). */
    public void setPosition(int x, int y) {
        this.effectX = x << 6;
        this.effectY = y << 6;
        this.drift = 0;
        this.elapsed = 0;
        this.count = 1;
    }

    /** Mode 0 rises, mode 2 sways from side to side. */
    public void advance(short mode, int dt) {
        this.elapsed += dt;
        if (mode == 0) {
            // Rises dt << 2 sixty-fourths of a pixel, which is 1 pixel per 16 ms, or 62.5 pixels
            // per second.
            this.effectY -= dt << 2;
        } else {
            // Swaps between +6 and -6 pixels every 100 ms, kept in 6 fraction bits like the
            // position.
            this.drift = ((this.elapsed / 100 & 1) == 0 ? 6 : -6) << 6;
        }
        if (this.elapsed >= 600) {
            // Count 0 is what ends the effect for the drawing side.
            this.count = 0;
        }
    }

    /** Plays definition (its current set) loops times, offset by (x, y) from the screen centre. */
    public void play(Gauge definition, int x, int y, int loops) {
        this.anim = definition;
        this.offsetX = x;
        this.offsetY = y;
        this.loops = loops;
        this.animTime = 0;
    }

    public void update(int dt) {
        if (this.pointerTime > 0) {
            this.pointerTime -= dt;
        }
        if (this.anim != null) {
            this.animTime += dt;
            // Ends after loops full passes of the set. With loops 0 it ends on the first update.
            if (this.animTime >= this.anim.frameSets[this.anim.current].totalTime * this.loops) {
                this.anim = null;
            }
        }
    }

    public void draw(Graphics2 g) {
        if (this.pointerTime > 0) {
            Renderer hud = Game.renderers[9];
            hud.drawFrameImage(12, this.targetX - g.viewX - (hud.widths[12] >> 1), this.targetY - g.viewY - hud.heights[12] - (this.bob < 300 ? 0 : 3), 0, g, true, 0);
        }
        if (this.anim != null) {
            FrameSet set = this.anim.frameSets[this.anim.current];
            // The modulo keeps repeat passes inside one pass of the set. totalTime must not be 0.
            int f = set.frameAt(this.animTime % set.totalTime);
            // The parts of the frame are drawn from last to first.
            for (int k = set.frameCounts[f] - 1; k >= 0; k--) {
                int packed = set.frameData[f][k];
                // Packed part: low byte is the image, the next two bytes are signed x and y
                // offsets, and the top byte goes as the fourth argument.
                this.anim.renderer.drawFrameImage(packed & 0xff, (Game.screenWidth >> 1) + this.offsetX + (byte) (packed >> 8),
                        (Game.screenHeight >> 1) + this.offsetY + (byte) (packed >> 16), packed >> 24 & 0xff, g, true, 0);
            }
        }
    }
}
