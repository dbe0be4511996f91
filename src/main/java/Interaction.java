/** Pool 66: a point the duel opponent attacks when it can reach it. */
public class Interaction extends Actor {
    public Interaction() {
        super((byte) 66);
    }

    public boolean canReach(int maxRange, Actor origin) {
        int dx = this.x - origin.x;
        int dy = this.y - origin.y;
        // Squared distances are compared, so no square root is needed. With range 10, a point 6
        // across and 8 down is just in reach.
        return dx * dx + dy * dy <= maxRange * maxRange;
    }
}
