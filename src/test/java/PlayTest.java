/*
 * Plays the real level files through GameDriver, one fresh launch per test, moving the player with
 * keys or by writing playerX and playerY, then checking LevelCanvas fields read by reflection.
 * Positions are in sixteenths of a pixel and tiles are 11 pixels, so tile t starts at t * 11 << 4.
 * The game states the tests wait on are 1 for play, 3 when the player or hostage is caught, 4 for
 * a message box, 5 while crawling, 6 at a terminal, 9 for a world intro, 12 when a world ends and
 * 13 for the summary. The small helpers build Conditions for GameDriver.waitFor and walk.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

/** The jobs of the game itself, played through the real level files with the keys. */
public class PlayTest {
    private static final int FIVE = GameDriver.FIVE, UP = GameDriver.UP, DOWN = GameDriver.DOWN,
            LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT;

    private GameDriver g;

    private GameDriver.Condition state(int state) {
        return () -> g.state() == state;
    }

    /**
     * Holds once the player's tile row is above the given row, which is how a walk through a door
     * or beam is ended.
     */
    private GameDriver.Condition row(int below) {
        return () -> g.tileY() < below;
    }

    private GameDriver.Condition room(int room) {
        // Requires state 1 as well, so the message and loading states on the way into a room do
        // not count as arriving.
        return () -> g.intField("currentLevel") == room && g.state() == 1;
    }

    private int[] actor(int index) {
        // One actor's ints: the tests read index 0 as x, index 1 as y, and index 2 as packed bits,
        // with the state in the low five and the facing in the next three.
        return ((int[][]) g.read("actorStates"))[index];
    }

    private byte[] roomRecords() {
        // Its length is the third column of the table in the first test; its bytes change as the
        // room runs.
        return (byte[]) g.read("actorData");
    }

    @Test
    public void everyWorldFileLoadsWhole() throws Exception {
        // Per world, per room: start tile x and y, slots of room records
        int[][][] rooms = {{{3, 36, 0}, {2, 5, 0}}, {{10, 26, 16}, {10, 26, 9}}, {{10, 26, 13}},
                {{10, 26, 9}, {10, 26, 0}}, {{10, 4, 8}}, {{10, 26, 13}, {19, 25, 0}}};
        g = GameDriver.launch();
        g.newGame();
        for (int world = 1; world <= 6; world++) {
            // The summary (state 13) moves on one world from worldIndex, so world - 2 lands on
            // world - 1; for world 1 that is -1 going to 0.
            g.write("gameState", 13);
            g.write("worldIndex", world - 2);
            g.key(FIVE);
            g.waitForState(9);
            g.key(FIVE);
            for (int room = 0; room < rooms[world - 1].length; room++) {
                if (room > 0) {
                    // Later rooms are reached by faking a catch: with no checkpoint, state 3 and
                    // its counter at 15 lead to a message box, and 5 then loads currentLevel.
                    g.write("checkpointState", -1);
                    g.write("currentLevel", room);
                    g.write("gameState", 3);
                    g.write("tickCounter", 15);
                    g.waitForState(4);
                    g.key(FIVE);
                }
                g.waitFor("world " + world + " room " + room, room(room));
                int[] expected = rooms[world - 1][room];
                assertEquals(expected[0], g.tileX());
                assertEquals(expected[1], g.tileY());
                assertEquals(expected[2], roomRecords().length);
                // Each map is at least as large as the 23 by 30 tile buffer the map is set up
                // with.
                assertTrue(g.intField("mapWidth") >= 23 && g.intField("mapHeight") >= 30);
                assertEquals(1, ((byte[]) g.read("solidMap"))[0]);
            }
        }
    }

    @Test
    public void newGameShowsTheWorldIntroThenTheFirstRoomWithItsOpeningMessage() throws Exception {
        g = GameDriver.launch();
        g.choose(g.midlet.menuScreen, GameScreen.newGameCommand);
        g.waitForState(9);
        g.key(FIVE);
        g.waitForState(4);
        // The opening message is group 0 of world 0, room 0.
        assertEquals(0, g.intField("textGroup"));
        assertEquals(0, LevelCanvas.worldIndex);
        assertEquals(0, g.intField("currentLevel"));
        g.key(FIVE);
        g.waitForState(1);
    }

