/*
 * Runs a full-screen game canvas one frame at a time and replaces the platform soft-key menu with
 * its own List of commands. Each runFrame call measures the time since the previous call and
 * smooths it through the slot ring in advance. It passes the averaged value to the update hook and
 * then repaints. start, resume and showNotify restart the clock, while pause and hideNotify make
 * runFrame only sleep. initMenu creates the priority-sorted command Vector, so it must run before
 * any command or menu method. showMenu copies the labels into menuList in the same order, so
 * commandAction can map the selected index back to a Command and forward it to the listener set
 * with setCommandListener.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen extends Canvas implements CommandListener {
    public int width = 240;
    public int height = 320;
    public boolean paused = true;
    public GameMIDlet midlet;
    public boolean running = false;
    /**
     * Ring of accumulated frame times. Each slot collects every clamped delta since it was last
     * read, so once the ring has turned, the slot that advance reads holds the last slots.length
     * frames.
     */
    private int[] slots;
    /**
     * Averaged frame time in milliseconds handed to update; resetTimers sets it back to step.
     */
    private int frameDelay;
    private int slotIndex;
    /**
     * Assumed frame time, used to prefill the ring before any real timings exist.
     */
    private int step;
    /**
     * Upper bound on one frame's delta, so a long stall adds at most 500 ms to the ring.
     */
    private int maxStep;
    /**
     * Sum of the clamped deltas since resetTimers; nothing in this class reads it.
     */
    private int totalTime;

    public static Command newGameCommand;
    public static Command continueCommand;
    public static Command optionsCommand;
    public static Command aboutCommand;
    public static Command quitCommand;
    public static Command formBackCommand;
    public static Command serviceCommand;
    public static Command moreGamesCommand;
    public static Command backToMenuCommand;

    /**
     * Persisted as record 1 of the AppData store. initMenu writes these defaults on first use and
     * otherwise replaces them with the stored record.
     */
    public static byte[] saveData = { 1, 1, 1 };
    public byte savedFlag;
    /**
     * Static, so it decides for every screen whether updateCommands adds the continue entry.
     */
    public static boolean continueEnabled = false;

    public List menuList;
    /**
     * Commands in menu order, sorted by ascending priority value. It is null until initMenu
     * creates it.
     */
    public Vector commands;
    private Command backCommand;
    public Command menuCommand;
    private CommandListener commandListener;

    /**
     * Time of the last measured frame. start and resume reset it, so time spent paused is not
     * counted as one long frame.
     */
    private long lastTime;
    private int frameCount = 0;

    public GameScreen() {
        setFullScreenMode(true);
        slots = new int[5];
      
        this.frameDelay = 20;
        this.maxStep = 500;
        this.step = 20;
    }
    /**
     * Creates a new List and command Vector on each call. It loads the save record and creates the
     * shared static commands only while newGameCommand is still null, that is, once.
     */
    public void initMenu(Object param) throws Exception {
        menuCommand = new Command(GameMIDlet.getString(19), Command.OK, 1);
        menuList = new List("游戏主菜单", List.IMPLICIT);
        menuList.addCommand(menuCommand);
        menuList.setCommandListener(this);
        commands = new Vector();

        if (newGameCommand == null) {
            RecordStore appData = null;
            try {
                // An empty store means first use, so the default saveData is written as record 1;
                // otherwise record 1 replaces saveData.
                if ((appData = RecordStore.openRecordStore("AppData", true)).getNumRecords() == 0) {
                    appData.addRecord(saveData, 0, saveData.length);
                } else {
                    saveData = appData.getRecord(1);
                }
                appData.closeRecordStore();
            } catch (Exception e) {
                // On failure saveData keeps its defaults, and the store is still closed if it was
                // opened.
                e.printStackTrace();
                if (appData != null) {
                    try {
                        appData.closeRecordStore();
                    } catch (Exception closeError) {
                    }
                }
            }

            savedFlag = saveData[1];
            formBackCommand = new Command(GameMIDlet.getString(5), Command.BACK, 2);
            continueCommand = new Command(GameMIDlet.getString(0), Command.SCREEN, 1);
            optionsCommand = new Command(GameMIDlet.getString(2), Command.SCREEN, 2);
            newGameCommand = new Command(GameMIDlet.getString(10), Command.SCREEN, 2);
            aboutCommand = new Command(GameMIDlet.getString(1), Command.SCREEN, 6);
            serviceCommand = new Command(GameMIDlet.getString(11), Command.SCREEN, 7);
            moreGamesCommand = new Command("更多游戏", Command.SCREEN, 8);
            quitCommand = new Command(GameMIDlet.getString(3), Command.EXIT, 9);
            backToMenuCommand = new Command("返回主菜单", Command.SCREEN, 10);
        }

        // Resulting order by priority: new game and options (2), about (6), service (7), more
        // games (8), quit (9). Continue is only added later, by updateCommands.
        addCommand(newGameCommand);

        addCommand(optionsCommand);
        addCommand(aboutCommand);
        savedFlag = saveData[1];

        if (serviceCommand != null) {
            addCommand(serviceCommand);
        }

        addCommand(moreGamesCommand);
        addCommand(quitCommand);
    }
    /**
     * Empty here, so paint draws nothing unless a subclass overrides this.
     */
    public void render(Graphics g) {
    }

    public void onKeyDown(int keyCode, int gameAction) {
    }

    public void onKeyUp(int keyCode, int gameAction) {
    }

    /**
     * Refreshes the menu entries, zeroes the timing ring and restarts the clock, so the first
     * runFrame measures only the time since this call.
     */
    public void start() {
        refreshCommands();
        this.running = true;
        this.paused = false;
        resetTimers();
        this.lastTime = System.currentTimeMillis();
    }

    /**
     * Prefills the ring so averaging starts near step instead of zero. Slot j receives step once
     * for each i from j to the end, so with 5 slots and step 20 the slots become 100, 80, 60, 40,
     * 20.
     */
    void resetTimers() {
        this.totalTime = 0;
        this.slotIndex = 0;
        slots = new int[slots.length];

        for (int i = slots.length - 1; i >= 0; i--) {
            for (int j = i; j >= 0; j--) {
                slots[j] += step;
            }
        }

        this.frameDelay = this.step;
    }

    // Averages the frame time over the slot ring
    private void advance(int deltaTime) {
        // Caps the delta and adds it to every slot, then reads, clears and moves past the current
        // slot; the result is that slot divided by the slot count. Just after resetTimers, a 40 ms
        // frame makes slot 0 hold 140, so frameDelay becomes 28 and slot 0 restarts at 0.
        if (deltaTime > maxStep) {
            deltaTime = maxStep;
        }

        totalTime += deltaTime;
        for (int i = 0; i < slots.length; i++) {
            slots[i] += deltaTime;
        }

        int delay = slots[slotIndex] / slots.length;
        slots[slotIndex] = 0;
        slotIndex = ++slotIndex % slots.length;
        this.frameDelay = delay;
    }

    public void pause() {
        if (!paused) {
            paused = true;
        }
    }

    /**
     * Unlike start, this keeps the timing ring, so the average carries over from before the pause.
     */
    public void resume() {
        paused = false;
        running = true;
        refreshCommands();
        lastTime = System.currentTimeMillis();
    }

    public void stop() {
        running = false;
        paused = false;
    }

    public void update(int deltaTime) {
    }

    public void paint(Graphics g) {
        // Drawing happens only while running, so render is never reached before start or after
        // stop.
        if (this.running) {
            render(g);
        }
    }

    // Key codes -6 and -7 open the menu; -5 is reported as key 53 with game action 8
    public void keyPressed(int keyCode) {
        // showMenu(true) first switches the entries to the in-game set.
        if (keyCode == -6 || keyCode == -7) {
            showMenu(true);
        } else if (keyCode == -5) {
            onKeyDown(KEY_NUM5, FIRE);
        } else {
            onKeyDown(keyCode, getGameAction(keyCode));
        }
    }

    public void keyReleased(int keyCode) {
        // Releases of the menu keys are dropped, matching keyPressed, which never passes them to
        // onKeyDown.
        if (keyCode != -6 && keyCode != -7) {
            if (keyCode == -5) {
                onKeyUp(KEY_NUM5, FIRE);
            } else {
                onKeyUp(keyCode, getGameAction(keyCode));
            }
        }
    }

    public void keyRepeated(int keyCode) {
        if (keyCode != -6 && keyCode != -7) {
            if (keyCode != -5) {
                getGameAction(keyCode);
            }
        }
    }

    public void hideNotify() {
        // The canvas is hidden when, for example, the menu List is shown. showNotify resumes only
        // while running, so a stopped screen stays stopped.
        if (running && !this.paused) {
            pause();
        }
    }

    public void showNotify() {
        if (running && this.paused) {
            resume();
        }
    }

    public final void runFrame() {
        try {
            if (!this.paused) {
                long currentTime = System.currentTimeMillis();
                int deltaTime = (int) (currentTime - lastTime);
                advance(deltaTime);
                lastTime = currentTime;
                // update gets the averaged frameDelay rather than the raw delta, so one slow frame
                // is spread over the next few.
                update(frameDelay);

                Display display = Display.getDisplay(midlet);
                // Painting is skipped while another Displayable, such as the menu, is current; the
                // sleep keeps the loop from spinning.
                if (display.getCurrent() == this) {
                    repaint();
                    serviceRepaints();
                } else {
                    Thread.sleep(50L);
                }
            } else {
                Thread.sleep(50L);
            }

            // Every 251st frame sleeps 50 ms instead of 1 ms.
            if (++frameCount > 250) {
                Thread.sleep(50L);
                frameCount = 0;
            } else {
                Thread.sleep(1L);
            }
        } catch (Exception e) {
            // Any exception, including an interrupted sleep, is printed and only ends the current
            // frame.
            e.printStackTrace();
        }
    }

    /**
     * With refresh set, swaps the menu to the in-game set: new game, more games, service and quit
     * out, back-to-menu in. Nothing here adds them back.
     */
    public final void updateCommands(boolean refresh) {
        if (refresh) {
            removeCommand(newGameCommand);

            removeCommand(moreGamesCommand);
            removeCommand(serviceCommand);
            removeCommand(quitCommand);
            addCommand(backToMenuCommand);
        }

        if (savedFlag != saveData[1]) {
            savedFlag = saveData[1];
        }

        // Removed first and re-added only when continueEnabled, so the continue entry appears at
        // most once and follows the flag.
        removeCommand(continueCommand);
        if (continueEnabled) {
            addCommand(continueCommand);
        }
    }

    public final void refreshCommands() {
        updateCommands(false);
    }

    public static void setContinueEnabled(boolean enabled) {
        continueEnabled = enabled;
    }

    // Commands are kept in the menu list, ordered by priority
    public void addCommand(Command command) {
        // Inserts before the first command with a strictly higher priority value, so equal
        // priorities keep insertion order; a command already present is ignored. Nothing is
        // attached to the Canvas itself, so commands are reached only through menuList.
        if (!commands.contains(command)) {
            int position = -1;
            for (int i = 0; i < commands.size(); i++) {
                Command current = (Command) commands.elementAt(i);
                if (current.getPriority() > command.getPriority()) {
                    position = i;
                    break;
                }
            }

            if (position == -1) {
                commands.addElement(command);
            } else {
                commands.insertElementAt(command, position);
            }
        }
    }

    public void removeCommand(Command command) {
        // Removes the first equal element; a command not in the Vector is ignored.
        commands.removeElement(command);
    }

    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }

    public final void showMenu(boolean refresh) {
        Display display = Display.getDisplay(midlet);
        // The list is not rebuilt while it is already on screen.
        if (display.getCurrent() == menuList) {
            return;
        }

        updateCommands(refresh);

        // The list is cleared and refilled in Vector order, so entry i of menuList is commands
        // element i, which commandAction depends on.
        if (menuList.size() > 0) {
            while (menuList.size() > 0) {
                menuList.delete(0);
            }
        }

        for (int i = 0; i < commands.size(); i++) {
            String label = ((Command) commands.elementAt(i)).getLabel();
            menuList.append(label, null);
        }

        display.setCurrent(menuList);
    }

    public final void openMenu() {
        showMenu(false);
    }

    public void commandAction(Command command, Displayable displayable) {
        // The list selection and menuCommand both forward the Command at the selected index, with
        // this canvas as the Displayable; setCommandListener must have been called first.
        if ((displayable == menuList && command == List.SELECT_COMMAND) ||
                command == backCommand || command == menuCommand) {
            if (command != backCommand) {
                commandListener.commandAction(
                        (Command) commands.elementAt(menuList.getSelectedIndex()), this);
            } else {
                Display display = Display.getDisplay(midlet);
                display.setCurrent(this);

                while (menuList.size() > 0) {
                    menuList.delete(0);
                }
            }
        }
    }

}
