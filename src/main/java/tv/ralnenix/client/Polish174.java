/*
 * Small view and URL adjustments: one-line hero buttons of fixed height, hiding the home panel
 * when nothing in it shows, and raising TMDB image sizes by artwork role. home decides through the
 * recursive shows walk, and artworkUrl rewrites only URLs that fully match the TMDB pattern.
 */
package tv.ralnenix.client;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Late visual polish: hero actions, the Discover home panel and artwork sizes. */
final class Polish174 {
    /**
     * Captures the size segment and the file name; the whole URL must match, so URLs with query
     * strings or on other hosts pass unchanged.
     */
    private static final Pattern TMDB = Pattern.compile(
            "https://image\\.tmdb\\.org/t/p/(w\\d+)/([A-Za-z0-9_-]+\\.(?:jpg|jpeg|png|webp))");

    /** One centred line with a 48 dp remote target, so paired hero actions stay the same height. */
    static void heroButton(Button b) {
        b.setSingleLine(true);
        b.setEllipsize(TextUtils.TruncateAt.END);
        b.setGravity(Gravity.CENTER);
        b.setMinimumHeight(PremiumUi122.dp(b.getContext(), 48));
    }

    /**
     * Collapses the "premium-home" panel once Home169 has hidden every label in it, so no empty
     * padded band is left above the rails; it shows again when something visible returns, e.g.
     * the header clock. A missing panel (null) is ignored.
     */
    static void home(View home) {
        if (!(home instanceof ViewGroup)) return;
        ViewGroup panel = (ViewGroup) home;
        boolean visible = false;
        // The loop stops at the first child that shows anything.
        for (int i = 0; i < panel.getChildCount() && !visible; i++) visible = shows(panel.getChildAt(i));
        int state = visible ? View.VISIBLE : View.GONE;
        if (home.getVisibility() != state) home.setVisibility(state);
    }

    /** Plain View instances are spacers and count as empty. */
    private static boolean shows(View v) {
        // INVISIBLE and GONE both count as empty, and a hidden group hides its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return false;
        // Any View subclass, a TextView for example, counts as content even when it has no text.
        if (!(v instanceof ViewGroup)) return v.getClass() != View.class;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) if (shows(g.getChildAt(i))) return true;
        return false;
    }

    /**
     * TMDB artwork is asked for at its role's tier: small poster sizes rise to w500 for POSTER and
     * backdrop sizes w300/w780 rise to w1280 for WIDE (sizes of the same image type, so the URL
     * stays valid). LOGO, larger sizes, null and every other URL pass unchanged.
     */
    static String artworkUrl(String url, ArtworkBinding.Role role) {
        if (url == null || role == ArtworkBinding.Role.LOGO) return url;
        Matcher m = TMDB.matcher(url);
        if (!m.matches()) return url;
        String size = m.group(1);
        // Every role other than WIDE and LOGO takes the poster rule. For example, w185 becomes
        // w500, w780 under WIDE becomes w1280, and w342 under WIDE stays as it is.
        String want = role == ArtworkBinding.Role.WIDE
                ? (size.equals("w300") || size.equals("w780") ? "w1280" : size)
                : (size.equals("w92") || size.equals("w154") || size.equals("w185")
                        || size.equals("w342") ? "w500" : size);
        return want.equals(size) ? url : "https://image.tmdb.org/t/p/" + want + "/" + m.group(2);
    }
}
