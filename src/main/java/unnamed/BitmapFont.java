package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font. A .ssf file holds the glyph height, the spacing between letters and lines, the
 * colour (three bytes, RGB) and a glyph count; per glyph its character (a short), its width (a
 * byte) and its rows of bits, one bit a pixel, each row padded to whole bytes. A glyph's image is
 * made the first time it is drawn, or ahead of time by prepare. Each glyph sets the clip to its
 * own box, so text shows wherever the caller left the clip, and the clip stays on the last glyph.
 */
public final class BitmapFont {

    public int height, spacing;
    private final int colour;
    private final byte[] data;
    private final char[] chars;
    private final int[] widths, offsets;
    private final Image[] glyphs;

    /** palette, when given, replaces the file's colour by palette[0]. */
    public BitmapFont(byte[] data, int[] palette) {
        this.data = data;
        height = data[0];
        spacing = data[1];
        colour = palette != null ? palette[0] : (data[2] & 0xFF) << 16 | (data[3] & 0xFF) << 8 | data[4] & 0xFF;
        int count = data[5] & 0xFF;
        chars = new char[count];
        widths = new int[count];
        offsets = new int[count];
        glyphs = new Image[count];
        for (int i = 0, p = 6; i < count; i++) {
            chars[i] = (char) ((data[p] & 0xFF) << 8 | data[p + 1] & 0xFF);
            widths[i] = data[p + 2] & 0xFF;
            offsets[i] = p + 3;
            p += 3 + height * ((widths[i] + 7) / 8);
        }
    }

    private int indexOf(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) return i;
        }
        return -1;
    }

    /** Makes the glyph images of these characters. */
    public void prepare(char[] text) {
        for (int k = 0; k < text.length; k++) {
            int i = indexOf(text[k]);
            if (i < 0 || glyphs[i] != null) continue;
            int width = widths[i], row = (width + 7) / 8;
            int[] rgb = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if ((data[offsets[i] + y * row + x / 8] << x % 8 & 0x80) != 0) rgb[y * width + x] = 0xFF000000 | colour;
                }
            }
            glyphs[i] = Image.createRGBImage(rgb, width, height, true);
        }
    }

    private int width(char[] text, int from, int to) {
        int width = 0;
        for (int k = from; k < to; k++) {
            int i = indexOf(text[k]);
            if (i >= 0) width += widths[i] + spacing;
        }
        return width - spacing;
    }

    public void drawText(Graphics g, char[] text, int x, int y, int anchor) {
        drawText(g, text, 0, text.length, x, y, anchor);
    }

    private void drawText(Graphics g, char[] text, int from, int to, int x, int y, int anchor) {
        prepare(text);
        if ((anchor & Graphics.HCENTER) != 0) x -= width(text, from, to) / 2;
        else if ((anchor & Graphics.RIGHT) != 0) x -= width(text, from, to);
        if ((anchor & Graphics.VCENTER) != 0) y -= height / 2;
        else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) y -= height;
        for (int k = from; k < to; k++) {
            int i = indexOf(text[k]);
            if (i < 0) continue;
            g.setClip(x, y, widths[i], height);
            g.drawImage(glyphs[i], x, y, Graphics.TOP | Graphics.LEFT);
            x += widths[i] + spacing;
        }
    }

    /**
     * Breaks text into lines at spaces so that each fits width w, skips the first firstLine lines
     * and draws at most maxLines more, one under the other from y down, as far as height h allows.
     * The anchor's horizontal part aligns each line in the box from x to x + w.
     */
    public void drawWrapped(Graphics g, char[] text, int x, int y, int w, int h, int anchor, int firstLine, int maxLines) {
        int lineX = (anchor & Graphics.HCENTER) != 0 ? x + w / 2 : (anchor & Graphics.RIGHT) != 0 ? x + w : x;
        int lines = Math.min(maxLines, h / (height + spacing));
        for (int start = 0, line = 0; start < text.length && line < firstLine + lines; line++) {
            int end = start, space = -1;
            while (end < text.length && width(text, start, end + 1) <= w) {
                if (text[end] == ' ') space = end;
                end++;
            }
            if (end < text.length && space > start) end = space;
            end = Math.max(end, start + 1);
            if (line >= firstLine) {
                drawText(g, text, start, end, lineX, y + (line - firstLine) * (height + spacing), anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP);
            }
            start = end < text.length && text[end] == ' ' ? end + 1 : end;
        }
    }
}
