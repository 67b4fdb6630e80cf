/**
 * Text helpers for the dialog texts.
 *
 * Every dialog line starts with a 4-character style prefix: two decimal digits for the speaker,
 * then two for the pose (e.g. "0103" = speaker 1, pose 3). ScreenLayout.layoutText reads the
 * prefixes; convert gives the lines to show, without them.
 */
public final class TextTools {

    /** Length of the speaker/pose prefix at the start of every dialog line. */
    public static final int PREFIX_LENGTH = 4;

    private TextTools() {
    }

    /** The dialog lines without their style prefix and trailing spaces, as shown on screen. */
    public static String[] convert(String[] lines) {
        if (lines == null) {
            return new String[0];
        }
        String[] result = new String[lines.length];
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i] == null ? "" : lines[i];
            // A line shorter than the prefix, or a null line, becomes an empty line. Line count
            // and order stay the same.
            if (line.length() >= PREFIX_LENGTH) {
                line = line.substring(PREFIX_LENGTH);
            } else {
                line = "";
            }
            int end = line.length();
            // Only trailing spaces are dropped, so "0103 Hi  " gives " Hi".
            while (end > 0 && line.charAt(end - 1) == ' ') {
                end--;
            }
            result[i] = line.substring(0, end);
        }
        return result;
    }
}
