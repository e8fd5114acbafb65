/*
 * Runs one playback on a full-screen Media3 engine. onCreate claims the ticket from Session,
 * builds the views and lets the styling and feature hooks adjust them. beginPlayback then creates
 * an engine and a listener tagged with a new generation. Engine events come back through
 * stateChanged, playingChanged and playerError, and a once-a-second tick on the main-thread
 * handler drives the timeline, health watchdog and progress saves. Retries, channel switches and
 * output switches all release the engine and call beginPlayback again. finish and onDestroy both
 * reach stopPlayback, which hands the ticket back once, guarded by ownsPlayback.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.datasource.DataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;

import tv.ralnenix.client.online.CinemaFlow;
import tv.ralnenix.client.online.FirePlayback;
import tv.ralnenix.client.online.NativeCinema;
import tv.ralnenix.client.premium.Bridge;
import tv.ralnenix.client.premium.PanelPolish;
import tv.ralnenix.client.premium.PlayerBarPolish;
import tv.ralnenix.premium.NativeTelemetry;
import tv.ralnenix.premium.PlaybackRecovery;
import tv.ralnenix.premium.PlayerPolish;

/**
 * The full-screen player. It plays what MainActivity put in Session under the ticket of its
 * intent; the hooks read and write its fields by name (gaps §3.2), so each is declared here.
 */
