/*
 * Checks that destroyApp stores SaveData: a value set before it must come back from load after
 * being overwritten.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Leaving the MIDlet saves the progress. */
public class ExitTest extends Harness {
    @Test
    public void destroySaves() throws Exception {
        SaveData.unlockedLevels = 5;
        HarryMidlet.instance.destroyApp(true);
        SaveData.unlockedLevels = 1;
        SaveData.load();
        assertEquals(5, SaveData.unlockedLevels);
    }
}
