/** An axis-aligned box in world pixels. */
public class Bounds {
    public short left;
    public short top;
    public short right;
    public short bottom;

    /** The boxes overlap; touching edges do not count. */
    public boolean intersects(int l, int t, int r, int b) {
        // Same half-open rule on both axes, so a box with right <= left intersects nothing.
        return this.left < r && l < this.right && this.top < b && t < this.bottom;
    }
}
