/*
 * Runs the game as a state machine over gameState. step advances loading, the intro timer and the
 * board once a frame, keyPressed moves between screens, and paint hands each state to the
 * renderer; step and keyPressed do their work under the canvas lock, so a key never lands in the
 * middle of a board update. A turn changes orientation and shows an arrow, and once the arrow has
 * gone moveBoard rolls the balls, two frames a cell, until all rest, then removes touching balls
 * of one colour. When no balls are left, solved scores the level. Levels come from levels.txt, and
 * the records come from one record in the record store, read at the end of loading and written
 * after each solved level and on quitting.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.raldania.CirculateVR.GameMIDlet;

/**
 * The game's screen: loads the resources, runs every screen and the play on the board, and keeps
 * the records. GameMIDlet's thread calls step(); GameRenderer paints from these fields.
 */
public final class GameCanvas extends Canvas {

    /**
     * PLAY and GAME_MENU sit apart from the rest, and setState relies on LOADING through MAIN_MENU
     * being the lowest values, because it plays the tune for any state up to MAIN_MENU.
     */
    public static final int LOADING = 0, INTRO = 1, TITLE = 2, MAIN_MENU = 3, HELP = 4, CREDITS = 5,
            RESULT = 6, WORLD_CLEAR = 7, WIN = 8, END = 9, ERROR = 10, PLAY = 23, GAME_MENU = 29;
    static final String STORE = "CirculateVR";
    /**
     * Raw key codes of the two soft keys, compared directly because keyPressed does not pass them
     * through getGameAction.
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

    // What the loading screen loads, one a step: {index, type} as GameRenderer.load takes them.
    private static final byte[][] LOADS = { {0, 2}, {1, 2}, {4, 1}, {7, 1}, {9, 1}, {10, 1}, {1, 1},
            {2, 1}, {3, 0}, {2, 0}, {1, 0}, {0, 3}, {1, 3} };
    // Gravity at each orientation: down, left, up, right.
    private static final int[] DX = { 0, -1, 0, 1 }, DY = { 1, 0, -1, 0 }, SIDE = { 4, 8, 1, 2 };

    public static String[] worldNames = { "Meadow", "Canyon" };

    /**
     * Written under the lock by setState, read without it by paint and by the tests.
     */
    public int gameState = LOADING;
    /**
     * Cleared while paused; the next key sets it back and is used up doing so.
     */
    public boolean active = true;
    public Menu menu = new Menu();
    public SoundManager soundManager;
    /**
     * One entry per line of texts.txt; the constructor needs at least 94 newline-ended lines,
     * since a missing newline makes indexOf return -1 and substring throw.
     */
    public String[] texts = new String[94];

    private final GameMIDlet midlet;
    private final GameRenderer renderer;
    /**
     * Index into LOADS of the next load; once it reaches LOADS.length, load reads the levels and
     * records instead.
     */
    private int loadStep;
    /**
     * Time of the last setState; step leaves INTRO once 3000 ms have passed since then.
     */
    private long stateTime;
    /**
     * State that HELP or CREDITS go back to on a soft key, set by choose before it opens them.
     */
    private int returnState;

    // The board, as GameRenderer draws it. A unit is {frame, centre x, centre y, cell x, cell y}.
    public int orientation, selectedIndex, moves, level, worldIndex;
    public int unitCount, itemCount;
    /**
     * 144 slots, one per cell of the 12 by 12 board; a cell is 10 position units wide, so its
     * centre is cell * 10 + 5.
     */
    public int[][] unitCells = new int[144][5];
    /**
     * 0 is resting, 1 rolling and 2 vanishing, as moveBoard sets them.
     */
    public int[] unitKinds = new int[144];
    /**
     * When a ball began to vanish; moveBoard drops it 700 ms later.
     */
    public long[] unitTimes = new long[144];
    public int[][] itemCells = new int[144][5];
    public long[] itemTimes = new long[144];
    public long endTime;
    /**
     * Wall flags per cell, indexed [x][y]: 1 up, 2 right, 4 down and 8 left, as SIDE and canRoll
     * read them.
     */
    private final byte[][] walls = new byte[12][12];
    /**
     * True from the end of the turn arrow until the balls rest with no touching pair; turns are
     * refused meanwhile.
     */
    private boolean falling;
    private long arrowTime, levelStart;

