/*
 * Treats a view as a poster only when it has no image, is not a MobileNavItem, is accessible, has
 * depth 1–240 and list depth ≤ 4, and is focusable and clickable.
 */
package tv.ralnenix.premium;

public final class UiRoles {
    public static boolean poster(String className, boolean hasImage, int depth,
            boolean importantForAccessibility, boolean viewAccessibility, int listDepth,
            boolean focusable, boolean clickable) {
        return !hasImage && !className.endsWith(".MobileNavItem") && importantForAccessibility
                && viewAccessibility && listDepth <= 4 && depth > 0 && depth <= 240
                && focusable && clickable;
    }
}
