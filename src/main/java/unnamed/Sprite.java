package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image. A .lqa file holds the image as PNG (its length as a short, then its
 * bytes) and a frame count byte; per frame its step (a byte), the time each picture shows in ms
 * (a short) and its picture count (a byte); per picture the source rectangle (x and y as shorts,
 * width and height as bytes) and its offset from the point drawn at (two signed bytes).
 */
public final class Sprite {

    private final Image image;
    private final int[] steps, times;
    // Per frame, six numbers a picture: x, y, width, height, dx, dy.
    private final int[][] pictures;

    public Sprite(byte[] data) {
        int p = 2 + readShort(data, 0);
        image = Image.createImage(data, 2, p - 2);
        int count = data[p++] & 0xFF;
        steps = new int[count];
        times = new int[count];
        pictures = new int[count][];
        for (int f = 0; f < count; f++) {
            steps[f] = data[p] & 0xFF;
            times[f] = readShort(data, p + 1);
            int[] picture = pictures[f] = new int[6 * (data[p + 3] & 0xFF)];
            p += 4;
            for (int i = 0; i < picture.length; i += 6, p += 8) {
                picture[i] = readShort(data, p);
                picture[i + 1] = readShort(data, p + 2);
                picture[i + 2] = data[p + 4] & 0xFF;
                picture[i + 3] = data[p + 5] & 0xFF;
                picture[i + 4] = data[p + 6];
                picture[i + 5] = data[p + 7];
            }
        }
    }

    private static int readShort(byte[] data, int p) {
        return (data[p] & 0xFF) << 8 | data[p + 1] & 0xFF;
    }

    /** The distance to leave between two copies of the frame. */
    public int getStep(int frame) {
        return steps[frame];
    }

    public void draw(Graphics g, int frame, int x, int y) {
        draw(g, frame, 0L, x, y, false);
    }

    /**
     * time is the frame's animation clock in ms, counted the same forwards or backwards. A looping
     * frame cycles through its pictures; any other plays them once and holds the last. Like the
     * renderer's tiles, each picture is cut out by setting the clip, which stays set afterwards.
     */
    public void draw(Graphics g, int frame, long time, int x, int y, boolean loop) {
        int[] picture = pictures[frame];
        long n = times[frame] == 0 ? 0 : Math.abs(time) / times[frame];
        int i = 6 * (int) (loop ? n % (picture.length / 6) : Math.min(n, picture.length / 6 - 1));
        g.setClip(x + picture[i + 4], y + picture[i + 5], picture[i + 2], picture[i + 3]);
        g.drawImage(image, x + picture[i + 4] - picture[i], y + picture[i + 5] - picture[i + 1], 20);
    }
}
