/*
 * Calls three static helpers of the game canvas by reflection, with the MIDlet left at the sound
 * question by the class setup. They are keyMask, playSound with its request fields, and
 * updateScreenSize with the pause it causes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under input and sound: the key map, the sound request slots, the accepted screen. */
public class KeySoundScreenTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toSoundQuestion();
    }

    /**
     * keyMask gives a long with one bit set for each key-map row the code belongs to, so a code in
     * two rows has two bits.
     */
    private static long mask(int code) throws Exception {
        return (Long) Phone.call("keyMask", new Class<?>[] {int.class}, code);
    }

    @Test
    public void oneKeyCodeMayStandInTwoRows() throws Exception {
        assertEquals("the soft key is select and back at once", 1L << 12 | 1L << 13, mask(Phone.SOFT));
        assertEquals(1L << 5, mask('5'));
        assertEquals(1L << 14, mask(Phone.FIRE));
        assertEquals(1L << 15, mask(Phone.LEFT));
        assertEquals("an unmapped key", 0L, mask(1234));
    }

    @Test
    public void soundRequestsShareOneSlot() throws Exception {
        // waitForIdle comes first. The 150 ms sleep then puts the first request more than 100 ms
        // after any earlier one, so it cannot be dropped.
        Phone.call("waitForIdle", new Class<?>[0]);
        try {
            Phone.sleep(150);
            play(2);
            assertEquals(2, Phone.intField("requestedSoundId"));
            play(6);
            assertEquals("an effect within 100 ms is dropped", 2, Phone.intField("requestedSoundId"));
            // 0x8005 has the 0x8000 bit set, which marks music here; it replaces the waiting
            // effect even inside the 100 ms window.
            play(0x8005);
            assertEquals("music always passes", 0x8005, Phone.intField("requestedSoundId"));
            Phone.sleep(150);
            play(6);
            assertEquals("the newer request replaces the waiting one", 6, Phone.intField("requestedSoundId"));

            // While paused, a music id goes to queuedTrack, and the effect 7 leaves
            // requestedSoundId at the 6 set before.
            Phone.setField("paused", true);
            play(0x8003);
            play(7);
            assertEquals("music is kept while paused", 0x8003, Phone.intField("queuedTrack"));
            assertEquals(6, Phone.intField("requestedSoundId"));
        } finally {
            Phone.setField("paused", false);
            Phone.setField("queuedTrack", -1);
            Phone.setField("requestedSoundId", -1);
            Phone.setField("holdSoundLoop", false);
        }
    }

    private static void play(int id) throws Exception {
        Phone.call("playSound", new Class<?>[] {int.class, int.class}, id, 1);
    }

    @Test
    public void onlyThePortraitScreenIsAccepted() throws Exception {
        // Each wrong size is one pixel off 360x640 on one side, or the landscape swap, and each
        // one must set wrongScreenSize.
        int[][] wrong = {{359, 640}, {360, 641}, {640, 360}};
        for (int[] size : wrong) {
            Phone.call("updateScreenSize", new Class<?>[] {int.class, int.class}, size[0], size[1]);
            assertTrue(size[0] + "x" + size[1], Phone.flag("wrongScreenSize"));
        }
        // Bit 2 of runFlags marks the pause. After the right size and a tap, the test waits for
        // runFlags to read exactly 5, which has that bit clear.
        assertEquals("and the game pauses", 2, Phone.intField("runFlags") & 2);
        Phone.call("updateScreenSize", new Class<?>[] {int.class, int.class}, 360, 640);
        assertFalse(Phone.flag("wrongScreenSize"));
        Phone.tap(180, 320);
        Phone.waitFor("the resume", () -> Phone.intField("runFlags") == 5, 3000);
    }
}
