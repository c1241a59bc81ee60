/*
 * Starts a game and waits for gameVars[30] to turn non-negative. It then watches gameVars[1], used
 * here as a frame counter, through two pauses. The first is the soft-key menu 8, left by FIRE on
 * its first row, 69. The second is a hideNotify call, which only a tap ends.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J10: the soft key pauses a game under its menu, and a system pause holds it until a tap. */
public class PauseTest {
    @Test
    public void softKeyMenuAndSystemPause() throws Exception {
        Phone.startGame();
        Phone.waitFor("the ship", () -> Phone.gameVar(30) >= 0, 8000);
        Phone.key(Phone.SOFT);
        Phone.waitMenu(8);
        assertTrue("the game is drawn under the menu", Phone.flag("inGameMenu"));
        // gameVars[1] must stay unchanged for 500 ms while the menu is up, and grow once play
        // resumes.
        int frame = Phone.gameVar(1);
        Phone.sleep(500);
        assertEquals("the board stands still", frame, Phone.gameVar(1));
        assertEquals(69, Phone.selectedRow());
        Phone.key(Phone.FIRE);
        Phone.waitState(60);
        assertFalse(Phone.flag("inGameMenu"));
        Phone.sleep(300);
        assertTrue("the board runs again", Phone.gameVar(1) > frame);

        Phone.canvasCall("hideNotify", new Class<?>[0]);
        assertEquals("paused", 2, Phone.intField("runFlags") & 2);
        frame = Phone.gameVar(1);
        Phone.sleep(500);
        assertEquals(frame, Phone.gameVar(1));
        // More than 100 non-black pixels over the whole screen count as the paused text drawn on
        // black.
        assertTrue("the paused screen is black with its text", Phone.lit(Phone.screen(), 0, 0, 360, 640) > 100);
        Phone.key(Phone.FIRE);
        assertEquals("a key does not resume", 2, Phone.intField("runFlags") & 2);
        // The resume wait expects runFlags to read exactly 5, which has the pause bit 2 cleared.
        Phone.tap(180, 320);
        Phone.waitFor("the resume", () -> Phone.intField("runFlags") == 5, 3000);
        Phone.sleep(300);
        assertTrue(Phone.gameVar(1) > frame);
    }
}
