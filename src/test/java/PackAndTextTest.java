/*
 * Calls the game's low-level helpers through reflection, with the MIDlet left at the sound
 * question. It checks the pack reader openPack and readChunk against the resource /s0, and
 * SpriteAnimation's block readers at a nonzero start offset. It also checks the text functions
 * encodeText, decodeText, setSegmentText, getLines and drawLines. The helpers entry and le cut
 * each expected pack entry out of the file here, so readChunk results are compared with bytes
 * found independently of the game's reader.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under every screen: the pack reader, compiled texts and line wrapping. */
public class PackAndTextTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.toSoundQuestion();
    }

    @Test
    public void packEntriesAreReadAtTheirOffsets() throws Exception {
        // size < file.length is asserted, so a file that fills the whole 40000-byte buffer, and so
        // might be cut short, fails the test.
        byte[] file = new byte[40000];
        int size;
        try (InputStream in = PackAndTextTest.class.getResourceAsStream("/s0")) {
            size = new DataInputStream(in).read(file);
            assertTrue(size < file.length);
        }
        // openPack gets the name prefix "s" and the array {0, 20}, and its entries are checked
        // against the copy of /s0 read above.
        Phone.call("openPack", new Class<?>[] {String.class, int[].class}, "s", new int[] {0, 20});
        byte[] later = (byte[]) Phone.call("readChunk", new Class<?>[] {int.class}, 12);
        // Reading 3 after 12 goes backwards in a forward-only stream, so it exercises the reader
        // reopening the file.
        byte[] earlier = (byte[]) Phone.call("readChunk", new Class<?>[] {int.class}, 3);
        assertArrayEquals(entry(file, 12), later);
        assertArrayEquals("an earlier entry reopens the file", entry(file, 3), earlier);
        // a stream that hands out one byte a read, as an inflating jar stream may
        int at = Phone.intField("packPosition");
        Phone.setField("packStream", new DataInputStream(new ByteArrayInputStream(file, at, size - at) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                // Each read hands back at most one byte, so readChunk has to keep reading until
                // the whole entry is in.
                return super.read(b, off, Math.min(len, 1));
            }
        }));
        assertArrayEquals("a short read is read on", entry(file, 4), (byte[]) Phone.call("readChunk", new Class<?>[] {int.class}, 4));
        assertArrayEquals(entry(file, 19), (byte[]) Phone.call("readChunk", new Class<?>[] {int.class}, 19));
        // Entry 20 lies past the 20 entries of the opened pack, so readChunk returns null.
        assertNull("outside every pack", Phone.call("readChunk", new Class<?>[] {int.class}, 20));
    }

    @Test
    public void spriteBlocksAreReadFromTheirOffset() throws Exception {
        Phone.call("openPack", new Class<?>[] {String.class, int[].class}, "s", new int[] {0, 20});
        byte[] frames = (byte[]) Phone.call("readChunk", new Class<?>[] {int.class}, 16);
        byte[] image = (byte[]) Phone.call("readChunk", new Class<?>[] {int.class}, 17);
        Class<?> type = Phone.canvas.getClass().getClassLoader().loadClass("SpriteAnimation");
        Constructor<?> make = type.getDeclaredConstructor();
        make.setAccessible(true);
        Object plain = make.newInstance();
        Object inside = make.newInstance();
        Method readFrames = type.getDeclaredMethod("readFrames", byte[].class, int.class);
        Method readImages = type.getDeclaredMethod("readImages", byte[].class, int.class, boolean.class);
        readFrames.setAccessible(true);
        readImages.setAccessible(true);
        readFrames.invoke(plain, frames, 0);
        // Offset 3 skips exactly the three 0x7f bytes that shifted puts in front.
        readFrames.invoke(inside, shifted(frames), 3);
        readImages.invoke(plain, image, 0, false);
        readImages.invoke(inside, shifted(image), 3, false);
        // deepEquals compares nested arrays element by element, so the tables must match in
        // content, not identity.
        for (String name : new String[] {"widths", "heights", "animFrames", "cellMaps"}) {
            assertTrue(name, java.util.Objects.deepEquals(get(type, plain, name), get(type, inside, name)));
        }
        Object sheet = get(type, plain, "image");
        Object sheetInside = get(type, inside, "image");
        for (String name : new String[] {"width", "height"}) {
            assertEquals(name, get(sheet.getClass(), sheet, name), get(sheet.getClass(), sheetInside, name));
        }
    }

    /** The same bytes behind three others, as a block stored inside a larger resource. */
    private static byte[] shifted(byte[] data) {
        byte[] out = new byte[data.length + 3];
        System.arraycopy(data, 0, out, 3, data.length);
        // The filler is 0x7f rather than zeros, so a reader that ignores the offset sees bytes
        // unlike the block's own start.
        out[0] = out[1] = out[2] = 0x7f;
        return out;
    }

    private static Object get(Class<?> type, Object on, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(on);
    }

    /** Entry i of a pack: a table of little-endian sizes, then the entries back to back. */
    private static byte[] entry(byte[] file, int i) {
        // The size table holds 20 four-byte sizes, so the data of entry 0 starts at byte 80.
        int offset = 4 * 20;
        // Entry i starts after the sizes of entries 0 to i-1: for i = 3 that is 80 + size0 + size1
        // + size2.
        for (int k = 0; k < i; k++) {
            offset += le(file, 4 * k);
        }
        byte[] out = new byte[le(file, 4 * i)];
        System.arraycopy(file, offset, out, 0, out.length);
        return out;
    }

    private static int le(byte[] b, int at) {
        // Builds a little-endian int: bytes 01 00 00 00 give 1. The 0xff masks keep negative bytes
        // from sign-extending into the higher bits.
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    @Test
    public void textsCompileAndExpand() throws Exception {
        // A character's code in a compiled text is its index in charTable, and a newline compiles
        // to -2.
        char[] chars = (char[]) Phone.field("charTable");
        String table = new String(chars);
        byte[] ab = encode("A\nB");
        assertArrayEquals(new byte[] {(byte) table.indexOf('A'), -2, (byte) table.indexOf('B')}, ab);
        // A character missing from charTable makes encodeText return null for the whole string.
        assertNull("a character the font lacks", encode("A\u00e9"));
        assertTrue("a newline decodes back", decode(1).contains("\n"));

        // Text 33 includes segments 8 and 9, so decoding it after setSegmentText shows "VERSION "
        // followed by 2.5 and then ", 7".
        Phone.call("setSegmentText", new Class<?>[] {int.class, String.class}, 8, "2.5");
        Phone.call("setSegmentText", new Class<?>[] {int.class, String.class}, 9, ", 7");
        assertTrue(decode(33), decode(33).contains("VERSION 2.5, 7\n"));
        Phone.call("setSegmentText", new Class<?>[] {int.class, String.class}, 8, "3.0");
        // Changing segment 8 alone must change text 33, so decodeText cannot hand back an earlier
        // expansion.
        assertTrue("a changed entry is expanded again", decode(33).contains("VERSION 3.0, 7\n"));
    }

    @Test
    public void linesBreakAtSpacesWithinTheWidth() throws Exception {
        Phone.call("selectPage", new Class<?>[] {int.class}, 0);
        // selectPage(0) runs first, and currentSpacing then serves as the slack the width checks
        // allow.
        int spacing = Phone.intField("currentSpacing");
        byte[] text = (byte[]) Phone.call("getCompiledText", new Class<?>[] {int.class}, 51);
        // getLines returns shorts: index 0 holds the text id, and from index 4 on each line is a
        // pair of its end index in the compiled text and its width in pixels.
        short[] lines = lines(51, 150);
        assertEquals(51, lines[0]);
        assertTrue("several lines", lines.length > 8);
        for (int k = 4; k < lines.length; k += 2) {
            assertTrue("line width " + lines[k + 1], lines[k + 1] <= 150 + spacing);
            if (k + 2 < lines.length) {
                // Every line but the last ends on a 0 byte of the compiled text, which the test
                // treats as a space.
                assertEquals("a break at a space", 0, text[lines[k]]);
            }
        }
        assertEquals("the last line ends the text", text.length - 1, lines[lines.length - 2]);
        // At 20 pixels a word wider than the box has no space to break at, so the line is cut
        // inside the word and still keeps to the width.
        short[] narrow = lines(51, 20);
        for (int k = 4; k < narrow.length; k += 2) {
            assertTrue("a long word is cut: " + narrow[k + 1], narrow[k + 1] <= 20 + spacing);
        }
    }

    @Test
    public void aBottomAlignedBoxShowsTheLastLinesThatFit() throws Exception {
        Phone.call("selectPage", new Class<?>[] {int.class}, 0);
        int height = 2 * Phone.intField("lineHeight");
        // Lines start at index 4 and take two shorts each, so (length - 4) / 2 is the line count;
        // a length of 24 gives 10 lines.
        int count = (lines(51, 150).length - 4) / 2;
        assertTrue(count > 2);
        int[] bottom = drawn(height, 0, 0x20);
        assertArrayEquals(drawn(height, count - 2, 0), bottom);
        // Two all-black images would also be equal, so at least one non-black pixel is required.
        assertTrue("text is drawn", java.util.Arrays.stream(bottom).anyMatch(p -> (p & 0xFFFFFF) != 0));
    }

    /** Text 51 drawn 150 wide into a box of the given height, as ARGB pixels. */
    private static int[] drawn(int height, int offLine, int flags) throws Exception {
        // The image is cleared to black first, so any non-black pixel was drawn by drawLines.
        Image image = Image.createImage(360, 640);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 360, 640);
        // The arguments are the text id, x, y, width, height, first line and flags; x and y are 0
        // and the width is 150.
        Phone.call("drawLines", new Class<?>[] {Graphics.class, int.class, int.class, int.class, int.class, int.class,
                int.class, int.class}, g, 51, 0, 0, 150, height, offLine, flags);
        int[] rgb = new int[360 * 640];
        image.getRGB(rgb, 0, 360, 0, 0, 360, 640);
        return rgb;
    }

    private static short[] lines(int id, int width) throws Exception {
        return (short[]) Phone.call("getLines", new Class<?>[] {int.class, int.class}, id, width);
    }

    private static byte[] encode(String s) throws Exception {
        return (byte[]) Phone.call("encodeText", new Class<?>[] {String.class}, s);
    }

    private static String decode(int id) throws Exception {
        return (String) Phone.call("decodeText", new Class<?>[] {int.class}, id);
    }
}