    // The levels and the records.
    public String[] levelNames;
    /**
     * levelWorlds and levelPars are filled by loadLevel; bestTimes are in ms, with 0 meaning no
     * time yet.
     */
    private int[] levelWorlds, levelPars, bestScores, bestTimes;
    /**
     * reached is the level the title starts at and stays below the level count; bestScore holds
     * the last result's best or, on the end screen, the run's total.
     */
    public int reached, stars, bestScore;
    public boolean isRecord;
    /**
     * Whether any level in this run beat its best score; initState clears it and showEnd reports
     * it.
     */
    private boolean runRecord;
    public String bestTime;

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        renderer = new GameRenderer(this);
        soundManager = new SoundManager(renderer.resources);
        // Loads entry {0, 1}, which LOADS leaves out, before the loading steps begin.
        renderer.load((byte) 0, (byte) 1);
        String all = new String(renderer.resources.readBytes("texts.txt"));
        for (int i = 0, from = 0; i < texts.length; i++) {
            int end = all.indexOf('\n', from);
            texts[i] = all.substring(from, end);
            from = end + 1;
        }
    }

    /** Runs after each archive read: frees the read's buffers and lets the screen catch up. */
    public static void afterLoad() {
        System.gc();
        Thread.yield();
    }

    /** One frame: loads the next resource or moves the board on, paints, and waits out the frame. */
    public void step() {
        // now is taken once, so the frame length below counts both the update and the paint.
        long now = System.currentTimeMillis();
        synchronized (this) {
            if (gameState == LOADING) {
                load();
            } else if (active && gameState == INTRO && now - stateTime > 3000) {
                setState(TITLE);
            } else if (active && gameState == PLAY) {
                moveBoard(now);
            }
        }
        repaint();
        serviceRepaints();
        try {
            // Sleeps out the rest of a 40 ms frame, but at least 5 ms: 32 ms of work leaves 8 ms
            // of sleep, 50 ms leaves 5.
            Thread.sleep(Math.max(5, 40 - (System.currentTimeMillis() - now)));
        } catch (InterruptedException e) { }
    }

    private void load() {
        // One load per call, so the loading screen is painted between loads.
        if (loadStep < LOADS.length) {
            renderer.load(LOADS[loadStep][0], LOADS[loadStep++][1]);
            return;
        }
        try {
            // The first loadLevel call sizes levelNames from the count line, so the null test lets
            // n = 0 run; each later level opens levels.txt again and skips to its lines.
            for (int n = 0; levelNames == null || n < levelNames.length; n++) loadLevel(n);
            // Every level starts at 0 and keeps it unless the store already holds a record.
            bestScores = new int[levelNames.length];
            bestTimes = new int[levelNames.length];
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            // reached, then a score and a time per level, in the order save writes them.
            if (store.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
                reached = in.readInt();
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = in.readInt();
                    bestTimes[i] = in.readInt();
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure is printed, and the game still goes on to the intro with whatever was
            // read.
            e.printStackTrace();
        }
        setState(INTRO);
    }

    /** Writes the level reached and each level's best score and fastest time to the record store. */
    public void save(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(reached);
        for (int i = 0; i < bestScores.length; i++) {
            out.writeInt(bestScores[i]);
            out.writeInt(bestTimes[i]);
        }
        byte[] data = bytes.toByteArray();
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            // Record ids start at 1, so the single record is added once and replaced after that.
            if (store.getNumRecords() == 0) store.addRecord(data, 0, data.length);
            else store.setRecord(1, data, 0, data.length);
            store.closeRecordStore();
        } catch (RecordStoreException e) {
            throw new IOException(e.toString());
        }
    }

    private void setState(int state) {
        gameState = state;
        stateTime = System.currentTimeMillis();
        // The tune plays on the intro, the title and the main menu.
        if (state <= MAIN_MENU) soundManager.play(0);
        else soundManager.stop(0);
    }

    private void openMainMenu() {
        // Form 1 is the main menu, opened on its first item.
        menu.show(1, 0, texts[9]);
        setState(MAIN_MENU);
    }

    protected void keyPressed(int keyCode) {
        // Soft keys get action 0, which matches none of Canvas's game actions, so they never move
        // a menu or turn the board.
        boolean soft = keyCode == SOFT_LEFT || keyCode == SOFT_RIGHT;
        int action = soft ? 0 : getGameAction(keyCode);
        synchronized (this) {
            // Keys do nothing until loading has finished.
            if (gameState == LOADING) return;
            if (!active) {
                // The paused screen waits for a key, then shows the menu that pauseApp opened.
                active = true;
                setState(gameState == GAME_MENU ? GAME_MENU : MAIN_MENU);
                return;
            }
            switch (gameState) {
                case INTRO: setState(TITLE); break;
                case TITLE:
                    if (keyCode == SOFT_LEFT) beginLevel(true);
                    else if (keyCode == SOFT_RIGHT) openMainMenu();
                    break;
                case MAIN_MENU:
                case GAME_MENU:
                    if (action == UP || action == DOWN) menu.move(action == UP ? -1 : 1);
                    else if (action == FIRE) choose();
                    break;
                case HELP:
                case CREDITS:
                    if (soft) setState(returnState);
                    break;
                case PLAY:
                    if (keyCode == SOFT_RIGHT) {
                        menu.show(0, 0, texts[9]);
                        setState(GAME_MENU);
                    } else if ((action == LEFT || action == RIGHT) && renderer.drawMode == 0 && !falling) {
                        turn(action == LEFT ? -1 : 1);
                    }
                    break;
                case RESULT:
                    if (keyCode == SOFT_LEFT) goOn();
                    else if (keyCode == SOFT_RIGHT) openMainMenu();
                    break;
                case WORLD_CLEAR:
                    // After the last level, the world-cleared screen leads to WIN instead of a
                    // next level.
                    if (level + 1 < levelNames.length) {
                        level++;
                        beginLevel(false);
                    } else {
                        setState(WIN);
                    }
                    break;
                case WIN: showEnd(); break;
                case END: setState(TITLE); break;
                case ERROR: openMainMenu(); break;
            }
        }
    }

    private void choose() {
        // Each form takes a block of four cases: 0 to 3 are the in-game menu (resume, restart,
        // help, main menu) and 4 to 7 the main menu (play, help, credits, save and stop).
        switch (menu.form * 4 + menu.selected) {
            case 0: setState(PLAY); break;
            case 1: beginLevel(false); break;
            case 2:
            case 5:
                returnState = gameState == GAME_MENU ? PLAY : MAIN_MENU;
                setState(HELP);
                break;
            case 3: openMainMenu(); break;
            case 4: beginLevel(true); break;
            case 6:
                returnState = MAIN_MENU;
                setState(CREDITS);
                break;
            case 7:
                try {
                    save(STORE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // The records are saved first, then running is cleared for GameMIDlet to act on.
                midlet.running = false;
                break;
        }
    }

    /** Plays the level reached (fresh) or the current level again; a level that can't be read shows the error screen. */
    private void beginLevel(boolean fresh) {
        try {
            // A fresh start takes the level reached; only a fresh level 0 goes through startLevel,
            // every other case through restartLevel.
            if (fresh) level = reached;
            if (fresh && level == 0) renderer.startLevel();
            else renderer.restartLevel();
            levelStart = System.currentTimeMillis();
            setState(PLAY);
        } catch (IOException e) {
            setState(ERROR);
        }
    }

    private void turn(int direction) {
        // Adding 4 keeps the result non-negative: from 0, a left turn gives (0 - 1 + 4) % 4 = 3,
        // whose DX of 1 rolls the balls right.
        orientation = (orientation + direction + 4) % 4;
        moves++;
        renderer.renderBoard();
        renderer.drawMode = (byte) (direction < 0 ? 1 : 2);
        // moveBoard holds the balls still until this time, and keyPressed refuses turns while
        // drawMode is set.
        arrowTime = System.currentTimeMillis() + 400;
    }

    /** Rolls the balls one frame towards the floor, then lets touching balls of one colour vanish. */
    private void moveBoard(long now) {
        // Once arrowTime has passed, the arrow is cleared and the roll begins.
        if (renderer.drawMode != 0) {
            if (now < arrowTime) return;
            renderer.drawMode = 0;
            falling = true;
        }
        if (!falling) return;
        boolean busy = false;
        int n = 0;
        // Drops balls that have vanished for 700 ms and packs the rest to the front; the cell
        // arrays are swapped, not copied, so no two slots ever share one.
        for (int i = 0; i < unitCount; i++) {
            if (unitKinds[i] == 2 && now - unitTimes[i] >= 700) continue;
            // A ball still vanishing keeps the board busy, and the move loop below waits for it.
            busy |= unitKinds[i] == 2;
            int[] u = unitCells[i];
            unitCells[i] = unitCells[n];
            unitCells[n] = u;
            unitKinds[n] = unitKinds[i];
            unitTimes[n++] = unitTimes[i];
        }
        unitCount = n;
        int dx = DX[orientation], dy = DY[orientation];
        for (int i = 0; i < unitCount && !busy; i++) {
            int[] u = unitCells[i];
            // Only a ball at its cell centre picks its next cell; between centres it just keeps
            // going.
            if (u[1] == u[3] * 10 + 5 && u[2] == u[4] * 10 + 5) {
                // A blocked ball rests for this frame but is checked again next frame while any
                // ball still moves, since a ball ahead may move out of its way.
                if (!canRoll(u[3], u[4], orientation)) {
                    unitKinds[i] = 0;
                    continue;
                }
                // The target cell is claimed at once, so canRoll sees it taken for balls checked
                // later.
                u[3] += dx;
                u[4] += dy;
            }
            unitKinds[i] = 1;
            // 5 units a frame: a ball in cell 3 at x 35 moves to cell 4 and x 40, then to x 45,
            // the centre of cell 4.
            u[1] += dx * 5;
            u[2] += dy * 5;
        }
        for (int i = 0; i < unitCount; i++) busy |= unitKinds[i] != 0;
        if (busy) return;
        if (unitCount == 0) {
            solved(now);
            return;
        }
        // Every ball rests. Each ball with a neighbour of the same frame one cell away, not
        // diagonal, starts to vanish, and falling stays true so the others roll again once it is
        // gone.
        falling = false;
        for (int i = 0; i < unitCount; i++) {
            for (int j = 0; j < unitCount; j++) {
                int[] a = unitCells[i], b = unitCells[j];
                // Both balls of a pair are marked, since the double loop visits each order; i
                // equal to j gives distance 0 and is skipped.
                if (a[0] == b[0] && Math.abs(a[3] - b[3]) + Math.abs(a[4] - b[4]) == 1) {
                    unitKinds[i] = 2;
                    unitTimes[i] = now;
                    falling = true;
                }
            }
        }
    }

    private boolean canRoll(int x, int y, int direction) {
        int nx = x + DX[direction], ny = y + DY[direction], side = SIDE[direction];
        // SIDE is the wall on the side the ball leaves by, and the neighbour's wall is the
        // opposite one: shifting two bits both ways and keeping four turns 4 into 1, 8 into 2, 1
        // into 4 and 2 into 8.
        if (nx < 0 || ny < 0 || nx > 11 || ny > 11 || hasEdge(x, y, side)
                || hasEdge(nx, ny, (side << 2 | side >> 2) & 15)) return false;
        for (int i = 0; i < unitCount; i++) {
            // Any ball in, or already bound for, the target cell blocks it.
            if (unitCells[i][3] == nx && unitCells[i][4] == ny) return false;
        }
        return true;
    }

    private void solved(long now) {
        int par = levelPars[level], time = (int) (now - levelStart);
        // Par 2 in 2 moves gives 1000 and 3 stars; in 4 moves, 500 and 2 stars; in 5 moves, 400
        // and 1 star.
        int score = 1000 * par / moves;
        stars = moves <= par ? 3 : moves <= 2 * par ? 2 : 1;
        // A tie is no record; only a higher score replaces the best.
        isRecord = score > bestScores[level];
        if (isRecord) bestScores[level] = score;
        runRecord |= isRecord;
        // A time of 0 stands for none, so the first finish always sets one.
        if (bestTimes[level] == 0 || time < bestTimes[level]) bestTimes[level] = time;
        bestScore = bestScores[level];
        // reached moves on only to a level that exists, and never back.
        if (level + 1 > reached && level + 1 < levelNames.length) reached = level + 1;
        try {
            // Saved on each solved level, so the records last even without quitting through the
            // menu.
            save(STORE);
        } catch (IOException e) {
            e.printStackTrace();
        }
        setState(RESULT);
    }

    /** After a result: the next level, or the world-cleared screen after a world's last level. */
    private void goOn() {
        worldIndex = levelWorlds[level];
        // A world ends at the last level or where the next level belongs to another world.
        if (level + 1 == levelNames.length || levelWorlds[level + 1] != worldIndex) {
            setState(WORLD_CLEAR);
        } else {
            level++;
            beginLevel(false);
        }
    }

    private void showEnd() {
        int score = 0, time = 0;
        for (int i = 0; i < bestScores.length; i++) {
            score += bestScores[i];
            // Times are summed in whole seconds, each level's time rounded down first.
            time += bestTimes[i] / 1000;
        }
        bestScore = score;
        // m:ss, so 125 s gives 2:05.
        bestTime = time / 60 + (time % 60 < 10 ? ":0" : ":") + time % 60;
        isRecord = runRecord;
        setState(END);
    }

    public boolean hasEdge(int x, int y, int flag) {
        return (walls[x][y] & flag) != 0;
    }

    /**
     * Empties the board and stops any arrow or roll; walls, moves and orientation stay as they
     * are.
     */
    public void clearState() {
        unitCount = 0;
        itemCount = 0;
        falling = false;
        renderer.drawMode = 0;
    }

    /** Starts a new run at level 0. */
    public void initState() throws IOException {
        level = 0;
        runRecord = false;
        loadLevel(0);
    }

    /**
     * Reads level n from levels.txt: a line with the level count, then per level its name, its
     * world and par, 12 rows of 12 hex digits (each cell's wall flags) and its balls as
     * colour, x and y digits separated by spaces.
     */
    public void loadLevel(int n) throws IOException {
        // Each call reads the file anew from its start.
        DataInputStream in = renderer.resources.openStream("levels.txt");
        if (in == null) throw new IOException("levels.txt");
        try {
            int count = Integer.parseInt(readLine(in));
            if (n < 0 || n >= count) throw new IOException("no level " + n);
            // The arrays are sized by the first call's count and kept after that.
            if (levelNames == null) {
                levelNames = new String[count];
                levelWorlds = new int[count];
                levelPars = new int[count];
            }
            // Each level takes 15 lines: name, world and par, 12 wall rows, balls.
            for (int i = 0; i < n * 15; i++) readLine(in);
            levelNames[n] = readLine(in);
            String line = readLine(in);
            // World is the first character as one digit, par the number from the third character
            // on, so "1 12" gives world 1 and par 12.
            levelWorlds[n] = line.charAt(0) - '0';
            levelPars[n] = Integer.parseInt(line.substring(2));
            for (int y = 0; y < 12; y++) {
                line = readLine(in);
                // A character that is not a hex digit gives -1, which as a byte has every flag
                // set.
                for (int x = 0; x < 12; x++) walls[x][y] = (byte) Character.digit(line.charAt(x), 16);
            }
            line = readLine(in);
            // Four characters a ball: colour digit, x and y in hex, one separator, which the last
            // ball may leave out. "0BB 273" gives colour 0 at (11, 11) and colour 2 at (7, 3).
            for (unitCount = 0; unitCount * 4 + 2 < line.length(); unitCount++) {
                int[] u = unitCells[unitCount];
                u[0] = line.charAt(unitCount * 4) - '0';
                u[3] = Character.digit(line.charAt(unitCount * 4 + 1), 16);
                u[4] = Character.digit(line.charAt(unitCount * 4 + 2), 16);
                u[1] = u[3] * 10 + 5;
                u[2] = u[4] * 10 + 5;
                unitKinds[unitCount] = 0;
            }
        } finally {
            in.close();
        }
    }

    private static String readLine(DataInputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        // Each byte is taken as one char, and a carriage return would stay in the line.
        for (int c = in.read(); c != '\n'; c = in.read()) {
            // End of file before a newline throws, so the file's last line needs one too.
            if (c < 0) throw new EOFException();
            line.append((char) c);
        }
        return line.toString();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        // Loading and pause are checked before the state, so they show over any screen.
        if (gameState == LOADING) {
            renderer.paintLoading(g);
            return;
        }
        if (!active) {
            renderer.paintPause(g);
            return;
        }
        switch (gameState) {
            case INTRO: renderer.paintIntro(g); break;
            case TITLE: renderer.paintTitle(g); break;
            case MAIN_MENU: renderer.paintOverlay(g); break;
            case HELP: renderer.paintHelp(g); break;
            case CREDITS: renderer.paintCredits(g); break;
            case PLAY: renderer.paintGame(g); break;
            case GAME_MENU: renderer.paintList(g); break;
            case RESULT: renderer.drawHeaderScreen(g, levelNames[level]); break;
            case WORLD_CLEAR: renderer.paintLevelClear(g); break;
            case WIN: renderer.paintWin(g); break;
            case END: renderer.paintEnd(g); break;
            case ERROR: renderer.paintError(g); break;
        }
    }
}
