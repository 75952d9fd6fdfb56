/*
 * Draws each screen of the game onto a 128x160 MIDP Graphics and manages the sprites, PNG images
 * and bitmap fonts those screens use. load and unload fill and clear numbered slots in sprites,
 * images, fonts and the menu's item lists, and the paint methods read those slots directly, so a
 * screen's slots must be loaded before it is painted. startLevel and restartLevel reset GameCanvas
 * state and then call renderBoard, which bakes the tiled floor, the walls and a colored border
 * into a 120x120 off-screen image. paintGame copies that image to (4,20) on each frame and draws
 * items and units over it from GameCanvas arrays, using the board's 10-pixel cells. The dialog
 * screens share drawDialog, which builds a framed panel from slices of images[4].
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameRenderer {

    /**
     * Supplies the texts, level, orientation and the unit and item arrays that every paint method
     * reads, and receives the state resets done by startLevel and restartLevel.
     */
    private GameCanvas   gameCanvas;

    public ResourceArchive resources = null;

    public static final int[] firstFrames  = new int[]{ 33, 35, 37, 39, 41, 43, 33, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45, 45 };
    public static final int[] secondFrames = new int[]{ 34, 36, 38, 40, 42, 44, 34, 46, 34, 47, 48, 34, 49, 50, 51, 52, 34, 53, 54, 55 };


    /**
     * Slots filled by load type 0: 0 from bolas_menu.lqa, 1 from balls.lqa (units and items), 2
     * from fondo.lqa (game background), 3 from star.lqa (drawStars).
     */
    public Sprite[] sprites = new Sprite[4];
    /**
     * Horizontal distance between drawn stars, taken from the star sprite when slot 3 is loaded;
     * it stays 0 until then.
     */
    public int spriteStep;

    /**
     * Slots filled by load type 1; slots 3 and 12 are filled only as the second image of the pair
     * requests 2 and 11.
     */
    public Image[] images = new Image[15];
    /**
     * Static, so every renderer shares one set; font 0 draws titles, menu entries and scores, and
     * font 1 draws body text and soft-key labels.
     */
    public static BitmapFont[] fonts = new BitmapFont[2];
    /**
     * Set only when font 0 loads, as its height plus spacing; dialog, list and header layouts are
     * offset by it, so font 0 must be loaded before those screens are painted.
     */
    public int lineHeight;
    private Image boardImage;

    /**
     * Chooses what paintGame shows: 0 the live board, 1 images[2], 2 images[3]; any other value
     * draws only the bottom label.
     */
    public byte drawMode  = 0;

    public GameRenderer(GameCanvas gameCanvas) {
        this.gameCanvas = gameCanvas;
        resources = new ResourceArchive();
    }

    /**
     * Loads resource idx of kind type: 0 sprite, 1 PNG image, 2 font, 3 menu item list; an unknown
     * type does nothing.
     */
    public final void load(byte idx, byte type) {
        String[] items = null;
        switch (type) {
            case 0:
                // A filled slot turns idx into -1 so the call returns at once, so calling load
                // again does not reread the resource.
                if (sprites[idx] != null) idx = -1;
                switch (idx) {
                    case  -1: return;
                    case  3: {
                        sprites[idx] = new Sprite(resources.readBytes("star.lqa"));
                        // spriteStep is taken here, so drawStars spaces stars correctly only after
                        // this slot has been loaded.
                        spriteStep = sprites[idx].getStep(0);
                        return;
                    }
                    case  2: {
                        sprites[idx] = new Sprite(resources.readBytes("fondo.lqa"));
                        return;
                    }
                    case  0: {
                        sprites[idx] = new Sprite(resources.readBytes("bolas_menu.lqa"));
                        return;
                    }
                    case 1: {
                        sprites[idx] = new Sprite(resources.readBytes("balls.lqa"));
                        return;
                    }
                }
                return;
            case 1:
                // For the paired requests only the first slot is checked, so load(2, 1) returns
                // early whenever images[2] is already set.
                if (images[idx] != null) idx = -1;
                switch (idx) {
                    case  -1: return;
                    case 0:  images[idx] = resources.loadImage("splash.png"); return;
                    case 1:   images[idx] = resources.loadImage("cover.png"); return;
                    case 7:  images[idx] = resources.loadImage("tile.png"); return;
                    case 8:  images[idx] = resources.loadImage("alfa.png"); return;
                    case 9:  images[idx] = resources.loadImage("endGame.png"); return;
                    case 10:  images[idx] = resources.loadImage("pieye.png"); return;
                    // One request loads both slots 2 and 3; asking for 3 directly reaches the
                    // default branch and only prints a message.
                    case 2:
                        images[2] = resources.loadImage("flecha1.png");
                        images[3] = resources.loadImage("flecha2.png");
                        return;
                    case 11:
                        images[11] = resources.loadImage("flechaAbajo.png");
                        images[12] = resources.loadImage("flechaArriba.png");
                        return;
                    case 5: images[idx] = resources.loadImage("menuback.png"); return;
                    case 6: images[idx] = resources.loadImage("title.png"); return;
                    case 4: images[idx] = resources.loadImage("tile_popup.png"); return;
                    case 13: images[idx] = resources.loadImage("back.png"); return;
                    case 14: images[idx] = resources.loadImage("ok.png"); return;

                    default: System.out.println("ERRROR: Can't load PNG resource number " + idx); return;
                }
            case 2:
                if (fonts[idx] != null) idx = -1;
                switch (idx) {
                    case -1: return;
                    case 0: {
                        fonts[idx] = new BitmapFont(resources.readBytes("fontMenu.ssf"), null);
                        // lineHeight is derived here, so loading font 1 alone leaves every
                        // lineHeight-based layout at 0.
                        lineHeight = fonts[0].height + fonts[0].spacing;
                        fonts[idx].prepare("0:00:0".toCharArray());
                        return;
                    }
                    case 1: {
                        fonts[1] = new BitmapFont(resources.readBytes("fontSmall.ssf"), null);
                        return;
                    }
                }
                return;
            case 3:
                // Lists are rebuilt from the current texts on every call, with no loaded check; an
                // idx other than 0 or 1 stores null into that menu slot.
                switch (idx) {
                    case 0: {
                        items = new String[]{
                                gameCanvas.texts[4],
                                gameCanvas.texts[13],
                                gameCanvas.texts[88],
                                gameCanvas.texts[15] };
                        break;
                    }
                    case 1: {
                        items = new String[]{
                                gameCanvas.texts[31],
                                gameCanvas.texts[0],
                                gameCanvas.texts[16],
                                gameCanvas.texts[14] };
                        break;
                    }
                }
                gameCanvas.menu.items[idx] = items;
                break;
        }
    }

    /**
     * Clears one slot so load can fill it again; type 3 is ignored, and unloading image 2 or 11
     * leaves its partner slot set.
     */
    public final void unload(byte idx, byte type) {
        switch (type) {
            case 0: sprites[idx] = null; return;
            case 1: images[idx] = null; return;
            case 2: fonts[idx] = null; return;
        }
    }

    /**
     * Starts the first level with two units and no items, then redraws the board image.
     */
    public final void startLevel() throws IOException{
        // A fresh image on each call means no walls or border from the previous level remain.
        boardImage = Image.createImage(120, 120);

        gameCanvas.clearState();
        gameCanvas.initState();

        gameCanvas.orientation = 0;
        gameCanvas.selectedIndex = 0;
        gameCanvas.itemCount = 0;

        // Index 1 and 2 of a unit row hold pixel positions and index 3 and 4 hold grid cells, with
        // pixel = cell * 10 + 5: unit 0 is in cell (0,0) at (5,5) and unit 1 in cell (11,11) at
        // (115,115); index 0 is the value drawUnits passes to sprites[1].draw.
        gameCanvas.unitCount = 2;
        gameCanvas.unitCells[0][0] = 3;
        gameCanvas.unitCells[0][3] = 0;
        gameCanvas.unitCells[0][4] = 0;
        gameCanvas.unitCells[0][1] = 5;
        gameCanvas.unitCells[0][2] = 5;
        gameCanvas.unitKinds[0] = 0;

        gameCanvas.unitCells[1][0] = 3;
        gameCanvas.unitCells[1][3] = 11;
        gameCanvas.unitCells[1][4] = 11;
        gameCanvas.unitCells[1][1] = 115;
        gameCanvas.unitCells[1][2] = 115;
        gameCanvas.unitKinds[1] = 0;

        // Needs images[7] loaded, because drawTiles draws from it.
        renderBoard();

        // moves is cleared after the board is built, so the counter shown by paintGame starts at
        // 0.
        gameCanvas.moves = 0;

    }

    /**
     * Unlike startLevel, this skips initState and empties the unit list, so any units come only
     * from loadLevel.
     */
    public final void restartLevel() throws IOException{
        boardImage = Image.createImage(120, 120);

        gameCanvas.clearState();
        gameCanvas.unitCount = 0;
        gameCanvas.selectedIndex = 0;
        gameCanvas.orientation = 0;

        // The level data comes from gameCanvas.loadLevel. Only the board image is rebuilt here.
        gameCanvas.loadLevel(gameCanvas.level);

        renderBoard();

        gameCanvas.moves = 0;

    }

    /**
     * Draws the static board into boardImage, the floor first, then the walls, then the border, so
     * later layers cover earlier ones; it must run again whenever walls or orientation change,
     * because paintGame only copies this image.
     */
    public final void renderBoard() {
        Graphics g = boardImage.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        drawTiles(g, 120, 120);
        // drawTiles leaves the clip on its last 10x10 cell, so the clip is widened before the wall
        // lines are drawn.
        setFullClip(g);

        // Paint NORTH walls in black.
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                g.setColor(0);
                // Cell (x,y) covers pixels x*10 to x*10+9; for cell (2,3) edge 1 draws the top
                // line from (20,30) to (29,30).
                if (gameCanvas.hasEdge(x, y, 1)) {
                    g.drawLine(0 + x * 10, 0 + y * 10, 9 + x * 10, 0 + y * 10);
                }
            }
        }

        // Paint WEST/SOUTH walls.
        for (int x = 0; x < 12; x++) {
            for (int y = 0; y < 12; y++) {
                // Edge 8 draws the cell's left column and edge 4 its bottom row (y*10+9), both in
                // the tan color, over the black top lines already drawn.
                g.setColor(0xB7A388);

                if (gameCanvas.hasEdge(x, y, 8)) {
                    g.drawLine(0 + x * 10, 0 + y * 10, 0 + x * 10, 9 + y * 10);
                }
                if (gameCanvas.hasEdge(x, y, 4)) {
                    g.drawLine(0 + x * 10, 9 + y * 10, 9 + x * 10, 9 + y * 10);
                }
            }
        }

        // Paint board frame edge colors by orientation
        switch (gameCanvas.orientation) {
            // Each orientation step moves all four colors one side clockwise: in orientation 0
            // green is on top, and in orientation 1 it is on the right.
            case 0: {
                g.setColor(0x00FF00);g.drawLine(0,0,119,0);
                g.setColor(0xFF0000);g.drawLine(119, 0,119, 119);
                g.setColor(0xFFFF00);g.drawLine(119, 119,0, 119);
                g.setColor(0xFFFFFF);g.drawLine(0, 119, 0, 0);
                break;
            }
            case 1: {
                g.setColor(0xFFFFFF);g.drawLine(0,0,119, 0);
                g.setColor(0x00FF00);g.drawLine(119, 0,119, 119);
                g.setColor(0xFF0000);g.drawLine(119, 119,0, 119);
                g.setColor(0xFFFF00);g.drawLine(0, 119, 0, 0);
                break;
            }
            case 2: {
                g.setColor(0xFFFF00);g.drawLine(0,0,119, 0);
                g.setColor(0xFFFFFF);g.drawLine(119, 0,119, 119);
                g.setColor(0x00FF00);g.drawLine(119, 119,0, 119);
                g.setColor(0xFF0000);g.drawLine(0, 119, 0, 0);
                break;
            }
            case 3: {
                g.setColor(0xFF0000);g.drawLine(0,0,119, 0);
                g.setColor(0xFFFF00);g.drawLine(119, 0,119, 119);
                g.setColor(0xFFFFFF);g.drawLine(119, 119,0, 119);
                g.setColor(0x00FF00);g.drawLine(0, 119, 0, 0);
                break;
            }
        }

    }

    /**
     * Full-screen dialog with no title bar, plus two soft-key labels on the baseline 152 -
     * lineHeight at the left and right edges.
     */
    public final void paintTitle(Graphics g) {
        drawDialog(g, null, gameCanvas.texts[23], 0, 0, 128, 160);
        fonts[1].drawText(g, gameCanvas.texts[31].toCharArray(), 8, 152 - lineHeight, 20);
        fonts[1].drawText(g, gameCanvas.texts[90].toCharArray(), 120, 152 - lineHeight, 24);
    }

    /**
     * Anchor 3 (HCENTER|VCENTER) centers images[9] on the screen middle (64,80), so load(9, 1)
     * must come first.
     */
    public final void paintIntro(Graphics g) {
        setFullClip(g);
        paintBackground(g);
        g.drawImage(images[9], 64, 80, 3);
        fonts[0].drawText(g, gameCanvas.texts[93].toCharArray(), 64, 8, 17);
    }


    /**
     * drawMode 0 draws the live board. Modes 1 and 2 show images[2] or images[3] in the same
     * 120x120 area at (4,20); load(2, 1) loads both of these.
     */
    public final void paintGame(Graphics g) {
        // Other paint methods leave the clip on a small window (drawFrame ends on one tile), so it
        // is widened before the background sprite is drawn.
        setFullClip(g);

        switch (drawMode) {
            case 0: {
                // The background sprite receives the orientation as the first value after g.
                sprites[2].draw(g, gameCanvas.orientation, 0, 0);
                // Clipping to the board area keeps items and units from drawing outside the
                // 120x120 board.
                g.setClip(4, 20, 120, 120);
                g.drawImage(boardImage, 4, 20, 20);
                // Items are drawn before units, so units appear on top where they overlap.
                drawItems(g, 20);
                drawUnits(g, 20);
                fonts[1].drawText(g, (gameCanvas.texts[91] + ": " + gameCanvas.moves).toCharArray(), 126, 2, 24);
                break;
            }
            case 1: {
                g.setClip(4, 20, 120, 120);
                g.drawImage(images[2], 4, 20, 20);
                break;
            }
            case 2: {
                g.setClip(4, 20, 120, 120);
                g.drawImage(images[3], 4, 20, 20);
                break;
            }
        }
        fonts[1].drawText(g, gameCanvas.texts[90].toCharArray(), 126, 160 - fonts[1].height - 1, 24);
    }

    /**
     * Draws each unit from sprites[1] according to unitKinds; a kind outside 0 to 5 draws nothing.
     */
    private void drawUnits(Graphics g, int yOfs) {
        for (int i = 0; i < gameCanvas.unitCount; i++) {
            switch (gameCanvas.unitKinds[i]) {
                case 0: {
                    // The stored pixel position is shifted by the board origin minus 5: a unit at
                    // pixel (5,5) is drawn at (4,20), the top-left corner of cell (0,0), matching
                    // where drawItems puts cell (0,0).
                    sprites[1].draw(g, gameCanvas.unitCells[i][0], 0L, gameCanvas.unitCells[i][1] + 4 - 5, gameCanvas.unitCells[i][2] + yOfs - 5, false);
                    break;
                }
                case 1: {
                    sprites[1].draw(g, gameCanvas.unitCells[i][0], System.currentTimeMillis(), gameCanvas.unitCells[i][1] + 4 - 5, gameCanvas.unitCells[i][2] + yOfs - 5, true);
                    break;
                }
                case 2: {
                    // Kind 2 uses the value in index 0 plus 7 and shows only while now is less
                    // than unitTimes + 700 ms, passing unitTimes - now, which turns negative once
                    // that time is past; kind 3 does the same with +14 and 720 ms.
                    if (gameCanvas.unitTimes[i] > System.currentTimeMillis() - 700L) {
                        sprites[1].draw(g, gameCanvas.unitCells[i][0] + 7, gameCanvas.unitTimes[i] - System.currentTimeMillis(), gameCanvas.unitCells[i][1] + 4 - 5, gameCanvas.unitCells[i][2] + yOfs - 5, false);
                    }
                    break;
                }
                case 3: {
                    if (gameCanvas.unitTimes[i] > System.currentTimeMillis() - 720L) {
                        sprites[1].draw(g, gameCanvas.unitCells[i][0] + 14, gameCanvas.unitTimes[i] - System.currentTimeMillis(), gameCanvas.unitCells[i][1] + 4 - 5, gameCanvas.unitCells[i][2] + yOfs - 5, false);
                    }
                    break;
                }
                case 4: {
                    // Kind 4 draws the unit and then value 21 over it, both on the running clock
                    // with the final flag true; kind 5 draws the unit with time 0 and value 21
                    // with the flag false.
                    sprites[1].draw(g, gameCanvas.unitCells[i][0], System.currentTimeMillis(), gameCanvas.unitCells[i][1] + 4 - 5, gameCanvas.unitCells[i][2] + yOfs - 5, true);
                    sprites[1].draw(g, 21, System.currentTimeMillis(), gameCanvas.unitCells[i][1] + 4 - 5, gameCanvas.unitCells[i][2] + yOfs - 5, true);
                    break;
                }
                case 5: {
                    sprites[1].draw(g, gameCanvas.unitCells[i][0], 0L, gameCanvas.unitCells[i][1] + 4 - 5, gameCanvas.unitCells[i][2] + yOfs - 5, false);
                    sprites[1].draw(g, 21, System.currentTimeMillis(), gameCanvas.unitCells[i][1] + 4 - 5, gameCanvas.unitCells[i][2] + yOfs - 5, false);
                    break;
                }
            }
        }
    }

    /**
     * Draws each item from sprites[1]; index 0 is the item kind, 1 a flag that flips with
     * orientation, 2 a state, and 3 and 4 the grid column and row.
     */
    private void drawItems(Graphics g, int yOfs) {
        for (int i = 0; i < gameCanvas.itemCount; i++) {

            int sym = 0;
            int frameOfs = 0;
            // Kinds 9 to 12 map to sym 0, 1, 3 and 2, added to a base frameOfs picked below.
            if (gameCanvas.itemCells[i][0]>=9 && gameCanvas.itemCells[i][0]<=12) {
                switch (gameCanvas.itemCells[i][0]) {
                    case 9: sym = 0; break;
                    case 10: sym = 1; break;
                    case 11: sym = 3; break;
                    case 12: sym = 2; break;
                }

                // A non-9 kind in state 30 always uses base 30; otherwise the base depends on
                // orientation and index 1.
                if (gameCanvas.itemCells[i][2] == 30 && gameCanvas.itemCells[i][0] != 9) {
                    frameOfs = 30;
                } else {
                    // Orientations 0 and 2 give base 22 for index 1 == 0 and 26 otherwise, and 1
                    // and 3 swap them; kind 9 in state 30 uses 34 and 30 instead. For example kind
                    // 10 (sym 1), state 0, orientation 0 and index 1 == 0 gives frame 23.
                    switch (gameCanvas.orientation) {
                        case 0:
                        case 2:

                            if (gameCanvas.itemCells[i][1]==0) {
                                if (gameCanvas.itemCells[i][2]==30 && gameCanvas.itemCells[i][0] == 9) {
                                    frameOfs = 34;
                                } else {
                                    frameOfs = 22;
                                }
                            } else {
                                if (gameCanvas.itemCells[i][2] == 30 && gameCanvas.itemCells[i][0] == 9) {
                                    frameOfs = 30;
                                } else {
                                    frameOfs = 26;
                                }
                            }
                            break;
                        case 1:
                        case 3:
                            if (gameCanvas.itemCells[i][1]==0) {
                                if (gameCanvas.itemCells[i][2] == 30 && gameCanvas.itemCells[i][0] == 9) {
                                    frameOfs = 30;
                                } else {
                                    frameOfs = 26;
                                }
                            } else {
                                if (gameCanvas.itemCells[i][2] == 30 && gameCanvas.itemCells[i][0] == 9) {
                                    frameOfs = 34;
                                } else {
                                    frameOfs = 22;
                                }
                            }
                            break;
                    }
                }

                // Cell to pixel: column 3, row 2 lands at (34,40) with yOfs 20, matching the board
                // copy at (4,20).
                int x = gameCanvas.itemCells[i][3] * 10 + 4;
                int y = gameCanvas.itemCells[i][4] * 10 + yOfs;
                // States 30 and 34 use the timed frames. Kind 11 (sym 3) instead shows frame 35 or
                // 36 while itemTimes is before gameCanvas.endTime.
                if (gameCanvas.itemCells[i][2] == 30 || gameCanvas.itemCells[i][2] == 34) {
                    if (sym == 3 && gameCanvas.itemTimes[i] < gameCanvas.endTime) {

                            if (gameCanvas.orientation == 2 || gameCanvas.orientation == 0) {
                                sprites[1].draw(g, 36, System.currentTimeMillis(), x, y, false);
                            } else {
                                sprites[1].draw(g, 35, System.currentTimeMillis(), x, y, false);
                            }


                    } else {
                        // The time passed is itemTimes - now, so it counts toward zero while
                        // itemTimes still lies ahead.
                        sprites[1].draw(g, frameOfs + sym, gameCanvas.itemTimes[i] - System.currentTimeMillis(), x, y, false);
                    }
                } else {
                    // Kind 9 in state 0 shows frame 41 or 42; orientations 0 and 2 pick 41 when
                    // index 1 is 1, and orientations 1 and 3 reverse that.
                    if (sym == 0 && gameCanvas.itemCells[i][2] == 0) {
                        if (gameCanvas.orientation == 2 || gameCanvas.orientation == 0) {
                            if (gameCanvas.itemCells[i][1] == 1) {
                                sprites[1].draw(g, 41, gameCanvas.itemTimes[i] - System.currentTimeMillis(), x, y, false);
                            } else {
                                sprites[1].draw(g, 42, gameCanvas.itemTimes[i] - System.currentTimeMillis(), x, y, false);
                            }
                        } else {
                            if (gameCanvas.itemCells[i][1] == 1) {
                                sprites[1].draw(g, 42, gameCanvas.itemTimes[i] - System.currentTimeMillis(), x, y, false);
                            } else {
                                sprites[1].draw(g, 41, gameCanvas.itemTimes[i] - System.currentTimeMillis(), x, y, false);
                            }
                        }
                    } else {
                        // Kind 11 outside the timed states loops on the running clock.
                        if (sym == 3) {
                            sprites[1].draw(g, frameOfs + sym, System.currentTimeMillis(), x, y, true);
                        } else {
                            // State 1, or kind 9 in any remaining state, shows looping frame 44 in
                            // orientations 0 and 2 and 45 otherwise.
                            if (gameCanvas.itemCells[i][2] == 1 || gameCanvas.itemCells[i][0] == 9) {
                                if (gameCanvas.orientation == 2 || gameCanvas.orientation == 0) {
                                    sprites[1].draw(g, 44, System.currentTimeMillis(), x, y, true);
                                } else {
                                    sprites[1].draw(g, 45, System.currentTimeMillis(), x, y, true);
                                }
                            } else {
                                sprites[1].draw(g, frameOfs + sym, gameCanvas.itemTimes[i] - System.currentTimeMillis(), x, y, false);
                            }
                        }
                    }

                }
            } else {
                // Other kinds use the same cell-to-pixel rule; a kind not handled below draws
                // nothing.
                int x = gameCanvas.itemCells[i][3] * 10 + 4;
                int y = gameCanvas.itemCells[i][4] * 10 + yOfs;
                switch (gameCanvas.itemCells[i][0]) {


                    // Kind 7 shows frame 40 in state 0 and 39 otherwise, both with time 0.
                    case 7: {
                        if (gameCanvas.itemCells[i][2] == 0) {
                            sprites[1].draw(g, 40, 0L, x, y, false);
                        } else {
                            sprites[1].draw(g, 39, 0L, x, y, false);
                        }
                        break;
                    }
                    // Kind 8 is visible only in state 1.
                    case 8: {
                        if (gameCanvas.itemCells[i][2] == 1) {
                            sprites[1].draw(g, 38, 0L, x, y, false);
                        }
                        break;
                    }
                    // Kind 13 loops frame 37 until state 2, then shows frame 43 once itemTimes has
                    // passed, with the time elapsed since then.
                    case 13: {
                        if (gameCanvas.itemCells[i][2] != 2) {
                            sprites[1].draw(g, 37, System.currentTimeMillis(), x, y, true);
                        } else {
                            if (gameCanvas.itemTimes[i] < System.currentTimeMillis()) {
                                sprites[1].draw(g, 43, System.currentTimeMillis() - gameCanvas.itemTimes[i], x, y, false);
                            }
                        }
                        break;
                    }

                }
            }
        }
    }

    /**
     * The message text is chosen by worldIndex, starting at text 56, and the line below it joins
     * the world name with text 85 between an opening U+00A1 and a closing "!".
     */
    public final void paintLevelClear(Graphics g) {
        drawDialog(g, gameCanvas.texts[24], gameCanvas.texts[56 + gameCanvas.worldIndex] + ".", 0, 0, 128, 160);
        String s = "\u00A1 " + GameCanvas.worldNames[gameCanvas.worldIndex] + " " + gameCanvas.texts[85] + " !";
        fonts[1].drawText(g, s.toCharArray(), 64, 80 - fonts[1].height * 3 + 20, 17);
        fonts[1].drawText(g, gameCanvas.texts[86].toCharArray(), 64, 152 - lineHeight, 17);
    }

    /**
     * Result screen: a record shows text 83, otherwise text 82 followed by the current level's
     * name, then a star count line, a row of stars and the best score.
     */
    public final void drawHeaderScreen(Graphics g, String header) {
        drawDialog(g, gameCanvas.texts[84], header, 0, 0, 128, 160);


        if (gameCanvas.isRecord) {
            fonts[1].drawWrapped(g, gameCanvas.texts[83].toCharArray(), 21, 36, 84, 80, 17, 0, 3);
        } else {
            fonts[1].drawWrapped(g, (gameCanvas.texts[82] + " " + gameCanvas.levelNames[gameCanvas.level]).toCharArray(), 0, 36, 118, 80, 17, 0, 3);
        }
        // "$X$" in text 27 is replaced by the star count, so 3 stars puts "3" in its place.
        fonts[1].drawWrapped(g, StringUtils.replace(gameCanvas.texts[27], "$X$", "" + gameCanvas.stars).toCharArray(), 0, 80-fonts[1].height*3 + 8, 118, 30, 17, 0, 2);
        // Centering example: with 3 stars and spriteStep 20 the first star is at x = 64 - 2 * 10 =
        // 44, so stars fall at 44, 64 and 84 and the middle one sits on the screen center.
        drawStars(g, gameCanvas.stars, 64 - ((gameCanvas.stars - 1) * (spriteStep / 2)), 105);

        fonts[1].drawText(g, gameCanvas.texts[29].toCharArray(), 64, 80 + lineHeight*2 + 10, 17);
        fonts[0].drawText(g, Integer.toString(gameCanvas.bestScore).toCharArray(), 64, 80 + lineHeight*4, 3);
        fonts[1].drawText(g, gameCanvas.texts[31].toCharArray(), 8, 152 - lineHeight, 20);
        fonts[1].drawText(g, gameCanvas.texts[90].toCharArray(), 120, 152 - lineHeight, 24);


    }

    /**
     * Same layout as drawHeaderScreen but with text 45 as the message and bestTime instead of the
     * level name, with no stars.
     */
    public final void paintEnd(Graphics g) {
        drawDialog(g, gameCanvas.texts[84], gameCanvas.texts[45], 0, 0, 128, 160);

        if (gameCanvas.isRecord) {
            fonts[1].drawWrapped(g, gameCanvas.texts[83].toCharArray(), 21, 40, 84, 80, 17, 0, 3);
        } else {
            fonts[1].drawWrapped(g, (gameCanvas.texts[82] + " " + gameCanvas.bestTime).toCharArray(), 21, 40, 84, 80, 17, 0, 3);
        }

        fonts[1].drawText(g, gameCanvas.texts[29].toCharArray(), 64, 80, 17);
        fonts[0].drawText(g, Integer.toString(gameCanvas.bestScore).toCharArray(), 64, 80 + lineHeight*2, 3);
        fonts[1].drawWrapped(g, gameCanvas.texts[81].toCharArray(), 5, 80 + lineHeight*3, 118, 2*lineHeight, 17, 0, 2);

        fonts[1].drawText(g, gameCanvas.texts[1].toCharArray(), 8, 152 - lineHeight, 20);
        fonts[1].drawText(g, gameCanvas.texts[2].toCharArray(), 120, 152 - lineHeight, 24);
    }

    /**
     * Help and credits share paintHeader and differ only in the title text.
     */
    public final void paintHelp(Graphics g) {
        paintHeader(g, gameCanvas.texts[0]);
    }

    public final void paintCredits(Graphics g) {
        paintHeader(g, gameCanvas.texts[16]);
    }

    /**
     * The menu is drawn on top of the plain background, so it does not show the board.
     */
    public final void paintOverlay(Graphics g) {
        paintBackground(g);
        paintMenu(g);
    }

    /**
     * Builds a framed panel from images[4], treated as 36 pixels across with 8-pixel corners and a
     * 20-pixel middle; each piece is a clip window over the whole image.
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h) {
        // Borders.
        g.setClip(x, y, 8, 8);
        // A corner clip of 8x8 shows the image's matching corner: for the top right, drawing at x
        // + w - 36 puts the image's last 8 columns under the clip.
        g.drawImage(images[4], x, y, 20);
        g.setClip(x + w - 8, y, 8, 8);
        g.drawImage(images[4], x + w - 36, y, 20);
        g.setClip(x, y + h - 8, 8, 8);
        g.drawImage(images[4], x, y + h - 36, 20);
        g.setClip(x + w - 8, y + h - 8, 8, 8);
        g.drawImage(images[4], x + w - 36, y + h - 36, 20);

        // Edges are tiled in 20-pixel pieces: for w = 128 the loop runs i = 0 to 5 and the last
        // piece is min(112 - 100, 20) = 12 wide; if w - 16 is a multiple of 20, the final piece
        // has zero width and draws nothing.
        for (int i = 0; i <= (w - 16) / 20; i++) {
            g.setClip(x + 8 + i * 20, y, Math.min(w - 16 - i * 20, 20), 8);
            g.drawImage(images[4], x + i * 20, y, 20);
            g.setClip(x + 8 + i * 20, y + h - 8, Math.min(w - 16 - i * 20, 20), 8);
            // Anchor 36 (BOTTOM|LEFT) puts the image's bottom edge at y + h, so the 8-pixel clip
            // shows its bottom border rows.
            g.drawImage(images[4], x + i * 20, y + h, 36);
        }
        for (int i = 0; i <= (h - 16) / 20; i++) {
            g.setClip(x, y + 8 + i * 20, 8, Math.min(h - 16 - i * 20, 20));
            g.drawImage(images[4], x, y + i * 20, 20);
            g.setClip(x + w - 8, y + 8 + i * 20, 8, Math.min(h - 16 - i * 20, 20));
            // Anchor 24 (TOP|RIGHT) puts the image's right edge at x + w, so the clip shows its
            // right border columns.
            g.drawImage(images[4], x + w, y + i * 20, 24);
        }
        // Center.
        for (int i = 0; i <= (w - 16) / 20; i++) {
            for (int j = 0; j <= (h - 16) / 20; j++) {
                // Each 20x20 center cell shows the image's middle, offset 8 pixels from its
                // corner, trimmed at the last row and column like the edges.
                g.setClip(x + 8 + i * 20, y + 8 + j * 20, Math.min(w - 16 - i * 20, 20), Math.min(h - 16 - j * 20, 20));
                g.drawImage(images[4], x + i * 20, y + j * 20, 20);
            }
        }

    }

    /**
     * Draws stars left to right from x, each spriteStep apart, all looping on the running clock.
     */
    public final void drawStars(Graphics g, int stars, int x, int y) {
        for (int i = 0; i < stars; i++) {
            sprites[3].draw(g, 0, System.currentTimeMillis(), x + (spriteStep * i), y, true);
        }
    }

    /**
     * Frame first, then an optional black title bar one lineHeight tall inside the 8-pixel border,
     * then the message wrapped below it; a null title or null message skips that part.
     */
    public final void drawDialog(Graphics g, String title, String msg, int x, int y, int w, int h) {

        g.setClip(x, y, w, h);
        drawFrame(g, x, y, w, h);

        if (title != null) {
            // drawFrame leaves the clip on its last center tile, so the full dialog area is
            // restored before the title bar is filled.
            g.setClip(x, y, w, h);
            g.setColor(0);
            g.fillRoundRect(x + 8, y + 8, w - 8 * 2, lineHeight, 10, 10);
            fonts[0].drawText(g, title.toCharArray(), x + w / 2, y + 8 + 1, 17);
        }
        if (msg != null) {
            // The message box starts 2 pixels below the title bar, with a width of w - 16 and a
            // height of h - 16 - lineHeight.
            fonts[1].drawWrapped(g, msg.toCharArray(), x + 8, y + 8 + lineHeight + 2, w - 8 * 2, h - 8 * 2 - lineHeight, 17, 0, 10);
        }
    }

    /**
     * Lists the entries of menu 0 two lineHeights apart starting at y = 32, with a black rounded
     * bar behind the selected one.
     */
    public final void paintList(Graphics g) {
        drawDialog(g, gameCanvas.texts[90], null, 0, 0, 128, 160);

        for(int i = 0; i < gameCanvas.menu.getCount(0); i++) {
            if (i == gameCanvas.menu.selected) {
                setFullClip(g);
                g.setColor(0);
                // With lineHeight 12, entry 2 is drawn at y = 80 and its bar spans y 78 to 95
                // (height 18).
                g.fillRoundRect(21, 32 + (lineHeight * 2 * i) - 2, 85, lineHeight + 6, 10, 10);
            }
            fonts[0].drawText(g, gameCanvas.menu.getItem(0, i).toCharArray(), 64, 32 + (lineHeight * 2 * i), 17);
        }

    }

    private void paintMenu(Graphics g) {
        gameCanvas.menu.draw(g);
    }

    /**
     * Static helper, so it can be called without a renderer; it widens the clip first because
     * fillRect is clipped.
     */
    private static void paintBackground(Graphics g) {
        setFullClip(g);
        g.setColor(0x700A31);
        g.fillRect(0, 0, 128, 160);
    }

    private static void paintBlack(Graphics g) {
        setFullClip(g);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
    }

    /**
     * Shows images[0] centered on the background, so load(0, 1) must come before it.
     */
    public final void paintLoading(Graphics g) {
        setFullClip(g);
        g.setColor(0x700A31);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(images[0], 64, 80, 3);
    }

    public final void paintPause(Graphics g) {
        setFullClip(g);
        paintBackground(g);
        fonts[0].drawText(g, gameCanvas.texts[3].toCharArray(), 64, 80, 3);
    }



    /**
     * The title is drawn at the screen center with the two soft-key labels at the bottom corners,
     * all in font 0.
     */
    private void paintHeader(Graphics g, String title) {
        paintBackground(g);
        fonts[0].drawText(g, title.toCharArray(), 64, 80, 3);
        fonts[0].drawText(g, gameCanvas.texts[1].toCharArray(), 2, 158, 68);
        fonts[0].drawText(g, gameCanvas.texts[2].toCharArray(), 126, 158, 72);
    }

    /**
     * Black screen with images[10] centered; load(10, 1) must come first.
     */
    public final void paintError(Graphics g) {
        setFullClip(g);
        paintBlack(g);
        g.drawImage(images[10], 64, 80, 3);
    }



    /**
     * Background with images[1] centered; load(1, 1) must come first.
     */
    public final void paintWin(Graphics g) {
        setFullClip(g);
        paintBackground(g);
        g.drawImage(images[1], 64, 80, 3);
    }

    /**
     * Fills the board with 10x10 floor cells cut from images[7]; each clip window exposes one
     * 10-pixel slice of that image.
     */
    private void drawTiles(Graphics g, int screenWidth, int screenHeight) {
        int maxX = screenWidth / 10;
        int maxY = screenHeight / 10;

        // The slice follows from where the image is drawn: at x = -30 the 10x10 clip at (0,0)
        // shows the image's pixels 30 to 39.
        g.setClip(0, 0, 10, 10);
        if (images[7]==null) System.out.println("el RES_PNG_TILE es null!!!!");
        g.drawImage(images[7], -30, 0, 20);

        // Top row cells draw the image at (i - 1) * 10, showing its slice 10 to 19; the left
        // column loop that follows shows slice 0 to 9, and inner cells show slice 20 to 29.
        for (int i = 0; i < maxX; i++) {
            g.setClip(i * 10, 0, 10, 10);
            g.drawImage(images[7], (i - 1) * 10, 0, 20);
        }
        for (int i = 0; i < maxY; i++) {
            g.setClip(0, i * 10, 10, 10);
            g.drawImage(images[7], 0, i * 10, 20);
        }
        for (int i = 1; i < maxX; i++) {
            for (int j = 1; j < maxY; j++) {
                g.setClip(i * 10, j * 10, 10, 10);
                g.drawImage(images[7], i * 10 - 20, j * 10, 20);
            }
        }
        
    }

    /**
     * 128x160 is the full screen size assumed by every layout in this class.
     */
    private static void setFullClip(Graphics g) {
        g.setClip(0, 0, 128, 160);
    }


}
