/*
 * Launches the MIDlet under MicroEmulator through GameDriver and checks the menu after the intro,
 * the tick count of a running game, and pause and resume. Each test launches its own driver, and
 * the sleeps give the game loop time to run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The start in MicroEmulator and the joins between the MIDlet and its screens. */
public class StartTest {
    @Test
    public void theMidletStartsInMicroEmulatorPlaysTheIntroAndShowsItsMenuList() throws Exception {
        GameDriver g = GameDriver.launch();
        g.waitForMenu(g.midlet.menuScreen);
        assertEquals(33, g.midlet.menuScreen.frameIndex);
        assertTrue(g.inMenu(g.midlet.menuScreen, GameScreen.newGameCommand));
        // Continue is not offered on a fresh launch, unlike after a saved relaunch.
        assertFalse(g.inMenu(g.midlet.menuScreen, GameScreen.continueCommand));
    }

    @Test
    public void aRunningGameAdvancesItsTicks() throws Exception {
        GameDriver g = GameDriver.launch();
        g.newGame();
        int ticks = g.intField("elapsedTicks");
        Thread.sleep(500);
        // 500 ms of play must add more than 5 ticks.
        assertTrue(g.intField("elapsedTicks") > ticks + 5);
    }

    @Test
    public void resumingTheGameClearsTheKeysHeldWhenItPaused() throws Exception {
        GameDriver g = GameDriver.launch();
        g.newGame();
        g.keys(GameDriver.FIVE, 4);
        // press holds RIGHT down rather than tapping it, so it is still held when the pause below
        // comes.
        g.press(GameDriver.RIGHT);
        Thread.sleep(200);
        g.key(GameDriver.LEFT_SOFT);
        assertTrue(g.game.paused);
        g.choose(g.game, GameScreen.continueCommand);
        g.waitFor("the game", () -> g.current() == g.game && !g.game.paused);
        int x = g.intField("playerX");
        Thread.sleep(400);
        // If the held RIGHT had survived the resume, playerX would change during the sleep.
        assertEquals(x, g.intField("playerX"));
    }
}
