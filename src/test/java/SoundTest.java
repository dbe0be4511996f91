import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sounds and music through MMAPI; without an audio device the game goes on. */
public class SoundTest extends Harness {
    @Test
    public void soundAndMusicNeverStopTheGame() throws Exception {
        Harness.play(1);
        // Without an audio device these calls still return, and the game still reaches state 18
        // after death.
        Game.playSound(8);
        Game.playMusic(14);
        Game.stopMusic();
        // The music door changes the music while the player walks on.
        Game.level.player.respawnAt((short) 850, (short) 240, (byte) 0);
        Thread.sleep(300);
        // State 2 shows door 5 has run.
        assertEquals(2, Harness.door(5).state);
        Game.level.player.health = 0;
        Harness.awaitState(18, 2000);
        Thread.sleep(300);
        assertEquals(18, Game.gameState);
    }
}
