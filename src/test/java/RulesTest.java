/*
 * Tests the rules under the game directly: TileMap's path search, swept movement and drawing of a
 * tall map, on maps built from strings, and the order of the main menu's commands. One MIDlet is
 * launched before all tests and shared; the TileMap tests need only its host for images and fonts,
 * and the menu test reads its menu canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the jobs: path search, swept collision, the map's drawing, the menu's command order. */
public class RulesTest {
    private static GameDriver g;

    @BeforeClass
    public static void host() throws Exception {
        g = GameDriver.launch();
    }

    /** A map from rows of '#' (blocked) and '.' (free), set up as LevelCanvas sets up its rooms. */
    private static TileMap map(String... rows) throws Exception {
        int w = rows[0].length(), h = rows.length;
        // A four-byte header with width and height in bytes 1 and 3, then zeroed tile bytes.
        byte[] file = new byte[4 + w * h];
        file[1] = (byte) w;
        file[3] = (byte) h;
        TileMap map = new TileMap();
        map.init(Image.createImage(110, 110), 11, 11, 23, 30);
        map.load(new DataInputStream(new ByteArrayInputStream(file)));
        byte[] solid = new byte[w * h];
        for (int i = 0; i < solid.length; i++) {
            solid[i] = (byte) (rows[i / w].charAt(i % w) == '#' ? 1 : 0);
        }
        map.setCollision(solid, 1);
        // Positions passed to sweepMove are in sixteenths of a pixel, as in the game.
        map.collisionShift = 4;
        map.setSearchSize(w, h);
        map.tileData = solid;
        // The same solid bytes serve as the search grid that path passes to findPath.
        return map;
    }

    private static int path(TileMap map, int fromX, int fromY, int toX, int toY, int[] path) {
        // The target goes to findPath before the start; cells come back packed as x in the low
        // byte and y above it, and the result is their count.
        return map.findPath(map.tileData, toX, toY, fromX, fromY, 1000, path);
    }

    @Test
    public void pathSearchGoesAroundWallsThroughGapsTwoCellsWideOnly() throws Exception {
        TileMap around = map(
                "..........",
                "....#.....",
                "....#.....",
                "....#.....",
                "..........",
                "..........");
        int[] path = new int[100];
        int length = path(around, 1, 2, 7, 2, path);
        assertEquals(6, length);
        // The last cell is the start, 1 + (2 << 8) = 513, and the first lies within one cell of
        // the target 7,2.
        assertEquals(1 + (2 << 8), path[length - 1]);
        assertTrue(Math.abs((path[0] & 255) - 7) <= 1 && Math.abs((path[0] >> 8) - 2) <= 1);
        int lowest = 0;
        for (int i = 0; i < length; i++) {
            int x = path[i] & 255, y = path[i] >> 8;
            // A cell and its right neighbour must both be free, so the path only uses gaps two
            // cells wide.
            assertEquals(0, around.tileData[y * 10 + x] + around.tileData[y * 10 + x + 1]);
            lowest = Math.max(lowest, y);
        }
        // The path goes down to row 4, below the wall's foot on row 3.
        assertEquals(4, lowest);
        String[] narrow = {"..........", "..........", "####.#####", "..........", ".........."};
        // A one-cell gap gives no path, a two-cell gap gives one, and a full wall gives none;
        // start equal to target also gives 0.
        assertEquals(0, path(map(narrow), 4, 0, 4, 4, path));
        narrow[2] = "####..####";
        assertTrue(path(map(narrow), 4, 0, 4, 4, path) > 0);
        narrow[2] = "##########";
        assertEquals(0, path(map(narrow), 4, 0, 4, 4, path));
        assertEquals(0, path(map(narrow), 4, 0, 4, 0, path));
        // From column 1 to column 6 on an open row the path has 5 cells.
        assertEquals(5, path(map(narrow), 1, 4, 6, 4, path));
    }

