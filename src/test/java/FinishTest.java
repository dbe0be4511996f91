/*
 * Drives level ends by moving the player with respawnAt onto a point the test expects to finish
 * the level. waitState then polls for state 21, closing any message on the way.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Finishing shows the results, keeps the high score, unlocks the next level; parts continue. */
public class FinishTest extends Harness {
    @Test
    public void theExitShowsResultsKeepsTheScoreAndUnlocks() throws Exception {
        SaveData.unlockedLevels = 1;
        Harness.play(6);
        // With unlockedLevels set to 1 beforehand, the expected 8 comes from finishing level 6
        // alone.
        Game.level.player.respawnAt((short) 750, (short) 400, (byte) 0);
        waitState(21);
        int score = Game.level.stats[1];
        assertTrue(score > 0);
        assertEquals(score, SaveData.highScores[6]);
        assertEquals(8, SaveData.unlockedLevels);
        assertEquals(6, Game.lastLevel);
        Thread.sleep(600);
        Harness.press(Harness.FIRE);
        waitState(8);
    }

    @Test
    public void levelFourGoesOnToNineWhichEndsAsFour() throws Exception {
        Harness.play(4);
        // After a retry from the start, part 9 still goes on with the level's totals.
        Game.level.player.health = 0;
        // Health 0 fails the level in state 18; the test waits 1100 ms before FIRE retries it.
        Harness.awaitState(18, 2000);
        Thread.sleep(1100);
        Harness.press(Harness.FIRE);
        Harness.awaitState(14, 5000);
        Harness.levelClockRuns();
        int time = Game.level.stats[0];
        Game.level.player.respawnAt((short) 600, (short) 600, (byte) 0);
        Harness.waitFor(5000, new Harness.Condition() {
            public boolean holds() {
                return Game.levelIndex == 9 && Game.gameState == 14;
            }
        });
        // Time in part 9 is not below the time reached in part 4, so the totals carry over.
        assertTrue(Game.level.stats[0] >= time);
        Game.level.player.respawnAt((short) 600, (short) 600, (byte) 0);
        waitState(21);
        // Finishing part 9 reports level index 4.
        assertEquals(4, Game.levelIndex);
    }
}
