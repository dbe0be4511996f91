/**
 * Object type 7: a polyline. Kind 0 is a solid wall; other kinds are paths for enemies, the camera
 * and the hook. Points are packed x << 16 | y; looping joins the last point to the first.
 */
public class Wall extends Sprite {
    public int kind;
    public int pointCount;
    public int[] points;
    public boolean looping;

    public Wall() {
        super((byte) 7);
    }

    /** kind, point count, x y of each point, looping. */
    public void build() {
        this.kind = Game.readByte();
        this.pointCount = Game.readShort();
        this.points = new int[this.pointCount];
        for (int i = 0; i < this.pointCount; i++) {
            this.points[i] = Game.pack(Game.readShort(), Game.readShort());
        }
        this.looping = Game.readBoolean();
    }

    /** Adds the segments with an end inside the box to the level's solid edges. */
    public void addEdges(int minX, int minY, int maxX, int maxY) {
        LevelScene level = Game.level;
        // A looping wall has as many segments as points, an open one one fewer: 4 points give 4 or
        // 3.
        int last = this.looping ? this.pointCount : this.pointCount - 1;
        for (int i = 0; i < last; i++) {
            int a = this.points[i];
            // The modulo matters only for the closing segment of a loop, which wraps back to point
            // 0.
            int b = this.points[(i + 1) % this.pointCount];
            // A segment that only crosses the box, with both ends outside, is not added.
            if (inside(a, minX, minY, maxX, maxY) || inside(b, minX, minY, maxX, maxY)) {
                // Each kept segment adds its two packed ends in order, so edgeCount stays even.
                LevelScene.edgeKeys[level.edgeCount++] = a;
                LevelScene.edgeKeys[level.edgeCount++] = b;
            }
        }
    }

    private static boolean inside(int point, int minX, int minY, int maxX, int maxY) {
        int px = Game.unpackX(point);
        int py = Game.unpackY(point);
        // The box is inclusive on all four sides.
        return px >= minX && px <= maxX && py >= minY && py <= maxY;
    }
}
