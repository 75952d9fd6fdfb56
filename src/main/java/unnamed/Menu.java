package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's menus. Each form is a list of items (GameRenderer.load builds them); one form is
 * shown at a time, with one item selected, drawn with GameRenderer.fonts.
 */
public final class Menu {

    public String[][] items = new String[2][];
    public int form;
    public int selected;
    public String title;

    public void show(int form, int selected, String title) {
        this.form = form;
        this.selected = selected;
        this.title = title;
    }

    public int getCount(int form) {
        return items[form].length;
    }

    public String getItem(int form, int i) {
        return items[form][i];
    }

    /** Moves the selection up (-1) or down (+1), wrapping round. */
    public void move(int direction) {
        selected = (selected + direction + getCount(form)) % getCount(form);
    }

    public void draw(Graphics g) {
        BitmapFont font = GameRenderer.fonts[0];
        int lineHeight = font.height + font.spacing;
        font.drawText(g, title.toCharArray(), 64, 16, 17);
        for (int i = 0; i < getCount(form); i++) {
            int y = 48 + 2 * lineHeight * i;
            if (i == selected) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRoundRect(21, y - 2, 85, lineHeight + 6, 10, 10);
            }
            font.drawText(g, getItem(form, i).toCharArray(), 64, y, 17);
        }
    }
}
