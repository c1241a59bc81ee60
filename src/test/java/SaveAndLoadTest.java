import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J15: settings and records saved by one run are loaded by the next start on the same phone. */
public class SaveAndLoadTest {
    @Test
    public void nextStartLoadsWhatThisRunSaved() throws Exception {
        Phone.toSoundQuestion();
        assertEquals("a first start has no records", 0, Phone.intField("bestScoreMode0"));
        // records as finished games leave them; answering the question saves them with the setting
        Phone.setField("furthestStage", 7);
        Phone.setField("bestScoreMode0", 1200);
        Phone.setField("bestScoreMode1", 3400);
        Phone.setField("bestScoreMode2", 5600);
        Phone.answer(true);
        Phone.openMainMenu();
        Phone.choose(43);
        Phone.waitMenu(6);
        Phone.choose(15);

        Phone.restart();
        Phone.waitFor("the sound question", () -> Phone.intField("currentMenu") == 1, 20000);
        assertEquals("sound on", 2, Phone.intField("soundMode"));
        assertEquals(7, Phone.intField("furthestStage"));
        assertEquals(1200, Phone.intField("bestScoreMode0"));
        assertEquals(3400, Phone.intField("bestScoreMode1"));
        assertEquals(5600, Phone.intField("bestScoreMode2"));
    }
}
