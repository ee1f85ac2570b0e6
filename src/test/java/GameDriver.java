import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator in-process and plays it through the host's key events, as a player
 * does. Fields are read (and the player placed) by reflection.
 */
final class GameDriver {
    static final int SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int UP = '2', DOWN = '8', LEFT = '4', RIGHT = '6', FIVE = '5';

    private static MicroEmulator host;
    private static GameDriver last;

    final GameMIDlet midlet;
    final LevelCanvas game;
    /** What the game asked of the host: "platformRequest URL" (not passed on) and "notifyDestroyed". */
    final Vector hostCalls = new Vector();

    private GameDriver(GameMIDlet midlet) {
        this.midlet = midlet;
        this.game = (LevelCanvas) read(midlet, "gameScreen");
        last = this;
    }

    /** Starts the MIDlet in MicroEmulator with a record store in memory. */
    static GameDriver launch() {
        if (last != null) {
            last.midlet.destroyApp(true);
        }
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
        GameDriver driver = new GameDriver((GameMIDlet) MIDletBridge.getCurrentMIDlet());
        host = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameDriver.class.getClassLoader(),
                new Class[] {MicroEmulator.class}, (proxy, method, args) -> {
                    if (method.getName().equals("platformRequest")) {
                        driver.hostCalls.add("platformRequest " + args[0]);
                        return Boolean.FALSE;
                    }
                    if (method.getName().equals("notifyDestroyed")) {
                        driver.hostCalls.add("notifyDestroyed");
                    }
                    return method.invoke(host, args);
                }));
        return driver;
    }

    /** Ends this MIDlet and starts a new one on the same record store, as MicroEmulator's start does. */
    GameDriver relaunch() throws Exception {
        Method start = host.getClass().getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
        start.setAccessible(true);
        start.invoke(host, GameMIDlet.class, MIDletBridge.getMIDletAccess(midlet));
        return new GameDriver((GameMIDlet) MIDletBridge.getCurrentMIDlet());
    }

    Display display() {
        return Display.getDisplay(midlet);
    }

    Displayable current() {
        return display().getCurrent();
    }

    void press(int key) {
        host().keyPressed(key);
    }

    void release(int key) {
        if (MIDletBridge.getMIDletContext(midlet) != null) {
            host().keyReleased(key);
        }
    }

    /** A command on a form, given as the host gives it for its soft key. */
    void command(Command command) {
        host().commandAction(command, current());
    }

    void key(int key) throws InterruptedException {
        press(key);
        Thread.sleep(120);
        release(key);
        Thread.sleep(120);
    }

    void keys(int key, int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            key(key);
        }
    }

    void hold(int key, long ms) throws InterruptedException {
        press(key);
        Thread.sleep(ms);
        release(key);
    }

    /** Holds a key down until the condition holds. */
    void walk(int key, Condition until) throws Exception {
        press(key);
        try {
            waitFor("walking with key " + key, until);
        } finally {
            release(key);
        }
    }

    private DisplayAccess host() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the list that shows the given screen's commands. */
    List waitForMenu(GameScreen owner) throws Exception {
        waitFor("the menu list", () -> current() == owner.menuList);
        return owner.menuList;
    }

    /** Picks a command in the menu list on screen with the select key. */
    void choose(GameScreen owner, Command command) throws Exception {
        List list = waitForMenu(owner);
        int index = owner.commands.indexOf(command);
        if (index < 0) {
            throw new AssertionError("not in the menu: " + command.getLabel() + " of " + owner.commands.size());
        }
        list.setSelectedIndex(index, true);
        key(SELECT);
    }

    boolean inMenu(GameScreen owner, Command command) {
        return owner.commands.contains(command);
    }

    int state() {
        return intField("gameState");
    }

    void waitForState(int state) throws Exception {
        waitFor("game state " + state, () -> state() == state);
    }

    /** New game from the main menu: the world intro, skipped with 5, then the opening message closed with 5. */
    void newGame() throws Exception {
        choose(midlet.menuScreen, GameScreen.newGameCommand);
        waitForState(9);
        key(FIVE);
        closeMessage();
    }

    /** Waits for a message box and closes it with 5, back to play. */
    void closeMessage() throws Exception {
        waitForState(4);
        key(FIVE);
        waitForState(1);
    }

    /** Waits for the messages of a textIdTable group and pages through all of them with 5. */
    void readMessages(int group, int count) throws Exception {
        waitForState(4);
        if (intField("textGroup") != group) {
            throw new AssertionError("message group " + intField("textGroup") + ", not " + group);
        }
        keys(FIVE, count);
    }

    /**
     * Starts world n (1 to 6) at its first room, as the summary of the world before hands over, and waits
     * for a tick of play: a room's doors start ajar and close on it, so a player placed before it opens one.
     */
    void enterWorld(int world) throws Exception {
        newGame();
        if (world > 1) {
            write("gameState", 13);
            write(LevelCanvas.class, "worldIndex", world - 2);
            key(FIVE);
            waitForState(9);
            key(FIVE);
            waitForState(1);
            int ticks = intField("elapsedTicks");
            waitFor("a tick of play", () -> intField("elapsedTicks") > ticks);
        }
    }

    /** Puts the player's top-left corner on a tile, again if a tick of the game thread wrote over it. */
    void placePlayer(int tileX, int tileY) throws Exception {
        waitFor("the player on " + tileX + "," + tileY, () -> {
            write("playerX", tileX * 11 << 4);
            write("playerY", tileY * 11 << 4);
            Thread.sleep(100);
            return tileX() == tileX && tileY() == tileY;
        });
    }

    int tileX() {
        return (intField("playerX") >> 4) / 11;
    }

    int tileY() {
        return (intField("playerY") >> 4) / 11;
    }

    int intField(String name) {
        return ((Integer) read(game, name)).intValue();
    }

    boolean flag(String name) {
        return ((Boolean) read(game, name)).booleanValue();
    }

    Object read(String name) {
        return read(game, name);
    }

    void write(String name, Object value) {
        write(game.getClass(), name, value);
    }

    private void write(Class type, String name, Object value) {
        try {
            field(type, name).set(game, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static Object read(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class type, String name) {
        for (Class c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new IllegalArgumentException(name);
    }
}
