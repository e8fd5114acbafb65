/*
 * Offers an "Up next" countdown dialog when an episode finishes or nears its end, then starts the
 * following episode. prepare reads the activity's loaded title and details by reflection and
 * stores a Queue snapshot in the static pending field. state receives player state changes and,
 * when the end is near, picks the next episode from that snapshot. It then shows a State dialog
 * tagged on the window's decor view. State ticks every 200 ms on the main looper, rechecking that
 * the same player, generation and session still own playback, and hands the next episode to
 * PlayerActivity when five seconds pass or "Play now" is pressed.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import tv.ralnenix.premium.FireTvPolish;

public final class AutoNext116 {
    /**
     * View tag key under which the current State is stored on the decor view, so each window
     * tracks at most one countdown.
     */
    private static final int TAG = R.id.ralnenix_next_episode_116;
    /**
     * Shared across activities and reset to null at the start of every prepare call, so a rejected
     * or failed prepare turns auto-next off until the next successful one.
     */
    private static Queue pending;

    /**
     * getDeclaredField only sees fields declared on the runtime class itself, not inherited ones;
     * a missing field throws, and callers treat that as "no auto-next".
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    public static void prepare(Activity activity, Playlist.Channel playlistChannel, ViewingProgress.Item playlistItem) {
        pending = null;
        // Only episodes qualify; any exception below, from reflection, a cast or a null id, also
        // leaves pending null.
        if (playlistItem == null || !playlistItem.episode || playlistChannel == null) return;
        try {
            OnDemand.Title activeTitle = (OnDemand.Title) field(activity, "demandTitle");
            OnDemand.Details loadedDetails = (OnDemand.Details) field(activity, "demandDetails");
            // Details with a non-zero skipped count, or loaded for a different title than the
            // playlist item, are rejected.
            if (activeTitle == null || loadedDetails == null || loadedDetails.skipped != 0
                    || !playlistItem.titleId.equals(activeTitle.id)) return;
            Queue queue = new Queue(playlistItem, loadedDetails);
            int matchCount = 0;
            for (OnDemand.Episode episode : queue.episodes) {
                if (episode.playable != null && playlistChannel.id.equals(episode.playable.id)
                        && playlistChannel.url.equals(episode.playable.url)) matchCount++;
            }
            // Exactly one episode must match the channel on both id and url; zero matches or
            // duplicates leave pending null.
            if (matchCount == 1) pending = queue;
        } catch (Exception ignored) {
        }
    }

    private static State existing(Activity activity) {
        Object value = activity.getWindow().getDecorView().getTag(TAG);
        return value instanceof State ? (State) value : null;
    }

    public static void cancel(Activity activity) {
        State state = existing(activity);
        if (state != null) state.close();
    }

    /**
     * The ended argument identifies the player instance and attempt its generation, and both are
     * compared against the running State so duplicate callbacks are recognised.
     */
    public static void state(Activity activity, Object ended, int attempt, int state) {
        State current = existing(activity);
        // 4 = playback ended, 3 = ready while the player reports being near the end
        boolean endNear = state == 4
                || state == 3
                && activity instanceof PlayerActivity
                && ((PlayerActivity) activity).nearEnd145();
        // Any other state tears the dialog down and clears the tag, so a later end can show a
        // fresh one.
        if (!endNear) {
            if (current != null) {
                current.close();
                activity.getWindow().getDecorView().setTag(TAG, null);
            }
            return;
        }
        // Repeated end-near callbacks for the same player and attempt keep the running countdown
        // instead of restarting it.
        if (current != null && current.source == ended && current.generation == attempt) return;
        if (current != null) current.close();
        Queue queue = pending;
        if (queue == null || !queue.matches() || activity.isFinishing()) return;
        String endedId = Session.playingProgress.mediaId;
        int currentIndex = EpisodeOrder.next(queue.order, endedId);
        // A negative index from EpisodeOrder.next stops here; otherwise the index is used directly
        // into queue.episodes, which is parallel to queue.order.
        if (currentIndex < 0) return;
        OnDemand.Episode next = queue.episodes.get(currentIndex);
        if (next.playable == null || next.playable.url == null || next.playable.url.length() == 0) return;

        // The next URL must be unique in the list; for example, two episodes sharing one URL give
        // candidateCount 2 and no dialog.
        int candidateCount = 0;
        for (OnDemand.Episode episode : queue.episodes) {
            if (episode.playable != null && next.playable.url.equals(episode.playable.url)) candidateCount++;
        }
        if (candidateCount != 1) return;
        State dialog = new State(activity, ended, attempt, queue, endedId, next);
        // The tag is set before show, so cancel and later state calls can find and close this
        // State even if show returns early.
        activity.getWindow().getDecorView().setTag(TAG, dialog);
        dialog.show();
    }

    /**
     * One countdown bound to the player object and generation that triggered it; it is also the
     * Runnable the handler reposts for each tick.
     */
    static final class State implements Runnable {
        final Activity activity;
        final Object source;
        final int generation;
        final Queue queue;
        final String current;
        final OnDemand.Episode next;
        final Handler handler = new Handler(Looper.getMainLooper());
        AlertDialog dialog;
        long deadline;
        /**
         * True from show until close or dismiss; run returns without acting once it is false.
         */
        boolean active;

        State(Activity activity, Object source, int generation, Queue queue, String current,
                OnDemand.Episode next) {
            this.activity = activity;
            this.source = source;
            this.generation = generation;
            this.queue = queue;
            this.current = current;
            this.next = next;
        }

        /**
         * Rejected when the activity is finishing, the session moved on or a different media id
         * plays, or the activity's player, generation or ownsPlayback fields no longer match; a
         * reflection failure counts as invalid.
         */
        boolean valid() {
            if (activity.isFinishing() || !queue.matches()
                    || !current.equals(Session.playingProgress.mediaId)) return false;
            try {
                return field(activity, "player") == source
                        && ((Integer) field(activity, "generation")).intValue() == generation
                        && ((Boolean) field(activity, "ownsPlayback")).booleanValue();
            } catch (Exception ignored) {
                return false;
            }
        }

        void show() {
            if (!valid()) return;
            // elapsedRealtime is monotonic, so wall-clock changes do not stretch or cut the five
            // seconds.
            deadline = SystemClock.elapsedRealtime() + 5000;
            active = true;
            dialog = new AlertDialog.Builder(activity)
                    .setTitle("Up next")
                    .setMessage(message(5))
                    .setPositiveButton("Play now", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface ignored, int index) {
                            advance();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface ignored, int index) {
                            close();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface ignored) {
                            close();
                        }
                    })
                    .create();
            // Dismissal by any route stops further ticks.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface ignored) {
                    active = false;
                    handler.removeCallbacks(State.this);
                }
            });
            try {
                dialog.show();
                Window window = dialog.getWindow();
                if (window != null) window.setBackgroundDrawable(new ColorDrawable(0xFF100D16));
                // Looks up the platform's internal title and message view ids by name; when a
                // lookup finds no TextView, that recolouring is skipped.
                int messageId = activity.getResources().getIdentifier("message", "id", "android");
                Object messageView = dialog.findViewById(messageId);
                if (messageView instanceof TextView) ((TextView) messageView).setTextColor(0xFFF7F5FA);
                int titleId = activity.getResources().getIdentifier("alertTitle", "id", "android");
                Object titleView = dialog.findViewById(titleId);
                if (titleView instanceof TextView) ((TextView) titleView).setTextColor(0xFFF7F5FA);
                int[] actions = {android.app.AlertDialog.BUTTON_POSITIVE, android.app.AlertDialog.BUTTON_NEGATIVE};
                for (int id : actions) {
                    Button button = dialog.getButton(id);
                    // setBackgroundTintList is called reflectively with null to clear any tint;
                    // where the method is unavailable the failure is ignored and styling
                    // continues.
                    try {
                        View.class.getMethod("setBackgroundTintList", ColorStateList.class)
                                .invoke(button, new Object[]{null});
                    } catch (Exception ignored) {
                    }
                    button.setTextColor(0xFFFFFFFF);
                    button.setAllCaps(false);
                    button.setBackground(FireTvPolish.surface(
                            activity, false, id == android.app.AlertDialog.BUTTON_POSITIVE));
                }
                // Focus starts on Cancel, so a remote-control click dismisses rather than skipping
                // ahead.
                dialog.getButton(android.app.AlertDialog.BUTTON_NEGATIVE).requestFocus();
                handler.postDelayed(this, 200);
            } catch (RuntimeException ignored) {
                close();
            }
            if (dialog != null && dialog.isShowing()) UpNext145.style(activity, dialog);
        }

        String message(int seconds) {
            return "Season " + next.season + " · Episode " + next.number + "\n"
                    + next.name + "\n\nStarting in " + seconds + " seconds…";
        }

        @Override
        public void run() {
            if (!active) return;
            if (!valid()) {
                close();
                return;
            }
            long remaining = deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) {
                advance();
                return;
            }
            // Rounds up to whole seconds: 4201 ms remaining gives (4201 + 999) / 1000 = 5, and 1
            // ms gives 1, so "0 seconds" is never shown before advance runs.
            dialog.setMessage(message((int) ((remaining + 999) / 1000)));
            handler.postDelayed(this, 200);
        }

        void advance() {
            // Validity is checked before close, because close clears active.
            if (!active || !valid()) {
                close();
                return;
            }
            // Closing first removes the dialog and pending ticks before the next episode starts.
            close();
            // The fresh progress item carries the next episode's playable id and the queue's title
            // and category, with its numeric fields zero.
            ViewingProgress.Item item = new ViewingProgress.Item(true, queue.titleId, next.playable.id,
                    queue.category, 0, 0, 0, false);
            ((PlayerActivity) activity).autoNext116(next.playable, item);
        }

        void close() {
            active = false;
            handler.removeCallbacks(this);
            if (dialog != null && dialog.isShowing()) dialog.dismiss();
        }
    }

    /**
     * Snapshot taken at prepare time, including the session ticket and provider object used later
     * to detect that playback has moved on.
     */
    private static final class Queue {
        final String titleId;
        final String category;
        final long ticket = Session.playingTicket;
        final Object provider = Session.provider;
        final List<OnDemand.Episode> episodes;
        final List<EpisodeOrder.Entry> order = new ArrayList<EpisodeOrder.Entry>();

        Queue(ViewingProgress.Item item, OnDemand.Details details) {
            titleId = item.titleId;
            category = item.category;
            // The list is copied, so later changes to the loaded details cannot shift the indices
            // that order refers to.
            episodes = new ArrayList<OnDemand.Episode>(details.episodes);
            for (OnDemand.Episode episode : episodes) {
                // Entries run parallel to episodes index for index, with a null id where an
                // episode has no playable.
                order.add(new EpisodeOrder.Entry(episode.playable == null ? null : episode.playable.id,
                        episode.season, episode.number));
            }
        }

        boolean matches() {
            ViewingProgress.Item live = Session.playingProgress;
            return Session.playingTicket == ticket && Session.provider == provider
                    && live != null && live.episode && titleId.equals(live.titleId)
                    && Session.playingProvider;
        }
    }
}
