/**
 * The hook the player throws and steers (player state 25). Scripts fly it along wall points, and
 * enemies may take it for a target.
 */
public class GrappleHook extends Actor {
    /** Enemies of the guard kinds may go after it. */
    public boolean grabbable = true;

    public GrappleHook() {
        super((byte) 68);
        this.definition = Game.loadDefinition((byte) 68, (byte) 0);
        this.health = this.definition.maxHealth;
    }

    public void placeAt(short x, short y) {
        this.x = x;
        this.y = y;
        // World coordinates carry 6 fraction bits, so pixel 5 is stored as 320; the pixel and
        // world positions must always agree.
        this.worldX = x << 6;
        this.worldY = y << 6;
    }

    /** Puts the hook elapsed / duration of the way from (x0, y0) to (x1, y1), facing the motion. */
    public void moveAlong(short x0, short y0, short x1, short y1, int elapsed, int duration, int dt) {
        // Linear interpolation: elapsed 0 gives the start and elapsed == duration the end. From x0
        // 10 to x1 50 at 250 of 1000 ms this gives 20. Duration must not be 0.
        placeAt((short) (x0 + (x1 - x0) * elapsed / duration), (short) (y0 + (y1 - y0) * elapsed / duration));
        this.facing = directionTo(x1 - x0, y1 - y0);
        animate(this.definition.current + getBaseOffset(), dt);
    }

    /** Moves toward (tx, ty) at speed pixels per second; true once there. */
    public boolean flyTo(int tx, int ty, int speed, int dt) {
        int dx = tx - this.x;
        int dy = ty - this.y;
        // Pixels this frame: speed 200 and dt 16 give 3.
        int step = speed * dt / 1000;
        int len = distance(abs(dx), abs(dy));
        // Snapping once within one step keeps the hook from overshooting. It also covers len 0, so
        // the division below never divides by zero.
        if (len <= step) {
            placeAt((short) tx, (short) ty);
            return true;
        }
        placeAt((short) (this.x + dx * step / len), (short) (this.y + dy * step / len));
        this.facing = directionTo(dx, dy);
        return false;
    }

    public boolean isVisibleIn(Graphics2 view) {
        return this.x >= view.x && this.x < view.x + view.width && this.y >= view.y && this.y < view.y + view.height;
    }
}
