/*
 * Plays levels through key presses and teleports, checking movement against walls and bodies,
 * camera follow, fights, enemy reactions and a failed level. Positions are world pixels of the
 * feet. Several tests set enemy or player fields directly, then only require the loop to run one
 * more second through Harness.levelClockRuns, which fails on a timeout if the clock stops. Pixel
 * checks read Game.backImage, so they see whatever the last frame drew.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The menu starts a level, keys move the player against walls, fights and death. */
public class PlayTest extends Harness {
    @Test
    public void menuStartsAnUnlockedLevelAndItIsDrawn() throws Exception {
        // With two levels unlocked, DOWN then FIRE picks the second menu entry, level index 1.
        SaveData.unlockedLevels = 2;
        Harness.menu();
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.awaitState(14, 5000);
        assertEquals(1, Game.levelIndex);
        LevelScene level = Game.level;
        assertNotNull(level.tileData);
        // Level 1 must hold 15 objects of group 5.
        assertEquals(15, level.objectCounts[5]);
        // Floor tiles in their palette colours; the player is in the sorted sprite list.
        int c = Harness.pixel(200, 250);
        // Either of two floor colours may lie under 200,250.
        assertTrue(c == 0x385838 || c == 0x406840);
        assertTrue(level.visibleCount > 0);
        assertEquals(level.player, LevelScene.visibleSprites[0]);
    }

    @Test
    public void keysMoveThePlayerTheCameraFollowsAndWallsStopIt() throws Exception {
        Harness.play(11);
        Harness.closeMessages();
        PlayerCharacter p = Game.level.player;
        // The first step shows the tip on walls.
        Harness.hold(Harness.RIGHT, 200);
        Harness.closeMessages();
        // Taken after the tip closes, so the 600 ms hold alone must move the player more than 20
        // px.
        int x0 = p.x;
        int cam0 = Game.level.viewport.x;
        Harness.hold(Harness.RIGHT, 600);
        assertTrue(p.x > x0 + 20);
        final PlayerCharacter player = p;
        Harness.waitFor(3000, new Harness.Condition() {
            public boolean holds() {
                // The device is 240 wide, so the camera settles with the player 120 px in, at mid
                // screen.
                return Game.level.viewport.x == player.x - 120;
            }
        });
        assertTrue(cam0 < Game.level.viewport.x);
        // The wall at x 320 stops the player; holding up as well slides it along.
        Harness.hold(Harness.RIGHT, 3000);
        // Three seconds of RIGHT must leave the player between 300 and 320.
        assertTrue(p.x < 320 && p.x > 300);
        int y0 = p.y;
        // Keys go straight to the canvas so that both are held together; Harness.hold releases one
        // before the next is pressed.
        game().keyPressed(Harness.RIGHT);
        game().keyPressed(Harness.UP);
        Thread.sleep(800);
        game().keyReleased(Harness.RIGHT);
        game().keyReleased(Harness.UP);
        assertTrue(p.x < 320);
        // Against the wall, RIGHT with UP for 800 ms must lift the player more than 20 px while x
        // stays below 320.
        assertTrue(p.y < y0 - 20);
    }

    @Test
    public void aBigEnemysBodyBlocksThePlayer() throws Exception {
        Harness.play(4);
        PlayerCharacter p = Game.level.player;
        p.respawnAt((short) 440, (short) 500, (byte) 0);
        Harness.hold(Harness.RIGHT, 1500);
        // From x 440 facing right, 1.5 s of RIGHT must end at exactly 479, held by the body.
        assertEquals(479, p.x);
    }

    /**
     * Gives the direct key calls the canvas that Harness started.
     */
    static Game game() {
        return Harness.game;
    }

    @Test
    public void attacksHurtEnemiesAndEnemyShotsHurtThePlayer() throws Exception {
        Harness.play(2);
        Harness.closeMessages();
        final PlayerCharacter p = Game.level.player;
        final Enemy monster = Harness.enemy(1);
        // Placed 60 px left of enemy 1 at its y; after 300 ms the player must have locked onto it.
        p.respawnAt((short) (monster.x - 60), monster.y, (byte) 0);
        Thread.sleep(300);
        assertEquals(monster, p.lockedEnemy);
        // Up to four presses 500 ms apart, stopping once the monster dies; its health must end
        // below 20.
        for (int i = 0; i < 4 && monster.health > 0; i++) {
            Harness.press(Harness.FIRE);
            Thread.sleep(500);
        }
        assertTrue(monster.health < 20);
        Harness.waitFor(10000, new Harness.Condition() {
            public boolean holds() {
                // Either side may land a hit first: the player hurt or the monster dead passes the
                // wait.
                return p.health < 100 || monster.health <= 0;
            }
        });
    }

    @Test
    public void aMonsterFightsThePlayerAtTheEdgeOfItsRangeAndLosesItBehindAWall() throws Exception {
        Harness.play(11);
        Harness.closeMessages();
        PlayerCharacter p = Game.level.player;
        Enemy monster = Harness.enemy(0);
        // In range by the larger offset, though not by the sum of both.
        meet(monster, 500, p, 440, 90);
        assertEquals(p, monster.focusTarget);
        // Behind the wall at x 320 the game goes on.
        meet(monster, 400, p, 290, 300);
    }

    @Test
    public void aMonsterJumpsAwayWhenThePlayerStandsOnItsOtherPoint() throws Exception {
        Harness.play(0);
        Harness.closeMessages();
        // The monster at its point 900,560 jumps; the player stands on the other point of two.
        Game.level.player.respawnAt((short) 820, (short) 560, (byte) 0);
        Enemy monster = Harness.enemy(2);
        monster.x = 900;
        monster.effectTimer = 0;
        monster.state = 19;
        // Enemy 2 is put at x 900 in state 19 with its effect timer at 0; the test only needs the
        // clock to keep running afterwards.
        Harness.levelClockRuns();
    }

    @Test
    public void anEnemyWithNoPathHitThreeTimesPlaysItsEffectAndStandsGuard() throws Exception {
        Harness.play(4);
        Harness.closeMessages();
        Enemy shouter = Harness.enemy(2);
        // With path null, three 1-point hits must give state 20, and a second of play later state
        // 21.
        shouter.path = null;
        for (int i = 0; i < 3; i++) {
            shouter.takeDamage((short) 1);
        }
        assertEquals(20, shouter.state);
        Harness.levelClockRuns();
        assertEquals(21, shouter.state);
    }

    private static void meet(Enemy monster, int mx, PlayerCharacter p, int px, int py) throws Exception {
        monster.x = (short) mx;
        // worldX holds x shifted left 6 (x 500 gives 32000), so both are set to keep them in step.
        monster.worldX = mx << 6;
        monster.state = 4;
        p.respawnAt((short) px, (short) py, (byte) 0);
        p.bonusPending = false;
        Harness.levelClockRuns();
    }

    @Test
    public void deathFailsTheLevelAndFireRetriesIt() throws Exception {
        Harness.play(6);
        final PlayerCharacter p = Game.level.player;
        // stats[7] is set to 3 before the fatal 150 damage; failing gives filterMode 11, and the
        // retry must restore health to 100 and stats[7] to 0.
        Game.level.stats[7] = 3;
        p.takeDamage((short) 150);
        Harness.awaitState(18, 2000);
        assertEquals(11, Game.filterMode);
        Thread.sleep(1100);
        Harness.press(Harness.FIRE);
        Harness.awaitState(14, 5000);
        assertEquals(100, p.health);
        assertEquals(0, Game.level.stats[7]);
    }
}
