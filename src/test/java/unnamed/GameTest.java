/*
 * Drives the game by key codes and checks the results in GameCanvas's public fields. start
 * launches a new MIDlet and waits for the intro, keys presses keys 100 ms apart, await polls for a
 * state, turn waits until the balls rest, and play picks a level by setting reached before the
 * title's left soft key. The midlet and canvas fields are shared by these helpers and by stop,
 * which runs after each test, and "file" record storage lets one test start the game twice over
 * the same records.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.raldania.CirculateVR.GameMIDlet;

/** Starts GameMIDlet in the headless emulator, as it starts from the JAR, and drives it by keys. */
public class GameTest {

    /**
     * Raw codes sent to the display; the tests rely on getGameAction mapping them to the game
     * actions of the same names.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    static final int SOFT_LEFT = GameCanvas.SOFT_LEFT, SOFT_RIGHT = GameCanvas.SOFT_RIGHT;

    /**
     * Static, so a second start can tell the new MIDlet from the last one.
     */
    static GameMIDlet midlet;
    static GameCanvas canvas;

    void start(String rms) throws Exception {
        GameMIDlet last = midlet;
        canvas = null;
        Headless.main(new String[] { "--rms", rms, "--appclassloader", "system", GameMIDlet.class.getName() });
        // Waits up to 5 s, 200 polls of 25 ms, for a GameMIDlet other than the last, so a second
        // start in one test is not fooled by the first.
        for (int i = 0; i < 200 && canvas == null; i++, Thread.sleep(25)) {
            if (MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet && MIDletBridge.getCurrentMIDlet() != last) {
                midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
                canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
            }
        }
        await(GameCanvas.INTRO);
    }

    @After
    public void stop() throws Exception {
        // Clearing running stops the game as its save-and-stop choice does; the sleep gives it
        // time before the next test.
        if (midlet != null) midlet.running = false;
        Thread.sleep(300);
    }

    void keys(int... codes) throws Exception {
        for (int code : codes) {
            MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(code);
            Thread.sleep(100);
        }
    }

    void await(int state) throws Exception {
        // Polls for up to 5 s; the assertion then reports the state actually reached.
        for (int i = 0; i < 200 && canvas.gameState != state; i++) Thread.sleep(25);
        assertEquals(state, canvas.gameState);
    }

    /** Turns the board, then each time waits until the arrow has gone and every ball rests. */
    void turn(int... codes) throws Exception {
        for (int code : codes) {
            keys(code);
            // Sleeps out the 400 ms arrow before checking.
            Thread.sleep(400);
            // Needs three polls in a row, 50 ms apart, with every ball at rest, because a blocked
            // ball rests for a frame while others still move; leaving PLAY, as when the level is
            // solved, ends the wait.
            for (int still = 0; still < 3 && canvas.gameState == GameCanvas.PLAY; Thread.sleep(50)) {
                boolean rest = true;
                for (int i = 0; i < canvas.unitCount; i++) rest &= canvas.unitKinds[i] == 0;
                still = rest ? still + 1 : 0;
            }
        }
    }

    /** From the title, plays level n as the title's left soft key does for the level reached. */
    void play(int n) throws Exception {
        // FIRE skips the intro.
        keys(FIRE);
        await(GameCanvas.TITLE);
        // The title's left soft key starts at reached, so this picks the level.
        canvas.reached = n;
        keys(SOFT_LEFT);
        await(GameCanvas.PLAY);
    }