    @Test
    public void thePlayerWalksEightWaysWallsBlockAndTheViewScrolls() throws Exception {
        g = GameDriver.launch();
        g.newGame();
        int x = g.intField("playerX"), y = g.intField("playerY");
        // '3' moves right and up at once, so x grows and y shrinks.
        g.hold('3', 400);
        assertTrue(g.intField("playerX") > x && g.intField("playerY") < y);
        // At 5,28 a wall above keeps the player on row 28, and the view stays at its left edge.
        g.placePlayer(5, 28);
        g.hold(UP, 500);
        assertEquals(28, g.tileY());
        assertEquals(0, g.intField("viewX"));
        // Near the right and top edges, walking left scrolls viewX while viewY stays at the top.
        g.placePlayer(28, 3);
        g.hold(LEFT, 300);
        assertTrue(g.intField("viewX") > 0);
        assertEquals(0, g.intField("viewY"));
    }

    @Test
    public void guardsPatrolAndStandingGuardsTurn() throws Exception {
        g = GameDriver.launch();
        g.newGame();
        int patrolX = actor(0)[0];
        // Bits 5 to 7 of word 2 are the facing; the wait below needs it to change.
        int facing = actor(1)[2] >> 5 & 7;
        g.waitFor("the patrol to walk and the standing guard to turn",
                () -> actor(0)[0] != patrolX && (actor(1)[2] >> 5 & 7) != facing);
        // 10 * 11 << 4 = 1760, so the standing guard has stayed on row 10 while turning.
        assertEquals(10 * 11 << 4, actor(1)[1]);
    }

    @Test
    public void aGuardThatSeesThePlayerChasesAndCatchesHimAndFiveRetriesTheRoom() throws Exception {
        g = GameDriver.launch();
        g.newGame();
        g.placePlayer(12, 4);
        // State 11 comes first, then 13 with y below 1760, so the guard has left row 10 towards
        // the player on row 4.
        g.waitFor("the alert", () -> (actor(1)[2] & 31) == 11);
        g.waitFor("the chase", () -> (actor(1)[2] & 31) == 13 && actor(1)[1] < 10 * 11 << 4);
        g.waitForState(4);
        assertTrue(g.flag("retryPending"));
        assertEquals(1, g.intField("detectionCount"));
        assertEquals(1, g.intField("totalDetections"));
        g.key(FIVE);
        g.waitForState(1);
        // The retry puts the player back on the room's start tile, 3,36 as in the first test, and
        // the guard back to state 1.
        assertEquals(3, g.tileX());
        assertEquals(36, g.tileY());
        assertEquals(1, actor(1)[2] & 31);
    }

    @Test
    public void theKnockOutItemLetsThePlayerKnockOutAGuardFromBehind() throws Exception {
        g = GameDriver.launch();
        g.newGame();
        // The first press opens the start zone's messages and the other three page through them,
        // so play resumes.
        g.keys(FIVE, 4);
        g.waitForState(1);
        // Without the item, 5 behind the guard at 12,12 does not put it in state 12.
        g.placePlayer(12, 12);
        g.key(FIVE);
        assertFalse((actor(1)[2] & 31) == 12);
        g.placePlayer(7, 32);
        g.key(FIVE);
        // The item is pickup 0, lying at 7,32.
        assertTrue(((boolean[]) g.read("pickupCollected"))[0]);
        g.placePlayer(12, 12);
        g.key(FIVE);
        assertEquals(12, actor(1)[2] & 31);
        // The knock-out does not stop play.
        assertEquals(1, g.state());
    }

    /**
     * The door sits on doorRow with its approach at column 10 just below. Without the key, 5 shows
     * a message and up stays blocked; after item is picked up at keyX,keyY, 5 opens the door and
     * walking up passes the row, or walk times out after 20 s.
     */
    private void openLockedDoor(int keyX, int keyY, final int doorRow, int item) throws Exception {
        g.placePlayer(10, doorRow + 1);
        g.key(FIVE);
        g.closeMessage();
        g.hold(UP, 300);
        assertEquals(doorRow + 1, g.tileY());
        g.placePlayer(keyX, keyY);
        g.key(FIVE);
        assertTrue(((boolean[]) g.read("pickupCollected"))[item]);
        g.placePlayer(10, doorRow + 1);
        g.key(FIVE);
        g.walk(UP, row(doorRow));
    }

