import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator's headless mode in this JVM, with the
 * emulator's own MIDlet class loader, and drives it through its canvas as the phone would.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -111;

    static MIDlet midlet;
    static Canvas canvas;

    private Phone() {
    }

    /** Starts the MIDlet on a screen of the given size and waits for its canvas. */
    static void start(int width, int height) throws Exception {
        final String[] args = {"--resizableDevice", "" + width, "" + height, "--rms", "memory", "--propertiesjad",
                "star-raid.jad", "Galaga"};
        Thread t = new Thread(() -> Headless.main(args));
        t.setDaemon(true);
        t.start();
        attach();
    }

    /** Starts the MIDlet again in the same emulator, and so with the same record store. */
    static void restart() throws Exception {
        MIDlet old = midlet;
        waitFor("the game to end", () -> MIDletBridge.getCurrentMIDlet() != old, 10000);
        Field f = Common.class.getDeclaredField("instance");
        f.setAccessible(true);
        Common emulator = (Common) f.get(null);
        Thread t = new Thread(() -> emulator.initMIDlet(true));
        t.setDaemon(true);
        t.start();
        attach();
    }

    /** The canvas is the game's own instance field; the test thread asks Display for nothing. */
    private static void attach() throws Exception {
        waitFor("the game's canvas", () -> {
            MIDlet m = MIDletBridge.getCurrentMIDlet();
            if (m == null || !m.getClass().getName().equals("Galaga")) {
                return false;
            }
            Object instance = m.getClass().getClassLoader().loadClass("GameCanvas").getField("instance").get(null);
            if (instance != null && instance != canvas) {
                midlet = m;
                canvas = (Canvas) instance;
                return true;
            }
            return false;
        }, 60000);
    }

    static void waitFor(String what, Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the game's state machine is in the given state. */
    static void waitState(int state) throws Exception {
        waitFor("state " + state, () -> intField("appState") == state, 15000);
    }

    static void sleep(long millis) throws InterruptedException {
        Thread.sleep(millis);
    }

    /** A key press held for about three frames. */
    static void key(int code) throws Exception {
        hold(code, 240);
    }

    static void hold(int code, long millis) throws Exception {
        canvasCall("keyPressed", new Class<?>[] {int.class}, code);
        sleep(millis);
        canvasCall("keyReleased", new Class<?>[] {int.class}, code);
        sleep(160);
    }

    static void pointer(String event, int x, int y) throws Exception {
        canvasCall(event, new Class<?>[] {int.class, int.class}, x, y);
    }

    /** Calls one of the canvas's host-facing methods (protected in Canvas) as the platform does. */
    static Object canvasCall(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = Canvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    /** A press and a release at one point, each held for a few frames. */
    static void tap(int x, int y) throws Exception {
        pointer("pointerPressed", x, y);
        sleep(240);
        pointer("pointerReleased", x, y);
        sleep(240);
    }

    /** What the game paints, as ARGB pixels of a 360x640 image. */
    static Image screen() {
        Image image = Image.createImage(360, 640);
        try {
            canvasCall("paint", new Class<?>[] {Graphics.class}, image.getGraphics());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return image;
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    /** The number of pixels in a rectangle that are not black. */
    static int lit(Image image, int x, int y, int w, int h) {
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) != 0) {
                n++;
            }
        }
        return n;
    }

    /** The number of pixels of one colour. */
    static int count(Image image, int color) {
        int[] rgb = new int[360 * 640];
        image.getRGB(rgb, 0, 360, 0, 0, 360, 640);
        int n = 0;
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == color) {
                n++;
            }
        }
        return n;
    }

    /** Calls one of the game's own static methods, for the tests of the rules under the jobs. */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = canvas.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        try {
            return m.invoke(null, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    static Object field(String name) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void setField(String name, Object value) throws Exception {
        Field f = canvas.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    static boolean flag(String name) throws Exception {
        return (Boolean) field(name);
    }

    /** One value of the game variables. */
    static int gameVar(int index) throws Exception {
        return ((int[]) field("gameVars"))[index];
    }

    /** Starts the game and waits for the sound question that ends loading. */
    static void toSoundQuestion() throws Exception {
        start(360, 640);
        waitFor("the sound question", () -> intField("appState") == 50 && intField("currentMenu") == 1, 20000);
    }

    /** Answers the sound question and waits out the splash. */
    static void answer(boolean soundOn) throws Exception {
        if (soundOn) {
            key(DOWN);
        }
        key(FIRE);
        waitState(40);
    }

    static void toTitle() throws Exception {
        toSoundQuestion();
        answer(false);
    }

    /** A tap on the title opens the main menu. */
    static void openMainMenu() throws Exception {
        tap(180, 320);
        waitMenu(2);
    }

    static void toMainMenu() throws Exception {
        toTitle();
        openMainMenu();
    }

    static void waitMenu(int menu) throws Exception {
        waitFor("menu " + menu, () -> intField("appState") == 50 && intField("currentMenu") == menu, 5000);
    }

    /** Moves down to the row showing the given text and selects it with the fire key. */
    static void choose(int textId) throws Exception {
        select(textId);
        key(FIRE);
    }

    static void select(int textId) throws Exception {
        for (int i = 0; i < 12 && selectedRow() != textId; i++) {
            key(DOWN);
        }
        if (selectedRow() != textId) {
            throw new AssertionError("no row " + textId + " in menu " + intField("currentMenu"));
        }
    }

    /** From the main menu, through PLAY and START, into a running game. */
    static void startGame() throws Exception {
        toMainMenu();
        play();
    }

    static void play() throws Exception {
        choose(41);
        waitMenu(9);
        choose(66);
        waitState(60);
    }

    /** The centre of the touch area that the last paint registered for a target and key mask. */
    static int[] hotspot(int target, long keys) throws Exception {
        int[] ts = (int[]) field("hotspotTarget");
        long[] ks = (long[]) field("hotspotKeys");
        for (int i = 0; i < ts.length; i++) {
            if (ts[i] == target && ks[i] == keys) {
                return new int[] {((int[]) field("hotspotX"))[i] + ((int[]) field("hotspotW"))[i] / 2,
                        ((int[]) field("hotspotY"))[i] + ((int[]) field("hotspotH"))[i] / 2};
            }
        }
        throw new AssertionError("no touch area for " + target + "/" + keys);
    }

    /** The text id of the selected row of the current menu. */
    static int selectedRow() throws Exception {
        return ((int[]) field("m_aMenuItems"))[intField("m_iSelectedItem")];
    }
}
