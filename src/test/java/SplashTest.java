import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3: the splash shows for about three seconds, then gives way to the title. */
public class SplashTest {
    @Test
    public void splashGivesWayToTheTitle() throws Exception {
        Phone.toSoundQuestion();
        Phone.key(Phone.FIRE);
        Phone.waitState(20);
        long shown = System.currentTimeMillis();
        Phone.sleep(300);
        assertTrue("the splash sprite", Phone.field("splash") != null);
        Phone.waitState(40);
        long took = System.currentTimeMillis() - shown;
        assertTrue("about 3 s, was " + took, took > 2500 && took < 6000);
        assertNull("the splash sprite is freed", Phone.field("splash"));
    }
}
