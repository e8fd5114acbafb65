/*
 * Builds a live TV card, inserts it at the top of a content layout and keeps it in step with the
 * session's channel list. The card has a status line, an options button, a 16:9 stage and Watch,
 * Mute and Full screen buttons, all handed to InlineF1Player. apply caches one instance on the
 * layout under a view tag and calls refresh on each pass, then passes the card and its buttons to
 * F1Mobile and F1TvLayout. refresh reads the session's static channel list by reflection and
 * starts an asynchronous F1ChannelLookup, and the catalog, loading, resolved and chosen fields
 * record which list was searched and with what result. The Watch button either retries the lookup
 * or toggles inline playback, and the options button opens a tools dialog that calls methods on
 * the host activity or root view by reflection.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Live TV card for the F1 channel, with an inline player and a tools menu. */
final class F1Watch {
    /**
     * View tag key under which the content layout holds its F1Watch, so repeated apply calls reuse
     * one card per layout.
     */
    private static final int KEY = 2131721137;
    private static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    private final View root;
    private final LinearLayout content;
    private final Activity host;
    private final LinearLayout card;
    private final TextView state;
    private final Button watch;
    private final Button options;
    /**
     * The channel list object the latest lookup ran against; it is only compared by identity with
     * channels() to detect that the session list was replaced.
     */
    private Object catalog;
    /**
     * Matched channel from the latest finished lookup, or null while none was found or a new
     * lookup is pending.
     */
    private Object chosen;
    /**
     * resolved means the lookup for catalog has finished, and loading means one is still in
     * flight; refresh relies on both to avoid starting duplicate lookups for the same list.
     */
    private boolean resolved;
    private boolean loading;
    private final InlineF1Player inline;
    private Button muteButton;
    private Button expandButton;

    /**
     * Any exception from building, refreshing or laying out the card is swallowed, so a failing
     * step leaves the page without further changes from this pass.
     */
    static void apply(View page, LinearLayout content) {
        if (!F1Repair.watch(page, content)) return;
        try {
            F1Watch watch = (F1Watch) content.getTag(KEY);
            // Build a new card when none is cached or the cached one is no longer inside this layout.
            if (watch == null || !inside(watch.card, content)) {
                watch = new F1Watch(page, content);
                content.setTag(KEY, watch);
            }
            // refresh is cheap to repeat, because it returns at once while the same list object is
            // already loading or resolved.
            watch.refresh();
            F1Mobile.apply(page, content);
            F1TvLayout.apply(page, content, watch.card, watch.watch, watch.options,
                    watch.muteButton, watch.expandButton);
        } catch (Exception ignored) {
        }
    }

