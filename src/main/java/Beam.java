/**
 * Pool 65: the burst where a duel beam lands. It grows to its radius, then shrinks away, in three
 * rings of 15-bit colours (core, middle, outside).
 */
public class Beam extends Actor {
    public int effect;
    private int growStart;
    private int growEnd;
    private int ringStart;
    private int fadeTime;
    private int radius;
    private int[] colours = new int[3];
    private int time;

    public Beam() {
        super((byte) 65);
    }

    public void launch(short x, short y, int effect) {
        this.x = x;
        this.y = y;
        this.effect = effect;
        this.time = 0;
        // Default burst: grows over 0 to 500 ms, shows all rings at once, shrinks for 400 ms,
        // radius 36. 32767 has all three 5-bit channels at 31, which is white.
        setColors(0, 500, 0, 400, 36, 32767, 32767, 32767);
    }

    /**
     * The burst grows from growStart to growEnd ms, shows its outer rings from ringStart and then
     * shrinks for fadeTime ms; the colours go from the core outwards.
     */
    public void setColors(int growStart, int growEnd, int ringStart, int fadeTime, int radius, int core, int middle, int outside) {
        this.growStart = growStart;
        this.growEnd = growEnd;
        this.ringStart = ringStart;
        this.fadeTime = fadeTime;
        this.radius = radius;
        this.colours[0] = core;
        this.colours[1] = middle;
        this.colours[2] = outside;
    }

    /** At its peak the burst hurts the enemies it covers. */
    public void update(int dt) {
        int before = this.time;
        this.time += dt;
        // Only the frame that crosses growEnd does this, so the damage lands once per burst. It
        // hits at most one sprite, the one findSpriteAt returns.
        if (before < this.growEnd && this.time >= this.growEnd) {
            Sprite s = Game.level.findSpriteAt(this.x - this.radius, this.y - this.radius, this.x + this.radius, this.y + this.radius);
            if (s != null) {
                ((Actor) s).takeDamage((short) this.effect);
            }
        }
        // With the defaults the slot frees after 900 ms.
        if (this.time >= this.growEnd + this.fadeTime) {
            this.active = false;
        }
    }

    public void drawLate(Graphics2 g) {
        int r;
        if (this.time < this.growStart) {
            return;
        } else if (this.time < this.growEnd) {
            // Reached only when growStart <= time < growEnd, so the divisor is positive. Radius 36
            // at 250 ms of a 0 to 500 ms growth gives 18.
            r = this.radius * (this.time - this.growStart) / (this.growEnd - this.growStart);
        } else {
            // Falls linearly from radius at growEnd to 0 at growEnd + fadeTime, so fadeTime must
            // not be 0. Default: 36 * (900 - 700) / 400 = 18.
            r = this.radius * (this.growEnd + this.fadeTime - this.time) / this.fadeTime;
        }
        // Before ringStart only the core (ring 0) is drawn. After it, rings go outside first, so
        // each smaller ring covers the middle of the larger one.
        for (int ring = this.time >= this.ringStart ? 2 : 0; ring >= 0; ring--) {
            int c = this.colours[ring];
            // The core gets r / 3, the middle 2r / 3 and the outside the full r.
            int ringRadius = r * (ring + 1) / 3;
            // Each 5-bit channel is widened to 8 bits: 31 becomes 248.
            Game.backBuffer.setColor((c >> 10 & 31) << 3, (c >> 5 & 31) << 3, (c & 31) << 3);
            // World position to screen position through the view offset.
            Game.backBuffer.fillArc(this.x - g.viewX - ringRadius, this.y - g.viewY - ringRadius, ringRadius * 2, ringRadius * 2, 0, 360);
        }
    }
}