public class PlayerActivity extends Activity {
    // ---- playback identity ----
    long ticket;
    /**
     * True only after this activity's ticket matched Session.playingTicket and the lease was
     * acquired. stopPlayback clears it, so the release and hand-back run once even though finish
     * and onDestroy both call it.
     */
    boolean ownsPlayback;
    /**
     * Raised on every beginPlayback. Listeners and pending channel tunes carry the value they were
     * made with, and act only while it is still current.
     */
    int generation;
    ExoPlayer player;
    Player.Listener listener125;
    MediaAccess mediaAccess;
    Xtream.Connection provider;
    Playlist.Channel liveChannel;
    ViewingProgress.Item progressIdentity;
    String uri, title, failureMessage;
    /**
     * bufferingSince holds the elapsed-realtime of the latest buffering state and is 0 otherwise.
     * The lastSaved fields record what saveProgress last stored.
     */
    long resumePosition, lastMediaRelease, lastProgressSave, lastSavedPosition, lastSavedDuration, bufferingSince;
    /**
     * resumePlay is the play-when-ready used by the next beginPlayback. resumePending means the
     * stored progress still awaits its check at READY, and it blocks progress saves until then.
     */
    boolean resumePlay = true, resumePending, lastSavedEnded, recoveryNotice, hideScheduled;
    /** The stored progress the current item resumed from; null once it starts over. */
    ViewingProgress.Item resumeRecord;
    final PlaybackHealth playbackHealth = new PlaybackHealth();
    /**
     * Everything posted here runs on the main looper, so the view fields are touched from one
     * thread.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    Runnable ticker, hideControls, liveInfoTick;
    // ---- views ----
    PlayerView picture;
    LinearLayout controls, channelPanel, browserFilters;
    TextView identity, status, programmeInfo, browserHeading, browserNow, browserEmpty, failureText;
    SeekBar timeline;
    Button toggle, seekBack, browserCategory, browserFavourites, browserWatch;
    View errorPane, categoryTools;
    ListView channelList;
    // ---- live channel panel ----
    boolean browserSaved, liveInfoFailed;
    Future<?> liveInfoTask;
    Epg.Schedule liveSchedule;
    /**
     * A single thread, so guide loads run one at a time; shutdownNow in onDestroy interrupts a
     * running one.
     */
    private final java.util.concurrent.ExecutorService guideWork = java.util.concurrent.Executors.newSingleThreadExecutor();
    /** The pending channel switch and delayed start; dialogs the release dismisses. */
    ChannelTune162 tune162;
    Runnable start152, check;
    AlertDialog audioDialog, subtitleDialog;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        SupportTrace.playerCreate(this);
        TvUi.fullscreen(this);
        // The default 0 means the intent carried no ticket, and such an activity never owns
        // playback.
        ticket = getIntent().getLongExtra("playback-ticket", 0L);
        // Only the ticket MainActivity reserved for this start may own playback.
        ownsPlayback = ticket != 0 && ticket == Session.playingTicket && Session.playbackLease.acquire(ticket);
        // cancel hands back a ticket this activity could not claim. The overridden finish then
        // calls stopPlayback, which returns at once because ownsPlayback is false.
        if (!ownsPlayback) { Session.playbackLease.cancel(ticket); finish(); return; }
        Session.playbackActive = true;
        uri = Session.playingUri; title = Session.playingTitle;
        // provider is set only when Session marks the item as the provider's. Null means plain
        // playback, with no stored progress, guide or channel list.
        provider = Session.playingProvider ? Session.provider : null;
        liveChannel = provider != null && Session.playingChannel != null && Session.playingChannel.providerLive
                && provider.liveFormat(Session.playingChannel.url) != null ? Session.playingChannel : null; // providerLive also marks provider films and episodes (Xtream.media)
        progressIdentity = Session.playingProgress;
        // An explicit position starts there; otherwise the stored progress is checked against the
        // real duration once the item is ready.
        resumePosition = Math.max(0, Session.requestedResume);
        // For example, a requestedResume of 90000 starts at 90 s with no check. A value of 0, with
        // a progress identity and a provider, defers to resume() at READY; negative requests are
        // clamped to 0.
        resumePending = resumePosition == 0 && progressIdentity != null && provider != null;
        UkRivalPlayer.attach(this);
        View root = layout();
        setContentView(root);
        // The styling hooks restyle the views above by their field names.
        NativePlayerStyle.apply(controls, identity, status, title, timeline);
        PlayerControls195.apply(this);
        PlayerMenuPolish.apply(this);
        PlayerBarPolish.apply(this);
        PlayerPolish.controls(this);
        PanelPolish.player(this);
        LivePanel194.apply(this);
        TvFeatures176.main(this, root);
        TvFeatures176.player(this);
        // Kept in fields so that removeCallbacks can later match the same instances that were
        // posted.
        ticker = this::tick;
        // Hides the bar only when PlayerPresentation allows it, given whether the engine is
        // playing and whether a failure is showing.
        hideControls = () -> { hideScheduled = false; if (PlayerPresentation.mayHide(player != null && player.isPlaying(), failureMessage != null)) controls.setVisibility(View.GONE); };
        liveInfoTick = () -> UkRivalPlayer.liveInfo(this);
        beginPlayback();
        UkRivalPlayer.liveInfo(this); // the UK library's guide line, from the first source on
        NativeTelemetry.playerCreated(this);
    }

    /** Picture, controls along the bottom, the failure pane and the live channel panel on the left. */
    private View layout() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(0xFF000000);
        picture = new PlayerView(this);
        // The built-in controller is off; the activity draws its own bar, added below.
        picture.setUseController(false);
        root.addView(picture, new FrameLayout.LayoutParams(-1, -1));
        controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.setBackgroundColor(0xCC000000);
        int pad = TvUi.dp(this, 16);
        controls.setPadding(pad, pad, pad, pad);
        identity = TvUi.text(this, title, 20, TvUi.TEXT);
        status = TvUi.text(this, "Starting…", 14, TvUi.MUTED);
        programmeInfo = TvUi.text(this, "", 14, TvUi.MUTED);
        timeline = new SeekBar(this);
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user drags seek. The bar counts seconds, so a value of 75 seeks to 75000 ms,
            // and tick's own setProgress calls arrive with user false.
            @Override public void onProgressChanged(SeekBar bar, int value, boolean user) { if (user && player != null) player.seekTo(value * 1000L); }
            @Override public void onStartTrackingTouch(SeekBar bar) {}
            @Override public void onStopTrackingTouch(SeekBar bar) {}
        });
        LinearLayout row = new LinearLayout(this);
        // Clamped at 0, so a press in the first 10 s returns to the start.
        seekBack = TvUi.button(this, "Back 10s", () -> { if (player != null) player.seekTo(Math.max(0, player.getCurrentPosition() - 10_000)); });
        toggle = TvUi.button(this, "Pause", this::togglePlay);
        row.addView(seekBack); row.addView(toggle);
        row.addView(TvUi.button(this, "Options", this::options));
        // The Channels button is added only when a provider live channel is playing at layout
        // time.
        if (liveChannel != null) row.addView(TvUi.button(this, "Channels", this::showChannels));
        // Stop runs the same action as the options sheet's last entry.
        row.addView(TvUi.button(this, "Stop", new PlayerActivity$$ExternalSyntheticLambda20(this)));
        controls.addView(identity); controls.addView(status); controls.addView(programmeInfo);
        controls.addView(timeline); controls.addView(row);
        root.addView(controls, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        LinearLayout error = new LinearLayout(this);
        error.setOrientation(LinearLayout.VERTICAL);
        error.setGravity(Gravity.CENTER);
        error.setBackgroundColor(0xE6000000);
        failureText = TvUi.text(this, "", 18, TvUi.TEXT);
        failureText.setGravity(Gravity.CENTER);
        error.addView(failureText);
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER);
        // Retry notifies PlaybackRecovery first, then rebuilds the engine through retryPlayback.
        actions.addView(TvUi.button(this, "Retry", () -> { PlaybackRecovery.retryRequested(this); retryPlayback(); }));
        actions.addView(TvUi.button(this, "Details", () -> new AlertDialog.Builder(this).setTitle("Playback details")
                .setMessage(failureMessage + "\n\n" + playbackHealth.details()).setPositiveButton("Close", null).show()));
        actions.addView(TvUi.button(this, "Back", this::finish));
        error.addView(actions);
        errorPane = error;
        errorPane.setVisibility(View.GONE);
        root.addView(errorPane, new FrameLayout.LayoutParams(-1, -1));
        // Added after the controls and the error pane, so the panel draws over both along the left
        // edge.
        root.addView(channelPanel(), new FrameLayout.LayoutParams(TvUi.dp(this, 320), -1, Gravity.START));
        return root;
    }

    /** The live channel panel: heading and Watch, the category and favourites filters, the list. */
    private View channelPanel() {
        channelPanel = new LinearLayout(this);
        channelPanel.setOrientation(LinearLayout.VERTICAL);
        channelPanel.setBackgroundColor(0xF0101014);
        channelPanel.setVisibility(View.GONE);
        LinearLayout top = new LinearLayout(this);
        browserHeading = TvUi.text(this, "Channels", 17, TvUi.TEXT);
        top.addView(browserHeading, new LinearLayout.LayoutParams(0, -2, 1));
        // Watch only hides the panel; the channel already playing carries on.
        browserWatch = TvUi.button(this, "Watch", () -> channelPanel.setVisibility(View.GONE));
        top.addView(browserWatch);
        channelPanel.addView(top);
        browserFilters = new LinearLayout(this);
        browserCategory = TvUi.button(this, "All channels", () -> { browserSaved = false; fillChannels(); });
        browserFavourites = TvUi.button(this, "Favourites", () -> { browserSaved = !browserSaved; fillChannels(); });
        browserFilters.addView(browserCategory); browserFilters.addView(browserFavourites);
        channelPanel.addView(browserFilters);
        browserNow = TvUi.text(this, "", 14, TvUi.MUTED);
        channelPanel.addView(browserNow);
        channelList = new ListView(this);
        channelList.setOnItemClickListener((parent, view, position, id) -> {
            Playlist.Channel chosen = (Playlist.Channel) parent.getItemAtPosition(position);
            // Picking the channel that is already playing only closes the panel, without a retune.
            if (!LiveBrowser.same(chosen, liveChannel)) switchChannel(chosen);
            channelPanel.setVisibility(View.GONE);
        });
        channelPanel.addView(channelList, new LinearLayout.LayoutParams(-1, 0, 1));
        browserEmpty = TvUi.text(this, "No channels here.", 14, TvUi.MUTED);
        browserEmpty.setVisibility(View.GONE);
        channelPanel.addView(browserEmpty);
        return channelPanel;
    }

    private void showChannels() {
        // When UkRivalPlayer opens its own channel list, this panel stays hidden.
        if (UkRivalPlayer.openChannels(this)) return;
        loadLiveGuide();
        fillChannels();
        channelPanel.setVisibility(View.VISIBLE);
        channelList.requestFocus();
    }

    private void fillChannels() {
        // group is null when no live channel is playing.
        String group = liveChannel == null ? null : Browse.group(liveChannel);
        java.util.Set<String> saved = provider == null ? java.util.Collections.emptySet() : FavouriteStore.ids(this, provider);
        // With Favourites on, the group is null and LiveBrowser is asked for saved channels only;
        // with it off, the list is the playing channel's group.
        List<Playlist.Channel> rows = LiveBrowser.rows(Session.channels, browserSaved ? null : group, java.util.Collections.emptySet(), saved, browserSaved);
        channelList.setAdapter(new ArrayAdapter<Playlist.Channel>(this, android.R.layout.simple_list_item_1, rows) {
            // A row is the name over the channel's number, as LivePanel194.row styles it; selected marks a saved one.
            @Override public View getView(int position, View old, android.view.ViewGroup parent) {
                LinearLayout row = new LinearLayout(PlayerActivity.this);
                row.setOrientation(LinearLayout.VERTICAL);
                row.addView(TvUi.text(PlayerActivity.this, ChannelLabels.title(getItem(position).name), 16, TvUi.TEXT));
                // The number is the row's position in this filtered list, counted from 1, not a
                // provider channel number.
                row.addView(TvUi.text(PlayerActivity.this, String.valueOf(position + 1), 12, TvUi.MUTED));
                // The selected state marks a favourite, and LivePanel194.row styles the row from
                // it.
                row.setSelected(saved.contains(getItem(position).id));
                LivePanel194.row(row);
                return row;
            }
        });
        browserEmpty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
        int playing = LiveBrowser.playingPosition(rows, liveChannel);
        // Scrolls to the playing channel when it is in the list.
        if (playing >= 0) channelList.setSelection(playing);
        panelInfo();
    }

    /** The panel's line on the playing channel (PlayerPolish reads "Watching · name\nprogramme"), then LivePanel194's now / next. */
    private void panelInfo() {
        long now = System.currentTimeMillis();
        // A programme line appears only when the schedule passes GuidePolicy126.usable for the
        // current time.
        Epg.Programme current = liveChannel != null && GuidePolicy126.usable(liveSchedule, now) ? liveSchedule.current(now) : null;
        browserNow.setText(liveChannel == null ? "" : "Watching · " + liveChannel.name + (current == null ? "" : "\n" + current.title));
        LivePanel194.info(this);
    }

    /** The playing channel's guide into liveSchedule, off the main thread as MainActivity.loadGuide does. */
    private void loadLiveGuide() {
        // Loads once per channel and one load at a time: a loaded schedule or a running task
        // returns here. executeTune162 clears liveSchedule for the next channel.
        if (provider == null || liveChannel == null || liveSchedule != null || liveInfoTask != null) return;
        // Captured, so the task and its result check refer to the channel that was playing when
        // the load was requested.
        final Xtream.Connection connection = provider; final Playlist.Channel channel = liveChannel;
        liveInfoFailed = false;
        liveInfoTask = guideWork.submit(() -> {
            Epg.Schedule found = null;
            Xtream.CancellableTransport network = connection.guideNetwork();
            try { found = connection.guide(channel, network); } catch (Exception failed) { /* no schedule: liveInfoFailed */ }
            finally { network.close(); }
            // An interrupt from cancel(true) or shutdownNow means nothing is posted back.
            if (Thread.currentThread().isInterrupted()) return;
            final Epg.Schedule schedule = found;
            runOnUiThread(() -> {
                // A result for a channel that has since been switched away from, or one arriving
                // after destroy, is dropped without touching the fields.
                if (channel != liveChannel || isDestroyed()) return;
                // A null schedule sets liveInfoFailed, recording that no guide came back.
                liveInfoTask = null; liveSchedule = schedule; liveInfoFailed = schedule == null;
                panelInfo();
            });
        });
    }

    /** Builds the engine through PlaybackCore165 and starts uri at resumePosition. */
    void beginPlayback() {
        // Does nothing for an activity without the ticket or with no uri.
        if (!ownsPlayback || uri == null) return;
        // The generation rises before the listener is built, so callbacks from the previous engine
        // fail PlayerActivity$5's check.
        generation++;
        failureMessage = null;
        errorPane.setVisibility(View.GONE);
        status.setText("Starting…");
        identity.setText(title);
        playbackHealth.reset(SystemClock.elapsedRealtime());
        mediaAccess = provider == null ? null : EncryptedDnsUi.access(this, provider);
        // The provider's media access is prepared before the data sources that use it are built.
        if (mediaAccess != null) mediaAccess.prepare();
        DataSource.Factory sources = (DataSource.Factory) UkRivalPlayer.sourceFactory(this, new PlayerActivity$$ExternalSyntheticLambda7(this, mediaAccess));
        ExoPlayer.Builder builder = new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(sources));
        // The premium buffer defaults, then the device's and the chosen profile's (Settings → Playback).
        Bridge.playerBuilder(this, builder);
        FeatureSettings193.player(this, builder);
        // The engine comes from PlaybackCore165.build, using the builder as configured above.
        player = PlaybackCore165.build(this, builder);
        listener125 = new PlayerActivity$5(this, player, generation);
        player.addListener(listener125);
        picture.setPlayer(player);
        Bridge.playerCreated(this);
        MediaItem.Builder item = new MediaItem.Builder().setUri(uri);
        String mime = NativeCinema.mime(uri);
        if (!mime.isEmpty()) item.setMimeType(mime);
        String path = Uri.parse(uri).getPath();
        // NativeCinema's MIME type is applied first, and a path ending in .m3u8 in any case
        // overrides it with the HLS type. For example, /live/1.M3U8?x=1 counts as HLS, because the
        // query is not part of the path.
        if (path != null && path.toLowerCase(Locale.ROOT).endsWith(".m3u8")) item.setMimeType("application/x-mpegURL");
        try {
            // Live channels start at the default position (C.TIME_UNSET); on-demand items start at
            // resumePosition in milliseconds.
            player.setMediaItem(item.build(), liveChannel == null ? resumePosition : C.TIME_UNSET);
        } catch (IllegalStateException unsupported) {
            // No media source for this kind of stream (this build carries no HLS module).
            showFailure(PlaybackDiagnostic.error(unsupported, PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED));
            // Returns before prepare, so no playback and no tick loop start for an item that
            // cannot be played.
            return;
        }
        player.prepare();
        // resumePlay is true unless something else changed it. Channel and output switches set it
        // again, and a retry keeps its current value.
        player.setPlayWhenReady(resumePlay);
        FirePlayback.attach(this, player, title);
        CinemaFlow.attach(this, player);
        CinemaMenu208.hide(this); // the cinema's Sources / Player move into the options sheet
        UkRivalPlayer.started(this);
        TvFeatures176.note(this);
        // Removing first keeps a restarted playback from running two tick loops.
        handler.removeCallbacks(ticker);
        handler.post(ticker);
        revealControls();
    }

    void stateChanged(ExoPlayer engine, int attempt, int state) {
        playbackHealth.observe(SystemClock.elapsedRealtime(), state, engine.getPlayWhenReady(), engine.isPlaying(), engine.getCurrentPosition());
        // Reset to 0 on any other state, so it only ever marks the current buffering spell.
        bufferingSince = state == Player.STATE_BUFFERING ? SystemClock.elapsedRealtime() : 0;
        // The stored progress is applied at the first READY, when the real duration is known.
        if (state == Player.STATE_READY) { if (resumePending) resume(engine); status.setText(liveChannel != null ? "Live" : ""); }
        else if (state == Player.STATE_BUFFERING) status.setText("Loading…");
        else if (state == Player.STATE_ENDED) { status.setText("Ended"); saveProgress(true); revealControls(); }
        // Auto-play on: AutoNext116's "Up next" counts down; off: PlaybackEnhancements' "Next episode" waits for a choice.
        if (autoNext()) AutoNext116.state(this, engine, attempt, state);
    }

    /** Settings → Playback → "Auto-play next episode" (PlaybackEnhancements' pref, off by default). */
    private boolean autoNext() { return getSharedPreferences("rivaltv_polish", MODE_PRIVATE).getBoolean("autonext", false); }

    /** Seeks to the stored progress when it still fits this stream (ViewingProgress.resume). */
    private void resume(ExoPlayer engine) {
        resumePending = false;
        // The store is locked on its class while this item's record is read, as saveProgress does
        // when writing.
        synchronized (ProgressStore.class) { resumeRecord = ProgressStore.of(provider).get(progressIdentity.mediaId); }
        // ViewingProgress.resume returns 0 when the record no longer fits this duration,
        // seekability or live state. resumeRecord is then cleared to mean the item starts over.
        long at = ViewingProgress.resume(resumeRecord, engine.getDuration(), engine.isCurrentMediaItemSeekable(), liveChannel != null);
        if (at > 0) { engine.seekTo(at); Toast.makeText(this, "Resuming at " + clock(at), Toast.LENGTH_SHORT).show(); }
        else resumeRecord = null;
    }

    static String clock(long ms) {
        // For example, 3725000 ms is 3725 s and shows 1:02:05, while 125000 ms shows 2:05.
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60);
    }

    void playingChanged(boolean playing) {
        toggle.setText(playing ? "Pause" : "Play");
        // The controls come up whenever playback stops or pauses, so the state stays visible.
        if (!playing) revealControls();
    }

    /** Automatic recovery first, then the m3u8→ts switch, then the friendly message. */
    void playerError(PlaybackException error) {
        String technical = PlaybackDiagnostic.error(error, error.errorCode);
        int http = PlaybackFailure.httpCode(error);
        // An I/O failure that carries an HTTP status gets its own code: a 404 becomes
        // "[PLAY-HTTP-404] " followed by the explanation.
        if (http > 0 && technical.startsWith("[PLAY-IO/")) technical = "[PLAY-HTTP-" + http + "] " + PlaybackFailure.explanation(http);
        // Each recovery step returns true once it has taken the error over. || stops at the first
        // that does, and the later steps never run.
        if (PlaybackRecovery.handle(this) || LiveOutputRecovery141.recover(this, technical)
                || UkRivalPlayer.failure(this, technical)) return;
        // A cinema source that fails gives way to the next best one, or offers the others.
        if (CinemaFlow.hasContext(this)) CinemaFlow.failure(this);
        // CinemaFlow.failure may finish the activity, and in that case no failure pane is shown.
        if (isFinishing()) return;
        showFailure(technical);
    }

    void showFailure(String technical) {
        // A non-null failureMessage also stops hideControls from hiding the bar, feeds Back's
        // decision and blocks recovery notices in tick.
        failureMessage = technical;
        PlaybackCore165.error(this, technical);
        status.setText("Playback stopped");
        failureText.setText(FriendlyPlaybackError.text(technical));
        errorPane.setVisibility(View.VISIBLE);
        errorPane.requestFocus();
    }

    void retryPlayback() {
        if (!ownsPlayback) return;
        // Every retry gets a fresh engine and generation. PlaybackRestart.position decides where
        // it starts, depending on whether a channel is live.
        releasePlayer();
        resumePosition = PlaybackRestart.position(liveChannel != null, resumePosition);
        beginPlayback();
    }

    /** Once a second: the timeline, the progress save every 15 s and the recovery watchdogs. */
    private void tick() {
        // Returning here also ends the once-a-second loop, since the next post comes at the end;
        // beginPlayback posts it again.
        if (player == null || isFinishing()) return;
        long position = player.getCurrentPosition(), duration = player.getDuration();
        // Treated as live when a provider channel is playing or the engine reports the item as
        // live.
        boolean live = liveChannel != null || player.isCurrentMediaItemLive();
        timeline.setVisibility(PlayerPresentation.showSeek(liveChannel != null, live, player.isCurrentMediaItemSeekable(), duration) ? View.VISIBLE : View.GONE);
        // The bar counts seconds, so a 5400000 ms film gives a maximum of 5400. An unknown or zero
        // duration leaves the bar unchanged.
        if (duration > 0) { timeline.setMax((int) (duration / 1000)); timeline.setProgress((int) (position / 1000)); }
        playbackHealth.observe(SystemClock.elapsedRealtime(), player.getPlaybackState(), player.getPlayWhenReady(), player.isPlaying(), position);
        String notice = playbackHealth.recovery(liveChannel != null);
        // The recovery notice replaces the status at most once while recoveryNotice stays true,
        // and never over a failure.
        if (notice != null && !recoveryNotice && failureMessage == null) { recoveryNotice = true; status.setText(FriendlyPlaybackError.text(notice)); }
        // saveProgress(false) applies the 15 s spacing itself.
        saveProgress(false);
        if (!autoNext() || player.getPlaybackState() != Player.STATE_ENDED) Bridge.playerTick(this); // auto-play on: at an episode's end AutoNext116's prompt is the only one
        PlaybackRecovery.tick(this);
        CinemaFlow.update(this);
        FirePlayback.update(this);
        handler.postDelayed(ticker, 1000);
    }

    /** Stores where an on-demand item stands in the account's viewing progress; now skips the 15 s spacing. */
    void saveProgress(boolean now) {
        // Stores only on-demand provider items that have a progress identity. Nothing is stored
        // before resume() has checked the stored position, so the opening position cannot
        // overwrite it.
        if (player == null || progressIdentity == null || provider == null || liveChannel != null || resumePending) return;
        long position = player.getCurrentPosition(), duration = player.getDuration();
        // For example, with the last save at 100000 ms elapsed, a call at 110000 returns and one
        // at 115000 saves. now skips that wait, but an unknown duration still saves nothing.
        if (duration == C.TIME_UNSET || !now && SystemClock.elapsedRealtime() - lastProgressSave < 15_000) return;
        boolean ended = player.getPlaybackState() == Player.STATE_ENDED;
        synchronized (ProgressStore.class) {
            ProgressStore.of(provider).update(progressIdentity, position, duration, player.isCurrentMediaItemSeekable(), false, ended, System.currentTimeMillis());
        }
        // The spacing uses elapsedRealtime, so a wall-clock change cannot stall or hurry saves;
        // the stored record gets the wall-clock time.
        lastProgressSave = SystemClock.elapsedRealtime();
        lastSavedPosition = position; lastSavedDuration = duration; lastSavedEnded = ended;
    }

    boolean nearEnd145() {
        if (player == null || liveChannel != null) return false;
        long duration = player.getDuration();
        // True within ViewingProgress.completionWindow of the end; false for live items and for
        // unknown or zero durations.
        return duration != C.TIME_UNSET && duration > 0 && player.getCurrentPosition() >= duration - ViewingProgress.completionWindow(duration);
    }

    /**
     * After NextEpisode150 moves on, the bar's name shows the new title.
     */
    void autoNext116(Playlist.Channel next, ViewingProgress.Item item) { NextEpisode150.advance(this, next, item); identity.setText(title); }

    /** A switch waits 300 ms, so a quick run of choices tunes only the last one. */
    void switchChannel(Playlist.Channel channel) {
        if (!ownsPlayback || channel == null) return;
        // Each call cancels the pending tune. The new ChannelTune162 carries this generation, so
        // three quick channel-up presses tune only the third.
        cancelTune162();
        tune162 = new ChannelTune162(this, channel, generation);
        status.setText("Tuning " + ChannelLabels.title(channel.name) + "…");
        handler.postDelayed(tune162, 300);
    }

    void executeTune162(ChannelTune162 tune, Playlist.Channel channel, int attempt) {
        // Runs only for the latest tune, with an unchanged generation, while this activity still
        // owns playback.
        if (tune != tune162 || attempt != generation || !ownsPlayback || isFinishing()) return;
        tune162 = null;
        releasePlayer();
        // LiveTransport161 picks the stream URL for the channel, and Session is updated so other
        // screens see what is playing.
        liveChannel = channel; uri = LiveTransport161.select(provider, channel.url); title = channel.name;
        Session.playingChannel = channel; Session.playingUri = uri; Session.playingTitle = title;
        // A new channel starts at the live edge and playing, with its guide loaded afresh.
        resumePosition = 0; resumePlay = true; liveSchedule = null;
        beginPlayback();
    }

    /**
     * Each cancel or dismiss removes the pending callback or dialog and clears the field, so
     * calling it twice does nothing more.
     */
    void cancelTune162() { if (tune162 != null) handler.removeCallbacks(tune162); tune162 = null; }
    void cancelStart152() { if (start152 != null) handler.removeCallbacks(start152); start152 = null; }
    void cancelCheck() { if (check != null) handler.removeCallbacks(check); check = null; }
    /**
     * cancel(true) interrupts the guide task, which then posts nothing back.
     */
    void cancelLiveInfo() { if (liveInfoTask != null) liveInfoTask.cancel(true); liveInfoTask = null; handler.removeCallbacks(liveInfoTick); }
    void dismissAudio() { if (audioDialog != null) audioDialog.dismiss(); audioDialog = null; }
    void dismissSubtitles() { if (subtitleDialog != null) subtitleDialog.dismiss(); subtitleDialog = null; }

    Xtream.Connection provider154() { return provider; }
    String uri154() { return uri; }

    /** True while the activity holds a live engine that background audio may take over. */
    static boolean hasEngine125(Activity activity) {
        // Needs both the ticket and a built engine.
        return activity instanceof PlayerActivity && ((PlayerActivity) activity).ownsPlayback && ((PlayerActivity) activity).player != null;
    }

    /** Release with the step-by-step fallback of PlayerRelease148 around the ordered release. */
    void releasePlayer() { PlayerRelease148.release(this); }
    void releasePlayerLegacy148() { PlaybackCore165.release(this); }

    /** Ends this playback: the engine goes, the ticket is handed back. */
    void stopPlayback() {
        if (!ownsPlayback) return;
        SupportTrace.stopAction(this);
        // Whether an engine existed before the release is passed to the lease, together with
        // whether the item came from the provider.
        boolean created = player != null;
        CinemaFlow.detach(this);
        releasePlayer();
        // Cleared after the release, so later calls return at the top, including onDestroy's call
        // after finish.
        ownsPlayback = false;
        Session.playbackActive = false;
        Session.playbackLease.finish151(ticket, created && provider != null, SystemClock.elapsedRealtime());
        Bridge.playerStopped(this);
        CinemaFlow.afterStop(this);
    }

    void revealControls() {
        controls.setVisibility(View.VISIBLE);
        // Restarts the 5 s countdown on every call; hideControls itself decides whether hiding is
        // allowed.
        handler.removeCallbacks(hideControls);
        hideScheduled = true;
        handler.postDelayed(hideControls, 5000);
    }

    private void togglePlay() {
        if (player == null) return;
        // Flips play-when-ready rather than reading isPlaying, so a press while buffering still
        // toggles what the user wants.
        player.setPlayWhenReady(!player.getPlayWhenReady());
        revealControls();
    }

    /** The options sheet: audio, subtitles, the live output, the TV entries, background audio and stop. */
    private void options() {
        List<String> entries = new ArrayList<>();
        entries.add("Audio language");
        entries.add("Subtitles");
        // The output switch is offered only for provider live channels.
        if (liveChannel != null && provider != null) entries.add("Switch live output (HLS / TS)");
        TvFeatures176.append(this, entries);
        entries.add("Stop & exit to library");
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Playback options")
                .setItems(PlayerControls195.menu(entries.toArray(new CharSequence[0]), this), (d, which) -> {
                    String action = entries.get(which);
                    // TvFeatures176 gets the first say on every entry, including the ones it
                    // appended.
                    if (TvFeatures176.action(this, action)) return;
                    if (action.equals("Audio language")) tracks(C.TRACK_TYPE_AUDIO);
                    else if (action.equals("Subtitles")) tracks(C.TRACK_TYPE_TEXT);
                    else if (action.startsWith("Switch live")) switchOutput();
                    else new PlayerActivity$$ExternalSyntheticLambda20(this).run();
                }).setNegativeButton("Close", null).create();
        dialog.show();
        PlayerControls195.dialog(this, dialog);
        MoreMenu198.show(this, dialog);
        // BackgroundAudio124 adds its control only when the list's parent is a LinearLayout.
        if (dialog.getListView().getParent() instanceof LinearLayout)
            BackgroundAudio124.install(this, (LinearLayout) dialog.getListView().getParent(), dialog);
    }

    /** The audio or subtitle picker: the playing item's tracks of that type; subtitles also offer Off. */
    private void tracks(int type) {
        if (player == null) return;
        boolean audio = type == C.TRACK_TYPE_AUDIO;
        List<String> labels = new ArrayList<>();
        List<TrackSelectionOverride> choices = new ArrayList<>();
        int checked = -1, unsupported = 0;
        // Subtitles start with an Off entry at index 0 holding null, which is checked when text
        // tracks are disabled.
        if (!audio) { labels.add("Off"); choices.add(null); if (player.getTrackSelectionParameters().disabledTrackTypes.contains(type)) checked = 0; }
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            for (int i = 0; i < group.length; i++) {
                // Unsupported tracks are counted for the audio title, but not listed.
                if (!group.isTrackSupported(i)) { unsupported++; continue; }
                Format format = group.getTrackFormat(i);
                // Audio labels are numbered from 1 by list size. Subtitle labels pass the size
                // including Off, so the first subtitle also gets 1.
                labels.add(audio ? AudioLabel.name(format.language, format.label, choices.size() + 1, Locale.getDefault())
                        : SubtitleLabel.name(format.language, format.label, choices.size(), Locale.getDefault()));
                choices.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                // The first selected track is checked, unless Off already is.
                if (group.isTrackSelected(i) && checked < 0) checked = choices.size() - 1;
            }
        }
        // Off is not a track, so subtitles count one less.
        int supported = audio ? choices.size() : choices.size() - 1;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setNegativeButton("Close", null);
        if (supported == 0) builder.setTitle(audio ? "Audio language" : "Subtitles")
                .setMessage(audio ? AudioLabel.status(0, unsupported, player.getPlaybackState() == Player.STATE_BUFFERING) : "No subtitles available");
        else builder.setTitle(audio ? AudioLabel.status(supported, unsupported, false) : "Subtitles")
                .setSingleChoiceItems(labels.toArray(new CharSequence[0]), checked, (d, which) -> {
                    TrackSelectionOverride choice = choices.get(which);
                    // Off disables the type. Any track enables the type again and overrides its
                    // selection with the chosen track.
                    player.setTrackSelectionParameters(choice == null
                            ? player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type, true).build()
                            : player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type, false).setOverrideForType(choice).build());
                    d.dismiss();
                });
        AlertDialog dialog = builder.create();
        // Kept so that dismissAudio and dismissSubtitles can close it later.
        if (audio) audioDialog = dialog; else subtitleDialog = dialog;
        dialog.show();
        PlayerControls195.dialog(this, dialog);
    }

    /** The provider's other live output (m3u8 or ts) of the same channel, in a fresh engine. */
    private void switchOutput() {
        try {
            String other = provider.alternateLive(uri);
            // alternateLive may throw Xtream.Failure, shown as a long toast. No alternate, or the
            // same URL, leaves playback untouched.
            if (other == null || other.equals(uri)) { Toast.makeText(this, "No other live output for this channel", Toast.LENGTH_SHORT).show(); return; }
            releasePlayer();
            // The other output starts at the live edge rather than at a position.
            uri = other; Session.playingUri = other; resumePosition = 0; resumePlay = true;
            beginPlayback();
        } catch (Xtream.Failure failure) { Toast.makeText(this, failure.getMessage(), Toast.LENGTH_LONG).show(); }
    }

    /** Remote and media keys: play/pause, skip, channel up/down; any other key first shows the controls. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Media keys act only on key-down while an engine exists, and the handled ones return true
        // so they go no further.
        if (event.getAction() == KeyEvent.ACTION_DOWN && player != null) switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: togglePlay(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY: player.play(); revealControls(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: player.pause(); revealControls(); return true;
            // Fast-forward jumps 30 s ahead; rewind goes back 10 s, not below 0.
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: player.seekTo(player.getCurrentPosition() + 30_000); revealControls(); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND: player.seekTo(Math.max(0, player.getCurrentPosition() - 10_000)); revealControls(); return true;
            case KeyEvent.KEYCODE_CHANNEL_UP: case KeyEvent.KEYCODE_CHANNEL_DOWN:
                if (UkRivalPlayer.openChannels(this)) return true;
                // Channel up moves to the previous row (-1) and down to the next. UkRivalPlayer's
                // own list takes the key first when it opens.
                if (liveChannel != null) nextChannel(event.getKeyCode() == KeyEvent.KEYCODE_CHANNEL_UP ? -1 : 1);
                return true;
        }
        // With both the bar and the panel hidden, the first non-Back key only reveals the bar and
        // is consumed, so it triggers nothing underneath.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK
                && controls.getVisibility() != View.VISIBLE && channelPanel.getVisibility() != View.VISIBLE) {
            revealControls();
            return true;
        }
        // A key among the shown controls keeps them up for another 5 s.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() != KeyEvent.KEYCODE_BACK && controls.getVisibility() == View.VISIBLE) revealControls();
        return super.dispatchKeyEvent(event);
    }

    /** The neighbouring channel of the playing one in its group. */
    private void nextChannel(int delta) {
        // Neighbours come from the playing channel's whole group, with no favourites filter.
        List<Playlist.Channel> rows = LiveBrowser.rows(Session.channels, Browse.group(liveChannel), java.util.Collections.emptySet(), java.util.Collections.emptySet(), false);
        int at = LiveBrowser.playingPosition(rows, liveChannel);
        // Wraps around. With 5 rows at index 0, up gives (0 - 1 + 5) % 5 = 4, and at index 4 down
        // gives 0; a group of one row does nothing.
        if (at >= 0 && rows.size() > 1) switchChannel(rows.get((at + delta + rows.size()) % rows.size()));
    }

    @Override public void onBackPressed() {
        // Back first closes the panel, then may hide the bar, and only after that finishes the
        // activity through the default handling.
        if (channelPanel.getVisibility() == View.VISIBLE) { channelPanel.setVisibility(View.GONE); return; }
        if (PlayerPresentation.backHidesControls(controls.getVisibility() == View.VISIBLE, failureMessage != null)) { controls.setVisibility(View.GONE); return; }
        super.onBackPressed();
    }

    @Override protected void onResume() {
        super.onResume();
        TvFeatures176.resume(this);
        BackgroundAudio124.returnToPlayer(this, player);
    }

    /** Leaving the screen pauses the engine, unless background audio took it over. */
    @Override protected void onStop() {
        // Progress is saved before the pause. An engine kept by background audio goes on playing
        // and is not paused here.
        if (player != null && !BackgroundAudio124.keeping(player)) { saveProgress(true); player.pause(); }
        super.onStop();
    }

    @Override public void finish() {
        SupportTrace.playerFinish(this);
        // stopPlayback runs before super.finish, so the ticket goes back as soon as the screen
        // closes.
        stopPlayback();
        super.finish();
    }

    @Override protected void onDestroy() {
        SupportTrace.playerDestroy(this);
        UkRivalPlayer.destroyed(this);
        // shutdownNow interrupts a running guide load, so it posts nothing back to a destroyed
        // activity.
        guideWork.shutdownNow();
        stopPlayback();
        // A null token removes every pending runnable and message on this handler, including the
        // tick, hide and tune runnables.
        handler.removeCallbacksAndMessages(null);
        PlaybackRecovery.destroy(this);
        super.onDestroy();
    }
}