    F1Watch(View root, LinearLayout content) throws Exception {
        this.root = root;
        this.content = content;
        // The host activity comes from root's "owner" field; a missing field or failed cast throws
        // out of the constructor and is swallowed by apply.
        host = (Activity) StudioShell.f(root, "owner");
        card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setTag("studio-sky-f1");
        card.setPadding(dp(18), dp(16), dp(18), dp(16));
        card.setBackground(StudioShell.box(host, 0xff141619, 10));
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout copy = new LinearLayout(host);
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView label = StudioShell.text(host, "LIVE TV", 11, 0xffaeb4bf);
        label.setLetterSpacing(0.10f);
        copy.addView(label);
        state = StudioShell.text(host, "Finding your channel…", 11, 0xffa5a6b0);
        state.setMaxLines(1);
        state.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(state);
        row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1));
        card.addView(row);
        // The stage height is min(cap, width × 9/16), with a 215dp cap on TV and 280dp elsewhere;
        // at density 2 a 1000px width gives min(560, 563) = 560px.
        FrameLayout stage = new FrameLayout(host) {
            @Override
            protected void onMeasure(int spec, int height) {
                int width = MeasureSpec.getSize(spec);
                height = Math.min(dp(PageTheme.tv(host) ? 215 : 280),
                        Math.round(width * 9f / 16f));
                super.onMeasure(spec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            }
        };
        stage.setBackgroundColor(0xff08090c);
        LinearLayout.LayoutParams stageParams = new LinearLayout.LayoutParams(-1, -2);
        stageParams.topMargin = dp(14);
        card.addView(stage, stageParams);
        LinearLayout controls = new LinearLayout(host);
        controls.setPadding(0, dp(12), 0, 0);
        watch = new Button(host);
        watch.setText("Watch live");
        watch.setEnabled(true);
        muteButton = new Button(host);
        muteButton.setText("Mute");
        expandButton = new Button(host);
        expandButton.setText("Full screen");
        // Index 0 is Watch (weight 1.1, no left margin), index 1 is Mute (weight 0.8) and index 2
        // is Full screen (weight 1.1), with 6dp between them; Mute gets 0.8/3.0 of the row width.
        for (int i = 0; i < 3; i++) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(46), i == 1 ? .8f : 1.1f);
            params.leftMargin = i == 0 ? 0 : dp(6);
            controls.addView(i == 0 ? watch : i == 1 ? muteButton : expandButton, params);
        }
        card.addView(controls);
        // The player gets the same state text and buttons that the lookup updates, so both write
        // to the status line and the Watch label.
        inline = new InlineF1Player(host, card, stage, state, watch, muteButton, expandButton);
        options = new Button(host);
        options.setText("⋮");
        options.setContentDescription("F1 options");
        options.setTag("studio-f1-tools");
        options.setEnabled(true);
        // Added after the text column, which takes all leftover width with weight 1, so the
        // options button sits at the row's right end.
        row.addView(options, new LinearLayout.LayoutParams(dp(44), dp(44)));
        watch.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                F1Watch.this.open(false);
            }
        });
        options.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                F1Watch.this.open(true);
            }
        });
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(-1, -2);
        cardParams.bottomMargin = dp(16);
        // Index 0 puts the card above everything else already in content.
        content.addView(card, 0, cardParams);
    }

    /**
     * Walks the parent chain up from needle; it is false once a parent is not a View, such as the
     * window root, or is null, so a detached card counts as outside.
     */
    private static boolean inside(View needle, View ancestor) {
        View cursor = needle;
        while (cursor != null) {
            if (cursor == ancestor) return true;
            cursor = cursor.getParent() instanceof View ? (View) cursor.getParent() : null;
        }
        return false;
    }

    private int dp(float value) {
        return StudioShell.d(host, value);
    }

    /**
     * Reads the static channels field of the session class by reflection; callers only test the
     * returned object's identity.
     */
    private static Object channels() throws Exception {
        Field f = Class.forName("tv.ralnenix.client.Session").getDeclaredField("channels");
        f.setAccessible(true);
        return f.get(null);
    }

    /** Looks up the F1 channel in the session's current channel list, unless already done for it. */
    void refresh() throws Exception {
        final Object rows = channels();
        // A new list object resets the chosen channel and starts over even while a lookup for an
        // older list is running.
        if ((loading || resolved) && catalog == rows) return;
        catalog = rows;
        chosen = null;
        loading = true;
        watch.setText("Find channel");
        watch.setEnabled(true);
        options.setEnabled(true);
        state.setText("Finding Sky Sports F1 in your channels…");
        // The callback checks the list again: if it was replaced meanwhile, it marks the result
        // unresolved and recurses into refresh for the new list instead of storing a stale match.
        F1ChannelLookup.request(rows, new F1ChannelLookup.Result() {
            public void ready(Object found, boolean timedOut) {
                loading = false;
                try {
                    if (channels() != rows) { resolved = false; refresh(); return; }
                    chosen = found; resolved = true;
                    watch.setText(found == null ? "Find channel" : "Watch live");
                    watch.setEnabled(true);
                    options.setEnabled(true);
                    // Status text is the channel name when found, otherwise a timed-out or
                    // not-found hint that sends the user back to the Find channel button.
                    state.setText(found != null ? "Sky Sports F1"
                            : timedOut ? "Channel check timed out · select Find channel to retry"
                                : "Not found · refresh your Live TV channels, then retry");
                } catch (Exception notCurrent) { resolved = false; watch.setEnabled(true); state.setText("Select Find channel to retry."); }
            }
        });
    }

    /**
     * edit true comes from the options button and opens the tools dialog; otherwise playback is
     * toggled for the chosen channel, and any failure shows a toast.
     */
    private void open(boolean edit) {
        if (edit) { tools(); return; }
        try {
            // Without a match for the current list, a click starts a fresh lookup, or only updates
            // the status while one is already running.
            if (chosen == null || channels() != catalog) {
                if (!loading) { resolved = false; refresh(); }
                else state.setText("Finding channel… this check has a short timeout.");
                return;
            }
            Class<?> channel = Class.forName("tv.ralnenix.client.Playlist$Channel");
            if (edit) { inline.stop("Tap Watch live to play here."); invoke("channelDialog", new Class<?>[]{channel}, chosen); }
            else inline.toggle(chosen);
        } catch (Exception e) { Toast.makeText(host, "Unable to open this channel. Try it from Live TV.", Toast.LENGTH_SHORT).show(); }
    }

    /**
     * Dialog item order maps to choice 0 to 3: channel dialog on the host, session picker and
     * access on root, and race centre reload.
     */
    private void tools() {
        PageTheme.show(new AlertDialog.Builder(host).setTitle("Formula 1")
                .setItems(new String[]{"Channel options", "Choose session", "Live data access", "Refresh race centre"},
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int choice) {
                                try {
                                    if (choice == 0) {
                                        // Channel options need a matched channel; without one, the
                                        // click starts a new lookup and returns.
                                        if (chosen == null) { resolved = false; refresh(); return; }
                                        // Inline playback is stopped, with a prompt left in the
                                        // status line, before the host's channel dialog opens.
                                        inline.stop("Tap Watch live to play here.");
                                        invoke("channelDialog", new Class<?>[]{Class.forName("tv.ralnenix.client.Playlist$Channel")}, chosen);
                                    } else if (choice == 1) InlineF1Player.call(root, "sessionPicker");
                                    else if (choice == 2) InlineF1Player.call(root, "access");
                                    else {
                                        inline.stop("Refreshing race centre…");
                                        // The reload passes the value of root's "page" field to
                                        // root's "load" method.
                                        InlineF1Player.call(root, "load", StudioShell.f(root, "page"));
                                    }
                                } catch (Exception e) { Toast.makeText(host, "Please try this option again.", Toast.LENGTH_SHORT).show(); }
                            }
                        })
                .setNegativeButton("Close", null));
    }

    /**
     * getDeclaredMethod searches only the host's own class, not superclasses; a missing method
     * throws and becomes the caller's toast.
     */
    private void invoke(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = host.getClass().getDeclaredMethod(name, types);
        m.setAccessible(true);
        m.invoke(host, args);
    }
}