    @Test
    public void sweptMovesStopAtTheEdgeOfTheFirstBlockingTile() throws Exception {
        TileMap map = map(
                ".....#....",
                ".....#....",
                ".....#....",
                "..........");
        // The box is 224 by 176, 14 by 11 pixels; its right edge at 33 + 14 = 47 is 8 pixels from
        // the wall at 55, so 5 fits and 10 is cut to 8.
        assertFalse(map.sweepMove(33 << 4, 11 << 4, 224, 176, 5 << 4, 0));
        assertTrue(map.sweepMove(33 << 4, 11 << 4, 224, 176, 10 << 4, 0));
        assertTrue(map.hitX);
        assertEquals(8 << 4, map.moveX);
        // From 70 going left, the wall's right side is at 66, so -10 is cut to -4.
        assertTrue(map.sweepMove(70 << 4, 11 << 4, 224, 176, -10 << 4, 0));
        assertEquals(-4 << 4, map.moveX);
        // At 55,33 the box spans columns 5 and 6; moving up into row 2 hits the wall, and moveX
        // stays 0.
        assertTrue(map.sweepMove(55 << 4, 33 << 4, 224, 176, 0, -5 << 4));
        assertTrue(map.hitY);
        assertEquals(0, map.moveX);
        // Leading edges that cross the right or bottom edge test the first column or row
        TileMap wrapping = map(
                ".....#....",
                "..........",
                "..........",
                "#.........");
        // The right edge at 95 + 14 = 109 is one pixel from the 110-pixel map edge, past which the
        // blocked cell in column 0 of row 3 is tested, so the move is cut to 1.
        assertTrue(wrapping.sweepMove(95 << 4, 33 << 4, 224, 176, 5 << 4, 0));
        assertEquals(1 << 4, wrapping.moveX);
        // Moving down from row 3 passes the map's bottom and tests row 0, where column 5 is
        // blocked.
        assertTrue(wrapping.sweepMove(55 << 4, 33 << 4, 224, 176, 0, 5 << 4));
        assertTrue(wrapping.hitY);
        assertEquals(0, wrapping.moveY);
    }

    @Test
    public void aMapTallerThanTheBufferFillsTheScreenDownToItsBottomWhenScrolled() throws Exception {
        String[] rows = new String[40];
        Arrays.fill(rows, ".......................");
        TileMap map = map(rows);
        Image sheet = Image.createImage(110, 110);
        Graphics paint = sheet.getGraphics();
        paint.setColor(0xff0000);
        paint.fillRect(0, 0, 110, 110);
        // Every tile drawn from this sheet is red, so any pixel the map covers reads red.
        map.init(sheet, 11, 11, 23, 30);
        Image screen = Image.createImage(240, 320);
        // Scrolled down 110 pixels in a 40-row map, the pixel at 100,310 near the screen's bottom
        // must be drawn too.
        map.draw(screen.getGraphics(), 0, 0, 0, 110);
        int[] bottom = new int[1];
        screen.getRGB(bottom, 0, 1, 100, 310, 1, 1);
        assertEquals(0xff0000, bottom[0] & 0xffffff);
    }

    @Test
    public void menuCommandsKeepPriorityOrderAndAppearOnce() throws Exception {
        MainScreen menu = g.midlet.menuScreen;
        g.waitForMenu(menu);
        Object[] order = {GameScreen.newGameCommand, GameScreen.optionsCommand, GameScreen.aboutCommand,
                GameScreen.serviceCommand, GameScreen.moreGamesCommand, GameScreen.quitCommand};
        assertArrayEquals(order, menu.commands.toArray());
        // Adding a command already in the list changes neither the order nor the count.
        menu.addCommand(GameScreen.aboutCommand);
        assertArrayEquals(order, menu.commands.toArray());
        GameScreen.setContinueEnabled(true);
        // With continue enabled, refreshCommands puts continueCommand first, making seven
        // commands.
        menu.refreshCommands();
        assertEquals(GameScreen.continueCommand, menu.commands.firstElement());
        assertEquals(order.length + 1, menu.commands.size());
    }
}
