import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;

/**
 * Starts HarryMidlet once per test JVM in headless MicroEmulator, with the MIDlet's classes as the
 * test's classes, and plays it through the canvas's key methods.
 */
public class Harness {
    /**
     * Key codes as the canvas gets them: negative for the arrows, character codes for the keypad
     * ('5', '1', '0', '#').
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = 53, HOOK = 49, SKIP = 48, PAUSE = 35;
    static Game game;

    interface Condition {
        boolean holds();
    }

    @BeforeClass
    public static synchronized void start() throws Exception {
        // One emulator per JVM: later test classes reuse the first start.
        if (game != null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            // The emulator's main does not return while it runs, so it gets its own thread; as a
            // daemon it lets the JVM exit.
            public void run() {
                // --usesystemclassloader shares the test's classes, so tests read the MIDlet's
                // statics; --rms memory keeps saves in memory.
                org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory",
                    "--resizableDevice", "240", "320", "HarryMidlet"});
            }
        });
        t.setDaemon(true);
        t.start();
        waitFor(30000, new Condition() {
            public boolean holds() {
                // State 8 is the menu; 30 s allows for the emulator's start.
                return HarryMidlet.gameCanvas != null && Game.gameState == 8;
            }
        });
        game = HarryMidlet.gameCanvas;
        Thread.sleep(300);
    }

    /** Waits for state s, closing the messages on the way. */
    static void waitState(final int s) throws InterruptedException {
        waitFor(5000, new Condition() {
            public boolean holds() {
                // Closing messages from inside the condition keeps the wait from stalling on one.
                closeMessagesQuietly();
                return Game.gameState == s;
            }
        });
    }

    static void awaitState(final int s, long ms) throws InterruptedException {
        waitFor(ms, new Condition() {
            public boolean holds() {
                return Game.gameState == s;
            }
        });
    }

    static void waitFor(long ms, Condition c) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            // Fails the test instead of hanging once ms run out.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void press(int key) throws InterruptedException {
        // 80 ms held is long enough for the game loop to see the key.
        hold(key, 80);
    }

    static void hold(int key, int ms) throws InterruptedException {
        game.keyPressed(key);
        Thread.sleep(ms);
        game.keyReleased(key);
        // The 100 ms after release lets the game act before the next press.
        Thread.sleep(100);
    }

    /** Closes messages and dialogs until none is open. */
    static void closeMessages() throws InterruptedException {
        // State 17 is a dialog, which can be open with no current message.
        while (Game.currentMessage != null || Game.gameState == 17) {
            press(FIRE);
            Thread.sleep(250);
        }
        skipCountdown();
    }

    /** Fire skips the countdown of a level start. */
    static void skipCountdown() throws InterruptedException {
        // Mode 1 is left alone: its countdown is part of the duel.
        if (Game.level.mode != 1 && Game.gameState == 14 && Game.level.timer > 0) {
            press(FIRE);
        }
    }

    /** Closes an open message from a wait condition. */
    static void closeMessagesQuietly() {
        if (Game.currentMessage != null) {
            // Pressed and released without sleeping, since this runs inside waitFor's polling.
            game.keyPressed(FIRE);
            game.keyReleased(FIRE);
        }
    }

    /** Waits for the level clock to run a second on, closing messages: the game loop goes on. */
    static void levelClockRuns() throws InterruptedException {
        final int time = Game.level.stats[0];
        waitFor(3000, new Condition() {
            public boolean holds() {
                closeMessagesQuietly();
                // stats[0] counts milliseconds: 1000 more is a second.
                return Game.level.stats[0] > time + 1000;
            }
        });
    }

    /** Brings the game to a state where its loop only waits for keys. */
    static void quiet() throws InterruptedException {
        for (int i = 0; Game.gameState == 14 || Game.gameState == 15 || Game.gameState == 17; i++) {
            // Twenty presses without leaving play, message or dialog fail the test.
            assertTrue("the game does not answer", i < 20);
            // Pause leaves play; fire closes messages and dialogs.
            press(Game.gameState == 14 ? PAUSE : FIRE);
        }
    }

    static void menu() throws InterruptedException {
        quiet();
        Game.prepareMenu();
        Game.setState(8);
    }

    /** Starts a level the way the menu does. */
    static void play(int level) throws InterruptedException {
        quiet();
        Game.levelIndex = level;
        Game.loadMode = 18;
        Game.setState(3);
        waitFor(5000, new Condition() {
            public boolean holds() {
                // State 3 lasts while the level loads.
                return Game.gameState != 3;
            }
        });
        skipCountdown();
        Thread.sleep(200);
    }

    static Enemy enemy(int i) {
        // Row 1 of objects holds the enemies, type 1.
        return (Enemy) Game.level.objects[1][i];
    }

    static Door door(int i) {
        // Row 5 holds the doors, type 5.
        return (Door) Game.level.objects[5][i];
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        // Reads the back image the game draws into.
        Game.backImage.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }
}
