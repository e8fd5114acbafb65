package tv.ralnenix.client;

final class LivePanelState {
    boolean categories;
    int categoryPosition;
    void openCategories() { categories=true; }
    /**
     * Returns whether the back press closed the category list.
     */
    boolean back() { if(!categories)return false; categories=false; return true; }
    void channels() { categories=false; }
    /** Row height scaled with the font, never below 48 dp. */
    static int rowHeight(float dpFontScale) { return Math.max(48,(int)Math.ceil(40f*dpFontScale+8f)); }
    /** Picker width, capped at 480 dp and kept 32 dp inside the available width. */
    static int pickerWidth(float availableDp) { return Math.max(0,Math.min(480,(int)availableDp-32)); }
    /**
     * Capped at 560 dp, kept 48 dp inside the available height and never negative.
     */
    static int pickerHeight(float availableDp) { return Math.max(0,Math.min(560,(int)availableDp-48)); }
}
