import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

/**
 * Writes the game's data under src/main/resources (plain Java SE, not part of the jar):
 *
 *   java tools/GenData.java [outputDir]
 *
 * Outputs (formats as ResourceLoader and SpriteRenderer read them):
 * - tables.dat: tables 0-13 (short[][]), see tables().
 * - maps.dat: one level frame set per level id, see maps().
 * - texts__en.dat, texts__es.dat: numbered texts 0-216 (String[] each).
 * - text__en.txt, text__es.txt: dictionary (GameHost.readTexts), then the sprite text groups.
 * - sprites.dat and the image banks i0.png .. i105.png: placeholder sprites, see sprites().
 * - enorbus.png, splash.png, logo001.png, title__LANG, loading__LANG: placeholder pictures.
 * - m0.mid .. m9.mid: silent one-bar MIDI tracks.
 * All art and music are placeholders; texts are plain labels.
 */
public class GenData {
    /**
     * Set by main before anything is written; every file goes under it.
     */
    static File out;
    static final String[] LANGS = { "en", "es" };
    /**
     * CHAPTERS must equal the rows of STEPS, which hold 40 levels in all (ids 0-39). BANKS sets
     * the image files i0.png to i105.png.
     */
    static final int CHAPTERS = 11, BANKS = 106;
    /** Steps of each stage of each chapter: the same layout as GameData.STEPS (level ids run
     *  over chapters, stages and steps in this order). */
    static final int[][] STEPS = { { 4 }, { 1, 1, 2, 2 }, { 3, 1, 1 }, { 1, 1 }, { 1, 2, 1 },
            { 1, 1, 1, 1 }, { 1, 1, 1, 1, 1 }, { 1, 2 }, { 1, 1, 1 }, { 1, 1 }, { 1, 1 } };

    public static void main(String[] args) throws IOException {
        out = new File(args.length > 0 ? args[0] : "src/main/resources");
        out.mkdirs();
        // levels() must come first, since tables() and maps() read LEVELS. Each call appends, so a
        // second run would double the list.
        levels();
        tables();
        maps();
        texts();
        sprites();
        pictures();
        music();
    }

    // ---------------------------------------------------------------- levels

    /** One level: where it sits, its table-0 row and its map. */
    static class Level {
        int chapter, stage, step, id;
        /**
         * One row of table 0: 13 shorts, where indices that are not set stay 0.
         */
        short[] data = new short[13];
        /**
         * Layer 0 is the floor (1 a cell, 0 a hole). Layer 1, where present, holds the block kind
         * of each cell.
         */
        byte[][][] map; // [layer][col][row]
    }

    static final List<Level> LEVELS = new ArrayList<>();

    /** Chapters 1, 2, 4, 5, 6 offer the special-use skill (LevelScene rightSlot). */
    static boolean hasSpecials(int chapter) {
        return chapter == 1 || chapter == 2 || chapter == 4 || chapter == 5 || chapter == 6;
    }

    static void levels() {
        // A fixed seed gives the same files on every run. All levels draw from one sequence, so
        // changing one level's draws changes every later level.
        Random rnd = new Random(7);
        for (int c = 0; c < CHAPTERS; c++) {
            for (int s = 0; s < STEPS[c].length; s++) {
                for (int t = 0; t < STEPS[c][s]; t++) {
                    Level l = new Level();
                    l.chapter = c;
                    l.stage = s;
                    l.step = t;
                    // The id is the list size before the add, so ids follow the loop order:
                    // chapter, stage, step.
                    l.id = LEVELS.size();
                    // Example: stage 2 step 1 gives n 3, a 7 x 5 board. n 0 gives 5 x 4, and n 4
                    // gives 7 x 6.
                    int n = Math.min(4, s + t); // grows along the chapter
                    int cols = Math.min(7, 5 + (n + 1) / 2), rows = 4 + n / 2;
                    // Specials start from stage 1 of their chapters.
                    boolean specials = hasSpecials(c) && s >= 1;
                    // STEPS[2][0] is 3, so the tutorial gets steps 0, 1 and 2.
                    if (c == 2 && s == 0) {
                        tutorial(l, t);
                    } else if ((s + t) % 2 == 0) {
                        fixed(l, cols, rows, specials, rnd);
                    } else {
                        random(l, cols, rows, specials, rnd);
                    }
                    // spawn interval 60 x 100 ms: a multiple of 50 and 150 ms frames
                    l.data[8] = 60;
                    l.data[9] = 100;
                    // time limit (90 + 15 n) x 1000 ms
                    l.data[11] = (short) (90 + 15 * n);
                    l.data[12] = 1000;
                    // quick runs after the defaults so that its moves, and stage 0's 15 (x 1000 ms
                    // = 15 s), replace them; the other fields stay.
                    if (c == 1 && s <= 1) {
                        quick(l, s);
                    }
                    LEVELS.add(l);
                }
            }
        }
    }

    /**
     * Chapter 1's first two levels (5 x 4, the cursor starts on column 2, row 1). Stage 0 has a
     * tight move limit and a short time limit: a row of three size-3 blocks, 3 moves and 15 s; two
     * hits burst the middle one, whose shots grow both neighbours to size 4, and a hit on either
     * neighbour chains into the other. Stage 1 is a cross of five size-4 blocks that one hit in
     * the middle clears with a chain of five bursts, a combo that gives moves back.
     */
    static void quick(Level l, int stage) {
        // 5 columns and 4 rows, with a floor under every cell.
        byte[][][] m = grid(2, 5, 4);
        if (stage == 0) {
            m[1][1][1] = m[1][2][1] = m[1][3][1] = 3;
            l.data[10] = 3;
            l.data[11] = 15;
        } else {
            // A plus shape centred on column 2, row 1.
            m[1][2][0] = m[1][1][1] = m[1][2][1] = m[1][3][1] = m[1][2][2] = 4;
            l.data[10] = 5;
        }
        l.map = m;
    }

