/**
 * Object type 11: a gate that enemies open and carry past. State 0 closed (solid), 2 opening, 1
 * open and held, 3 let go (closes again); doors set it too.
 */
public class Emitter extends Actor {
    /** Enemies take only gates that are not grabbable. */
    public boolean grabbable;
    public boolean isHeld;
    private int timer;

    public Emitter() {
        super((byte) 11);
    }

    public void setup(short x, short y, byte variant) {
        super.setup(x, y, variant);
        this.definition = Game.loadDefinition((byte) 11, (byte) 0);
        this.grabbable = Game.readBoolean();
    }

    /** A gate that is not open blocks movement. */
    public void refresh() {
        // Only state 1 lets things through; opening and closing gates still block.
        if (this.state != 1) {
            Bounds b = new Bounds();
            getBounds(b);
            Game.level.addEdge(b.left, b.top, b.right, b.bottom);
        }
    }

    public void update(int dt) {
        // The timer carries from one transition to the next. It takes more than 500 ms to open and
        // more than 1000 ms after being let go to close.
        if (this.state == 2 && (this.timer += dt) > 500) {
            this.state = 1;
            this.timer = 0;
        } else if (this.state == 3 && (this.timer += dt) > 1000) {
            this.state = 0;
            this.timer = 0;
        }
        // Held exactly while open.
        this.isHeld = this.state == 1;
        // Two animations from definition.current: closed (also used while moving) and open.
        animate(this.definition.current + (this.state == 1 ? 1 : 0), dt);
    }
}
