/*
 * Drives the MIDlet's menus, forms, quit questions and pause handling with the same keys and soft
 * keys a player uses, through GameDriver. Each test starts from a fresh launch, which also
 * destroys the previous MIDlet, and waits on the current Displayable instead of sleeping fixed
 * times. Forms are checked by the joined text of their items. The quit and more-games paths are
 * checked through the host calls that GameDriver's proxy records, where a link request is refused
 * and only logged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** The menus, forms, quit and pause around the game, reached with the keys. */
public class MenuTest {
    private static Form waitForForm(GameDriver g) throws Exception {
        g.waitFor("a form", () -> g.current() instanceof Form);
        return (Form) g.current();
    }

    /**
     * Every item of the form must be a StringItem, or the cast fails; the texts are joined with
     * nothing between them, so line breaks come from the items themselves.
     */
    private static String text(Form form) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    @Test
    public void theRecordsFormShowsTheSavedFiguresOrItsNoRecordLine() throws Exception {
        GameDriver g = GameDriver.launch();
        g.choose(g.midlet.menuScreen, GameScreen.optionsCommand);
        // A fresh launch uses an in-memory record store, so no save exists yet and the form holds
        // only its no-record line.
        assertEquals("没记录保存\n", text(waitForForm(g)));
        g.command(GameScreen.formBackCommand);
        g.waitForMenu(g.midlet.menuScreen);
        g.newGame();
        // Tile 12,4 is in the guard's view, so a detection and its message box (state 4) follow.
        g.placePlayer(12, 4);
        g.waitForState(4);
        // 25 * 3750 = 93750 ticks; the form later shows 1:02:30, which is 3750 seconds, so the
        // saved total is shown at 25 ticks a second.
        g.write("totalTicks", 25 * 3750);
        g.key(GameDriver.FIVE);
        g.waitForState(1);
        // relaunch keeps the same record store, so the new MIDlet reads what the first one saved:
        // level 1 and one detection.
        GameDriver again = g.relaunch();
        again.choose(again.midlet.menuScreen, GameScreen.optionsCommand);
        assertEquals("级别：  1\n被探测到总次数：  1\n总时间：  1:02:30秒\n", text(waitForForm(again)));
    }

    @Test
    public void aboutAndCustomerServiceOpenAndGoBack() throws Exception {
        GameDriver g = GameDriver.launch();
        g.choose(g.midlet.menuScreen, GameScreen.aboutCommand);
        waitForForm(g);
        g.command(GameScreen.formBackCommand);
        g.waitForMenu(g.midlet.menuScreen);
        g.choose(g.midlet.menuScreen, GameScreen.serviceCommand);
        assertTrue(text(waitForForm(g)).contains("客服电话"));
        g.command(GameScreen.formBackCommand);
        g.waitForMenu(g.midlet.menuScreen);
    }

    @Test
    public void theInGameMenusContinueResumesTheGameWhereItStood() throws Exception {
        GameDriver g = GameDriver.launch();
        g.newGame();
        g.placePlayer(20, 10);
        g.key(GameDriver.RIGHT_SOFT);
        g.waitForMenu(g.game);
        assertTrue(g.inMenu(g.game, GameScreen.backToMenuCommand));
        assertFalse(g.inMenu(g.game, GameScreen.newGameCommand));
        // The menu list covering the canvas pauses play, so elapsedTicks must not move during the
        // 300 ms wait.
        int ticks = g.intField("elapsedTicks");
        Thread.sleep(300);
        assertEquals(ticks, g.intField("elapsedTicks"));
        g.choose(g.game, GameScreen.continueCommand);
        g.waitFor("the game", () -> g.current() == g.game);
        assertEquals(20, g.tileX());
        assertEquals(10, g.tileY());
        // Growing ticks after continue show that the game thread runs again.
        g.waitFor("the game running", () -> g.intField("elapsedTicks") > ticks);
    }

