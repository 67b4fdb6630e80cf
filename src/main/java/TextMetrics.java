import javax.microedition.lcdui.Font;

/**
 * The game's four text fonts and its language list.
 *
 * Font ids used by the callers: 0 titles, banners and plain menu rows; 1 the selected menu row
 * (same size as 0, so rows keep their height); 2 body text, soft keys and dialogs; 3 small
 * counter digits. Any other id means the device default font (TextRenderer draws it in the
 * graphics' current colour).
 */
public final class TextMetrics {

    /** Language codes; "/text__" + code + ".txt" holds the texts of each language. */
    public static String[] languages = { "en", "es" };

    /** The language in use, an index into languages. */
    public static int languageIndex = 0;

    /** The language picked on the chooser screen, published for GameHost.loadData(). */
    public static int selectedSlot = 0;

    /** Number of text variants (languages) the options menu can switch between. */
    public static int variantCount = languages.length;

    /** Above 0, XMain.paintLoading draws the localized loading image. */
    public static int loadingImageLevel = 1;

    /** The trial's expiry text (GameScreen state 24); set when the texts are loaded. */
    public static String infoText = "";

    /**
     * Indexed by font id. Ids 0 and 1 share face, style and size, so a selected row is as high as
     * a plain one.
     */
    private static final Font[] FONTS = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
    };

    private TextMetrics() {
    }

    /** The MIDP font behind a font id; ids outside 0..3 give the default font. */
    public static Font getFont(int font) {
        // Any id outside 0..3, negative ones included, falls back to the device default font.
        if (font < 0 || font >= FONTS.length) {
            return Font.getDefaultFont();
        }
        return FONTS[font];
    }

    public static int stringWidth(int font, String s) {
        // A null string measures 0 wide instead of reaching Font.stringWidth.
        if (s == null) {
            return 0;
        }
        return getFont(font).stringWidth(s);
    }

    /**
     * The height includes the font's line spacing, so it serves as a line advance.
     */
    public static int fontHeight(int font) {
        return getFont(font).getHeight();
    }
}
