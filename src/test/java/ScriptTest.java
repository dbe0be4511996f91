/*
 * Drives whole levels through the harness and checks door scripts and the actors they use. The
 * scripts covered are a camera shot with a message, a teleport, a hook flight with its skip key, a
 * hook-only area, a crate carried and broken, turning in a timed battle, a guard taking a pickup
 * and patrolling, and decals and crate damage. Each test starts a level with Harness.play, then
 * polls conditions with waitFor while closing messages so scripts can go on. It asserts on door
 * states, the player and Game's shared fields. Door state 2 is awaited once a script is done, and
 * state 1 is seen while the hook flight plays.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Door scripts; the enemies and objects they and the AI use. */
public class ScriptTest extends Harness {
    @Test
    public void cameraShotWithMessageThenTeleportWithFade() throws Exception {
        // Level 0 opens with message 600 while the camera sits at (340, 150) and the player is
        // disabled.
        Harness.play(0);
        final LevelScene level = Game.level;
        waitFor(5000, new Harness.Condition() {
            public boolean holds() {
                return Game.currentMessage != null;
            }
        });
        assertEquals(600, Game.currentMessage.textId);
        assertEquals(340, level.viewport.x);
        assertEquals(150, level.viewport.y);
        assertTrue(level.player.isDisabled);
        // Closing the message lets the script run to its end.
        Harness.closeMessages();
        waitFor(3000, new Harness.Condition() {
            public boolean holds() {
                return Harness.door(0).state == 2;
            }
        });
        assertFalse(level.player.isDisabled);
        // Once the script ends, the player is enabled again and the camera's x is the player's x
        // minus 120.
        assertEquals(level.player.x - 120, level.viewport.x);

        // In level 1, walking right from (1040, 240) has to reach x 1250 within 3 seconds. The key
        // is released afterwards.
        Harness.play(1);
        final PlayerCharacter p = Game.level.player;
        p.respawnAt((short) 1040, (short) 240, (byte) 0);
        Harness.game.keyPressed(Harness.RIGHT);
        waitFor(3000, new Harness.Condition() {
            public boolean holds() {
                return p.x >= 1250;
            }
        });
        Harness.game.keyReleased(Harness.RIGHT);
    }

    @Test
    public void hookFlightRunsAndTheSkipKeyEndsIt() throws Exception {
        // Door 0's opening script has to finish first. closeMessagesQuietly inside the condition
        // dismisses each message as it appears.
        Harness.play(0);
        waitFor(6000, new Harness.Condition() {
            public boolean holds() {
                Harness.closeMessagesQuietly();
                return Harness.door(0).state == 2;
            }
        });
        final PlayerCharacter p = Game.level.player;
        // Standing at (800, 120) sets door 2 running, which disables the player and sets
        // borderHeight to 12.
        p.respawnAt((short) 800, (short) 120, (byte) 0);
        waitFor(2000, new Harness.Condition() {
            public boolean holds() {
                return Harness.door(2).state == 1;
            }
        });
        assertTrue(p.isDisabled);
        assertEquals(12, Game.level.borderHeight);
        // The skip key ends the flight at once. The player lands at (880, 240), the door reaches
        // state 2, borderHeight returns to 0 and the player is enabled again.
        Harness.press(Harness.SKIP);
        assertEquals(880, p.x);
        assertEquals(240, p.y);
        assertEquals(2, Harness.door(2).state);
        assertEquals(0, Game.level.borderHeight);
        assertFalse(p.isDisabled);
    }

    @Test
    public void theThrownHookIsSteeredIntoAnAreaOnlyItTriggers() throws Exception {
        Harness.play(1);
        final PlayerCharacter p = Game.level.player;
        // The player stands at (1180, 240) facing 2. The hook key then puts it in state 25 with
        // isThrowing set.
        p.respawnAt((short) 1180, (short) 240, (byte) 2);
        Thread.sleep(200);
        Harness.press(Harness.HOOK);
        assertEquals(25, p.state);
        assertTrue(p.isThrowing);
        // Holding up steers the hook until message 623 appears. The player's y stays 240 while the
        // hook's y is above 100.
        Harness.game.keyPressed(Harness.UP);
        waitFor(3000, new Harness.Condition() {
            public boolean holds() {
                return Game.currentMessage != null;
            }
        });
        Harness.game.keyReleased(Harness.UP);
        assertEquals(623, Game.currentMessage.textId);
        assertEquals(240, p.y);
        assertTrue(p.grapple.y < 100);
        Harness.closeMessages();
        // After the second hook press, the test waits for state 0 and then expects isThrowing to
        // be cleared.
        Harness.press(Harness.HOOK);
        waitFor(3000, new Harness.Condition() {
            public boolean holds() {
                return p.state == 0;
            }
        });
        assertFalse(p.isThrowing);
    }

