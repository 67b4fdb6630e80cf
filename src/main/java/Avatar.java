import javax.microedition.lcdui.Graphics;

/**
 * The player's character on the location's level map. It is drawn from sprite layer 2, group 1
 * (the map walker: anim 0/1 standing left/right, 2/3 walking left/right), like Board's player.
 */
public final class Avatar {
    /** Sprite group and animation read by the sprite renderer. */
    public int animGroup;
    public int animIndex;
    /** Gives the current animation frame: currentFrame(layer, owner). */
    public GameHost animator;
    /** Added to both coordinates so the sprite's anchor sits on the map node. */
    public int anchorOffset;
    /** Set when the shop's item 7 is bought: the avatar then shows the marker badge. */
    public boolean hasUpgrade;

    public Avatar(GameHost animator) {
        this.animator = animator;
        // Starts on the standing-right walker animation, so the sprite renderer has a valid group
        // and animation before the first draw.
        setAnimation(1, 1);
    }

    public void setAnimation(int group, int anim) {
        animGroup = group;
        animIndex = anim;
    }

    /** Draws the avatar standing, facing right, at (x, y). */
    public void draw(Graphics g, int x, int y) {
        // Any animation set from outside is replaced here, so the avatar is always drawn standing
        // right.
        setAnimation(1, 1);
        GameHost.spriteRenderer.draw(g, 2, this, animator.currentFrame(2, this), x + anchorOffset, y + anchorOffset);
        if (hasUpgrade) {
            // The badge is group 4, anim 0, drawn over the avatar at the same point. Group 1, anim
            // 1 is restored so that the next currentFrame reads the walker again.
            setAnimation(4, 0);
            GameHost.spriteRenderer.draw(g, 2, this, animator.currentFrame(2, this), x + anchorOffset, y + anchorOffset);
            setAnimation(1, 1);
        }
    }
}
