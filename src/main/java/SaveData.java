/**
 * Facts about the game's stored records that decide the first-run flow.
 */
public final class SaveData {

    /**
     * How many language text records ("/text__" + code + ".txt") the build ships. More than one
     * sends a first run without a save to the language chooser.
     */
    public static int recordCount = countTextRecords();

    private SaveData() {
    }

    /**
     * This runs once, when SaveData is first used. Each stream is opened only to test that it
     * exists and is closed straight away.
     */
    private static int countTextRecords() {
        int n = 0;
        for (int i = 0; i < TextMetrics.languages.length; i++) {
            java.io.InputStream in = SaveData.class.getResourceAsStream("/text__" + TextMetrics.languages[i] + ".txt");
            if (in != null) {
                n++;
                try {
                    in.close();
                } catch (java.io.IOException e) {
                }
            }
        }
        return n;
    }
}
