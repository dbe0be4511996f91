/*
 * Checks, against the static Game state left by the harness, the small rules other code depends
 * on: packing two shorts into one int and reading them back, inclusive random ranges, text
 * wrapping and lookup, camera scrolling, sliding against wall edges, score ranking and box
 * overlap. Most tests call the static methods directly rather than driving the game loop. The text
 * and slide tests write into Game's shared cursor and level fields, and the slide test sets the
 * edge count back to 0 so later tests see no wall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: packing, random ranges, text, camera, sliding, ranks, boxes. */
public class RulesTest extends Harness {
    @BeforeClass
    public static void toMenu() throws Exception {
        // Runs once before any test in the class, so every test below reads Game's static state as
        // the menu left it.
        Harness.menu();
    }

    @Test
    public void packedPointsKeepNegativeHalvesAndAnglesPointTheRightWay() {
        // Both halves are negative, so unpacking must give back the signed values, with neither
        // half's sign bits spilling into the other.
        int p = Game.pack((short) -5, (short) -300);
        assertEquals(-5, Game.unpackX(p));
        assertEquals(-300, Game.unpackY(p));
        assertEquals(0, Game.pack((short) 0, (short) 0));
        // rotationVector gives a packed vector of length 64. Angle 0 points along +x and 90 along
        // -y, and the pair (180, 90) must give (0, 64).
        assertEquals(Game.pack((short) 64, (short) 0), Game.rotationVector(0, 0));
        assertEquals(Game.pack((short) 0, (short) -64), Game.rotationVector(90, 0));
        assertEquals(Game.pack((short) 0, (short) 64), Game.rotationVector(180, 90));
    }

    @Test
    public void randomRangesIncludeBothEnds() {
        boolean low = false;
        boolean high = false;
        // There are 2000 draws from 0..2. If the three values are equally likely, missing one end
        // by luck has a chance near 2*(2/3)^2000, so a failure means an end is left out.
        for (int i = 0; i < 2000; i++) {
            int v = Game.randomInt(0, 2);
            assertTrue(v >= 0 && v <= 2);
            low |= v == 0;
            high |= v == 2;
        }
        assertTrue(low && high);
    }

    @Test
    public void textWrapsAtTheWidthAndMeasuresItsWidestLine() {
        // The width of one word, drawn with a last argument of 0, sets the scale for the wrap
        // limit below.
        Game.setFont((byte) 0, 0);
        Game.drawString("one", 0, 0, (byte) 0, Game.mainViewport, 0);
        int one = Game.cursorWidth;
        // With a limit of twice one word's width, the six words must break onto several lines, and
        // the widest line must fall between one word and the limit.
        Game.drawString("one two three four five six", 0, 0, (byte) 0, Game.mainViewport, one * 2);
        assertTrue(Game.cursorWidth <= one * 2 && Game.cursorWidth >= one);
        assertEquals("", Game.getText(1));
        assertEquals("Cost", Game.getText(487));
    }

    @Test
    public void theCameraLandsExactlyWhereItIsSentAndSnapsAtOnce() {
        // The camera is 240 by 320. Scrolling without the snap flag does not arrive at once, so it
        // is not settled straight after the call.
        Graphics2 cam = new Graphics2(240, 320);
        cam.scrollTo(333, -77, false);
        assertFalse(cam.isSettled());
        // This allows up to 200 steps of 40 ms each, 8 seconds of game time. The asserts then
        // demand the exact target, not a near miss.
        for (int i = 0; i < 200 && !cam.isSettled(); i++) {
            cam.scrollTo(333, -77, false);
            cam.update(40);
        }
        assertEquals(333, cam.x);
        assertEquals(-77, cam.viewY);
        // After setRegion, viewWidth reads the third argument, 7, while viewHeight still reads the
        // constructor's 320.
        cam.setRegion(5, 6, 7, 8, 0, 0);
        assertEquals(7, cam.viewWidth);
        cam.scrollTo(10, 20, true);
        assertEquals(10, cam.viewX);
        assertEquals(320, cam.viewHeight);
    }

    @Test
    public void aBoxMovingIntoAWallSlidesAlongItAndPathsThroughItAreBlocked() {
        LevelScene level = Game.level;
        // Two edge keys at (100, 0) and (100, 200) form a vertical wall. edgeCount goes back to 0
        // at the end because the level is shared with later tests.
        level.edgeCount = 2;
        LevelScene.edgeKeys[0] = Game.pack((short) 100, (short) 0);
        LevelScene.edgeKeys[1] = Game.pack((short) 100, (short) 200);
        // A box right of the wall stepping left and down only moves down.
        int slide = level.computeSlide(105 << 6, 100 << 6, -4 << 6, -4 << 6, 4 << 6, 4 << 6, -45, 45, 640, 0);
        assertEquals(0, Game.unpackX(slide));
        assertTrue(Game.unpackY(slide) > 0);
        // Positions and sizes are in 1/64 pixel units, so 150 << 6 is 9600 for x 150. Here, with
        // the box well clear of the wall, the result is the packed (0, 640).
        assertEquals(Game.pack((short) 0, (short) 640), level.computeSlide(150 << 6, 100 << 6, -4 << 6, -4 << 6, 4 << 6, 4 << 6, 0, 64, 640, 0));
        // The line from (50, 100) to (150, 100) crosses x 100 between y 0 and 200. The line to
        // (90, 150) ends before x 100, so it is clear.
        assertFalse(level.isPathClear(50, 100, 150, 100, (byte) 0));
        assertTrue(level.isPathClear(50, 100, 90, 150, (byte) 0));
        level.edgeCount = 0;
    }

    @Test
    public void totalsRankAndTakeTheirPlaceInTheTable() {
        // indexOf returns the rank a total takes and writes it in. 40 lands at index 1 and pushes
        // 30 down to index 2.
        SaveData.scores = new int[] { 50, 30, 0, 0, 0 };
        assertEquals(1, SaveData.indexOf(40));
        assertEquals(40, SaveData.scores[1]);
        assertEquals(30, SaveData.scores[2]);
        // 60 beats the top score, so it ranks 0. -1 is below even the zeros, so it gets 5, the
        // table's length.
        assertEquals(0, SaveData.indexOf(60));
        assertEquals(5, SaveData.indexOf(-1));
    }

    @Test
    public void boxesThatOnlyTouchDoNotOverlap() {
        // Edges do not count as overlap. A box whose first pair is 9, 9 overlaps, but one starting
        // at x 10 only touches the right edge 10.
        Bounds b = new Bounds();
        b.left = 0;
        b.top = 0;
        b.right = 10;
        b.bottom = 10;
        assertTrue(b.intersects(9, 9, 20, 20));
        assertFalse(b.intersects(10, 0, 20, 10));
    }
}
