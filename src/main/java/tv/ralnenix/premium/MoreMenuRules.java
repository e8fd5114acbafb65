/*
 * Decides whether a More-menu row stays shown, and row height in dp: 56, growing once font scale
 * exceeds 1.5.
 */
package tv.ralnenix.premium;

public final class MoreMenuRules {

    public static boolean visible(final boolean showSettings, final String tag) {
        return showSettings || !"studio-more-Settings".equals(tag);
    }

    public static int rowHeight(final float fontScale) {
        final float scale = Math.max(1f, fontScale);
        return Math.max(56, (int) Math.ceil(16f * scale * 1.3d + 24d));
    }
}
