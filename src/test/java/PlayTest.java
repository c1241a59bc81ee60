/*
 * Drives one play session through the Phone harness. Held left and right keys, and a touch
 * hotspot, must each shift the ship's position (gameVar 25), and fire must register one shot. Then
 * the test aims and fires until a hit scores. It forces the rest of the formation into the
 * shot-down state and expects stage 2 with a refilled board of 40.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * J8: the ship moves and fires, by keys and touch, a shot enemy scores, and a cleared stage gives
 * way to the next.
 */
public class PlayTest {
    @Test
    public void moveFireScoreAndClearAStage() throws Exception {
        Phone.startGame();
        // Movement checks mean nothing before the ship exists, so the test waits up to 8 s for the
        // two values the harness labels "the ship".
        Phone.waitFor("the ship", () -> Phone.gameVar(30) >= 0 && Phone.gameVar(27) == 0, 8000);
        // Each direction is compared against a fresh baseline, so the right-hand check does not
        // depend on how far left went.
        int x = Phone.gameVar(25);
        Phone.hold(Phone.LEFT, 400);
        assertTrue("left", Phone.gameVar(25) < x);
        x = Phone.gameVar(25);
        Phone.hold(Phone.RIGHT, 400);
        assertTrue("right", Phone.gameVar(25) > x);
        Phone.key(Phone.FIRE);
        assertEquals("one shot fired", 1, Phone.gameVar(43));
        // The returned pair is the x and y used for both press and release, and the 400 ms between
        // them acts as a hold.
        int[] left = Phone.hotspot(-5, 32784L);
        x = Phone.gameVar(25);
        Phone.pointer("pointerPressed", left[0], left[1]);
        Phone.sleep(400);
        Phone.pointer("pointerReleased", left[0], left[1]);
        assertTrue("the touch button moves it too", Phone.gameVar(25) < x);

        Phone.waitFor("the formation", () -> Phone.gameVar(2) == -1, 30000);
        // The 40 s deadline bounds the loop, so a run that never hits fails at the assertion
        // instead of hanging.
        long end = System.currentTimeMillis() + 40000;
        while (Phone.gameVar(39) == 0 && System.currentTimeMillis() < end) {
            aimAndFire();
        }
        assertTrue("an enemy is hit", Phone.gameVar(44) > 0);
        assertTrue("and scores", Phone.gameVar(39) > 0);

        // the rest of the formation counts as shot down, the divers among them too
        int[][] enemies = (int[][]) Phone.field("enemies");
        for (int i = 0; i < 40; i++) {
            // -5 is the same state the count below excludes, so marking all 40 rows empties the
            // board for the stage check.
            enemies[i][2] = -5;
        }
        ((int[]) Phone.field("gameVars"))[55] = 0;
        Phone.waitFor("stage 2", () -> Phone.gameVar(66) == 2, 15000);
        int[][] board = (int[][]) Phone.field("enemies");
        int alive = 0;
        for (int i = 0; i < 40; i++) {
            // A row counts only if it is not -5 and its column 0 is non-negative, so 40 means
            // every slot was filled again.
            alive += board[i][2] != -5 && board[i][0] >= 0 ? 1 : 0;
        }
        assertEquals("a new board of 40", 40, alive);
    }

    /** Steers the ship under the nearest enemy resting in formation and fires. */
    private static void aimAndFire() throws Exception {
        int[][] enemies = (int[][]) Phone.field("enemies");
        int ship = Phone.gameVar(25);
        int target = -1;
        // Only rows with state 0 and a non-negative column 0 are candidates. A strictly closer
        // column 3 replaces the target, so ties keep the first row found.
        for (int i = 0; i < 40; i++) {
            if (enemies[i][2] == 0 && enemies[i][0] >= 0 && (target < 0 || Math.abs(enemies[i][3] - ship)
                    < Math.abs(target - ship))) {
                target = enemies[i][3];
            }
        }
        // Within 6 units it fires without moving. Otherwise it holds 10 ms per unit, capped at
        // 600: a gap of 30 holds for 300 ms, and a gap of 90 holds for 600.
        if (target >= 0 && Math.abs(target - ship) > 6) {
            Phone.hold(target < ship ? Phone.LEFT : Phone.RIGHT, Math.min(600, Math.abs(target - ship) * 10));
        }
        Phone.key(Phone.FIRE);
    }
}
