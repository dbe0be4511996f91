import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Messages, dialogs and notices over the frozen world; the tips of levels 11 and 12. */
public class MessageTest extends Harness {
    @Test
    public void tipsFreezeTheWorldUntilAKeyClosesThem() throws Exception {
        Harness.play(11);
        // Tip 0 is a message (state 15): the world stands still, only doors run.
        assertEquals(15, Game.gameState);
        assertEquals(109, Game.currentMessage.textId);
        // The countdown of the level start goes on behind the message.
        assertTrue(Game.level.timer > 0);
        Enemy monster = Harness.enemy(0);
        short x = Game.level.player.x;
        Harness.hold(Harness.RIGHT, 300);
        // Holding right under the message did not move the player.
        assertEquals(x, Game.level.player.x);
        Harness.press(Harness.FIRE);
        assertNull(Game.currentMessage);
        assertEquals(14, Game.gameState);
        Harness.skipCountdown();
        // The first step shows tip 1, a dialog (state 17) that returns to play.
        Harness.hold(Harness.RIGHT, 200);
        assertEquals(17, Game.gameState);
        assertEquals(14, Game.nextState);
        // The dialog is given 350 ms before fire.
        Thread.sleep(350);
        Harness.press(Harness.FIRE);
        assertEquals(14, Game.gameState);
        // Each tip shows once per level.
        Harness.hold(Harness.RIGHT, 200);
        assertEquals(14, Game.gameState);
        // The steps did not harm the monster.
        assertTrue(monster.health > 0);
    }

    @Test
    public void aNoticeGoesByItselfWithoutStoppingTheGame() throws Exception {
        Harness.play(1);
        // At 960,240 on level 1 a notice shows.
        Game.level.player.respawnAt((short) 960, (short) 240, (byte) 0);
        Thread.sleep(300);
        // Still play, state 14, not the message state 15.
        assertEquals(14, Game.gameState);
        Harness.waitFor(3000, new Harness.Condition() {
            public boolean holds() {
                return Harness.door(6).state == 2;
            }
        });
        short x = Game.level.player.x;
        Harness.hold(Harness.RIGHT, 300);
        // The player still moves: the notice did not freeze the world.
        assertTrue(Game.level.player.x > x);
    }
}
