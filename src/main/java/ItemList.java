/**
 * A vertical menu list: its rows (text and enabled flag), the selected row and the first visible
 * row. GameScreen moves the cursor over enabled rows, scrolls and draws the rows from these
 * fields.
 */
public final class ItemList {
    /** Screen y of the first visible row. */
    public int y;
    /** Height of one row in pixels. */
    public int rowHeight;
    /** How many rows fit in the list's height. */
    public int visibleRows;
    /**
     * 0: rows are drawn in the graphics colours color and selectedColor; otherwise color and
     * selectedColor are the TextMetrics font ids of the plain and the selected row.
     */
    public int style;
    public int color;
    public int selectedColor;
    /** Number of rows added. */
    public int count;
    /** Row texts. */
    public String[] items;
    /** Whether each row can be selected and is shown. */
    public boolean[] itemEnabled;
    /** The selected row. */
    public int selected;
    /** The first visible row. */
    public int top;

    /**
     * A list at screen y whose rows are rowHeight apart and fill at most height pixels, drawn
     * with the given style and colours (or font ids), with room for capacity rows.
     */
    public ItemList(int y, int height, int rowHeight, int style, int color, int selectedColor, int capacity) {
        this.y = y;
        this.rowHeight = rowHeight;
        // Rows that only partly fit are not counted: height 100 and rowHeight 24 give 4. A
        // rowHeight of 0 or less gives 1 row.
        this.visibleRows = rowHeight > 0 ? height / rowHeight : 1;
        if (this.visibleRows < 1) {
            this.visibleRows = 1;
        }
        this.style = style;
        this.color = color;
        this.selectedColor = selectedColor;
        // At least one slot, so that addItem's doubling (count * 2) never makes a zero-length
        // array.
        if (capacity < 1) {
            capacity = 1;
        }
        items = new String[capacity];
        itemEnabled = new boolean[capacity];
    }

    /** Appends a row. */
    public void addItem(String text, boolean enabled) {
        // When the arrays are full they double in size. A capacity of 3 grows to 6 when the fourth
        // row is added.
        if (count == items.length) {
            String[] newItems = new String[count * 2];
            boolean[] newEnabled = new boolean[count * 2];
            System.arraycopy(items, 0, newItems, 0, count);
            System.arraycopy(itemEnabled, 0, newEnabled, 0, count);
            items = newItems;
            itemEnabled = newEnabled;
        }
        items[count] = text;
        itemEnabled[count] = enabled;
        count++;
    }

    /** The selected row. */
    public int getSelected() {
        return selected;
    }

    /** GameScreen.4's name for getSelected(). */
    public int current() {
        return selected;
    }

    /**
     * The selected row's place among the drawn rows, counted from top: disabled rows are not
     * drawn, so only enabled rows between top and the selection count.
     */
    public int getCursorRow() {
        // The count starts at top, not at 0. Each enabled row from top up to, but not including,
        // the selection adds one. With top 2, selected 5 and row 3 disabled, the result is 4.
        int row = top;
        for (int i = top; i < selected && i < count; i++) {
            if (itemEnabled[i]) {
                row++;
            }
        }
        return row;
    }
}
