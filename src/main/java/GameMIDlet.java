/*
 * Runs a MIDlet that switches between a menu screen and a game canvas on one background thread.
 * The constructor builds both screens, links them, shows the menu on first launch and starts the
 * thread. run steps the current screen one frame per pass and turns the menu's started flag or the
 * game's exitRequested flag into a pending action. processPendingAction then calls showMenu or
 * showGame and clears it. Quitting sets a flag that the loop checks after each pass, and
 * destroyApp waits for the thread to end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    /**
     * firstLaunch stays true until showGame first runs, so showGame does not stop a game that was
     * never started.
     */
    private boolean firstLaunch = true, quitRequested = false, finished = false;
    // 0 = menu screen, 1 = game screen; -1 = none / no pending action
    private int screenState = -1, pendingAction = -1;
    private Thread gameThread;
    private Display display;
    private LevelCanvas gameScreen;
    /**
     * destroyRequested marks that destroyApp is already ending the MIDlet, so run must not call
     * notifyDestroyed itself; aborted ends the loop and makes run pause the current screen.
     */
    private boolean newGame, destroyRequested, aborted;
    public MainScreen menuScreen;
    public String title = "";

    private static String[] stringTable = {"", "", "",
            "", "", "",
            "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "", "", "",
            "", "", "", "",
            "", "", "", "",
            "", "",
            "", "",
            "", "",
            "", "", "",
            "", "",
            "", "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "", "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "", "",
            "",
            "",
            "",
            "",
            "",
            "", "", "", "",
            "", "", "", "",
            "", ""};
    static {
        // The offsets shown as messages hold only their header: kind 0 (no icon) and style 1
        int[] messageOffsets = {10, 24, 25, 30, 31, 32};
        for (int i = 0; i < messageOffsets.length; i++) {
            // Offset 10, for example, writes stringTable[30].
            stringTable[20 + messageOffsets[i]] = "\0\1";
        }
        // and those that LevelCanvas.textIdTable names, '$' to 'X'
        for (int i = '$'; i <= 'X'; i++) {
            stringTable[20 + i] = "\0\1";
        }
    }
    public static String getString(final int i) { return stringTable[i]; }
    /**
     * Indexes are relative to 20, so getOffsetString(10) returns the same entry as getString(30).
     */
    public static String getOffsetString(final int i) { return stringTable[20 + i]; }

    public void startApp() { }
    public void pauseApp() { }

    public GameMIDlet() {
        try {
            display = Display.getDisplay(this);
            menuScreen = new MainScreen();
            menuScreen.midlet = this;
            menuScreen.text = title;
            menuScreen.initMenu(null);
            menuScreen.setCommandListener(menuScreen);
            gameScreen = new LevelCanvas();
            gameScreen.midlet = this;
            gameScreen.startSession(null);
            // Both screens send their commands to menuScreen as listener.
            gameScreen.setCommandListener(menuScreen);
            menuScreen.session = gameScreen;
            gameScreen.resetTimers();
            GameScreen.setContinueEnabled(gameScreen.running);
            destroyRequested = false;
            aborted = false;
            finished = false;
            if (firstLaunch) {
                menuScreen.start();
                display.setCurrent(menuScreen);
                // The menu is shown with nothing pending, so the loop's first pass runs menu
                // frames.
                pendingAction = -1;
                screenState = 0;
            } else if (screenState == 0) {
                menuScreen.resume();
            } else {
                gameScreen.resume();
            }
            // Only one game thread is ever started per instance.
            if (gameThread != null) return;
            gameThread = new Thread(this);
            gameThread.start();
        } catch (final Exception e) {
            e.printStackTrace();
            // Any failure while building the screens ends the MIDlet.
            notifyDestroyed();
        }
    }

    public void destroyApp(final boolean unconditional) {
        quitRequested = true;
        try {
            if (gameThread == null) return;
            destroyRequested = true;
            // Blocks until run sees quitRequested, stops the current screen and leaves;
            // destroyRequested keeps run from calling notifyDestroyed during this call.
            gameThread.join();
        } catch (final Exception e) { }
    }

    public final void setNewGame(final boolean newGame) {
        this.newGame = newGame;
        // Action 1 makes the loop call showGame on its next pass, where newGame chooses between
        // restarting and resuming.
        pendingAction = 1;
    }

    private void showMenu() {
        if (screenState == 0) return;
        screenState = 0;
        // A game that asked to exit and no longer runs is stopped; otherwise it is paused unless
        // already paused.
        if (gameScreen.exitRequested && !gameScreen.running) gameScreen.stop();
        else if (!gameScreen.paused) gameScreen.pause();
        // Continue stays enabled only while the game still runs.
        GameScreen.setContinueEnabled(gameScreen.running);
        menuScreen.start();
        display.setCurrent(menuScreen);
    }

    private void processPendingAction() {
        switch (pendingAction) {
            case 0: showMenu(); break;
            case 1: showGame(); break;
        }
        // Cleared whatever its value, so each request is handled once.
        pendingAction = -1;
    }

    public final void requestQuit() {
        quitRequested = true;
    }

    private void showGame() {
        GameScreen.setContinueEnabled(true);
        menuScreen.stop();
        screenState = 1;
        if (newGame) {
            // An existing game is stopped before the restart unless it already exited or none has
            // started yet.
            if (!gameScreen.exitRequested && !firstLaunch) gameScreen.stop();
            gameScreen.repaint();
            gameScreen.restartGame();
        } else if (gameScreen.exitRequested) gameScreen.restartGame();
        else gameScreen.resume();
        display.setCurrent(gameScreen);
        firstLaunch = false;
    }

    public void run() {
        // Caches the last running state so that setContinueEnabled is called only when it changes.
        boolean before = gameScreen.running;
        while (!finished && !aborted) {
            boolean changed = false;
            if (screenState == 0) {
                menuScreen.runFrame();
                // The assignment sets changed; action 1 is set only if nothing is pending, so an
                // earlier request such as setNewGame's keeps priority.
                if (changed = menuScreen.started)
                    if (pendingAction == -1)
                        pendingAction = 1;
            } else if (screenState == 1) {
                gameScreen.runFrame();
                // Same rule for the game: an exit request becomes action 0, showing the menu.
                if (changed = gameScreen.exitRequested)
                    if (pendingAction == -1)
                        pendingAction = 0;
            }
            if (changed || pendingAction != -1) processPendingAction();
            else if (before != gameScreen.running)
                GameScreen.setContinueEnabled(before = gameScreen.running);
            // Quit is checked after the frame, so the screen finishes its frame before the one
            // shown is stopped.
            if (quitRequested) {
                if (screenState == 0) menuScreen.stop();
                else gameScreen.stop();
                finished = true;
            }
        }
        // When destroyApp caused the exit, the platform is already destroying the MIDlet and no
        // notification is sent.
        if (finished && !destroyRequested) notifyDestroyed();
        if (aborted) {
            if (screenState == 0) menuScreen.pause();
            else gameScreen.pause();
        }
    }
}
