/*
 * Covers modes 2 and 5 and levels 16, 10 and 18. The single game instance keeps SaveData and Game
 * statics across tests, so each test sets the ones it depends on before a level loads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Modes 2 and 5, and the special levels 16, 17 and 18. */
public class ModesTest extends Harness {
    @Test
    public void modeTwoShootsAmmoAndShowsTheRadarAndTheStageTimer() throws Exception {
        // Set before loading; play then expects the radar on and 12 rounds.
        SaveData.unlockFlags[0] = 1;
        Harness.play(2);
        PlayerCharacter p = Game.level.player;
        assertTrue(p.radarEnabled);
        assertEquals(12, p.ammo);
        Harness.press(Harness.FIRE);
        Thread.sleep(400);
        // One FIRE press spends one round; 400 ms lets the loop fire it.
        assertEquals(11, p.ammo);
        // Facing 3 is down; after this move the player must be in state 29 with timed-stage status
        // 0.
        p.respawnAt((short) 400, (short) 400, (byte) 3);
        Thread.sleep(300);
        Harness.closeMessages();
        assertEquals(29, p.state);
        assertEquals(0, p.timedStage.status);
    }

    @Test
    public void inModeFiveDeathEndsTheLevelAndLevelSixteenScoresKills() throws Exception {
        Harness.play(16);
        // With 4 in stats[7], death in this mode ends in state 21 with a score of 800.
        Game.level.stats[7] = 4;
        Game.level.player.health = 0;
        waitState(21);
        assertEquals(800, Game.level.stats[1]);
    }

    @Test
    public void inModeFiveTheThirdKillRaisesTheStageAndRalliesMonsters() throws Exception {
        // Level 10 keeps the totals when it loads; started from the menu, they start at zero.
        Game.level.stats[0] = 60000;
        // With progress cleared, the second menu entry starts level 10; stats[0] was set to 60000
        // first, so the lower time shows that the load reset it.
        SaveData.unlockedLevels = 1;
        SaveData.snapshotLevel = -1;
        Game.lastLevel = -1;
        Harness.menu();
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.awaitState(14, 5000);
        Harness.skipCountdown();
        Thread.sleep(200);
        LevelScene level = Game.level;
        assertEquals(10, Game.levelIndex);
        assertTrue(level.stats[0] < 60000);
        assertEquals(5, level.phase);
        // Three kills, 900 ms apart, must raise the stage to 2 and leave at least two targets.
        for (int i = 0; i < 3; i++) {
            Harness.enemy(i).takeDamage((short) 100);
            Thread.sleep(900);
        }
        assertEquals(2, level.stage);
        assertTrue(level.targetCount >= 2);
    }

    @Test
    public void theRunOfLevelEighteenGoesThroughTheOpponentsAndAddsUpTime() throws Exception {
        // totalTime starts at zero, so the positive total afterwards comes from this run only.
        Game.specialEnemyType = 2;
        Game.totalTime = 0;
        Harness.play(18);
        assertEquals(2, Game.level.player.opponent.definition.kind);
        Game.level.player.opponent.takeDamage((short) 100);
        waitState(21);
        // After the win the game is suspended with levelId -1; FIRE after 600 ms loads opponent
        // kind 3 and clears suspended.
        assertTrue(Game.suspended);
        assertEquals(-1, Game.levelId);
        assertTrue(Game.totalTime > 0);
        Thread.sleep(600);
        Harness.press(Harness.FIRE);
        Harness.awaitState(14, 5000);
        assertEquals(3, Game.level.player.opponent.definition.kind);
        assertFalse(Game.suspended);
    }
}
