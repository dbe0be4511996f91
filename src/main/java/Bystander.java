/** Object type 13: a character standing around, facing its variant. */
public class Bystander extends Actor {
    public Bystander() {
        super((byte) 13);
    }

    public void setup(short x, short y, byte variant) {
        super.setup(x, y, variant);
        this.definition = Game.loadDefinition((byte) 13, Game.readByte());
    }

    public void update(int dt) {
        // One animation per facing, counted from definition.current.
        animate(this.definition.current + getBaseOffset(), dt);
    }
}
