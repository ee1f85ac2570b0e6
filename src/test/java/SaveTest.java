/*
 * Each test drives a launched MIDlet through GameDriver until a save is written, then relaunches
 * it on the same record store and checks what comes back. The save is written when a walk ends in
 * a new room, so each relaunch comes only after a walk's wait condition has held. continueGame is
 * used only on the relaunched driver: it waits for the menu, requires Continue to be offered, then
 * picks it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The save written at each room entered, read back by a new MIDlet on the same record store. */
public class SaveTest {
    private static void continueGame(GameDriver g) throws Exception {
        g.waitForMenu(g.midlet.menuScreen);
        assertTrue(g.inMenu(g.midlet.menuScreen, GameScreen.continueCommand));
        g.choose(g.midlet.menuScreen, GameScreen.continueCommand);
    }

    @Test
    public void continueAfterARelaunchResumesInTheRoomEnteredWithTheItemsHeld() throws Exception {
        GameDriver g = GameDriver.launch();
        g.newGame();
        g.keys(GameDriver.FIVE, 4);
        g.placePlayer(7, 32);
        g.key(GameDriver.FIVE);
        g.placePlayer(31, 5);
        // Entering the next room writes the save that the relaunch below reads.
        g.walk(GameDriver.RIGHT, () -> g.intField("currentLevel") == 1 && g.state() == 1);
        GameDriver again = g.relaunch();
        continueGame(again);
        again.waitFor("room 2", () -> again.intField("currentLevel") == 1 && again.state() == 1);
        assertEquals(0, LevelCanvas.worldIndex);
        assertEquals(0, again.tileX());
        assertEquals(5, again.tileY());
        // The first pickup flag, set before the relaunch, must survive it.
        assertTrue(((boolean[]) again.read("pickupCollected"))[0]);
    }

    @Test
    public void afterAWorldsSummaryContinueStartsTheNextWorld() throws Exception {
        GameDriver g = GameDriver.launch();
        g.enterWorld(3);
        g.placePlayer(10, 5);
        g.walk(GameDriver.UP, () -> g.state() == 12);
        GameDriver again = g.relaunch();
        continueGame(again);
        again.waitForState(9);
        assertEquals(3, LevelCanvas.worldIndex);
    }

    @Test
    public void largeAndNegativeValuesComeBackWhole() throws Exception {
        GameDriver g = GameDriver.launch();
        g.enterWorld(4);
        // 2^21 + 12345 = 2109497, so the stored value needs more than 21 bits.
        g.write("totalTicks", (1 << 21) + 12345);
        g.placePlayer(10, 3);
        g.walk(GameDriver.UP, () -> g.intField("currentLevel") == 1 && g.state() == 1);
        int pixelY = g.intField("checkpointPixelY");
        // The checkpoint here sits above the top of the screen, so its pixel Y is negative and
        // must survive the save as a negative number.
        assertTrue(pixelY < 0);
        int total = g.intField("totalTicks");
        GameDriver again = g.relaunch();
        // Ticks kept running between the write and the save, and the save came before the read of
        // total, so the restored count lies between them.
        assertTrue(again.intField("totalTicks") > (1 << 21) + 12345 && again.intField("totalTicks") <= total);
        assertEquals(pixelY, again.intField("checkpointPixelY"));
    }
}
