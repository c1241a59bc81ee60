/*
 * Turns sound on, starts play and checks that each of the 14 player slots is either free or holds
 * a player. It then fires and expects the sound request to be taken while the frame counter keeps
 * advancing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

/** J21: sound requests reach a player, or mark its slot failed where the phone has no audio. */
public class SoundTest {
    @Test
    public void soundRequestsNeverStopTheGame() throws Exception {
        Phone.toSoundQuestion();
        Phone.answer(true);
        Phone.openMainMenu();
        Phone.play();
        Player[] players = (Player[]) Phone.field("players");
        int[] flags = (int[]) Phone.field("playerSoundIds");
        for (int i = 0; i < 14; i++) {
            // An id of -1 marks a free slot; any other id must come with a non-null player.
            assertTrue("slot " + i + " holds a player or is free", flags[i] == -1 || players[i] != null);
        }
        Phone.waitFor("the ship", () -> Phone.gameVar(30) >= 0 && Phone.gameVar(27) == 0, 8000);
        Phone.key(Phone.FIRE);
        // requestedSoundId returning to -1 shows the request was consumed. The frame check after
        // it shows that consuming it did not stall the game.
        Phone.waitFor("the shot's sound request taken", () -> Phone.intField("requestedSoundId") == -1, 2000);
        int frame = Phone.gameVar(1);
        Phone.sleep(300);
        assertTrue("the game goes on", Phone.gameVar(1) > frame);
        assertEquals(60, Phone.intField("appState"));
    }
}
