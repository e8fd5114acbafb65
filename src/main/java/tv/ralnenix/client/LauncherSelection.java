package tv.ralnenix.client;

/** Adds the destination alias before hiding the current one. */
final class LauncherSelection {
    interface Components {boolean enabled(boolean tv); void setEnabled(boolean tv, boolean value);}
    private LauncherSelection() {}

    /**
     * Enables the needed alias first, then disables the other. Fails if the
     * needed alias still does not report as enabled.
     */
    static boolean select(Components c, boolean tv) {
        // Any runtime exception yields false and may leave both aliases enabled.
        try {
            if (!c.enabled(tv)) c.setEnabled(tv, true);
            // If enabling did not take, return without hiding the other alias.
            if (!c.enabled(tv)) return false;
            if (c.enabled(!tv)) c.setEnabled(!tv, false);
            return true;
        } catch (RuntimeException ignored) {return false;}
    }
}
