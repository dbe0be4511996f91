/** Object type 8: a zone, width x height from its position, where enemies can detect the player. */
public class Trigger extends Sprite {
    public short width;
    public short height;

    public Trigger() {
        super((byte) 8);
    }

    public void setup(short x, short y, byte variant) {
        super.setup(x, y, variant);
        this.width = Game.readShort();
        this.height = Game.readShort();
    }

    public boolean contains(int px, int py) {
        // Half-open: left and top edges are inside, right and bottom are not, so a zone at x 10 of
        // width 5 holds 10 to 14.
        return px >= this.x && py >= this.y && px < this.x + this.width && py < this.y + this.height;
    }
}
