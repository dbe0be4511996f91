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
        int n = Game.readShort();
        this.directions = new byte[n];
        this.durations = new int[n];
        for (int i = 0; i < n; i++) {
            this.directions[i] = Game.readByte();
            this.durations[i] = Game.readShort();
        }
        this.lastIndex = n - 1;
    }
}
