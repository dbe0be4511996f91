/*
 * Checks the started MIDlet. Exactly one thread runs Game.run, the menu draws its title and moves
 * its cursor, and a MIDlet pause and resume still leave a single loop thread. In play, the pause
 * key holds the player still until fire resumes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Iterator;
import java.util.Map;

import org.junit.Test;

/** The MIDlet starts, runs one game loop and draws the menu; pause and resume. */
public class StartTest extends Harness {
    /**
     * Counts live threads that have Game.run anywhere on their stack. The break counts each thread
     * once, so a resume that started a second loop gives 2.
     */
    static int gameThreads() {
        int n = 0;
        for (Iterator it = Thread.getAllStackTraces().entrySet().iterator(); it.hasNext(); ) {
            StackTraceElement[] stack = (StackTraceElement[]) ((Map.Entry) it.next()).getValue();
            for (int i = 0; i < stack.length; i++) {
                if (stack[i].getClassName().equals("Game") && stack[i].getMethodName().equals("run")) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    @Test
    public void oneLoopDrawsTheMenuAndSurvivesAPause() throws Exception {
        assertEquals(8, Game.gameState);
        assertEquals(1, gameThreads());
        // The title is white text on black; the cursor marks the first entry.
        int white = 0;
        for (int x = 0; x < 240; x++) {
            for (int y = 20; y < 40; y++) {
                white += Harness.pixel(x, y) == 0xFFFFFF ? 1 : 0;
            }
        }
        assertTrue(white > 20);
        // The pixel at (120, 66) must change after DOWN, showing the cursor left the first entry.
        int before = Harness.pixel(120, 66);
        Harness.press(Harness.DOWN);
        Thread.sleep(200);
        assertNotEquals(before, Harness.pixel(120, 66));

        HarryMidlet.instance.pauseApp();
        HarryMidlet.instance.startApp();
        Thread.sleep(300);
        assertEquals(1, gameThreads());
        // In play, # pauses (state 16) and 5 resumes.
        Harness.play(1);
        Harness.closeMessages();
        Harness.press(Harness.PAUSE);
        assertEquals(16, Game.gameState);
        // While paused, holding RIGHT for 400 ms must leave x unchanged.
        short x = Game.level.player.x;
        Harness.hold(Harness.RIGHT, 400);
        assertEquals(x, Game.level.player.x);
        Harness.press(Harness.FIRE);
        assertEquals(14, Game.gameState);
    }
}
