import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Progress in the record store, and the checkpoint of door action 5. */
public class SaveTest extends Harness {
    @Test
    public void unlockAndHighScoreOfAFinishedLevelAreReadBack() throws Exception {
        // Only the first level is unlocked, so finishing it has to raise the count to 2.
        SaveData.unlockedLevels = 1;
        Harness.play(0);
        // Placed at (900, 590), the player finishes level 0; the test waits for state 21, then
        // gives it time before the key.
        Game.level.player.respawnAt((short) 900, (short) 590, (byte) 0);
        Harness.waitState(21);
        Thread.sleep(600);
        // Leaving the results saves.
        Harness.press(Harness.FIRE);
        int score = SaveData.highScores[0];
        assertTrue(score > 0);
        // The in-memory values are cleared, so load() can only get them back from the record
        // store.
        SaveData.unlockedLevels = 1;
        SaveData.highScores[0] = 0;
        SaveData.load();
        assertEquals(2, SaveData.unlockedLevels);
        assertEquals(score, SaveData.highScores[0]);
    }

    @Test
    public void aCapturedCheckpointIsWhereARetryAndAContinueStart() throws Exception {
        Harness.play(0);
        final PlayerCharacter p = Game.level.player;
        Harness.waitFor(6000, new Harness.Condition() {
            public boolean holds() {
                Harness.closeMessagesQuietly();
                return Harness.door(0).state == 2;
            }
        });
        p.respawnAt((short) 470, (short) 320, (byte) 0);
        Thread.sleep(300);
        assertEquals(0, SaveData.snapshotLevel);
        Enemy guard = Harness.enemy(0);
        // The guard's x as held in the checkpoint snapshot.
        int guardX = SaveData.enemies[0];
        p.respawnAt((short) 200, (short) 200, (byte) 0);
        // Health 0 kills the player; after state 18, FIRE retries, which is load mode 3.
        p.health = 0;
        Harness.awaitState(18, 2000);
        Thread.sleep(1100);
        Harness.press(Harness.FIRE);
        Harness.awaitState(14, 5000);
        assertEquals(3, Game.loadMode);
        assertEquals(470, p.x);
        assertEquals(2, Harness.door(1).state);
        // The level time goes on from the checkpoint's, and the guard stands where it was caught.
        assertTrue(Game.level.stats[0] >= LevelScene.savedStats[0] && LevelScene.savedStats[0] > 0);
        assertTrue(Math.abs(guard.x - guardX) < 30);
        // Continue from the menu (load mode 8) also puts the enemies where they were; a guard caught
        // striking looks for its target again, and the game goes on.
        SaveData.enemies[2] = 12;
        // The snapshot is written, then dropped in memory, so the continue has to come from the
        // store.
        SaveData.saveToStore();
        SaveData.snapshotLevel = -1;
        SaveData.load();
        Harness.menu();
        Harness.press(Harness.FIRE);
        Harness.awaitState(14, 5000);
        assertEquals(0, Game.levelIndex);
        assertEquals(470, p.x);
        assertEquals(4, guard.savedState);
        assertTrue(Math.abs(guard.x - guardX) < 30);
        Harness.levelClockRuns();
    }
}
