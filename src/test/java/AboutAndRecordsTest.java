/*
 * Drives one run through Phone. It goes from the main menu to menu 4 and then menu 16, where the
 * game's private static decodeText is called by reflection on text 33. A corner tap returns to
 * menu 4, and rows 23 and 42 then reach menu 10, whose score area is measured.
 */
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** J14: ABOUT shows the version from the JAD, and the high-score page shows the best scores. */
public class AboutAndRecordsTest {
    @Test
    public void aboutShowsTheVersionAndRecordsTheScores() throws Exception {
        Phone.toMainMenu();
        Phone.choose(19);
        Phone.waitMenu(4);
        Phone.choose(31);
        Phone.waitMenu(16);
        Method decode = Phone.canvas.getClass().getDeclaredMethod("decodeText", int.class);
        decode.setAccessible(true);
        String about = (String) decode.invoke(null, 33);
        assertTrue(about, about.contains("VERSION 1.0.0, 100"));
        Phone.tap(20, 20);
        Phone.waitMenu(4);
        Phone.choose(23);
        Phone.waitMenu(2);
        Phone.choose(42);
        Phone.waitMenu(10);
        // Counts the non-black pixels in the 120x400 box at x 180, y 100, before any best score is
        // set by hand.
        int blank = Phone.lit(Phone.screen(), 180, 100, 120, 400);
        Phone.setField("bestScoreMode0", 88888);
        Phone.setField("bestScoreMode1", 88888);
        Phone.setField("bestScoreMode2", 88888);
        // Each screen() call repaints, so the set fields show at once; more than 100 extra lit
        // pixels counts as the scores being drawn.
        assertTrue("the scores are drawn", Phone.lit(Phone.screen(), 180, 100, 120, 400) > blank + 100);
    }
}
