/*
 * Starts the phone at 640x360 and checks that the wrong-size flag is set, loading stays at step 0
 * and the rotate message lights the screen. It then feeds sizeChanged back and forth, so a wrong
 * size pauses the game and a tap after the right size resumes it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J17: a screen other than 360x640 shows the rotate message, and 360x640 clears it. */
public class RotateTest {
    @Test
    public void wrongSizeShowsTheRotateMessage() throws Exception {
        Phone.start(640, 360);
        Phone.sleep(1500);
        assertTrue(Phone.flag("wrongScreenSize"));
        assertEquals("nothing loads meanwhile", 0, Phone.intField("loadStep"));
        assertTrue("the message", Phone.lit(Phone.screen(), 0, 0, 360, 640) > 100);
        // sizeChanged is invoked reflectively, with the two int parameter types needed to find the
        // method.
        Phone.canvasCall("sizeChanged", new Class<?>[] {int.class, int.class}, 360, 640);
        Phone.waitFor("the sound question", () -> Phone.intField("currentMenu") == 1, 20000);

        Phone.canvasCall("sizeChanged", new Class<?>[] {int.class, int.class}, 640, 360);
        assertTrue(Phone.flag("wrongScreenSize"));
        // The mask checks only the bit of value 2, so other runFlags bits may be set.
        assertEquals("the game pauses", 2, Phone.intField("runFlags") & 2);
        Phone.canvasCall("sizeChanged", new Class<?>[] {int.class, int.class}, 360, 640);
        Phone.tap(180, 320);
        // The resume condition is the whole value 5, bits 1 and 4 with bit 2 clear.
        Phone.waitFor("the resume", () -> Phone.intField("runFlags") == 5, 3000);
        Phone.key(Phone.FIRE);
        Phone.waitState(20);
    }
}
