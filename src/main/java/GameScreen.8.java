import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class GameScreen {
    private GameHost game;
    public int menuIndex2;
    public int posY;
    private Image titleImage2;
    private String hintText;
    private String[] helpLines;
    public boolean enabled;
    private String[] itemNames;
    private Image[] images;
    public String[][] dialogText;
    private Object[][][] pageItems;
    public int depth;
    public int[] anim;
    private int[][] cellRanges;
    private int blinkTimer;
    private int blinkState;
    private int pageCount;
    private int currentPage;
    private String[] highScoreNames = {"AAA", "AAA", "AAA", "AAA", "AAA"};
    int[] highScores = {0, 0, 0, 0, 0};

    /**
     * Loads names, scores, counters, flags and best time in turn. Any exception stops the
     * remaining steps, leaving the untouched fields as they were.
     */
    private void loadGame() {
        try {
            XMain.addDebugInfo("x1");
            this.highScoreNames = loadNames(5);
            this.highScores = loadInts(2, 5);
            GameData data = this.game.data;
            // Record 3 holds 73 ints in the order getCounters produces. Slot 0 is the 999 marker,
            // slots 1 to 9 are the nine scalars below, and the arrays fill the rest. Any change to
            // the field order or array lengths must match on both sides.
            int[] counter = loadInts(3, 73);
            // 999 in the first slot marks a saved counter block
            if (counter[0] == 999) {
                // readPos starts at 1 to step past the marker slot. Each read advances it, so the
                // scalars and loops must stay in exactly this order.
                data.readPos = 1;
                data.level = counter[data.readPos++];
                data.gold = counter[data.readPos++];
                data.lives = counter[data.readPos++];
                data.score = counter[data.readPos++];
                data.energy = counter[data.readPos++];
                data.moves = counter[data.readPos++];
                data.stage = counter[data.readPos++];
                data.timer = counter[data.readPos++];
                data.bonus = counter[data.readPos++];
                for (int i = 0; i < data.unlocked.length; i++) {
                    data.unlocked[i] = counter[data.readPos++];
                }
                for (int i = 0; i < data.bestScores.length; i++) {
                    data.bestScores[i] = counter[data.readPos++];
                }
                for (int i = 0; i < data.stars.length; i++) {
                    data.stars[i] = counter[data.readPos++];
                }
            }
            GameData flagData = this.game.data;
            // Record 4 holds one byte per flag: 131 bytes, with flag 0 as the marker, 10 scalar
            // flags at 1 to 10, then the arrays in the order below.
            boolean[] flag = loadFlags(131);
            // a set first flag marks a saved flag block
            if (flag[0]) {
                // flagIndex starts at 1 to skip the marker flag. The sequence must mirror the
                // layout of getFlags.
                flagData.flagIndex = 1;
                flagData.hasIntro = flag[flagData.flagIndex++];
                flagData.hasTutorial = flag[flagData.flagIndex++];
                flagData.muted = flag[flagData.flagIndex++];
                flagData.showHelp = flag[flagData.flagIndex++];
                flagData.soundOn = flag[flagData.flagIndex++];
                flagData.vibrate = flag[flagData.flagIndex++];
                flagData.tutorialDone = flag[flagData.flagIndex++];
                flagData.rated = flag[flagData.flagIndex++];
                flagData.adShown = flag[flagData.flagIndex++];
                flagData.ended = flag[flagData.flagIndex++];
                for (int i = 0; i < flagData.levelsDone.length; i++) {
                    flagData.levelsDone[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.chapterDone.length; i++) {
                    flagData.chapterDone[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.bossDefeated.length; i++) {
                    flagData.bossDefeated[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.secretFound.length; i++) {
                    flagData.secretFound[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.cheatUsed.length; i++) {
                    flagData.cheatUsed[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.bonusClaimed.length; i++) {
                    flagData.bonusClaimed[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.ratingPrompt.length; i++) {
                    flagData.ratingPrompt[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.unlockedCells.length; i++) {
                    flagData.unlockedCells[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.visited.length; i++) {
                    flagData.visited[i] = flag[flagData.flagIndex++];
                }
                for (int i = 0; i < flagData.hintShown.length; i++) {
                    flagData.hintShown[i] = flag[flagData.flagIndex++];
                }
            }
            // Read last, so a failure in the earlier blocks still leaves bestTime unchanged.
            this.game.bestTime = loadBestTime();
        } catch (Exception e) {
            XMain.addDebugInfo("loadGame:" + e);
        }
    }

    /**
     * Writes records in a fixed scheme: 1 names, 2 high scores, 3 counters, 4 flags, 5 best time.
     * Each part opens and closes the store on its own, so a failure in one part is logged and the
     * later parts still run.
     */
    public final void saveGame() {
        XMain.repaintAll();
        try {
            XMain.addDebugInfo("saveGame");
            String[] names = this.highScoreNames;
            RecordStore recordStore = null;
            try {
                // Opened with create set to false, so this part only succeeds once the store and
                // record 1 already exist.
                recordStore = RecordStore.openRecordStore("fairies", false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(baos);
                for (int i = 0; i < names.length; i++) {
                    // Null names become "AAA", both in the array and in the record, so the next
                    // load always finds five strings.
                    if (names[i] == null) {
                        names[i] = "AAA";
                    }
                    outputStream.writeUTF(names[i]);
                }
                outputStream.flush();
                byte[] buffer = baos.toByteArray();
                recordStore.setRecord(1, buffer, 0, buffer.length);
                baos.reset();
                outputStream.close();
                baos.close();
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            } finally {
                try {
                    if (recordStore != null) {
                        recordStore.closeRecordStore();
                    }
                } catch (Exception ex) {
                    XMain.addDebugInfo(ex);
                }
            }
            saveInts(this.highScores, 2);
            saveInts(this.game.data.getCounters(), 3);
            saveFlags(this.game.data.getFlags());
            long time = this.game.bestTime;
            RecordStore timeStore = null;
            try {
                timeStore = RecordStore.openRecordStore("fairies", false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream outputStream = new DataOutputStream(baos);
                // writeLong stores the best time as 8 bytes in record 5.
                outputStream.writeLong(time);
                outputStream.flush();
                byte[] buffer = baos.toByteArray();
                timeStore.setRecord(5, buffer, 0, buffer.length);
                baos.reset();
                outputStream.close();
                baos.close();
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            } finally {
                try {
                    if (timeStore != null) {
                        timeStore.closeRecordStore();
                    }
                } catch (Exception ex) {
                    XMain.addDebugInfo(ex);
                }
            }
            // Called only if nothing above escaped its own handler. Inner failures are logged and
            // swallowed, so this still runs after a partial save.
            this.game.onSaved();
        } catch (Exception ex) {
            XMain.addDebugInfo("saveGame:" + ex);
        }
    }

    private static void saveFlags(boolean[] flags) {
        RecordStore recordStore = null;
        try {
            // This is the only writer that opens with create set to true. setRecord still needs
            // record 4 to exist already.
            recordStore = RecordStore.openRecordStore("fairies", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            for (int i = 0; i < flags.length; i++) {
                outputStream.writeBoolean(flags[i]);
            }
            outputStream.flush();
            byte[] buffer = baos.toByteArray();
            recordStore.setRecord(4, buffer, 0, buffer.length);
            baos.reset();
            outputStream.close();
            baos.close();
        } catch (Exception ex) {
            XMain.addDebugInfo(ex);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            }
        }
    }

    /**
     * Writes one 4-byte int per value, so 5 high scores give 20 bytes in record idx. An existing
     * record is replaced whole, not appended to.
     */
    private static void saveInts(int[] values, int idx) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            for (int i = 0; i < values.length; i++) {
                outputStream.writeInt(values[i]);
            }
            outputStream.flush();
            byte[] buffer = baos.toByteArray();
            recordStore.setRecord(idx, buffer, 0, buffer.length);
            baos.reset();
            outputStream.close();
            baos.close();
        } catch (Exception ex) {
            XMain.addDebugInfo(ex);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            }
        }
    }

    private int[] loadInts(int idx, int n) {
        int[] values = new int[n];
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", false);
            // Each readInt takes four bytes, so a record 3 of 73 ints is 292 bytes; a shorter
            // record throws IOException part way, and the remaining slots keep their default of 0.
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(idx)));
            for (int i = 0; i < values.length; i++) {
                try {
                    values[i] = input.readInt();
                } catch (IOException e) {
                    initRecordStore();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            // Every failure path rebuilds the store with defaults and then saves. The values
            // returned here stay zeros for anything that was not read.
            initRecordStore();
            XMain.addDebugInfo(e);
        } catch (RecordStoreException e) {
            initRecordStore();
            XMain.addDebugInfo(e);
        } catch (Exception e) {
            initRecordStore();
            XMain.addDebugInfo("1EEEException!");
            XMain.addDebugInfo(e);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            }
        }
        return values;
    }

    private boolean[] loadFlags(int n) {
        // The array is sized 131 regardless of n. Missing trailing bytes leave their flags false,
        // and a false flag 0 makes loadGame skip the whole flag block.
        boolean[] flags = new boolean[131];
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(4)));
            for (int i = 0; i < flags.length; i++) {
                try {
                    flags[i] = input.readBoolean();
                } catch (IOException e) {
                    initRecordStore();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            initRecordStore();
            XMain.addDebugInfo(e);
        } catch (RecordStoreException e) {
            initRecordStore();
            XMain.addDebugInfo(e);
        } catch (Exception e) {
            initRecordStore();
            XMain.addDebugInfo("1EEEException!");
            XMain.addDebugInfo(e);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo(ex);
            }
        }
        return flags;
    }

    private String[] loadNames(int n) {
        // readUTF reads a two-byte length and then the text, so each "AAA" takes 5 bytes and five
        // names take 25. A failed read leaves that slot null; saveGame later replaces nulls with
        // "AAA".
        String[] sn = new String[5];
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", false);
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
            for (int i = 0; i < sn.length; i++) {
                try {
                    sn[i] = input.readUTF();
                } catch (IOException e) {
                    XMain.addDebugInfo("1IOException!");
                    initRecordStore();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            initRecordStore();
            XMain.addDebugInfo("1RecordStoreNotFoundException!");
            XMain.addDebugInfo(e);
        } catch (RecordStoreException e) {
            initRecordStore();
            XMain.addDebugInfo("1RecordStoreException!");
            XMain.addDebugInfo(e);
        } catch (Exception e) {
            initRecordStore();
            XMain.addDebugInfo("1EEEException!");
            XMain.addDebugInfo(e);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception e) {
                XMain.addDebugInfo("1Exception!");
                XMain.addDebugInfo(e);
            }
        }
        return sn;
    }

    /**
     * Rewrites records 1 to 5 from the in-memory defaults. Scores and names are reset, GameData is
     * refreshed, and the best time is taken from the current time. The stream buffer is never
     * reset between records, so each record receives everything written so far.
     */
    private void initRecordStore() {
        XMain.addDebugInfo("GameMenu.initRMS");
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore("fairies", false);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream outputStream = new DataOutputStream(baos);
            this.highScores = null;
            this.highScores = new int[5];
            for (int i = 0; i < this.highScores.length; i++) {
                this.highScores[i] = 0;
                outputStream.writeInt(this.highScores[i]);
            }
            byte[] buffer = baos.toByteArray();
            recordStore.setRecord(1, buffer, 0, buffer.length);
            for (int i2 = 0; i2 < this.highScoreNames.length; i2++) {
                this.highScoreNames[i2] = "AAA";
                outputStream.writeUTF(this.highScoreNames[i2]);
            }
            byte[] buffer2 = baos.toByteArray();
            recordStore.setRecord(2, buffer2, 0, buffer2.length);
            this.game.data.refresh();
            for (int i3 = 0; i3 < this.game.data.getCounters().length; i3++) {
                outputStream.writeInt(this.game.data.getCounters()[i3]);
            }
            byte[] buffer3 = baos.toByteArray();
            recordStore.setRecord(3, buffer3, 0, buffer3.length);
            this.game.data.refresh();
            boolean[] flags = this.game.data.getFlags();
            for (int i4 = 0; i4 < flags.length; i4++) {
                outputStream.writeBoolean(flags[i4]);
            }
            byte[] buffer4 = baos.toByteArray();
            recordStore.setRecord(4, buffer4, 0, buffer4.length);
            // The best time starts as the current time instead of 0.
            this.game.bestTime = this.game.currentTime;
            outputStream.writeLong(this.game.bestTime);
            byte[] buffer5 = baos.toByteArray();
            recordStore.setRecord(5, buffer5, 0, buffer5.length);
            outputStream.close();
            baos.close();
        } catch (Exception e) {
            XMain.addDebugInfo("initRMS:" + e);
        } finally {
            try {
                if (recordStore != null) {
                    recordStore.closeRecordStore();
                }
            } catch (Exception ex) {
                XMain.addDebugInfo("finally initRMS:" + ex);
            }
        }
        // Ends by calling saveGame, which writes every record again from the freshly reset fields.
        this.saveGame();
    }

    /**
     * Releases platform resources before handing the URL to the device, then shuts the game down
     * even if the request throws. A null URL does nothing.
     */
    private void openUrl(String url) {
        if (url != null) {
            Platform.release();
            try {
                XMain.midlet.platformRequest(url);
            } catch (Exception ignored) {
            }

            this.game.destroy();
        }
    }

    /**
     * The file name is "/title__" followed by the suffix chosen by TextMetrics.index, so the index
     * must be valid before this runs.
     */
    private void loadTitleImage() {
        this.titleImage2 = TextRenderer.loadImage("/title__" + TextMetrics.suffixes[TextMetrics.index]);
    }

    /**
     * Uses the same suffix scheme as the title image and stores the result in XMain for shared
     * use.
     */
    private void loadLoadingImage() {
        XMain.imgLoading = TextRenderer.loadImage("/loading__" + TextMetrics.suffixes[TextMetrics.index]);
    }
}
