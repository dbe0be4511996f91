/** Object type 10: hidden while armed (state 0); springs on the player, hurting it, and shows (state 1). */
public class Trap extends Actor {
    public int kind;

    public Trap() {
        super((byte) 10);
    }

    public void setup(short x, short y, byte variant) {
        super.setup(x, y, variant);
        this.kind = Game.readByte();
        this.definition = Game.loadDefinition((byte) 10, (byte) this.kind);
        // Until arm runs, state 2 neither springs (update checks 0) nor draws (draw checks 1).
        this.state = 2;
    }

    /** Armed at every level load; restarts keep it armed. */
    public void arm() {
        this.state = 0;
        // Setting initialState as well keeps the trap armed across restarts.
        this.initialState = 0;
    }

    public void update(int dt) {
        if (this.state == 0) {
            PlayerCharacter p = Game.level.player;
            Bounds b = new Bounds();
            p.getBounds(b);
            if (overlaps(b.left, b.top, b.right, b.bottom)) {
                // The state changes before the damage, so the trap hurts the player only once.
                this.state = 1;
                p.takeDamage(this.definition.hurtDamage);
            }
        }
        advanceAnimation(dt);
    }

    public void draw(Graphics2 g) {
        if (this.state == 1) {
            super.draw(g);
        }
    }
}
