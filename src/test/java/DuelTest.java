/*
 * Drives the duel of level 5 through key presses and direct field changes while the game thread
 * runs. Each test starts with Harness.play(5), which reloads the level, so player and opponent are
 * fetched again every time. The tests read fields the game loop keeps changing, so any step that
 * depends on elapsed game time polls a condition through Harness.waitFor, which fails with "timed
 * out" when its limit runs out.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The duel of mode 1. */
public class DuelTest extends Harness {
    @Test
    public void optionCountdownBeamsAndAWonRace() throws Exception {
        Harness.play(5);
        final LevelScene level = Game.level;
        final PlayerCharacter p = level.player;
        final MovingEntity opponent = p.opponent;
        // The round opens in state 35 with four options, a count the opponent holds.
        assertEquals(35, p.state);
        assertEquals(4, opponent.optionCount);
        // DOWN moves the selection from 0 to 1; FIRE then takes it, giving weapon 3, state 16 and
        // a countdown still above 2000 ms.
        Harness.press(Harness.DOWN);
        assertEquals(1, p.selectedIndex);
        Harness.press(Harness.FIRE);
        assertEquals(3, p.weaponId);
        assertEquals(16, p.state);
        assertTrue(level.timer > 2000);
        Harness.waitFor(4000, new Harness.Condition() {
            public boolean holds() {
                // Both must hold at once: the countdown at zero and exactly two active objects of
                // group 65.
                return level.timer == 0 && LevelScene.countActive(65) == 2;
            }
        });
        assertTrue(level.marker != null);
        // Eight presses take about 1.4 s, each held 80 ms with 100 ms after; they must leave the
        // player in state 14 and the opponent exactly 25 below its maximum.
        for (int i = 0; i < 8; i++) {
            Harness.press(Harness.FIRE);
        }
        assertEquals(14, p.state);
        assertEquals(opponent.definition.maxHealth - 25, opponent.health);
        // The opponent recovers, and the option menu comes back for the next race.
        Harness.waitFor(3000, new Harness.Condition() {
            public boolean holds() {
                // Polled every 20 ms, so the wait passes on the first poll that finds the options
                // back.
                return p.state == 35;
            }
        });
    }

    @Test
    public void aRaceLostToTheOpponentCostsThePlayerHealth() throws Exception {
        Harness.play(5);
        final PlayerCharacter p = Game.level.player;
        Harness.press(Harness.FIRE);
        // With no DOWN press the first option is taken, and the test only waits, up to 40 s, for a
        // race the opponent wins.
        Harness.waitFor(40000, new Harness.Condition() {
            public boolean holds() {
                return p.health < 100;
            }
        });
        assertEquals(35, p.state);
    }

    @Test
    public void losingTheLastHealthShowsThePartnerMessageAndReplaysTheRound() throws Exception {
        Harness.play(5);
        final PlayerCharacter p = Game.level.player;
        Harness.press(Harness.FIRE);
        // 200 damage is more than the 100 health the round starts with; afterwards message 620
        // opens, health is back at 100 and the countdown runs again in state 16.
        p.takeDamage((short) 200);
        Harness.waitFor(2000, new Harness.Condition() {
            public boolean holds() {
                return Game.currentMessage != null;
            }
        });
        assertEquals(620, Game.currentMessage.textId);
        assertEquals(100, p.health);
        assertEquals(16, p.state);
        assertTrue(Game.level.timer > 0);
        Harness.press(Harness.FIRE);
        assertEquals(14, Game.gameState);
    }

    @Test
    public void beatingTheOpponentFinishesTheLevel() throws Exception {
        Harness.play(5);
        final PlayerCharacter p = Game.level.player;
        Harness.press(Harness.FIRE);
        Harness.waitFor(4000, new Harness.Condition() {
            public boolean holds() {
                return Game.level.timer == 0;
            }
        });
        // Health is set to 10 so that nine FIRE presses finish the opponent; the level then
        // reaches state 21 with one active object of group 67.
        p.opponent.health = 10;
        for (int i = 0; i < 9; i++) {
            Harness.press(Harness.FIRE);
        }
        Harness.awaitState(21, 2000);
        assertEquals(1, LevelScene.countActive(67));
    }
}
