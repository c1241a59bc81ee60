import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J16: a failed save shows the error screen, and the fire key dismisses it. */
public class SaveErrorTest {
    @Test
    public void failedSaveShowsTheErrorScreen() throws Exception {
        Phone.toSoundQuestion();
        // the phone loses the record that every save overwrites
        RecordStore store = RecordStore.openRecordStore("ProjectNameRMS", false);
        store.deleteRecord(1);
        store.closeRecordStore();
        Phone.key(Phone.FIRE);
        Phone.waitFor("the error", () -> Phone.intField("errorState") != 0, 3000);
        assertTrue(Phone.flag("saveFailed"));
        int frame = Phone.intField("appState");
        assertTrue("the error screen", Phone.lit(Phone.screen(), 0, 0, 360, 40) > 20);
        Phone.sleep(500);
        assertEquals("the game waits", frame, Phone.intField("appState"));
        Phone.key(Phone.FIRE);
        assertEquals(0, Phone.intField("errorState"));
        Phone.waitState(40);
    }
}
