import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's resource loader (GameHost.resources and GameHost.loader are this one object).
 *
 * Every resource is asked for by id: a caller queues ids, then loadQueued() (or its other name
 * commit()) reads every queued id from the class path in one pass, after which the getters
 * return the loaded data until it is released. The files (written by tools/GenData.java) are:
 *
 * - /tables.dat: short n; n tables, each: short rows; per row: short len, len shorts.
 * - /maps.dat: short n; n level frame sets, each: byte layers, byte cols, byte rows, then for
 *   each layer, column and row one byte. Layer 0: 0 = hole, else a cell exists. Layer 1 (when
 *   present): 0 = no block, else the Tile type (1-4 block size, 5 and 6 specials).
 * - /texts__LANG.dat: short n; n numbered texts, each: short count, count x readUTF. LANG is
 *   TextMetrics.languages[TextMetrics.languageIndex]. Ids 0-129 are dialogs, 130-216 menu texts.
 * - /iN.png: image bank N (the sprite images, see SpriteRenderer).
 */
public final class ResourceLoader {
    // the banks that stay loaded with every set: queued by queueCommon, kept by releaseUnused
    private static final int[] COMMON_BANKS = { 0, 4 };

    private final Hashtable tables = new Hashtable();
    private final Hashtable maps = new Hashtable();
    private final Hashtable texts = new Hashtable();
    private final Hashtable images = new Hashtable();

    /**
     * The queues are used as sets: the value is always Boolean.TRUE, and queuing an id twice still
     * leaves one entry.
     */
    private final Hashtable queuedTables = new Hashtable();
    private final Hashtable queuedMaps = new Hashtable();
    private final Hashtable queuedTexts = new Hashtable();
    private final Hashtable queuedImages = new Hashtable();
    // the language the loaded texts are in; texts of another language are dropped on load
    private String textLanguage;

    // tables

    public void queueTable(int id) {
        // Integer keys compare by value, so the fresh Integer made by each get or put finds the
        // same entry.
        queuedTables.put(new Integer(id), Boolean.TRUE);
    }

    public short[][] getTable(int id) {
        return (short[][]) tables.get(new Integer(id));
    }

    public void releaseTable(int id) {
        tables.remove(new Integer(id));
    }

    // level frame sets (map layers and Tiles)

    public void queueObjects(int id) {
        queuedMaps.put(new Integer(id), Boolean.TRUE);
    }

    public Object[][][] getObjects(int id) {
        return (Object[][][]) maps.get(new Integer(id));
    }

    // numbered texts

    public void queueText(int id) {
        queuedTexts.put(new Integer(id), Boolean.TRUE);
    }

    /**
     * This only queues the id. Nothing is read until loadQueued runs.
     */
    public void loadText(int id) {
        queueText(id);
    }

    public String[] getText(int id) {
        return (String[]) texts.get(new Integer(id));
    }

    public String[] getLines(int id) {
        return getText(id);
    }

    public void releaseText(int id) {
        texts.remove(new Integer(id));
    }

    // image banks

    public void queue(int bank) {
        queuedImages.put(new Integer(bank), Boolean.TRUE);
    }

    public void queueCommon() {
        for (int i = 0; i < COMMON_BANKS.length; i++) {
            queue(COMMON_BANKS[i]);
        }
    }

    /**
     * The image of a bank. A bank that nobody queued is read on first use and stays loaded
     * until the next releaseUnused or clear.
     */
    public Image getImage(int bank) {
        Integer key = new Integer(bank);
        Image image = (Image) images.get(key);
        // A bank that fails to load is never stored. Every later call tries to read it again and
        // logs it again.
        if (image == null) {
            image = readImage(bank);
            if (image != null) {
                images.put(key, image);
            }
        }
        return image;
    }

    /** Drops every loaded bank that is neither queued now nor common. */
    public void releaseUnused() {
        // The banks to keep are copied out first and then put back, rather than removed from
        // images while it is being enumerated.
        Hashtable kept = new Hashtable();
        for (java.util.Enumeration e = images.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            if (queuedImages.containsKey(key) || isCommon(key.intValue())) {
                kept.put(key, images.get(key));
            }
        }
        images.clear();
        for (java.util.Enumeration e = kept.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            images.put(key, kept.get(key));
        }
    }

    /** Drops everything loaded and everything still queued. */
    public void clear() {
        images.clear();
        tables.clear();
        maps.clear();
        texts.clear();
        queuedImages.clear();
        queuedTables.clear();
        queuedMaps.clear();
        queuedTexts.clear();
    }

