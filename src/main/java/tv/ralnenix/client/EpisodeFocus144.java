/*
 * Gives a ListView a selector that draws a rounded light outline on focused or pressed rows and
 * nothing otherwise. `install` registers the pre-draw listener and applies the selector at once.
 * Every later pre-draw puts the outline back if another selector has replaced it. `title`
 * collapses an episode label that repeats itself.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewTreeObserver;
import android.widget.ListView;

public final class EpisodeFocus144 implements ViewTreeObserver.OnPreDrawListener {
    private ListView list;
    private StateListDrawable outline;

    private EpisodeFocus144(ListView list) {
        this.list = list;
        outline = new StateListDrawable();
        GradientDrawable border = new GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        Context context = list.getContext();
        border.setCornerRadius(TvUi.dp(context, 8));
        border.setStroke(TvUi.dp(context, 3), 0xFFE9F3FF);
        outline.addState(new int[] {android.R.attr.state_focused}, border);
        outline.addState(new int[] {android.R.attr.state_pressed}, border);
        // StateListDrawable uses the first matching state, so this empty catch-all state must be
        // added last.
        outline.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
    }

    public static void install(ListView list) {
        EpisodeFocus144 focus = new EpisodeFocus144(list);
        list.getViewTreeObserver().addOnPreDrawListener(focus);
        focus.onPreDraw();
    }

    public static String title(String title) {
        // "Episode 3 · Episode 3" becomes "Episode 3"; differing numbers are left as is, and null
        // is returned as null.
        return title == null ? title
                : title.replaceAll("(?i)^(Episode\\s+\\d+)\\s*[·•]\\s*\\1$", "$1");
    }

    @Override public boolean onPreDraw() {
        // The identity check resets the selector only when it has been replaced, rather than on
        // every frame.
        if (list.getSelector() != outline) {
            list.setSelector(outline);
            list.setDrawSelectorOnTop(true);
        }
        // Returning true lets the current draw pass continue.
        return true;
    }
}