    static byte[][][] grid(int layers, int cols, int rows) {
        // Every floor cell starts as 1; the block layer, if any, starts empty (0).
        byte[][][] m = new byte[layers][cols][rows];
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                m[0][c][r] = 1;
            }
        }
        return m;
    }

    /** Knocks out the four corners on some layouts, so holes are exercised. */
    static void holes(byte[][][] m, Random rnd) {
        // Half the layouts, at random. One draw is taken per call either way.
        if (rnd.nextInt(2) == 0) {
            int cols = m[0].length, rows = m[0][0].length;
            // The corners lose their floor; fixed() then puts no block there, since it checks
            // layer 0.
            m[0][0][0] = m[0][cols - 1][0] = m[0][0][rows - 1] = m[0][cols - 1][rows - 1] = 0;
        }
    }

    /** Moves enough to clear every block one hit at a time, plus a margin. */
    static short movesFor(byte[][][] m) {
        // Size t needs 5 - t hits to burst: size 1 takes 4, size 4 takes one. Kinds 5 and above,
        // and cells over holes, add nothing.
        int hits = 0;
        for (int c = 0; c < m[1].length; c++) {
            for (int r = 0; r < m[1][c].length; r++) {
                int t = m[1][c][r];
                if (m[0][c][r] != 0 && t >= 1 && t <= 4) {
                    hits += 5 - t;
                }
            }
        }
        // Two thirds of the hits plus 5, since chains return moves: 30 hits give 25 moves.
        return (short) (hits * 2 / 3 + 5);
    }

    static void tutorial(Level l, int step) {
        // A 7 x 5 board.
        byte[][][] m = grid(2, 7, 5);
        if (step == 0) {
            m[1][3][2] = 3;
        } else if (step == 1) {
            // hit (3,3) once, then burst (3,2): its shots chain through (3,1) and (3,0) back into
            // (3,3), four bursts in all, which gives a move back
            m[1][3][3] = 2;
            m[1][3][2] = 4;
            m[1][3][1] = 4;
            m[1][3][0] = 4;
        } else {
            m[1][2][2] = 4;
            m[1][3][2] = 3;
            m[1][4][2] = 2;
            m[1][1][1] = 1;
            m[1][5][3] = 6;
            m[1][1][3] = 5;
        }
        l.map = m;
        // Steps 0 and 1 get 6 moves; step 2 gets 12.
        l.data[10] = (short) (step == 2 ? 12 : 6);
    }

    static void fixed(Level l, int cols, int rows, boolean specials, Random rnd) {
        byte[][][] m = grid(2, cols, rows);
        holes(m, rnd);
        for (int c = 0; c < cols; c++) {
            for (int r = 0; r < rows; r++) {
                // The floor test comes first, so holes use no draw. Four cells in five get a block
                // of size 1 to 4.
                if (m[0][c][r] != 0 && rnd.nextInt(5) != 0) {
                    m[1][c][r] = (byte) (1 + rnd.nextInt(4));
                }
            }
        }
        if (specials) {
            // cols is at least 5, so cols / 2 is never a corner column and neither special lands
            // on a hole. They replace any block drawn there.
            m[1][cols / 2][0] = 6;
            m[1][cols / 2][rows - 1] = 5;
        }
        l.map = m;
        l.data[10] = movesFor(m);
    }

    static void random(Level l, int cols, int rows, boolean specials, Random rnd) {
        // One layer only: the game places the blocks from the percentages below.
        byte[][][] m = grid(1, cols, rows);
        holes(m, rnd);
        l.map = m;
        // % empty, then of the rest % kind 1, 2, 3 (what is left is kind 4)
        l.data[0] = 15;
        l.data[1] = 25;
        l.data[2] = 25;
        l.data[3] = 25;
        l.data[5] = (short) (specials ? 1 : 0);
        l.data[6] = (short) (specials ? 2 : 0);
        l.data[7] = 50;
        // an average block needs 2.5 hits; chains return some
        l.data[10] = (short) (cols * rows * 85 / 100 * 5 / 3 + 5);
    }

    // ---------------------------------------------------------------- tables

    static void tables() throws IOException {
        // All 14 tables are set below; a null entry would fail when written.
        short[][][] t = new short[14][][];
        // 0: level data, one row of 13 per level id (LevelScene levelData)
        t[0] = new short[LEVELS.size()][];
        for (Level l : LEVELS) {
            // Ids run from 0 to LEVELS.size() - 1 without gaps, so every row is set.
            t[0][l.id] = l.data;
        }
        // 1: block hit sizes: widths, heights for kinds 1, 2, 3, 4, 15
        t[1] = new short[][] { { 12, 16, 20, 24, 26 }, { 12, 16, 20, 24, 26 } };
        // 2: shot speed (px/s); 9: combo threshold; 10: special cost, bomb cost (power units)
        t[2] = new short[][] { { 180 } };
        t[9] = new short[][] { { 3 } };
        t[10] = new short[][] { { 20, 30 } };
        // 3: building requirements (GameScreen.buildingRequirements), one row per shop building 0-7: a header
        //    pair {building, requirement count}, then one pair {item, count needed} per
        //    requirement. Building c becomes buyable when chapter c is completed, and the last
        //    level of chapter c gives item c - 1; 3 and 5 (the shop and the final chapter) after
        //    chapters 8 and 9, with their items 7 and 8. Each item serves one building (placed
        //    items are counted per item). Building 0 is never buyable (it has no unlock text,
        //    builtTexts[cursorIndex - 1]), so it has no requirements.
        t[3] = new short[][] { { 0, 0 }, { 1, 1, 0, 1 }, { 2, 1, 1, 1 }, { 3, 1, 7, 1 }, { 4, 1, 3, 1 },
                { 5, 1, 8, 1 }, { 6, 1, 5, 1 }, { 7, 2, 6, 1, 9, 1 } };
        // 4: world-map player box: offset x, offset y, width, height (from the player's centre)
        t[4] = new short[][] { { -10, -14, 20, 28 } };
        // 5: walking speed px/s
        t[5] = new short[][] { { 80 } };
        // 6: chapters: stage count, first level id
        t[6] = new short[CHAPTERS][];
        for (int c = 0; c < CHAPTERS; c++) {
            int first = 0;
            for (Level l : LEVELS) {
                if (l.chapter == c) {
                    first = l.id;
                    break;
                }
            }
            // Example: chapter 2 gives { 3, 10 }, its three stages starting at level 10. Every
            // chapter has levels, so the search always finds one; the 0 default matters only for
            // chapter 0, whose first id is 0.
            t[6][c] = new short[] { (short) STEPS[c].length, (short) first };
        }
        // 7: world map size
        t[7] = new short[][] { { 480, 480 } };
        // 8: the 11 locations on the world map: centre x, y, width, height
        t[8] = new short[][] { { 240, 240, 48, 48 }, { 90, 90, 48, 48 }, { 240, 80, 48, 48 },
                { 390, 90, 48, 48 }, { 70, 240, 48, 48 }, { 410, 240, 48, 48 }, { 90, 400, 48, 48 },
                { 390, 400, 48, 48 }, { 150, 170, 48, 48 }, { 330, 170, 48, 48 }, { 240, 400, 48, 48 } };
        // 11: steps per stage, one row per chapter
        t[11] = new short[CHAPTERS][];
        for (int c = 0; c < CHAPTERS; c++) {
            t[11][c] = new short[STEPS[c].length];
            for (int s = 0; s < STEPS[c].length; s++) {
                t[11][c][s] = (short) STEPS[c][s];
            }
        }
        // 12: fairy motion per slot: max move ms, speed = c1*c2 px/s, min move ms = c3*c4,
        //     min rest ms = c5*c6, max rest ms = c7*c8
        t[12] = new short[11][];
        for (int i = 0; i < 11; i++) {
            // Example: slot 1 moves at 3 x 10 = 30 px/s for 1000 to 3000 ms, and rests for 1000 to
            // 3000 ms. Slots 0, 3, 6 and 9 move at 24 px/s.
            t[12][i] = new short[] { 3000, 3, (short) (8 + i % 3 * 2), 10, 100, 10, 100, 30, 100 };
        }
        // 13: fairy formation around location 0: dx, dy, facing (2 left, 3 right)
        t[13] = new short[10][];
        for (int i = 0; i < 10; i++) {
            double a = Math.PI * 2 * i / 10;
            // An ellipse reaching 50 px to each side and 40 px up and down. i 0 gives (50, 0)
            // facing 2 (left), towards the centre.
            int dx = (int) Math.round(Math.cos(a) * 50), dy = (int) Math.round(Math.sin(a) * 40);
            t[13][i] = new short[] { (short) dx, (short) dy, (short) (dx < 0 ? 3 : 2) };
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // Layout: the table count, then for each table its row count, then for each row its length
        // and its values, all as big-endian shorts.
        dos.writeShort(t.length);
        for (short[][] table : t) {
            dos.writeShort(table.length);
            for (short[] row : table) {
                dos.writeShort(row.length);
                for (short v : row) {
                    dos.writeShort(v);
                }
            }
        }
        write("tables.dat", bytes.toByteArray());
    }

    static void maps() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // Layout: the level count as a short, then for each level its layers, columns and rows as
        // bytes, then its cells layer by layer and column by column.
        dos.writeShort(LEVELS.size());
        for (Level l : LEVELS) {
            byte[][][] m = l.map;
            dos.writeByte(m.length);
            dos.writeByte(m[0].length);
            dos.writeByte(m[0][0].length);
            for (byte[][] layer : m) {
                for (byte[] col : layer) {
                    // A column is written whole, so the rows of one column are consecutive.
                    dos.write(col);
                }
            }
        }
        write("maps.dat", bytes.toByteArray());
    }

    // ---------------------------------------------------------------- texts

    static String[][] dialog(int id) {
        String[] en, es;
        switch (id) {
        case 17: en = new String[] { "Press FIRE to hit the marked block. A hit makes it grow." };
            es = new String[] { "Pulsa FIRE para golpear el bloque marcado. Un golpe lo hace crecer." }; break;
        case 18: en = new String[] { "A block of size four bursts when you hit it. Hit it again." };
            es = new String[] { "Un bloque de tamaño cuatro estalla al golpearlo. Golpéalo otra vez." }; break;
        case 19: en = new String[] { "A burst sends four shots. Clear every block to finish the level." };
            es = new String[] { "Al estallar lanza cuatro disparos. Quita todos los bloques para acabar." }; break;
        case 20: en = new String[] { "Hit the marked block once." };
            es = new String[] { "Golpea una vez el bloque marcado." }; break;
        case 21: en = new String[] { "Now hit this block. Its shots make other blocks grow." };
            es = new String[] { "Ahora golpea este bloque. Sus disparos hacen crecer a otros." }; break;
        case 22: en = new String[] { "Chains of bursts give you extra moves." };
            es = new String[] { "Las cadenas de estallidos dan movimientos extra." }; break;
        case 23: en = new String[] { "Specials stop shots. Press # to remove one with power." };
            es = new String[] { "Los especiales paran los disparos. Pulsa # para quitar uno con energía." }; break;
        case 24: en = new String[] { "You need more power for this." };
            es = new String[] { "Necesitas más energía para esto." }; break;
        case 44: en = new String[] { "The level is not cleared." };
            es = new String[] { "El nivel no está superado." }; break;
        case 129: en = new String[] { "You have enough power. Press # to remove a special." };
            es = new String[] { "Tienes energía suficiente. Pulsa # para quitar un especial." }; break;
        default:
            en = new String[] { "Message " + id + ".", "Press FIRE to go on." };
            es = new String[] { "Mensaje " + id + ".", "Pulsa FIRE para seguir." };
        }
        String[][] r = { en, es };
        for (String[] lines : r) {
            for (int i = 0; i < lines.length; i++) {
                // 4-character prefix: speaker (2 digits), pose (2 digits)
                lines[i] = String.format("%02d%02d", (id + i) % 11, (id + i) % 3) + lines[i];
            }
        }
        return r;
    }

    /** the 11 dialog speakers: 0 the player, 1-10 the fairies */
    static String[] speakers(String player, String fairy) {
        String[] s = new String[11];
        s[0] = player;
        for (int i = 1; i < 11; i++) {
            // Fairies are numbered 1-10, e.g. "Fairy 3".
            s[i] = fairy + i;
        }
        return s;
    }

    static String[] seq(String prefix, int n) {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) {
            // Numbering starts at 1: seq("Item ", 16) gives "Item 1" to "Item 16".
            s[i] = prefix + (i + 1);
        }
        return s;
    }

    static String[] fmt(String format, int n) {
        String[] s = new String[n];
        for (int i = 0; i < n; i++) {
            s[i] = String.format(format, i + 1);
        }
        return s;
    }

    /** Texts 130-216 in the order GameScreen.loadMenuText reads them; {en, es} each. */
    static String[][][] menuTexts() {
        List<String[][]> m = new ArrayList<>();
        // The comment after each entry names the GameScreen field loadMenuText stores it in and
        // where that field is shown; "unused" fields are read but never drawn.
        Object[] spec = {
            "OK", "OK", // 130 okKeyLabel: left (confirm) soft key of many screens
            "Player", "Jugador", // 131 saveName (unused)
            "Exit", "Salir", // 132 quitLabel: right soft key of states 23/24; menu item -> exit prompt
            "Yes", "Sí", // 133 confirmLabel: left soft key of the yes/no prompts
            "No", "No", // 134 declineLabel: right soft key of the yes/no prompts
            "Back", "Atrás", // 135 backText: right (back) soft key of many screens
            "", "", // 136 (skipped; hint is dictionary 6)
            "Buy", "Comprar", // 137 buyLabel: left soft key of the shop (14)
            "OK", "OK", // 138 selectLabel: left soft key of states 9, 10, 999
            "Return", "Volver", // 139 returnLabel: right soft key of the shop (14), states 9, 10, 100
            "New game", "Nueva partida", // 140 caption2: play page (21) row 0, new game
            "Some time later...", "Algo más tarde...", // 141 extraLine: the ending's banner (Board stage 13)
            "Enable sound?", "¿Activar sonido?", // 142 soundQuestion: the sound question of state 3
            "Play", "Jugar", // 143 playLabel: main menu item -> state 21/22
            "Challenge", "Desafío", // 144 challengeLabel: main menu item -> state 99 (challenge)
            "Loading...", "Cargando...", // 145 loadingText (unused)
            "Next", "Siguiente", // 146 bodyKey (unused)
            "Help", "Ayuda", // 147 helpText (unused)
            seq("Location ", 11), seq("Lugar ", 11), // 148 locationNames: location names (getTextAt)
            "Error", "Error", // 149 errorText (unused)
            "About", "Acerca de", // 150 aboutTitle: title of the about page (7)
            new String[] { "Sound: on", "Sound: off" }, new String[] { "Sonido: sí", "Sonido: no" }, // 151 menuLabelsAlt
            "Resume", "Continuar", // 152 pauseResumeLabel: pause menu item 0
            new String[] { "Press FIRE to start." }, new String[] { "Pulsa FIRE para empezar." }, // 153 introLines: [0] is the title prompt (4)
            "Phone", "Teléfono", // 154 deviceName (unused)
            new String[] { "Fairies v", "" }, new String[] { "Fairies v", "" }, // 155 appTitleParts
            new String[] { "Level complete!", "Progress saved." },
            new String[] { "¡Nivel completado!", "Progreso guardado." }, // 156 hintItems: levelDoneLines, the level-complete page (13)
            "", "", // 157 (skipped)
            "Notice", "Aviso", // 158 notice (unused)
            "Enter your name", "Escribe tu nombre", // 159 codePrompt: nameEntryTitle, title of the name entry (102)
            "Name:", "Nombre:", // 160 codeLabel: nameLabel, the name entry label (102)
            new String[] { "New high score!" }, new String[] { "¡Nuevo récord!" }, // 161 dialogTexts: demoLines, the new-high-score notice (999)
            "Help", "Ayuda", // 162 helpLabel: main menu row to help (6), pause menu item 2
            "Shop", "Tienda", // 163 labelB (unused)
            seq("Item ", 16), seq("Objeto ", 16), // 164 itemNames: reward item names
            fmt("Building %d. Price: 25 coins.", 8), fmt("Edificio %d. Precio: 25 monedas.", 8), // 165 descriptions
            "Clear", "Borrar", // 166 cancelKey: clearLabel, right soft key of the name entry (102)
            new String[] { "Well done!", "All locations done.", "Thanks for playing.", "The end" },
            new String[] { "¡Bien hecho!", "Todos los lugares hechos.", "Gracias por jugar.", "Fin" }, // 167 optionNames: Board stages 18, 19, 20, 23
            "Game complete.", "Juego completado.", // 168 footerLabel: Board stage 356 box
            new String[] { "Credits", "Code and data", "Placeholder art" },
            new String[] { "Créditos", "Código y datos", "Gráficos provisionales" }, // 169 creditLines (unused)
            speakers("You", "Fairy "), speakers("Tú", "Hada "), // 170 bonusNames: speakerNames, the typewriter name plate by speaker 0-10
            "Quit the level?", "¿Salir del nivel?", // 171 armorNames: pause menu quit question
            "Buy", "Comprar", // 172 labelA (unused)
            // 173-179 builtTexts[0..6]: pages shown when building cursorIndex = 1..7 is finished
            built(2, true, 0), built(2, true, 1), // 173
            built(3, false, 0), built(3, false, 1), // 174
            built(4, false, 0), built(4, false, 1), // 175
            built(5, true, 0), built(5, true, 1), // 176
            built(6, true, 0), built(6, true, 1), // 177
            built(7, false, 0), built(7, false, 1), // 178
            built(8, true, 0), built(8, true, 1), // 179
            "Quit?", "¿Salir?", // 180 messageText: exit prompt (states 5, 23, 17, drawOverlay)
            "", "", // 181 (skipped; emblemText is dictionary 6)
            "Quit", "Salir", // 182 pauseQuitLabel: pause menu, last item
            "About", "Acerca de", // 183 aboutLabel: main menu row to the about page (7)
            fmt("You need 25 coins.", 8), fmt("Necesitas 25 monedas.", 8), // 184 needCoinsLines: shop, per building
            new String[] { "Level", "complete" }, new String[] { "Nivel", "completado" }, // 185 buttonLabels: levelLabels, location level map (9, 10, 11)
            "Paused", "Pausa", // 186 overlayText (unused)
            new String[] { "Code", "Art", "Music" }, new String[] { "Código", "Gráficos", "Música" }, // 187 creditRoles (unused)
            "Help", "Ayuda", // 188 heading: title of the help pages
            "Locked", "Bloqueado", // 189 emptyText: locked extras entry
            seq("Extra ", 4), seq("Extra ", 4), // 190 extrasNames: the 4 extras (state 18)
            "Options", "Opciones", // 191 pauseOptionsLabel: pause menu item 1
            "Clear every block before the moves or the time run out.",
            "Quita todos los bloques antes de que se acaben los movimientos o el tiempo.", // 192 helpLines3 (unused)
            new String[] { "A building costs", "coins. You have", ".", "Come back with more coins." },
            new String[] { "Un edificio cuesta", "monedas. Tienes", ".", "Vuelve con más monedas." }, // 193 helpText2: [0] 25 [1] coins[2], then [3]
            "Coins", "Monedas", // 194 coinText: coinsLabel, level intro (10)
            "Challenge", "Desafío", // 195 subtitleLine: resultTitle, title of the challenge round screen (101)
            "", "", // 196 (skipped)
            "Extras", "Extras", // 197 extrasLabel: main menu item -> state 18 (extras)
            new String[] { "Round score", "Total score" }, new String[] { "Ronda", "Total" }, // 198 resultLines: round/total score labels (101, 102)
            new String[] { "Hit blocks to make them grow.", "Bursts clear blocks." },
            new String[] { "Golpea bloques para que crezcan.", "Los estallidos los quitan." }, // 199 helpLines2 (unused)
            "World map", "Mapa", // 200 pauseMapLabel: pause menu item 3, to the world map
            new String[] { "Start a new game?", "The saved progress is lost." },
            new String[] { "¿Empezar una partida nueva?", "Se pierde el progreso guardado." }, // 201 buttons2: resetLines, the new-game question (21)
            "Locked", "Bloqueado", // 202 mapName: world map label of a locked location
            "", "", // 203 (skipped)
            new String[] { "Play", "High scores" }, new String[] { "Jugar", "Récords" }, // 204 choiceTexts: challenge menu rows (99); [1] high-score table title (100)
            "", "", // 205 (skipped)
            "Leave?", "¿Salir?", // 206 bodyText: leaveLines, the leave question of the level intro (10)
            "Continue", "Continuar", // 207 continueText: play page (21) row 1, continue
            "Retry", "Reintentar", // 208 retryText (unused)
            "Progress", "Progreso", // 209 progressLabel (unused)
            "Level", "Nivel", // 210 levelLabel (unused)
            "Press 5", "Pulsa 5", // 211 footerText (unused)
            "Play again", "Jugar otra vez", // 212 replayText: play page of a finished game (22)
            "Options", "Opciones", // 213 optionsLabel: main menu item -> state 8 (options)
            new String[] { "Part", " of " }, new String[] { "Parte", " de " }, // 214 choiceLabels: stageLabels, level intro (10)
            "The building needs:", "El edificio necesita:", // 215 shopTitle: above the cost row (15)
            "Your items:", "Tus objetos:", // 216 shopFooter: above the inventory row (15)
        };
        // Entries come in en, es pairs, so pair k is text 130 + k.
        for (int i = 0; i < spec.length; i += 2) {
            m.add(new String[][] { lines(spec[i]), lines(spec[i + 1]) });
        }
        // 87 pairs cover texts 130-216. An added or dropped entry would shift every later id, so
        // the count is checked. Empty entries only hold an id.
        if (m.size() != 87) {
            throw new IllegalStateException("menu texts: " + m.size());
        }
        return m.toArray(new String[0][][]);
    }

    /** The pages shown when building n is finished; four of them also unlock a skill. */
    static String[] built(int n, boolean skill, int lang) {
        String done = lang == 0 ? "Building " + n + " is finished." : "Edificio " + n + " terminado.";
        // One page per line; skill buildings get a second page.
        if (!skill) {
            return new String[] { done };
        }
        return new String[] { done, lang == 0 ? "A new skill is unlocked." : "Nueva habilidad desbloqueada." };
    }

    static String[] lines(Object o) {
        // Any other object must be a String[], or the cast throws.
        return o instanceof String ? new String[] { (String) o } : (String[]) o;
    }

    /**
     * Host strings (GameHost.getText / getString): 0 options menu language item, 1/2 soft keys of
     * the sound question, 3 options menu select key, 4 open key of the web link page, 5 (unused),
     * 6 play-time menu key and pause title (hint, emblemText), 7 slide notice (XMain), 8 main menu
     * web link item (extraMenuLabel), 9 previewLines (the exit prompt's demo page), 10 help pages (scrollText, '/' breaks
     * lines), 11 about page (pageText), 12-17 level texts (GameScreen clearText, timeUpText,
     * outOfMovesText, comboLabel, bonusLabel, scoreLabel), 18 trial time-left heading (state 23),
     * 19 trial expiry text (state 24, TextMetrics.infoText), 20 the question of the pause menu's
     * item 3, which goes to the world map (GameScreen restartLines).
     */
    static final String[][] DICTIONARY = {
        { "Language: English", "Yes", "No", "Select", "Open", "OK", "Menu",
          "Please close the slide to continue the game.", "Website", "This is a preview of the game.",
          "Controls/Arrows: move the cursor./FIRE: hit a block./ /Blocks/A hit makes a block grow./"
                  + "Size four bursts./ /Shots/A burst sends four shots./Shots grow other blocks./ /"
                  + "Moves/Each hit costs a move./Chains give moves back./ /Time/Clear the board in time./ /"
                  + "Specials/#: remove a special with power./ /Enemy/*: stop the enemy with power.",
          "Fairies/A block puzzle game./ /Art and music are placeholders.",
          "Level clear!", "Time is up!", "No moves left!", "Combo", "Bonus moves +", "Score",
          "Trial time left:", "The trial time is over.", "Go to the world map?" },
        { "Idioma: Español", "Sí", "No", "Elegir", "Abrir", "OK", "Menú",
          "Cierra la tapa para seguir jugando.", "Sitio web", "Esto es una vista previa.",
          "Controles/Flechas: mover el cursor./FIRE: golpear un bloque./ /Bloques/Un golpe hace crecer"
                  + " el bloque./El tamaño cuatro estalla./ /Disparos/Al estallar salen cuatro disparos./"
                  + "Hacen crecer otros bloques./ /Movimientos/Cada golpe cuesta uno./Las cadenas los"
                  + " devuelven./ /Tiempo/Limpia el tablero a tiempo./ /Especiales/#: quitar un especial"
                  + " con energía./ /Enemigo/*: parar al enemigo con energía.",
          "Fairies/Un juego de bloques./ /Gráficos y música provisionales.",
          "¡Nivel superado!", "¡Se acabó el tiempo!", "¡No quedan movimientos!", "Combo",
          "Movimientos extra +", "Puntos",
          "Tiempo de prueba restante:", "El tiempo de prueba ha terminado.", "¿Ir al mapa?" },
    };

    static void texts() throws IOException {
        String[][][] menu = menuTexts();
        for (int lang = 0; lang < LANGS.length; lang++) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bytes);
            // 217 texts, ids 0-216: ids 0-129 come from dialog and 130-216 from menuTexts.
            dos.writeShort(217);
            for (int id = 0; id < 217; id++) {
                // dialog(id) builds both languages each time; only this language is kept.
                String[] lines = id < 130 ? dialog(id)[lang] : menu[id - 130][lang];
                dos.writeShort(lines.length);
                for (String s : lines) {
                    // writeUTF limits each string to 65535 encoded bytes and throws above that.
                    dos.writeUTF(s);
                }
            }
            write("texts__" + LANGS[lang] + ".dat", bytes.toByteArray());

            bytes = new ByteArrayOutputStream();
            dos = new DataOutputStream(bytes);
            // Entries are looked up by index, so both languages must keep all 21 entries in the
            // same order.
            dos.writeShort(DICTIONARY[lang].length);
            for (String s : DICTIONARY[lang]) {
                dos.writeUTF(s);
            }
            // sprite text group 0: captions of the world-map locations
            dos.writeShort(11);
            for (int i = 0; i < 11; i++) {
                dos.writeUTF((lang == 0 ? "Area " : "Zona ") + (i + 1));
            }
            // The .txt name holds the same binary short and UTF data, not plain text.
            write("text__" + LANGS[lang] + ".txt", bytes.toByteArray());
        }
    }

    // ---------------------------------------------------------------- sprites

    /**
     * One animation: frames frames cut from distinct placeholder pictures (frame i shows picture
     * i % distinct), w x h, anchored at: C centre, T top-left, R top-right, N top-centre,
     * B bottom-centre, L bottom-left, Q bottom-right. Style F filled, O outline only, G grid.
     */
    static class Anim {
        /**
         * A caption of -1 means none.
         */
        int frames, distinct, w, h, rgb, caption = -1;
        char anchor, style;

        Anim(int frames, int distinct, int w, int h, char anchor, char style, int rgb) {
            this.frames = frames;
            // distinct is kept within 1..frames: a(6, 3, ...) shows pictures 0, 1, 2, 0, 1, 2.
            this.distinct = Math.max(1, Math.min(distinct, frames));
            this.w = w;
            this.h = h;
            this.anchor = anchor;
            this.style = style;
            this.rgb = rgb;
        }
    }

    static class Group {
        int bank;
        List<Anim> anims = new ArrayList<>();
    }

    static final List<List<Group>> LAYERS = new ArrayList<>();

    static Group group(int layer, int index, int bank) {
        // Missing layers and groups are filled with empty ones, so groups can be made in any
        // order. A second call for the same index keeps its animations and replaces the bank.
        while (LAYERS.size() <= layer) {
            LAYERS.add(new ArrayList<>());
        }
        List<Group> groups = LAYERS.get(layer);
        while (groups.size() <= index) {
            groups.add(new Group());
        }
        Group g = groups.get(index);
        g.bank = bank;
        return g;
    }

    static Anim a(int frames, int distinct, int w, int h, char anchor, char style, int rgb) {
        return new Anim(frames, distinct, w, h, anchor, style, rgb);
    }

    /** n animations alike except for a colour shift. */
    static void many(Group g, int n, int frames, int distinct, int w, int h, char anchor, char style, int rgb) {
        for (int i = 0; i < n; i++) {
            // Index 0 keeps the given colour; each later one is shifted further.
            g.anims.add(a(frames, distinct, w, h, anchor, style, shift(rgb, i)));
        }
    }

    static int shift(int rgb, int i) {
        float[] hsb = Color.RGBtoHSB(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255, null);
        // Each step turns the hue by 0.13 of a circle, wrapping past 1. The mask drops the alpha
        // that HSBtoRGB sets.
        return Color.HSBtoRGB((hsb[0] + i * 0.13f) % 1f, hsb[1], hsb[2]) & 0xFFFFFF;
    }

    static void sprites() throws IOException {
        group(0, 0, 0); // layer 0 is not used
        // layer 1: LevelScene
        int[][] themes = { { 0, 17, 18 }, { 13, 20, 21 }, { 15, 5, 6 }, { 17, 8, 9 },
                { 19, 11, 12 }, { 21, 14, 15 } }; // block set, its bank, the shot set's bank
        // Each theme fills block group t[0] and shot group t[0] + 1, hence the pairs 0/1, 13/14,
        // and so on up to 21/22.
        for (int[] t : themes) {
            Group g = group(1, t[0], t[1]);
            int edge = shift(0x3060C0, t[0]);
            // The order of the adds gives the animation index the game uses; inserting one here
            // shifts every later index.
            g.anims.add(a(1, 1, 4, 4, 'C', 'F', 0x808080)); // 0 empty
            int[] size = { 0, 12, 16, 20, 24 };
            int[] colour = { 0, 0x40C040, 0xE0E040, 0xF09030, 0xE04040 };
            for (int k = 1; k <= 4; k++) {
                g.anims.add(a(1, 1, size[k], size[k], 'C', 'F', colour[k])); // 1-4 idle
            }
            for (int k = 1; k <= 4; k++) {
                g.anims.add(a(4, 2, size[k] + 4, size[k] + 4, 'C', 'F', brighter(colour[k]))); // 5-8
            }
            for (int k = 2; k <= 4; k++) {
                g.anims.add(a(4, 4, size[k], size[k], 'C', 'F', colour[k])); // 9-11 grow
            }
            g.anims.add(a(6, 3, 26, 26, 'C', 'O', 0xFFFFFF)); // 12 break
            g.anims.add(a(1, 1, 14, 14, 'C', 'F', 0x7080A0)); // 13
            g.anims.add(a(1, 1, 20, 20, 'C', 'F', 0x506080)); // 14
            g.anims.add(a(1, 1, 26, 26, 'C', 'F', 0x303850)); // 15
            g.anims.add(a(4, 4, 20, 20, 'C', 'F', 0x506080)); // 16 grow to 14
            g.anims.add(a(4, 4, 26, 26, 'C', 'F', 0x303850)); // 17 grow to 15
            for (int k = 0; k < 3; k++) {
                g.anims.add(a(6, 3, 26, 26, 'C', 'O', 0xC0C0FF)); // 18-20 break of 13-15
            }
            g.anims.add(a(6, 3, 6, 6, 'C', 'F', 0xFFFFFF)); // 21, 22 particles
            g.anims.add(a(6, 3, 6, 6, 'C', 'F', edge));
            Group s = group(1, t[0] + 1, t[2]);
            many(s, 4, 2, 2, 8, 8, 'C', 'F', 0xFFFF80); // 0-3 flying up, down, left, right
            many(s, 4, 4, 4, 12, 12, 'C', 'O', 0xFFFF80); // 4-7 stop
        }
        many(group(1, 2, 23), 16, 1, 1, 160, 140, 'C', 'F', 0x203050); // 2 centrepiece
        // The even indices shrink to 140 x 120 before the sheets are laid out below, so the layout
        // uses the final sizes.
        for (int i = 0; i < 16; i += 2) {
            Anim inner = LAYERS.get(1).get(2).anims.get(i);
            inner.w = 140;
            inner.h = 120;
            inner.rgb = brighter(inner.rgb);
        }
        Group cursor = group(1, 3, 24);
        cursor.anims.add(a(2, 2, 32, 32, 'C', 'O', 0xFFFFFF));
        cursor.anims.add(a(4, 4, 32, 32, 'C', 'O', 0xFFFF00));
        many(group(1, 4, 25), 16, 1, 1, 6, 6, 'C', 'F', 0xA0A0C0); // 4 grid corners
        Group special = group(1, 8, 26);
        many(special, 2, 1, 1, 4, 4, 'C', 'F', 0xFFFFFF);
        special.anims.add(a(6, 3, 34, 34, 'C', 'O', 0x00FFFF)); // 8/2 special-use cursor
        Group fx = group(1, 11, 27);
        fx.anims.add(a(6, 3, 16, 16, 'C', 'O', 0xFFFF00)); // 11/0 spark, popup
        fx.anims.add(a(6, 3, 24, 24, 'C', 'O', 0xFF00FF)); // 11/1 enemy drop
        many(group(1, 12, 28), 5, 4, 2, 28, 22, 'C', 'F', 0x8040A0); // enemy type 0
        many(group(1, 25, 29), 5, 4, 2, 28, 22, 'C', 'F', 0xA04060); // enemy type 1
        LAYERS.get(1).get(25).anims.add(a(6, 3, 20, 20, 'C', 'O', 0xFFFFFF)); // 25/5 stun
        // 16 and 12 corner pieces, anchored at the four corners in turn.
        corners(group(1, 26, 30), 16);
        corners(group(1, 27, 47), 12);

        // layer 2: Board (world map), Avatar, fairies
        group(2, 0, 71).anims.add(a(1, 1, 480, 480, 'T', 'G', 0x2E6B2E)); // map
        Group player = group(2, 1, 72);
        many(player, 2, 2, 2, 24, 32, 'C', 'F', 0x3050E0); // idle left, right
        many(player, 2, 4, 4, 24, 32, 'C', 'F', 0x3050E0); // walk left, right
        Group loc = group(2, 2, 73);
        many(loc, 11, 1, 1, 48, 48, 'C', 'F', 0x707070);
        for (int i = 0; i < 11; i++) {
            // Index i into text group 0, which texts() writes.
            loc.anims.get(i).caption = i; // text group 0, entry i
        }
        many(group(2, 3, 49), 11, 1, 1, 52, 52, 'C', 'O', 0xFFFF40); // highlight
        group(2, 4, 50).anims.add(a(4, 4, 16, 16, 'C', 'F', 0xFF9000)); // marker
        Group decor = group(2, 5, 51);
        decor.anims.add(a(8, 4, 10, 10, 'C', 'O', 0xFFFFFF));
        many(decor, 4, 4, 4, 8, 8, 'C', 'F', 0xC0F0FF);
        Group ending = group(2, 6, 52);
        ending.anims.add(a(30, 3, 120, 80, 'C', 'F', 0x6040A0)); // the animation
        ending.anims.add(a(1, 1, 120, 80, 'C', 'F', 0x6040A0)); // slide in
        ending.anims.add(a(1, 1, 120, 80, 'C', 'F', 0x6040A0)); // slide out
        ending.anims.add(a(1, 1, 64, 64, 'C', 'F', 0xE0C040)); // emblem
        for (int i = 7; i <= 15; i++) {
            // The fairies 7-15 use banks 76 to 84.
            many(group(2, i, 69 + i), 2, 2, 2, 16, 16, 'C', 'F', shift(0xFF60C0, i)); // fairies
        }

        // layer 3: GameScreen
        group(3, 0, 0);
        many(group(3, 1, 56), 8, 1, 1, 16, 16, 'C', 'F', 0x8060C0); // border pieces
        many(group(3, 2, 1), 2, 1, 1, 60, 20, 'C', 'F', 0x503070); // soft keys
        Group panels = group(3, 3, 2);
        panels.anims.add(a(1, 1, 170, 120, 'C', 'O', 0xC0A0FF)); // menu frame
        panels.anims.add(a(1, 1, 236, 70, 'B', 'F', 0x3A004D)); // text box
        panels.anims.add(a(1, 1, 100, 40, 'C', 'F', 0x3A004D));
        panels.anims.add(a(1, 1, 200, 138, 'C', 'O', 0xC0A0FF)); // 200 x 138 frame
        Group arrows = group(3, 4, 3);
        arrows.anims.add(a(1, 1, 12, 8, 'C', 'F', 0xFFFFFF)); // up
        arrows.anims.add(a(1, 1, 12, 8, 'C', 'F', 0xFFFFFF)); // down
        arrows.anims.add(a(1, 1, 8, 12, 'C', 'F', 0xFFFFFF)); // left
        arrows.anims.add(a(1, 1, 8, 12, 'C', 'F', 0xFFFFFF)); // right
        arrows.anims.add(a(4, 4, 8, 8, 'C', 'F', 0xFFFF80)); // typing
        arrows.anims.add(a(4, 4, 8, 8, 'C', 'F', 0x80FF80)); // done
        many(group(3, 5, 61), 2, 4, 4, 8, 8, 'C', 'F', 0xFFE040); // list cursor
        many(group(3, 6, 62), 5, 4, 4, 8, 8, 'C', 'O', 0xFFFFA0); // sparkles
        many(group(3, 7, 63), 16, 1, 1, 24, 24, 'T', 'F', 0x4080C0); // icons
        Group overlay = group(3, 8, 64);
        overlay.anims.add(a(1, 1, 24, 24, 'T', 'O', 0xFFFF00));
        overlay.anims.add(a(1, 1, 28, 14, 'T', 'F', 0x202040));
        overlay.anims.add(a(1, 1, 32, 32, 'C', 'O', 0xFFFF00));
        for (int i = 9; i <= 12; i++) {
            // The portrait groups 9-12 use banks 65-68.
            many(group(3, i, 56 + i), 11, 4, 2, 48, 64, 'B', 'F', shift(0xC08060, i)); // portraits
        }
        many(group(3, 13, 57), 8, 4, 2, 30, 30, 'C', 'F', 0x60A060);
        many(group(3, 14, 58), 16, 1, 1, 28, 28, 'C', 'F', 0xC06040); // item icons
        Group shop = group(3, 15, 59);
        shop.anims.add(a(1, 1, 80, 60, 'T', 'F', 0x604020));
        shop.anims.add(a(1, 1, 120, 40, 'N', 'F', 0x805030));
        shop.anims.add(a(1, 1, 80, 60, 'R', 'F', 0x604020));
        shop.anims.add(a(1, 1, 160, 100, 'C', 'F', 0x503018));
        shop.anims.add(a(1, 1, 200, 40, 'C', 'F', 0x805030));
        Group build = group(3, 16, 60);
        many(build, 8, 1, 1, 40, 40, 'C', 'F', 0xA08040); // buildings
        many(build, 8, 1, 1, 44, 44, 'C', 'O', 0xFFFF00); // selection
        many(group(3, 17, 45), 16, 1, 1, 28, 28, 'C', 'F', 0x404040); // locked
        group(3, 18, 0);
        Group plates = group(3, 19, 55);
        plates.anims.add(a(1, 1, 180, 28, 'C', 'F', 0x3A004D));
        plates.anims.add(a(1, 1, 70, 16, 'C', 'F', 0x3A004D));
        many(group(3, 20, 44), 16, 1, 1, 10, 10, 'C', 'F', 0xFF8080); // markers
        Group loading = group(3, 21, 69);
        loading.anims.add(a(1, 1, 48, 48, 'C', 'O', 0xFFFFFF));
        loading.anims.add(a(7, 4, 8, 8, 'C', 'O', 0xFFFFA0));
        group(3, 22, 97).anims.add(a(30, 3, 120, 60, 'C', 'F', 0x4060C0)); // logo

        // Indexed by bank, so every bank must be below BANKS (106).
        boolean[] used = new boolean[BANKS];
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        // Layout: the layer count as a byte. Then each layer has its group count, and each group
        // its bank and animation count. Each animation follows with its frame count, then seven
        // shorts per frame: x, y, w, h, the two anchor offsets and the caption.
        dos.writeByte(LAYERS.size());
        for (List<Group> groups : LAYERS) {
            dos.writeShort(groups.size());
            for (Group g : groups) {
                dos.writeShort(g.bank);
                dos.writeShort(g.anims.size());
                // A group with no animations gets no picture and skips the check, so several such
                // groups can name bank 0.
                if (g.anims.isEmpty()) {
                    continue;
                }
                if (used[g.bank]) {
                    // Each used bank is one picture file, which a second group would overwrite.
                    throw new IllegalStateException("bank used twice: " + g.bank);
                }
                used[g.bank] = true;
                int width = 0, height = 0;
                for (Anim an : g.anims) {
                    // The sheet is as wide as its widest row and as tall as all rows together: the
                    // cursor group gives 128 x 64.
                    width = Math.max(width, an.w * an.distinct);
                    height += an.h;
                }
                BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
                Graphics2D gr = img.createGraphics();
                int y = 0;
                for (Anim an : g.anims) {
                    for (int d = 0; d < an.distinct; d++) {
                        paint(gr, d * an.w, y, an, d);
                    }
                    dos.writeShort(an.frames);
                    for (int f = 0; f < an.frames; f++) {
                        // Frame f points at picture f % distinct in its row.
                        int d = f % an.distinct;
                        int[] off = anchor(an);
                        dos.writeShort(d * an.w);
                        dos.writeShort(y);
                        dos.writeShort(an.w);
                        dos.writeShort(an.h);
                        dos.writeShort(off[0]);
                        dos.writeShort(off[1]);
                        dos.writeShort(an.caption);
                    }
                    // The next animation's row starts below this one.
                    y += an.h;
                }
                gr.dispose();
                png("i" + g.bank + ".png", img);
            }
        }
        write("sprites.dat", bytes.toByteArray());
        // banks no sprite uses (queued by the loading code all the same): an empty picture
        for (int b = 0; b < BANKS; b++) {
            if (!used[b]) {
                // A 1 x 1 transparent picture.
                png("i" + b + ".png", new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB));
            }
        }
    }

    static void corners(Group g, int n) {
        char[] anchors = { 'T', 'R', 'L', 'Q' };
        for (int i = 0; i < n; i++) {
            // Anchors cycle top-left, top-right, bottom-left, bottom-right. The colour changes
            // every four, so 16 pieces make four colour sets.
            g.anims.add(a(1, 1, 24, 24, anchors[i % 4], 'F', shift(0x5070B0, i / 4)));
        }
    }

    static int brighter(int rgb) {
        return new Color(rgb).brighter().getRGB() & 0xFFFFFF;
    }

    static int[] anchor(Anim an) {
        switch (an.anchor) {
        case 'T': return new int[] { 0, 0 };
        // The offsets are added to the draw point: 'R' on a 24-wide sprite gives (-24, 0), making
        // the point its top-right corner.
        case 'R': return new int[] { -an.w, 0 };
        case 'N': return new int[] { -an.w / 2, 0 };
        case 'B': return new int[] { -an.w / 2, -an.h };
        case 'L': return new int[] { 0, -an.h };
        case 'Q': return new int[] { -an.w, -an.h };
        // 'C' and any other letter centre the sprite. Odd sizes round towards zero, e.g. a width
        // of 7 gives -3.
        default: return new int[] { -an.w / 2, -an.h / 2 };
        }
    }

    /** A placeholder picture: a box (filled, outline or grid) with a dot that moves per frame. */
    static void paint(Graphics2D g, int x, int y, Anim an, int d) {
        Color c = new Color(an.rgb);
        if (an.style == 'O') {
            g.setColor(c);
            g.setStroke(new BasicStroke(2));
            // The 2 px stroke is inset 1 px so it stays inside its own cell of the sheet.
            g.drawRect(x + 1, y + 1, an.w - 2, an.h - 2);
        } else {
            g.setColor(c);
            g.fillRect(x, y, an.w, an.h);
            // Grid lines fall every 40 px, so the 480 px map gets 12 each way.
            if (an.style == 'G') {
                g.setColor(c.brighter());
                for (int i = 0; i < an.w; i += 40) {
                    g.drawLine(x + i, y, x + i, y + an.h - 1);
                }
                for (int i = 0; i < an.h; i += 40) {
                    g.drawLine(x, y + i, x + an.w - 1, y + i);
                }
            }
            // Boxes of 4 px or less get no dark edge.
            if (an.w > 4 && an.h > 4) {
                g.setColor(c.darker().darker());
                g.drawRect(x, y, an.w - 1, an.h - 1);
            }
        }
        // The dot moves from x 2 to w - 4 across the pictures: w 26 with 3 pictures puts it at 2,
        // 12 and 22. distinct > 1 also keeps the division below from dividing by zero.
        if (an.distinct > 1 && an.w >= 6 && an.h >= 6) {
            g.setColor(Color.WHITE);
            int dx = 2 + (an.w - 6) * d / (an.distinct - 1);
            g.fillRect(x + dx, y + 2, 2, 2);
        }
    }

    // ---------------------------------------------------------------- pictures and music

    static void pictures() throws IOException {
        png("enorbus.png", picture(120, 60, 0x2040A0, "SPLASH"));
        png("splash.png", picture(220, 150, 0x306030, "TITLE ART"));
        png("logo001.png", picture(120, 60, 0xA03030, "LOGO"));
        png("title__en", picture(200, 70, 0x5030A0, "Fairies"));
        png("title__es", picture(200, 70, 0x5030A0, "Fairies"));
        png("loading__en", picture(120, 30, 0x202020, "Loading..."));
        png("loading__es", picture(120, 30, 0x202020, "Cargando..."));
        png("lang__en.png", picture(120, 20, 0x203060, "English"));
        png("lang__es.png", picture(120, 20, 0x203060, "Espanol"));
        png("panel.png", picture(240, 40, 0x303050, ""));
    }

    static BufferedImage picture(int w, int h, int rgb, String label) {
        // Opaque RGB, unlike the sprite sheets, which need transparency.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.drawRect(0, 0, w - 1, h - 1);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
        int tw = g.getFontMetrics().stringWidth(label);
        // Centred across the picture; a baseline at h / 2 + 5 roughly centres a 14-point line.
        g.drawString(label, (w - tw) / 2, h / 2 + 5);
        g.dispose();
        return img;
    }

    /** MusicPlayer plays "/m" + id + ".mid": ids 0-9, each one silent 4/4 bar at 120 bpm. */
    static void music() throws IOException {
        // Delta 0x83 0x00 is 3 x 128 = 384 ticks, four quarters at 96 per quarter. At 500000 us
        // per quarter that is 120 bpm, so the bar lasts 2 s.
        byte[] track = { 0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, // tempo 500000 us
                0, (byte) 0xC0, 0, // program 0
                (byte) 0x83, 0, (byte) 0xFF, 0x2F, 0 }; // end of track after 384 ticks
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bytes);
        dos.writeBytes("MThd");
        dos.writeInt(6);
        // Format 0, one track, 96 ticks per quarter note.
        dos.writeShort(0);
        dos.writeShort(1);
        dos.writeShort(96);
        dos.writeBytes("MTrk");
        // The chunk length must equal the number of track bytes, so it is taken from the array.
        dos.writeInt(track.length);
        dos.write(track);
        for (int id = 0; id <= 9; id++) {
            // All ten ids get the same silent bar.
            write("m" + id + ".mid", bytes.toByteArray());
        }
    }

    static void png(String name, BufferedImage img) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Encoded in memory first, then written through write().
        ImageIO.write(img, "png", bytes);
        write(name, bytes.toByteArray());
    }

    static void write(String name, byte[] data) throws IOException {
        // An existing file is replaced. try-with-resources closes the stream even when the write
        // fails.
        try (FileOutputStream fos = new FileOutputStream(new File(out, name))) {
            fos.write(data);
        }
    }
}
