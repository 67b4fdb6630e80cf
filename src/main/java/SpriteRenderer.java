import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The single sprite renderer (GameHost.spriteRenderer, renderer and sprites are this instance).
 *
 * A sprite layer holds groups, a group holds animations, an animation holds frames. The layer is
 * the caller's: 1 LevelScene, 2 Board (also Avatar and the fairies, which draw through their
 * board), 3 GameScreen. The owner names the group and the animation in its fields: LevelScene
 * spriteSet/spriteAnim, Board and Avatar animGroup/animIndex, GameScreen animGroup/animIndex.
 *
 * The definitions are read once from /sprites.dat (written by tools/GenData.java):
 * byte layers; per layer: short groups; per group: short bank (the image bank the frames are cut
 * from, loaded through GameHost.resources), short anims; per anim: short frames; per frame:
 * short sx, sy, w, h (the region of the bank image), dx, dy (where its top-left corner goes,
 * relative to the point drawn at) and caption (-1, or group << 8 | index into texts: a string
 * drawn centred on the frame).
 */
public final class SpriteRenderer {
    private static SpriteRenderer instance;

    /** The sprite text groups, filled per language by XMain.loadTexts. */
    public String[][] texts = new String[1][];

    private short[][] banks;
    private short[][][][][] frames;

    public static SpriteRenderer getInstance() {
        if (instance == null) {
            instance = new SpriteRenderer();
        }
        return instance;
    }

    private SpriteRenderer() {
    }

    /**
     * Draws frame number frame of the owner's current animation at x, y. A frame number past the
     * end wraps round.
     */
    public void draw(Graphics g, int layer, Object owner, int frame, int x, int y) {
        short[][] anim = animation(layer, owner);
        if (anim == null) {
            return;
        }
        // Negative frame numbers clamp to 0. With 3 frames, frame 7 draws frame 1.
        if (frame < 0) {
            frame = 0;
        }
        short[] f = anim[frame % anim.length];
        // group(owner) was already range-checked by animation(), so this index is within
        // banks[layer].
        Image image = GameHost.resources.getImage(banks[layer][group(owner)]);
        if (image != null) {
            g.drawRegion(image, f[0], f[1], f[2], f[3], 0, x + f[4], y + f[5], Graphics.TOP | Graphics.LEFT);
        }
        if (f[6] >= 0) {
            // The high byte selects the group and the low byte the string: 0x0203 is group 2,
            // string 3.
            String[] group = texts[f[6] >> 8];
            if (group != null && (f[6] & 255) < group.length) {
                String s = group[f[6] & 255];
                // The caller's font and colour are put back afterwards, so a caption leaves the
                // Graphics as it found it.
                Font oldFont = g.getFont();
                int oldColor = g.getColor();
                Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                g.setFont(font);
                g.setColor(0xFFFFFF);
                // The caption is centred on the frame's region. A frame 20 high with a 12-pixel
                // font puts the text 4 pixels below the frame top.
                g.drawString(s, x + f[4] + f[2] / 2, y + f[5] + (f[3] - font.getHeight()) / 2,
                        Graphics.TOP | Graphics.HCENTER);
                g.setFont(oldFont);
                g.setColor(oldColor);
            }
        }
    }

    public void drawFrame(Graphics g, int layer, Object owner, int frame, int x, int y) {
        draw(g, layer, owner, frame, x, y);
    }

    /** The number of frames of the owner's current animation; 1 for one that is not defined. */
    public int frameCount(int layer, Object owner) {
        short[][] anim = animation(layer, owner);
        return anim == null ? 1 : anim.length;
    }

    private static int group(Object owner) {
        if (owner instanceof LevelScene) {
            return ((LevelScene) owner).spriteSet;
        }
        if (owner instanceof Board) {
            return ((Board) owner).animGroup;
        }
        if (owner instanceof Avatar) {
            return ((Avatar) owner).animGroup;
        }
        if (owner instanceof GameScreen) {
            // GameScreen.setSprite(group, anim) writes these two
            return ((GameScreen) owner).animGroup;
        }
        // An owner of any other type gets -1, so nothing is drawn and frameCount reports 1.
        return -1;
    }

    private static int anim(Object owner) {
        if (owner instanceof LevelScene) {
            return ((LevelScene) owner).spriteAnim;
        }
        if (owner instanceof Board) {
            return ((Board) owner).animIndex;
        }
        if (owner instanceof Avatar) {
            return ((Avatar) owner).animIndex;
        }
        if (owner instanceof GameScreen) {
            return ((GameScreen) owner).animIndex;
        }
        return -1;
    }

    private short[][] animation(int layer, Object owner) {
        // The definitions are loaded on the first draw or frameCount, then kept for the rest of
        // the run.
        if (frames == null) {
            load();
        }
        if (layer < 0 || layer >= frames.length) {
            return null;
        }
        int group = group(owner);
        int anim = anim(owner);
        if (group < 0 || group >= frames[layer].length || anim < 0 || anim >= frames[layer][group].length) {
            return null;
        }
        short[][] a = frames[layer][group][anim];
        // An empty animation counts as undefined, so draw never takes frame % 0.
        return a.length == 0 ? null : a;
    }

    private void load() {
        DataInputStream dis = null;
        try {
            // If the file is absent the stream wraps null, so the first read throws and is handled
            // below.
            dis = new DataInputStream(getClass().getResourceAsStream("/sprites.dat"));
            int layers = dis.readByte();
            banks = new short[layers][];
            frames = new short[layers][][][][];
            for (int l = 0; l < layers; l++) {
                int groups = dis.readShort();
                banks[l] = new short[groups];
                frames[l] = new short[groups][][][];
                for (int gr = 0; gr < groups; gr++) {
                    banks[l][gr] = dis.readShort();
                    frames[l][gr] = new short[dis.readShort()][][];
                    for (int a = 0; a < frames[l][gr].length; a++) {
                        // Each frame holds seven shorts in file order: sx, sy, w, h, dx, dy,
                        // caption.
                        frames[l][gr][a] = new short[dis.readShort()][7];
                        for (int f = 0; f < frames[l][gr][a].length; f++) {
                            for (int k = 0; k < 7; k++) {
                                frames[l][gr][a][f][k] = dis.readShort();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            XMain.addDebugInfo(e);
            // a broken definition file draws nothing rather than half a set
            frames = new short[0][][][][];
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