    @Test
    public void keysOpenTheirLockedDoorsWhichOtherwiseShowTheirMessage() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(2);
        openLockedDoor(4, 25, 20, 1);
        openLockedDoor(4, 15, 10, 2);
    }

    @Test
    public void anAutomaticDoorOpensWhenNearUnlessItsCameraIsOn() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(4);
        g.placePlayer(10, 16);
        g.key(FIVE);
        g.closeMessage();
        // 15 * 23 + 10 is row 15, column 10 of a 23-wide solid map: the door above the player
        // stays solid while the camera is on.
        assertEquals(1, ((byte[]) g.read("solidMap"))[15 * 23 + 10]);
        g.placePlayer(4, 24);
        // The terminal at 4,24 switches the camera off with 5, as the terminal test shows; down
        // and 5 then lead back to room 0.
        g.key(FIVE);
        g.waitForState(6);
        g.key(FIVE);
        g.key(DOWN);
        g.key(FIVE);
        g.waitFor("the way back", room(0));
        g.placePlayer(10, 16);
        g.walk(UP, row(15));
    }

    @Test
    public void lasersBlinkCatchThePlayerAndThePlateSwitchesTheirOddStepsOff() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(3);
        g.placePlayer(10, 21);
        // Walking up from 10,21 runs into the beam, which catches the player (state 3).
        g.hold(UP, 600);
        g.waitForState(3);
        g.closeMessage();
        g.placePlayer(4, 24);
        g.key(FIVE);
        assertTrue(((boolean[]) g.read("plateSpent"))[0]);
        g.placePlayer(10, 21);
        // Waits for the room record bytes that the test takes as the beam's off step before
        // walking through.
        g.waitFor("the beam's off step", () -> roomRecords()[6] == 1 && roomRecords()[7] < 5);
        g.walk(UP, row(19));
        assertEquals(1, g.state());
    }

    @Test
    public void aPassageIsOpenedCrawledThroughAndLeftAtTheOtherEnd() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(3);
        g.placePlayer(10, 12);
        g.key(FIVE);
        // The first 5 sets the low four bits of object byte 7 to 1, opening the passage; the
        // second enters it (state 5).
        assertEquals(1, ((byte[]) g.read("objectData"))[7] & 15);
        g.key(FIVE);
        g.waitForState(5);
        // Walks until playerY is exactly 6 * 11 << 4 = 1056, the other end, where 5 gets the
        // player out.
        g.walk(UP, () -> g.intField("playerY") == 6 * 11 << 4);
        g.key(FIVE);
        g.waitForState(1);
        assertEquals(6, g.tileY());
        g.hold(UP, 300);
        assertTrue(g.tileY() < 6);
    }

    @Test
    public void liftsCarryThePlayerToTheOtherRoomAndBack() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(2);
        g.placePlayer(11, 5);
        g.key(FIVE);
        // The lift puts the player in room 1 at 10,20; the next 5 there goes back to room 0, on
        // row 5.
        g.waitFor("room 2", room(1));
        assertEquals(10, g.tileX());
        assertEquals(20, g.tileY());
        g.key(FIVE);
        g.waitFor("room 1", room(0));
        assertEquals(5, g.tileY());
    }

    @Test
    public void walkingOffAnEdgeEntersTheNeighbourAndNeighbourZeroFinishesTheWorld() throws Exception {
        g = GameDriver.launch();
        g.newGame();
        g.placePlayer(31, 5);
        // Leaving at the right edge enters room 1 on column 0 of the same row.
        g.walk(RIGHT, room(1));
        assertEquals(0, g.tileX());
        assertEquals(5, g.tileY());
        g.placePlayer(20, 21);
        // The right edge near 20,21 of room 1 leads to neighbour 0, which ends the world (12) and
        // shows its summary (13).
        g.walk(RIGHT, state(12));
        g.waitForState(13);
    }

    @Test
    public void theTerminalWatchesAnotherRoomSwitchesItsCameraAndLeaves() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(4);
        g.placePlayer(4, 24);
        g.key(FIVE);
        g.waitForState(6);
        assertEquals(1, g.intField("currentLevel"));
        // The array is read once and checked after each key, so the game changes this same array
        // in place.
        boolean[] cameras = (boolean[]) g.read("switchOn");
        assertTrue(cameras[1]);
        g.key(FIVE);
        // Each 5 at the terminal flips the watched room's camera.
        assertFalse(cameras[1]);
        g.key(FIVE);
        assertTrue(cameras[1]);
        g.key(DOWN);
        g.key(FIVE);
        g.waitFor("the way back", room(0));
        // Leaving the terminal puts the player back on the tile it was used from.
        assertEquals(4, g.tileX());
        assertEquals(24, g.tileY());
    }

    @Test
    public void aMessageZoneBlinksAndFiveShowsItsMessagesPagedWithUpAndDown() throws Exception {
        g = GameDriver.launch();
        g.newGame();
        // Standing in the start zone makes the icon blink, with message type 72.
        g.waitFor("the blinking icon", () -> g.intField("alertTimer") > 0);
        assertEquals(72, g.intField("messageType"));
        g.key(FIVE);
        g.waitForState(4);
        assertEquals(2, g.intField("textGroup"));
        // A page of a message holds four lines: the fourth (red, kind 9) is drawn on the first page, in the
        // box whose text starts at 223 (320 - 100 and three border lines)
        Image screen = Image.createImage(240, 320);
        // Synchronized on the canvas so the four writes and the paint happen as one step against
        // any other code holding that lock.
        synchronized (g.game) {
            String[] lines = (String[]) g.read("textLines");
            Arrays.fill(lines, 0, 4, "||||||||||");
            g.write("textLineCount", 4);
            g.write("textKind", 9);
            g.write("frameReady", true);
            g.game.paint(screen.getGraphics());
        }
        int lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        int[] fourthLine = new int[20 * lineHeight];
        // Reads a 20-pixel-wide strip from x 18, one line high, at the fourth line's top: 223 plus
        // three line heights.
        screen.getRGB(fourthLine, 0, 20, 18, 223 + 3 * lineHeight, 20, lineHeight);
        boolean drawn = false;
        for (int i = 0; i < fourthLine.length; i++) {
            // Only red matters; the alpha byte is masked off.
            drawn |= (fourthLine[i] & 0xffffff) == 0xff0000;
        }
        assertTrue(drawn);
        // Down and up move textIndex by one page; three downs from page 0 go past the last page
        // and back to play.
        g.key(DOWN);
        assertEquals(1, g.intField("textIndex"));
        g.key(UP);
        assertEquals(0, g.intField("textIndex"));
        g.key(DOWN);
        g.key(DOWN);
        g.key(DOWN);
        g.waitForState(1);
    }

    @Test
    public void theHelpPointShowsItsMessagesThenFinishesTheWorld() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(2);
        // The lift to room 1 first, since the help point at 10,8 is there.
        g.placePlayer(11, 5);
        g.key(FIVE);
        g.waitFor("room 2", room(1));
        g.placePlayer(10, 8);
        g.key(FIVE);
        // The help point's messages are group 12, four pages, after which the world ends.
        g.readMessages(12, 4);
        g.waitForState(12);
    }

    @Test
    public void theExitZoneEndsTheLastWorldOnlyWithTheHostageFollowing() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(6);
        g.placePlayer(17, 24);
        // Stepping onto the exit zone without the hostage leaves the game in play.
        g.hold(DOWN, 200);
        assertEquals(1, g.state());
        g.write("hostageFollows", true);
        // The hostage is put on tile 17,23, just above the player, with its follow flag set.
        g.write("hostageX", 17 * 11 << 4);
        g.write("hostageY", 23 * 11 << 4);
        // With the hostage along, the exit gives group 24, six pages, and then the world ends.
        g.readMessages(24, 6);
        g.waitForState(12);
    }

    @Test
    public void theHostageFollowsOnceItSeesThePlayerWhoCannotLeaveWithoutIt() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(6);
        assertTrue(g.flag("hostageActive"));
        g.placePlayer(1, 25);
        // Walking left off 1,25 shows a message at textIndex -1, and 5 keeps the player in room 0.
        g.walk(LEFT, state(4));
        assertEquals(-1, g.intField("textIndex"));
        g.key(FIVE);
        g.waitForState(1);
        assertEquals(0, g.intField("currentLevel"));
        g.placePlayer(12, 9);
        // At 12,9 the hostage sees the player, group 22 (five pages) is shown, and it follows.
        g.readMessages(22, 5);
        assertTrue(g.flag("hostageFollows"));
        g.waitForState(1);
        int hostageY = g.intField("hostageY");
        // 22 << 4 = 352, that is 22 pixels; up to 20 rounds of a short step down and a pause give
        // the hostage time to follow that far.
        for (int step = 0; step < 20 && g.intField("hostageY") <= hostageY + (22 << 4); step++) {
            g.hold(DOWN, 150);
            Thread.sleep(600);
        }
        assertTrue(g.intField("hostageY") > hostageY + (22 << 4));
        // Walking into the player it stops without touching guard 0, whose state it borrows
        assertEquals(0, actor(0)[4]);
    }

    @Test
    public void guardsAndLasersCatchTheHostageToo() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(6);
        g.write("hostageX", 21 * 11 << 4);
        g.write("hostageY", 4 * 11 << 4);
        // A guard's view at 21,4 and then a beam at 3,3 each catch the hostage (state 3), as they
        // would the player.
        g.waitForState(3);
        g.closeMessage();
        g.write("hostageX", 3 * 11 << 4);
        g.write("hostageY", 3 * 11 << 4);
        g.waitForState(3);
    }

    @Test
    public void theAlarmDoorStartsACountdownThatTheSwitchStopsAndThatRestartsTheWorldAtZero() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(5);
        g.placePlayer(10, 13);
        // Passing row 16 going down from 10,13 sets off the alarm, with more than 5000 ticks to
        // run.
        g.walk(DOWN, () -> g.tileY() > 16);
        assertTrue(g.intField("alarmTicks") > 5000);
        g.placePlayer(10, 21);
        // The switch at 10,21 stops the countdown at zero.
        g.key(FIVE);
        assertEquals(0, g.intField("alarmTicks"));
        g.placePlayer(10, 13);
        g.waitFor("the alarm", () -> g.intField("alarmTicks") > 0);
        g.placePlayer(10, 8);
        // With 3 ticks left the countdown runs out; closing its message restarts world 5 (index 4)
        // on row 4 with the alarm cleared.
        g.write("alarmTicks", 3);
        g.closeMessage();
        assertEquals(4, LevelCanvas.worldIndex);
        assertEquals(4, g.tileY());
        assertEquals(0, g.intField("alarmTicks"));
    }

    @Test
    public void theWorldSummaryShowsTimeAndDetectionsAndFiveGoesOnToTheNextWorld() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(3);
        g.placePlayer(10, 5);
        // Walking up from 10,5 in world 3 ends it (12), then shows the summary (13).
        g.walk(UP, state(12));
        g.waitForState(13);
        assertTrue(g.intField("elapsedTicks") > 0);
        g.waitFor("the time shown", () -> g.game.timeText != null);
        g.key(FIVE);
        g.waitForState(9);
        // 5 on the summary starts world 4, worldIndex 3.
        assertEquals(3, LevelCanvas.worldIndex);
    }

    @Test
    public void afterTheLastWorldTheFinalScreenShowsStarsAndFiveGoesBackToTheMenuWithTheSaveDeleted() throws Exception {
        g = GameDriver.launch();
        g.enterWorld(6);
        // The summary in world 6 finishes the game: a message first, with gameCompleted set, then
        // the final screen in state 13.
        g.write("gameState", 13);
        g.key(FIVE);
        g.waitForState(4);
        assertTrue(g.flag("gameCompleted"));
        g.key(FIVE);
        g.waitForState(13);
        g.waitFor("the stars", () -> g.game.timeText != null);
        assertEquals(5, g.intField("starRating"));
        g.key(FIVE);
        // The menu canvas or its list may be current, depending on how far the switch has gone.
        g.waitFor("the menu", () -> g.current() == g.midlet.menuScreen
                || g.current() == g.midlet.menuScreen.menuList);
        try {
            // Opening the game's record store without creating it must fail, since finishing the
            // game deleted the save.
            RecordStore.openRecordStore("", false);
            throw new AssertionError("the save is still there");
        } catch (RecordStoreNotFoundException expected) {
        }
    }
}
