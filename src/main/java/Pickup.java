/** Object type 12: waypoint timing of an enemy path, a facing and a wait for every point. */
public class Pickup extends Sprite {
    public byte[] directions;
    public int[] durations;
    public int lastIndex;

    public Pickup() {
        super((byte) 12);
    }

    /** Count, then facing and wait (ms) of each point. */
    public void build() {
        // Stream layout: a short count, then a byte facing and a short wait for each point.
        int count = Game.readShort();
        this.directions = new byte[count];
        this.durations = new int[count];
        for (int i = 0; i < count; i++) {
            this.directions[i] = Game.readByte();
            this.durations[i] = Game.readShort();
        }
        // A count of 0 leaves lastIndex at -1.
        this.lastIndex = count - 1;
    }
}
