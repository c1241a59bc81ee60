/*
 * One game is started for the whole class, and the game's storage methods are called reflectively.
 * A new store gets exactly one empty record, once. A failed save blocks later loads and saves. A
 * separate bit-level decoder of the level resource must match three tables the game built.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under saving and under every stage: the record store and the level file's unpacking. */
public class StorageAndLevelTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.startGame();
    }

    @Test
    public void firstOpenCreatesRecordOne() throws Exception {
        RecordStore store = open("FreshStore");
        assertEquals(1, store.getNumRecords());
        assertEquals(0, store.getRecordSize(1));
        store.closeRecordStore();
        // Reopening the same store must not add a second record: record 1 is created only when the
        // store starts empty.
        store = open("FreshStore");
        assertEquals("not again", 1, store.getNumRecords());
        store.closeRecordStore();
    }

    private static RecordStore open(String name) throws Exception {
        return (RecordStore) Phone.call("openRecordStore", new Class<?>[] {String.class}, name);
    }

    @Test
    public void aFailedSaveStopsLaterLoadsAndSaves() throws Exception {
        // Before the store is damaged a load succeeds, so the later null comes from the failed
        // save.
        assertNotNull(Phone.call("loadSaveData", new Class<?>[0]));
        RecordStore store = RecordStore.openRecordStore("ProjectNameRMS", false);
        // With record 1 gone, the saves below have no record 1 to write to. The new 3-byte record
        // takes id 2, which the later check reads.
        store.deleteRecord(1);
        store.addRecord(new byte[3], 0, 3);
        store.closeRecordStore();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(1);
        try {
            assertFalse((Boolean) Phone.call("saveData", new Class<?>[] {ByteArrayOutputStream.class}, data));
            int error = Phone.intField("errorState");
            // Either 1 or 2 is accepted, because a game frame may run between the failed save and
            // this read.
            assertTrue("the error screen, 1 until the next frame makes it 2: " + error, error == 1 || error == 2);
            assertNull("no load after a failed save", Phone.call("loadSaveData", new Class<?>[0]));
            assertFalse("no save either", (Boolean) Phone.call("saveData", new Class<?>[] {ByteArrayOutputStream.class}, data));
            store = RecordStore.openRecordStore("ProjectNameRMS", false);
            // Record 2 still holds 3 bytes, so neither failed save wrote over it.
            assertEquals(3, store.getRecordSize(2));
            store.closeRecordStore();
        } finally {
            // Clearing errorState in finally keeps a failed assertion from leaving the shared game
            // on the error screen.
            Phone.setField("errorState", (byte) 0);
        }
    }

    @Test
    public void levelTablesUnpackAsWritten() throws Exception {
        int[][][] layers = unpack();
        assertTrue(layers.length >= 30);
        assertArrayEquals(layers[4], (int[][]) Phone.field("directions"));
        assertArrayEquals(layers[5], (int[][]) Phone.field("stageTable"));
        assertArrayEquals(layers[17], (int[][]) Phone.field("challengeTable"));
        // odd is set during unpack when any column width is not a multiple of 8, so this shows the
        // decoder handled values that straddle bytes.
        assertTrue("values cross byte boundaries", odd);
    }

    /**
     * Static and only ever OR-ed, so it gathers across all layers of the call.
     */
    private static boolean odd;

    /** The level file read bit by bit: per layer rows, columns, a width per column, the values. */
    private static int[][][] unpack() throws Exception {
        // The resource is read into a 20000-byte buffer with a single read call.
        byte[] file = new byte[20000];
        try (InputStream in = StorageAndLevelTest.class.getResourceAsStream("/galaga_nosound.dat")) {
            new DataInputStream(in).read(file);
        }
        // The first two bytes are a big-endian layer count, so the cursor starts at byte 2. For
        // example, bytes 0x00 and 0x20 give 32 layers.
        int at = 2;
        int[][][] layers = new int[(file[0] & 0xff) << 8 | file[1] & 0xff][][];
        for (int l = 0; l < layers.length; l++) {
            // Each layer opens with 16-bit row and column counts, then one width byte per column.
            int rows = (file[at] & 0xff) << 8 | file[at + 1] & 0xff;
            int cols = (file[at + 2] & 0xff) << 8 | file[at + 3] & 0xff;
            at += 4;
            int[] widths = new int[cols];
            for (int c = 0; c < cols; c++) {
                widths[c] = file[at++];
                odd |= widths[c] % 8 != 0;
            }
            // From here the cursor counts bits, starting at the first value byte after the widths.
            long bit = 8L * at;
            layers[l] = new int[rows][cols];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    int v = 0;
                    for (int k = 0; k < widths[c]; k++, bit++) {
                        // Bits are read most significant first. Bit b is taken from byte b>>3
                        // after shifting right by 7-(b&7): a width of 3 starting at bit 14 reads
                        // the last two bits of byte 1, then the top bit of byte 2.
                        v = v << 1 | file[(int) (bit >> 3)] >> (7 - (int) (bit & 7)) & 1;
                    }
                    layers[l][r][c] = v;
                }
            }
            // Rounds up to the next byte boundary, since each layer's header starts on a whole
            // byte: a bit cursor of 83 gives (83+7)>>3 = 11.
            at = (int) ((bit + 7) >> 3);
        }
        return layers;
    }
}
