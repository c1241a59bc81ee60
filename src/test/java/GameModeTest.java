/*
 * Selects row 86 of menu 9 and steps it LEFT from 0 to 3. It then moves up one row and fires,
 * which starts a game (state 60), and reads the game's static fields and gameVars.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J12: modes above 0 give faster enemy shots, and mode 3 plays bonus stages only. */
public class GameModeTest {
    @Test
    public void modeThreePlaysBonusStagesWithFastShots() throws Exception {
        Phone.toMainMenu();
        Phone.choose(41);
        Phone.waitMenu(9);
        Phone.select(86);
        Phone.key(Phone.LEFT);
        assertEquals(3, Phone.intField("gameMode"));
        Phone.key(Phone.UP);
        Phone.key(Phone.FIRE);
        Phone.waitState(60);
        assertEquals("faster enemy shots", 6, Phone.intField("bulletSpeed"));
        // gameVars[66] reads 0 until the first stage is set up, so this wait ends once it holds a
        // stage number.
        Phone.waitFor("the first stage", () -> Phone.gameVar(66) != 0, 5000);
        assertEquals("a bonus stage", 3, Phone.gameVar(66));
        Phone.waitFor("its waves, set up as a bonus stage", () -> Phone.gameVar(28) == -3, 10000);
    }
}
