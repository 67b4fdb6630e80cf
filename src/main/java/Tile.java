/**
 * One entry of a level's second map layer: the block kind a cell starts with (1-4 block sizes,
 * 5 and 6 the two specials). LevelScene reads type.
 */
public final class Tile {
    public int type;

    /**
     * The kind is stored as given, with no range check here.
     */
    public Tile(int type) {
        this.type = type;
    }
}