    int pixel(int x, int y) {
        Image image = Image.createImage(176, 220);
        canvas.paint(image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void loadingAndIntroLeadToTheTitle() throws Exception {
        start("memory");
        // 2.5 s here plus up to 5 s in await covers the 3 s intro.
        Thread.sleep(2500);
        await(GameCanvas.TITLE);
    }

    @Test
    public void mainMenuMovesAndOpensHelpCreditsAndExit() throws Exception {
        start("memory");
        keys(FIRE, SOFT_RIGHT);
        await(GameCanvas.MAIN_MENU);
        // DOWN selects help; help returns to MAIN_MENU without reopening the menu, so the next
        // DOWN selects credits.
        keys(DOWN, FIRE);
        await(GameCanvas.HELP);
        keys(SOFT_LEFT);
        await(GameCanvas.MAIN_MENU);
        keys(DOWN, FIRE);
        await(GameCanvas.CREDITS);
        keys(SOFT_RIGHT);
        await(GameCanvas.MAIN_MENU);
        // Four items wrap: from 2, two DOWNs reach 0, and UP then goes to 3, save and stop.
        keys(DOWN, DOWN);
        assertEquals(0, canvas.menu.selected);
        keys(UP);
        assertEquals(3, canvas.menu.selected);
        keys(FIRE);
        Thread.sleep(200);
        assertFalse(midlet.running);
    }

    @Test
    public void pauseShowsThePausedScreenThenTheMenu() throws Exception {
        start("memory");
        keys(FIRE);
        await(GameCanvas.TITLE);
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertFalse(canvas.active);
        assertEquals(0x700A31, pixel(64, 20));
        keys(FIRE);
        await(GameCanvas.MAIN_MENU);
        assertTrue(canvas.active);
        assertEquals(1, canvas.menu.form);

        // SOFT_RIGHT does nothing on the main menu; FIRE on its first item starts play.
        keys(SOFT_RIGHT, FIRE);
        await(GameCanvas.PLAY);
        // Pausing during play switches to the in-game menu, and the key that resumes stays there.
        MIDletBridge.getMIDletAccess(midlet).pauseApp();
        assertEquals(GameCanvas.GAME_MENU, canvas.gameState);
        assertEquals(0x700A31, pixel(64, 20));
        keys(FIRE);
        Thread.sleep(100);
        assertTrue(canvas.active);
        assertEquals(GameCanvas.GAME_MENU, canvas.gameState);
        assertEquals(0, canvas.menu.form);
    }

    @Test
    public void archiveHandsBackEntriesFromTheJar() throws Exception {
        ResourceArchive archive = new ResourceArchive();
        // Entries come back byte for byte as they are in the res folder, and a name not in the
        // archive gives null.
        assertArrayEquals(Files.readAllBytes(Paths.get("res/levels.txt")), archive.readBytes("levels.txt"));
        assertArrayEquals(Files.readAllBytes(Paths.get("res/tune.mid")), archive.readBytes("tune.mid"));
        assertNull(archive.readBytes("missing.png"));
    }

    @Test
    public void turnRollsBallsUntilAWallOrABall() throws Exception {
        start("memory");
        play(1);
        // RIGHT turns once; LEFT arrives while the arrow still shows and is dropped, and FIRE does
        // nothing in play, so turn only waits: one move, orientation 1.
        keys(RIGHT, LEFT);
        turn(FIRE);
        assertEquals(1, canvas.moves);
        assertEquals(1, canvas.orientation);
        // Level 1: the ball at (11,11) stops at the wall left of (6,11), the one at (7,5) at the ball at (0,5).
        int[][] expected = { {0, 0, 11}, {2, 1, 11}, {2, 0, 5}, {0, 1, 5}, {0, 6, 11} };
        for (int i = 0; i < expected.length; i++) {
            int[] u = canvas.unitCells[i];
            assertArrayEquals(expected[i], new int[] { u[0], u[3], u[4] });
            // The ball's x must also sit at its cell's centre.
            assertEquals(u[3] * 10 + 5, u[1]);
        }
    }

    @Test
    public void touchingBallsVanishAndTheLastSolvesTheLevel() throws Exception {
        start("memory");
        play(0);
        turn(LEFT);
        // The second left turn makes the first two balls touch and vanish.
        keys(LEFT);
        for (int i = 0; i < 100 && canvas.unitKinds[0] != 2; i++) Thread.sleep(20);
        assertEquals(2, canvas.unitKinds[0]);
        assertEquals(2, canvas.unitKinds[1]);
        await(GameCanvas.RESULT);
        // 1000 points in 2 moves means par 2: 1000 * 2 / 2.
        assertEquals(3, canvas.stars);
        assertTrue(canvas.isRecord);
        assertEquals(1000, canvas.bestScore);
        assertEquals(1, canvas.reached);

        // The same score again is no record.
        keys(SOFT_RIGHT);
        await(GameCanvas.MAIN_MENU);
        // Back to level 0, which FIRE on the main menu's first item starts.
        canvas.reached = 0;
        keys(FIRE);
        await(GameCanvas.PLAY);
        turn(RIGHT, RIGHT);
        await(GameCanvas.RESULT);
        // A second solution that does not beat 1000 leaves the best unchanged and is no record.
        assertFalse(canvas.isRecord);
        assertEquals(1000, canvas.bestScore);
    }

    @Test
    public void restartFromTheGameMenuBringsTheLevelBack() throws Exception {
        start("memory");
        play(2);
        int[][] before = new int[canvas.unitCount][];
        for (int i = 0; i < before.length; i++) before[i] = canvas.unitCells[i].clone();
        turn(LEFT);
        // The in-game menu opens on resume; DOWN and FIRE choose restart.
        keys(SOFT_RIGHT, DOWN, FIRE);
        await(GameCanvas.PLAY);
        assertEquals(0, canvas.moves);
        assertEquals(0, canvas.orientation);
        assertEquals(before.length, canvas.unitCount);
        for (int i = 0; i < before.length; i++) assertArrayEquals(before[i], canvas.unitCells[i]);
    }

    @Test
    public void worldsEndWithTheWorldClearedWinAndEndScreens() throws Exception {
        start("memory");
        play(1);
        turn(RIGHT, RIGHT, LEFT, LEFT);
        await(GameCanvas.RESULT);
        keys(SOFT_LEFT);
        // Level 1 ends world 0, so the result leads to the world-cleared screen, and FIRE then
        // starts level 2.
        await(GameCanvas.WORLD_CLEAR);
        assertEquals(0, canvas.worldIndex);
        keys(FIRE);
        await(GameCanvas.PLAY);
        assertEquals(2, canvas.level);

        canvas.reached = 3;
        // In-game menu, UP wraps to its fourth item, the main menu, whose FIRE starts at reached,
        // level 3.
        keys(SOFT_RIGHT, UP, FIRE);
        await(GameCanvas.MAIN_MENU);
        keys(FIRE);
        await(GameCanvas.PLAY);
        turn(RIGHT, RIGHT, RIGHT, LEFT, LEFT);
        await(GameCanvas.RESULT);
        keys(SOFT_LEFT);
        await(GameCanvas.WORLD_CLEAR);
        assertEquals(1, canvas.worldIndex);
        keys(FIRE);
        // Level 3 is the last, so FIRE after the world-cleared screen goes to WIN.
        await(GameCanvas.WIN);
        keys(FIRE);
        await(GameCanvas.END);
        // The total of levels 1 and 3, the only ones solved in this run.
        assertEquals(2000, canvas.bestScore);
        assertTrue(canvas.bestTime.matches("\\d+:\\d\\d"));
        assertTrue(canvas.isRecord);
        keys(FIRE);
        await(GameCanvas.TITLE);
    }

    @Test
    public void recordsAndTheLevelReachedLastAcrossStarts() throws Exception {
        // File storage keeps the records for the second start below.
        start("file");
        play(0);
        turn(LEFT, LEFT);
        await(GameCanvas.RESULT);
        // Main menu, then UP wraps to save and stop.
        keys(SOFT_RIGHT, UP, FIRE);
        Thread.sleep(300);
        assertFalse(midlet.running);

        start("file");
        keys(FIRE);
        await(GameCanvas.TITLE);
        // reached was read back from the store.
        assertEquals(1, canvas.reached);
        canvas.reached = 0;
        keys(SOFT_LEFT);
        await(GameCanvas.PLAY);
        turn(LEFT, LEFT);
        await(GameCanvas.RESULT);
        // The best score was read back too, so the same solution is no record.
        assertFalse(canvas.isRecord);
    }

    @Test
    public void aLevelThatCannotBeReadShowsTheErrorScreen() throws Exception {
        start("memory");
        keys(FIRE);
        await(GameCanvas.TITLE);
        // There is no level 9, so starting it fails and shows the error screen.
        canvas.reached = 9;
        keys(SOFT_LEFT);
        await(GameCanvas.ERROR);
        keys(FIRE);
        await(GameCanvas.MAIN_MENU);
    }
}
