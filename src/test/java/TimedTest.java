/*
 * Plays level 7 and moves the player by placing it directly. It checks how a timed stage starts,
 * follows its route of points and ends, and what running out of time does in the first stage and
 * in a later one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The timed stages of mode 4. */
public class TimedTest extends Harness {
    /**
     * Sets the pixel position and the world position, in 1/64 units, together so they agree. It
     * then sleeps 200 ms so the game loop reacts to the new spot.
     */
    static void moveTo(PlayerCharacter p, int x, int y) throws InterruptedException {
        p.x = (short) x;
        p.y = (short) y;
        p.worldX = x << 6;
        p.worldY = y << 6;
        Thread.sleep(200);
    }

    @Test
    public void aStageRunsItsRouteAndRunningOutOfTimeEndsTheLevel() throws Exception {
        Harness.play(7);
        LevelScene level = Game.level;
        // The level loads three route points, and the third has id 2.
        assertEquals(3, level.pointCount);
        assertEquals(2, level.pointIds[2]);
        final PlayerCharacter p = level.player;
        moveTo(p, 300, 300);
        Harness.closeMessages();
        // Standing at (300, 300) starts a stage. The player goes to state 29 and holds a stage
        // with status 2 and between 30 and 40 seconds left.
        assertEquals(29, p.state);
        Checkpoint stage = p.timedStage;
        assertEquals(2, stage.status);
        assertTrue(stage.timeLeft > 30000 && stage.timeLeft < 40000);
        // The route of the first stage: (150, 300), (150, 150), (300, 150).
        moveTo(p, 150, 300);
        // The first route point moves currentPoint to 1. After the last point, Game.stage is 1,
        // the player is back in state 0 and timedStage is null.
        assertEquals(1, stage.currentPoint);
        moveTo(p, 150, 150);
        moveTo(p, 300, 150);
        assertEquals(1, Game.stage);
        assertEquals(0, p.state);
        assertNull(p.timedStage);
        // The next stage runs out of time: back to the menu, without a dialog after stage 1.
        moveTo(p, 700, 300);
        // A timeLeft of 1 runs out almost at once. After stage 1 this goes straight to state 8
        // with no dialog.
        p.timedStage.timeLeft = 1;
        Harness.awaitState(8, 2000);
    }

    @Test
    public void timeRunningOutInTheFirstStageSaysSo() throws Exception {
        Harness.play(7);
        final PlayerCharacter p = Game.level.player;
        moveTo(p, 700, 700);
        Harness.waitFor(2000, new Harness.Condition() {
            public boolean holds() {
                return p.timedStage != null;
            }
        });
        // In the first stage, the timeout goes to state 17 with nextState 8, so the fire press
        // after 400 ms leads to state 8.
        p.timedStage.timeLeft = 1;
        Harness.awaitState(17, 2000);
        assertEquals(8, Game.nextState);
        Thread.sleep(400);
        Harness.press(Harness.FIRE);
        assertEquals(8, Game.gameState);
    }
}
