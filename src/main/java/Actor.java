/**
 * A sprite with a definition, health, a fixed-point position and an animation. Pool 67 holds
 * plain Actors; the other actors extend it.
 */
public class Actor extends Sprite {
    /** The pool slot is in use. */
    public boolean active;
    /** Enemies may grab it. */
    public boolean targetable;
    public Gauge definition;
    public int health;
    /** Position with 6 fraction bits: x << 6. */
    public int worldX;
    public int worldY;
    /** Time spent in the current animation, in ms. */
    public int animTime;

    public Actor(byte type) {
        super(type);
    }

    public void setup(short x, short y, byte variant) {
        super.setup(x, y, variant);
        // Six fraction bits: pixel 10 becomes 640, and worldX >> 6 gives the pixel back.
        this.worldX = x << 6;
        this.worldY = y << 6;
    }

    public void reset() {
        respawn();
    }

    /** Back to the spawn point with full health and the initial state and facing. */
    public void respawn() {
        if (this.definition != null) {
            this.health = this.definition.maxHealth;
        }
        this.x = this.spawnX;
        this.y = this.spawnY;
        // The fixed-point position is rebuilt from the spawn pixels, so both positions agree after
        // a respawn.
        this.worldX = this.x << 6;
        this.worldY = this.y << 6;
        this.state = this.initialState;
        this.facing = this.initialFacing;
        // Restarts the current animation index at frame 0 and time 0, so a respawn never resumes
        // mid-animation.
        setAnimation(this.animIndex);
    }

    public void tick() {
    }

    public void update(int dt) {
        advanceAnimation(dt);
    }

    /** Draws the parts of the current frame: sheet frame, signed x and y offsets, flags. */
    public void draw(Graphics2 g) {
        if (this.definition == null || this.definition.renderer == null) {
            return;
        }
        FrameSet set = this.definition.frameSets[this.animIndex];
        int[] parts = set.frameData[this.frame];
        // Parts are drawn from last to first, so part 0 is drawn last and ends up on top.
        for (int k = set.frameCounts[this.frame] - 1; k >= 0; k--) {
            int packed = parts[k];
            // The byte casts sign-extend the offsets (0xF0 gives -16). The flags are masked
            // because >> copies the sign bit into the high bits.
            this.definition.renderer.drawFrameClipped(packed & 0xff, this.x + (byte) (packed >> 8), this.y + (byte) (packed >> 16), packed >> 24 & 0xff, g, 0);
        }
    }

    /** Starts animation anim at its first frame. */
    public void setAnimation(int anim) {
        this.animIndex = anim;
        this.frame = 0;
        this.animTime = 0;
    }

    public void animate(int anim, int dt) {
        // Only a change of animation restarts it; asking for the running one lets it play on.
        if (anim != this.animIndex) {
            setAnimation(anim);
        }
        advanceAnimation(dt);
    }

    /** Moves the animation on by dt ms; looping sets wrap, the others stop at their last frame. */
    public void advanceAnimation(int dt) {
        if (this.definition == null || this.definition.frameSets == null) {
            return;
        }
        FrameSet set = this.definition.frameSets[this.animIndex];
        this.animTime += dt;
        int t = this.animTime;
        // The totalTime check avoids a modulo by zero. A non-looping set keeps counting, and
        // frameAt holds its last frame.
        if (set.looping && set.totalTime > 0) {
            t %= set.totalTime;
        }
        this.frame = set.frameAt(t);
    }

    /** The current animation has played to its end at least once. */
    public boolean animationDone() {
        if (this.definition == null || this.definition.frameSets == null) {
            return true;
        }
        // animTime is never wrapped, so for a looping set this turns true after one full pass and
        // stays true.
        return this.animTime >= this.definition.frameSets[this.animIndex].totalTime;
    }

    /** Added to a base animation per facing. */
    public int getBaseOffset() {
        return this.facing;
    }

    /** The facing for a vector; a zero vector keeps the current one. */
    public byte directionTo(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return this.facing;
        }
        // The vector is cut to 16 bits, so components beyond the short range wrap.
        return directionOf((short) dx, (short) dy);
    }

    public static byte directionOf(short dx, short dy) {
        // Ties go horizontal: (3, -3) gives 0, (-3, 3) gives 1, and (0, -5) gives 2.
        if (abs(dx) >= abs(dy)) {
            return (byte) (dx >= 0 ? 0 : 1);
        }
        return (byte) (dy < 0 ? 2 : 3);
    }

    /** The hit box of the definition around the position. */
    public void fillBounds(Bounds b) {
        // Needs a definition; unlike draw, this does not check for null.
        b.left = (short) (this.x + this.definition.hitLeft);
        b.top = (short) (this.y + this.definition.hitTop);
        b.right = (short) (this.x + this.definition.hitRight);
        b.bottom = (short) (this.y + this.definition.hitBottom);
    }

    public void getBounds(Bounds b) {
        fillBounds(b);
    }

    public boolean overlaps(int left, int top, int right, int bottom) {
        // Allocates a new Bounds on every call.
        Bounds b = new Bounds();
        getBounds(b);
        return b.intersects(left, top, right, bottom);
    }

    public void takeDamage(short amount) {
        this.health -= amount;
        // Health never goes below 0. A negative amount raises it, with no cap at maxHealth.
        if (this.health < 0) {
            this.health = 0;
        }
    }

    /** Hits the nearest interaction within reach and frees its slot. */
    public void performAttack(LevelScene level) {
        Interaction target = level.findNearestTarget(this, 32);
        if (target != null) {
            // Only the active flag changes; the target's other fields stay as they were.
            target.active = false;
        }
    }

    /** Reaction to LevelScene.fireWeapon. */
    public void onFire() {
    }
}
