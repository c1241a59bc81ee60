import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/** J9: in play, '*' switches the sound mode and '#' the vibration, and the HUD icons follow. */
public class QuickKeysTest {
    @Test
    public void starAndPoundSwitchSoundAndVibration() throws Exception {
        Phone.startGame();
        assertEquals("the title question was answered NO", 0, Phone.intField("soundMode"));
        boolean vibration = Phone.flag("vibrationEnabled");
        int icons = icons();
        Phone.key('*');
        assertEquals(2, Phone.intField("soundMode"));
        assertEquals(true, Phone.flag("soundEnabled"));
        assertNotEquals("the sound icon shows", icons, icons());
        icons = icons();
        Phone.key('#');
        assertEquals(!vibration, Phone.flag("vibrationEnabled"));
        assertNotEquals("the vibration icon follows", icons, icons());
        assertEquals("the game goes on", 60, Phone.intField("appState"));
    }

    /** Lit pixels of the icon corner at the top right of the play field. */
    private static int icons() {
        return Phone.lit(Phone.screen(), 280, 30, 80, 30);
    }
}
