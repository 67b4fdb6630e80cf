import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws and wraps text in the fonts of TextMetrics, and loads images.
 */
public final class TextRenderer {

    /** Text colour of each font id of TextMetrics: white, highlight yellow, white, white. */
    private static final int[] COLORS = { 0xFFFFFF, 0xFFE14A, 0xFFFFFF, 0xFFFFFF };

    private TextRenderer() {
    }

    /**
     * Draws s at (x, y) placed by the anchor (Graphics anchor bits; 0 means TOP|LEFT, a missing
     * vertical bit means TOP). Font ids 0..3 use their own colour; any other id draws the default
     * font in the graphics' current colour. The graphics' colour and font are restored.
     */
    public static void drawString(Graphics g, String s, int x, int y, int anchor, int font) {
        if (s == null) {
            return;
        }
        Font f = TextMetrics.getFont(font);
        // The anchor is turned into a top-left position here because the text is always drawn
        // TOP|LEFT. With x 120, HCENTER and a 60-wide string, drawing starts at x 90.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= f.stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= f.stringWidth(s);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= f.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            // BASELINE moves the text up by the font's baseline position, so y becomes the
            // baseline.
            y -= f.getBaselinePosition();
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= f.getHeight() / 2;
        }
        // Colour and font are saved so the caller's graphics state is unchanged afterwards.
        int oldColor = g.getColor();
        Font oldFont = g.getFont();
        // Ids without a colour keep the caller's current colour.
        if (font >= 0 && font < COLORS.length) {
            g.setColor(COLORS[font]);
        }
        g.setFont(f);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
        g.setFont(oldFont);
        g.setColor(oldColor);
    }

    /**
     * Breaks text into lines no wider than width in the given font. '\n' forces a break. With
     * wordWrap, lines break after spaces where possible; a word wider than the line, or every
     * line without wordWrap, breaks between characters. Spaces at a break are dropped. An empty
     * or null text gives one empty line.
     */
    public static String[] wrap(String text, int width, int font, boolean wordWrap) {
        Font f = TextMetrics.getFont(font);
        Vector out = new Vector();
        if (text == null) {
            text = "";
        }
        int start = 0;
        while (true) {
            // Each '\n' ends a paragraph. A trailing '\n' therefore adds an empty last line, so
            // "a\n" gives "a" and "".
            int nl = text.indexOf('\n', start);
            String paragraph = nl < 0 ? text.substring(start) : text.substring(start, nl);
            wrapParagraph(paragraph, width, f, wordWrap, out);
            if (nl < 0) {
                break;
            }
            start = nl + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    private static void wrapParagraph(String s, int width, Font f, boolean wordWrap, Vector out) {
        int len = s.length();
        if (len == 0) {
            out.addElement("");
            return;
        }
        int pos = 0;
        while (pos < len) {
            // Spaces at the start of a continuation line are skipped. Only the first line keeps
            // leading spaces.
            if (pos > 0) {
                while (pos < len && s.charAt(pos) == ' ') {
                    pos++;
                }
                if (pos >= len) {
                    // Spaces left at the end add no extra empty line.
                    break;
                }
            }
            int i = pos;
            int w = 0;
            int lastBreak = -1;
            while (i < len) {
                char c = s.charAt(i);
                int cw = f.charWidth(c);
                // The i > pos test puts at least one character on every line. Without it, a glyph
                // wider than the width, or a width of 0, would never advance pos.
                if (w + cw > width && i > pos) {
                    break;
                }
                w += cw;
                i++;
                if (c == ' ') {
                    // lastBreak points just past the space, so a break there keeps the space on
                    // this line until it is trimmed.
                    lastBreak = i;
                }
            }
            int end;
            // The line ends at the text's end or just before a space, so no word is split.
            if (i >= len || s.charAt(i) == ' ') {
                end = i;
            } else if (wordWrap && lastBreak > pos) {
                end = lastBreak;
            } else {
                end = i;
            }
            int cut = end;
            // Trailing spaces are cut from the line only; pos still moves past them.
            while (cut > pos && s.charAt(cut - 1) == ' ') {
                cut--;
            }
            out.addElement(s.substring(pos, cut));
            pos = end;
        }
    }

    /** Loads an image resource; a missing or broken resource is logged and gives null. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            XMain.addDebugInfo("loadImage failed: " + path);
            return null;
        }
    }
}
