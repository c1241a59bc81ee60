import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J15: settings and records saved by one run are loaded by the next start on the same phone. */
public class SaveAndLoadTest {
    @Test
    public void nextStartLoadsWhatThisRunSaved() throws Exception {
        Phone.toSoundQuestion();
        assertEquals("a first start has no records", 0, Phone.intField("attackValue"));
        // records as finished games leave them; answering the question saves them with the setting
        Phone.setField("m_iCurrentLevel", 7);
        Phone.setField("attackValue", 1200);
        Phone.setField("defenseValue", 3400);
        Phone.setField("bonusCount", 5600);
        Phone.answer(true);
        Phone.openMainMenu();
        Phone.choose(43);
        Phone.waitMenu(6);
        Phone.choose(15);

        Phone.restart();
        Phone.waitFor("the sound question", () -> Phone.intField("currentMenu") == 1, 20000);
        assertEquals("sound on", 2, Phone.intField("difficulty"));
        assertEquals(7, Phone.intField("m_iCurrentLevel"));
        assertEquals(1200, Phone.intField("attackValue"));
        assertEquals(3400, Phone.intField("defenseValue"));
        assertEquals(5600, Phone.intField("bonusCount"));
    }
}
