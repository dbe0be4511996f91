/**
 * Object type 9: a timed stage that door action 6 starts. The route is the wall of its first link;
 * the player has timeLeft ms to reach its points in order. status 2 shows the timer bar (mode 4),
 * 0 the timer text.
 */
public class Checkpoint extends Sprite {
    /** Overlay animations played when the stage starts. */
    public int[] animIds = new int[3];
    public int timeLeft;
    public int timeLimit;
    /** Next route point to reach. */
    public int currentPoint;
    /** Slide of the route icons after a point is reached. */
    public int offsetX;
    public int status;

    public Checkpoint() {
        super((byte) 9);
    }

    public void setup(short x, short y, byte variant) {
        super.setup(x, y, variant);
        for (int i = 0; i < 3; i++) {
            // Token order: three overlay ids, then the time limit in ms.
            this.animIds[i] = Game.readShort();
        }
        this.timeLimit = Game.readInt();
    }

    public void reset() {
        this.state = 0;
    }

    public void start() {
        this.state = 1;
        this.timeLeft = this.timeLimit;
        this.currentPoint = 0;
        this.offsetX = 0;
        this.status = Game.level.mode == 4 ? 2 : 0;
    }

    private Wall route() {
        // The low 12 bits of the first link index the group 7 (Wall) list.
        return (Wall) Game.level.objects[7][this.links[0] & 0xFFF];
    }

    /**
     * Counts down and follows the player along the route. The last point finishes the stage: in
     * mode 4 the fourth finished stage ends the level. Running out of time ends it as well.
     */
    public void update(int dt) {
        if (this.state != 1) {
            return;
        }
        LevelScene level = Game.level;
        PlayerCharacter p = level.player;
        if (this.offsetX < 0) {
            // Slides back toward 0 by dt / 4 px: at a 40 ms frame that is 10 px, and it never
            // overshoots past 0.
            this.offsetX = Math.min(0, this.offsetX + (dt >> 2));
        }
        Wall route = route();
        int point = route.points[this.currentPoint];
        // The player must be within 24 px on each axis: a square, not a circle.
        if (abs(Game.unpackX(point) - p.x) < 24 && abs(Game.unpackY(point) - p.y) < 24) {
            // The icon slide applies only while a point id exists for this index.
            if (level.pointCount > this.currentPoint) {
                this.offsetX = -Game.renderers[23].widths[5 + level.pointIds[this.currentPoint]];
            }
            // Outside mode 4 one finished route ends the level; in mode 4 the fourth one does.
            if (++this.currentPoint >= route.pointCount) {
                this.state = 2;
                Game.stage++;
                if (level.mode != 4 || Game.stage >= 4) {
                    level.endLevel();
                } else {
                    // Otherwise the player is let go, and the frame clock restarts so the time
                    // spent here does not count as one step.
                    p.timedStage = null;
                    p.state = 0;
                    Game.refresh();
                }
                // The countdown is skipped on the finishing frame.
                return;
            }
        }
        this.timeLeft -= dt;
        if (this.timeLeft <= 0) {
            // Clamped so the timer bar never gets a negative width.
            this.timeLeft = 0;
            this.state = 2;
            level.endLevel();
        }
    }

    /** Marks the next route point. */
    public void draw(Graphics2 g) {
        if (this.state == 1) {
            int point = route().points[this.currentPoint];
            Game.backBuffer.setColor(0xFFD040);
            Game.backBuffer.drawArc(Game.unpackX(point) - g.viewX - 10, Game.unpackY(point) - g.viewY - 6, 20, 12, 0, 360);
        }
    }

    /** A bar over the screen top that shrinks with the time left, in the colour of the next point. */
    public void drawTimer(Graphics2 g) {
        LevelScene level = Game.level;
        // The index is capped at pointCount, so pointPalette needs pointCount + 1 entries.
        int c = level.pointPalette == null ? 0x7FFF : level.pointPalette[Math.min(this.currentPoint, level.pointCount)];
        // timeLimit must not be 0. On a 240 px screen a full bar is 220 px wide; with half the
        // time left it is 110.
        int w = (Game.screenWidth - 20) * this.timeLeft / this.timeLimit;
        Game.backBuffer.setColor((c >> 10 & 31) << 3, (c >> 5 & 31) << 3, (c & 31) << 3);
        Game.backBuffer.fillRect(10, 20, w, 4);
        Game.backBuffer.setColor(0xFFFFFF);
        Game.backBuffer.drawRect(10, 20, Game.screenWidth - 20, 4);
    }
}