    @Test
    public void backToTheMainMenuAsksYesOrNo() throws Exception {
        GameDriver g = GameDriver.launch();
        g.newGame();
        g.key(GameDriver.LEFT_SOFT);
        g.choose(g.game, GameScreen.backToMenuCommand);
        g.waitFor("the question", () -> g.current() instanceof Canvas && g.current() != g.game);
        // After the right soft key the main menu still offers backToMenuCommand; after the left
        // soft key further down it offers newGameCommand instead.
        g.key(GameDriver.RIGHT_SOFT);
        g.waitForMenu(g.midlet.menuScreen);
        assertTrue(g.inMenu(g.midlet.menuScreen, GameScreen.backToMenuCommand));
        g.choose(g.midlet.menuScreen, GameScreen.backToMenuCommand);
        g.waitFor("the question", () -> g.current() instanceof Canvas && g.current() != g.game);
        g.key(GameDriver.LEFT_SOFT);
        g.waitForMenu(g.midlet.menuScreen);
        assertTrue(g.inMenu(g.midlet.menuScreen, GameScreen.newGameCommand));
        assertFalse(g.inMenu(g.midlet.menuScreen, GameScreen.backToMenuCommand));
    }

    /**
     * Answers the first quit question with the left soft key and leaves the second question on
     * screen for the caller's key.
     */
    private static GameDriver confirmQuit(GameDriver g) throws Exception {
        g.choose(g.midlet.menuScreen, GameScreen.quitCommand);
        g.waitFor("the question", () -> g.current() instanceof Canvas && g.current() != g.midlet.menuScreen);
        g.key(GameDriver.LEFT_SOFT);
        return g;
    }

    @Test
    public void quitAsksTwiceThenQuitsOrOpensTheMoreGamesLinkAndQuits() throws Exception {
        GameDriver g = GameDriver.launch();
        g.choose(g.midlet.menuScreen, GameScreen.quitCommand);
        g.waitFor("the question", () -> g.current() instanceof Canvas && g.current() != g.midlet.menuScreen);
        // The right soft key on the first question goes back to the menu without ending the
        // MIDlet.
        g.key(GameDriver.RIGHT_SOFT);
        g.waitForMenu(g.midlet.menuScreen);
        // The right soft key on the second question ends the MIDlet with no link request, so
        // notifyDestroyed is the only host call.
        confirmQuit(g).key(GameDriver.RIGHT_SOFT);
        g.waitFor("the end", () -> g.hostCalls.contains("notifyDestroyed"));
        assertEquals(1, g.hostCalls.size());

        GameDriver other = confirmQuit(GameDriver.launch());
        // The left soft key on the second question requests the link first, and only then ends the
        // MIDlet.
        other.key(GameDriver.LEFT_SOFT);
        other.waitFor("the end", () -> other.hostCalls.contains("notifyDestroyed"));
        assertEquals("platformRequest http://moregames.example/go", other.hostCalls.get(0));
    }

    @Test
    public void moreGamesRequestsTheLinkAndEndsTheMidlet() throws Exception {
        GameDriver g = GameDriver.launch();
        g.choose(g.midlet.menuScreen, GameScreen.moreGamesCommand);
        g.waitFor("the end", () -> g.hostCalls.contains("notifyDestroyed"));
        assertEquals("platformRequest http://moregames.example/go", g.hostCalls.get(0));
    }

    @Test
    public void hiddenAndShownAgainTheGamePausesToItsMenuAndTheMenuCanvasShowsItsPauseText() throws Exception {
        GameDriver g = GameDriver.launch();
        Form call = new Form("call");
        // Showing another Displayable hides the menu canvas, which makes it set pauseShown.
        g.display().setCurrent(call);
        g.waitFor("hidden", () -> g.midlet.menuScreen.pauseShown);
        g.display().setCurrent(g.midlet.menuScreen);
        // Even after 1.5 s back on screen, the pause text stays up and the canvas stays current
        // until a soft key takes it to the menu list.
        Thread.sleep(1500);
        assertTrue(g.midlet.menuScreen.pauseShown);
        assertEquals(g.midlet.menuScreen, g.current());
        g.key(GameDriver.LEFT_SOFT);
        g.waitForMenu(g.midlet.menuScreen);

        g.newGame();
        // Hiding the running game pauses it, and its own menu list comes up once it is shown
        // again.
        g.display().setCurrent(call);
        g.waitForMenu(g.game);
        assertTrue(g.game.paused);
        g.choose(g.game, GameScreen.continueCommand);
        g.waitFor("the game", () -> g.current() == g.game && !g.game.paused);
    }
}