    @Test
    public void theHookCarriesACrateOverAndBreaksIt() throws Exception {
        Harness.play(1);
        Game.level.player.respawnAt((short) 1490, (short) 240, (byte) 0);
        // objects[4][0] is taken as the crate. The loop closes messages for up to 30 tries of 300
        // ms each until door 9 reaches state 2.
        final Breakable crate = (Breakable) Game.level.objects[4][0];
        for (int i = 0; i < 30 && Harness.door(9).state != 2; i++) {
            Harness.closeMessages();
            Thread.sleep(300);
        }
        assertEquals(2, Harness.door(9).state);
        assertEquals(1, crate.state);
        assertEquals(1, LevelScene.countActive(67));
    }

    @Test
    public void theTimedBattleTurnsThePlayerFromWhereItStandsToTheCrate() throws Exception {
        // Level 8 holds the timed battle. The wait allows 20 seconds for the player to reach state
        // 3, and it must then face 0.
        Harness.play(8);
        Harness.closeMessages();
        final PlayerCharacter p = Game.level.player;
        // The crate at (880, 150) is right of the player, and above the door at (800, 400).
        p.respawnAt((short) 800, (short) 150, (byte) 0);
        waitFor(20000, new Harness.Condition() {
            public boolean holds() {
                Harness.closeMessagesQuietly();
                return p.state == 3;
            }
        });
        assertEquals(0, p.facing);
    }

    @Test
    public void aGuardTakesAPickupThatLiesWhereItPullsPickupsTo() throws Exception {
        Harness.play(0);
        Harness.closeMessages();
        Game.level.player.respawnAt((short) 100, (short) 100, (byte) 0);
        Enemy guard = Harness.enemy(0);
        // The guard stands in the grass; the pickup is 18 above it, where it would pull it to.
        guard.state = 6;
        guard.x = 216;
        guard.y = 436;
        guard.worldX = 216 << 6;
        guard.worldY = 436 << 6;
        // The pickup at (216, 418) lies 18 above the guard. After the level clock runs, it must no
        // longer be targetable.
        Actor pickup = Game.placePickup(216, 418);
        Harness.levelClockRuns();
        assertFalse(pickup.targetable);
    }

    @Test
    public void guardFollowsItsPathWithWaypointTimingThenShootsThePlayer() throws Exception {
        Harness.play(0);
        final Enemy guard = Harness.enemy(0);
        // Point 1 of the path is (700, 200); the timing asset turns it to face 3 and waits 400 ms.
        waitFor(15000, new Harness.Condition() {
            public boolean holds() {
                Harness.closeMessagesQuietly();
                return guard.x == 700 && guard.y == 200;
            }
        });
        assertEquals(3, guard.facing);
        Thread.sleep(100);
        assertEquals(700, guard.x);
        waitFor(3000, new Harness.Condition() {
            public boolean holds() {
                return guard.y > 200;
            }
        });
        // Once the guard moves down again, the player is placed 60 below it facing 2. The wait
        // ends when countActive(64) is above 0.
        Game.level.player.respawnAt((short) guard.x, (short) (guard.y + 60), (byte) 2);
        waitFor(8000, new Harness.Condition() {
            public boolean holds() {
                return LevelScene.countActive(64) > 0;
            }
        });
    }

    @Test
    public void decalsAddUpAndShotCratesBreakIntoPickups() throws Exception {
        Harness.play(0);
        LevelScene level = Game.level;
        // The grass decal at (200, 400) has pixel value 2, which loads as 14.
        assertEquals(14, level.sumDamage(205, 405));
        assertEquals(0, level.sumDamage(150, 405));
        Harness.closeMessages();
        Breakable crate = (Breakable) level.objects[4][0];
        // A damage of 100 breaks the crate: after 300 ms its state is 1 and countActive(67) is 1.
        crate.takeDamage((short) 100);
        Thread.sleep(300);
        assertEquals(1, crate.state);
        assertEquals(1, LevelScene.countActive(67));
    }
}
