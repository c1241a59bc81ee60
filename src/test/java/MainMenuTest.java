/*
 * Walks the main-menu rows with UP and DOWN, opens row 18 into menu 3 and backs out with row 23.
 * It then leaves to the title (state 40) and reopens the menu. The second half taps the centre of
 * the touch area registered for target 3 with key mask 0x1000 instead of pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5: keys and touch move through the main menu and open its rows, and back returns to it. */
public class MainMenuTest {
    @Test
    public void keysMoveOpenAndGoBack() throws Exception {
        Phone.toMainMenu();
        assertEquals(41, Phone.selectedRow());
        int highlight = highlightY();
        Phone.key(Phone.DOWN);
        assertEquals(18, Phone.selectedRow());
        // Rows are 60 pixels apart, measured as the top of the highlight found in pixel column 65.
        assertEquals("the highlight moves one row down", highlight + 60, highlightY());
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        // The first UP returns to row 41, the top row, and the second UP wraps to 23, the last
        // row.
        assertEquals("up wraps to the last row", 23, Phone.selectedRow());
        Phone.key(Phone.DOWN);
        Phone.key(Phone.DOWN);
        // Two DOWN presses from 23 wrap past 41 to 18, which FIRE opens as menu 3.
        Phone.key(Phone.FIRE);
        Phone.waitMenu(3);
        Phone.choose(23);
        Phone.waitMenu(2);
        assertEquals("back restores the row", 18, Phone.selectedRow());
        Phone.choose(23);
        Phone.waitState(40);

        Phone.openMainMenu();
        int[] options = Phone.hotspot(3, 0x1000L);
        Phone.tap(options[0], options[1]);
        Phone.waitMenu(3);
    }

    /** The top of the blue row highlight. */
    private static int highlightY() throws Exception {
        javax.microedition.lcdui.Image screen = Phone.screen();
        for (int y = 0; y < 640; y++) {
            if (Phone.pixel(screen, 65, y) == 0x2277BB) {
                return y;
            }
        }
        throw new AssertionError("no highlight");
    }
}
