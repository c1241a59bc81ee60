/*
 * Starts the emulator at 360x640 and samples the loading screen while appState stays 10. It then
 * checks the fields that loading leaves set once it has reached state 50 with menu 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: start-up runs every loading step and ends on the sound question. */
public class LoadingTest {
    @Test
    public void loadingEndsOnTheSoundQuestion() throws Exception {
        Phone.start(360, 640);
        Phone.waitState(10);
        int bar = 0;
        // A single sample could catch the bar empty, so the loop keeps the highest lit count seen
        // in the bottom 20-pixel strip for as long as loading lasts.
        while (Phone.intField("appState") == 10) {
            bar = Math.max(bar, Phone.lit(Phone.screen(), 0, 620, 360, 20));
        }
        assertTrue("the loading bar", bar > 100);
        assertEquals(50, Phone.intField("appState"));
        assertEquals(1, Phone.intField("currentMenu"));
        // loadStep past lastStep shows the loader went through its last step.
        assertTrue(Phone.intField("loadStep") > Phone.intField("lastStep"));
        assertTrue("the sound loop runs", Phone.flag("loaderStarted") && Phone.flag("loopRunning"));
        assertTrue("the text table is loaded", Phone.flag("textsLoaded"));
        assertTrue("the dialog panel", Phone.count(Phone.screen(), 0x55AA55) > 1000);
    }
}
