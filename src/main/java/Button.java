import javax.microedition.lcdui.Graphics;

/**
 * A text box: a rectangle showing text wrapped to its width, with a scrollable window of lines.
 * '/' and '\n' in the text start a new line.
 */
public final class Button {
    public int x;
    public int y;
    public int width;
    public int height;
    /** Space kept free left and right of the text. */
    public int marginLeft = 4;
    public int marginRight = 4;
    /** The window of lines shown: firstLine up to (not including) lastLine. */
    public int firstLine;
    public int lastLine;
    /** How many lines fit in the box. */
    public int visibleLines;

    private final boolean framed;
    private String text = "";
    private String[] lines = new String[0];
    /** 0 left-aligned, 1 centred. */
    private int align;
    private int font = 2;

    /** A box at (x, y) of w by h pixels; framed draws a border around it. */
    public Button(int x, int y, int w, int h, boolean framed) {
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.framed = framed;
        layout();
    }

    /** Sets the text (align 0 left, 1 centred; font a TextMetrics font id) and scrolls to the top. */
    public void setText(String text, int align, int font) {
        if (text == null) {
            text = "";
        }
        // An unchanged text, alignment and font returns here without reset(), so the reader's
        // scroll position is kept.
        if (text.equals(this.text) && align == this.align && font == this.font) {
            return;
        }
        this.text = text;
        this.align = align;
        this.font = font;
        layout();
        reset();
    }

    private void layout() {
        java.util.Vector v = new java.util.Vector();
        int start = 0;
        int len = text.length();
        while (start < len) {
            int end = start;
            // The separator is dropped because start jumps past it. A trailing separator adds no
            // line, since the loop ends once start reaches the length.
            while (end < len && text.charAt(end) != '/' && text.charAt(end) != '\n') {
                end++;
            }
            // Wraps to the inner width: a box 100 px wide with both margins at 4 wraps at 92 px.
            String[] wrapped = TextRenderer.wrap(text.substring(start, end), width - marginLeft - marginRight, font, true);
            for (int i = 0; i < wrapped.length; i++) {
                v.addElement(wrapped[i]);
            }
            start = end + 1;
        }
        lines = new String[v.size()];
        v.copyInto(lines);
        // For example, height 50 with a 12 px font gives 4 lines. The minimum of one keeps the
        // window from being empty.
        visibleLines = height / TextMetrics.fontHeight(font);
        if (visibleLines < 1) {
            visibleLines = 1;
        }
        // A new layout may have fewer lines, for example after a font change in draw, so the
        // window is pulled back inside the text.
        if (firstLine > scrollMax()) {
            firstLine = scrollMax();
        }
        lastLine = firstLine + visibleLines;
    }

    /** Back to the first line. */
    public void reset() {
        firstLine = 0;
        lastLine = visibleLines;
    }

    /** Keeps the line window inside the text. */
    public void update() {
        // scrollMax() is never below 0, so after both clamps firstLine lies in 0..scrollMax().
        if (firstLine > scrollMax()) {
            firstLine = scrollMax();
        }
        if (firstLine < 0) {
            firstLine = 0;
        }
        lastLine = firstLine + visibleLines;
    }

    /** Moves the line window by delta lines, within 0..scrollMax(). */
    public void scroll(int delta) {
        firstLine += delta;
        update();
    }

    /** The last possible first line: how many lines the text runs past the box. */
    public int scrollMax() {
        // For example, 10 lines in a 4-line box give a largest first line of 6.
        int max = lines.length - visibleLines;
        return max < 0 ? 0 : max;
    }

    /** Draws the visible lines; anchor 20 (TOP|LEFT) puts them at the top of the box. */
    public void paint(Graphics g, int anchor) {
        draw(g, anchor, font);
    }

    /** Other callers' name for paint. */
    public void draw(Graphics g, int anchor) {
        draw(g, anchor, font);
    }

    /**
     * Draws the visible lines in the given font: HCENTER in the anchor centres every line, VCENTER
     * centres the block of lines in the box and BOTTOM puts it at the bottom; otherwise the block
     * starts at the top and lines follow the text's alignment.
     */
    public void draw(Graphics g, int anchor, int font) {
        // The new font is kept and the text is wrapped again, so later paint and draw calls use it
        // too.
        if (font != this.font) {
            this.font = font;
            layout();
        }
        // Short text draws only the lines it has, not visibleLines.
        int end = firstLine + visibleLines;
        if (end > lines.length) {
            end = lines.length;
        }
        drawLines(g, firstLine, end - firstLine, anchor);
    }

    /** Draws count lines starting at line first, from the top of the box. */
    public void drawPage(Graphics g, int count, int first) {
        // Ignores the scroll window. A first past the end makes count zero or negative, and
        // nothing is drawn.
        if (first < 0) {
            first = 0;
        }
        if (first + count > lines.length) {
            count = lines.length - first;
        }
        drawLines(g, first, count, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLines(Graphics g, int first, int count, int anchor) {
        // The caller's clip is saved and restored, so narrowing it to the box affects only these
        // lines.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        if (framed) {
            g.setColor(0xFFFFFF);
            // The border is drawn before the clip. width - 1 and height - 1 keep it inside the
            // box.
            g.drawRect(x, y, width - 1, height - 1);
        }
        g.clipRect(x, y, width, height);
        int lineHeight = TextMetrics.fontHeight(font);
        int ly = y;
        // With no lines, ly stays at the top.
        if (count > 0) {
            if ((anchor & Graphics.VCENTER) != 0) {
                // For example, height 60 with 3 lines of 12 px starts 12 px down. Text taller than
                // the box gives a negative offset, and its top is clipped.
                ly = y + (height - count * lineHeight) / 2;
            } else if ((anchor & Graphics.BOTTOM) != 0) {
                ly = y + height - count * lineHeight;
            }
        }
        // Either the text's own alignment or HCENTER in the anchor centres each line inside the
        // margins.
        boolean centred = align == 1 || (anchor & Graphics.HCENTER) != 0;
        for (int i = 0; i < count; i++) {
            String s = lines[first + i];
            int lx;
            if (centred) {
                lx = x + marginLeft + (width - marginLeft - marginRight - TextMetrics.stringWidth(font, s)) / 2;
            } else {
                lx = x + marginLeft;
            }
            TextRenderer.drawString(g, s, lx, ly, Graphics.TOP | Graphics.LEFT, font);
            ly += lineHeight;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }
}
