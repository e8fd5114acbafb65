/*
 * Caps card height: view=600, inset=20, margin=10, minimum=200 gives min(600, max(200, 540)) =
 * 540.
 */
package tv.ralnenix.premium;

public final class LoadingCardRules {
    public static int maximumHeight(int view, int inset, int margin, int minimum) {
        return Math.min(view, Math.max(minimum, view - (inset + margin) * 2));
    }
}
