/*
 * Opens menu 3 from main-menu row 18 and changes its three rows. Sound is changed with LEFT and
 * RIGHT, along with the text id its row shows. Vibration toggles with FIRE, and controlMode steps
 * with RIGHT and FIRE.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J11: the options menu switches the sound, the vibration and the control mode. */
public class OptionsTest {
    @Test
    public void optionsChangeSoundVibrationAndControls() throws Exception {
        Phone.toMainMenu();
        Phone.choose(18);
        Phone.waitMenu(3);
        assertEquals(24, Phone.selectedRow());
        Phone.key(Phone.RIGHT);
        assertEquals("sound on", 2, Phone.intField("soundMode"));
        assertEquals("the row shows ON", 34, Phone.intField("soundModeTextId"));
        // LEFT from 2 lands on 0, not 1, and the row's text id goes from 34 back to 35.
        Phone.key(Phone.LEFT);
        assertEquals(0, Phone.intField("soundMode"));
        assertEquals(35, Phone.intField("soundModeTextId"));
        Phone.select(25);
        boolean vibration = Phone.flag("vibrationEnabled");
        Phone.key(Phone.FIRE);
        assertEquals(!vibration, Phone.flag("vibrationEnabled"));
        Phone.select(97);
        // Selecting row 97 alone changes nothing, so controlMode still holds 1 here.
        assertEquals(1, Phone.intField("controlMode"));
        Phone.key(Phone.RIGHT);
        assertEquals(2, Phone.intField("controlMode"));
        Phone.key(Phone.FIRE);
        // Trace: 1 goes RIGHT to 2, and FIRE steps past the end back to 0.
        assertEquals("wraps", 0, Phone.intField("controlMode"));
    }
}
