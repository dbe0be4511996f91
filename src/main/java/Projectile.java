/** Pool 64: a shot flying toward a target or aim point; it hurts what it hits. */
public class Projectile extends Actor {
    /**
     * Moves a shot in world coordinates with 6 fraction bits, along a direction fixed by launch,
     * which must run before update or draw because both read item. Each update steps it by the
     * item's speed. It ends after 3000 ms, or when the path from its previous pixel is not clear.
     * On a hit it deals the item's damage and deactivates.
     */
    public Actor owner;
    public Actor target;
    public ItemInfo item;
    /** Direction with 64 = 1.0 on the longer axis, and the time flown. */
    private int dirX;
    private int dirY;
    private int life;
    private static final int[] COLOURS = { 0xFFFFFF, 0xFFFF60, 0xFF9030, 0xFF60FF, 0x60A0FF, 0x80C0FF, 0x60FF60, 0xC0C0C0, 0x60FF60, 0xFFFFFF, 0xFFFFFF, 0xFF4040 };

    public Projectile() {
        super((byte) 64);
    }

    /** Starts at (x, y) toward (aimX, aimY), or toward the target when the aim is -1, -1. */
    public void launch(short x, short y, Actor target, Actor shooter, ItemInfo item, short aimX, short aimY) {
        this.x = x;
        this.y = y;
        this.worldX = x << 6;
        this.worldY = y << 6;
        this.target = target;
        this.owner = shooter;
        this.item = item;
        this.life = 0;
        int tx = aimX;
        int ty = aimY;
        if (aimX == -1 && aimY == -1 && target != null) {
            tx = target.x;
            ty = target.y;
        }
        int dx = tx - x;
        int dy = ty - y;
        int len = Math.max(abs(dx), abs(dy));
        if (len == 0) {
            len = 1;
            dx = 1;
        }
        // Scales so the longer axis is 64: dx 30, dy 10 gives dirX 64, dirY 21. A zero vector
        // becomes +x, which avoids dividing by zero.
        this.dirX = (dx << 6) / len;
        this.dirY = (dy << 6) / len;
        this.facing = directionTo(dx, dy);
    }

    public void update(int dt) {
        LevelScene level = Game.level;
        short oldX = this.x;
        short oldY = this.y;
        this.life += dt;
        // Whole pixels this frame: speed 200 and dt 33 give step 6, then worldX moves 6 << 6 along
        // the longer axis. When speed * dt is under 1000, step is 0 and the shot stays put.
        int step = this.item.speed * dt / 1000;
        this.worldX += this.dirX * step;
        this.worldY += this.dirY * step;
        this.x = (short) (this.worldX >> 6);
        this.y = (short) (this.worldY >> 6);
        if (this.life > 3000 || !level.isPathClear(oldX, oldY, this.x, this.y, (byte) 0)) {
            this.active = false;
            return;
        }
        Actor hit = null;
        if (this.target != null && this.target.health > 0 && this.target.overlaps(this.x - 3, this.y - 3, this.x + 3, this.y + 3)) {
            hit = this.target;
        } else if (this.owner != null && this.owner.type == 0) {
            hit = (Actor) level.findSpriteAt(this.x - 3, this.y - 3, this.x + 3, this.y + 3);
        }
        if (hit != null) {
            hit.takeDamage(this.item.damage);
            if (this.owner != null && this.owner.type == 0) {
                level.stats[8] += this.item.damage;
            }
            this.active = false;
        }
    }

    /** A small square in the colour of the item kind. */
    public void draw(Graphics2 g) {
        Game.backBuffer.setColor(COLOURS[this.item.kind % COLOURS.length]);
        Game.backBuffer.fillRect(this.x - g.viewX - 2, this.y - g.viewY - 2, 5, 5);
    }
}
