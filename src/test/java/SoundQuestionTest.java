import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2: the sound question, answered with keys, sets the sound mode and goes on to the splash. */
public class SoundQuestionTest {
    @Test
    public void yesTurnsSoundOnAndShowsTheSplash() throws Exception {
        Phone.toSoundQuestion();
        assertEquals("NO comes first", 16, Phone.selectedRow());
        Phone.key(Phone.DOWN);
        assertEquals(15, Phone.selectedRow());
        Phone.key(Phone.FIRE);
        Phone.waitState(20);
        assertEquals(2, Phone.intField("soundMode"));
        assertTrue(Phone.flag("soundEnabled"));
    }
}
