import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: leaving the MIDlet saves the progress. */
public class ExitTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void destroySaves() throws Exception {
        SaveData.unlockedLevels = 5;
        HarryMidlet.instance.destroyApp(true);
        SaveData.unlockedLevels = 1;
        SaveData.load();
        assertEquals(5, SaveData.unlockedLevels);
    }
}
