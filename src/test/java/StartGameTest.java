/*
 * Starts a game and checks the tables built from the level file by their sizes, and that waves 0
 * to 10 and paths 0 to 23 are present, with a bullet speed of 4. It then waits for stage 1, two
 * reserve ships and the ship drawn at its own coordinates.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7: START unpacks the level file into the board's tables and begins the first stage. */
public class StartGameTest {
    @Test
    public void startBuildsTheBoardFromTheLevelFile() throws Exception {
        Phone.startGame();
        assertEquals("load progress", 100, Phone.gameVar(11));
        assertTrue(((short[][]) Phone.field("enemyTypes")).length >= 13);
        assertEquals(64, ((short[][]) Phone.field("formation")).length);
        assertEquals(47, ((short[][]) Phone.field("formation"))[0].length);
        int[][][] waves = (int[][][]) Phone.field("waves");
        // The bound is inclusive, so eleven waves are checked.
        for (int i = 0; i <= 10; i++) {
            assertNotNull("wave " + i, waves[i]);
        }
        short[][][] paths = (short[][][]) Phone.field("pathSegments");
        for (int i = 0; i < 24; i++) {
            assertNotNull("path " + i, paths[i]);
        }
        assertEquals(4, Phone.intField("bulletSpeed"));
        Phone.waitFor("stage 1", () -> Phone.gameVar(66) == 1, 5000);
        assertEquals("two reserve ships", 2, Phone.gameVar(42));
        Phone.waitFor("the ship", () -> Phone.gameVar(30) >= 0, 8000);
        // A 16x16 box at the ship's x and y must hold more than 100 lit pixels.
        assertTrue("the ship is drawn", Phone.lit(Phone.screen(), Phone.gameVar(25), Phone.gameVar(26), 16, 16) > 100);
    }
}
