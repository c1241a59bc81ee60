/*
 * Sets furthestStage by hand, then steps three rows of menu 9 with LEFT, RIGHT and FIRE, reading
 * gameMode, playerCount and startStage after each step. Each value wraps at both ends, and in mode
 * 3 the two rows below the mode row carry the 0x1000 bit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: the new-game menu changes the game mode, the player count and the start stage. */
public class NewGameSetupTest {
    @Test
    public void modePlayersAndStartStageChange() throws Exception {
        Phone.toMainMenu();
        Phone.choose(41);
        Phone.waitMenu(9);
        // as a save would, after stage 3 was reached
        Phone.setField("furthestStage", 3);
        Phone.select(86);
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.intField("gameMode"));
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        // Trace: 0 goes RIGHT to 1, LEFT to 0, and LEFT again wraps to 3.
        assertEquals("mode wraps to 3", 3, Phone.intField("gameMode"));
        int[] rows = (int[]) Phone.field("m_aMenuItems");
        int mode = Phone.intField("m_iSelectedItem");
        // The player and stage rows sit directly after the selected mode row in m_aMenuItems.
        assertTrue("mode 3 hides players and stage", (rows[mode + 1] & 0x1000) != 0 && (rows[mode + 2] & 0x1000) != 0);
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.intField("gameMode"));
        Phone.select(78);
        Phone.key(Phone.RIGHT);
        assertEquals(2, Phone.intField("playerCount"));
        Phone.select(65);
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.intField("startStage"));
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        // Trace: 0 goes RIGHT to 1, LEFT to 0, and LEFT again wraps to the furthest stage, 3.
        assertEquals("the start stage wraps at the furthest stage", 3, Phone.intField("startStage"));
        Phone.key(Phone.FIRE);
        // FIRE steps forward like RIGHT, so 3 wraps to 0.
        assertEquals("select steps it too", 0, Phone.intField("startStage"));
    }
}
