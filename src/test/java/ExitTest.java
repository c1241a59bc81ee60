/*
 * Opens main-menu row 43 into menu 6 twice. Row 16 leads back to the main menu with row 43 still
 * selected, and row 15 ends the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

import org.microemu.MIDletBridge;

/** J18: EXIT, confirmed with YES, ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitWithYesEndsTheMidlet() throws Exception {
        Phone.toMainMenu();
        Phone.choose(43);
        Phone.waitMenu(6);
        Phone.choose(16);
        Phone.waitMenu(2);
        assertEquals("NO goes back", 43, Phone.selectedRow());
        Phone.key(Phone.FIRE);
        Phone.waitMenu(6);
        Phone.choose(15);
        // The emulator's current MIDlet moving away from the one started shows the MIDlet has
        // ended.
        Phone.waitFor("the end of the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 5000);
        assertNotSame(Phone.midlet, MIDletBridge.getCurrentMIDlet());
        assertEquals("the frame loop stops", 0, Phone.intField("runFlags"));
    }
}
