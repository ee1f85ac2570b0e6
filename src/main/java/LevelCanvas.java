/*
 * Runs one world of a stealth game on a MIDP canvas. It loads rooms from a per-world resource
 * file, advances the game in fixed 40 ms ticks from update, and draws the current state in paint.
 * A single gameState integer picks what each tick does: loading, play, scripted moves, caught,
 * messages, crawling through passages, the monitor view, the intro or the world summary. Paint
 * reads the same fields to pick what to draw, so the two synchronized methods share all state
 * through fields, and key handlers feed them through flags that the tick consumes. Positions are
 * kept in sixteenths of a pixel on 11-pixel tiles, actor behaviour is packed into int words, and
 * progress is saved to a five-record RecordStore on room entry and read back on start.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Extends ScoreScreen, whose lifecycle calls (startSession, start, pause, resume, stop) it chains
 * to. It uses fields it never declares, such as width, height, totalDetections and totalTicks, so
 * those come from its superclass chain. Every displayed string is fetched by numeric id through
 * GameMIDlet.getOffsetString.
 */
public final class LevelCanvas
        extends ScoreScreen {
    /**
     * Public flag that is set together with running = false when the completed-game summary is
     * confirmed; it is cleared on every session start and on restartGame.
     */
    public boolean exitRequested = false;

    /**
     * True while a game is under way. restartGame sets it, startSession sets it when it finds a
     * usable save, and confirming the completed-game summary clears it.
     */
    public boolean running;
    /**
     * After startSession all three names point at one TileMap, so drawing, sweep collision and
     * path search all work on the same loaded room.
     */
    private TileMap map, mapCollider, pathMap;
    /**
     * Room index and follow-up gameState queued by changeState. The loading case of update applies
     * them on a later tick, only after the loading screen has been painted.
     */
    private int pendingLevel, pendingState;
    /**
     * False from changeState until loadLevel completes. renderFrame draws nothing while it is
     * false, so a half-loaded room is never painted, and it stays false if loading throws.
     */
    private boolean dirty;
    /**
     * Reloaded on every room load: the outdoors sheet for world index 2, the indoors sheet
     * otherwise. drawTile cuts 11-pixel tiles from it, and drawDoor draws tilesetFrames frame 0
     * from it.
     */
    private Image tilesetImage;
    // Sprite sheet - common graphics
    private Image commonImage = null;
    /**
     * Frame table for commonImage with four shorts per frame (x, y, width, height in the sheet),
     * read by loadShortResource and indexed by drawFrame as frame * 4.
     */
    private short[] commonFrames = null;
    /**
     * Single frame (index 0) on the tileset, set per theme in update; drawDoor uses it for the
     * sliding automatic door.
     */
    private short[] tilesetFrames = new short[4]; // x, y, w, h
    /**
     * Created lazily by the first paint that draws. showTextMessage measures words with it, so
     * paint must have created it before any message is wrapped.
     */
    private Font font = null;
    // Game state variables
    private boolean showIntro = false, helpPending = false;
    /**
     * One byte per tile, row-major at y * mapWidth + x. Any value above 0 blocks movement, line of
     * sight and path search, and bits 1-2 hold a height of 0-3 rows that drawTileRegion uses to
     * redraw scenery over sprites. Door cells are switched between 1 and 0 as doors close and
     * open.
     */
    private byte solidMap[];
    // View and player position
    private int viewX, viewY;
    /**
     * Player top-left in sixteenths of a pixel: tile n starts at n * 11 << 4, so tile 3 is 528.
     * The player box is 224 by 176 units (14 by 11 pixels), and (x >> 4) + 7, (y >> 4) + 5 is the
     * centre point that trigger tests use.
     */
    private int playerX, playerY;
    /**
     * Vertical drawing offset in sixteenths of a pixel, used by lift and passage animations.
     * drawPlayer adds slideOffset >> 4 to the sprite's y, and movePlayer resets it to 0 on every
     * playing tick.
     */
    private int slideOffset;
    /**
     * False after initLevel, which makes the first loadLevel of a world read the tile overlays,
     * laser patterns, objects and switch states from the file. Later room loads skip those blocks
     * and keep the live copies, so world-wide state survives room changes.
     */
    private boolean levelInitialized;
    /**
     * Tile index grid of the loaded map, taken from the TileMap after loading; drawPlayer and
     * drawTileRegion read it to find overlay tiles.
     */
    private byte tileIds[];
    private int mapWidth, mapHeight;
    /**
     * 2 for the outdoors tileset and 1 for indoors; selects which tile numbers passages write and
     * which wall tiles drawDoor redraws.
     */
    private int themeId;
    /**
     * Room start tile read from the room header, used when levelKind is 0 and copied into
     * checkpoints.
     */
    private byte startTileX, startTileY;
    /**
     * -1 means no checkpoint is pending, and the next loadLevel then saves a fresh one. Any other
     * value is the levelKind of the saved entry, and loadLevel then restores position and object
     * state from the saved copies instead.
     */
    private int checkpointState;
    /**
     * The tile and pixel coordinates are the ones saveCheckpoint captured before loadLevel applied
     * its entry placement, so a restore replays the same placement and lands at the same spot.
     */
    private byte checkpointTileX, checkpointTileY;
    private int checkpointPixelX, checkpointPixelY;
    /**
     * Neighbouring room numbers, one-based. Walking past an edge calls changeState(value - 1), so
     * a 0 makes that edge finish the world through changeState's level -1 branch.
     */
    private byte northLevel, westLevel, eastLevel, southLevel;
    /**
     * Whole-tile shifts between adjacent rooms. Leaving adds the old room's offset to the
     * coordinate along the edge, and loadLevel subtracts the new room's, so differently aligned
     * rooms line up.
     */
    private byte verticalEdgeOffset, horizontalEdgeOffset;
    /**
     * Maps a tile index to the overlay tile drawn in front of sprites; 127 means the tile has
     * none.
     */
    private byte tileFrameMap[];
    /**
     * Flat record list of world-wide objects: a type byte, then fields (pickups 3, passages 6,
     * message zones 7, hostage 3, plates none). State bytes are changed in place. savedObjects is
     * the checkpoint copy, written as record 4.
     */
    private byte objectData[], savedObjects[];
    /**
     * Flat record list of the current room's objects: a type byte, then fields (lifts 5, doors 4,
     * lasers 7, help and alarm pads 2, exit zones 4, terminals 3). Door states and laser counters
     * are updated in place each tick.
     */
    private byte actorData[];
    /**
     * Used only to size drawOrderKeys, one key per door and per laser.
     */
    private int doorCount, laserCount;
    /**
     * Three collected flags. Index 0 is object type 67, which enables knockouts; index 1 is type
     * 66 and index 2 is type 70, which open door types 6 and 8. savedPickups is the checkpoint
     * copy.
     */
    private boolean pickupCollected[], savedPickups[];
    /**
     * usableItem is the pickup index whose HUD icon blinks this tick (-1 for none).
     * playerDirection uses 0 up, 1 left, 2 right, 3 down and 4-7 for the diagonals. actionState
     * picks the scripted move or sprite pose.
     */
    private int usableItem, playerDirection, actionState, idleCounter, animFrame, tickCounter, frameCounter,
            introProgress, fadeTimer, textScroll;
    /**
     * Per actor: [0] x and [1] y in sixteenths of a pixel; [2] a packed word (path length from bit
     * 24, path index in bits 16-23, step counter in bits 8-15, direction in bits 5-7, state in
     * bits 0-4); [3] packed path-follow data; [4] a stuck counter; then, from [5], the waypoints
     * as (x << 8) + y.
     */
    private int[][] actorStates;
    /**
     * Half-open range of actorStates slots that belong to the current room; every actor loop runs
     * from firstActor to lastActor - 1.
     */
    private int firstActor, lastActor;
    /**
     * guardsCanAlert is a per-room header flag that lets one chasing actor pause the patrols.
     * anyChasing and hostageWalking are recomputed at the start of every updateActors.
     */
    private boolean guardsCanAlert, anyChasing, hostageWalking;
    private boolean hostageActive;
    /**
     * Hostage position in sixteenths of a pixel, plus its own state, direction, step counter and
     * current path node; state 17 means standing still. Its path lives in the last row of
     * pathNodes.
     */
    private int hostageX, hostageY, hostageState, hostageDirection, hostageStep, hostageTarget, stuckCount;
    /**
     * Checkpoint copies taken by saveCheckpoint and written into record 1.
     */
    private boolean savedHostageActive;
    private int savedHostageX, savedHostageY;
    /**
     * Becomes true the first time the hostage starts walking toward the player. After that it
     * travels between rooms with the player and must reach an edge before the player may leave
     * through it.
     */
    private boolean hostageFollows, savedHostageFollows;
    /**
     * One list per laser pattern; each entry is a step length in ticks, and a laser is live during
     * its even-numbered steps.
     */
    private byte movePatterns[][];
    /**
     * Pressure plate tile per room, -1 for a room without one.
     */
    private byte plateX[], plateY[];
    /**
     * True for rooms without a plate and for used plates; false only while a room's plate is still
     * waiting. The file's plate records clear it on first load.
     */
    private boolean plateSpent[], savedPlateSpent[];
    /**
     * alertTimer counts down while a message zone's icon blinks: 175 ticks, or Integer.MAX_VALUE
     * in world index 0. messageGroup and messageType remember which zone set it.
     */
    private int alertTimer, messageGroup, messageType;
    /**
     * Static, so every instance shares it. initLevel sets it, and writeSaveData stores it as byte
     * 0 of record 1.
     */
    public static int worldIndex;
    /**
     * Resource path of the current world's file: "/level" + (worldIndex + 1) + ".bin", so world
     * index 0 reads "/level1.bin".
     */
    private String levelPath;
    /**
     * levelKind tells loadLevel how a room was entered: 0 start tile, 1 top edge after walking
     * south, 2 left edge after walking east, 3 right edge, 4 bottom edge, 5 and 6 the two lift
     * types, 7 monitor view, 8 back from the monitor. gameState selects the per-tick behaviour in
     * update.
     */
    private int levelKind, currentLevel, roomCount, gameState, introFrames, tickTotal;
    // Text IDs for dialog messages
    private char[][] textIdTable = {
            {' '},
            {},
            {'$', '%', '&'},
            {'\'', '(', ')'},
            {'*', '+'},
            {','},
            {'-'},
            {'.', '/', '0', '1'},
            {'2'},
            {'3'},
            {'4', 'E'},
            {'5', '6', '7', '8', '9'},
            {':', ';', '<', '='},
            {'>', '?', '@'},
            {'A'},
            {'B', 'C', 'D'},
            {'E'},
            {'F'},
            {'G', 'H', 'I'},
            {'J'},
            {'K'},
            {'L'},
            {'M', 'N', 'O', 'P', 'Q'},
            {'R'},
            {'S', 'T', 'U', 'V', 'W', 'X'},};
    /**
     * Wrapped lines of the current message, filled by showTextMessage. The array holds 40 lines,
     * and drawMessageBox shows them four per page.
     */
    private String[] textLines = new String[40];
    /**
     * textGroup is a row of textIdTable and textIndex a position in it, or -1 for a single message
     * outside any group. textPage is the page of four lines on screen.
     */
    private int textGroup, textIndex, textLineCount, textPage;
    /**
     * Taken from the message's first two characters; they choose the box layout and whether lines
     * are drawn.
     */
    private int textKind;
    private char textStyle;
    /**
     * String ids for each world's intro title and subtitle, indexed by worldIndex; both arrays
     * have six entries.
     */
    private int[] titleKeyIds = {12, 14, 16, 18, 20, 22};
    private int[] subtitleKeyIds = {13, 15, 17, 19, 21, 23};
    private String titleText, subtitleText;
    /**
     * One row of 100 nodes per actor, plus a final row for the hostage. Nodes are read as tile x
     * in the low byte and tile y in the next byte, and -1 ends a path.
     */
    private int[][] pathNodes;
    /**
     * Monitor camera pan: phase 2 moves right, 3 down, 1 left and 0 up, and each phase switches
     * when it passes a map edge. scrollX and scrollY are in sixteenths of a pixel.
     */
    private int scrollPhase, scrollX, scrollY;
    /**
     * One flag per room. When it is on, automatic doors that name that room as their switch stay
     * locked, and the monitor shows that room's picture; the monitor menu toggles it.
     */
    private boolean[] switchOn;
    /**
     * Checkpoint copy of switchOn, written as record 3.
     */
    private boolean[] savedSwitchOn;
    /**
     * menuSelection is the monitor menu row (0 toggles the switch, 1 leaves). returnLevel, returnX
     * and returnY are where the player stood before the monitor view, and they are used when
     * levelKind is 8.
     */
    private int menuSelection, returnLevel, returnX, returnY;
    /**
     * needsRepaint makes renderFrame redraw the monitor panel and menu. painted is set by paint
     * and gates the loading tick. restoreStateOnLoad makes the next loadLevel read the stored
     * records before restoring the checkpoint.
     */
    private boolean needsRepaint, painted, restoreStateOnLoad;
    /**
     * Hint target in pixels. -2 means no hint was set on the previous tick, which restarts
     * hintOffset at 28 and hintStep at 0 when a new hint appears.
     */
    private int hintX, hintY, hintOffset, hintStep;
    /**
     * 0 for a passage whose two ends share a row, 1 otherwise. drawPlayer clips the crawling
     * sprite to one tile of height for 0 and two for 1.
     */
    private int passageAxis;
    /**
     * Alarm countdown in ticks, at 25 ticks per second. Reaching 0 counts as a catch and leads to
     * a restart of world index 4.
     */
    private int alarmTicks;
    private boolean alarmFired;
    /**
     * The second last drawn into timerImage, so the image is redrawn only when the shown second
     * changes; -1 forces a redraw.
     */
    private int alarmDisplaySecond;
    private Image timerImage = null;
    /**
     * Makes the next paint clear the whole screen to black once.
     */
    private boolean fullRepaint;
    /**
     * Sight ranges in tiles for checkActorRange. detectionCount and elapsedTicks are per world,
     * and starRating is computed once for the final summary.
     */
    private int enemyRangeX, enemyRangeY, hostageRangeX, hostageRangeY, detectionCount, elapsedTicks, starRating;
    private boolean gameCompleted = false;
    /**
     * Set when the caught message is shown, so dismissing it retries the room instead of paging a
     * group.
     */
    private boolean retryPending;
    // Input state flags
    private boolean upHeld, downHeld, leftHeld, rightHeld, keyOne, keyThree, keySeven, keyNine, selectHeld, upPressed, downPressed, actionDone;
    /**
     * Latch marks: once a handler has taken a press, update clears that press at the end of the
     * tick.
     */
    private boolean selectConsumed = false, upConsumed = false, downConsumed = false;
    /**
     * Set after each tick, so paint only draws frames that follow fresh state.
     */
    private boolean frameReady;
    /**
     * Wall-clock base taken on the first update after a reset. 0 asks update for a new base;
     * loadLevel and clearInput set it so that time spent loading or paused is not replayed as
     * catch-up ticks.
     */
    private long lastTickTime = 0;
    /**
     * Milliseconds since lastTickTime as measured on the previous update, so each call adds only
     * the new difference.
     */
    private int lastElapsedMs;
    /**
     * Outputs of resolveMove: whether the move hit something, which axes were blocked, and the
     * corrected step for each axis.
     */
    private boolean moveBlocked, blockedX, blockedY;
    private int moveAdjustX, moveAdjustY;
    /**
     * liftIndex and passageIndex point at the record in use in actorData or objectData.
     * actionTimer counts ticks of a scripted move. rowCursor is the tile row drawPlayer redraws
     * over a climbing or crawling sprite. tickAccumulator holds milliseconds not yet spent on
     * ticks.
     */
    private int liftIndex, actionTimer, rowCursor, passageIndex, tickAccumulator;
    /**
     * Formatted time for the summary screen, cached until it is set back to null.
     */
    public String timeText;
    // Animation data
    private static int[] wobbleOffsets = new int[]{0, 1, 0, 1};
    /**
     * Depth sort keys, each (y << 16) + (kind << 8) + index, with kind 0 player, 1 actor, 2 door,
     * 3 laser and 4 hostage. loadLevel sizes the array, and drawWorld rebuilds it whenever
     * drawOrderBuilt is false.
     */
    private int[] drawOrderKeys = null;
    private boolean drawOrderBuilt = false;
    private int drawOrderCount;
    /**
     * Scratch frame reused by drawTile for one 11 by 11 tile.
     */
    private short[] tileFrame = new short[4];
    /**
     * The digits 0-9 followed by ':' at index 10; the alarm timer draws them one character at a
     * time.
     */
    private String digitChars = "0123456789:";

    /**
     * Creates the shared map, then looks for a save; only a store with exactly five records
     * counts. Byte 1 of record 1 is the room, or -1 when the stored world was finished. A room
     * number queues a load with restoreStateOnLoad set, so loadLevel reads every record before
     * restoring. Any failure prints its trace and leaves running false.
     */
    public final void startSession(Object arg) throws Exception {
        super.startSession(arg);
        map = new TileMap();
        map.clampX = true;
        map.clampY = true;
        // Collision and path search use the same map
        mapCollider = map;
        pathMap = map;
        running = false;
        // Try to load saved game data
        RecordStore store = null;
        try {
            // Opened without creating, so a first run with no store throws and ends in the catch
            // with running still false.
            store = RecordStore.openRecordStore(GameMIDlet.getOffsetString(96), false);
            int recordCount = store.getNumRecords();
            // Any other record count is ignored, which also leaves running false.
            if (recordCount == 5) {
                byte[] gameData = store.getRecord(1);
                // initLevel runs first: it resets the world counters and sets worldIndex, which
                // the branches below depend on.
                initLevel(gameData[0]);
                byte savedLevel = gameData[1];
                // changeState writes -1 when a world ends, so the saved game had reached that
                // world's summary and play resumes at the next world's intro.
                if (savedLevel == -1) {
                    // The saved world was finished, continue with the next one
                    initLevel(worldIndex + 1);
                    resetIntroState();
                    running = true;
                } else {
                    // Resume from saved state
                    checkpointState = gameData[2];
                    checkpointTileX = gameData[3];
                    checkpointTileY = gameData[4];
                    // Decode packed coordinates
                    checkpointPixelX = gameData[5] + (gameData[6] << 7) + (gameData[7] << 14) + (gameData[8] << 21);
                    // Both coordinates are rebuilt from four 7-bit groups written by packValue;
                    // bytes 104, 7, 0, 0 give 104 + (7 << 7) = 1000.
                    checkpointPixelY = gameData[9] + (gameData[10] << 7) + (gameData[11] << 14) + (gameData[12] << 21);
                    // Only queues the room; stateType 1 makes play start straight after the
                    // loading tick.
                    changeState(savedLevel, 1);
                    running = true;
                    // Tells loadLevel to pull the other records in through loadSaveData before it
                    // restores this checkpoint.
                    restoreStateOnLoad = true;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
        // Cleared on every path, including a failed load.
        exitRequested = false;
    }

    /**
     * Reads the five records back into the checkpoint and saved-state fields that
     * restoreCheckpoint later copies into the live game. Record 1 holds the scalar state at the
     * offsets writeSaveData uses; records 2, 3 and 5 are 0/1 bytes for pickups, switches and
     * plates; record 4 is the raw object list. An exception stops reading where it occurs and only
     * closes the store.
     */
    private void loadSaveData() {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(GameMIDlet.getOffsetString(96), false);
            recordStore.getNumRecords();
            // Player state data record
            byte[] playerState = recordStore.getRecord(1);
            byte[] pickups = recordStore.getRecord(2);
            byte[] switches = recordStore.getRecord(3);
            byte[] objects = recordStore.getRecord(4);
            byte[] plates = recordStore.getRecord(5);
            recordStore.closeRecordStore();
            // Parse player state data
            checkpointState = playerState[2];
            checkpointTileX = playerState[3];
            checkpointTileY = playerState[4];
            checkpointPixelX = playerState[5] + (playerState[6] << 7) + (playerState[7] << 14) + (playerState[8] << 21);
            checkpointPixelY = playerState[9] + (playerState[10] << 7) + (playerState[11] << 14) + (playerState[12] << 21);
            savedHostageX = playerState[13] + (playerState[14] << 7) + (playerState[15] << 14) + (playerState[16] << 21);
            savedHostageY = playerState[17] + (playerState[18] << 7) + (playerState[19] << 14) + (playerState[20] << 21);
            savedHostageActive = playerState[21] == 1;
            // Detection counts are merged with max, so reloading a save never lowers a count
            // already reached in this run.
            detectionCount = Math.max(detectionCount, playerState[22]);
            elapsedTicks = playerState[23] + (playerState[24] << 7) + (playerState[25] << 14) + (playerState[26] << 21);
            totalDetections = Math.max(totalDetections, playerState[27]);
            totalTicks = playerState[28] + (playerState[29] << 7) + (playerState[30] << 14) + (playerState[31] << 21);
            savedHostageFollows = playerState[32] == 1;
            // Restored so that an alarm countdown running at the checkpoint carries on after a
            // resume.
            alarmTicks = playerState[33] + (playerState[34] << 7) + (playerState[35] << 14) + (playerState[36] << 21);
            // Convert byte arrays to boolean arrays
            savedPickups = new boolean[pickups.length];
            for (int i = 0; i < pickups.length; i++) {
                savedPickups[i] = pickups[i] == 1;
            }
            savedSwitchOn = new boolean[switches.length];
            for (int i = 0; i < switches.length; i++) {
                savedSwitchOn[i] = switches[i] == 1;
            }
            // The record array itself becomes savedObjects; restoreCheckpoint copies it element by
            // element into objectData.
            savedObjects = objects;
            savedPlateSpent = new boolean[plates.length];
            for (int i = 0; i < plates.length; i++) {
                savedPlateSpent[i] = plates[i] == 1;
            }
        } catch (Exception e) {
            if (recordStore != null) {
                try {
                    recordStore.closeRecordStore();
                } catch (Exception closeError) {
                }
            }
        }
    }

    /**
     * Writes the world, the room and the checkpoint copies, not the live state, to five records in
     * a fixed order: 1 scalars, 2 pickups, 3 switches, 4 objects, 5 plates. An empty store gets
     * them added in that order, so their ids are 1 to 5; a non-empty store is overwritten by those
     * ids. RecordStoreException is swallowed, and records already set stay written.
     */
    private void writeSaveData() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore(GameMIDlet.getOffsetString(96), true);
            // Read back by startSession, loadSaveData and ScoreScreen.loadScores
            byte[] levelData = new byte[37];
            // Bytes 0-2 are single signed bytes; currentLevel is -1 here when changeState is
            // finishing the world.
            levelData[0] = (byte) worldIndex;
            levelData[1] = (byte) currentLevel;
            levelData[2] = (byte) checkpointState;
            levelData[3] = checkpointTileX;
            levelData[4] = checkpointTileY;
            // Ints are packed at fixed offsets: 5 and 9 checkpoint pixels, 13 and 17 hostage
            // position, 23 world ticks, 28 total ticks and 33 alarm ticks; flags sit at 21 and 32.
            packValue(levelData, 5, checkpointPixelX);
            packValue(levelData, 9, checkpointPixelY);
            packValue(levelData, 13, savedHostageX);
            packValue(levelData, 17, savedHostageY);
            levelData[21] = (byte) (savedHostageActive ? 1 : 0);
            levelData[22] = (byte) detectionCount;
            packValue(levelData, 23, elapsedTicks);
            levelData[27] = (byte) totalDetections;
            packValue(levelData, 28, totalTicks);
            levelData[32] = (byte) (savedHostageFollows ? 1 : 0);
            packValue(levelData, 33, alarmTicks);
            // Convert boolean arrays to byte arrays
            byte[] pickupData = new byte[savedPickups.length];
            for (int i = 0; i < pickupData.length; i++) {
                pickupData[i] = (byte) (savedPickups[i] ? 1 : 0);
            }
            byte[] switchData = new byte[savedSwitchOn.length];
            for (int i = 0; i < switchData.length; i++) {
                switchData[i] = (byte) (savedSwitchOn[i] ? 1 : 0);
            }
            byte[] objectData = savedObjects;
            byte[] plateData = new byte[savedPlateSpent.length];
            for (int i = 0; i < plateData.length; i++) {
                plateData[i] = (byte) (savedPlateSpent[i] ? 1 : 0);
            }
            if (recordStore.getNumRecords() != 0) {
                recordStore.setRecord(1, levelData, 0, levelData.length);
                recordStore.setRecord(2, pickupData, 0, pickupData.length);
                recordStore.setRecord(3, switchData, 0, switchData.length);
                recordStore.setRecord(4, objectData, 0, objectData.length);
                recordStore.setRecord(5, plateData, 0, plateData.length);
            } else {
                recordStore.addRecord(levelData, 0, levelData.length);
                recordStore.addRecord(pickupData, 0, pickupData.length);
                recordStore.addRecord(switchData, 0, switchData.length);
                recordStore.addRecord(objectData, 0, objectData.length);
                recordStore.addRecord(plateData, 0, plateData.length);
            }
            recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }
    }

    // Four 7-bit groups, lowest first; the last keeps the sign, so the readers' sum
    // a + (b << 7) + (c << 14) + (d << 21) gives the value back, a negative one too
    private static void packValue(byte[] data, int offset, int value) {
        // Example: 1000 gives 104, 7, 0, 0. For -1 the bytes are 127, 127, 127, -1, and 127 + (127
        // << 7) + (127 << 14) + (-1 << 21) = -1.
        data[offset] = (byte) (value & 0x7F);
        data[offset + 1] = (byte) (value >> 7 & 0x7F);
        data[offset + 2] = (byte) (value >> 14 & 0x7F);
        data[offset + 3] = (byte) (value >> 21);
    }

    /**
     * Removes the whole store once the game is completed, so the next startSession finds no save;
     * a missing store is ignored.
     */
    private static void deleteSaveData() {
        try {
            RecordStore.deleteRecordStore(GameMIDlet.getOffsetString(96));
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Loads the shared sprite sheet and its frame table once per object, then drops held movement
     * keys and asks for a full clear. update calls it straight after loadLevel, so keys held
     * during a load do not keep the player moving.
     */
    private void loadAssets() {
        try {
            // Guarded by null, so later room loads reuse the sheet; if the image fails to load,
            // the next call tries again.
            if (commonImage == null) {
                commonImage = Image.createImage("/common.png");
                commonFrames = loadShortResource("/common.bin");
            }
        } catch (Exception e) {
        }
        // Reset held direction keys
        this.upHeld = false;
        this.downHeld = false;
        this.leftHeld = false;
        this.rightHeld = false;
        this.keyOne = false;
        this.keyThree = false;
        this.keySeven = false;
        this.keyNine = false;
        // Trigger full screen repaint
        this.fullRepaint = true;
    }

    /**
     * Maps both keypad digits and game actions onto held flags; the diagonal digits 1, 3, 7 and 9
     * have flags of their own. Select, up and down also set one-shot press flags and clear their
     * consumed marks, so a fresh press lasts until a tick can see it even if the previous press
     * was still latched.
     */
    public final void onKeyDown(int keyCode, int action) {
        // Accept both number keys and game actions
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            upHeld = true;
        }
        if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            downHeld = true;
        }
        if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            leftHeld = true;
        }
        if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            rightHeld = true;
        }
        if (keyCode == '1') {
            keyOne = true;
        }
        if (keyCode == '3') {
            keyThree = true;
        }
        if (keyCode == '7') {
            keySeven = true;
        }
        if (keyCode == '9') {
            keyNine = true;
        }
        // The 5 key and FIRE both act as select.
        if (keyCode == '5' || action == Canvas.FIRE) {
            selectHeld = true;
            selectConsumed = false;
        }
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            upPressed = true;
            upConsumed = false;
        }
        if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            downPressed = true;
            downConsumed = false;
        }
    }

    /**
     * Clears only the held flags. Select, up and down presses are cleared by the latch in update,
     * so even a tap shorter than a tick is seen.
     */
    public final void onKeyUp(int keyCode, int action) {
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            upHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            downHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            leftHeld = false;
        }
        if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT) {
            rightHeld = false;
        }
        if (keyCode == '1') {
            keyOne = false;
        }
        if (keyCode == '3') {
            keyThree = false;
        }
        if (keyCode == '7') {
            keySeven = false;
        }
        if (keyCode == '9') {
            keyNine = false;
        }
    }

    /**
     * Reports a pending select and marks it consumed, so update clears it at the end of this tick.
     * It keeps returning true for later callers in the same tick, which is why handlers also test
     * or set actionDone.
     */
    private boolean takeSelectPress() {
        if (selectHeld) {
            selectConsumed = true;
            return true;
        }
        return false;
    }

    /**
     * Same latch as takeSelectPress, for up.
     */
    private boolean takeUpPress() {
        if (upPressed) {
            upConsumed = true;
            return true;
        }
        return false;
    }

    /**
     * Same latch, for down; updateMessage treats down like select.
     */
    private boolean takeDownPress() {
        if (downPressed) {
            downConsumed = true;
            return true;
        }
        return false;
    }

    /**
     * New game from world 0. The intro runs with showIntro set, so the first playing tick opens
     * message group 0. The game totals are reset after super.start, and input is cleared.
     */
    public final void restartGame() {
        exitRequested = false;
        running = true;
        initLevel(0);
        resetIntroState();
        showIntro = true;
        super.start();
        totalDetections = 0;
        totalTicks = 0;
        clearInput();
    }

    /**
     * Enters state 9, the typewriter intro; introProgress drives the text and textScroll its
     * horizontal scroll.
     */
    private void resetIntroState() {
        gameState = 9;
        tickCounter = 0;
        introProgress = 0;
        fadeTimer = 0;
        textScroll = 0;
    }

    /**
     * Prepares a world, not a room: new pickup arrays, no checkpoint, room 0, the world's level
     * path and intro strings, and zeroed per-world counters. Because levelInitialized becomes
     * false, the next loadLevel reads the world-wide blocks again.
     */
    private void initLevel(int worldIndex) {
        // Initialize player state
        this.pickupCollected = new boolean[3];
        this.savedPickups = new boolean[3];
        levelInitialized = false;
        checkpointState = -1; // No checkpoint
        currentLevel = 0;
        // Trigger full screen repaint
        fullRepaint = true;
        // The parameter hides the static field, hence the qualified assignment.
        LevelCanvas.worldIndex = worldIndex;
        // Build level file path
        levelPath = new StringBuffer("/level").append(worldIndex + 1).append(".bin").toString();
        // Load world-specific title and subtitle strings
        titleText = GameMIDlet.getOffsetString(titleKeyIds[LevelCanvas.worldIndex]);
        // Both id arrays have six entries, so only indexes 0-5 reach this line without throwing.
        subtitleText = GameMIDlet.getOffsetString(subtitleKeyIds[LevelCanvas.worldIndex]);
        // Reset game stats
        detectionCount = 0;
        elapsedTicks = 0;
        gameCompleted = false;
    }

    public final void pause() {
        super.pause();
    }

    public final void stop() {
        super.stop();
    }

    /**
     * Clears input on resume so that keys released while paused do not stay held, and resets the
     * tick clock.
     */
    public final void resume() {
        super.resume();
        clearInput();
    }

    /**
     * Drops every key flag and latch and zeroes lastTickTime, so the next update takes a new time
     * base instead of running catch-up ticks for the gap. It also forces a full clear and a menu
     * repaint.
     */
    private void clearInput() {
        upHeld = false;
        downHeld = false;
        leftHeld = false;
        rightHeld = false;
        keyOne = false;
        keyThree = false;
        keySeven = false;
        keyNine = false;
        selectHeld = false;
        upPressed = false;
        downPressed = false;
        selectConsumed = false;
        upConsumed = false;
        downConsumed = false;
        lastTickTime = 0;
        fullRepaint = true;
        needsRepaint = true;
    }

    /**
     * Reloads the current room. When a checkpoint exists, restoreCheckpoint overwrites levelKind 0
     * with the kind stored there. Live pickups are cleared first, and restoreCheckpoint then puts
     * back the ones held when the checkpoint was taken.
     */
    private void retryLevel() {
        levelKind = 0;
        // Reset pickup state
        for (int i = 0; i < 3; i++) {
            pickupCollected[i] = false;
        }
        // From the intro (state 9) the load hands over through state 11, which turns into play one
        // tick later; in every other case it goes straight to play.
        int stateType = 1;
        if (gameState == 9) {
            // Coming from the intro screen
            stateType = 11;
        }
        changeState(currentLevel, stateType);
    }

    /**
     * Queues a room change for the loading tick, or ends the world when levelIndex is -1. The
     * loading state is 7 when entering the monitor view, 8 when leaving it and 0 otherwise, and
     * each shows its own screen until update calls loadLevel.
     */
    private void changeState(int levelIndex, int stateType) {
        if (levelIndex == -1) {
            // Level -1 finishes the world: save it as the marker and show the summary
            fadeTimer = 30;
            // State 12 counts fadeTimer down over 30 ticks before the summary screen (state 13).
            gameState = 12;
            // currentLevel is -1 only while the save is written, so the record marks the world as
            // finished while the room in memory stays valid for drawing.
            int savedLevel = currentLevel;
            currentLevel = levelIndex;
            writeSaveData();
            currentLevel = savedLevel;
            slideOffset = 0;
            return;
        }
        // Determine loading state
        if (stateType == 6) {
            gameState = 7;
        } else if (gameState == 6) {
            gameState = 8;
        } else {
            gameState = 0;
        }
        pendingState = stateType;
        pendingLevel = levelIndex;
        // painted false makes the loading tick wait until paint has run once in the new state.
        dirty = false;
        painted = false;
        needsRepaint = true;
    }

    /**
     * Reads the world file from its start and loads one room. The world-wide blocks (overlay map,
     * per-room arrays, actor slots, laser patterns, objects, switches) are parsed only on a
     * world's first load and skipped later; then come the room's map, collision bytes, header and
     * object records. It then saves or restores the checkpoint, places the player by levelKind and
     * resets per-room timers. An exception ends loading silently, and dirty stays false.
     */
    private void loadLevel(int levelIndex) {
        // Clear current map
        map.release();
        solidMap = null;
        tileIds = null;
        DataInputStream in = null;
        try {
            in = new DataInputStream(getClass().getResourceAsStream(levelPath));
            // Read basic level header
            roomCount = in.readByte();
            // Header: the room count, then the number of overlay entries that follow.
            byte tileCount = in.readByte();
            // Read tile map (maps tile IDs to overlay frames)
            if (!levelInitialized) {
                tileFrameMap = new byte[tileCount];
                for (int i = 0; i < tileCount; i++) {
                    tileFrameMap[i] = in.readByte();
                }
                // Initialize switch and plate arrays
                switchOn = new boolean[roomCount];
                // Every per-room array is sized by roomCount, so room indexes in the file must
                // stay below it.
                savedSwitchOn = new boolean[roomCount];
                plateSpent = new boolean[roomCount];
                plateX = new byte[roomCount];
                plateY = new byte[roomCount];
                for (int i = 0; i < roomCount; i++) {
                    // Every room starts as having no plate; only a plate record clears plateSpent.
                    plateSpent[i] = true;
                    plateX[i] = -1;
                    plateY[i] = -1;
                }
            } else {
                // Skip tile map data on revisit
                for (int i = 0; i < tileCount; i++) {
                    in.readByte();
                }
            }
            // Read actor data
            byte levelActorCount = 0;
            // The first short is not used; the second is the total actor count across all rooms.
            in.readShort();
            short actorTotalSize = in.readShort();
            if (!levelInitialized) {
                hostageActive = false;
                hostageFollows = false;
                // pathNodes gets one row more than there are actors; the extra last row is the
                // hostage's.
                actorStates = new int[actorTotalSize][];
                pathNodes = new int[actorTotalSize + 1][100];
                // Slot 0 gets a valid packed word, (1 << 24) + (3 << 5) + 1 = 16777313, because
                // updateActor(-1) and checkActorRange(-1) read slot 0 for the hostage even when no
                // actor of this room fills it.
                if (actorTotalSize > 0) {
                    actorStates[0] = new int[6];
                    actorStates[0][2] = 16777313; // Default state
                }
            }
            // Read per-level actor blocks
            int actorIndex = 0;
            for (int level = 0; level < roomCount; level++) {
                byte actorCount = in.readByte();
                // Actor slots are numbered across the whole world, so this room's actors are the
                // range that starts at the running index.
                if (level == levelIndex) {
                    levelActorCount = actorCount;
                    firstActor = actorIndex;
                    lastActor = actorIndex + levelActorCount;
                }
                short actorBlockSize = in.readShort();
                // On levelKind 8 (back from the monitor) the room's actors are not reset, so they
                // keep the state they had when the player left.
                if (level == levelIndex && levelKind != 8) {
                    for (int j = 0; j < actorCount; j++) {
                        // Read actor path
                        byte pathLength = in.readByte();
                        actorStates[actorIndex] = new int[5 + pathLength];
                        // The low six bits are the waypoint count; bit 6 marks a standing guard,
                        // whose entries after the first hold (direction << 8) + wait ticks instead
                        // of positions.
                        for (int p = 0; p < (pathLength & 0x3f); p++) {
                            // Read waypoint
                            byte waypointX = in.readByte();
                            byte waypointY = in.readByte();
                            actorStates[actorIndex][5 + p] = (waypointX << 8) + (waypointY << 0);
                            if (p == 0) {
                                // First waypoint is starting position
                                actorStates[actorIndex][0] = waypointX * 11 << 4;
                                // The first waypoint becomes the spawn point in sixteenths of a
                                // pixel: tile (3, 5) gives (528, 880).
                                actorStates[actorIndex][1] = waypointY * 11 << 4;
                                // Fresh state word: path length in the top byte, index and step 0,
                                // direction 3 (96 = 3 << 5) and state 1. setActorIdle below then
                                // chooses state 2 or 1.
                                actorStates[actorIndex][2] = (pathLength << 24) + (0 << 16) + (0 << 8) + (96 << 0) + 1;
                                actorStates[actorIndex][4] = 0;
                            }
                            if (p == 1 && pathLength > 64) {
                                // For a standing guard, the x byte of the second entry becomes the
                                // first facing direction.
                                actorStates[actorIndex][2] = (pathLength << 24) + (0 << 16) + (0 << 8) + (waypointX << 5) + 1;
                                actorStates[actorIndex][4] = 0;
                            }
                        }
                        // Keeps the direction bits and selects guard (1) for path lengths above
                        // 64, patrol (2) otherwise.
                        setActorIdle(actorIndex);
                        actorIndex++;
                    }
                } else {
                    // Skip actor states for other levels
                    in.skip(actorBlockSize);
                    // Skipped rooms still advance the slot index by their actor count, so slot
                    // numbers stay aligned with the file.
                    actorIndex += actorCount;
                }
            }
            anyChasing = false;
            hostageState = 17;
            hostageStep = 0;
            hostageTarget = 0;
            // Read movement patterns
            byte patternCount = in.readByte();
            // Laser patterns are world-wide and are read only on a world's first load.
            if (!levelInitialized) {
                movePatterns = new byte[patternCount][];
            }
            for (int p = 0; p < patternCount; p++) {
                byte patternLength = in.readByte();
                if (!levelInitialized) {
                    movePatterns[p] = new byte[patternLength];
                    for (int j = 0; j < patternLength; j++) {
                        movePatterns[p][j] = in.readByte();
                    }
                } else {
                    in.skip(patternLength);
                }
            }
            // Read object data
            byte objectDataSize = in.readByte();
            // The size byte is used only to skip the block on later loads. The count bounds the
            // bytes stored into objectData, so each record's field bytes are counted in it.
            byte objectCount = in.readByte();
            if (!levelInitialized) {
                objectData = new byte[objectCount];
                for (int j = 0; j < objectCount; j++) {
                    objectData[j] = in.readByte();
                    switch (objectData[j]) {
                        case 65: {
                            // Pressure plate - level, x tile, y tile
                            byte plateLevelIndex = in.readByte();
                            byte plateXPos = in.readByte();
                            byte plateYPos = in.readByte();
                            // A plate's room, x and y go into the per-room arrays, and only its
                            // type byte stays in objectData.
                            plateX[plateLevelIndex] = plateXPos;
                            plateY[plateLevelIndex] = plateYPos;
                            plateSpent[plateLevelIndex] = false;
                            break;
                        }
                        case 66:
                        case 67:
                        case 70: {
                            // Pickups - level, x tile, y tile
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            break;
                        }
                        case 68: {
                            // Two-ended passage - level, x1, y1, x2, y2, state
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            break;
                        }
                        case 72:
                        case 74: {
                            // Message zone - level, x, y, w, h, text group, shown
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            objectData[++j] = in.readByte();
                            break;
                        }
                        case 73: {
                            // Hostage - level, x tile, y tile
                            byte hostageLevel = in.readByte();
                            byte hostageTileX = in.readByte();
                            byte hostageTileY = in.readByte();
                            objectData[++j] = hostageLevel;
                            objectData[++j] = hostageTileX;
                            objectData[++j] = hostageTileY;
                            // Initialize hostage position and state
                            this.hostageX = hostageTileX * 11 << 4;
                            this.hostageY = hostageTileY * 11 << 4;
                            // The hostage starts active only when its record belongs to the room
                            // being loaded; otherwise it is deactivated unless it is already
                            // following the player.
                            if (hostageLevel == levelIndex) {
                                hostageActive = true;
                                hostageState = 17;
                                hostageStep = 0;
                                hostageDirection = 0;
                                break;
                            }
                            if (!hostageFollows) {
                                hostageActive = false;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
            } else {
                // Skip object data - it's already loaded
                in.skip(objectDataSize);
            }
            // Read switch data
            for (int j = 0; j < roomCount; j++) {
                // One switch byte per room, with 1 meaning on. It is read on every load to advance
                // the stream but stored only on the first.
                byte switchState = in.readByte();
                if (!levelInitialized) {
                    switchOn[j] = switchState == 1;
                    savedSwitchOn[j] = switchOn[j];
                }
            }
            // Skip to this level's map
            if (levelIndex != 0) {
                // After the switch bytes come roomCount - 1 shorts. For room n > 0, the short at
                // position n - 1 is read and that many bytes after it are skipped to reach the
                // room's map; room 0's map follows the whole table.
                in.skip((levelIndex - 1) * 2);
                in.skip(in.readShort());
            } else {
                in.skip((roomCount - 1) * 2);
            }
            // Sets 11-pixel tiles on the map; map.load then reads the room's tile grid from the
            // same stream.
            map.init(tilesetImage, 11, 11, 23, 30);
            map.load(in);
            tileIds = map.tileData;
            mapWidth = map.mapWidth;
            mapHeight = map.mapHeight;
            // Apply passage tiles for this level
            for (int j = 0; j < objectData.length; j++) {
                switch (objectData[j]) {
                    case 66:
                    case 67:
                    case 70:
                        j += 3;
                        break;
                    // This room's passages get their closed-end tile, 56 outdoors or 81 indoors;
                    // updateInteractions replaces it as ends open.
                    case 68: {
                        byte passageLevel = objectData[++j];
                        byte endX1 = objectData[++j];
                        byte endY1 = objectData[++j];
                        byte endX2 = objectData[++j];
                        byte endY2 = objectData[++j];
                        // Skip state byte
                        j++;
                        if (passageLevel == levelIndex) {
                            if (themeId == 2) {
                                map.setTile(endX1, endY1, (byte) 56);
                                map.setTile(endX2, endY2, (byte) 56);
                            }
                            if (themeId == 1) {
                                map.setTile(endX1, endY1, (byte) 81);
                                map.setTile(endX2, endY2, (byte) 81);
                            }
                        }
                        break;
                    }
                    case 72:
                    case 74:
                        j += 7;
                        break;
                    case 73:
                        j += 3;
                        break;
                    default:
                        break;
                }
            }
            // Read collision map
            solidMap = new byte[mapWidth * mapHeight];
            int cell = 0;
            // A read error ends only this loop, and cells not read stay 0.
            try {
                while (cell < mapWidth * mapHeight) {
                    solidMap[cell++] = in.readByte();
                }
            } catch (Exception e) {
            }
            // Room header: alert flag, start tile, the four neighbour rooms (north, west, east,
            // south) and the two edge offsets.
            guardsCanAlert = in.readByte() == 1;
            startTileX = in.readByte();
            startTileY = in.readByte();
            northLevel = in.readByte();
            westLevel = in.readByte();
            eastLevel = in.readByte();
            southLevel = in.readByte();
            horizontalEdgeOffset = in.readByte();
            verticalEdgeOffset = in.readByte();
            playerDirection = 3;
            actionState = 0;
            this.currentLevel = levelIndex;
            // The monitor view (7) and the return from it (8) neither save nor restore a
            // checkpoint.
            if (levelKind != 8 && levelKind != 7) {
                // A pending checkpoint, from a retry or a resumed save, is restored and written
                // again; a plain room entry has checkpointState -1 and saves a new one instead.
                if (checkpointState != -1) {
                    if (restoreStateOnLoad) {
                        loadSaveData();
                    }
                    restoreStateOnLoad = false;
                    // Written before restoreCheckpoint, from the saved copies that loadSaveData
                    // may just have filled, so the records match what is about to be restored.
                    writeSaveData();
                    restoreCheckpoint();
                } else {
                    // Taken before the placement below, so the checkpoint holds the coordinates
                    // carried over from the previous room; a retry restores them and repeats the
                    // same placement.
                    saveCheckpoint();
                    writeSaveData();
                }
            }
            // Place the player depending on how the level was entered
            if (levelKind == 0) {
                // Start-tile entry, facing down.
                playerX = startTileX * 11 << 4;
                playerY = startTileY * 11 << 4;
                playerDirection = 3;
            }
            // Lift arrivals face up and play arrival slide 3 (type 1) or 5 (type 2) in
            // updateMovement; the position was set by updateMovement before the load.
            if (levelKind == 5) {
                playerDirection = 0;
                actionState = 3;
            }
            if (levelKind == 6) {
                playerDirection = 0;
                actionState = 5;
            }
            if (levelKind == 1 || levelKind == 4) {
                // Entries through the top or bottom edge shift the carried x back by this room's
                // offset, in whole tiles of 176 units.
                playerX -= horizontalEdgeOffset * 11 << 4;
                if (hostageFollows) {
                    hostageX = playerX;
                }
                if (levelKind == 1) {
                    // 176 units is 11 pixels into the room from the top; a following hostage
                    // starts on the very edge behind the player.
                    playerY = 176;
                    if (hostageFollows) {
                        hostageY = 0;
                    }
                }
                if (levelKind == 4) {
                    // Bottom entry puts the player one tile above the last pixel row; for a
                    // 15-tile map this is (165 - 12) << 4 = 2448. With a hostage, the player
                    // stands one more tile up and the hostage takes the bottom pixels.
                    playerY = mapHeight * 11 - 11 - 1 << 4;
                    if (hostageFollows) {
                        playerY = mapHeight * 11 - 22 - 1 << 4;
                        hostageY = mapHeight * 11 - 2 - 1 << 4;
                    }
                }
            }
            if (levelKind == 2 || levelKind == 3) {
                playerY -= verticalEdgeOffset * 11 << 4;
                if (hostageFollows) {
                    hostageY = playerY;
                }
                if (levelKind == 2) {
                    // West-edge entry at x 0; a following hostage takes x 0 instead, and the
                    // player stands 14 pixels (224 units) further in.
                    playerX = 0;
                    if (hostageFollows) {
                        playerX = 224;
                        hostageX = 0;
                    }
                }
                if (levelKind == 3) {
                    // East-edge entry puts the 14-pixel box against the right side: on a 20-tile
                    // map, (220 - 15) << 4 = 3280.
                    playerX = mapWidth * 11 - 14 - 1 << 4;
                    if (hostageFollows) {
                        playerX = mapWidth * 11 - 28 - 1 << 4;
                        hostageX = mapWidth * 11 - 17 - 1 << 4;
                    }
                }
            }
            // Back from the monitor, the player returns to the remembered spot.
            if (levelKind == 8) {
                playerX = returnX;
                playerY = returnY;
            }
            needsRepaint = true;
            // One header byte is not used.
            in.readByte();
            // Read level objects
            byte actorDataCount = in.readByte();
            this.actorData = new byte[actorDataCount];
            doorCount = 0;
            laserCount = 0;
            // Each room object's type byte is followed by a fixed number of bytes, as the cases
            // below show, and all of them are stored in actorData.
            for (int j = 0; j < actorDataCount; j++) {
                this.actorData[j] = in.readByte();
                switch (this.actorData[j]) {
                    case 1:
                    case 2: {
                        for (int p = 0; p < 5; p++) {
                            this.actorData[++j] = in.readByte();
                        }
                        break;
                    }
                    case 3:
                    case 6:
                    case 8: {
                        // Doors - x, y, state, switch; closed doors are solid
                        doorCount++;
                        byte doorX = in.readByte();
                        byte doorY = in.readByte();
                        byte doorParam = in.readByte();
                        this.actorData[++j] = doorX;
                        this.actorData[++j] = doorY;
                        // Door state starts at 0 in world index 4 and at 1 elsewhere. For pickup
                        // doors (6 and 8), 1 lets the first approach open the door without the
                        // item; once such a door has closed again it rests at 0.
                        if (worldIndex == 4) {
                            this.actorData[++j] = 0;
                        } else {
                            this.actorData[++j] = 1;
                        }
                        this.actorData[++j] = doorParam;
                        // Doors are two tiles wide and start out solid; updateInteractions clears
                        // these cells while a door is open.
                        solidMap[doorY * mapWidth + doorX] = 1;
                        solidMap[doorY * mapWidth + doorX + 1] = 1;
                        break;
                    }
                    case 5: {
                        // Laser - 6 bytes, then frame counter
                        laserCount++;
                        for (int p = 0; p < 6; p++) {
                            this.actorData[++j] = in.readByte();
                        }
                        // Each laser gets a frame-counter byte, so its record is 7 bytes after the
                        // type.
                        this.actorData[++j] = 0;
                        break;
                    }
                    case 10:
                    case 12: {
                        for (int p = 0; p < 2; p++) {
                            this.actorData[++j] = in.readByte();
                        }
                        break;
                    }
                    case 11: {
                        for (int p = 0; p < 4; p++) {
                            this.actorData[++j] = in.readByte();
                        }
                        break;
                    }
                    case 69: {
                        for (int p = 0; p < 3; p++) {
                            this.actorData[++j] = in.readByte();
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
            if (gameState == 7) {
                // The monitor load (state 7) leaves out the player and hostage keys; other loads
                // reserve two extra slots for them.
                drawOrderKeys = new int[levelActorCount + doorCount + laserCount];
            } else {
                drawOrderKeys = new int[1 + levelActorCount + doorCount + laserCount + 1];
            }
            drawOrderBuilt = false;
            // Set up collision map
            mapCollider.setCollision(solidMap, 1);
            mapCollider.collisionShift = 4;
            // Center view on player start position
            centerView((playerX >> 4) + 7, playerY >> 4, width, height);
            // Set path search map size
            pathMap.setSearchSize(mapWidth, mapHeight);
            // Initialize level state
            scrollPhase = 2;
            // The monitor pan restarts moving right from the top-left corner.
            scrollX = 0;
            scrollY = 0;
            menuSelection = 0;
            // -2 means no hint, so the first hint in this room starts its animation from the
            // beginning.
            hintX = -2;
            alertTimer = 0;
            // The alarm countdown carries across rooms in world index 4, except on a fresh start
            // in room 0; every other world clears it.
            if (levelIndex == 0 && levelKind == 0 || worldIndex != 4) {
                alarmTicks = 0;
            }
            alarmFired = false;
            // Set enemy detection ranges based on world
            if (worldIndex != 1 && (worldIndex != 5 || levelIndex < 1)) {
                // Default sight ranges are 5 by 3 tiles; world index 1, and rooms after the first
                // in world index 5, use 4 by 2.
                enemyRangeX = 5;
                enemyRangeY = 3;
            } else {
                enemyRangeX = 4;
                enemyRangeY = 2;
            }
            hostageRangeX = 5;
            hostageRangeY = 3;
            // Presses made during loading are dropped so they cannot act in the new room.
            selectHeld = false;
            upPressed = false;
            downPressed = false;
            selectConsumed = false;
            upConsumed = false;
            downConsumed = false;
            dirty = true;
            // Set only here, after a complete read, so a failed first load is parsed from scratch
            // next time.
            levelInitialized = true;
            retryPending = false;
        } catch (Exception e) {
            // Error loading level
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception closeError) {
            }
        }
        // Reset timer
        lastTickTime = 0;
    }

    /**
     * Copies the live state into the saved fields, recording the entry kind so a restore repeats
     * the same placement. Object and plate arrays are new copies, so later changes to the live
     * arrays do not reach the checkpoint.
     */
    private void saveCheckpoint() {
        checkpointState = levelKind;
        checkpointTileX = startTileX;
        checkpointTileY = startTileY;
        checkpointPixelX = playerX;
        checkpointPixelY = playerY;
        // Save current state
        for (int i = 0; i < pickupCollected.length; i++) {
            savedPickups[i] = pickupCollected[i];
        }
        // Save switch states
        for (int i = 0; i < roomCount; i++) {
            savedSwitchOn[i] = switchOn[i];
        }
        // Save object states
        savedObjects = new byte[objectData.length];
        for (int i = 0; i < objectData.length; i++) {
            savedObjects[i] = objectData[i];
        }
        // Save pressure plate states
        savedPlateSpent = new boolean[plateSpent.length];
        for (int i = 0; i < plateSpent.length; i++) {
            savedPlateSpent[i] = plateSpent[i];
        }
        // Save hostage state
        savedHostageActive = hostageActive;
        savedHostageX = hostageX;
        savedHostageY = hostageY;
        savedHostageFollows = hostageFollows;
    }

    /**
     * Inverse of saveCheckpoint. A live array is created only when it is null, as after a resumed
     * save; otherwise the saved values are copied into the existing arrays. levelKind takes the
     * stored kind, so loadLevel's placement matches the original entry.
     */
    private void restoreCheckpoint() {
        // Restore player state from checkpoint
        levelKind = checkpointState;
        startTileX = checkpointTileX;
        startTileY = checkpointTileY;
        playerX = checkpointPixelX;
        playerY = checkpointPixelY;
        // Restore pickups
        if (pickupCollected == null) {
            pickupCollected = new boolean[savedPickups.length];
        }
        for (int i = 0; i < pickupCollected.length; i++) {
            pickupCollected[i] = savedPickups[i];
        }
        // Restore switch states
        if (switchOn == null) {
            switchOn = new boolean[savedSwitchOn.length];
        }
        // The loop runs to roomCount, so the saved switch array must have at least that many
        // entries.
        for (int i = 0; i < roomCount; i++) {
            switchOn[i] = savedSwitchOn[i];
        }
        // Restore object states
        if (objectData == null) {
            objectData = new byte[savedObjects.length];
        }
        for (int i = 0; i < objectData.length; i++) {
            objectData[i] = savedObjects[i];
        }
        // Restore pressure plate states
        if (plateSpent == null) {
            plateSpent = new boolean[savedPlateSpent.length];
        }
        for (int i = 0; i < plateSpent.length; i++) {
            plateSpent[i] = savedPlateSpent[i];
        }
        // Restore hostage state
        hostageActive = savedHostageActive;
        hostageX = savedHostageX;
        hostageY = savedHostageY;
        hostageFollows = savedHostageFollows;
    }

    /**
     * Centres a view of the given size on a pixel point and clamps it to the map; a map smaller
     * than the view clamps to 0. Example: centre x 100 with width 176 gives viewX 12, and on a
     * 20-tile (220-pixel) map the maximum is 44.
     */
    private void centerView(int targetX, int targetY, int screenWidth, int screenHeight) {
        viewX = targetX - (screenWidth / 2);
        viewY = targetY - (screenHeight / 2);
        // Calculate clamped bounds
        int maxX = map.mapWidth * 11 - screenWidth;
        int maxY = map.mapHeight * 11 - screenHeight;
        if (maxY < 0) {
            maxY = 0;
        }
        if (maxX < 0) {
            maxX = 0;
        }
        // Clamp view position to valid range
        if (viewX < 0) {
            viewX = 0;
        }
        if (viewX > maxX) {
            viewX = maxX;
        }
        if (viewY < 0) {
            viewY = 0;
        }
        if (viewY > maxY) {
            viewY = maxY;
        }
    }

    /**
     * Puts the player's top-left one pixel left of a tile's corner, in sixteenths: tile (4, 2)
     * gives (688, 352).
     */
    private void placePlayerAtTile(int tileX, int tileY) {
        playerX = tileX * 11 - 1 << 4;
        playerY = tileY * 11 + 0 << 4;
    }

    /**
     * Centres the 14 by 11 pixel player box on a block of tiles: a 2 by 2 block at (4, 2) gives x
     * 44 + 4 = 48 and y 22 + 5 = 27 pixels, i.e. (768, 432).
     */
    private void placePlayerCentered(int tileX, int tileY, int widthInTiles, int heightInTiles) {
        playerX = tileX * 11 + (widthInTiles * 11 - 14) / 2 << 4;
        playerY = tileY * 11 + (heightInTiles * 11 - 11) / 2 << 4;
    }

    /**
     * Fixed-step driver: it adds the milliseconds since the last call to tickAccumulator and runs
     * 40 ms ticks while the accumulator is not negative. Each tick dispatches on gameState and
     * then ages the select, up and down latches. The 50 ms sleep paces the caller; exceptions are
     * printed and end the call.
     */
    public final synchronized void update(int deltaTime) {
        final int MS_PER_FRAME = 40; // 25 FPS = 40ms per frame
        try {
            // Small sleep to allow other threads to run
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            // A zero base means the clock was reset by loading or clearInput, and this call then
            // adds nothing.
            if (lastTickTime == 0) {
                lastTickTime = System.currentTimeMillis();
                lastElapsedMs = 0;
            }
            // Time is measured from the base, so the int cast only has to cover the span since the
            // last reset.
            int currentTime = (int) (System.currentTimeMillis() - lastTickTime);
            int deltaMs = currentTime - lastElapsedMs;
            lastElapsedMs = currentTime;
            // Example: 95 ms since the last call with nothing left over runs ticks at 95, 55 and
            // 15, leaving -25 for the next call.
            tickAccumulator += deltaMs;
            // Run fixed-length ticks while time has accumulated
            while (tickAccumulator >= 0) {
                actionDone = false;
                // Update based on current game state
                switch (gameState) {
                    case 0:
                    case 7:
                    case 8:
                        // Nothing in this class resets introFrames, so only the very first loading
                        // tick of the object's life does nothing.
                        introFrames++;
                        if (introFrames > 1) {
                            if (pendingLevel >= 0) {
                                // The tileset is reloaded on each room load; world index 2 uses
                                // the outdoors sheet and the others the indoors one.
                                tilesetImage = null;
                                if (worldIndex == 2) {
                                    // Outdoors theme
                                    tilesetImage = Image.createImage("/outdoors.png");
                                    themeId = 2;
                                    tilesetFrames[0] = 88;
                                    tilesetFrames[1] = 0;
                                    tilesetFrames[2] = 22;
                                    tilesetFrames[3] = 30;
                                } else {
                                    // Indoors theme
                                    tilesetImage = Image.createImage("/indoors.png");
                                    themeId = 1;
                                    tilesetFrames[0] = 22;
                                    tilesetFrames[1] = 55;
                                    tilesetFrames[2] = 22;
                                    tilesetFrames[3] = 30;
                                }
                                // Wait until the loading screen has been painted
                                if (!painted) {
                                    // This break leaves the switch without loading, and the
                                    // accumulator is reduced as usual, so loading waits for an
                                    // update after paint has run.
                                    break;
                                }
                                // loadAssets runs after loadLevel, dropping direction keys that
                                // were held through the load.
                                loadLevel(pendingLevel);
                                loadAssets();
                            }
                            // The queued state takes over. Setting the accumulator to 40 below,
                            // which the loop then reduces to 0, runs one more tick in the new
                            // state at once and drops any backlog built up during the load.
                            gameState = pendingState;
                        }
                        tickAccumulator = MS_PER_FRAME;
                        break;
                    case 1:
                        updatePlaying();
                        // The time counters advance only in play, crawl and monitor ticks, so the
                        // summary time leaves out loading, messages and scripted moves.
                        elapsedTicks++;
                        totalTicks++;
                        break;
                    case 2:
                        updateMovement();
                        break;
                    case 3: // Caught - wait, then show the retry message
                        tickCounter++;
                        // 15 ticks (0.6 seconds) of the caught pose before the retry message.
                        if (tickCounter >= 15) {
                            retryPending = true;
                            // -1 marks a standalone message, so dismissing it retries instead of
                            // paging a group.
                            textIndex = -1;
                            showTextMessage(10);
                        }
                        break;
                    case 4:
                        updateMessage();
                        break;
                    case 5:
                        updatePassage();
                        elapsedTicks++;
                        totalTicks++;
                        break;
                    case 6:
                        updateMonitor();
                        elapsedTicks++;
                        totalTicks++;
                        break;
                    case 9: {
                        introProgress++;
                        // The intro lasts two ticks per character plus 60: a 10-character title
                        // and a 20-character subtitle give 120 ticks, 4.8 seconds.
                        int totalLength = (titleText.length() + subtitleText.length()) * 2 + 60;
                        if (takeSelectPress()) {
                            introProgress = totalLength;
                            // Skipping jumps to the end and sets the accumulator to -1, which is
                            // negative after this tick's 40 ms, so no further tick runs in this
                            // call; retryLevel follows on the next tick.
                            tickAccumulator = -1;
                        } else if (introProgress >= totalLength) {
                            retryLevel();
                        }
                        break;
                    }
                    case 11:
                        // One-tick pass-through from loading into play.
                        gameState = 1;
                        break;
                    case 12:
                        fadeTimer--;
                        // After 30 ticks the summary appears; timeText null makes it be formatted
                        // again from elapsedTicks.
                        if (fadeTimer == 0) {
                            timeText = null;
                            gameState = 13;
                        }
                        break;
                    case 13:
                        if (takeSelectPress()) {
                            // The second confirm, after the completed-game message, ends the game.
                            if (gameCompleted) {
                                exitRequested = true;
                                running = false;
                            } else if (worldIndex == 5) {
                                elapsedTicks = totalTicks;
                                timeText = null;
                                detectionCount = totalDetections;
                                gameCompleted = true;
                                deleteSaveData();
                                textIndex = -1;
                                showTextMessage(31);
                            } else {
                                // Any other world moves to the next world's intro.
                                initLevel(worldIndex + 1);
                                resetIntroState();
                            }
                        }
                        break;
                    default:
                        break;
                }
                tickAccumulator -= MS_PER_FRAME;
                // Clear select and up/down keys to avoid sticking
                if (selectConsumed) {
                    selectHeld = false;
                }
                // Taking the press again marks any press that arrived during this tick as
                // consumed, so it is cleared at the end of the next tick; an unused press
                // therefore lives through at most one full tick.
                takeSelectPress();
                if (upConsumed) {
                    upPressed = false;
                }
                takeUpPress();
                if (downConsumed) {
                    downPressed = false;
                }
                takeDownPress();
                frameReady = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Points the hint at a pixel. Only a hint that was absent on the previous tick (-2) restarts
     * its shrink from 28, so a hint held across ticks keeps animating.
     */
    private void setHintTarget(int tileX, int tileY) {
        if (this.hintX == -2) {
            hintStep = 0;
            hintOffset = 28;
        }
        this.hintX = tileX;
        this.hintY = tileY;
    }

    /**
     * Sets the hint when the player's centre is inside a square of (2 * radius + 1) tiles around
     * the trigger tile while in play. Radius 2 at tile 10 spans pixels 88 to 143 across, with the
     * edges excluded.
     */
    private void trySetTarget(int targetTileX, int targetTileY, int triggerX, int triggerY, int centerTileX, int centerTileY) {
        int playerCenterX = (playerX >> 4) + 7;
        int playerCenterY = (playerY >> 4) + 5;
        if (pointInRect(playerCenterX, playerCenterY, (triggerX - centerTileX) * 11, (triggerY - centerTileY) * 11, (centerTileX * 2 + 1) * 11, (centerTileY * 2 + 1) * 11)
                && gameState == 1) {
            // The target is the tile's centre pixel: tile 10 gives 115.
            setHintTarget(targetTileX * 11 + 5, targetTileY * 11 + 5);
        }
    }

    /**
     * Radius-2 form of trySetTarget with the trigger on the target tile.
     */
    private void targetTile(int targetTileX, int targetTileY, int triggerX, int triggerY) {
        trySetTarget(targetTileX, targetTileY, triggerX, triggerY, 2, 2);
    }

    /**
     * Counts a detection for the world and for the game, then holds play in state 3 until the
     * retry message.
     */
    private void triggerCaught() {
        detectionCount++;
        totalDetections++;
        gameState = 3;
        tickCounter = 0;
    }

    /**
     * Fetches a message by id, reads its kind and style from the first two characters, and
     * word-wraps the rest into textLines for the box width minus 36 pixels (140 on a 176-pixel
     * screen). Words end after a space or a newline; a word wider than the box is cut at the
     * longest prefix that fits, and the remainder is read again. Ends in state 4 at page 0.
     */
    private void showTextMessage(int textGroupId) {
        String message = GameMIDlet.getOffsetString(textGroupId);
        textKind = message.charAt(0);
        textStyle = message.charAt(1);
        // Calculate text wrapping parameters
        int maxWidth = width - 16 - 20;
        textLineCount = 0;
        int currentLineWidth = 0;
        String currentLine = "";
        int position = 2;
        int messageLength = message.length();
        int segmentEnd;
        // Break text into lines that fit the text box
        while (position < messageLength) {
            // Find end of word (space or newline)
            segmentEnd = message.indexOf(32, position) + 1;
            int newlineIndex = message.indexOf(10, position);
            // A newline closes the segment when it lies at least two characters before the next
            // space, or when no space is left. A newline directly before a space is caught below,
            // after the space has been trimmed.
            if (newlineIndex != -1 && (newlineIndex + 2 < segmentEnd || segmentEnd == 0)) {
                segmentEnd = newlineIndex + 1;
            }
            // With no space and no newline left, the rest of the message is the last segment.
            if (segmentEnd == 0) {
                segmentEnd = messageLength;
            }
            // fullSegment keeps the trailing space for appending and width, while trimmedSegment
            // drops it, so a word that fits only without its space stays on the line.
            int actualEnd = segmentEnd;
            boolean hasNewline = false;
            // Adjust for trailing space
            if (message.charAt(actualEnd - 1) == ' ') {
                actualEnd--;
            }
            // Check for newline at end of segment
            if (message.charAt(actualEnd - 1) == '\n') {
                hasNewline = true;
            }
            String fullSegment = message.substring(position, segmentEnd);
            String trimmedSegment = message.substring(position, actualEnd);
            position = segmentEnd;
            // Check if segment is too wide
            if (font.stringWidth(fullSegment) > maxWidth) {
                // The current line is flushed first so that the cut word starts on its own line.
                if (currentLineWidth > 0) {
                    textLines[textLineCount++] = currentLine;
                    currentLine = "";
                    currentLineWidth = 0;
                }
                // Truncate to fit
                int breakPoint = fullSegment.length();
                while (breakPoint > 0 && font.substringWidth(fullSegment, 0, breakPoint) > maxWidth) {
                    breakPoint--;
                }
                // Moves position back by the characters cut off, so they start the next segment.
                position -= fullSegment.length() - breakPoint;
                fullSegment = fullSegment.substring(0, breakPoint);
                trimmedSegment = fullSegment.substring(0, breakPoint);
            }
            int segmentWidth = font.stringWidth(fullSegment);
            // Check if this word would overflow the line
            if (currentLineWidth + font.stringWidth(trimmedSegment) > maxWidth) {
                // A line that ends because the next word overflows loses its trailing space.
                if (currentLine.endsWith(" ")) {
                    currentLine = currentLine.substring(0, currentLine.length() - 1);
                }
                textLines[textLineCount++] = currentLine;
                currentLine = "";
                currentLineWidth = 0;
            }
            // Add word to current line
            currentLine = new StringBuffer(String.valueOf(currentLine)).append(fullSegment).toString();
            // segmentWidth includes the trailing space, matching the text just appended.
            currentLineWidth += segmentWidth;
            // Handle explicit newline
            if (hasNewline) {
                // An explicit newline closes the line even when it is short, after the '\n' is
                // removed from it.
                if (currentLine.endsWith("\n")) {
                    currentLine = currentLine.substring(0, currentLine.length() - 1);
                }
                textLines[textLineCount++] = currentLine;
                currentLine = "";
                currentLineWidth = 0;
            }
        }
        // Add final line
        textLines[textLineCount++] = currentLine;
        // Enter text display state
        textPage = 0;
        gameState = 4;
    }

    /**
     * True when a box of the given width and height with its corner at the point overlaps the
     * rectangle, edges not counting; the box size is taken off the rectangle's left and top
     * bounds.
     */
    private static boolean rectsOverlap(int pointX, int pointY, int boxWidth, int boxHeight, int rectX, int rectY, int rectWidth, int rectHeight) {
        return pointX > rectX - boxWidth && pointX < rectX + rectWidth && pointY > rectY - boxHeight && pointY < rectY + rectHeight;
    }

    /**
     * Strict test: a point on the border is outside, so x equal to rectX fails.
     */
    private static boolean pointInRect(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight) {
        return pointX > rectX && pointX < rectX + rectWidth && pointY > rectY && pointY < rectY + rectHeight;
    }

    /**
     * Tests a box at (fromX, fromY) moving by (moveX, moveY), all in sixteenths of a pixel,
     * against terrain (flag 1), this room's actors (flag 2) and the player (flag 4). It returns
     * whether anything blocked and leaves blockedX, blockedY, moveAdjustX and moveAdjustY for the
     * caller, which uses the adjusted steps for blocked axes.
     */
    private boolean resolveMove(int flags, int fromX, int fromY, int playerRectW, int playerRectH, int moveX, int moveY) {
        moveBlocked = false;
        moveAdjustX = moveX;
        moveAdjustY = moveY;
        // Check terrain collision
        if ((flags & 1) != 0 && fromX + moveX >= 0 && fromX + playerRectW + moveX < (mapWidth << 4) * 11 && fromY + moveY >= 0 && fromY + playerRectH + moveY < (mapHeight << 4) * 11) {
            // Terrain is swept only when the target box lies inside the map; movePlayer deals with
            // map edges before calling.
            moveBlocked = mapCollider.sweepMove(fromX, fromY, playerRectW, playerRectH, moveX, moveY);
            if (moveBlocked) {
                blockedX = mapCollider.hitX;
                blockedY = mapCollider.hitY;
                // After an x hit, moveAdjustX takes the corrected step from the TileMap.
                if (blockedX) {
                    moveAdjustX = mapCollider.moveX;
                    // Try to slide along axis if blocked
                    if (!blockedY && moveAdjustY == 0) {
                        try {
                            // Corner slide: when only x is blocked and there is no vertical step,
                            // the lower and then the upper half of the box, shifted by one tile
                            // (176 units), are tried. The first one that is free nudges the mover
                            // 12 units a tick toward it, so brushing a corner from the side slips
                            // past it.
                            if (!mapCollider.sweepMove(fromX, fromY + 176, playerRectW, playerRectH / 2, moveX, moveY)) {
                                moveAdjustY = 12;
                            } else if (!mapCollider.sweepMove(fromX, fromY - 176 + playerRectH / 2, playerRectW, playerRectH / 2, moveX, moveY)) {
                                moveAdjustY = -12;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
                // Same slide for a vertical block, trying the right and then the left half-box.
                if (blockedY) {
                    moveAdjustY = mapCollider.moveY;
                    // Try to slide along axis if blocked
                    if (!blockedX && moveAdjustX == 0) {
                        try {
                            if (!mapCollider.sweepMove(fromX + 176, fromY, playerRectW / 2, playerRectH, moveX, moveY)) {
                                moveAdjustX = 12;
                            } else if (!mapCollider.sweepMove(fromX - 176 + playerRectW / 2, fromY, playerRectW / 2, playerRectH, moveX, moveY)) {
                                moveAdjustX = -12;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Check actor collision
        if ((flags & 2) != 0) {
            for (int i = firstActor; i < lastActor; i++) {
                // Knocked-out actors (state 12) do not block.
                int actorType = actorStates[i][2] & 31;
                if (actorType != 12) {
                    int actorX = actorStates[i][0];
                    int actorY = actorStates[i][1];
                    // An actor at exactly the mover's position is skipped, so an actor never
                    // collides with itself.
                    if (actorX == fromX && actorY == fromY) {
                        continue;
                    }
                    // Each actor's solid box starts 3 pixels (48 units) in and is 11 by 5 pixels.
                    if (rectsOverlap(fromX + moveX, fromY + moveY, playerRectW, playerRectH, actorX + 48, actorY + 48, 176, 80)) {
                        moveBlocked = true;
                        blockedX = true;
                        blockedY = true;
                        // On overlap, positive step components are dropped and negative ones kept.
                        moveAdjustX = Math.min(0, moveAdjustX);
                        moveAdjustY = Math.min(0, moveAdjustY);
                    }
                }
            }
        }
        // Check player collision (for hostage)
        if ((flags & 4) != 0 && gameState == 1) {
            // Only in play: the player blocks the hostage with a box 3 pixels in, 8 by 5 pixels.
            if (rectsOverlap(fromX + moveX, fromY + moveY, playerRectW, playerRectH, playerX + 48, playerY + 48, 128, 80)) {
                moveBlocked = true;
                blockedX = true;
                blockedY = true;
                moveAdjustX = Math.min(0, moveAdjustX);
                moveAdjustY = Math.min(0, moveAdjustY);
            }
        }
        return moveBlocked;
    }

    /**
     * Hands the player to updateMovement case 13, which walks off the edge and switches rooms.
     */
    private void startLeavingRoom(int direction) {
        gameState = 2;
        actionState = 13;
        playerDirection = direction;
    }

    /**
     * Starts the lift record at actorData[startArgIndex]. Type 1 places the player at its tile and
     * plays slide 2 upward; type 2 centres the player on its 2 by 2 pad and plays slide 4
     * downward. updateMovement later reads the target room and tile from the same record through
     * liftIndex.
     */
    private void startLift(int startArgIndex) {
        int index = startArgIndex;
        byte actorType = actorData[index];
        byte tileX = actorData[++index];
        byte tileY = actorData[++index];
        actionTimer = 0;
        liftIndex = startArgIndex;
        if (actorType == 1) {
            placePlayerAtTile(tileX, tileY);
            gameState = 2;
            actionState = 2;
            slideOffset = 0;
        }
        if (actorType == 2) {
            placePlayerCentered(tileX, tileY, 2, 2);
            gameState = 2;
            actionState = 4;
            slideOffset = 0;
            // rowCursor is the tile row redrawn over the player during the slide.
            rowCursor = tileY + 1;
        }
    }

    /**
     * Enters or leaves the passage record at objectData[startArgIndex]. From play it places the
     * player at end 1 or 2 (directionFlag 0 or 1) and plays entry slide 6; from crawling (state 5)
     * it plays exit slide 7 from where the player is. Both paths then run in state 2.
     */
    private void startPassage(int startArgIndex, int directionFlag) {
        int index = startArgIndex;
        // Skip type and level
        index++;
        byte tileX1 = objectData[++index];
        byte tileY1 = objectData[++index];
        byte tileX2 = objectData[++index];
        byte tileY2 = objectData[++index];
        // Ends on the same row make a horizontal passage.
        if (tileY1 == tileY2) {
            passageAxis = 0;
        } else {
            passageAxis = 1;
        }
        actionTimer = 0;
        passageIndex = startArgIndex;
        if (gameState == 1) {
            if (directionFlag == 0) {
                placePlayerAtTile(tileX1, tileY1);
            }
            if (directionFlag == 1) {
                placePlayerAtTile(tileX2, tileY2);
            }
            actionState = 6;
            slideOffset = 0;
        }
        if (gameState == 5) {
            actionState = 7;
        }
        // gameState changes only after the tests above, which read the state the call came from.
        gameState = 2;
        // When leaving (directionFlag -1), rowCursor keeps the value updatePassage kept current.
        if (directionFlag == 0) {
            rowCursor = tileY1;
        }
        if (directionFlag == 1) {
            rowCursor = tileY2;
        }
    }

    /**
     * Starts message group 24 with helpPending set, so finishing the group ends the world.
     */
    private void showHelp() {
        textGroup = 24;
        textIndex = 0;
        helpPending = true;
        showTextMessage(textIdTable[textGroup][textIndex]);
    }

    /**
     * Runs on every play, crawl and scripted-move tick. It tests the room's plate, walks
     * objectData for pickups, passages, message zones and the hostage, walks actorData for lifts,
     * doors, lasers, help, exits, alarm pads and terminals, and finally ages the alarm. Select
     * actions fire only in state 1 and set actionDone, and nearby targets set the hint.
     */
    private void updateInteractions() {
        // Check for pressure plate
        if (plateX[currentLevel] != -1 && !plateSpent[currentLevel]) {
            byte plateTileX = plateX[currentLevel];
            byte plateTileY = plateY[currentLevel];
            // Trigger squares are three tiles across, centred on the object's tile: a plate at (5,
            // 7) covers pixels 44-77 by 66-99.
            int plateLeft = (plateTileX - 1) * 11;
            int plateTop = (plateTileY - 1) * 11;
            int plateRight = plateLeft + 33;
            int plateBottom = plateTop + 33;
            // Check if player is over the plate
            int playerCenterX = (playerX >> 4) + 7;
            int playerCenterY = (playerY >> 4) + 5;
            if (pointInRect(playerCenterX, playerCenterY, plateLeft, plateTop, plateRight - plateLeft, plateBottom - plateTop)) {
                // Activate plate
                if (gameState == 1 && takeSelectPress()) {
                    actionDone = true;
                    // A used plate also turns off the odd steps of this room's lasers, and the
                    // tile one row above it becomes 40.
                    plateSpent[currentLevel] = true;
                    map.setTile(plateX[currentLevel], plateY[currentLevel] - 1, (byte) 40);
                }
                // The hint points at the row above the plate.
                targetTile(plateTileX, plateTileY - 1, plateTileX, plateTileY - 1);
            }
        }
        // Scan all objects for triggers
        for (int j = 0; j < objectData.length; j++) {
            byte objectType = objectData[j];
            // The record start is kept because the passage state byte is written back at
            // objectStartIndex + 6.
            int objectStartIndex = j;
            switch (objectType) {
                case 66:
                case 67:
                case 70: {
                    // Pickup logic
                    byte itemLevel = objectData[++j];
                    byte itemX = objectData[++j];
                    byte itemY = objectData[++j];
                    // Records of other rooms are still stepped over, so j stays on record
                    // boundaries.
                    if (itemLevel == currentLevel) {
                        int itemLeft = (itemX - 1) * 11;
                        int itemTop = (itemY - 1) * 11;
                        int itemRight = itemLeft + 33;
                        int itemBottom = itemTop + 33;
                        int playerCenterX = (playerX >> 4) + 7;
                        int playerCenterY = (playerY >> 4) + 5;
                        if (pointInRect(playerCenterX, playerCenterY, itemLeft, itemTop, itemRight - itemLeft, itemBottom - itemTop)
                                && gameState == 1 && takeSelectPress()) {
                            // Another copy of a pickup already held does nothing and does not set
                            // actionDone.
                            boolean collected = false;
                            if (objectType == 66 && !pickupCollected[1]) {
                                pickupCollected[1] = true;
                                collected = true;
                            }
                            if (objectType == 70 && !pickupCollected[2]) {
                                pickupCollected[2] = true;
                                collected = true;
                            }
                            if (objectType == 67 && !pickupCollected[0]) {
                                pickupCollected[0] = true;
                                collected = true;
                            }
                            if (collected) {
                                actionDone = true;
                            }
                        }
                        // Point the hint at uncollected pickups
                        if (objectType == 67 && !pickupCollected[0]) {
                            // Type 67 uses a wider hint square, radius 6.
                            trySetTarget(itemX, itemY, itemX, itemY, 6, 6);
                        }
                        if (objectType == 66 && !pickupCollected[1]) {
                            targetTile(itemX, itemY, itemX, itemY);
                        }
                        if (objectType == 70 && !pickupCollected[2]) {
                            targetTile(itemX, itemY, itemX, itemY);
                        }
                    }
                    break;
                }
                case 68: {
                    // Two-ended passage logic
                    byte passageLevel = objectData[++j];
                    byte endX1 = objectData[++j];
                    byte endY1 = objectData[++j];
                    byte endX2 = objectData[++j];
                    byte endY2 = objectData[++j];
                    byte stateByte = objectData[++j];
                    // The low nibble is end 1 and the high nibble end 2: 0 closed, 1 opened.
                    int stateA = stateByte & 15;
                    int stateB = stateByte >> 4;
                    if (passageLevel == currentLevel) {
                        // Check end A
                        int endLeft = (endX1 - 1) * 11;
                        int endTop = (endY1 - 1) * 11;
                        int endRight = endLeft + 33;
                        int endBottom = endTop + 33;
                        int playerCenterX = (playerX >> 4) + 7;
                        int playerCenterY = (playerY >> 4) + 5;
                        if (pointInRect(playerCenterX, playerCenterY, endLeft, endTop, endRight - endLeft, endBottom - endTop)
                                && gameState == 1 && takeSelectPress()) {
                            if (stateA == 0) {
                                stateA = 1;
                            } else {
                                startPassage(objectStartIndex, 0);
                            }
                            actionDone = true;
                        }
                        // Check end B
                        endLeft = (endX2 - 1) * 11;
                        endTop = (endY2 - 1) * 11;
                        endRight = endLeft + 33;
                        endBottom = endTop + 33;
                        playerCenterX = (playerX >> 4) + 7;
                        playerCenterY = (playerY >> 4) + 5;
                        if (pointInRect(playerCenterX, playerCenterY, endLeft, endTop, endRight - endLeft, endBottom - endTop)
                                && gameState == 1 && takeSelectPress()) {
                            if (stateB == 0) {
                                stateB = 1;
                            } else {
                                startPassage(objectStartIndex, 1);
                            }
                            actionDone = true;
                        }
                        // Update passage state
                        objectData[objectStartIndex + 6] = (byte) (stateA + (stateB << 4));
                        // Update tiles based on state
                        if (stateA == 1 || stateA == 2) {
                            if (themeId == 2) {
                                map.setTile(endX1, endY1, (byte) 45);
                                if (stateA == 1) {
                                    map.setTile(endX1, endY1 - 1, (byte) 35);
                                }
                            } else {
                                map.setTile(endX1, endY1, (byte) 82);
                                if (stateA == 1) {
                                    map.setTile(endX1, endY1 - 1, (byte) 71);
                                }
                            }
                        }
                        // Reset if state is 0 (closed)
                        if (themeId == 2) {
                            if (stateA == 0) {
                                map.setTile(endX1, endY1, (byte) 56);
                            }
                        } else {
                            if (stateA == 0) {
                                map.setTile(endX1, endY1, (byte) 81);
                            }
                        }
                        // Same handling for end B
                        if (stateB == 1 || stateB == 2) {
                            if (themeId == 2) {
                                map.setTile(endX2, endY2, (byte) 45);
                                if (stateB == 1) {
                                    map.setTile(endX2, endY2 - 1, (byte) 35);
                                }
                            } else {
                                map.setTile(endX2, endY2, (byte) 82);
                                if (stateB == 1) {
                                    map.setTile(endX2, endY2 - 1, (byte) 71);
                                }
                            }
                        }
                        if (themeId == 2) {
                            if (stateB == 0) {
                                map.setTile(endX2, endY2, (byte) 56);
                            }
                        } else {
                            if (stateB == 0) {
                                map.setTile(endX2, endY2, (byte) 81);
                            }
                        }
                    }
                    break;
                }
                case 72:
                case 74: {
                    // Message trigger zone
                    byte level = objectData[++j];
                    int triggerX = objectData[++j] * 11;
                    int triggerY = objectData[++j] * 11;
                    int triggerW = objectData[++j] * 11;
                    int triggerH = objectData[++j] * 11;
                    byte textId = objectData[++j];
                    byte activated = objectData[++j];
                    int playerCenterX = (playerX >> 4) + 7;
                    int playerCenterY = (playerY >> 4) + 5;
                    if (level == currentLevel && pointInRect(playerCenterX, playerCenterY, triggerX, triggerY, triggerW, triggerH) && gameState == 1 && activated == 0) {
                        alertTimer = 175;
                        if (worldIndex == 0) {
                            alertTimer = Integer.MAX_VALUE;
                        }
                        messageGroup = textId;
                        messageType = objectType;
                        objectData[j] = 1;
                    }
                    break;
                }
                case 73: {
                    // Hostage spawn trigger
                    byte spawnLevel = objectData[++j];
                    j++;
                    j++;
                    if (spawnLevel == currentLevel && !hostageActive) {
                        hostageActive = true;
                        drawOrderBuilt = false;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Scan level objects for triggers and collisions
        boolean doorOpen = false;
        for (int j = 0; j < actorData.length; j++) {
            byte actorType = actorData[j];
            int actorStartIndex = j;
            switch (actorType) {
                case 1:
                case 2: {
                    // Level transfer trigger
                    byte liftX = actorData[++j];
                    byte liftY = actorData[++j];
                    int liftW = 1;
                    int liftH = 1;
                    if (actorType == 2) {
                        liftW = 2;
                        liftH = 2;
                    }
                    j++;
                    j++;
                    j++;
                    int liftLeft = liftX * 11;
                    int liftTop = liftY * 11;
                    int liftRight = liftLeft + liftW * 11;
                    int liftBottom = liftTop + liftH * 11;
                    int playerCenterX = (playerX >> 4) + 7;
                    int playerCenterY = (playerY >> 4) + 5;
                    if (pointInRect(playerCenterX, playerCenterY, liftLeft, liftTop, liftRight - liftLeft, liftBottom - liftTop)
                            && gameState == 1 && takeSelectPress()) {
                        startLift(actorStartIndex);
                        actionDone = true;
                    }
                    break;
                }
                case 3: {
                    // Automatic door, locked while its switch is on
                    byte doorX = actorData[++j];
                    byte doorY = actorData[++j];
                    int doorState = actorData[++j];
                    byte switchId = actorData[++j];
                    int doorLeft = (doorX - 1) * 11;
                    int doorTop = (doorY - 2) * 11;
                    int doorH = 55;
                    boolean entityNear = false;
                    if (worldIndex == 4 && currentLevel == 0) {
                        if (doorState == 0) {
                            doorH = 33;
                        } else {
                            doorH = 44;
                        }
                    } else if (switchId < 0 || !switchOn[switchId]) {
                        // Actors and the hostage open the door too
                        for (int actorId = firstActor; actorId < lastActor; actorId++) {
                            if (pointInRect((actorStates[actorId][0] >> 4) + 8, (actorStates[actorId][1] >> 4) + 5, doorLeft, doorTop, 44, 55)) {
                                entityNear = true;
                            }
                        }
                        if (pointInRect((hostageX >> 4) + 8, (hostageY >> 4) + 5, doorLeft, doorTop, 44, 55)) {
                            entityNear = true;
                        }
                    }
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, doorLeft, doorTop, 44, doorH)) {
                        if (switchId >= 0 && switchOn[switchId]) {
                            // Door is locked
                            if (takeSelectPress()) {
                                textIndex = -1;
                                showTextMessage(24);
                                actionDone = true;
                            }
                        } else {
                            entityNear = true;
                        }
                    }
                    if (entityNear) {
                        // Opening this door starts the alarm
                        if (worldIndex == 4 && currentLevel == 0) {
                            alarmTicks = 6000;
                            alarmDisplaySecond = -1;
                        }
                        if (doorState < 43) {
                            solidMap[doorY * mapWidth + doorX] = 0;
                            solidMap[doorY * mapWidth + doorX + 1] = 0;
                            doorState += 2;
                        }
                    } else {
                        if (doorState > 0) {
                            doorState -= 2;
                        }
                        if (doorState <= 0) {
                            doorState = 0;
                            solidMap[doorY * mapWidth + doorX] = 1;
                            solidMap[doorY * mapWidth + doorX + 1] = 1;
                        }
                    }
                    actorData[j - 1] = (byte) doorState;
                    break;
                }
                case 5: {
                    // Laser
                    byte laserX1 = actorData[j + 1];
                    byte laserY1 = actorData[j + 2];
                    byte laserX2 = actorData[j + 3];
                    byte laserY2 = actorData[j + 4];
                    byte patternId = actorData[j + 5];
                    int patternIndex = actorData[j + 6];
                    int frameIndex = actorData[j + 7];
                    // Advance the on/off pattern
                    frameIndex++;
                    for (byte stepLength = movePatterns[patternId][patternIndex]; stepLength <= frameIndex; stepLength = movePatterns[patternId][patternIndex]) {
                        frameIndex = 0;
                        patternIndex = (patternIndex + 1) % movePatterns[patternId].length;
                    }
                    actorData[j + 6] = (byte) patternIndex;
                    actorData[j + 7] = (byte) frameIndex;
                    // Even pattern steps are on; a used plate switches off the odd ones
                    if ((patternIndex & 1) == 0 || !plateSpent[currentLevel]) {
                        int beamLeft;
                        int beamRight;
                        int beamTop;
                        int beamBottom;
                        if (laserX2 != laserX1) {
                            beamLeft = (laserX1 + 1) * 11;
                            beamRight = laserX2 * 11 - 1;
                            beamTop = laserY1 * 11;
                            beamBottom = (laserY1 + 1) * 11 - 1;
                        } else {
                            beamLeft = laserX1 * 11;
                            beamRight = (laserX2 + 1) * 11 - 1;
                            beamTop = (laserY1 + 1) * 11;
                            beamBottom = laserY2 * 11 - 1;
                        }
                        if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, beamLeft, beamTop, beamRight - beamLeft, beamBottom - beamTop)) {
                            triggerCaught();
                        }
                        if (hostageActive && pointInRect((hostageX >> 4) + 8, (hostageY >> 4) + 5, beamLeft, beamTop, beamRight - beamLeft, beamBottom - beamTop)) {
                            triggerCaught();
                        }
                    }
                    j += 7;
                    break;
                }
                case 6:
                case 8: {
                    // Door that needs a pickup to open
                    byte doorX = actorData[++j];
                    byte doorY = actorData[++j];
                    int doorState = actorData[++j];
                    j++;
                    int doorLeft = (doorX - 1) * 11;
                    int doorTop = (doorY - 2) * 11;
                    int doorH = 55;
                    if (worldIndex == 2 && currentLevel == 6) {
                        if (doorState == 0) {
                            doorTop += 22;
                            doorH = 33;
                        } else {
                            doorTop += 11;
                            doorH = 44;
                        }
                    }
                    boolean entityNear = false;
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, doorLeft, doorTop, 44, doorH)) {
                        entityNear = true;
                    }
                    if (hostageFollows && pointInRect((hostageX >> 4) + 8, (hostageY >> 4) + 5, doorLeft, doorTop, 44, doorH)) {
                        entityNear = true;
                    }
                    if (entityNear) {
                        if (doorState > 0 && doorState < 43) {
                            doorState += 2;
                            solidMap[doorY * mapWidth + doorX] = 0;
                            solidMap[doorY * mapWidth + doorX + 1] = 0;
                        }
                        int neededItem = 1;
                        if (actorType == 8) {
                            neededItem = 2;
                        }
                        if (doorState == 0) {
                            if (pickupCollected[neededItem]) {
                                usableItem = neededItem;
                                if (takeSelectPress()) {
                                    doorState += 2;
                                }
                            } else if (takeSelectPress()) {
                                textIndex = -1;
                                showTextMessage(25);
                                actionDone = true;
                            }
                        }
                    } else if (doorState > 0) {
                        doorState -= 2;
                        if (doorState <= 0) {
                            doorState = 0;
                            solidMap[doorY * mapWidth + doorX] = 1;
                            solidMap[doorY * mapWidth + doorX + 1] = 1;
                        }
                    }
                    if (doorState > 0) {
                        doorOpen = true;
                    }
                    actorData[j - 1] = (byte) doorState;
                    break;
                }
                case 10: {
                    // Help trigger
                    byte helpTileX = actorData[++j];
                    byte helpTileY = actorData[++j];
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, (helpTileX - 1) * 11, helpTileY * 11, 33, 22) && gameState == 1 && takeSelectPress()) {
                        textGroup = 12;
                        textIndex = 0;
                        helpPending = true;
                        showTextMessage(textIdTable[textGroup][textIndex]);
                        actionDone = true;
                    }
                    trySetTarget(helpTileX, helpTileY - 1, helpTileX, helpTileY - 1, 3, 3);
                    break;
                }
                case 11: {
                    // Level exit zone
                    int zoneX = actorData[++j] * 11;
                    int zoneY = actorData[++j] * 11;
                    int zoneW = actorData[++j] * 11;
                    int zoneH = actorData[++j] * 11;
                    if (pointInRect(playerX >> 4, playerY >> 4, zoneX, zoneY, zoneW, zoneH) && gameState == 1) {
                        boolean canExit = true;
                        if (doorOpen) {
                            canExit = false;
                        }
                        // Can't leave while the hostage is still walking to the player
                        if (hostageWalking) {
                            canExit = false;
                        }
                        if (canExit) {
                            if (worldIndex == 2) {
                                changeState(-1, 1);
                            }
                            if (worldIndex == 5 && hostageFollows && checkActorRange(-1, false) >= 1) {
                                showHelp();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // Alarm stop switch
                    byte padX = actorData[++j];
                    byte padY = actorData[++j];
                    int padLeft = padX * 11;
                    int padTop = (padY - 1) * 11;
                    if (alarmTicks > 0) {
                        if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, padLeft, padTop, 22, 33) && gameState == 1 && takeSelectPress()) {
                            alarmTicks = 0;
                            levelKind = 0;
                            saveCheckpoint();
                            writeSaveData();
                            actionDone = true;
                        }
                        targetTile(padX, padY - 1, padX, padY - 1);
                    }
                    break;
                }
                case 69: {
                    // Monitor terminal
                    byte terminalX = actorData[++j];
                    byte terminalY = actorData[++j];
                    byte targetLevel = actorData[++j];
                    if (pointInRect((playerX >> 4) + 7, (playerY >> 4) + 5, (terminalX - 1) * 11, (terminalY - 1) * 11, 33, 33) && gameState == 1 && takeSelectPress()) {
                        levelKind = 7;
                        changeState(targetLevel - 1, 6);
                        returnLevel = currentLevel;
                        returnX = playerX;
                        returnY = playerY;
                        actionDone = true;
                    }
                    targetTile(terminalX, terminalY - 1, terminalX, terminalY - 1);
                    break;
                }
                default:
                    break;
            }
        }
        // Count down the alarm
        if (alarmTicks > 0) {
            alarmTicks--;
            if (alarmTicks <= 0) {
                alarmTicks = 0;
                alarmFired = true;
                triggerCaught();
            }
        }
        // Narrow view for world 1 level 5
        if (worldIndex == 1 && currentLevel == 5) {
            centerView((playerX >> 4) + 7, playerY >> 4, width - 44 - 44, height - 60 - 60);
        }
    }

    private int checkActorRange(int entityIndex, boolean useHostage) {
        if (gameState == 5) {
            return 0;
        }
        int targetX = playerX;
        int targetY = playerY;
        if (useHostage) {
            targetX = hostageX;
            targetY = hostageY;
        }
        boolean isHostage = false;
        if (entityIndex == -1) {
            isHostage = true;
            entityIndex = 0;
        }
        int actorDirection = actorStates[entityIndex][2];
        int actorDirectionIndex = actorDirection >> 5 & 7;
        int actorX = actorStates[entityIndex][0];
        int actorY = actorStates[entityIndex][1];
        int rangeX = enemyRangeX;
        int rangeY = enemyRangeY;
        if (isHostage) {
            actorX = hostageX;
            actorY = hostageY;
            actorDirectionIndex = hostageDirection;
            rangeX = hostageRangeX;
            rangeY = hostageRangeY;
            int dx = Math.abs(targetX - actorX >> 4);
            int dy = Math.abs(targetY - actorY >> 4);
            // Target is close to the hostage
            if (dx <= 14 && dy <= 11) {
                return 1;
            }
        }
        int startX = actorX;
        int startY = actorY;
        int endX = actorX;
        int endY = actorY;
        switch (actorDirectionIndex) {
            case 0:
                startY = actorY - 352;
                endY = actorY - (rangeY * 11 << 4);
                break;
            case 1:
            case 4:
            case 6:
                startX = actorX - 352;
                endX = actorX - (rangeY * 11 << 4);
                break;
            case 2:
            case 5:
            case 7:
                startX = actorX + 352;
                endX = actorX + (rangeY * 11 << 4);
                break;
            case 3:
                startY = actorY + 352;
                endY = actorY + (rangeY * 11 << 4);
                break;
            default:
                break;
        }
        int dxStart = targetX - startX;
        int dyStart = targetY - startY;
        int dxEnd = targetX - endX;
        int dyEnd = targetY - endY;
        int rangeXScaled = rangeX << 4;
        if (dxStart * dxStart + dyStart * dyStart < 11264 * 11) {
            if (isLineClear(targetX, targetY, actorX, actorY)) {
                return 3; // Close enough to catch
            }
        } else if (dxEnd * dxEnd + dyEnd * dyEnd < rangeXScaled * rangeXScaled * 11 * 11) {
            if (isLineClear(targetX, targetY, actorX, actorY)) {
                return 2; // In sight
            }
        }
        return 0; // No sight
    }

    private void assignActorPath(int actorIndex, int pathIndex, int argIndex) {
        int actorX = actorStates[actorIndex][0];
        int actorY = actorStates[actorIndex][1];
        int actorState = actorStates[actorIndex][2];
        int pathLength = actorState >> 24;
        int pathIndexPrev = actorState >> 16 & 255;
        int pathAction = actorState & 31;
        int pathIdle = actorState >> 5 & 7;
        int actorTileX = actorX / 11 >> 4;
        int actorTileY = actorY / 11 >> 4;
        // Switch to path following
        actorStates[actorIndex][2] = (pathLength << 24) + (pathIndexPrev << 16) + 0 + (pathIdle << 5) + 13;
        // Remember where the chase started
        int targetTileX = actorTileX;
        int targetTileY = actorTileY;
        if (pathAction == 14 || pathAction == 13) {
            targetTileX = actorStates[actorIndex][3] >> 16 & 255;
            targetTileY = actorStates[actorIndex][3] >> 24 & 255;
        }
        actorStates[actorIndex][3] = pathIndex + 0 + (targetTileX << 16) + (targetTileY << 24);
        // Terminate path
        pathNodes[pathIndex][argIndex] = -1;
    }

    private void faceActorTowardPlayer(int actorIndex) {
        int actorState = actorStates[actorIndex][2];
        int pathLength = actorState >> 24;
        int pathIndexPrev = actorState >> 16 & 255;
        int newPathIndex = 0;
        int actorX = actorStates[actorIndex][0];
        int actorY = actorStates[actorIndex][1];
        int dx = playerX - actorX;
        int dy = playerY - actorY;
        int direction;
        if (Math.abs(dx) > Math.abs(dy)) {
            if (dx < 0) {
                direction = 1; // Left
            } else {
                direction = 2; // Right
            }
        } else {
            if (dy < 0) {
                direction = 0; // Up
            } else {
                direction = 3; // Down
            }
        }
        // Set new state
        actorStates[actorIndex][2] = (pathLength << 24) + (pathIndexPrev << 16) + newPathIndex + (direction << 5) + 14;
        // Clear path
        pathNodes[actorIndex][0] = -1;
    }

    private void setActorIdle(int actorIndex) {
        int actorState = actorStates[actorIndex][2];
        int pathLength = actorState >> 24;
        int pathIndexPrev = actorState >> 16 & 255;
        int pathIdle = actorState >> 5 & 7;
        int state = 2;
        if (pathLength > 64) {
            state = 1;
        }
        // Set new state
        actorStates[actorIndex][2] = (pathLength << 24) + (pathIndexPrev << 16) + 0 + (pathIdle << 5) + state;
    }

    private int chooseActorDirection(int actorIndex, int currentPathIndex) {
        int actorState = actorStates[actorIndex][2];
        int pathLength = actorState >> 24;
        int pathIndex = actorState >> 16 & 255;
        if (pathIndex == currentPathIndex) {
            pathIndex = (pathIndex + 1 + pathLength) % pathLength;
        }
        int pathState = actorState & 31;
        int pathIdle = actorState >> 5 & 7;
        int targetTileX = actorStates[actorIndex][5 + currentPathIndex] >> 8;
        int targetTileY = actorStates[actorIndex][5 + currentPathIndex] & 0xFF;
        int inDirection = -1;
        int outDirection = -1;
        if (pathState == 1) {
            outDirection = targetTileX;
            inDirection = pathIdle;
        } else {
            int nextPathIndex = (currentPathIndex + 1) % pathLength;
            int previousTileX = actorStates[actorIndex][5 + pathIndex] >> 8;
            int previousTileY = actorStates[actorIndex][5 + pathIndex] & 0xFF;
            int currentTileX = targetTileX;
            int currentTileY = targetTileY;
            int nextTileX = actorStates[actorIndex][5 + nextPathIndex] >> 8;
            int nextTileY = actorStates[actorIndex][5 + nextPathIndex] & 0xFF;
            // Direction towards the next waypoint
            if (nextTileX < currentTileX) {
                outDirection = 1; // Left
            }
            if (nextTileX > currentTileX) {
                outDirection = 2; // Right
            }
            if (nextTileY < currentTileY) {
                outDirection = 0; // Up
            }
            if (nextTileY > currentTileY) {
                outDirection = 3; // Down
            }
            // Direction of arrival from the previous waypoint
            if (currentTileX < previousTileX) {
                inDirection = 1; // Left
            }
            if (currentTileX > previousTileX) {
                inDirection = 2; // Right
            }
            if (currentTileY < previousTileY) {
                inDirection = 0; // Up
            }
            if (currentTileY > previousTileY) {
                inDirection = 3; // Down
            }
        }
        int newState = directionToFrame(inDirection, outDirection);
        // Set new position and state
        actorStates[actorIndex][0] = targetTileX * 11 << 4;
        actorStates[actorIndex][1] = targetTileY * 11 << 4;
        actorStates[actorIndex][2] = (pathLength << 24) + (currentPathIndex << 16) + 0 + (pathIdle << 5) + newState;
        return newState;
    }

    private static int directionToFrame(int actionState, int direction) {
        int frame = 0;
        if (actionState == 0 || actionState == 4 || actionState == 5) {
            if (direction == 2) {
                frame = 5;
            }
            if (direction == 3) {
                frame = 7;
            }
            if (direction == 1) {
                frame = 3;
            }
        }
        if (actionState == 2) {
            if (direction == 3) {
                frame = 6;
            }
            if (direction == 1) {
                frame = 8;
            }
            if (direction == 0) {
                frame = 6;
            }
        }
        if (actionState == 3 || actionState == 6 || actionState == 7) {
            if (direction == 1) {
                frame = 3;
            }
            if (direction == 0) {
                frame = 9;
            }
            if (direction == 2) {
                frame = 5;
            }
        }
        if (actionState == 1) {
            if (direction == 0) {
                frame = 4;
            }
            if (direction == 2) {
                frame = 10;
            }
            if (direction == 3) {
                frame = 4;
            }
        }
        return frame;
    }

    private void updateActor(int actorIndex) {
        boolean isHostage = false;
        if (actorIndex == -1) {
            isHostage = true;
            actorIndex = 0;
        }
        int actorState = actorStates[actorIndex][2];
        int pathLength = actorState >> 24;
        int pathIndex = actorState >> 16 & 255;
        int nextPathIndex = (pathIndex + 1) % (pathLength & 0x3F);
        int stepCount = actorState >> 8 & 255;
        int state = actorState & 31;
        int direction = actorState >> 5 & 7;
        int actorX = actorStates[actorIndex][0];
        int actorY = actorStates[actorIndex][1];
        int pathSlot = actorIndex;
        if (isHostage) {
            actorX = hostageX;
            actorY = hostageY;
            direction = hostageDirection;
            state = hostageState;
            stepCount = hostageStep;
            pathSlot = pathNodes.length - 1;
        }
        // Patrolling actors wait while another actor is alerted
        if (state == 2 && anyChasing) {
            actorStates[actorIndex][2] = (pathLength << 24) + (pathIndex << 16) + 0 + (direction << 5) + 16;
            return;
        }
        switch (state) {
            case 1: {
                // Standing guard: turn to the next direction after a delay
                int newStep = stepCount + 1 & 0xFF;
                if (newStep >= (actorStates[actorIndex][6 + pathIndex] & 0xFF)) {
                    int nextIndex = (pathIndex + 1) % ((pathLength & 0x3F) - 1);
                    newStep = 0;
                    int fromDirection = actorStates[actorIndex][6 + pathIndex] >> 8;
                    direction = actorStates[actorIndex][6 + nextIndex] >> 8;
                    pathIndex = nextIndex;
                    state = directionToFrame(fromDirection, direction);
                }
                actorStates[actorIndex][2] = (pathLength << 24) + (pathIndex << 16) + (newStep << 8) + (direction << 5) + state;
                break;
            }
            case 2:
            case 13: {
                int stepX = 0;
                int stepY = 0;
                boolean reachedWaypoint = false;
                if (state == 2) {
                    // Patrol between path waypoints
                    int currentTileX = actorStates[actorIndex][5 + pathIndex] >> 8;
                    int currentTileY = actorStates[actorIndex][5 + pathIndex] & 255;
                    int nextTileX = actorStates[actorIndex][5 + nextPathIndex] >> 8;
                    int nextTileY = actorStates[actorIndex][5 + nextPathIndex] & 255;
                    if (nextTileX < currentTileX) {
                        stepX = -14;
                        direction = 1;
                        if (actorX <= nextTileX * 11 << 4) {
                            reachedWaypoint = true;
                        }
                    }
                    if (nextTileX > currentTileX) {
                        stepX = 14;
                        direction = 2;
                        if (actorX >= nextTileX * 11 << 4) {
                            reachedWaypoint = true;
                        }
                    }
                    if (nextTileY < currentTileY) {
                        stepY = -14;
                        direction = 0;
                        if (actorY <= nextTileY * 11 << 4) {
                            reachedWaypoint = true;
                        }
                    }
                    if (nextTileY > currentTileY) {
                        stepY = 14;
                        direction = 3;
                        if (actorY >= nextTileY * 11 << 4) {
                            reachedWaypoint = true;
                        }
                    }
                } else if (state == 13) {
                    // Follow the found path
                    int nodeIndex = actorStates[actorIndex][3] >> 8 & 255;
                    if (isHostage) {
                        nodeIndex = hostageTarget;
                    }
                    int nodeTileX = pathNodes[pathSlot][nodeIndex] & 255;
                    int nodeTileY = pathNodes[pathSlot][nodeIndex] >> 8 & 255;
                    int nodeX = nodeTileX * 11 << 4;
                    int nodeY = nodeTileY * 11 << 4;
                    // Choose direction to move
                    if (nodeY < actorY) {
                        if (nodeX < actorX) {
                            direction = 4;
                        } else if (nodeX > actorX) {
                            direction = 5;
                        } else {
                            direction = 0;
                        }
                    } else if (nodeY > actorY) {
                        if (nodeX < actorX) {
                            direction = 6;
                        } else if (nodeX > actorX) {
                            direction = 7;
                        } else {
                            direction = 3;
                        }
                    } else if (nodeX < actorX) {
                        direction = 1;
                    } else if (nodeX > actorX) {
                        direction = 2;
                    }
                    switch (direction) {
                        case 0:
                            stepX = 0;
                            stepY = -14;
                            break;
                        case 1:
                            stepX = -14;
                            stepY = 0;
                            break;
                        case 2:
                            stepX = 14;
                            stepY = 0;
                            break;
                        case 3:
                            stepX = 0;
                            stepY = 14;
                            break;
                        case 4:
                            stepX = -9;
                            stepY = -9;
                            break;
                        case 5:
                            stepX = 9;
                            stepY = -9;
                            break;
                        case 6:
                            stepX = -9;
                            stepY = 9;
                            break;
                        case 7:
                            stepX = 9;
                            stepY = 9;
                            break;
                        default:
                            break;
                    }
                    // Snap to the node when the step would pass it
                    int relX = actorX - nodeX;
                    int relY = actorY - nodeY;
                    int nextRelX = relX + stepX;
                    int nextRelY = relY + stepY;
                    int productX = relX * nextRelX;
                    int productY = relY * nextRelY;
                    if (productX < 0) {
                        actorX = nodeX;
                        stepX = 0;
                    }
                    if (productY < 0) {
                        actorY = nodeY;
                        stepY = 0;
                    }
                    if (actorX == nodeX && actorY == nodeY) {
                        nodeIndex++;
                        boolean foundNewPath = false;
                        if (isHostage) {
                            if (checkActorRange(-1, false) >= 2) {
                                int startTileX = (actorX >> 4) / 11;
                                int startTileY = (actorY >> 4) / 11;
                                int endTileX = (playerX >> 4) / 11;
                                int endTileY = (playerY >> 4) / 11;
                                if (startTileX != endTileX || startTileY != endTileY) {
                                    try {
                                        int pathEnd = pathMap.findPath(solidMap, startTileX, startTileY, endTileX, endTileY, 1000, pathNodes[pathSlot]);
                                        if (pathEnd > 0) {
                                            hostageState = 13;
                                            hostageTarget = 0;
                                            pathNodes[pathSlot][pathEnd] = -1;
                                            foundNewPath = true;
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                            if (!foundNewPath) {
                                if (pathNodes[pathSlot][nodeIndex] == -1) {
                                    // Path complete, stop hostage
                                    hostageX = actorX;
                                    hostageY = actorY;
                                    state = 17;
                                } else {
                                    // Move to next node
                                    hostageTarget = nodeIndex;
                                    actorX = nodeX;
                                    actorY = nodeY;
                                    stepX = 0;
                                    stepY = 0;
                                }
                            }
                        } else {
                            if (checkActorRange(actorIndex, false) >= 2) {
                                int startTileX = (actorX >> 4) / 11;
                                int startTileY = (actorY >> 4) / 11;
                                int endTileX = (playerX >> 4) / 11;
                                int endTileY = (playerY >> 4) / 11;
                                try {
                                    int pathEnd = pathMap.findPath(solidMap, startTileX, startTileY, endTileX, endTileY, 1000, pathNodes[actorIndex]);
                                    if (pathEnd > 0) {
                                        assignActorPath(actorIndex, actorIndex, pathEnd);
                                        state = actorStates[actorIndex][2] & 31;
                                        foundNewPath = true;
                                    }
                                } catch (Exception e) {
                                }
                            }
                            if (!foundNewPath) {
                                if (pathNodes[pathSlot][nodeIndex] == -1) {
                                    // Path complete, face player
                                    actorStates[actorIndex][0] = actorX;
                                    actorStates[actorIndex][1] = actorY;
                                    faceActorTowardPlayer(actorIndex);
                                    state = actorStates[actorIndex][2] & 31;
                                    direction = actorStates[actorIndex][2] >> 5 & 7;
                                } else {
                                    // Move to next node
                                    actorStates[actorIndex][3] = pathSlot + (nodeIndex << 8) + (actorStates[actorIndex][3] >> 16 << 16);
                                    actorX = nodeX;
                                    actorY = nodeY;
                                    stepX = 0;
                                    stepY = 0;
                                }
                            }
                        }
                    }
                }
                int newStep = stepCount + 1 & 0xFF;
                if (isHostage) {
                    hostageStep = newStep;
                    hostageDirection = direction;
                    hostageState = state;
                } else {
                    actorStates[actorIndex][2] = (pathLength << 24) + (pathIndex << 16) + (newStep << 8) + (direction << 5) + state;
                }
                boolean hitPlayer = false;
                // The hostage stops when it runs into the player
                if (isHostage && (hitPlayer = resolveMove(4, actorX, actorY, 272, 176, stepX, stepY))) {
                    if (blockedX) {
                        stepX = moveAdjustX;
                    }
                    if (blockedY) {
                        stepY = moveAdjustY;
                    }
                    hostageState = 17;
                }
                // Check collision with terrain
                if (resolveMove(1, actorX, actorY, 272, 176, stepX, stepY)) {
                    if (blockedX) {
                        stepX = moveAdjustX;
                    }
                    if (blockedY) {
                        stepY = moveAdjustY;
                    }
                }
                int newX = actorX + stepX;
                int newY = actorY + stepY;
                if (isHostage && !hitPlayer) {
                    if (!reachedWaypoint && stepX == 0 && stepY == 0) {
                        stuckCount++;
                        if (stuckCount >= 10) {
                            // Turn around to get unstuck
                            int oppositeDirection = 3;
                            if (direction == 0) {
                                oppositeDirection = 3;
                            }
                            if (direction == 3) {
                                oppositeDirection = 0;
                            }
                            if (direction == 1) {
                                oppositeDirection = 2;
                            }
                            if (direction == 2) {
                                oppositeDirection = 1;
                            }
                            hostageStep = 0;
                            hostageDirection = oppositeDirection;
                            hostageState = 17;
                        }
                        return;
                    }
                    stuckCount = 0;
                } else if (!isHostage) {
                    if (!reachedWaypoint && stepX == 0 && stepY == 0) {
                        actorStates[actorIndex][4]++;
                        if (actorStates[actorIndex][4] >= 10) {
                            // Turn around to get unstuck
                            int oppositeDirection = 3;
                            if (direction == 0) {
                                oppositeDirection = 3;
                            }
                            if (direction == 3) {
                                oppositeDirection = 0;
                            }
                            if (direction == 1) {
                                oppositeDirection = 2;
                            }
                            if (direction == 2) {
                                oppositeDirection = 1;
                            }
                            actorStates[actorIndex][2] = (pathLength << 24) + (pathIndex << 16) + (0 << 8) + (oppositeDirection << 5) + 17;
                        }
                        return;
                    }
                    actorStates[actorIndex][4] = 0;
                }
                // Update position
                if (isHostage) {
                    hostageX = newX;
                    hostageY = newY;
                } else {
                    actorStates[actorIndex][0] = newX;
                    actorStates[actorIndex][1] = newY;
                }
                if (reachedWaypoint) {
                    chooseActorDirection(actorIndex, nextPathIndex);
                    return;
                }
                break;
            }
            case 3:
            case 4:
            case 5:
            case 6: {
                // Turning animation
                int newStep = stepCount + 1 & 0xFF;
                actorStates[actorIndex][2] = (pathLength << 24) + (pathIndex << 16) + (newStep << 8) + (direction << 5) + state;
                if (newStep >= 10) {
                    setActorIdle(actorIndex);
                    return;
                }
                break;
            }
            case 7:
            case 9: {
                int newStep = stepCount + 1 & 0xFF;
                actorStates[actorIndex][2] = (pathLength << 24) + (pathIndex << 16) + (newStep << 8) + (direction << 5) + state;
                if (newStep >= 15) {
                    setActorIdle(actorIndex);
                    return;
                }
                break;
            }
            case 8:
            case 10: {
                int newStep = stepCount + 1 & 0xFF;
                actorStates[actorIndex][2] = (pathLength << 24) + (pathIndex << 16) + (newStep << 8) + (direction << 5) + state;
                if (newStep >= 20) {
                    setActorIdle(actorIndex);
                    return;
                }
                break;
            }
            case 12: {
                // Knocked out
                int newStep = stepCount + 1 & 0xFF;
                actorStates[actorIndex][2] = (pathLength << 24) + (pathIndex << 16) + (newStep << 8) + (direction << 5) + state;
                if (newStep >= 175) {
                    faceActorTowardPlayer(actorIndex);
                    return;
                }
                break;
            }
            case 16: {
                // Resume patrol
                if (!anyChasing) {
                    actorStates[actorIndex][2] = (pathLength << 24) + (pathIndex << 16) + (stepCount << 8) + (direction << 5) + 2;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateMovement() {
        updateActors();
        updateActorStates();
        updateInteractions();
        switch (actionState) {
            case 2: {
                slideOffset -= 16;
                actionTimer++;
                int argIndex = liftIndex;
                if (actionTimer > 69) {
                    argIndex++;
                    argIndex++;
                    byte targetLevel = actorData[++argIndex];
                    byte tileX = actorData[++argIndex];
                    byte tileY = actorData[++argIndex];
                    placePlayerCentered(tileX, tileY, 2, 2);
                    levelKind = 5;
                    checkpointState = -1;
                    changeState(targetLevel - 1, 2);
                    slideOffset = 656;
                    actionTimer = 0;
                    rowCursor = tileY + 1;
                    return;
                }
                break;
            }
            case 3: {
                slideOffset -= 16;
                actionTimer++;
                if (actionTimer > 41) {
                    gameState = 1;
                    return;
                }
                break;
            }
            case 4: {
                slideOffset += 16;
                actionTimer++;
                int argIndex = liftIndex;
                if (actionTimer > 41) {
                    argIndex++;
                    argIndex++;
                    byte targetLevel = actorData[++argIndex];
                    placePlayerAtTile(actorData[++argIndex], actorData[++argIndex]);
                    levelKind = 6;
                    checkpointState = -1;
                    changeState(targetLevel - 1, 2);
                    slideOffset = -1104;
                    actionTimer = 0;
                    return;
                }
                break;
            }
            case 5: {
                slideOffset += 16;
                actionTimer++;
                if (actionTimer > 69) {
                    gameState = 1;
                    return;
                }
                break;
            }
            case 6: {
                // Enter passage
                slideOffset += 27;
                actionTimer++;
                if (actionTimer > 14) {
                    gameState = 5;
                    actionState = 8;
                    return;
                }
                break;
            }
            case 7: {
                // Leave passage
                slideOffset -= 27;
                actionTimer++;
                if (actionTimer > 14) {
                    gameState = 1;
                    // Step aside if standing in a wall
                    int tileX = (playerX >> 4) / 11;
                    int tileY = (playerY >> 4) / 11;
                    if (solidMap[tileY * mapWidth + tileX] > 0) {
                        playerX = (tileX + 1) * 11 << 4;
                        return;
                    }
                }
                break;
            }
            case 13: {
                // Walk off the map edge into the neighbouring level
                if (playerDirection == 0) {
                    playerY -= 27;
                    if (playerY < -368 && (!hostageFollows || hostageY <= 0)) {
                        playerX += horizontalEdgeOffset * 11 << 4;
                        levelKind = 4;
                        checkpointState = -1;
                        changeState(northLevel - 1, 1);
                    }
                } else if (playerDirection == 1) {
                    playerX -= 27;
                    if (playerX < -224 && (!hostageFollows || hostageX <= 0)) {
                        playerY += verticalEdgeOffset * 11 << 4;
                        levelKind = 3;
                        checkpointState = -1;
                        changeState(westLevel - 1, 1);
                    }
                } else if (playerDirection == 2) {
                    playerX += 27;
                    if (playerX >= mapWidth * 11 << 4 && (!hostageFollows || hostageX >= (mapWidth - 1) * 11 << 4)) {
                        playerY += verticalEdgeOffset * 11 << 4;
                        levelKind = 2;
                        checkpointState = -1;
                        changeState(eastLevel - 1, 1);
                    }
                } else if (playerDirection == 3) {
                    playerY += 27;
                    if (playerY >= mapHeight * 11 + 18 << 4 && (!hostageFollows || hostageY >= (mapHeight - 1) * 11 << 4)) {
                        playerX += horizontalEdgeOffset * 11 << 4;
                        levelKind = 1;
                        checkpointState = -1;
                        changeState(southLevel - 1, 1);
                    }
                }
                // Update animation
                animFrame++;
                if (animFrame == 4 * wobbleOffsets.length) {
                    animFrame = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    private void updateActors() {
        anyChasing = false;
        hostageWalking = false;
        // Check if any actor is alerted
        if (guardsCanAlert) {
            for (int i = firstActor; i < lastActor; i++) {
                int actorState = actorStates[i][2];
                int pathState = actorState & 31;
                if (pathState == 11 || pathState == 13 || pathState == 14 || pathState == 12) {
                    anyChasing = true;
                }
            }
        }
        // Update all actors
        for (int i = firstActor; i < lastActor; i++) {
            updateActor(i);
        }
        // Update hostage
        if (hostageActive) {
            if (hostageState == 13 || hostageState == 14) {
                hostageWalking = true;
            }
            updateActor(-1);
        }
    }

    private void updateMessage() {
        if (takeSelectPress() || takeDownPress()) {
            if (retryPending) {
                if (alarmFired) {
                    initLevel(4);
                }
                retryLevel();
            } else {
                // Advance to next page
                textPage++;
                if (textPage * 4 >= textLineCount) {
                    if (gameCompleted) {
                        gameState = 13;
                    } else if (textIndex == -1) {
                        // Single message
                        gameState = 1;
                        clearInput();
                    } else {
                        // Advance to next message in sequence
                        textIndex++;
                        if (textIndex >= textIdTable[textGroup].length) {
                            // End of sequence
                            gameState = 1;
                            if (helpPending) {
                                helpPending = false;
                                changeState(-1, 1);
                            }
                        } else {
                            showTextMessage(textIdTable[textGroup][textIndex]);
                        }
                    }
                }
            }
        }
        // Handle back input (up)
        if (takeUpPress()) {
            if (textPage > 0) {
                textPage--;
                return;
            }
            if (textIndex > 0) {
                textIndex--;
                showTextMessage(textIdTable[textGroup][textIndex]);
            }
        }
    }

    private void updatePassage() {
        updateActors();
        int objectIndex = passageIndex;
        objectIndex++;
        byte endX1 = objectData[++objectIndex];
        byte endY1 = objectData[++objectIndex];
        byte endX2 = objectData[++objectIndex];
        byte endY2 = objectData[++objectIndex];
        byte endStates = objectData[++objectIndex];
        int stateA = endStates & 15;
        int stateB = endStates >> 4;
        // Calculate bounds of the passage
        int oldPlayerX = playerX;
        int oldPlayerY = playerY;
        placePlayerAtTile(endX1, endY1);
        int playerX1 = playerX;
        int playerY1 = playerY;
        placePlayerAtTile(endX2, endY2);
        int playerX2 = playerX;
        int playerY2 = playerY;
        playerX = oldPlayerX;
        playerY = oldPlayerY;
        int boundsMaxX = Math.max(playerX1, playerX2);
        int boundsMinX = Math.min(playerX1, playerX2);
        int boundsMaxY = Math.max(playerY1, playerY2);
        int boundsMinY = Math.min(playerY1, playerY2);
        int oldY = playerY;
        // Update movement based on state
        switch (actionState) {
            case 9:
                // Move left
                playerX -= 27;
                if (playerX <= boundsMinX) {
                    playerX = boundsMinX;
                    actionState = 8;
                }
                break;
            case 10:
                // Move right
                playerX += 27;
                if (playerX >= boundsMaxX) {
                    playerX = boundsMaxX;
                    actionState = 8;
                }
                break;
            case 11:
                // Move up
                playerY -= 27;
                if (playerY <= boundsMinY) {
                    playerY = boundsMinY;
                    actionState = 8;
                }
                break;
            case 12:
                // Move down
                playerY += 27;
                if (playerY >= boundsMaxY) {
                    playerY = boundsMaxY;
                    actionState = 8;
                }
                break;
            default:
                break;
        }
        // Update row cursor
        if ((playerY >> 4) / 11 < (oldY >> 4) / 11) {
            rowCursor--;
        }
        if ((playerY >> 4) / 11 > (oldY >> 4) / 11) {
            rowCursor++;
        }
        centerView((playerX >> 4) + 7, playerY >> 4, width, height);
        // Handle input
        if (rightHeld) {
            actionState = 10;
        }
        if (leftHeld) {
            actionState = 9;
        }
        if (upHeld) {
            actionState = 11;
        }
        if (downHeld) {
            actionState = 12;
        }
        // Check for exit at either end
        if (takeSelectPress() && ((playerX == boundsMinX) || (playerX == boundsMaxX)) && ((playerY == boundsMinY) || (playerY == boundsMaxY))) {
            if (playerX == playerX1 && playerY == playerY1 && stateA == 0) {
                stateA = 1;
            }
            if (playerX == playerX2 && playerY == playerY2 && stateB == 0) {
                stateB = 1;
            }
            objectData[passageIndex + 6] = (byte) (stateA + (stateB << 4));
            startPassage(passageIndex, -1);
            actionDone = true;
        }
        updateActorStates();
        updateInteractions();
        if (hintX >= 0) {
            hintStep += 3;
            // Shrink hint offset
            if (hintOffset > 12 && hintStep % 2 == 0) {
                hintOffset -= 3;
            }
        }
        dirty = true;
    }

    private void updateMonitor() {
        tickTotal++;
        // Handle menu navigation
        if (upHeld && menuSelection > 0) {
            menuSelection--;
            needsRepaint = true;
        }
        if (downHeld && menuSelection < 1) {
            menuSelection++;
            needsRepaint = true;
        }
        if (takeSelectPress()) {
            if (menuSelection == 0) {
                switchOn[currentLevel] = !switchOn[currentLevel];
            }
            if (menuSelection == 1) {
                levelKind = 8;
                changeState(returnLevel, 1);
                dirty = true;
            }
            needsRepaint = true;
        }
        // Pan the camera around the map
        switch (scrollPhase) {
            case 0:
                scrollY -= 28;
                if (scrollY < 0) {
                    scrollPhase = 2;
                }
                break;
            case 1:
                scrollX -= 28;
                if (scrollX < 0) {
                    scrollPhase = 0;
                }
                break;
            case 2:
                scrollX += 28;
                if (scrollX >= mapWidth * 11 << 4) {
                    scrollPhase = 3;
                }
                break;
            case 3:
                scrollY += 28;
                if (scrollY >= mapHeight * 11 << 4) {
                    scrollPhase = 1;
                }
                break;
            default:
                break;
        }
        // Update actors
        for (int i = firstActor; i < lastActor; i++) {
            updateActor(i);
        }
        tickCounter++;
    }

    private void updatePlaying() {
        tickTotal++;
        if (showIntro) {
            // Show intro message
            textGroup = 0;
            textIndex = 0;
            showTextMessage(textIdTable[textGroup][textIndex]);
            showIntro = false;
        }
        // Reset hint; interactions set it again
        if (hintX <= 0) {
            hintX = -2;
        } else {
            hintX = -1;
        }
        usableItem = -1;
        // Update all game systems
        updateActors();
        movePlayer();
        updateActorStates();
        if (hostageActive) {
            updateHostageFollow();
        }
        updateInteractions();
        // Update alert timer
        if (alertTimer > 0) {
            alertTimer--;
            if (!actionDone && takeSelectPress()) {
                // Show alert message on user interaction
                textGroup = messageGroup;
                textIndex = 0;
                showTextMessage(textIdTable[textGroup][textIndex]);
                alertTimer = 0;
            }
        }
        dirty = true;
        tickCounter++;
        if (hintX >= 0) {
            hintStep += 3;
            // Shrink hint offset
            if (hintOffset > 12 && hintStep % 2 == 0) {
                hintOffset -= 3;
            }
        }
    }

    private void movePlayer() {
        int dx = 0, dy = 0;
        boolean moved = false;
        slideOffset = 0;
        // Determine movement direction from input
        if (keyOne || (upHeld && leftHeld)) {
            // Left-Up (diagonal)
            dx = -20;
            dy = -20;
            playerDirection = 4;
            moved = true;
        } else if (keyThree || (upHeld && rightHeld)) {
            // Right-Up (diagonal)
            dx = 20;
            dy = -20;
            playerDirection = 5;
            moved = true;
        } else if (keySeven || (downHeld && leftHeld)) {
            // Left-Down (diagonal)
            dx = -20;
            dy = 20;
            playerDirection = 6;
            moved = true;
        } else if (keyNine || (downHeld && rightHeld)) {
            // Right-Down (diagonal)
            dx = 20;
            dy = 20;
            playerDirection = 7;
            moved = true;
        } else if (upHeld) {
            // Cardinal directions
            dy = -27;
            playerDirection = 0;
            moved = true;
        } else if (leftHeld) {
            dx = -27;
            playerDirection = 1;
            moved = true;
        } else if (rightHeld) {
            dx = 27;
            playerDirection = 2;
            moved = true;
        } else if (downHeld) {
            dy = 27;
            playerDirection = 3;
            moved = true;
        }
        // Update animation state
        if (moved) {
            animFrame++;
            if (animFrame == 4 * wobbleOffsets.length) {
                animFrame = 0;
            }
            actionState = 1;
            idleCounter = 0;
        } else {
            idleCounter++;
            actionState = 0;
        }
        // Bounds checking
        int maxX = map.mapWidth * 11 - 14 << 4;
        int maxY = map.mapHeight * 11 - 11 << 4;
        int hostageTileX = (hostageX >> 4) / 11;
        int hostageTileY = (hostageY >> 4) / 11;
        int pathIdx = pathNodes.length - 1;
        int entityState = -1;
        if (hostageFollows) {
            entityState = checkActorRange(-1, false);
        }
        // Leaving the map needs the hostage in range and able to follow
        boolean blocked = false;
        // Check top boundary
        if (playerY + dy < 0) {
            if (entityState == 0) {
                blocked = true;
            }
            if (hostageFollows && !blocked) {
                int targetTileX = (playerX >> 4) / 11;
                try {
                    int result = pathMap.findPath(solidMap, hostageTileX, hostageTileY, targetTileX, 0, 1000, pathNodes[pathIdx]);
                    if (result >= 0) {
                        if (result > 0) {
                            hostageState = 13;
                            hostageTarget = 0;
                            pathNodes[pathIdx][result] = -1;
                        } else {
                            hostageDirection = 0;
                            hostageY = 0;
                        }
                    } else {
                        blocked = true;
                    }
                } catch (Exception e) {
                    blocked = true;
                }
            }
            if (blocked) {
                dy = 0;
            } else {
                startLeavingRoom(0);
                dx = 0;
            }
        }
        // Check bottom boundary
        if (playerY + dy >= maxY) {
            if (entityState == 0) {
                blocked = true;
            }
            if (hostageFollows && !blocked) {
                int targetTileX = (playerX >> 4) / 11;
                int targetTileY = mapHeight - 1;
                try {
                    int result = pathMap.findPath(solidMap, hostageTileX, hostageTileY, targetTileX, targetTileY, 1000, pathNodes[pathIdx]);
                    if (result >= 0) {
                        if (result > 0) {
                            hostageState = 13;
                            hostageTarget = 0;
                            pathNodes[pathIdx][result] = -1;
                        } else {
                            hostageDirection = 3;
                            hostageY = (mapHeight - 1) * 11 << 4;
                        }
                    } else {
                        blocked = true;
                    }
                } catch (Exception e) {
                    blocked = true;
                }
            }
            if (blocked) {
                dy = 0;
            } else {
                startLeavingRoom(3);
                dx = 0;
            }
        }
        // Check left boundary
        if (playerX + dx < 0) {
            if (entityState == 0) {
                blocked = true;
            } else if (hostageFollows && !blocked) {
                int targetTileY = (playerY >> 4) / 11;
                try {
                    int result = pathMap.findPath(solidMap, hostageTileX, hostageTileY, 0, targetTileY, 1000, pathNodes[pathIdx]);
                    if (result >= 0) {
                        if (result > 0) {
                            hostageState = 13;
                            hostageTarget = 0;
                            pathNodes[pathIdx][result] = -1;
                        } else {
                            hostageDirection = 1;
                            hostageX = 0;
                        }
                    } else {
                        blocked = true;
                    }
                } catch (Exception e) {
                    blocked = true;
                }
            } else if (hostageActive) {
                textIndex = -1;
                showTextMessage(30);
                blocked = true;
            }
            if (blocked) {
                dx = 0;
            } else {
                startLeavingRoom(1);
                dy = 0;
            }
        }
        // Check right boundary
        if (playerX + dx >= maxX) {
            if (entityState == 0) {
                blocked = true;
            }
            if (hostageFollows && !blocked) {
                int targetTileX = mapWidth - 1;
                int targetTileY = (playerY >> 4) / 11;
                try {
                    int result = pathMap.findPath(solidMap, hostageTileX, hostageTileY, targetTileX, targetTileY, 1000, pathNodes[pathIdx]);
                    if (result >= 0) {
                        if (result > 0) {
                            hostageState = 13;
                            hostageTarget = 0;
                            pathNodes[pathIdx][result] = -1;
                        } else {
                            hostageDirection = 2;
                            hostageX = (mapWidth - 1) * 11 << 4;
                        }
                    } else {
                        blocked = true;
                    }
                } catch (Exception e) {
                    blocked = true;
                }
            }
            if (blocked) {
                dx = 0;
            } else {
                startLeavingRoom(2);
                dy = 0;
            }
        }
        // Check collisions
        if (resolveMove(3, playerX, playerY, 224, 176, dx, dy)) {
            dx = moveAdjustX;
            dy = moveAdjustY;
        }
        playerX += dx;
        playerY += dy;
        centerView((playerX >> 4) + 7, playerY >> 4, width, height);
    }

    private void updateActorStates() {
        for (int i = firstActor; i < lastActor; i++) {
            int actorState = actorStates[i][2];
            int pathLength = actorState >> 24;
            int pathIndex = actorState >> 16 & 255;
            int stepCount = actorState >> 8 & 255;
            int pathState = actorState & 31;
            int pathDirection = actorState >> 5 & 7;
            if (pathState == 12) {
                continue;
            }
            if (pathState == 11) {
                stepCount++;
                actorStates[i][2] = (pathLength << 24) + (pathIndex << 16) + (stepCount << 8) + (pathDirection << 5) + pathState;
            }
            int actorX = actorStates[i][0];
            int actorY = actorStates[i][1];
            int range = checkActorRange(i, false);
            int hostageRange = 0;
            if (hostageActive) {
                hostageRange = checkActorRange(i, true);
            }
            boolean writeState = true;
            boolean knockedOut = false;
            if (gameState != 5 && gameState == 1 && pickupCollected[0]) {
                // Check if player can knock out the actor from behind
                int triggerX1 = (actorX >> 4) - 16;
                int triggerY1 = (actorY >> 4) - 16;
                int triggerX2 = (actorX >> 4) + 33;
                int triggerY2 = (actorY >> 4) + 33;
                switch (pathDirection) {
                    case 0:
                        triggerY1 += 5;
                        break;
                    case 1:
                        triggerX1 += 5;
                        break;
                    case 2:
                        triggerX2 -= 5;
                        break;
                    case 3:
                        triggerY2 -= 5;
                        break;
                    default:
                        break;
                }
                int playerCenterX = (playerX >> 4) + 7;
                int playerCenterY = (playerY >> 4) + 5;
                if (pointInRect(playerCenterX, playerCenterY, triggerX1, triggerY1, triggerX2 - triggerX1, triggerY2 - triggerY1)) {
                    usableItem = 0;
                    if (takeSelectPress()) {
                        knockedOut = true;
                        actionDone = true;
                    }
                }
            }
            int oldPathState = pathState;
            if (range == 2 && pathState != 13 && pathState != 11) {
                pathState = 11;
                stepCount = 0;
            }
            if (range == 3 || hostageRange == 3) {
                triggerCaught();
                return;
            }
            if (pathState == 11 && (stepCount >= 40 || oldPathState == 14)) {
                // Check proximity to player
                int actorTileX = (actorX >> 4) / 11;
                int actorTileY = (actorY >> 4) / 11;
                int playerTileX = (playerX >> 4) / 11;
                int playerTileY = (playerY >> 4) / 11;
                if (Math.abs(actorTileX - playerTileX) <= 1 && Math.abs(actorTileY - playerTileY) <= 1) {
                    triggerCaught();
                    return;
                }
                if (gameState == 5) {
                    pathState = 2;
                    if (pathLength > 64) {
                        pathState = 1;
                    }
                } else {
                    try {
                        int pathEnd = pathMap.findPath(solidMap, actorTileX, actorTileY, playerTileX, playerTileY, 1000, pathNodes[i]);
                        if (pathEnd > 0) {
                            assignActorPath(i, i, pathEnd);
                            pathState = actorStates[i][2] & 31;
                        } else {
                            pathState = 2;
                            if (pathLength > 64) {
                                pathState = 1;
                            }
                        }
                    } catch (Exception ex) {
                        pathState = 2;
                        if (pathLength > 64) {
                            pathState = 1;
                        }
                    }
                }
            }
            if (pathState == 14) {
                // Return to where the chase started
                int actorTileX = (actorX >> 4) / 11;
                int actorTileY = (actorY >> 4) / 11;
                int homeTileX = actorStates[i][3] >> 16 & 255;
                int homeTileY = actorStates[i][3] >> 24 & 255;
                try {
                    int pathEnd = pathMap.findPath(solidMap, actorTileX, actorTileY, homeTileX, homeTileY, 1000, pathNodes[i]);
                    if (pathEnd > 0) {
                        assignActorPath(i, i, pathEnd);
                        pathState = actorStates[i][2] & 31;
                    } else {
                        chooseActorDirection(i, pathIndex);
                        writeState = false;
                        actorStates[i][0] = actorX;
                        actorStates[i][1] = actorY;
                    }
                } catch (Exception e) {
                    pathState = 2;
                    if (pathLength > 64) {
                        pathState = 1;
                    }
                }
            }
            if (knockedOut) {
                pathState = 12;
                stepCount = 0;
            }
            if (writeState) {
                actorStates[i][2] = (pathLength << 24) + (pathIndex << 16) + (stepCount << 8) + (pathDirection << 5) + pathState;
            }
        }
    }

    private void updateHostageFollow() {
        int range = checkActorRange(-1, false);
        if ((range == 2 || range == 3) && hostageState == 17) {
            int hostageTileX = (hostageX >> 4) / 11;
            int hostageTileY = (hostageY >> 4) / 11;
            int playerTileX = (playerX >> 4) / 11;
            int playerTileY = (playerY >> 4) / 11;
            if (hostageTileX != playerTileX || hostageTileY != playerTileY) {
                int pathSlot = pathNodes.length - 1;
                try {
                    int pathLength = pathMap.findPath(solidMap, hostageTileX, hostageTileY, playerTileX, playerTileY, 1000, pathNodes[pathSlot]);
                    if (pathLength <= 0) {
                        return;
                    }
                    hostageState = 13;
                    hostageTarget = 0;
                    pathNodes[pathSlot][pathLength] = -1;
                    if (hostageFollows) {
                        return;
                    }
                    // First time the hostage follows the player
                    textGroup = 22;
                    textIndex = 0;
                    showTextMessage(textIdTable[textGroup][textIndex]);
                    hostageFollows = true;
                } catch (Exception e) {
                }
            }
        }
    }

    private boolean isLineClear(int x1, int y1, int x2, int y2) {
        int tileX1 = ((x1 >> 4) + 5) / 11;
        int tileY1 = ((y1 >> 4) + 5) / 11;
        int tileX2 = ((x2 >> 4) + 5) / 11;
        int tileY2 = ((y2 >> 4) + 5) / 11;
        int dx = tileX2 - tileX1;
        int dy = tileY2 - tileY1;
        // Check bounds
        if (tileX1 >= 0 && tileX1 < mapWidth && tileY1 >= 0 && tileY1 < mapHeight &&
                tileX2 >= 0 && tileX2 < mapWidth && tileY2 >= 0 && tileY2 < mapHeight) {
            if (Math.abs(dx) > Math.abs(dy)) {
                // More horizontal - step along x
                if (tileX2 < tileX1) {
                    int temp = tileX1;
                    tileX1 = tileX2;
                    tileX2 = temp;
                    temp = tileY1;
                    tileY1 = tileY2;
                    tileY2 = temp;
                }
                int steps = Math.abs(dx);
                int increment = tileY2 - tileY1;
                int currentTileY = tileY1;
                int accumulator = steps / 2;
                for (int x = tileX1; x <= tileX2; x++) {
                    if (solidMap[currentTileY * mapWidth + x] > 0) {
                        return false;
                    }
                    accumulator += increment;
                    if (accumulator >= steps) {
                        accumulator -= steps;
                        currentTileY++;
                    }
                    if (accumulator < 0) {
                        accumulator += steps;
                        currentTileY--;
                    }
                }
                return true;
            }
            // More vertical - step along y
            if (tileY2 < tileY1) {
                int temp = tileX1;
                tileX1 = tileX2;
                tileX2 = temp;
                temp = tileY1;
                tileY1 = tileY2;
                tileY2 = temp;
            }
            int increment = tileX2 - tileX1;
            int steps = Math.abs(dy);
            int currentTileX = tileX1;
            int accumulator = steps / 2;
            for (int y = tileY1; y <= tileY2; y++) {
                if (solidMap[y * mapWidth + currentTileX] > 0) {
                    return false;
                }
                accumulator += increment;
                if (accumulator >= steps) {
                    accumulator -= steps;
                    currentTileX++;
                }
                if (accumulator < 0) {
                    accumulator += steps;
                    currentTileX--;
                }
            }
            return true;
        }
        return false;
    }

    public final synchronized void paint(Graphics g) {
        // Check if full screen repaint is needed
        if (fullRepaint) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
            fullRepaint = false;
        }
        painted = true;
        if (!frameReady) {
            return;
        }
        frameReady = false;
        // Initialize font if needed
        if (font == null) {
            font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
        g.setFont(font);
        // Nothing to draw while loading
        if (gameState != 0) {
            if (gameState == 9) {
                drawIntroText(g);
                return;
            }
            if (gameState == 13) {
                drawEndScreen(g);
                return;
            }
            renderFrame(g);
        }
    }

    private void drawIntroText(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        int centerY = height >> 1;
        g.setColor(255, 255, 255);
        // Calculate visible characters for title and subtitle
        int titleChars = (introProgress - 20) / 2 + 1;
        int subtitleChars = (introProgress - 40) / 2 + 1;
        int visibleTitleEnd = Math.min(titleChars, titleText.length());
        int visibleSubtitleEnd = Math.min(Math.max(0, subtitleChars - titleText.length()), subtitleText.length());
        // Draw title
        if (visibleTitleEnd > 0) {
            g.drawSubstring(titleText, 0, visibleTitleEnd, width >> 1, centerY, 17);
        }
        // Draw subtitle with line wrapping
        int subtitleStartY = centerY + font.getHeight();
        if (visibleSubtitleEnd > 0) {
            int visibleLineStart;
            // Find line break point if text is too long
            int visibleLineEnd = visibleSubtitleEnd;
            int spacePos;
            while (font.substringWidth(subtitleText, 0, visibleLineEnd) >= width - 20
                    && (spacePos = subtitleText.lastIndexOf(32, visibleLineEnd)) != -1) {
                visibleLineEnd = spacePos - 1;
            }
            // Draw first line
            if (visibleLineEnd != visibleSubtitleEnd) {
                visibleLineStart = visibleLineEnd + 1;
                g.drawSubstring(subtitleText, 0, visibleLineStart, width >> 1, subtitleStartY, 17);
                subtitleStartY += font.getHeight();
                visibleLineStart++;
            } else {
                visibleLineStart = 0;
            }
            // Scroll the second line when it gets too wide
            if (font.substringWidth(subtitleText, visibleLineStart + textScroll, visibleSubtitleEnd - visibleLineStart - textScroll) >= width - 20 && visibleSubtitleEnd < subtitleText.length()) {
                textScroll++;
            }
            g.drawSubstring(subtitleText, visibleLineStart + textScroll, visibleSubtitleEnd - visibleLineStart - textScroll, width >> 1, subtitleStartY, 17);
        }
    }

    private void drawEndScreen(Graphics g) {
        // Fill screen with black background
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, width, height);
        // Draw border
        g.setColor(30, 190, 240);
        g.drawRect(1, 1, width - 3, height - 3);
        g.setColor(255, 255, 255);
        int lineY;
        if (!gameCompleted) {
            // Find word break point
            int breakPoint;
            int spacePos;
            for (breakPoint = subtitleText.length(); font.substringWidth(subtitleText, 0, breakPoint) >= width - 16
                    && (spacePos = subtitleText.lastIndexOf(32, breakPoint)) != -1; breakPoint = spacePos - 1) {
            }
            if (breakPoint != subtitleText.length()) {
                int restStart = breakPoint + 1;
                g.drawSubstring(subtitleText, 0, restStart, width / 2, 50, 17);
                lineY = 50 + font.getHeight();
                restStart++;
                g.drawString(subtitleText.substring(restStart) + " " + GameMIDlet.getOffsetString(92), width / 2, lineY, 17);
            } else {
                g.drawString(subtitleText, width / 2, 50, 17);
                lineY = 50 + font.getHeight();
                g.drawString(GameMIDlet.getOffsetString(92), width / 2, lineY, 17);
            }
        } else {
            g.drawString(GameMIDlet.getOffsetString(90), width / 2, 50, 17);
            lineY = 50 + font.getHeight();
            g.drawString(GameMIDlet.getOffsetString(91), width / 2, lineY, 17);
        }
        // Format and cache time text
        if (timeText == null) {
            int totalSeconds = elapsedTicks / 25;
            int minutes = totalSeconds / 60;
            int hours = minutes / 60;
            int seconds = totalSeconds % 60;
            minutes %= 60;
            int secondsTens = seconds / 10;
            int secondsUnit = seconds % 10;
            int minutesTens = minutes / 10;
            int minutesUnit = minutes % 10;
            timeText = new StringBuffer().append(hours).append(':').append(minutesTens).append(minutesUnit).append(':').append(secondsTens).append(secondsUnit).toString();
            // Calculate bonus stars
            if (gameCompleted) {
                starRating = 1;
                if (totalSeconds / 60 < 60) {
                    starRating++;
                }
                if (totalSeconds / 60 < 25) {
                    starRating++;
                }
                if (detectionCount < 40) {
                    starRating++;
                }
                if (detectionCount < 15) {
                    starRating++;
                }
            }
        }
        // Draw time after an empty line
        lineY += font.getHeight();
        lineY += font.getHeight();
        g.drawString(GameMIDlet.getOffsetString(93), 8, lineY, 20);
        g.drawString(timeText, width - 8, lineY, 24);
        // Draw detections if not in first world
        lineY += font.getHeight();
        if (worldIndex != 0) {
            g.drawString(GameMIDlet.getOffsetString(94), 8, lineY, 20);
            g.drawString(new StringBuffer().append(detectionCount).toString(), width - 8, lineY, 24);
        }
        if (!gameCompleted) {
            // Draw continue prompt
            g.drawString(GameMIDlet.getOffsetString(95), width / 2, height - 8, 33);
            return;
        }
        // Draw stars rating
        lineY += font.getHeight() * 2;
        g.drawString(GameMIDlet.getOffsetString(89), 8, lineY, 20);
        g.setColor(255, 255, 0);
        int starsToDraw;
        for (starsToDraw = 0; starsToDraw < starRating; starsToDraw++) {
            g.drawString("*", width - 8 - (4 - starsToDraw) * font.stringWidth("*"), lineY, 24);
        }
        g.setColor(63, 63, 63);
        for (; starsToDraw < 5; starsToDraw++) {
            g.drawString("*", width - 8 - (4 - starsToDraw) * font.stringWidth("*"), lineY, 24);
        }
    }

    private void drawWorld(Graphics g, int viewLeft, int viewTop) {
        int drawIndex = 0;
        if (!drawOrderBuilt) {
            // Build draw order keys: y << 16, kind << 8, index
            if (gameState != 6 && gameState != 7 && gameState != 8) {
                drawOrderKeys[drawIndex++] = (playerY << 16) + 0 + 0;
                if (hostageActive) {
                    drawOrderKeys[drawIndex++] = (hostageY << 16) + 1024 + 0;
                }
            }
            // Add enemies
            for (int actorIndex = firstActor; actorIndex < lastActor; actorIndex++) {
                drawOrderKeys[drawIndex++] = (actorStates[actorIndex][1] << 16) + 256 + actorIndex;
            }
            // Add doors and lasers
            for (int spriteIndex = 0; spriteIndex < actorData.length; spriteIndex++) {
                int objectIndex = spriteIndex;
                byte actorType = actorData[spriteIndex];
                switch (actorType) {
                    case 1:
                    case 2:
                        spriteIndex += 5;
                        break;
                    case 3:
                    case 6:
                    case 8: {
                        spriteIndex++;
                        int doorY = actorData[++spriteIndex] * 11 << 4;
                        spriteIndex++;
                        spriteIndex++;
                        drawOrderKeys[drawIndex++] = (doorY << 16) + 512 + objectIndex;
                        break;
                    }
                    case 5: {
                        spriteIndex++;
                        byte laserY = actorData[++spriteIndex];
                        spriteIndex++;
                        spriteIndex++;
                        spriteIndex += 3;
                        drawOrderKeys[drawIndex++] = (laserY * 11 << 4 << 16) + 768 + objectIndex;
                        break;
                    }
                    case 10:
                    case 12:
                        spriteIndex += 2;
                        break;
                    case 11:
                        spriteIndex += 4;
                        break;
                    case 69:
                        spriteIndex += 3;
                        break;
                    default:
                        break;
                }
            }
            drawOrderCount = drawIndex;
        } else {
            // Just update Y coordinates of moving entries
            for (int spriteIndex = 0; spriteIndex < drawOrderCount; spriteIndex++) {
                int kind = drawOrderKeys[spriteIndex] >> 8 & 255;
                int objIndex = drawOrderKeys[spriteIndex] & 255;
                switch (kind) {
                    case 0:
                        drawOrderKeys[spriteIndex] = (playerY << 16) + 0 + 0;
                        break;
                    case 1:
                        drawOrderKeys[spriteIndex] = (actorStates[objIndex][1] << 16) + 256 + objIndex;
                        break;
                    case 4:
                        drawOrderKeys[spriteIndex] = (hostageY << 16) + 1024 + 0;
                        break;
                    default:
                        break;
                }
            }
        }
        // Draw pickups
        for (int objectIndex = 0; objectIndex < objectData.length; objectIndex++) {
            byte objectType = objectData[objectIndex];
            switch (objectType) {
                case 66:
                case 67:
                case 70:
                    drawPickup(g, viewLeft, viewTop, objectIndex);
                    // falls through
                case 73:
                    objectIndex += 3;
                    break;
                case 68:
                    objectIndex += 6;
                    break;
                case 72:
                case 74:
                    objectIndex += 7;
                    break;
                default:
                    break;
            }
        }
        drawOrderBuilt = true;
        // Sort draw order by Y coordinate (insertion sort)
        for (drawIndex = 0; drawIndex < drawOrderCount - 1; drawIndex++) {
            for (int sortIndex = drawIndex; sortIndex >= 0; sortIndex--) {
                if ((drawOrderKeys[sortIndex] >> 16) > (drawOrderKeys[sortIndex + 1] >> 16)) {
                    int temp = drawOrderKeys[sortIndex];
                    drawOrderKeys[sortIndex] = drawOrderKeys[sortIndex + 1];
                    drawOrderKeys[sortIndex + 1] = temp;
                } else {
                    sortIndex = 0;
                }
            }
        }
        // Draw all objects
        for (drawIndex = 0; drawIndex < drawOrderCount; drawIndex++) {
            int spriteType = (drawOrderKeys[drawIndex] >> 8) & 255;
            int spriteIndex2 = drawOrderKeys[drawIndex] & 255;
            switch (spriteType) {
                case 0:
                    drawPlayer(g, viewLeft, viewTop);
                    break;
                case 1:
                    drawActor(g, viewLeft, viewTop, spriteIndex2);
                    break;
                case 2:
                    drawDoor(g, viewLeft, viewTop, spriteIndex2);
                    break;
                case 3:
                    drawLaser(g, viewLeft, viewTop, spriteIndex2);
                    break;
                case 4:
                    drawActor(g, viewLeft, viewTop, -1);
                    break;
                default:
                    break;
            }
        }
    }

    private boolean drawTileRegion(Graphics g, int left, int top, int right, int bottom, int baseY) {
        boolean isVisible = false;
        int columnCount = 0;
        int row = top / 11;
        int rowNumber = 0;
        // Redraw tiles that stand in front of the sprite
        while (row * 11 < bottom) {
            int col = left / 11;
            int colNumber = 0;
            while (col * 11 < right) {
                if (rowNumber == 0) {
                    columnCount++;
                }
                int tileX = col;
                int tileY = row;
                boolean inFront = false;
                // Tiles below can cover this one by their height
                for (int y = baseY / 11; y <= tileY + 3; y++) {
                    if (y >= 0) {
                        if (y >= mapHeight) {
                            break;
                        }
                        byte mapByte = solidMap[y * mapWidth + tileX];
                        int tileHeight = mapByte >> 1 & 3;
                        if (tileHeight >= y - tileY && tileHeight >= 1) {
                            inFront = true;
                        }
                    }
                }
                if (inFront) {
                    if (rowNumber == 1 && (columnCount == 3 && colNumber == 1 || columnCount != 3)) {
                        isVisible = true;
                    }
                    byte baseId = tileIds[tileY * mapWidth + tileX];
                    byte overlayFrame = tileFrameMap[baseId];
                    if (overlayFrame != 127) {
                        drawTile(g, tileX, tileY, overlayFrame);
                    }
                }
                col++;
                colNumber++;
            }
            row++;
            rowNumber++;
        }
        return isVisible;
    }

    private void drawPlayer(Graphics g, int viewLeft, int viewTop) {
        // Convert fixed point to screen coordinates
        int left = (playerX >> 4) - viewLeft;
        int drawX = left + 7;
        int top = (playerY >> 4) - viewTop - 18;
        // Account for slide offset animation
        int drawY = top + (slideOffset >> 4) + 14;
        // Save clip state
        int originalClipX = g.getClipX();
        int originalClipY = g.getClipY();
        int originalClipW = g.getClipWidth();
        int originalClipH = g.getClipHeight();
        int frameId = 0;
        switch (actionState) {
            case 0: { // Idle
                switch (playerDirection) {
                    case 0:
                    case 1:
                    case 4:
                    case 6:
                        frameId = 29;
                        break;
                    case 2:
                    case 3:
                    case 5:
                    case 7:
                        frameId = 30;
                        break;
                    default:
                        break;
                }
                break;
            }
            case 1:
            case 13: { // Walking
                switch (playerDirection) {
                    case 0:
                        frameId = 17;
                        break;
                    case 1:
                        frameId = 31;
                        break;
                    case 2:
                        frameId = 8;
                        break;
                    case 3:
                        frameId = 26;
                        break;
                    case 4: // Left-Up
                        frameId = 14;
                        break;
                    case 5: // Right-Up
                        frameId = 11;
                        break;
                    case 6: // Left-Down
                        frameId = 23;
                        break;
                    case 7: // Right-Down
                        frameId = 20;
                        break;
                    default:
                        break;
                }
                frameId += wobbleOffsets[animFrame / 4];
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: { // Climbing through exits and passages
                int frameIndex = actionTimer / 4 % wobbleOffsets.length;
                frameId = 17 + wobbleOffsets[frameIndex];
                int clipTop = (playerY >> 4) - viewTop - 33;
                if (gameState == 5) {
                    if (passageAxis == 0) {
                        g.setClip(left, rowCursor * 11 - viewTop, 14, 11);
                        break;
                    }
                    g.setClip(left, rowCursor * 11 - viewTop, 14, 22);
                    break;
                }
                g.setClip(left, clipTop, 14, 29 + (top - clipTop) + 11);
                break;
            }
            default:
                break;
        }
        drawFrame(g, commonImage, commonFrames, frameId, drawX, drawY, 3);
        g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
        // Redraw tiles in front of the player
        int playerLeft = playerX >> 4;
        int playerBase = playerY >> 4;
        int playerTop = playerBase - 18;
        int playerBottom = playerTop + 29;
        int playerRight = playerLeft + 14;
        boolean covered = false;
        if (actionState == 4 || actionState == 3 || actionState == 6 || actionState == 7 || gameState == 5) {
            for (int y = rowCursor; y < rowCursor + 2; y++) {
                for (int x = playerLeft / 11; x * 11 < playerRight; x++) {
                    if (gameState == 5) {
                        x++;
                    }
                    byte baseId = tileIds[y * mapWidth + x];
                    byte calculatedFrame = tileFrameMap[baseId];
                    if (calculatedFrame == 127) {
                        calculatedFrame = baseId;
                    }
                    drawTile(g, x, y, calculatedFrame);
                    if (gameState == 5) {
                        break;
                    }
                }
            }
            covered = true;
        }
        if (!covered) {
            covered = drawTileRegion(g, playerLeft, playerTop, playerRight, playerBottom, playerBase);
        }
        // Mark the player's position when covered by scenery
        boolean drawMarker = false;
        if (gameState == 5) {
            drawMarker = true;
        }
        if (covered || actionState == 6 || actionState == 7) {
            drawMarker = true;
        }
        if (drawMarker) {
            int markerFrame = 0 + tickCounter / 10 % 1;
            drawFrame(g, commonImage, commonFrames, markerFrame, drawX, drawY - 5 - 14, 33);
        }
    }

    private void drawActor(Graphics g, int viewLeft, int viewTop, int actorIndex) {
        boolean isHostage = false;
        if (actorIndex == -1) {
            isHostage = true;
            actorIndex = 0;
        }
        int actorState = actorStates[actorIndex][2];
        int animFrame = actorState >> 8 & 255;
        int state = actorState & 31;
        int direction = actorState >> 5 & 7;
        int actorX = actorStates[actorIndex][0];
        int actorY = actorStates[actorIndex][1];
        if (isHostage) {
            actorX = hostageX;
            actorY = hostageY;
            direction = hostageDirection;
            state = hostageState;
            animFrame = hostageStep;
        }
        // Get position for drawing
        int drawX = (actorX >> 4) - viewLeft + 8;
        int drawY = (actorY >> 4) - viewTop - 15;
        int bodyY = (actorY >> 4) - viewTop - 15 + 26 - 12;
        // Culling
        if (drawX < -8) {
            return;
        }
        if (drawX >= width + 8) {
            return;
        }
        if (drawY < -26) {
            return;
        }
        if (drawY >= height + 26) {
            return;
        }
        // Head (frame1) and body (frame2) frames based on direction
        int frame1 = 0;
        int frame2 = 0;
        boolean isChasing = !isHostage && (state == 11 || state == 13 || state == 14);
        switch (direction) {
            case 0: // Up
                frame1 = 35;
                frame2 = 45;
                if (isChasing) {
                    frame1 = 53;
                }
                break;
            case 1: // Left
            case 4: // Left-Up
            case 6: // Left-Down
                frame1 = 37;
                frame2 = 48;
                if (isChasing) {
                    frame1 = 56;
                }
                if (state == 1 || state == 17) {
                    frame2 = 41;
                }
                break;
            case 2: // Right
            case 5: // Right-Up
            case 7: // Right-Down
                frame1 = 34;
                frame2 = 38;
                if (isChasing) {
                    frame1 = 54;
                }
                if (state == 1 || state == 17) {
                    frame2 = 43;
                }
                break;
            case 3: // Down
                frame1 = 36;
                frame2 = 45;
                if (isChasing) {
                    frame1 = 55;
                }
                break;
            default:
                break;
        }
        if (isHostage) {
            frame1 -= 30;
        }
        switch (state) {
            case 2:
            case 13: {
                // Walking animation
                int wobbleIndex = animFrame / 5 % wobbleOffsets.length;
                frame2 += wobbleOffsets[wobbleIndex];
                break;
            }
            case 3:
                frame2 = 41;
                if (animFrame < 5) {
                    frame2++;
                }
                if (animFrame < 5) {
                    if (direction == 3) {
                        frame1 = 36;
                    }
                    if (direction == 0) {
                        frame1 = 35;
                    }
                }
                break;
            case 4:
                frame2 = 41;
                if (animFrame >= 5) {
                    frame2++;
                }
                if (animFrame < 5) {
                    frame1 = 37;
                }
                break;
            case 5:
                frame2 = 43;
                if (animFrame < 5) {
                    frame2++;
                }
                if (animFrame < 5) {
                    if (direction == 3) {
                        frame1 = 36;
                    }
                    if (direction == 0) {
                        frame1 = 35;
                    }
                }
                break;
            case 6:
                frame2 = 43;
                if (animFrame >= 5) {
                    frame2++;
                }
                if (animFrame < 5) {
                    frame1 = 34;
                }
                break;
            case 7:
                switch (animFrame / 5) {
                    case 0:
                        frame1 = 35;
                        frame2 = 44;
                        break;
                    case 1:
                        frame1 = 34;
                        frame2 = 43;
                        break;
                    case 2:
                        frame1 = 36;
                        frame2 = 44;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (animFrame / 5) {
                    case 0:
                        frame1 = 34;
                        frame2 = 43;
                        break;
                    case 1:
                        frame1 = 36;
                        frame2 = 44;
                        break;
                    case 2:
                        frame1 = 36;
                        frame2 = 42;
                        break;
                    case 3:
                        frame1 = 37;
                        frame2 = 41;
                        break;
                    default:
                        break;
                }
                break;
            case 9:
                switch (animFrame / 5) {
                    case 0:
                        frame1 = 36;
                        frame2 = 42;
                        break;
                    case 1:
                        frame1 = 37;
                        frame2 = 41;
                        break;
                    case 2:
                        frame1 = 35;
                        frame2 = 42;
                        break;
                    default:
                        break;
                }
                break;
            case 10:
                switch (animFrame / 5) {
                    case 0:
                        frame1 = 37;
                        frame2 = 41;
                        break;
                    case 1:
                        frame1 = 35;
                        frame2 = 42;
                        break;
                    case 2:
                        frame1 = 35;
                        frame2 = 44;
                        break;
                    case 3:
                        frame1 = 34;
                        frame2 = 43;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Draw character sprites
        if (state == 12) {
            drawFrame(g, commonImage, commonFrames, 60, drawX, bodyY, 17);
        } else {
            drawFrame(g, commonImage, commonFrames, frame2, drawX, bodyY, 17);
            drawFrame(g, commonImage, commonFrames, frame1, drawX, drawY, 17);
        }
        // Redraw tiles in front of the actor
        int actorLeft = actorX >> 4;
        int actorBase = actorY >> 4;
        int actorTop = actorBase - 15;
        int actorBottom = actorTop + 26;
        int regionLeft = actorLeft;
        int regionRight = actorLeft + 17;
        if (state == 12) {
            regionLeft = actorLeft + (17 - frameWidth(commonFrames, 60)) / 2;
            regionRight = regionLeft + frameWidth(commonFrames, 60);
        }
        if (drawTileRegion(g, regionLeft, actorTop, regionRight, actorBottom, actorBase)) {
            int markerFrame = 2 + tickCounter / 10 % 1;
            drawFrame(g, commonImage, commonFrames, markerFrame, drawX, drawY - 5, 33);
        }
        // Draw alert indicator
        int alertFrame;
        if (state == 11 && (alertFrame = animFrame / 10) <= 2) {
            drawFrame(g, commonImage, commonFrames, 57 + alertFrame, drawX, drawY, 33);
        }
    }

    private void drawDoor(Graphics g, int viewLeft, int viewTop, int itemIndex) {
        int objectIndex = itemIndex;
        byte objectType = actorData[objectIndex];
        switch (objectType) {
            case 3: { // Automatic door
                byte doorX = actorData[++objectIndex];
                byte doorY = actorData[++objectIndex];
                byte doorState = actorData[++objectIndex];
                int x = doorX * 11 - viewLeft;
                int y = (doorY - 2) * 11 - viewTop;
                int openOffset = doorState * 22 / 43;
                // Clip horizontally to the doorway
                int originalClipX = g.getClipX();
                int originalClipY = g.getClipY();
                int originalClipW = g.getClipWidth();
                int originalClipH = g.getClipHeight();
                int clipX = Math.max(originalClipX, x);
                int clipRight = Math.min(originalClipX + originalClipW, x + 22);
                g.setClip(clipX, g.getClipY(), clipRight - clipX, g.getClipHeight());
                drawFrame(g, tilesetImage, tilesetFrames, 0, x - openOffset, y, 20);
                g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
                return;
            }
            case 6:
            case 8: { // Locked door
                byte doorX = actorData[++objectIndex];
                byte doorY = actorData[++objectIndex];
                byte doorState = actorData[++objectIndex];
                int x = doorX * 11 - viewLeft;
                int y = (doorY + 1) * 11 - viewTop;
                drawFrame(g, commonImage, commonFrames, 52, x + 3, y - 33, 20);
                drawFrame(g, commonImage, commonFrames, 88, x, y, 36);
                drawFrame(g, commonImage, commonFrames, 89, x + 22, y, 40);
                int openOffset = doorState * 18 / 43;
                // Clip to the door frame
                int originalClipX = g.getClipX();
                int originalClipY = g.getClipY();
                int originalClipW = g.getClipWidth();
                int originalClipH = g.getClipHeight();
                int clipX = Math.max(originalClipX, x + 3);
                int clipY = Math.max(originalClipY, y - 33);
                g.setClip(clipX, clipY, Math.min(originalClipX + originalClipW, x + 22 - 3) - clipX,
                        Math.min(originalClipY + originalClipH, y) - clipY);
                drawFrame(g, commonImage, commonFrames, 51, x + 3 - openOffset, y, 36);
                drawFrame(g, commonImage, commonFrames, 61, x + 22 - 3 + openOffset, y, 40);
                int lockFrame;
                if (objectType == 6) {
                    lockFrame = 83;
                } else {
                    lockFrame = 84;
                }
                drawFrame(g, commonImage, commonFrames, lockFrame, x + 22 - 2 + openOffset, y - 13, 40);
                g.setClip(originalClipX, originalClipY, originalClipW, originalClipH);
                // Redraw the wall above the door
                if (themeId == 2) {
                    drawTile(g, doorX, doorY - 3, 66);
                    drawTile(g, doorX + 1, doorY - 3, 66);
                    return;
                }
                drawTile(g, doorX, doorY - 3, 87);
                drawTile(g, doorX + 1, doorY - 3, 87);
                break;
            }
            default:
                break;
        }
    }

    private void drawLaser(Graphics g, int viewLeft, int viewTop, int argIndex) {
        int index = argIndex;
        byte laserX1 = actorData[++index];
        byte laserY1 = actorData[++index];
        byte laserX2 = actorData[++index];
        byte laserY2 = actorData[++index];
        index++;
        byte patternIndex = actorData[++index];
        // Laser is on for even pattern steps or while the plate is unused
        if ((patternIndex & 1) == 0 || !plateSpent[currentLevel]) {
            if (laserX2 != laserX1) {
                // Horizontal beam
                int x1 = (laserX1 + 1) * 11 - viewLeft;
                int x2 = laserX2 * 11 - 1 - viewLeft;
                int y1 = laserY1 * 11 - 5 - viewTop;
                int y2 = laserY1 * 11 + 5 - viewTop;
                g.setColor(127, 127, 127);
                g.drawLine(x1, y2, x2, y2);
                g.setColor(255, 0, 0);
                g.drawLine(x1, y1, x2, y1);
                return;
            }
            // Vertical beam
            int x3 = laserX1 * 11 + 5 - viewLeft;
            int x4 = x3;
            int y3 = laserY1 * 11 - 5 - viewTop;
            int y4 = (laserY2 - 2) * 11 - viewTop - 1;
            g.setColor(255, 0, 0);
            g.drawLine(x3, y3, x4, y4);
        }
    }

    private void drawPickup(Graphics g, int viewLeft, int viewTop, int argIndex) {
        int index = argIndex;
        byte objectType = objectData[index];
        byte objectLevel = objectData[++index];
        if (objectLevel == currentLevel) {
            byte tileX = objectData[++index];
            byte tileY = objectData[++index];
            int drawX = tileX * 11 - viewLeft;
            int drawY = tileY * 11 - viewTop;
            if (objectType == 66 && !pickupCollected[1]) {
                drawFrame(g, commonImage, commonFrames, 62, drawX, drawY, 20);
            }
            if (objectType == 70 && !pickupCollected[2]) {
                drawFrame(g, commonImage, commonFrames, 81, drawX, drawY, 20);
            }
            if (objectType == 67 && !pickupCollected[0]) {
                drawFrame(g, commonImage, commonFrames, 63, drawX, drawY, 20);
            }
        }
    }

    private void drawPickupHud(Graphics g) {
        int iconFrame = 0;
        for (int i = 0; i < pickupCollected.length; i++) {
            // The usable item blinks
            if (pickupCollected[i] && (usableItem != i || tickCounter % 10 >= 5)) {
                if (i == 0) {
                    iconFrame = 63;
                }
                if (i == 1) {
                    iconFrame = 62;
                }
                if (i == 2) {
                    iconFrame = 81;
                }
                int boxX = width - 5 - 16;
                int boxY = 40 + 20 * i;
                // Draw box with background
                g.setColor(0, 0, 0);
                g.fillRect(boxX, boxY, 18, 17);
                g.setColor(30, 190, 240);
                g.drawRect(boxX + 1, boxY + 1, 15, 14);
                drawFrame(g, commonImage, commonFrames, iconFrame, boxX + 1 + 8, boxY + 8, 3);
            }
        }
    }

    private void drawTile(Graphics g, int tileX, int tileY, int tileIdx) {
        int screenX = tileX * 11 - viewX;
        int screenY = tileY * 11 - viewY;
        int sx = tileIdx * 11 % tilesetImage.getWidth();
        int sy = tileIdx * 11 / tilesetImage.getWidth() * 11;
        tileFrame[0] = (short) sx;
        tileFrame[1] = (short) sy;
        tileFrame[2] = 11;
        tileFrame[3] = 11;
        drawFrame(g, tilesetImage, tileFrame, 0, screenX, screenY, 20);
    }

    private void drawMessageBox(Graphics g) {
        int borderWidth;
        int boxY;
        int boxWidth;
        int boxHeight;
        g.setColor(255, 255, 255);
        g.setColor(0);
        if (textKind == 6) {
            textKind = 2;
        }
        if (textKind == 10) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, height);
        }
        g.setColor(0, 0, 0);
        borderWidth = 0;
        boxY = height - 100;
        boxWidth = width;
        boxHeight = 100;
        if (textKind == 6 || textKind == 9 || textKind == 10) {
            // Adjust height for special message types
            boxHeight = 100 - (frameHeight(commonFrames, 66) + 1);
        }
        // Draw outer border
        if (textKind != 6) {
            g.drawRect(0, boxY, boxWidth, boxHeight);
        }
        // Draw inner borders
        borderWidth++;
        boxY++;
        boxWidth -= 2;
        boxHeight -= 2;
        g.setColor(30, 190, 240);
        if (textKind == 9) {
            g.setColor(255, 0, 0);
        }
        for (int i = 0; i < 2; i++) {
            g.drawRect(borderWidth, boxY, boxWidth, boxHeight);
            borderWidth++;
            boxWidth -= 2;
            boxY++;
            boxHeight -= 2;
        }
        // Fill interior with appropriate background color
        g.setColor(255, 255, 255);
        if (textKind == 6) {
            g.setColor(0, 0, 0);
        }
        if (textKind == 9) {
            g.setColor(255, 255, 255);
        }
        g.fillRect(3, boxY, boxWidth + 1, boxHeight + 1);
        // Header icon and text based on message type
        int iconFrame = 0;
        String headerText = null;
        switch (textKind) {
            case 2:
                iconFrame = 66;
                headerText = GameMIDlet.getOffsetString(0);
                break;
            case 4:
                iconFrame = 67;
                headerText = GameMIDlet.getOffsetString(2);
                break;
            case 7:
                iconFrame = 69;
                headerText = GameMIDlet.getOffsetString(1);
                break;
            case 8:
                iconFrame = 69;
                headerText = GameMIDlet.getOffsetString(11);
                break;
            default:
                break;
        }
        // Draw header if present
        if (headerText != null) {
            drawFrame(g, commonImage, commonFrames, iconFrame, 3, boxY, 20);
            int iconHeight = frameHeight(commonFrames, iconFrame) + 1;
            int textStartX = 3 + frameWidth(commonFrames, iconFrame);
            // Draw separator lines and header text
            g.setColor(30, 190, 240);
            g.drawLine(3, boxY + iconHeight - 1, 3 + boxWidth, boxY + iconHeight - 1);
            g.drawLine(textStartX, boxY, textStartX, boxY + iconHeight - 1);
            g.drawString(headerText, textStartX + 3, boxY + iconHeight - 3, 36);
            boxY += iconHeight;
            boxHeight -= iconHeight;
            g.setColor(0, 0, 0);
        }
        if (textKind == 6) {
            drawFrame(g, commonImage, commonFrames, 72, 18, boxY + boxHeight + 1, 20);
            drawFrame(g, commonImage, commonFrames, 66, -2, boxY + boxHeight + 9, 20);
            int iconWidth = frameWidth(commonFrames, 66);
            int iconHeight = frameHeight(commonFrames, 66);
            g.setColor(255, 255, 255);
            g.drawRect(-4, boxY + boxHeight + 7, iconWidth + 3, iconHeight + 3);
            g.setColor(0, 0, 0);
            g.drawRect(-3, boxY + boxHeight + 8, iconWidth + 1, iconHeight + 1);
            g.setColor(255, 255, 255);
        }
        // Set text color
        if (textKind == 9) {
            g.setColor(255, 0, 0);
        }
        if (textKind == 10) {
            g.setColor(30, 190, 240);
        }
        // Draw message text (paginated)
        int startLine = 4 * textPage;
        int linesToShow = Math.min(4, textLineCount - startLine);
        for (int i = 0; i < linesToShow && (startLine + i) < textLines.length; i++) {
            String line = textLines[startLine + i];
            if (textStyle == 1) {
                g.drawString(line, 18, boxY + font.getHeight() * i, 20);
            }
            if (textStyle == 2) {
                g.drawString(line, 18, boxY + font.getHeight() * i, 20);
            }
        }
        int arrowX = boxWidth - 3;
        int arrowY = boxY + boxHeight - 5;
        // Last page of the last message shows a close mark instead of the arrow
        boolean hasMore = true;
        if ((textIndex == textIdTable[textGroup].length - 1 || textIndex == -1) && textPage == (textLineCount - 1) / 4) {
            hasMore = false;
        }
        if (!hasMore) {
            // Draw close mark
            g.setColor(0, 0, 0);
            g.drawRect(arrowX - 5, arrowY - 3, 9, 9);
            g.setColor(30, 190, 240);
            g.fillRect(arrowX - 4, arrowY - 2, 8, 8);
            g.setColor(255, 255, 255);
            g.drawLine(arrowX - 3, arrowY - 1, arrowX + 2, arrowY + 4);
            g.drawLine(arrowX + 2, arrowY - 1, arrowX - 3, arrowY + 4);
        } else {
            // Draw continue arrow
            arrowY += 4;
            g.setColor(0, 0, 0);
            g.drawLine(arrowX - 5, arrowY - 3, arrowX + 4, arrowY - 3);
            g.drawLine(arrowX - 5, arrowY - 2, arrowX - 1, arrowY + 2);
            g.drawLine(arrowX + 4, arrowY - 2, arrowX - 0, arrowY + 2);
            g.setColor(30, 190, 240);
            g.drawLine(arrowX - 4, arrowY - 2, arrowX + 3, arrowY - 2);
            g.drawLine(arrowX - 3, arrowY - 1, arrowX + 2, arrowY - 1);
            g.drawLine(arrowX - 2, arrowY - 0, arrowX + 1, arrowY - 0);
            g.drawLine(arrowX - 1, arrowY + 1, arrowX + 0, arrowY + 1);
        }
        if (textKind == 2 || textKind == 4) {
            drawFrame(g, commonImage, commonFrames, 87, width - 5, 5, 24);
        }
    }

    private void renderFrame(Graphics g) {
        // Don't render until the level is ready
        if (!dirty) {
            return;
        }
        int renderX = 0, renderY = 0;
        int renderWidth = width;
        int renderHeight = height;
        // Monitor view (states 6, 7, 8)
        if (gameState == 6 || gameState == 7 || gameState == 8) {
            if (needsRepaint) {
                g.setColor(26, 77, 65);
                g.fillRect(0, 0, width, 7);
                g.fillRect(0, height - 62, width, 62);
                int sideHeight = height - 7 - 62;
                g.fillRect(0, 7, 7, sideHeight);
                g.fillRect(width - 7, 7, 7, sideHeight);
            }
            g.translate(8, 8);
            renderWidth -= 16;
            renderHeight -= 71;
            g.setColor(131, 221, 118);
            g.drawRect(-1, -1, renderWidth + 1, renderHeight + 1);
            centerView(scrollX >> 4, scrollY >> 4, renderWidth, renderHeight);
        }
        // Narrow viewport for world 1, level 5
        if (worldIndex == 1 && currentLevel == 5) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, width, 60);
            g.fillRect(0, height - 60, width, 60);
            int sideHeight = height - 60 - 60;
            g.fillRect(0, 60, 44, sideHeight);
            g.fillRect(width - 44, 60, 44, sideHeight);
            renderX = 44;
            renderY = 60;
            renderWidth -= 88;
            renderHeight -= 120;
        }
        g.translate(renderX, renderY);
        g.setClip(0, 0, renderWidth, renderHeight);
        if (gameState == 11 || gameState == 12) {
            g.setColor(0, 0, 0);
        }
        // Draw map
        map.draw(g, 0, 0, viewX, viewY);
        g.setClip(0, 0, renderWidth, renderHeight);
        // Draw world objects
        drawWorld(g, viewX, viewY);
        g.setClip(0, 0, 555, 555);
        if (hintX >= 0) {
            g.setColor(255, 255, 255);
        }
        g.translate(-renderX, -renderY);
        // Black out the monitor when the camera is off
        if ((gameState == 6 && !switchOn[currentLevel]) || gameState == 7 || gameState == 8) {
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, renderWidth, renderHeight);
        }
        // Draw monitor corners and crosshair
        if (gameState == 6 || gameState == 7 || gameState == 8) {
            g.setColor(131, 221, 118);
            int x2 = 0 + renderWidth - 4 - 1;
            int y2 = 0 + renderHeight - 4 - 1;
            g.drawLine(4, 4, 36, 4);
            g.drawLine(4, 4, 4, 30);
            g.drawLine(x2, 4, x2 - 32, 4);
            g.drawLine(x2, 4, x2, 30);
            g.drawLine(4, y2, 36, y2);
            g.drawLine(4, y2, 4, y2 - 26);
            g.drawLine(x2, y2, x2 - 32, y2);
            g.drawLine(x2, y2, x2, y2 - 26);
            int portalX = 0 + (renderWidth - 43) / 2;
            g.drawArc(portalX, 0 + (renderHeight - 43) / 2, 43, 43, 0, 360);
            g.drawLine(portalX, 0 + renderHeight / 2, portalX + 43, 0 + renderHeight / 2);
            // Blinking recording text
            if (gameState == 6 && switchOn[currentLevel] && tickCounter % 30 < 20) {
                g.setColor(255, 35, 55);
                g.drawString(GameMIDlet.getOffsetString(3), 8, 8, 20);
            }
        }
        g.setClip(0, 0, width, height);
        // Draw monitor menu
        if (needsRepaint) {
            if (gameState == 6) {
                g.setColor(131, 221, 118);
                g.drawString(GameMIDlet.getOffsetString(4), 1, 0 + renderHeight + 7 + 1 - 5, 20);
                g.setColor(91, 169, 91);
                g.fillRect(0, 0 + renderHeight + 7 + font.getHeight() * (1 + menuSelection) - 5, renderWidth, font.getHeight());
                if (menuSelection == 0) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(131, 221, 118);
                }
                // Camera on/off option
                if (switchOn[currentLevel]) {
                    g.drawString(GameMIDlet.getOffsetString(6), 1, 0 + renderHeight + 7 + font.getHeight() * 1 + 1 - 5, 20);
                } else {
                    g.drawString(GameMIDlet.getOffsetString(5), 1, 0 + renderHeight + 7 + font.getHeight() * 1 + 1 - 5, 20);
                }
                if (menuSelection == 1) {
                    g.setColor(255, 255, 255);
                } else {
                    g.setColor(131, 221, 118);
                }
                // Leave
                g.drawString(GameMIDlet.getOffsetString(7), 1, 0 + renderHeight + 7 + font.getHeight() * 2 + 1 - 5, 20);
            }
            if (gameState == 7) {
                g.setColor(131, 221, 118);
                g.drawString(GameMIDlet.getOffsetString(8), 1, 0 + renderHeight + 7 + 1 - 5, 20);
            }
            if (gameState == 8) {
                g.setColor(131, 221, 118);
                g.drawString(GameMIDlet.getOffsetString(9), 1, 0 + renderHeight + 7 + 1 - 5, 20);
            }
        }
        needsRepaint = false;
        frameCounter++;
        // Draw HUD elements
        if (gameState != 6 && gameState != 8 && gameState != 7) {
            drawPickupHud(g);
        }
        // Draw blinking message indicator
        if (gameState == 1 && alertTimer > 0 && (alertTimer / 10 & 1) == 1) {
            int frameId;
            if (messageType == 72) {
                frameId = 87;
            } else {
                frameId = 66;
            }
            drawFrame(g, commonImage, commonFrames, frameId, width - 5, 5, 24);
            if (worldIndex == 0) {
                g.setColor(255, 255, 255);
                g.drawString(GameMIDlet.getOffsetString(97), width / 2, height - 5, 33);
            }
        }
        // Draw alarm countdown
        if (alarmTicks > 0) {
            int centiseconds = alarmTicks * 100 / 25;
            int secondsRemaining = centiseconds / 100;
            int minutes = secondsRemaining / 60;
            int charWidth = font.substringWidth(digitChars, 0, 1);
            int timerWidth = charWidth * 4 + 4 + 2;
            int timerHeight = font.getHeight() + 4;
            int timerX = (width - timerWidth) / 2;
            int imageWidth = timerWidth;
            int imageHeight = timerHeight;
            if (secondsRemaining != alarmDisplaySecond) {
                int x = timerX;
                alarmDisplaySecond = secondsRemaining;
                int seconds = secondsRemaining % 60;
                int secondsTens = seconds / 10;
                int secondsOnes = seconds % 10;
                // Create timer image if needed
                if (timerImage == null) {
                    timerImage = Image.createImage((imageWidth + 1 + 7) / 8 * 8, imageHeight + 1);
                }
                // Draw timer to image
                Graphics imageGraphics = timerImage.getGraphics();
                imageGraphics.setFont(font);
                imageGraphics.translate(-x, -3);
                // Draw border
                imageGraphics.setColor(0, 0, 0);
                imageGraphics.drawRect(x, 3, timerWidth, timerHeight);
                x++;
                timerWidth -= 2;
                timerHeight -= 2;
                imageGraphics.setColor(30, 190, 240);
                imageGraphics.drawRect(x, 4, timerWidth, timerHeight);
                x++;
                timerWidth--;
                timerHeight--;
                // Fill interior
                imageGraphics.setColor(255, 255, 255);
                imageGraphics.fillRect(x, 5, timerWidth, timerHeight);
                x++;
                // Draw digits
                imageGraphics.setColor(30, 190, 240);
                imageGraphics.setColor(0, 0, 0);
                imageGraphics.drawSubstring(digitChars, minutes, 1, x + 1 + charWidth * 0, 7, 20);
                imageGraphics.drawSubstring(digitChars, 10, 1, x + 1 + charWidth * 1 + 1, 7, 20);
                imageGraphics.drawSubstring(digitChars, secondsTens, 1, x + 1 + charWidth * 2, 7, 20);
                imageGraphics.drawSubstring(digitChars, secondsOnes, 1, x + 1 + charWidth * 3, 7, 20);
            }
            // Draw cached timer image
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            g.clipRect(timerX, 3, imageWidth + 1, imageHeight + 1);
            g.drawImage(timerImage, timerX, 3, 20);
            g.setClip(clipX, clipY, clipW, clipH);
        }
        // Draw message box
        if (gameState == 4) {
            drawMessageBox(g);
        }
        // Reset translation for monitor view
        if (gameState == 6 || gameState == 7 || gameState == 8) {
            g.translate(-8, -8);
        }
        g.setColor(255, 255, 255);
        g.setColor(0);
    }

    private short[] loadShortResource(String path) {
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(path));
            short count = stream.readShort();
            short[] data = new short[count * 4];
            for (int i = 0; i < count * 4; ++i) {
                data[i] = stream.readByte();
                // Negative bytes continue into a second byte
                if (data[i] < 0) {
                    data[i] &= (short) (0x7F + (stream.readByte() << 7));
                }
            }
            stream.close();
            return data;
        } catch (IOException e) {
            return null;
        }
    }

    private static void drawFrame(Graphics g, Image image, short[] frameData, int frame, int x, int y, int anchor) {
        int index = frame * 4;
        short imgX = frameData[index];
        short imgY = frameData[index + 1];
        short width = frameData[index + 2];
        short height = frameData[index + 3];
        // Adjust based on anchor
        if ((anchor & 8) > 0) {
            x -= width;
        }
        if ((anchor & 32) > 0) {
            y -= height;
        }
        if ((anchor & 1) > 0) {
            x -= width / 2;
        }
        if ((anchor & 2) > 0) {
            y -= height / 2;
        }
        // Clip to the frame within the current clip
        int clipLeft = g.getClipX();
        int clipTop = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int l = Math.max(x, clipLeft);
        int t = Math.max(y, clipTop);
        int r = Math.min(x + width, clipLeft + clipWidth);
        int b = Math.min(y + height, clipTop + clipHeight);
        if (r - l > 0 && b - t > 0) {
            g.setClip(l, t, r - l, b - t);
            g.drawImage(image, x - imgX, y - imgY, 20);
            g.setClip(clipLeft, clipTop, clipWidth, clipHeight);
        }
    }

    private static int frameWidth(short[] frameData, int frame) {
        return frameData[frame * 4 + 2];
    }

    private static int frameHeight(short[] frameData, int frame) {
        return frameData[frame * 4 + 3];
    }
}
