/*
 * Adapter that builds every favourites row from scratch, ignoring any recycled view. A row holds
 * poster or logo art, a title, a kind-and-group line, and Watch/Details and Remove actions. Live
 * TV entries get square logo art fitted inside; other kinds get cropped portrait posters. On
 * television the actions sit in a fixed 196dp column on the right; elsewhere they stack under the
 * text. The actions call back into the activity to open a title or channel, or to unsave the
 * entry.
 */
package tv.ralnenix.client;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class MainActivity$8 extends BaseAdapter {
    final MainActivity activity;
    final List val$entries;

    MainActivity$8(MainActivity activity, List list) {
        this.activity = activity;
        this.val$entries = list;
    }

    @Override
    public int getCount() {
        return val$entries.size();
    }

    @Override
    public Object getItem(int p) {
        return val$entries.get(p);
    }

    @Override
    public long getItemId(int p) {
        return p;
    }

    @Override
    public View getView(int p, View unused, ViewGroup parent) {
        // Every element of entries must be a FavouriteResolution.Entry, or this cast throws.
        FavouriteResolution.Entry item = (FavouriteResolution.Entry) val$entries.get(p);
        LinearLayout row =
                new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setBackgroundResource(R.drawable.channel_surface);
        row.setMinimumHeight(TvUi.dp(activity, 48));
        row.setPadding(TvUi.dp(activity, 12), TvUi.dp(activity, 7),
                TvUi.dp(activity, 12), TvUi.dp(activity, 7));
        FrameLayout image =
                TvUi.poster(activity, item.name, item.kind, 102);
        // Live TV art is 48 by 48dp; other kinds are 56 by 84dp on television and 64 by 96dp
        // otherwise, both in a 2:3 ratio.
        LinearLayout.LayoutParams artwork = new LinearLayout.LayoutParams(TvUi.dp(activity,
                item.kind.equals("Live TV")
                        ? 48 : (activity.television ? 56 : 64)),
                TvUi.dp(activity, item.kind.equals("Live TV")
                        ? 48 :
                        (activity.television ? 84 : 96)));
        artwork.rightMargin = TvUi.dp(activity, 14);
        row.addView(image, artwork);
        // Relies on TvUi.poster having tagged an ImageView "poster-image"; the calls below use it
        // directly.
        ImageView poster =
                image.findViewWithTag("poster-image");
        HeartBadge.apply(poster, true);
        poster.setScaleType(item.kind.equals("Live TV")
                ? ImageView.ScaleType.FIT_CENTER :
                ImageView.ScaleType.CENTER_CROP);
        activity.artwork.bind(poster, item.art,
                item.kind.equals("Live TV")
                        ? ArtworkBinding.Role.LOGO :
                        ArtworkBinding.Role.POSTER);
        LinearLayout copy =
                new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView title = TvUi.text(activity, item.name, 17, TvUi.TEXT);
        title.setMaxLines(activity.television ? 2 : 3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title);
        TextView detail = TvUi.text(activity,
                item.kind + (item.group.isEmpty() ? "" : " · " + item.group), 12, TvUi.MUTED);
        detail.setMaxLines(2);
        copy.addView(detail);
        LinearLayout actions = TvUi.actionBar(activity);
        Button watch = TvUi.textAction(activity,
                item.kind.equals("Live TV") ? "Watch" : "Details",
                () -> {
                    // Entries with a resolved title open that title; the rest go to the channel
                    // dialog with their media.
                    if (item.title != null) activity.openTitle(item.title);
                    else activity.channelDialog(item.media);
                });
        watch.setContentDescription((item.kind.equals("Live TV")
                ? "Watch "
                : "Details for ") + item.name);
        // Weight 1 on both buttons splits the action bar evenly.
        actions.addView(watch, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button remove = TvUi.textAction(activity, "Remove", () -> {
            // toggle runs only while the id is still saved, so a repeated tap never toggles it
            // back; show("Saved") is called either way.
            if (activity.saved.contains(item.id)) activity.toggle(item.id);
            activity.show("Saved");
        });
        remove.setContentDescription("Remove " + item.name + " from favourites");
        actions.addView(remove, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(copy, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // On television the actions get their own column beside the text; otherwise they are
        // appended inside the text column.
        if (activity.television) {
            row.addView(actions, new LinearLayout.LayoutParams(
                    TvUi.dp(activity, 196), LinearLayout.LayoutParams.WRAP_CONTENT));
        } else copy.addView(actions);
        return row;
    }
}
