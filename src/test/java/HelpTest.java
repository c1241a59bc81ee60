/*
 * Opens menu 12 through rows 19 and 45. It scrolls the page with held keys and then with a touch
 * drag, and reads textRowCount, visibleTextRows and m_iScrollOffset from the canvas class after
 * each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J13: a help page opens from the help menu, scrolls with keys and touch, and its arrow goes back. */
public class HelpTest {
    @Test
    public void helpPageScrolls() throws Exception {
        Phone.toMainMenu();
        Phone.choose(19);
        Phone.waitMenu(4);
        Phone.choose(45);
        Phone.waitMenu(12);
        int rows = Phone.intField("textRowCount");
        int shown = Phone.intField("visibleTextRows");
        assertTrue("more lines than fit: " + rows + " > " + shown, rows > shown);
        assertEquals(0, Phone.intField("m_iScrollOffset"));
        Phone.hold(Phone.DOWN, 1500);
        int offset = Phone.intField("m_iScrollOffset");
        // The offset is checked against rows - shown, the largest offset that still fills every
        // visible row.
        assertTrue(offset > 0 && offset <= rows - shown);
        Phone.hold(Phone.UP, 1500);
        assertEquals(0, Phone.intField("m_iScrollOffset"));
        // 0x2277BB is the colour of the row highlight, so no pixel of it may appear on this page.
        assertEquals("no row box over the text", 0, Phone.count(Phone.screen(), 0x2277BB));

        // The drag is sent as separate pointer events 40 pixels apart, from y 480 up to 200, with
        // a pause after each so the game can take them in one by one.
        Phone.pointer("pointerPressed", 180, 500);
        Phone.sleep(150);
        for (int y = 480; y >= 200; y -= 40) {
            Phone.pointer("pointerDragged", 180, y);
            Phone.sleep(120);
        }
        Phone.pointer("pointerReleased", 180, 200);
        Phone.sleep(300);
        assertTrue("a drag up scrolls down", Phone.intField("m_iScrollOffset") > 0);

        // The tap at the top-left corner returns to menu 4.
        Phone.tap(20, 20);
        Phone.waitMenu(4);
    }
}
