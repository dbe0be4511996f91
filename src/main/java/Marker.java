/** The impact mark where the duel beams meet; Game draws it for a second. */
public class Marker {
    public int variant;
    public short x;
    public short y;
    private static final int[] COLOURS = { 0xFFFFFF, 0xFFD040, 0xFF4040 };

    public void place(short x, short y) {
        this.x = x;
        this.y = y;
    }

    public void draw(Graphics2 g) {
        int sx = this.x - g.viewX;
        int sy = this.y - g.viewY;
        // Variant wraps around the three colours.
        Game.backBuffer.setColor(COLOURS[this.variant % COLOURS.length]);
        // A 13 by 3 bar and a 3 by 13 bar, both centred on the point, make a cross.
        Game.backBuffer.fillRect(sx - 6, sy - 1, 13, 3);
        Game.backBuffer.fillRect(sx - 1, sy - 6, 3, 13);
    }
}
