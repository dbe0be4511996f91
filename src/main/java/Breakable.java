/**
 * Object type 4: something that can be shot to pieces, carried by the hook, or triggered by a
 * door. Kind 3 stands raised (sorted 50 lower, drawn at baseY); kinds 5 to 8 are hazards that hurt
 * the player on contact. State 0 whole, 1 broken, 2 carried.
 */
public class Breakable extends Actor {
    public int kind;
    public short baseY;
    private int hurtTime;

    public Breakable() {
        super((byte) 4);
    }

    public void setup(short x, short y, byte variant) {
        super.setup(x, y, variant);
        // The kind token follows what super.setup reads, and the definition needs it, so this read
        // must come first.
        this.kind = Game.readByte();
        // The spawn y is kept so the pickup appears where the object stood.
        this.baseY = y;
        this.definition = Game.loadDefinition((byte) 4, (byte) this.kind);
    }

    /** Breaks it and leaves an ammo pickup where it stood. */
    public void trigger() {
        // A second trigger does nothing, so one break leaves exactly one pickup.
        if (this.state == 1) {
            return;
        }
        this.state = 1;
        this.health = 0;
        Game.placePickup(this.x, this.baseY);
    }

    public void pickUp() {
        this.state = 2;
    }

    /** Whole again. */
    public void resetState() {
        this.state = 0;
        this.health = this.definition.maxHealth;
    }

    public void update(int dt) {
        // Three animations from definition.current: whole, broken and carried, in state order.
        animate(this.definition.current + this.state, dt);
        if (this.state == 0 && this.health <= 0) {
            trigger();
        }
        // The timer only counts down for a whole hazard. After a hit it waits 500 ms; without
        // contact it stays at or below 0, so the next touch hurts at once.
        if (this.kind >= 5 && this.state == 0 && (this.hurtTime -= dt) <= 0) {
            PlayerCharacter p = Game.level.player;
            Bounds b = new Bounds();
            p.getBounds(b);
            if (overlaps(b.left, b.top, b.right, b.bottom)) {
                p.takeDamage(this.definition.hurtDamage);
                this.hurtTime = 500;
            }
        }
    }

    public void draw(Graphics2 g) {
        // A carried object is not drawn here.
        if (this.state != 2) {
            super.draw(g);
        }
    }
}
