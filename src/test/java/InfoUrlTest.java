/*
 * Records every emulator message through a Message listener before the run starts. It then opens
 * main-menu row 101, present because hasUrl is set, and answers row 15 of menu 5. The request
 * shows as one message naming the URL, and after it runFlags drops to 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import org.microemu.app.ui.Message;

/** J19: with MIDlet-Info-URL set, the hidden row shows, and YES asks the platform for the URL. */
public class InfoUrlTest {
    @Test
    public void websiteRowMakesThePlatformRequest() throws Exception {
        List<String> requests = new ArrayList<>();
        Message.addListener((level, title, text, e) -> requests.add(title + " " + text));
        Phone.toMainMenu();
        assertTrue(Phone.flag("hasUrl"));
        Phone.choose(101);
        Phone.waitMenu(5);
        Phone.choose(15);
        Phone.waitFor("the platform request", () -> requests.toString().contains("http://localhost/"), 5000);
        Phone.waitFor("the MIDlet to end after it", () -> Phone.intField("runFlags") == 0, 5000);
        assertEquals(1, requests.size());
    }
}