    /** Loads everything queued, then empties the queues. */
    public void loadQueued() {
        // Each queue is cleared only after its file has been read. So ids queued before a failed
        // read are dropped along with it.
        if (!queuedTables.isEmpty()) {
            readTables();
            queuedTables.clear();
        }
        if (!queuedMaps.isEmpty()) {
            readMaps();
            queuedMaps.clear();
        }
        // A change of language drops every loaded text, even ones not queued again. getText
        // returns null for those until they are queued and loaded. On the first pass textLanguage
        // is null, so this branch always runs.
        String language = TextMetrics.languages[TextMetrics.languageIndex];
        if (!language.equals(textLanguage)) {
            texts.clear();
            textLanguage = language;
        }
        if (!queuedTexts.isEmpty()) {
            readTexts(language);
            queuedTexts.clear();
        }
        for (java.util.Enumeration e = queuedImages.keys(); e.hasMoreElements();) {
            Integer key = (Integer) e.nextElement();
            // A bank that is already loaded is not read again.
            if (!images.containsKey(key)) {
                Image image = readImage(key.intValue());
                if (image != null) {
                    images.put(key, image);
                }
            }
        }
        // The queue is cleared after the loop rather than during it, because the loop is still
        // enumerating it.
        queuedImages.clear();
    }

    public void commit() {
        loadQueued();
    }

    /** The frame count of the owner's current animation on a sprite layer. */
    public int getValue(int layer, Object owner) {
        return SpriteRenderer.getInstance().frameCount(layer, owner);
    }

    private static boolean isCommon(int bank) {
        for (int i = 0; i < COMMON_BANKS.length; i++) {
            if (COMMON_BANKS[i] == bank) {
                return true;
            }
        }
        return false;
    }

    private DataInputStream open(String name) {
        InputStream in = getClass().getResourceAsStream(name);
        if (in == null) {
            XMain.addDebugInfo("missing resource " + name);
            return null;
        }
        return new DataInputStream(in);
    }

    private static void close(DataInputStream dis) {
        if (dis != null) {
            try {
                dis.close();
            } catch (Exception e) {
            }
        }
    }

    private void readTables() {
        DataInputStream dis = open("/tables.dat");
        if (dis == null) {
            return;
        }
        try {
            // Every table has to be parsed to reach the next one; only queued ids are kept. If the
            // file ends early, tables stored before that point stay loaded.
            int n = dis.readShort();
            for (int id = 0; id < n; id++) {
                short[][] table = new short[dis.readShort()][];
                for (int r = 0; r < table.length; r++) {
                    table[r] = new short[dis.readShort()];
                    for (int c = 0; c < table[r].length; c++) {
                        table[r][c] = dis.readShort();
                    }
                }
                Integer key = new Integer(id);
                if (queuedTables.containsKey(key)) {
                    tables.put(key, table);
                }
            }
        } catch (Exception e) {
            XMain.addDebugInfo(e);
        } finally {
            close(dis);
        }
    }

    private void readMaps() {
        DataInputStream dis = open("/maps.dat");
        if (dis == null) {
            return;
        }
        try {
            int n = dis.readShort();
            for (int id = 0; id < n; id++) {
                // readByte is signed, so a stored value above 127 comes back negative.
                int layerCount = dis.readByte();
                int cols = dis.readByte();
                int rows = dis.readByte();
                Integer key = new Integer(id);
                if (!queuedMaps.containsKey(key)) {
                    // An unqueued set is skipped by its byte size. Two layers of 10 by 8 cells
                    // skip 160 bytes.
                    dis.skipBytes(layerCount * cols * rows);
                    continue;
                }
                // The cells are indexed [layer][column][row], which matches the order of the bytes
                // in the file.
                Object[][][] layers = new Object[layerCount][cols][rows];
                for (int l = 0; l < layerCount; l++) {
                    for (int c = 0; c < cols; c++) {
                        for (int r = 0; r < rows; r++) {
                            int type = dis.readByte();
                            // A 0 leaves the cell null, meaning a hole on layer 0 or no block on
                            // layer 1.
                            if (type != 0) {
                                layers[l][c][r] = new Tile(type);
                            }
                        }
                    }
                }
                // A set is stored only once all its bytes have been read. A file that ends partway
                // through leaves that set out.
                maps.put(key, layers);
            }
        } catch (Exception e) {
            XMain.addDebugInfo(e);
        } finally {
            close(dis);
        }
    }

    private void readTexts(String language) {
        DataInputStream dis = open("/texts__" + language + ".dat");
        if (dis == null) {
            return;
        }
        try {
            int n = dis.readShort();
            for (int id = 0; id < n; id++) {
                // As with tables, every text is parsed so the next one can be found, but only
                // queued ids are kept.
                String[] lines = new String[dis.readShort()];
                for (int i = 0; i < lines.length; i++) {
                    lines[i] = dis.readUTF();
                }
                Integer key = new Integer(id);
                if (queuedTexts.containsKey(key)) {
                    texts.put(key, lines);
                }
            }
        } catch (Exception e) {
            XMain.addDebugInfo(e);
        } finally {
            close(dis);
        }
    }

    private Image readImage(int bank) {
        // Returns null when the bank is missing or cannot be decoded; callers never store a null.
        InputStream in = getClass().getResourceAsStream("/i" + bank + ".png");
        if (in == null) {
            XMain.addDebugInfo("missing image bank " + bank);
            return null;
        }
        try {
            return Image.createImage(in);
        } catch (Exception e) {
            XMain.addDebugInfo(e);
            return null;
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }
}
