/*
 * Shows or removes a foreground drawable on artwork views to mark titles as saved. apply does the
 * work: it forces the unsaved state on the "Saved" page, adds a badge only to a view with no
 * foreground, and removes only a HeartBadge. title decides the state by looking up a key in the
 * saved set: provider.stable("series-title", id) for series, or the playable id for other titles.
 * detail and titleImage always clear the badge. Drawing is delegated to SavedVisual205.draw with
 * the screen density.
 */
package tv.ralnenix.client;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.Set;

/** Saved-state heart badge drawn as an artwork foreground. */
final class HeartBadge extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Coordinates are on a 24-unit grid and are not scaled here; the density is passed to the
     * drawer instead.
     */
    private final Path heart;
    private final float density;

    private HeartBadge(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        // Heart outline on a 24-unit grid.
        heart = new Path();
        heart.moveTo(12, 19);
        heart.cubicTo(10, 17, 4, 13, 4, 9);
        heart.cubicTo(4, 5, 9, 4, 12, 8);
        heart.cubicTo(15, 4, 20, 5, 20, 9);
        heart.cubicTo(20, 13, 14, 17, 12, 19);
        heart.close();
    }

    static void apply(ImageView art, boolean saved) {
        if (art == null) return;
        Context context = art.getContext();
        // When the context is a MainActivity showing the "Saved" page, saved is forced to false,
        // so the badge is removed.
        if (context instanceof MainActivity && "Saved".equals(((MainActivity) context).page)) saved = false;
        Drawable current = art.getForeground();
        if (saved) {
            // A badge is added only when the view has no foreground at all, so another foreground
            // stays in place and a repeat call adds nothing.
            if (!(current instanceof HeartBadge) && current == null)
                art.setForeground(new HeartBadge(art.getContext()));
        } else if (current instanceof HeartBadge) art.setForeground(null);
    }

    static void detail(ImageView art, MainActivity activity) {
        apply(art, false);
    }

    static void title(ImageView art, OnDemand.Title title, Set saved) {
        boolean isSaved = false;
        if (title != null && saved != null) {
            // If no provider is set, a series stays unsaved.
            if (title.series) {
                Xtream.Connection provider = Session.provider;
                if (provider != null) isSaved = saved.contains(provider.stable("series-title", title.id));
            } else if (title.playable != null) {
                isSaved = saved.contains(title.playable.id);
            }
        }
        apply(art, isSaved);
    }

    static void titleImage(ImageView art, OnDemand.Title title, MainActivity activity) {
        apply(art, false);
    }

    @Override public void draw(Canvas canvas) { SavedVisual205.draw(canvas, this, density); }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter filter) {}
    @Override public int getOpacity() { return android.graphics.PixelFormat.TRANSLUCENT; }
}
