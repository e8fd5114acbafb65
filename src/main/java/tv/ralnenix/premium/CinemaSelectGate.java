/*
 * Confirms a select gesture only when press and release match: press records the panel, row,
 * position and generation, and release checks them against the current selection.
 */
package tv.ralnenix.premium;

public final class CinemaSelectGate {
    private Object panel; private Object row; private int position; private int generation;
    private boolean armed;
    public void press(Object panel, Object row, int position, int generation, boolean selectable) {
        clear(); if (!selectable || row == null || position < 0) return;
        this.panel = panel; this.row = row; this.position = position; this.generation = generation; armed = true;
    }
    public boolean release(Object activePanel, Object selectedRow, int selectedPosition, int selectedGeneration,
                           boolean stillInside, boolean dispatchedElsewhere) {
        // Panel and row are compared by identity, and the gate clears either way, so each press
        // allows at most one accepted release.
        boolean accepted = armed && !dispatchedElsewhere && stillInside
                && panel == activePanel && row == selectedRow
                && position == selectedPosition && generation == selectedGeneration;
        clear(); return accepted;
    }
    public boolean armed() { return armed; }
    public void clear() { armed = false; panel = null; row = null; }
}
