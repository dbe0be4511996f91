/**
 * The camera and the region being drawn. x, y, width and height are the world rectangle the
 * screen shows; viewX, viewY, viewWidth and viewHeight are the region drawing goes to, which
 * setRegion narrows to one tile strip and endFrame sets back to the camera.
 */
public class Graphics2 {
    public int x;
    public int y;
    public int width;
    public int height;
    public int viewX;
    public int viewY;
    public int viewWidth;
    public int viewHeight;
    /** Facing of the player while an enemy holds it. */
    public byte facing;
    /** Where the camera is going. */
    public int targetX;
    public int targetY;
    /** A script or enemy asked for the target since the last update. */
    public boolean held;

    public Graphics2(int width, int height) {
        this.width = width;
        this.height = height;
        // The draw region starts as the camera rectangle at 0, 0.
        endFrame();
    }

    public void reset() {
        this.held = false;
        // Nothing stays pending, and the next update targets the player again.
        this.targetX = this.x;
        this.targetY = this.y;
        this.facing = 0;
        endFrame();
    }

    /** Puts the sprite at the centre of the view, now or by scrolling there. */
    public void centerOn(Sprite s, boolean snap) {
        scrollTo(s.x - (this.width >> 1), s.y - (this.height >> 1), snap);
    }

    /** Sets the top-left corner the camera goes to; snap jumps there at once. */
    public void scrollTo(int tx, int ty, boolean snap) {
        this.targetX = tx;
        this.targetY = ty;
        this.held = true;
        if (snap) {
            this.x = tx;
            this.y = ty;
            // The draw region follows the jump at once, so this frame already draws at the new
            // place.
            endFrame();
        }
    }

    public boolean isSettled() {
        return this.x == this.targetX && this.y == this.targetY;
    }

    /**
     * Moves toward the target. Without a request since the last update the camera follows the
     * player, or the hook while the player steers it (state 25); the duel view (mode 1) stays.
     */
    public void update(int dt) {
        LevelScene level = Game.level;
        if (!this.held && level.mode != 1) {
            Sprite s = level.player.state == 25 ? level.player.grapple : level.player;
            this.targetX = s.x - (this.width >> 1);
            this.targetY = s.y - (this.height >> 1);
        }
        // A request lasts one update, so a script or enemy must ask again every update to keep the
        // camera off the player.
        this.held = false;
        this.x = approach(this.x, this.targetX, dt);
        this.y = approach(this.y, this.targetY, dt);
        endFrame();
    }

    /** A step of about a sixth of the distance per 32 ms, at least dt / 8 pixels, never past the target. */
    private static int approach(int from, int to, int dt) {
        // With d = 600 and dt = 32 the step is 96, about a sixth. The floor of dt / 8 + 1 (5 at dt
        // = 32) stops small gaps rounding to no step, so isSettled is reached.
        int d = to - from;
        int step = Sprite.abs(d) * dt / 200;
        if (step < (dt >> 3) + 1) {
            step = (dt >> 3) + 1;
        }
        // Landing exactly on the target when the step would reach or pass it prevents overshoot
        // and back-and-forth shaking.
        if (step >= Sprite.abs(d)) {
            return to;
        }
        return d > 0 ? from + step : from - step;
    }

    public void beginFrame() {
    }

    /** Draws go to the strip at world (wx, wy) of size w x h; sx, sy are its place in the tile image. */
    public void setRegion(int wx, int wy, int w, int h, int sx, int sy) {
        this.viewX = wx;
        this.viewY = wy;
        this.viewWidth = w;
        this.viewHeight = h;
    }

    public void endFrame() {
        this.viewX = this.x;
        this.viewY = this.y;
        this.viewWidth = this.width;
        this.viewHeight = this.height;
    }
}
