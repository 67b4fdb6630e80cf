import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * The screen's size and centre, the sound option, and the drawing and random helpers every
 * screen shares.
 */
public final class ScreenLayout {
    public int width;
    public int height;
    public int centerX;
    public int centerY;
    /** The sound option (asked at start, toggled in the options menu). */
    public boolean soundEnabled;
    /** Cleared when sound is switched back on in the options menu. */
    public boolean soundMuted;

    private final Random rnd = new Random();

    public ScreenLayout(int width, int height) {
        this.width = width;
        this.height = height;
        // These are integer halves: a width of 175 gives centerX 87.
        centerX = width / 2;
        centerY = height / 2;
    }

    /** Fills the rectangle with colour rgb (0xRRGGBB). */
    public void fillRect(Graphics g, int rgb, int x, int y, int w, int h) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    /**
     * Fills rows fromY (inclusive) to toY (exclusive) across the screen, the colour going linearly
     * from (r1, g1, b1) to (r2, g2, b2).
     */
    public void drawGradient(Graphics g, int r1, int g1, int b1, int r2, int g2, int b2, int fromY, int toY) {
        // When toY is at or above fromY, rows is 0 or less and nothing is drawn.
        int rows = toY - fromY;
        for (int i = 0; i < rows; i++) {
            // Integer steps, and the end colour itself is never drawn. Going from 0 to 255 over 4
            // rows gives 0, 63, 127, 191.
            g.setColor(r1 + (r2 - r1) * i / rows, g1 + (g2 - g1) * i / rows, b1 + (b2 - b1) * i / rows);
            g.drawLine(0, fromY + i, width, fromY + i);
        }
    }

    public void drawLine(Graphics g, int rgb, int x1, int y1, int x2, int y2) {
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
    }

    /** Sets the clip back to the whole screen. */
    public void resetClip(Graphics g) {
        g.setClip(0, 0, width, height);
    }

    /** A random number from lo up to but not including hi; lo when the range is empty. */
    public int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        // nextInt needs a positive bound, which the check above ensures. random(3, 6) returns 3, 4
        // or 5.
        return lo + rnd.nextInt(hi - lo);
    }

    /** Other callers' name for random. */
    public int randomInt(int lo, int hi) {
        return random(lo, hi);
    }

    /** Other callers' name for random. */
    public int nextInt(int lo, int hi) {
        return random(lo, hi);
    }

    /** A shuffled copy of values. */
    public int[] shuffle(int[] values) {
        int[] result = new int[values.length];
        System.arraycopy(values, 0, result, 0, values.length);
        // Each j is drawn from 0 to i inclusive, so every order is equally likely. The caller's
        // array is left unchanged.
        for (int i = result.length - 1; i > 0; i--) {
            int j = rnd.nextInt(i + 1);
            int t = result[i];
            result[i] = result[j];
            result[j] = t;
        }
        return result;
    }

    /**
     * The {speaker, pose} style of each dialog line, read from its prefix (see TextTools): two
     * decimal digits each; anything else reads as 0.
     */
    public int[][] layoutText(String[] lines) {
        if (lines == null) {
            // A null input gives an empty array rather than null.
            return new int[0][2];
        }
        int[][] styles = new int[lines.length][2];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            // A line shorter than the prefix keeps {0, 0}. The digits are read from positions 0-1
            // and 2-3.
            if (line != null && line.length() >= TextTools.PREFIX_LENGTH) {
                styles[i][0] = digits(line, 0);
                styles[i][1] = digits(line, 2);
            }
        }
        return styles;
    }

    private static int digits(String s, int at) {
        int value = 0;
        for (int i = at; i < at + 2; i++) {
            char c = s.charAt(i);
            // A non-digit zeroes only its own pair, so "0a12" reads as {0, 12}.
            if (c < '0' || c > '9') {
                return 0;
            }
            value = value * 10 + (c - '0');
        }
        return value;
    }
}
