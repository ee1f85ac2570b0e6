/*
 * Runs the game's opening and menu screen. drawIntro shows a centred logo for the first 100
 * rendered frames, then draws one animationTable row per frame with up to three logo slots, and on
 * reaching row 33 calls openMenu and drops the loaded images. render reaches the intro only
 * through drawMain, which draws a pause notice instead while pauseShown is set; hideNotify sets it
 * and key -6 clears it. commandAction handles the menu commands: new game and continue go to the
 * MIDlet through handOverChoice, and options, about and service each build a Form and remember the
 * current screen in previousScreen so formBackCommand can return to it. Quit and back-to-menu show
 * a two-step confirmation screen, and initMenu loads the images through loadImages.
 */
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainScreen extends GameScreen
{
    /**
     * The info form built by the options, about or service command; it is set to null again when
     * formBackCommand on it returns to previousScreen.
     */
    private Form menuForm;

    /**
     * Read only by the options command, which needs it to be non-null and uses its totalTicks and
     * totalDetections for the record form.
     */
    public ScoreScreen session;

    public String text;

    private boolean firstFrame = true;

    public boolean started;

    /**
     * The screen that was current when menuForm was shown; formBackCommand restores it and then
     * clears it.
     */
    private Displayable previousScreen;

    /**
     * 0 for no choice, 1 for new game and 2 for continue. While it is 1 or 2, update returns early
     * and skips its 10 ms sleep.
     */
    private int menuChoice;

    private int secondsElapsed;

    /**
     * Accumulates update's deltaTime until it passes 20.
     */
    private int frameTicks;

    // animation
    public Image logoImage;

    public Image askImage;

    public Image lineImage;

    public Image yesImage;

    public Image noImage;

    public Image logo51Image = null;

    public Image logo52Image = null;

    public Image backgroundImage = null;

    /**
     * Six frames loaded from logo0 to logo5; table modes 0 to 4 index them directly, and mode 5
     * with value animationTypes[1] draws index 5.
     */
    public Image[] logoFrames;

    /**
     * Per-row extra delay in milliseconds, read only when animationTable is built.
     */
    public int animationDelay = 40;

    /**
     * The animationTable row that the next drawIntro call draws after the logo phase; it stops at
     * 33.
     */
    public int frameIndex = 0;

    /**
     * Horizontal position of slots 0, 1 and 2, measured from the left edge of a 176 by 208 area
     * centred on the screen.
     */
    public static int[] frameOffsets = new int[] { 35, 88, 140 };

    /**
     * Vertical offsets in pixels, added to a base y of 100 for rows whose mode is not 5.
     */
    public static int[] frameSteps = new int[] { 16, 14, 5, 1, -3, -2, 2 };

    /**
     * Values matched in mode 5: 18 draws logo51Image, 15 draws logoFrames[5], -2 draws
     * logo52Image, and 0 matches no branch, so that slot draws nothing for the row.
     */
    public static int[] animationTypes = new int[] { 18, 15, -2, 0 };

    /**
     * Each row is one animation frame. Columns 0 to 5 hold a (mode, value) pair for each of slots
     * 0 to 2, and column 6 holds a delay in milliseconds that drawIntro adds to a fixed 40 ms.
     * Mode -1 hides the slot. Mode 5 picks a composed image by matching the value against
     * animationTypes. Any other mode is a logoFrames index, and its value is a vertical offset.
     * Only columns 0 to 6 are read. animationDelay is copied in when the table is built, so
     * changing it later leaves the rows unchanged. drawIntro indexes up to row 33, so the table
     * must keep at least 34 rows.
     */
    public int[][] animationTable = new int[][] { { 2, frameSteps[6], 0, frameSteps[6], 1, frameSteps[6], 500 }, { 2, frameSteps[2], 0, frameSteps[2], 1, frameSteps[2], animationDelay }, { 2, frameSteps[1], 0, frameSteps[1], 1, frameSteps[1], animationDelay }, { 2, frameSteps[0], 0, frameSteps[0], 1, frameSteps[0], animationDelay, 2 },

    // 三图都不出现
    { -1, animationTypes[0], -1, animationTypes[0], -1, animationTypes[0], animationDelay },

    // 只动一张图
    { -1, animationTypes[0], 5, animationTypes[0], -1, animationTypes[0], animationDelay }, { -1, animationTypes[0], 5, animationTypes[1], -1, animationTypes[0], animationDelay }, { -1, animationTypes[0], 5, animationTypes[2], -1, animationTypes[0], animationDelay }, { -1, animationTypes[0], 5, animationTypes[3], -1, animationTypes[0], animationDelay },

    // 有两张图
    { -1, animationTypes[0], 5, animationTypes[0], -1, animationTypes[0], animationDelay },
    { -1, animationTypes[0], 5, animationTypes[1], 5, animationTypes[0], animationDelay, 1, },
    { -1, animationTypes[0], 5, animationTypes[2], 5, animationTypes[1], animationDelay },
    { 5, animationTypes[0], 5, animationTypes[3], 5, animationTypes[2], animationDelay },

    // 三张图同时动到最后一段
    { 5, animationTypes[1], 5, animationTypes[0], 5, animationTypes[3], animationDelay }, { 5, animationTypes[2], 5, animationTypes[1], 5, animationTypes[0], animationDelay }, { 5, animationTypes[3], 5, animationTypes[2], 5, animationTypes[1], animationDelay }, { 5, animationTypes[0], 5, animationTypes[3], 5, animationTypes[2], animationDelay }, { 5, animationTypes[1], 5, animationTypes[0], 5, animationTypes[3], animationDelay }, { 5, animationTypes[2], 2, frameSteps[0], 5, animationTypes[0], animationDelay }, { 5, animationTypes[3], 2, frameSteps[1], 5, animationTypes[1], animationDelay }, { 5, animationTypes[0], 2, frameSteps[2], 5, animationTypes[2], animationDelay },

    // 第一段动完
    { 5, animationTypes[1], 2, frameSteps[3], 5, animationTypes[3], animationDelay }, { 5, animationTypes[2], 2, frameSteps[4], 5, animationTypes[0], animationDelay }, { 5, animationTypes[3], 2, frameSteps[5], 5, animationTypes[1], animationDelay }, { 3, frameSteps[0], 2, frameSteps[6], 5, animationTypes[2], animationDelay }, { 3, frameSteps[1], 2, frameSteps[6], 5, animationTypes[3], animationDelay }, { 3, frameSteps[2], 2, frameSteps[6], 5, animationTypes[0], animationDelay }, { 3, frameSteps[3], 2, frameSteps[6], 5, animationTypes[1], animationDelay }, { 3, frameSteps[4], 2, frameSteps[6], 5, animationTypes[2], animationDelay },

    // 第二段动完
    { 3, frameSteps[5], 2, frameSteps[6], 5, animationTypes[3], animationDelay }, { 4, frameSteps[0], 2, frameSteps[6], 3, frameSteps[6], animationDelay }, { 4, frameSteps[1], 2, frameSteps[6], 3, frameSteps[6], animationDelay }, { 4, frameSteps[2], 2, frameSteps[6], 3, frameSteps[6], animationDelay },

    // 全部动完
    { 4, frameSteps[6], 2, frameSteps[6], 3, frameSteps[6], 1000 } };

    /**
     * Counts drawIntro calls; while it is 100 or less only logoImage is shown, so the table
     * animation starts on call 101.
     */
    public int introTicks = 0;

    /**
     * Set by hideNotify. While it is set, drawMain shows the pause notice and keyPressed only
     * listens for key -6 to clear it.
     */
    public boolean pauseShown = false;

    /**
     * Passes the stored choice to the MIDlet and marks the screen as started; start() clears both
     * again.
     */
    private void handOverChoice()
    {
        // menuChoice must be read before it is cleared below. A value of 1 (new game) asks the
        // MIDlet for a new game; 2 (continue) does not.
        super.midlet.setNewGame(menuChoice == 1);
        started = true;
        menuChoice = 0;
    }

    /**
     * Synchronized so that a command handler and other synchronized calls on this screen do not
     * interleave over the shared menuForm and previousScreen. The branches are tested in order and
     * at most one runs.
     */
    public final synchronized void commandAction(Command command, Displayable displayable)
    {
        // The superclass sees every command first; the branches below add this screen's own
        // handling.
        super.commandAction(command, displayable);
        Display display;
        // Shows a confirmation screen that starts in state 2.
        if (command == backToMenuCommand)
        {
            // This is the exit confirmation screen. In state 0, key -6 moves to state 1 and key -7
            // calls openMenu. In state 1, key -7 asks the MIDlet to quit and key -6 opens the
            // more-games page before the MIDlet ends. Back to the menu starts it in state 2: key -7
            // shows the in-game menu and key -6 the main menu.
            GameScreen quitScreen = new GameScreen()
            {
                // Holds null if the image fails to load.
                public Image exitImage = null;

                // State 2 and state 0 paint the same text; only state 1 paints exitImage.
                public int state = 2;

                {
                    try
                    {
                        exitImage = Image.createImage("/logo/exit.png");
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                public final void paint(Graphics g)
                {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, width, height);
                    switch (state)
                    {
                    case 0:
                        g.setColor(0xffffff);
                        g.drawString("确定退出游戏", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("是", 2, height - 25, 0);
                        g.drawString("否", width - Font.getDefaultFont().stringWidth("否"), height - 25, 0);
                        break;
                    case 1:
                        g.setColor(0xffffff);
                        g.drawImage(exitImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawString("是", 2, height - 25, 0);
                        g.drawString("否", width - Font.getDefaultFont().stringWidth("否"), height - 25, 0);
                        break;
                    case 2:
                        g.setColor(0xffffff);
                        g.drawString("确定退出游戏", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("是", 2, height - 25, 0);
                        g.drawString("否", width - Font.getDefaultFont().stringWidth("否"), height - 25, 0);
                        break;
                    }
                }

                // In every state a key other than -6 or -7 does nothing.
                public final void keyPressed(int key)
                {
                    switch (state)
                    {
                    case 0:
                        switch (key)
                        {
                        case -7:
                            super.midlet.menuScreen.openMenu();
                            break;
                        case -6:
                            System.out.println("1111111111111111");
                            state = 1;
                            repaint();
                            break;
                        }
                        break;
                    case 1:
                        switch (key)
                        {
                        case -7:
                            System.out.println("444444444444444444");
                            super.midlet.requestQuit();
                            repaint();
                            break;
                        case -6:
                            System.out.println("333333333333333333");
                            try
                            {
                                super.midlet.platformRequest("http://moregames.example/go");
                            }
                            catch (Exception exception)
                            {
                            }
                            finally
                            {
                                // In the finally block, the MIDlet is told it is destroyed whether
                                // or not platformRequest threw; any exception it throws is
                                // ignored.
                                super.midlet.notifyDestroyed();
                            }
                            repaint();
                            break;
                        }
                        break;
                    case 2:
                        switch (key)
                        {
                        case -7:
                            super.midlet.menuScreen.showMenu(true);
                            break;
                        case -6:
                            // optionsCommand is removed and added again after newGameCommand,
                            // which puts it later in the order of adds. In MIDP, adding a command
                            // that is already on a screen has no effect.
                            super.midlet.menuScreen.removeCommand(GameScreen.optionsCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.newGameCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.optionsCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.moreGamesCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.serviceCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.quitCommand);
                            // The back-to-menu command comes off the menu screen before it is
                            // shown in main-menu form.
                            super.midlet.menuScreen.removeCommand(GameScreen.backToMenuCommand);
                            super.midlet.menuScreen.showMenu(false);
                            break;
                        }
                        break;
                    }
                }

                public final void keyReleased(int key)
                {
                }
            };
            // The handlers read super.midlet, which is this anonymous screen's own inherited
            // field, so it must be copied in before the screen becomes current and receives keys.
            quitScreen.midlet = super.midlet;
            display = Display.getDisplay(super.midlet);
            display.setCurrent(quitScreen);
        }
        else if (command == moreGamesCommand)
        {
            // Same as the state 1, key -6 path of the confirmation screen: request the platform
            // page, ignore any failure, then end the MIDlet.
            try
            {
                super.midlet.platformRequest("http://moregames.example/go");
            }
            catch (Exception exception)
            {
            }
            finally
            {
                super.midlet.notifyDestroyed();
            }
        }
        else if (command == quitCommand)
        {
            // The same confirmation screen as for backToMenuCommand, but it starts in state 0. Key
            // -6 leads to state 1 and key -7 calls openMenu.
            GameScreen quitScreen = new GameScreen()
            {
                public Image exitImage = null;

                public int state = 0;

                {
                    try
                    {
                        exitImage = Image.createImage("/logo/exit.png");
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                public final void paint(Graphics g)
                {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, width, height);
                    switch (state)
                    {
                    case 0:
                        g.setColor(0xffffff);
                        g.drawString("确定退出游戏", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("是", 2, height - 25, 0);
                        g.drawString("否", width - Font.getDefaultFont().stringWidth("否"), height - 25, 0);
                        break;
                    case 1:
                        g.setColor(0xffffff);
                        g.drawImage(exitImage, width >> 1, height >> 1, Graphics.VCENTER | Graphics.HCENTER);
                        g.drawString("是", 2, height - 25, 0);
                        g.drawString("否", width - Font.getDefaultFont().stringWidth("否"), height - 25, 0);
                        break;
                    case 2:
                        g.setColor(0xffffff);
                        g.drawString("确定退出游戏", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
                        g.drawString("是", 2, height - 25, 0);
                        g.drawString("否", width - Font.getDefaultFont().stringWidth("否"), height - 25, 0);
                        break;
                    }
                }

                public final void keyPressed(int key)
                {
                    switch (state)
                    {
                    case 0:
                        switch (key)
                        {
                        case -7:
                            super.midlet.menuScreen.openMenu();
                            break;
                        case -6:
                            System.out.println("1111111111111111");
                            state = 1;
                            repaint();
                            break;
                        }
                        break;
                    case 1:
                        switch (key)
                        {
                        case -7:
                            System.out.println("444444444444444444");
                            super.midlet.requestQuit();
                            repaint();
                            break;
                        case -6:
                            System.out.println("333333333333333333");
                            try
                            {
                                super.midlet.platformRequest("http://moregames.example/go");
                            }
                            catch (Exception exception)
                            {
                            }
                            finally
                            {
                                super.midlet.notifyDestroyed();
                            }
                            repaint();
                            break;
                        }
                        break;
                    case 2:
                        switch (key)
                        {
                        case -7:
                            super.midlet.menuScreen.showMenu(true);
                            break;
                        case -6:
                            super.midlet.menuScreen.removeCommand(GameScreen.optionsCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.newGameCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.optionsCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.moreGamesCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.serviceCommand);
                            super.midlet.menuScreen.addCommand(GameScreen.quitCommand);
                            super.midlet.menuScreen.removeCommand(GameScreen.backToMenuCommand);
                            super.midlet.menuScreen.showMenu(false);
                            break;
                        }
                        break;
                    }
                }

                public final void keyReleased(int key)
                {
                }
            };
            // As above, midlet must be set before the screen is shown.
            quitScreen.midlet = super.midlet;
            display = Display.getDisplay(super.midlet);
            display.setCurrent(quitScreen);
        }
        else if (displayable == menuForm && command == GameScreen.formBackCommand)
        {
            // Only formBackCommand coming from the current menuForm ends up here; from any other
            // displayable it matches no later branch and reaches the final return.
            display = Display.getDisplay(super.midlet);
            display.setCurrent(previousScreen);
            // Clearing both references lets the form and the screen it covered be collected, and
            // the next info command fills them again.
            previousScreen = null;
            menuForm = null;
        }
        else if (command == newGameCommand)
        {
            // Each branch sets menuChoice first because handOverChoice reads it and then clears
            // it.
            menuChoice = 1;
            handOverChoice();
        }
        else if (command == continueCommand)
        {
            menuChoice = 2;
            handOverChoice();
        }
        else if (command == optionsCommand)
        {
            menuForm = new Form("游戏主菜单");
            menuForm.addCommand(formBackCommand);
            menuForm.setCommandListener(this);
            // The form title is replaced by a string fetched by index from GameMIDlet.
            menuForm.setTitle(GameMIDlet.getString(2));
            // A totalTicks of 0 or less counts as no saved record. session must be set before this
            // command arrives.
            if (session.totalTicks > 0)
            {
                // worldIndex is shown plus one, so index 0 appears as level 1.
                int level = LevelCanvas.worldIndex + 1;
                menuForm.append(new StringBuffer("级别：  ").append(level).append("\n").toString());
                menuForm.append(new StringBuffer("被探测到总次数：  ").append(session.totalDetections).append("\n").toString());
                // the total counts ticks at 25 per second
                int totalSeconds = session.totalTicks / 25;
                // Worked example: a totalTicks of 93750 is 3750 s, which gives 1 h, 62 min mod 60 =
                // 2 and 30 s, shown as "1:02:30". Minutes and seconds are split into digits so
                // they always show two places; hours are not padded.
                int totalMinutes = totalSeconds / 60;
                // Hours come straight from seconds, so totals of 100 hours or more still print in
                // full.
                int hours = totalSeconds / 60 / 60;
                int seconds = totalSeconds % 60;
                int minutes = totalMinutes % 60;
                int secondsTens = seconds / 10;
                int secondsOnes = seconds % 10;
                int minutesTens = minutes / 10;
                int minutesOnes = minutes % 10;
                menuForm.append(new StringBuffer("总时间：  ").append(hours).append(":").append(minutesTens).append(minutesOnes).append(":").append(secondsTens).append(secondsOnes).append("秒")
                        .append("\n").toString());
            }
            else
            {
                // Shown when totalTicks is 0 or negative.
                menuForm.append("没记录保存\n");
            }
            // The about and service branches follow the same pattern: build the form, remember the
            // current screen, then show the form.
            display = Display.getDisplay(super.midlet);
            // Saves what was on screen so that formBackCommand on this form can restore it.
            previousScreen = display.getCurrent();
            display.setCurrent(menuForm);
        }
        else if (command == aboutCommand)
        {
            menuForm = new Form("游戏主菜单");
            menuForm.addCommand(formBackCommand);
            menuForm.setCommandListener(this);
            menuForm.setTitle(GameMIDlet.getString(1));
            // text must be set before this command arrives; Form.append does not accept a null
            // String.
            menuForm.append(text);
            display = Display.getDisplay(super.midlet);
            previousScreen = display.getCurrent();
            display.setCurrent(menuForm);
        }
        else
        {
            // Any command not matched above ends here without effect.
            if (command != serviceCommand)
            {
                return;
            }
            menuForm = new Form("游戏主菜单");
            menuForm.addCommand(formBackCommand);
            menuForm.setCommandListener(this);
            menuForm.setTitle(GameMIDlet.getString(11));
            menuForm.append("公司名称：\n示例游戏公司\n客服电话：\n010-00000000\n客服邮箱：\nservice@company.example\n");
            display = Display.getDisplay(super.midlet);
            previousScreen = display.getCurrent();
            display.setCurrent(menuForm);
        }
    }

    /**
     * Runs the superclass setup, then loads images. loadImages catches its own exceptions, so the
     * catch here does not stop initMenu from returning normally.
     */
    public final void initMenu(Object obj) throws Exception
    {
        super.initMenu(obj);
        try
        {
            loadImages();
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * Clears the menu choice and started flag before the superclass starts the screen, so a
     * restart does not act on an old choice.
     */
    public final void start()
    {
        menuChoice = 0;
        started = false;
        super.start();
    }

    public final void update(int deltaTime)
    {
        try
        {
            // frameTicks is reset to 0 rather than reduced, so the part above 20 is dropped each
            // time. With deltaTime 15 the counter rises on every second call.
            frameTicks += deltaTime;
            if (frameTicks > 20)
            {
                frameTicks = 0;
                secondsElapsed++;
            }
            // Only cleared here; nothing in this class reads it.
            if (firstFrame)
            {
                firstFrame = false;
            }
            // After a menu choice, update returns without sleeping.
            if (menuChoice == 1)
            {
                return;
            }
            if (menuChoice == 2)
            {
                return;
            }
            // Otherwise each update sleeps 10 ms; an interruption is caught by the handler below
            // and ends the call.
            Thread.sleep(10);
        }
        catch (Exception e)
        {
            return;
        }
    }

    /**
     * All drawing goes through drawMain, which chooses between the pause notice and the intro.
     */
    public final void render(Graphics g)
    {
        drawMain(g);
    }

    /**
     * Loads only the fields that are still null, so a repeat call after stop, which drops
     * logoImage, reloads just that image. If one load throws, the fields after it stay null, and
     * the message is printed instead of passing the error on.
     */
    private void loadImages()
    {
        try
        {
            if (this.logoImage == null)
            {
                this.logoImage = Image.createImage("/logo/gameLogo.png");
            }

            if (this.backgroundImage == null)
            {
                this.backgroundImage = Image.createImage("/logo/bg.png");
            }
            if (this.logoFrames == null)
            {
                this.logoFrames = new Image[6];
                // The frame files are numbered 0 to 5, matching the six array slots.
                for (int i = 0; i < 6; i++)
                {
                    this.logoFrames[i] = Image.createImage("/logo/logo" + i + ".png");
                }
            }
            if (this.logo51Image == null)
            {
                this.logo51Image = Image.createImage("/logo/logo51.png");
            }
            if (this.logo52Image == null)
            {
                this.logo52Image = Image.createImage("/logo/logo52.png");
            }
            if (this.askImage == null)
            {
                this.askImage = Image.createImage("/logo/ask.png");
            }
            if (this.lineImage == null)
            {
                this.lineImage = Image.createImage("/logo/line.png");
            }
            if (this.yesImage == null)
            {
                this.yesImage = Image.createImage("/logo/yes.png");
            }
            if (this.noImage == null)
            {
                this.noImage = Image.createImage("/logo/no.png");
            }
        }
        catch (Exception e)
        {
            System.out.println("there is a error when init");
        }
    }

    /**
     * Clears the screen to black, draws the centred background, then draws the three slots of the
     * current animationTable row.
     */
    private void drawAnimation(Graphics g)
    {
        // The clip is reset to start at the origin, with its current size, before the full clear.
        g.setClip(0, 0, g.getClipWidth(), g.getClipHeight());
        g.setColor(0);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        if (this.backgroundImage != null)
        {
            g.drawImage(this.backgroundImage, this.width >> 1, this.height >> 1, 3);
        }
        // The subtraction binds tighter than the shift, so this is (width - 176) / 2. On a 240 by
        // 320 screen this gives deviationX 32 and deviationY 56, which centres the 176 by 208
        // layout.
        int deviationX = this.width - 176 >> 1;
        int deviationY = this.height - 208 >> 1;

        // Without the frames only the black fill and background are drawn; this is the case after
        // releaseImages.
        if (this.logoFrames == null)
        {
            return;
        }

        // Slot i reads its mode from column 2i and its value from column 2i + 1.
        for (int i = 0; i < 3; i++)
        {
            if (this.animationTable[this.frameIndex][(i * 2)] != -1)
            {
                // For example, row 1, slot 0 has mode 2 and value frameSteps[2] = 5. On a 240 by
                // 320 screen logoFrames[2] is drawn centred at x = 32 + 35 = 67 and y = 100 + 56 +
                // 5 = 161.
                int baseX = deviationX + this.frameOffsets[i];
                // Modes 3 and 4 override the slot's own position, pinning logoFrames[3] to slot
                // 0's x and logoFrames[4] to slot 2's x, whichever slot holds them.
                if (this.animationTable[this.frameIndex][(i * 2)] == 3)
                {
                    baseX = deviationX + this.frameOffsets[0];
                }
                else if (this.animationTable[this.frameIndex][(i * 2)] == 4)
                {
                    baseX = deviationX + this.frameOffsets[2];
                }

                if (this.animationTable[this.frameIndex][(i * 2)] == 5)
                {
                    // Slots 1 and 2 shift the composed logos one pixel left; slot 0 is not
                    // shifted.
                    int[] composeDx =
                    { 0, -1, -1 };
                    if (this.animationTable[this.frameIndex][(i * 2 + 1)] == animationTypes[0])
                    {
                        // Anchor 17 is TOP | HCENTER, so these images hang down from y 73 or 72
                        // instead of being centred on y 100 like the frames.
                        g.drawImage(this.logo51Image, baseX + composeDx[i], 73 + deviationY, 17);
                    }
                    else if (this.animationTable[this.frameIndex][(i * 2 + 1)] == animationTypes[1])
                    {
                        // The mode is 5 here, so this always draws logoFrames[5], centred (anchor
                        // 3 is HCENTER | VCENTER).
                        g.drawImage(this.logoFrames[this.animationTable[this.frameIndex][(i * 2)]], baseX, 100 + deviationY, 3);
                    }
                    else if (this.animationTable[this.frameIndex][(i * 2 + 1)] == animationTypes[2])
                    {
                        g.drawImage(this.logo52Image, baseX + composeDx[i], 72 + deviationY, 17);
                    }
                }
                else
                {
                    // In modes 0 to 4 the mode is the frame index and the value moves the frame
                    // down from y 100; negative steps such as -3 lift it.
                    g.drawImage(this.logoFrames[this.animationTable[this.frameIndex][(i * 2)]], baseX, 100 + deviationY + this.animationTable[this.frameIndex][(i * 2 + 1)], 3);
                }
            }
        }
    }

    /**
     * Drops every image reference so they can be collected once the menu is open; loadImages would
     * load all of them again.
     */
    private void releaseImages()
    {
        this.logoImage = null;
        this.noImage = null;
        this.yesImage = null;
        this.lineImage = null;
        this.askImage = null;
        this.backgroundImage = null;
        this.logoFrames = null;
        this.logo51Image = null;
        this.logo52Image = null;
    }

    /**
     * Called once per render while not paused, so the intro advances one step per frame. Each
     * table frame also blocks the caller for the sleep below.
     */
    private void drawIntro(Graphics g)
    {
        this.introTicks += 1;
        g.setColor(0);
        g.fillRect(0, 0, this.width, this.height);
        if (this.introTicks <= 100)
        {
            if (this.logoImage != null)
            {
                g.drawImage(this.logoImage, this.width >> 1, this.height >> 1, 3);
            }
            return;
        }

        drawAnimation(g);
        try
        {
            // Row 0 waits 40 + 500 = 540 ms, most rows 40 + 40 = 80 ms, and row 33 waits 1040 ms.
            Thread.sleep(40 + this.animationTable[this.frameIndex][6]);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // The index advances after the row is drawn; once it reaches 33 it is held there, the menu
        // opens and the images are released.
        this.frameIndex += 1;
        if (this.frameIndex >= 33)
        {
            this.frameIndex = 33;
            openMenu();
            releaseImages();
        }
    }

    /**
     * While paused, neither introTicks nor frameIndex changes, so the intro resumes where it
     * stopped.
     */
    private void drawMain(Graphics g)
    {
        if (pauseShown)
        {
            // The fixed 666 by 666 clip and fill cover the whole screen on displays up to that
            // size.
            g.setClip(0, 0, 666, 666);
            g.setColor(0);
            g.fillRect(0, 0, 666, 666);
            g.setColor(0xffffff);
            // 暂停游戏
            g.drawString("游戏暂停", width >> 1, height >> 1, Graphics.TOP | Graphics.HCENTER);
            // 返回
            g.drawString("返回", 0, height - 30, 0);
        }
        else
        {
            drawIntro(g);
        }
    }

    public final void onKeyDown(int keyCode, int gameAction)
    {

    }

    /**
     * While paused, only key -6 does anything: it clears the pause and the next render resumes the
     * intro. Otherwise keys -6 and -7 store 1 or 0 in saveData[1] and then refresh the commands.
     */
    public final void keyPressed(int key)
    {
        if (pauseShown)
        {
            if (key == -6)
            {
                pauseShown = false;
            }
            return;
        }
        if (key == -6)
        {
            GameScreen.saveData[1] = 1;
            refreshCommands();
        }
        else if (key == -7)
        {
            GameScreen.saveData[1] = 0;
            refreshCommands();
        }
    }

    public final void showNotify()
    {
        super.showNotify();
    }

    /**
     * Any time the screen is hidden, the next render shows the pause notice instead of the intro.
     */
    public final void hideNotify()
    {
        System.out.println("2222222222222");
        this.pauseShown = true;
    }

    /**
     * Only logoImage is dropped here; the other images keep their references until releaseImages
     * runs.
     */
    public final void stop()
    {
        super.stop();
        this.logoImage = null;
    }
}
