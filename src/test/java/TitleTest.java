import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: the title shows a blinking prompt, and a tap goes on to the main menu. */
public class TitleTest {
    @Test
    public void titlePromptBlinksAndATapOpensTheMainMenu() throws Exception {
        Phone.toTitle();
        int least = Integer.MAX_VALUE;
        int most = 0;
        for (int i = 0; i < 20; i++) {
            int lit = Phone.lit(Phone.screen(), 0, 540, 360, 76);
            least = Math.min(least, lit);
            most = Math.max(most, lit);
            Phone.sleep(90);
        }
        assertTrue("the prompt blinks: " + least + ".." + most, most - least > 50);
        Phone.key(Phone.FIRE);
        assertEquals("keys do not leave the title", 40, Phone.intField("appState"));
        Phone.tap(180, 320);
        Phone.waitMenu(2);
    }
}
