/*
 * Thresholds in dp for stacking action buttons, and an action height of at least 48 scaled by
 * font.
 */
package tv.ralnenix.client;

/** Phone/TV layout breakpoints. */
final class HomeLayout {
	static boolean stackActions(float width, float fontScale) {
		return width < 360 || width / Math.max(1f, fontScale) < 320;
	}

	static int actionHeight(float fontScale) {
		return Math.max(48, (int) Math.ceil(48 * Math.max(1f, fontScale)));
	}
}
