/*
 * Runs the launcher screen: onCreate builds a shell whose navigation buttons call show, and show
 * closes what the old page held, empties content and builds the named page into it. Network work
 * runs on single-thread executors: providerWork for sign-in, restore, import and refresh,
 * guideWork for schedules, titleWork for details, search and favourites, homeWork for Home's
 * picks, playbackWork for the playback check. Each task posts back with runOnUiThread and checks a
 * Future, generation or ticket, so a stale or cancelled result is dropped. Session holds the
 * shared library; fields stay package-visible because other classes read them.
 */
package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.os.SystemClock;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.ralnenix.client.online.FirestickNavigation;
import tv.ralnenix.client.online.PlaybackStartup;
import tv.ralnenix.client.premium.Bridge;
import tv.ralnenix.client.premium.BrowseStyle;
import tv.ralnenix.client.online.HomeCatalogue;
import tv.ralnenix.client.premium.DiscoverActions;
import tv.ralnenix.client.premium.HomeData;
import tv.ralnenix.client.premium.HomePolicy;
import tv.ralnenix.client.premium.SharpStyle;
import tv.ralnenix.client.premium.LaunchPolish;
import tv.ralnenix.client.premium.LoginPolish;
import tv.ralnenix.client.premium.StartupUX;
import tv.ralnenix.client.premium.TonePolish;
import tv.ralnenix.client.online.CatalogueEntry;
import tv.ralnenix.client.online.CinemaPanel;
import tv.ralnenix.client.sports.LiveHub;
import tv.ralnenix.premium.CinemaTvRepair;
import tv.ralnenix.premium.LoadingFocus;
import tv.ralnenix.premium.DispatchSync;
import tv.ralnenix.premium.NativeTelemetry;
import tv.ralnenix.premium.NavigationCommit;
import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.PosterReuse;
import tv.ralnenix.premium.PremiumStyle;
import tv.ralnenix.premium.SearchActions;
import tv.ralnenix.premium.SignInPolish;
import tv.ralnenix.premium.TvComfort117;

/**
 * The launcher screen: a TV rail or phone tabs around one scrolling page. The hooks of the other
 * classes read its fields by name (page, content, rail, navigation …), so each is declared here.
 */
public class MainActivity extends Activity {
    /** Page names in rail order, with the label each navigation button shows. */
    static final String[] PAGES = {"Library", "Channels", "Guide", "Movies", "Series", "Search", "Saved", "Cinema", "Football", "Settings"};
    /**
     * Parallel to PAGES: index i labels page i, and title() maps one to the other, so both arrays
     * keep the same length and order.
     */
    static final String[] LABELS = {"Home", "Live TV", "Guide", "Movies", "Series", "Search", "Favourites", "Cinema", "Sports", "Settings"};

    /**
     * The page on show; null until the first show, so show's comparisons run on the new name, not
     * on this.
     */
    String page;
    /**
     * television is fixed at onCreate; busy is true from submit until the request's result runs on
     * the main thread or cancelProvider clears it, and a new request meanwhile is refused.
     */
    boolean television, busy;
    /**
     * connectionPanel is the sign-in's progress panel while it shows; connected clears it.
     */
    LinearLayout root, rail, content, connectionPanel;
    HorizontalScrollView navigationScroll;
    ScrollView pageScroll;
    /**
     * Every page's button keyed by page name, in rail order; show marks the selected one. On a
     * phone the Settings button sits in the header, not the rail.
     */
    final Map<String, Button> navigation = new LinkedHashMap<>();
    /** The page the Credits page returns to. */
    String creditsReturn = "About";
    SavedAccountStore accountStore;

    // ---- Provider: sign-in form, playlist import, saved account, sign out ----
    /** The sign-in form: a full-screen dialog; SetupSettings147 and the polish hooks restyle it by these names. */
    Dialog loginScreen;
    LinearLayout loginFormShell, loginFields;
    Button loginConnect;
    TextView loginFormStatus;
    // ---- Library refresh: the state LibraryBar161, LibraryDiagnostic163 and DispatchSync read ----
    /** One provider request at a time: sign-in, restore, import or refresh. */
    final ExecutorService providerWork = Executors.newSingleThreadExecutor();
    /**
     * The running request's Future; submit compares it so results of a replaced or cancelled
     * request are dropped. The executor has one thread, so a cancelled request that keeps running
     * still finishes before the next one starts.
     */
    Future<?> providerTask;
    /** The connection a refresh replaces; null when none runs. */
    Object refreshingOwner;
    /**
     * cachePhase is the running request's latest phase text; refreshNotice is the line Home shows
     * after a refresh ends, such as "Library updated" or a failure message.
     */
    String cachePhase, refreshNotice;
    /** The opening screen while the remembered account reconnects. */
    Dialog startupProgress, refreshDialog, libraryLoading;
    /**
     * startupAttempt is set once restore runs; backgroundRefreshing lasts from a background
     * refresh's start to refreshEnded; automaticRefresh mirrors the saved automatic_refresh
     * preference.
     */
    boolean startupAttempt, backgroundRefreshing, automaticRefresh;
    /**
     * Holds the hidden category tokens under "hidden" and the automatic_refresh switch.
     */
    SharedPreferences visibilityPrefs;

    /**
     * Order matters: television must be known before the storage setup, the launcher choice and
     * the shell; the shell must exist before the header, theme and bridge hooks that look for its
     * views; startup runs last, on the finished screen.
     */
    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Crash143.install(this);
        SupportTrace.mainCreate(this);
        television = TvUi.television(this);
        StorageSpace177.configure(television);
        LauncherIdentity.select(this, television);
        accountStore = new SavedAccountStore(this);
        visibilityPrefs = getSharedPreferences("category_visibility", MODE_PRIVATE);
        automaticRefresh = visibilityPrefs.getBoolean("automatic_refresh", false);
        // The caches that need this context are set up before the first page is drawn.
        GuideCache168.init(this); GuideFallback127.init(this); MemberTools193.init(this); tv.ralnenix.client.online.CinemaSnapshot.init(this);
        TvUi.fullscreen(this);
        setContentView(shell());
        if (!television) MobileHeader145.install(this, root);
        // PageTheme installs StudioShell, which builds the phone's bottom tabs or hands TV to TvShell.
        PremiumStyle.application(this);
        Bridge.opened(this);
        startup();
    }

    /** The rail (TV, left) or the header and tab strip (phone, top), then the page below. */
    private View shell() {
        root = new LinearLayout(this);
        // TV lays the rail and the page side by side; a phone stacks the header, the tab strip and
        // the page.
        root.setOrientation(television ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setBackgroundColor(TvUi.BG);
        rail = new LinearLayout(this);
        rail.setOrientation(television ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < PAGES.length; i++) {
            final String name = PAGES[i];
            // Every page gets a button, Settings on a phone included, so navigation always holds
            // all of PAGES.
            Button button = TvUi.navigation(this, LABELS[i], () -> show(name));
            button.setContentDescription(LABELS[i]);
            navigation.put(name, button);
            // On a phone Settings is kept out of the tab strip; the header adds it later.
            if (!television && name.equals("Settings")) continue;
            if (!television) button.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
            rail.addView(button);
        }
        // The standalone Online screen (OnlineActivity) opens from its own button on the rail.
        CatalogueEntry.attach(this, rail);
        pageScroll = new ScrollView(this);
        pageScroll.setFillViewport(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = TvUi.dp(this, television ? 28 : 16);
        content.setPadding(pad, pad, pad, pad);
        pageScroll.addView(content, new ScrollView.LayoutParams(-1, -2));
        // On TV the rail scrolls vertically in a 152 dp column and the page takes the remaining
        // width through weight 1.
        if (television) {
            ScrollView frame = new ScrollView(this);
            frame.addView(rail, new ScrollView.LayoutParams(-1, -2));
            root.addView(frame, new LinearLayout.LayoutParams(TvUi.dp(this, 152), -1));
            root.addView(pageScroll, new LinearLayout.LayoutParams(0, -1, 1));
        } else {
            // MobileHeader145 merges this header (logo and Settings) with the tab strip below it.
            LinearLayout header = new LinearLayout(this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            ImageView logo = new ImageView(this);
            logo.setImageResource(R.drawable.rival_brand);
            logo.setContentDescription("RivalTV");
            header.addView(logo, new LinearLayout.LayoutParams(TvUi.dp(this, 36), TvUi.dp(this, 36)));
            header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
            Button settings = navigation.get("Settings");
            settings.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
            header.addView(settings);
            root.addView(header, new LinearLayout.LayoutParams(-1, -2));
            navigationScroll = new MobileNavigation137(this);
            navigationScroll.setHorizontalScrollBarEnabled(false);
            navigationScroll.addView(rail, new HorizontalScrollView.LayoutParams(-2, TvUi.dp(this, 48)));
            root.addView(navigationScroll, new LinearLayout.LayoutParams(-1, -2));
            // Height 0 with weight 1 gives the page whatever height the header and tab strip
            // leave.
            root.addView(pageScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        return root;
    }

    /**
     * Opens the library at start: a remembered account (unless signed out) reconnects behind the
     * opening screen; with none the Library page shows how to get one.
     */
    private void startup() {
        SupportTrace.startup(this);
        // A remembered account is restored only if the user has not signed out; a paused or
        // missing account opens Home without trying.
        boolean restore = !SignOut197.paused(this) && accountStore.exists();
        SupportTrace.restoreDecision(restore);
        // StartupUX.initial must also agree; otherwise, as with no account, Library shows at once.
        if (restore && StartupUX.initial(this)) { restore(); return; }
        SupportTrace.noSnapshot(this);
        show("Library");
    }

    @Override protected void onStart() { super.onStart(); SupportTrace.mainStart(this); DispatchSync.start(this); }
    @Override protected void onStop() { SupportTrace.mainStop(this); DispatchSync.stop(this); super.onStop(); }
    @Override protected void onDestroy() {
        SupportTrace.mainDestroy(this); DispatchSync.destroy(this);
        // Every executor is stopped with interrupts and the pending search removed, so queued work
        // ends; a result still in flight checks isDestroyed before touching the screen.
        if (providerTask != null) providerTask.cancel(true);
        providerWork.shutdownNow();
        guideWork.shutdownNow();
        searchDelay.removeCallbacksAndMessages(null);
        titleWork.shutdownNow();
        homeWork.shutdownNow();
        artwork.close();
        playbackWork.shutdownNow();
        if (loginScreen != null) loginScreen.dismiss();
        closeCinema();
        LiveHub.close(this); cancelFootball();
        super.onDestroy();
    }
    @Override public void onUserInteraction() { super.onUserInteraction(); DispatchSync.interacted(this); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The cinema grid's select gate goes first; then the TV remote's focus routing.
        if (CinemaTvRepair.dispatch(this, event) || FirestickNavigation.dispatch(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }

    /**
     * Back leaves Credits for the page that opened it, then steps out of an open title one level
     * at a time, then returns to Library; only on Library does it leave the activity.
     */
    @Override public void onBackPressed() {
        if ("Credits".equals(page)) show(creditsReturn);
        else if (demandTitle != null) demandBack();
        else if (!"Library".equals(page)) show("Library");
        else super.onBackPressed();
    }

    /** The page body; hooks add to it. */
    LinearLayout scrollBody() { return content; }

    /** Switches to the named page and marks its navigation button. */
    void show(String name) {
        // A sign-in dialog left open from Provider or Member is dismissed and forgotten before the
        // page changes.
        if (loginScreen != null) { loginScreen.dismiss(); loginScreen = null; }
        closeCinema();
        // The open title survives only a redraw of the same page; going to another page abandons
        // its load and forgets it.
        if (!name.equals(page)) dropTitle();
        LiveHub.close(this); cancelFootball();
        // The Settings page's scroll and focus are captured while pageScroll still shows the old
        // page, before page changes.
        settingsSurface = SettingsSurface.capture(settingsSurface, true, page, pageScroll);
        page = name;
        Navigation136.channels = name.equals("Channels");
        content.removeAllViews();
        closeTitleAdapters();
        // Favourite ids are re-read for every page, so hearts and labels follow the provider now
        // in Session.
        saved = FavouriteStore.ids(this, Session.provider);
        // Continue watching is recomputed for every page, before any page that shows it is built.
        refreshContinue();
        for (Map.Entry<String, Button> entry : navigation.entrySet()) entry.getValue().setSelected(entry.getKey().equals(name));
        switch (name) {
            case "Library": library(); break;
            case "About": about(); break;
            case "Credits": credits(); break;
            case "Settings": settings(); break;
            case "Provider": provider(); break;
            case "Import": playlistImport(); break;
            case "Privacy": privacy(); break;
            case "Cinema": cinemaPanel = new CinemaPanel(this, content); break;
            // A false return means PremiumUkLive did not take the page, so the plain Channels list
            // is built.
            case "Channels": if (!PremiumUkLive.show(this, content)) channelsPage(); break;
            case "Guide": guidePage(); break;
            case "Member": member(); break;
            // With a metadata key (as Home's online home) the TMDB catalogue by category, which hands back to showDemand.
            case "Movies": case "Series": if (getSharedPreferences("online_sources", MODE_PRIVATE).getString("tmdb_token", "").trim().isEmpty()) showDemand(); else cinemaPanel = (CinemaPanel) tv.ralnenix.client.online.MoviesCatalogue.open(this, content, name); break;
            case "Search": searchPage(); break;
            case "Football": LiveHub.render(this, content); break;
            case "Saved": savedPage(); break;
            // Any other name gets a bare heading: its label, or the name itself when it is not in
            // PAGES.
            default: TvUi.heading(content, title(name), null);
        }
        // Each new page starts at the top.
        pageScroll.scrollTo(0, 0);
        NavigationCommit.finish(this);
        PremiumTv219.page(content, this);
    }

    private static String title(String name) {
        // For example "Saved" gives "Favourites", while "Privacy", not in PAGES, stays "Privacy".
        for (int i = 0; i < PAGES.length; i++) if (PAGES[i].equals(name)) return LABELS[i];
        return name;
    }

    private void library() {
        TvUi.heading(content, "Home", AboutInfo.DESCRIPTION);
        // With no provider and no imported channels Home offers ways in; otherwise the account
        // line and a home follow.
        if (Session.provider == null && Session.channels.isEmpty()) {
            content.addView(TvUi.text(this, Session.importNote, 15, TvUi.MUTED));
            LinearLayout actions = TvUi.actionBar(this);
            TvUi.toolbarAction(actions, TvUi.primary(this, "Sign in", () -> show("Provider")), 180, !television);
            TvUi.toolbarAction(actions, TvUi.button(this, "Member sign-in", () -> show("Member")), 180, !television);
            TvUi.toolbarAction(actions, TvUi.button(this, "Import playlist", () -> show("Import")), 180, !television);
            content.addView(actions);
            // The bundled sample film, for trying the player; it saves to Favourites under its own id.
            LinearLayout sample = TvUi.actionBar(this);
            // The sample film plays as a direct address, without the provider's account check.
            TvUi.toolbarAction(sample, TvUi.button(this, "Play sample film", () -> play(Session.SAMPLE_URI, "Big Buck Bunny")), 180, false);
            // The heart redraws Library, so its label flips between save and remove.
            TvUi.toolbarAction(sample, TvUi.button(this, Favourites.action(saved.contains(Session.SAMPLE_ID)), () -> { toggle(Session.SAMPLE_ID); show("Library"); }), 180, false);
            content.addView(sample);
        } else { libraryPanel(); home(); }
    }

    private void about() {
        TvUi.heading(content, "About RivalTV", AboutInfo.DESCRIPTION);
        content.addView(TvUi.text(this, AboutInfo.CONTENT, 15, TvUi.TEXT));
        content.addView(TvUi.text(this, AboutInfo.COMPATIBILITY, 15, TvUi.MUTED));
        content.addView(TvUi.button(this, "Credits & licences", () -> { creditsReturn = "About"; show("Credits"); }));
    }

    private void credits() {
        TvUi.heading(content, "Credits & licences", null);
        content.addView(link(AboutInfo.SAMPLE));
        content.addView(link("Film: " + AboutInfo.FILM_URL + "\nSource: " + AboutInfo.SOURCE_URL + "\nLicence: " + AboutInfo.LICENCE_URL));
        content.addView(link(AboutInfo.MEDIA3));
        content.addView(TvUi.button(this, "Back", () -> show(creditsReturn)));
    }

    private TextView link(String text) {
        TextView view = TvUi.text(this, text, 14, TvUi.TEXT);
        Linkify.addLinks(view, Linkify.WEB_URLS);
        return view;
    }

    // ---- Provider: sign-in form, playlist import, saved account, sign out ----

    /** Provider work off the main thread; returns what the main thread does once it has finished. */
    private interface ProviderWork { Runnable run(Xtream.Progress progress) throws IOException; }
    /**
     * Receives the request's failure on the main thread; its message is shown as it is.
     */
    private interface Failed { void accept(Xtream.Failure failure); }

    /**
     * Runs one provider request at a time with busy set, posting each phase to the main thread.
     * A request cancelled meanwhile (providerTask replaced or cleared) hands back nothing.
     */
    private void submit(ProviderWork work, Xtream.Progress phases, Failed failed) {
        // A request while another runs is dropped without a word; signIn and memberSignIn check
        // busy themselves to say why.
        if (busy) return;
        busy = true;
        // self holds this request's own Future. Callers run on the main thread and every
        // comparison runs there through runOnUiThread, so self[0] is stored before anything
        // compares it.
        final Future<?>[] self = new Future<?>[1];
        self[0] = providerTask = providerWork.submit(() -> {
            Runnable done;
            // Phases of a request that has been replaced or cancelled are not shown.
            try { done = work.run(phase -> runOnUiThread(() -> { if (providerTask == self[0]) { cachePhase = phase; phases.phase(phase); } })); }
            catch (IOException | RuntimeException error) {
                // Only Failure messages are safe to show; anything else becomes the generic network message.
                Xtream.Failure failure = error instanceof Xtream.Failure ? (Xtream.Failure) error : Xtream.networkFailure(error);
                done = () -> failed.accept(failure);
            }
            Runnable finish = done;
            runOnUiThread(() -> {
                // A replaced or cancelled request leaves busy and providerTask to whoever replaced
                // it; a destroyed activity shows nothing.
                if (providerTask != self[0] || isDestroyed()) return;
                // State is cleared before finish runs, so finish may start another request at
                // once.
                busy = false; providerTask = null; cachePhase = null;
                finish.run();
            });
        });
    }

    /** Cancel on a loading panel: the request is abandoned and the visible library stays. */
    private void cancelProvider() {
        // cancel(true) interrupts the worker; if it still returns, submit drops the result because
        // providerTask no longer matches.
        if (providerTask != null) providerTask.cancel(true);
        SupportTrace.cancel(this);
        // startupProgress is only forgotten; the caller's own cancel action hides the restore
        // panel.
        busy = false; providerTask = null; cachePhase = null; startupProgress = null;
        // Three cases: a refresh reports "Refresh cancelled" and keeps the shown library; a
        // sign-in closes its panel, says so and re-enables the form; anything else, such as the
        // startup restore, returns to Library.
        if (refreshingOwner != null) refreshEnded((Xtream.Connection) refreshingOwner, "Refresh cancelled", false);
        else if (libraryLoading != null) { connected(); loginFormStatus.setText("Connection cancelled."); formEnabled(true); }
        else show("Library");
    }

    /** The movie and series catalogues of a new connection; its channels are closed if they fail. */
    private static LibraryRefresh complete(Xtream.Connection connection, Xtream.Progress progress) throws IOException {
        // A new connection's channel store is closed here on failure, since no LibraryRefresh yet
        // owns it; the error is rethrown unchanged.
        try { return LibraryRefresh.completeConnected(connection, connection.network(), progress); }
        catch (IOException | RuntimeException error) { CatalogueStore.close(connection.channels); throw error; }
    }

    /** A new connection replaces the whole session; it counts as this session's loaded library. */
    private void publish(LibraryRefresh library) {
        // Session is cleared before the new library goes in, so nothing of the old account stays;
        // the automatic refresh clock then starts for the new provider.
        Session.clear();
        library.publish();
        Session.autoRefresh.loaded(Session.provider, System.currentTimeMillis());
        DispatchSync.completed(this, Session.channels, Session.provider);
        HomeData.refreshed(this);
    }

    /** Home's account line: counts, the provider's account summary or the import note, and its actions. */
    private void libraryPanel() {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        // A missing movie or series catalogue counts as 0, so a playlist import reads "n channels
        // · 0 films · 0 series".
        panel.addView(TvUi.text(this, Session.channels.size() + " channels · "
                + (Session.movies == null ? 0 : Session.movies.titles.size()) + " films · "
                + (Session.series == null ? 0 : Session.series.titles.size()) + " series", 18, TvUi.TEXT));
        // A member sees its own account (its login at the mediation server), not the supplier's connection counts.
        panel.addView(TvUi.text(this, Session.provider == null ? Session.importNote : Session.provider.hybrid198 != null
                ? AccountDisplay186.label(Session.provider.vod198.account) : Session.provider.account.summary(), 14, TvUi.MUTED));
        // The last refresh's result, until the next refresh clears it.
        if (refreshNotice != null) panel.addView(TvUi.text(this, refreshNotice, 14, TvUi.TEXT));
        LinearLayout actions = TvUi.actionBar(this);
        // Only a provider account can refresh; an imported playlist has only Manage connection.
        if (Session.provider != null) TvUi.toolbarAction(actions, TvUi.primary(this, "Refresh library", this::refreshAll), 180, false);
        TvUi.toolbarAction(actions, TvUi.button(this, "Manage connection", () -> show("Provider")), 180, false);
        panel.addView(actions);
        if (Session.provider != null) {
            LinearLayout account = TvUi.actionBar(this);
            Button signOut = TvUi.button(this, "Sign out", this::signOut);
            SignOut197.button(this, signOut);
            TvUi.toolbarAction(account, signOut, 180, false);
            panel.addView(account);
            // The switch writes automaticRefresh and its preference (premium AutomaticRefreshListener).
            Switch automatic = new Switch(this);
            automatic.setText("Refresh automatically");
            automatic.setChecked(automaticRefresh);
            // The listener class is loaded by name; if it cannot be made the switch is left off
            // the panel rather than shown without an effect.
            try {
                java.lang.reflect.Constructor<?> listener = Class.forName("tv.ralnenix.client.premium.AutomaticRefreshListener").getDeclaredConstructor(Activity.class);
                listener.setAccessible(true);
                automatic.setOnCheckedChangeListener((CompoundButton.OnCheckedChangeListener) listener.newInstance(this));
                panel.addView(automatic);
            } catch (ReflectiveOperationException ignored) {}
        }
        content.addView(panel);
        LibraryBar161.update(this);
    }

    private EditText input(String hint, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        // Secret fields mask their text; the others use the URI keyboard variant, which suits
        // server addresses.
        field.setInputType(secret ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        return field;
    }

    /**
     * "Manage connection": the sign-in form in a full-screen dialog over the Provider page. The
     * hooks find it by field name: exactly three EditTexts (server, username, password) in
     * loginFields, whose parent card also holds the status line and the row with loginConnect.
     */
    private void provider() {
        TvUi.heading(content, "Manage connection", Session.provider != null ? Session.provider.account.summary() : null);
        loginFormShell = new LinearLayout(this);
        loginFormShell.setOrientation(LinearLayout.VERTICAL);
        int pad = TvUi.dp(this, 24);
        loginFormShell.setPadding(pad, pad, pad, pad);
        loginFormShell.setBackgroundColor(TvUi.BG);
        loginFormShell.addView(TvUi.text(this, "Connect your library", 24, TvUi.TEXT));
        loginFormShell.addView(TvUi.text(this, "Enter the server address and sign-in details supplied by your provider. A provider subscription is required.", 14, TvUi.MUTED));
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        loginFields = new LinearLayout(this);
        loginFields.setOrientation(LinearLayout.VERTICAL);
        // Exactly three EditTexts go into loginFields, server, username and password in this
        // order, which the restylers rely on.
        EditText server = input("https://your-provider.com", false), user = input("Username", false), password = input("Password", true);
        // Leading server, person and padlock icons (SignInPolish sizes and tints them).
        server.setCompoundDrawables(new LoginGlyph190(0), null, null, null); user.setCompoundDrawables(new LoginGlyph190(1), null, null, null); password.setCompoundDrawables(new LoginGlyph190(2), null, null, null);
        CheckBox http = new CheckBox(this), remember = new CheckBox(this);
        http.setText("Allow HTTP (login details and viewing are not encrypted)");
        remember.setText("Remember this account");
        // The two check boxes share loginFields with the fields, so formEnabled disables them too.
        for (View view : new View[]{server, user, password, http, remember}) loginFields.addView(view);
        loginFormStatus = TvUi.text(this, "", 14, TvUi.MUTED);
        LinearLayout row = TvUi.actionBar(this);
        // The field values are read when Sign in is pressed, not when the form is built.
        loginConnect = TvUi.primary(this, "Sign in", () -> signIn(server.getText().toString(), user.getText().toString(),
                password.getText().toString(), http.isChecked(), remember.isChecked()));
        TvUi.toolbarAction(row, loginConnect, 180, false);
        TvUi.toolbarAction(row, TvUi.button(this, "Back to library", () -> show("Library")), 180, false);
        card.addView(loginFields);
        card.addView(loginFormStatus);
        card.addView(row);
        loginFormShell.addView(card);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(loginFormShell, new ScrollView.LayoutParams(-1, -2));
        // A full-screen dialog in the app theme, so the form covers the Provider page below it.
        loginScreen = new Dialog(this, R.style.RalnenixTheme);
        loginScreen.setContentView(scroll);
        // Backing out of the form goes to Library, not to the empty Provider page under it.
        loginScreen.setOnCancelListener(ignored -> show("Library"));
        // The restylers, general first; each leaves the form alone when it finds another shape.
        SetupSettings147.setup(this); LoginPolish.apply(this); SignInPolish.apply(this);
        // NativeLoginStyle receives the views directly instead of finding them by field name.
        NativeLoginStyle.apply(loginScreen, loginFormShell, loginFields, loginConnect);
        MobileLoginLayout.apply(loginFormShell, card); TonePolish.connection(this);
        PremiumTv219.signIn(this); PremiumStyle.signIn(this);
        loginScreen.show();
        loginScreen.getWindow().setLayout(-1, -1);
        TvUi.fullscreenWindow(loginScreen.getWindow());
    }

    private void formEnabled(boolean on) {
        loginConnect.setEnabled(on);
        // Every child of loginFields, the check boxes included, follows the Sign in button.
        for (int i = 0; i < loginFields.getChildCount(); i++) loginFields.getChildAt(i).setEnabled(on);
        SignInPolish.enabled(this, on);
    }

    /**
     * Checks the form, then connects and loads live, films and series; "Remember this account"
     * seals the login (with the HTTP consent given here) in the keystore-backed store.
     */
    private void signIn(String server, String user, String password, boolean allowHttp, boolean remember) {
        String problem = ProviderForm.problem(server, user, password, allowHttp);
        // A form problem is shown in preference to the busy message; either way nothing starts and
        // the form stays enabled.
        if (problem != null || busy) { loginFormStatus.setText(problem != null ? problem : "A request is still running. Try again when it finishes."); return; }
        formEnabled(false);
        DispatchSync.beforeChannels(this, true);
        // The connection's progress panel covers the form until the library is in or the attempt ends.
        LoadingPanel panel = new LoadingPanel(this, "Connecting your library", "Checking account access…",
                "Live channels, films and series load in turn.", true, this::cancelProvider);
        connectionPanel = panel;
        // Cancel on the panel runs cancelProvider, which closes the panel and re-enables the form.
        libraryLoading = LoadingPanel.show(this, panel, this::cancelProvider);
        TonePolish.connection(this);
        submit(progress -> {
            Xtream.Connection connection = Xtream.connect(server, user, password, allowHttp, progress);
            // The form's HTTP consent is recorded on the new connection.
            connection.httpMedia = allowHttp;
            LibraryRefresh library = complete(connection, progress);
            // Saving runs on the worker only after the library has loaded, so a failed sign-in
            // never remembers its login; a save failure is only traced and the sign-in still
            // completes.
            if (remember) try {
                String base = Xtream.server(server, allowHttp);
                // The stored http flag comes from the normalised base address's scheme, not
                // straight from the check box.
                accountStore.save(AccountMediaConsent.changed(new AccountCipher.Login(base, user, password, base.startsWith("http://")), connection, allowHttp));
                SupportTrace.saveRemembered(true);
            } catch (Exception error) { SupportTrace.saveFailure(error); }
            // Runs on the main thread once the request is still current: closes the panel, swaps
            // in the library and lifts a sign-out pause.
            return () -> { connected(); publish(library); SupportTrace.signin(this); SignOut197.resume(this); show("Library"); };
        }, phase -> { loginFormStatus.setText(phase); panel.phase(phase); }, failure -> { connected(); loginFormStatus.setText(failure.getMessage()); formEnabled(true); });
    }

    private void connected() {
        // Does nothing when no panel is open.
        if (libraryLoading != null) { libraryLoading.dismiss(); libraryLoading = null; }
        connectionPanel = null;
    }

    /** Reconnects the remembered account behind the opening screen (startup). */
    private void restore() {
        startupAttempt = true;
        SupportTrace.restoreAttempt();
        // While the panel stands in the page, the rail's rows lead down to its Cancel, not into nothing.
        LoadingFocus[] focus = new LoadingFocus[1];
        // cancel reads focus[0], which is set just below, before the panel can take a press.
        Runnable cancel = () -> { focus[0].hide(); cancelProvider(); };
        LoadingPanel panel = new LoadingPanel(this, "Opening your library…", "Checking account access…",
                "Reconnecting your remembered account.", true, cancel);
        // LaunchPolish.stage shows the panel as the opening screen; startupProgress keeps it until
        // the request ends.
        startupProgress = LaunchPolish.stage(this, panel, cancel);
        focus[0] = new LoadingFocus(rail, panel.cancel);
        focus[0].show();
        submit(progress -> {
            AccountCipher.Login login;
            // A keystore failure is traced and treated like a missing login, so both end in the
            // same "Sign in again" message.
            try { login = accountStore.read(); }
            catch (java.security.GeneralSecurityException error) { SupportTrace.accountFailure(); login = null; }
            if (login == null) throw new Xtream.Failure("The remembered account could not be read. Sign in again.");
            // A login saved under Hybrid198.VOD is a member account and reconnects through
            // Hybrid198; any other uses its stored http flag with Xtream.
            Xtream.Connection connection = Hybrid198.VOD.equals(login.server) ? Hybrid198.connect(login.server, login.user, login.password, true, progress)
                    : Xtream.connect(login.server, login.user, login.password, login.http, progress);
            // The saved media consent is put back on the new connection before its library loads.
            AccountMediaConsent.apply(connection, login);
            LibraryRefresh library = complete(connection, progress);
            // focus is hidden first so the rail's rows lead back into the page once Library is
            // drawn.
            return () -> { focus[0].hide(); startupProgress = null; publish(library); SupportTrace.snapshot(this); show("Library"); };
        }, panel::phase, failure -> {
            focus[0].hide();
            SupportTrace.restoreFailure(failure);
            startupProgress = null;
            // The failure becomes Home's import note, so Library explains why it opened without a
            // library.
            Session.importNote = failure.getMessage();
            show("Library");
        });
    }

    /** "Import playlist": an M3U/M3U8 address whose channels replace the library. */
    private void playlistImport() {
        TvUi.heading(content, "Import playlist", "An M3U or M3U8 playlist over HTTPS. Its channels replace the current library.");
        EditText url = input("Playlist URL (https://…)", false);
        content.addView(url);
        TextView status = TvUi.text(this, "", 14, TvUi.MUTED);
        LinearLayout actions = TvUi.actionBar(this);
        TvUi.toolbarAction(actions, TvUi.primary(this, "Import", () -> submit(progress -> {
            // The address is read when Import is pressed; the parsed playlist replaces the library
            // only on the main thread, and only if the request is still current.
            Playlist.Import playlist = Playlist.load(url.getText().toString(), progress);
            return () -> { playlist.publish(); show("Library"); };
        }, status::setText, failure -> status.setText(failure.getMessage()))), 180, false);
        content.addView(actions);
        content.addView(status);
    }

    /** "Privacy & saved account" (Settings; AccountSettings234 and SharpStyle call it by name). */
    void settingsPrivacy() { show("Privacy"); }

    private void privacy() {
        boolean saved = accountStore.exists();
        // The sign-in-on-open sentence is left out while a sign-out pause is in force.
        TvUi.heading(content, "Privacy & saved account", saved
                ? "An account is remembered on this device, sealed with a key held in the Android keystore." + (SignOut197.paused(this) ? "" : " It signs in when RivalTV opens.")
                : "No account is remembered on this device.");
        if (saved) content.addView(TvUi.button(this, "Forget saved account", () -> {
            // A failed forget adds an error line and leaves the page otherwise as it was.
            try { accountStore.forget(); show("Privacy"); }
            catch (Exception error) { content.addView(TvUi.text(this, "The saved account could not be removed. Try again.", 14, TvUi.TEXT)); }
        }));
        EncryptedDnsUi.append(this, content);
    }

    /** Sign out: the library is dropped and the remembered account waits, unused, until the next sign-in. */
    private void signOut() {
        // The saved account stays stored; the pause stops startup from restoring it until a later
        // sign-in lifts it.
        SignOut197.pause(this);
        Session.clear();
        show("Library");
    }

    // ---- Library refresh ----

    /** "Refresh library" (Home, Settings → Library; RefreshLibrary and SharpStyle call it by name). */
    void refreshAll() { refreshAll(false, false); }

    /**
     * Reconnects and reloads live, films and series away from the visible library, then swaps them
     * in (LibraryRefresh). A background refresh (premium LibraryRefresh, DispatchSync) runs behind
     * LibraryBar161's line as AutoRefresh allows; a manual one shows a loading panel.
     */
    void refreshAll(boolean initial, boolean background) {
        Xtream.Connection old = Session.provider;
        SupportTrace.fullRequest(this, initial, background);
        // No refresh without a provider, while another request runs, or offline.
        if (old == null || busy || offline()) return;
        if (background) {
            // The first automatic refresh is one attempt per session; later ones wait 15 minutes after a success.
            long now = System.currentTimeMillis();
            // An initial background refresh asks autoRefresh.begin, passing whether playback is
            // active; a later one is refused outright during playback, then asked of
            // beginResume175.
            boolean allowed = initial ? Session.autoRefresh.begin(old, now, true, Session.playbackActive)
                    : !Session.playbackActive && Session.autoRefresh.beginResume175(old, now);
            SupportTrace.autoDecision(allowed);
            if (!allowed) return;
        }
        // refreshingOwner marks a refresh in flight; cancelProvider and LibraryBar161 test it.
        backgroundRefreshing = background; refreshingOwner = old; refreshNotice = null;
        DispatchSync.beforeChannels(this, !background);
        LoadingPanel panel = new LoadingPanel(this, "Refreshing library", "Checking account access…",
                "Your library stays as it is until the new one is complete.", true, this::cancelProvider);
        // Only a manual refresh shows a panel; a background one reports through LibraryBar161's
        // line.
        if (!background) refreshDialog = LoadingPanel.show(this, panel, this::cancelProvider);
        SupportTrace.fullStarted(this);
        submit(progress -> {
            // The new library loads into its own LibraryRefresh while Session keeps the old one on
            // screen.
            LibraryRefresh library = LibraryRefresh.load(old, old.network(), progress);
            return () -> {
                // A sign-out or sign-in meanwhile makes this result stale.
                if (Session.provider != old) { library.close(); refreshEnded(old, "Refresh cancelled", false); return; }
                // Reached only while Session.provider is still old, so the new library replaces
                // the one it was loaded for.
                library.publish();
                long now = System.currentTimeMillis();
                // Records the success, then restarts the automatic refresh clock for the provider
                // now in Session.
                Session.autoRefresh.finished(old, now, true);
                Session.autoRefresh.loaded(Session.provider, now);
                Session.autoRefresh.published177(old, Session.provider);
                SupportTrace.fullPublish(this);
                DispatchSync.completed(this, Session.channels, Session.provider);
                HomeData.refreshed(this);
                NativeRefreshStyle.complete(this);
                refreshEnded(old, "Library updated", true);
            };
        }, phase -> { panel.phase(phase); LibraryBar161.update(this); }, failure -> refreshEnded(old, failure.getMessage(), false));
        // The bar is redrawn at once, so it shows the refresh before the first phase arrives.
        LibraryBar161.update(this);
    }

    private void refreshEnded(Xtream.Connection old, String notice, boolean success) {
        // Only failures are recorded here; a success was recorded before publishing.
        if (!success) Session.autoRefresh.finished(old, System.currentTimeMillis(), false);
        refreshNotice = notice; refreshingOwner = null; backgroundRefreshing = false;
        if (refreshDialog != null) { refreshDialog.dismiss(); refreshDialog = null; }
        HomeData.refreshFinished(this);
        // Home is redrawn so the notice shows in its account line; on any other page only the bar
        // changes.
        if ("Library".equals(page)) show("Library");
        else LibraryBar161.update(this);
    }

    /** No usable network: automatic refreshes and inline playback wait (premium LibraryRefresh, InlineF1Player). */
    boolean offline() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        // No manager, no active network, or one not connected all count as offline.
        return network == null || !network.isConnected();
    }

    // ---- Cinema: the Cinema page's panel; the Online screen's button on the rail ----
    /** The panel of the Cinema page (or the catalogue built on it); the hooks read it by name. Closed when its page goes. */
    CinemaPanel cinemaPanel;

    private void closeCinema() { if (cinemaPanel != null) { cinemaPanel.close(); cinemaPanel = null; } }
    // ---- Live TV: Channels and Guide pages, categories, the channel dialog ----
    /** The Channels page's list and its rows (LiveChannelFinder, PlaybackReturn131, TvLivePolish read them by name). */
    ListView liveList;
    /**
     * The rows the Channels list was built from, kept beside liveList so other screens can look up
     * a position.
     */
    List<Playlist.Channel> liveRows;
    /** The category browsed on Channels; null is every visible channel. */
    String liveGroup;
    /** The live area under the heading and its category button; LiveHeader165 builds its header from them. */
    LinearLayout liveArea141;
    Button liveFilter141;
    /** Guide page schedules and load failures by channel id, for guideOwner's connection (GuideCache168, LiveGuideCard, MemberTools193). */
    final Map<String, Epg.Schedule> guideCache = new HashMap<>();
    /**
     * Filled and read under a lock on guideCache, as is guideErrors; both belong to guideOwner.
     */
    final Map<String, String> guideErrors = new HashMap<>();
    /**
     * The provider the cached schedules came from, compared by identity with Session.provider; a
     * different provider empties both maps.
     */
    Object guideOwner;
    /** The channel whose schedule the Guide page shows, and the category its channel list shows. */
    Playlist.Channel guideSelected;
    String guideGroup;
    /**
     * One guide load at a time; cancelGuide interrupts the running one.
     */
    private final ExecutorService guideWork = Executors.newSingleThreadExecutor();
    private Future<?> guideTask;

    /** One live-list row. LivePresentation, TvLivePolish and LiveGuideCard read its fields, and this$0, by name. */
    final class ChannelRow {
        final LinearLayout root = new LinearLayout(MainActivity.this);
        final ImageView image = new ImageView(MainActivity.this);
        final TextView name = TvUi.text(MainActivity.this, "", 16, TvUi.TEXT), group = TvUi.text(MainActivity.this, "", 12, TvUi.MUTED);
        /**
         * The channel the row shows now; bind replaces it each time the row is reused.
         */
        Playlist.Channel bound;

        ChannelRow() {
            root.setGravity(Gravity.CENTER_VERTICAL);
            root.addView(image, new LinearLayout.LayoutParams(TvUi.dp(MainActivity.this, 44), TvUi.dp(MainActivity.this, 34)));
            LinearLayout text = new LinearLayout(MainActivity.this);
            text.setOrientation(LinearLayout.VERTICAL);
            text.addView(name);
            text.addView(group);
            root.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            // The row stores itself as its root's tag, which is how the adapter recognises a view
            // it can reuse.
            root.setTag(this);
        }

        void bind(Playlist.Channel channel) {
            bound = channel;
            name.setText(channel.name);
            // Built from favourite state, the channel's group, the browsed category and any
            // schedule cached for this provider, as of now.
            group.setText(ChannelComposition.subtitle(saved.contains(channel.id), channel.group, MainActivity.this.liveGroup, guideCacheSnapshot(channel.id), System.currentTimeMillis()));
            TvLivePolish.row(this);
            MobileChannelStyle.apply(root, name, group, image, channel.name, channel.logoUrl);
        }
    }

    /** The account hidden categories belong to: the provider's preference scope, or the imported playlist. */
    private String visibilityAccount() { return Session.provider != null ? Session.provider.preferenceScope() : "playlist"; }

    /** Hidden categories of a library ("Channels", "Movies", "Series"): group names for channels, category ids for titles. */
    Set<String> hidden(String service) {
        // Each library's known categories go in with the stored tokens, so CategoryVisibility
        // picks this account's hidden ones among them; a library that is not loaded has none.
        Collection<String> categories = "Channels".equals(service) ? Browse.groups(Session.channels).keySet()
                : "Movies".equals(service) ? (Session.movies == null ? Collections.<String>emptySet() : Browse.categoryNames(Session.movies).keySet())
                : Session.series == null ? Collections.<String>emptySet() : Browse.categoryNames(Session.series).keySet();
        return CategoryVisibility.hidden(visibilityAccount(), service, categories, visibilityPrefs.getStringSet("hidden", Collections.<String>emptySet()));
    }

    /** The channels of a group (null: every group) without hidden categories; catch-up, replay and search use it. */
    List<Playlist.Channel> visibleChannels(String group) {
        // Channels use the Channels hidden set; the empty set and false are passed for
        // LiveBrowser's other inputs.
        return LiveBrowser.rows(Session.channels, group, hidden("Channels"), Collections.<String>emptySet(), false);
    }

    /** The Channels page; the UK library section (another page's work) adds to the same content below. */
    void channelsPage() {
        TvUi.heading(content, "Live TV", null);
        // With no channels only a hint shows, and the list is not built.
        if (Session.channels.isEmpty()) { content.addView(TvUi.text(this, "No channels yet. Sign in or import a playlist from Home.", 15, TvUi.MUTED)); return; }
        GuideCache168.warm();
        // liveRows keeps the list shown, which findChannel141 pairs with liveList.
        liveRows = visibleChannels(liveGroup);
        liveArea141 = new LinearLayout(this);
        liveArea141.setOrientation(LinearLayout.VERTICAL);
        LinearLayout tools = TvUi.actionBar(this);
        liveFilter141 = TvUi.button(this, "Categories", this::liveCategories);
        TvUi.toolbarAction(tools, liveFilter141, 150, !television); // on a phone the row's three buttons share its width
        if (!television) TvUi.toolbarAction(tools, TvUi.button(this, "Find channel", new LiveFind141(this)), 150, true);
        MemberTools193.addShortcut(this, tools);
        liveArea141.addView(tools);
        Catchup209.install(this, liveArea141);
        ReplayGuide146.install(this, liveArea141);
        liveArea141.addView(TvUi.text(this, (liveGroup == null ? Browse.ALL : liveGroup) + " · " + liveRows.size() + " channels", 15, TvUi.MUTED));
        // The adapter holds this page's list, so a later liveRows does not change an adapter
        // already on screen.
        final List<Playlist.Channel> rows = liveRows;
        liveList = new ListView(this);
        liveList.setId(View.generateViewId());
        liveList.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return rows.size(); }
            @Override public Object getItem(int position) { return rows.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                // A convert view is reused only when its tag is a ChannelRow; otherwise a new row
                // is made.
                ChannelRow row = convert != null && convert.getTag() instanceof ChannelRow ? (ChannelRow) convert.getTag() : new ChannelRow();
                row.bind(rows.get(position));
                return row.root;
            }
        });
        liveList.setOnItemClickListener((parent, view, position, id) -> channelDialog(rows.get(position)));
        // The list sits inside the page's ScrollView, so it gets a fixed height: 420 dp on TV, 480
        // dp on a phone.
        liveArea141.addView(liveList, new LinearLayout.LayoutParams(-1, TvUi.dp(this, television ? 420 : 480)));
        content.addView(liveArea141);
        TvLivePolish.page(this);
        LiveHeader165.apply(this);
        TvFeatures176.shortcuts(this, liveList);
    }

    /** The category picker of Channels ("All channels" first, then each visible group with its count). */
    private void liveCategories() {
        categoryPicker("Live TV categories", liveGroup, group -> { liveGroup = group; show("Channels"); });
    }

    private void categoryPicker(String title, String selected, CategoryPicker.Selection selection) {
        // Counts come from visible channels only, so a hidden group is neither listed nor counted
        // in All.
        List<Playlist.Channel> visible = visibleChannels(null);
        List<CategoryOptions.Entry> entries = new ArrayList<>();
        // All comes first with a null id, which CategoryOptions.selected treats as the unfiltered
        // choice.
        entries.add(new CategoryOptions.Entry(null, Browse.ALL, visible.size()));
        for (Map.Entry<String, Integer> group : Browse.groups(visible).entrySet()) entries.add(new CategoryOptions.Entry(group.getKey(), group.getKey(), group.getValue()));
        CategoryPicker.show(this, title, entries, selected, selection);
    }

    /** Find channel (phone; LiveFind141): a jump list over the rows of the live list. */
    void findChannel141() { if (liveList != null && liveRows != null) LiveChannelFinder.open(this, liveList, liveRows); }

    /** A channel's options: now/next, catch-up, play, guide, versions and the My channels actions (F1Watch, SavedShelf, MemberTools193 open it by name). */
    void channelDialog(Playlist.Channel channel) {
        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        int pad = TvUi.dp(this, 16);
        panel.setPadding(pad, pad, pad, pad);
        panel.addView(TvUi.text(this, channel.name, 20, TvUi.TEXT));
        Epg.Schedule schedule = GuideCache168.memory(this, channel.id);
        panel.addView(TvUi.text(this, ChannelComposition.subtitle(false, channel.group, null, schedule, System.currentTimeMillis()), 14, TvUi.MUTED));
        GuideCache168.label(this, panel, schedule);
        Catchup209.attach(this, panel, channel);
        // dialog is an array because the buttons are made before the dialog exists; each button
        // dismisses it first, then acts.
        final Dialog[] dialog = new Dialog[1];
        // MemberTools193 may change the list; the index still reaches channelAction, which offers
        // it to MemberTools193 first.
        String[] actions = MemberTools193.actions(new String[] {"Play", "TV guide", "Channel versions", "Catch-up TV"});
        for (int i = 0; i < actions.length; i++) {
            final int index = i;
            panel.addView(TvUi.button(this, actions[i], () -> { dialog[0].dismiss(); channelAction(channel, index); }));
        }
        panel.addView(TvUi.button(this, Favourites.action(saved.contains(channel.id)), () -> { dialog[0].dismiss(); toggle(channel.id); }));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(panel);
        dialog[0] = PageTheme.show(new AlertDialog.Builder(this).setView(scroll).setNegativeButton("Close", null));
    }

    private void channelAction(Playlist.Channel channel, int index) {
        if (MemberTools193.action(this, channel, index)) return;
        // Provider channels go through the account check; others play their address directly.
        if (index == 0) { if (channel.providerLive) providerPlay(channel); else play(channel.url, channel.name); }
        else if (index == 1) guideSchedule(channel);
        else if (index == 2) ChannelVersions168.show(this, channel);
        else Catchup209.choose(this);
    }

    /** Plays a provider channel (live or catch-up); the version played is remembered per provider and group (ChannelMemory180). */
    void providerPlay(Playlist.Channel channel) {
        // The version chosen is recorded before the launch, even if the launch then has to wait.
        ChannelMemory180.record(this, Session.provider, channel);
        launchProvider(channel, null, 0);
    }

    /** Plays a playlist or other direct address. */
    void play(String url, String title) { launchDirect(url, title); }

    /** The schedule of a channel held for the Guide page's connection (LiveGuideCard reads it for the row cards). */
    Epg.Schedule guideCacheSnapshot(String channelId) {
        // Null when the cache belongs to another provider, so rows never show another account's
        // schedule.
        synchronized (guideCache) { return guideOwner == Session.provider ? guideCache.get(channelId) : null; }
    }

    /** Opens the Guide page on a channel (Favourite schedules, the channel dialog). */
    void guideSchedule(Playlist.Channel channel) {
        // The Guide page picks this channel if it is among the category's visible channels;
        // otherwise it falls back to the first.
        guideSelected = channel;
        show("Guide");
    }

    /** Stops the schedule load in progress (MemberTools193 calls it before a guide match reloads). */
    void cancelGuide() {
        if (guideTask != null) guideTask.cancel(true);
        guideTask = null;
    }

    /** The Guide page: the category's visible channels beside the chosen channel's schedule; GuideControls129 folds the filters into one menu. */
    private void guidePage() {
        TvUi.heading(content, "TV guide", null);
        Bridge.guide(this, content);
        LinearLayout filters = TvUi.actionBar(this);
        Button category = TvUi.button(this, guideGroup == null ? Browse.ALL : guideGroup, () -> categoryPicker("Guide categories", guideGroup, group -> { guideGroup = group; show("Guide"); }));
        category.setTag(GuideControls129.CATEGORY);
        TvUi.toolbarAction(filters, category, 180, false);
        TvUi.toolbarAction(filters, TvUi.button(this, "All visible channels", () -> { guideGroup = null; show("Guide"); }), 180, false);
        TvUi.toolbarAction(filters, TvUi.button(this, "Refresh guide", () -> {
            // Refresh guide forces the chosen channel past GuideCache168, stops a running load and
            // empties this connection's cache before the redraw starts a new load.
            if (guideSelected != null) GuideCache168.force(Collections.singletonList(guideSelected));
            cancelGuide();
            synchronized (guideCache) { guideCache.clear(); guideErrors.clear(); }
            show("Guide");
        }), 150, false);
        content.addView(filters);
        final List<Playlist.Channel> channels = visibleChannels(guideGroup);
        if (channels.isEmpty()) content.addView(TvUi.text(this, "No channels to show. Sign in, or show hidden categories in Settings.", 15, TvUi.MUTED));
        else {
            // With no choice yet, or a choice the category filter no longer shows, the first
            // channel is selected.
            if (guideSelected == null || !channels.contains(guideSelected)) guideSelected = channels.get(0);
            LinearLayout body = new LinearLayout(this);
            body.setOrientation(television ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            ListView list = new ListView(this);
            List<String> names = new ArrayList<>();
            for (Playlist.Channel channel : channels) names.add(channel.name);
            list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
            list.setOnItemClickListener((parent, view, position, id) -> guideSchedule(channels.get(position)));
            // On TV the channel list is a 260 dp column beside the schedule; on a phone a 200 dp
            // list above it.
            body.addView(list, television ? new LinearLayout.LayoutParams(TvUi.dp(this, 260), TvUi.dp(this, 420)) : new LinearLayout.LayoutParams(-1, TvUi.dp(this, 200)));
            LinearLayout schedule = new LinearLayout(this);
            schedule.setOrientation(LinearLayout.VERTICAL);
            schedule.setPadding(TvUi.dp(this, 16), 0, 0, 0);
            body.addView(schedule, television ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-1, -2));
            content.addView(body);
            schedule(guideSelected, schedule);
        }
        GuideControls129.install(this, content);
    }

    /** A channel's programmes from now on; loads them first when this connection has none usable (GuidePolicy126). */
    private void schedule(Playlist.Channel channel, LinearLayout into) {
        into.addView(TvUi.text(this, channel.name, 20, TvUi.TEXT));
        Epg.Schedule schedule; String error;
        synchronized (guideCache) {
            // A provider change empties both maps and adopts the new owner before anything is
            // read.
            if (guideOwner != Session.provider) { guideCache.clear(); guideErrors.clear(); guideOwner = Session.provider; }
            schedule = guideCache.get(channel.id); error = guideErrors.get(channel.id);
        }
        long now = System.currentTimeMillis();
        // Cases in order: no provider at all; a usable schedule; a stored error; a schedule with
        // nothing usable; nothing cached yet, which starts a load.
        if (Session.provider == null) into.addView(TvUi.text(this, "Programme listings come from a provider account. Playlist channels have no guide.", 14, TvUi.MUTED));
        else if (GuidePolicy126.usable(schedule, now)) {
            for (Epg.Programme programme : schedule.programmes) {
                // Programmes already over are skipped; the one with start at or before now and end
                // after it is marked Now and gets its description.
                if (programme.end <= now) continue;
                boolean current = programme.start <= now;
                into.addView(TvUi.text(this, (current ? "Now · " : "") + Epg.range(programme) + "  " + programme.title, 15, current ? TvUi.TEXT : TvUi.MUTED));
                if (current && !programme.description.isEmpty()) into.addView(TvUi.text(this, programme.description, 13, TvUi.MUTED));
            }
            GuideCache168.label(this, into, schedule);
        } else if (error != null) into.addView(TvUi.text(this, error, 14, TvUi.MUTED));
        else if (schedule != null) into.addView(TvUi.text(this, "No listings supplied for this channel.", 14, TvUi.MUTED));
        else { into.addView(TvUi.text(this, "Loading the guide…", 14, TvUi.MUTED)); loadGuide(channel); }
    }

    private void loadGuide(Playlist.Channel channel) {
        // A new load cancels the previous one, so at most one runs.
        cancelGuide();
        final Xtream.Connection provider = Session.provider;
        guideTask = guideWork.submit(() -> {
            Epg.Schedule found = null; String failure = null;
            // Each load gets its own network handle, closed in the finally whatever happens.
            Xtream.CancellableTransport network = provider.guideNetwork();
            try { found = provider.guide(channel, network); }
            catch (Exception error) { failure = error instanceof Xtream.Failure ? error.getMessage() : "The guide could not load. Check your connection and choose Refresh guide."; }
            finally { network.close(); }
            // A cancelled load stores nothing, so a load stopped by Refresh guide cannot refill
            // the cleared cache.
            if (Thread.currentThread().isInterrupted()) return;
            final Epg.Schedule schedule = found; final String problem = failure;
            runOnUiThread(() -> {
                // A result for a provider no longer in Session is dropped.
                if (Session.provider != provider || isDestroyed()) return;
                synchronized (guideCache) {
                    if (schedule != null) guideCache.put(channel.id, schedule);
                    else guideErrors.put(channel.id, problem != null ? problem : "No listings supplied for this channel.");
                }
                guideTask = null;
                // The Guide page is redrawn only if it still shows the same channel.
                if ("Guide".equals(page) && guideSelected == channel) show("Guide");
            });
        });
    }

    /** "Manage categories" (Settings → Library; SharpStyle calls it by name): which categories Live TV, Movies and Series show. */
    void settingsCategories() {
        final List<String> services = new ArrayList<>(); List<String> labels = new ArrayList<>();
        // Only loaded libraries are offered; services and labels stay parallel for the chosen
        // item's index.
        if (!Session.channels.isEmpty()) { services.add("Channels"); labels.add("Live TV"); }
        if (Session.movies != null) { services.add("Movies"); labels.add("Movies"); }
        if (Session.series != null) { services.add("Series"); labels.add("Series"); }
        if (services.isEmpty()) { Toast.makeText(this, "Sign in or import a playlist first.", Toast.LENGTH_LONG).show(); return; }
        PageTheme.show(new AlertDialog.Builder(this).setTitle("Manage categories").setItems(labels.toArray(new String[0]),
                (dialog, which) -> manageCategories(services.get(which), labels.get(which))).setNegativeButton("Close", null));
    }

    /** The country panel for one library; its choice replaces that library's hidden set when applied. */
    private void manageCategories(String service, String title) {
        List<String> ids = new ArrayList<>(), labels = new ArrayList<>();
        // Channels use the group name as both id and label; films and series use the category id
        // and its display name.
        if ("Channels".equals(service)) for (String group : Browse.groups(Session.channels).keySet()) { ids.add(group); labels.add(group); }
        else for (Map.Entry<String, String> category : Browse.categoryNames("Movies".equals(service) ? Session.movies : Session.series).entrySet()) { ids.add(category.getKey()); labels.add(category.getValue()); }
        CountryVisibility.show(this, title + " categories", ids, labels, hidden(service), chosen -> {
            // Works on a copy of the stored set, since the set getStringSet returns must not be
            // changed in place.
            Set<String> tokens = new HashSet<>(visibilityPrefs.getStringSet("hidden", Collections.<String>emptySet()));
            // Two bulk passes over the tokens, first over every category of this library, then
            // over the chosen ids, so the panel's choice replaces this library's entry for this
            // account while other tokens stay.
            CategoryVisibility.bulk(visibilityAccount(), service, ids, tokens, true);
            CategoryVisibility.bulk(visibilityAccount(), service, chosen, tokens, false);
            visibilityPrefs.edit().putStringSet("hidden", tokens).apply();
            // A browsed category that is now hidden goes back to All, so Channels and Guide do not
            // open on it.
            if (liveGroup != null && "Channels".equals(service) && chosen.contains(liveGroup)) liveGroup = null;
            if (guideGroup != null && "Channels".equals(service) && chosen.contains(guideGroup)) guideGroup = null;
            // The current page is redrawn so it follows the new hidden set.
            show(page);
        });
    }

    // ---- Movies and series, search, favourites, continue watching ----
    /** The open title and how deep into it the page is: details, a season's episodes, one episode. */
    OnDemand.Title demandTitle;
    String demandSeason;
    OnDemand.Episode demandEpisode;
    OnDemand.Details demandDetails;
    GridView browseGrid;
    EditText titleSearchField;
    int titlePosition;
    /** Every title adapter still bound to a grid; each is closed when its page goes. */
    final List<TitleAdapter> rowAdapters = new ArrayList<>();
    TitleAdapter searchAdapter;
    /**
     * Favourite ids of the current provider; show and toggle re-read them.
     */
    Set<String> saved = new HashSet<>();
    FavouriteFilters favouriteFilters;
    /**
     * The running favourites resolution; a new Favourites page cancels it.
     */
    Future<?> favouriteTask;
    /**
     * Titles for the Continue watching row; refreshContinue replaces it, empty without a provider.
     */
    List<OnDemand.Title> continueTitles = Collections.emptyList();
    final ArtworkLoader artwork = new ArtworkLoader();
    /** The category chosen on each browse page (null: all), and the title loads off the main thread. */
    private final Map<String, String> demandCategory = new HashMap<>();
    private final ExecutorService titleWork = Executors.newSingleThreadExecutor();
    private Future<?> titleTask, searchTask;
    /**
     * Each keystroke takes a new ticket; a scan or result holding an older ticket is stale.
     */
    private final TitleSearch.Generation searchGeneration = new TitleSearch.Generation();
    /**
     * Runs the 400 ms typing delay on the main thread; removing its callbacks drops a search not
     * yet started.
     */
    private final Handler searchDelay = new Handler(Looper.getMainLooper());

    /** A poster grid's titles, read off the main thread through AsyncRows; a closed adapter hands out no more titles (peek gives null). */
    class TitleAdapter extends BaseAdapter {
        private final List<OnDemand.Title> titles;
        private final AsyncRows<OnDemand.Title> rows;
        private boolean closed;
        /**
         * Each title's weight for AsyncRows is 64 plus twice the length of name and logo, so a
         * 10-character name with a 40-character logo weighs 164; the adapter registers itself so
         * closeTitleAdapters finds it.
         */
        TitleAdapter(List<OnDemand.Title> titles) { this.titles = titles; rows = new AsyncRows<>(titles, titleWork, MainActivity.this::runOnUiThread, title -> 64 + 2 * (title.name.length() + title.logo.length())); rowAdapters.add(this); }
        /**
         * A closed adapter reports no rows, so its grid empties on the next redraw.
         */
        @Override public int getCount() { return closed ? 0 : titles.size(); }
        @Override public Object getItem(int position) { return peek(position); }
        @Override public long getItemId(int position) { return position; }
        /** The title at position once AsyncRows has read it; null while it loads, when the adapter is closed or the catalogue has gone. */
        OnDemand.Title peek(int position) { return closed ? null : rows.peek(position); }
        /**
         * close notifies any grid still bound, so it drops its cards.
         */
        void close() { closed = true; rows.close(); rowAdapters.remove(this); notifyDataSetChanged(); }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            View reused = PosterReuse.find(this, position, convert, parent);
            if (reused != null) return reused;
            // Null while the row loads, which gives a placeholder card.
            OnDemand.Title title = peek(position);
            LinearLayout card = posterCard(title);
            // A placeholder until its row is read; the grid then binds again.
            if (title == null && !closed) rows.request(card, position, (loaded, failed) -> { if (loaded != null) notifyDataSetChanged(); });
            // The card is tagged for reuse whether it holds a title or a placeholder.
            PosterReuse.bind(card, title, parent, this);
            return card;
        }
    }

    /** The search page's request: its grid is dimmed while a scan runs (SearchSurface132). */
    static final class SearchRequest {
        final MainActivity activity; final GridView grid;
        SearchRequest(MainActivity activity, GridView grid) { this.activity = activity; this.grid = grid; }
    }

    /** Tags a poster card so the restylers know it (UnifiedTheme, HomeFlow215, NativeFinish215, PremiumTv219). */
    static final class PosterCard {
        final OnDemand.Title title;
        PosterCard(OnDemand.Title title) { this.title = title; }
    }

    /** A card: the poster frame, the name and its kind; a tap opens the title, a long press saves it. */
    LinearLayout posterCard(OnDemand.Title title) {
        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(TvUi.dp(this, 4), TvUi.dp(this, 4), TvUi.dp(this, 4), TvUi.dp(this, 8));
        // A null title gives a placeholder card that returns before any image or listener is set.
        String name = title == null ? "Loading title…" : title.name;
        FrameLayout frame = TvUi.poster(this, name, "", 180);
        card.addView(frame);
        TextView label = TvUi.text(this, name, 14, TvUi.TEXT);
        label.setMaxLines(2);
        label.setEllipsize(TextUtils.TruncateAt.END);
        TextView meta = TvUi.text(this, title == null ? "" : title.series ? "Series" : "Movie", 12, TvUi.MUTED);
        card.addView(label);
        card.addView(meta);
        card.setTag(new PosterCard(title));
        if (title == null) return card;
        ImageView image = frame.findViewWithTag("poster-image");
        artwork.bind(image, title.logo);
        HeartBadge.title(image, title, saved);
        card.setContentDescription(name);
        card.setOnClickListener(ignored -> openTitle(title));
        // A long press toggles the favourite and redraws only the heart, leaving the page as it
        // is.
        card.setOnLongClickListener(ignored -> { toggle(favouriteId(title)); HeartBadge.title(image, title, saved); return true; });
        BrowseStyle.poster(card, label, meta);
        return card;
    }

    /** The id a title is saved under: a movie's playable id, a series' stable key (as HeartBadge reads them). */
    private static String favouriteId(OnDemand.Title title) {
        // A series is saved under the provider's stable "series-title" key; without a provider the
        // raw id is used.
        if (title.series) return Session.provider == null ? title.id : Session.provider.stable("series-title", title.id);
        // A movie is saved under its playable stream's id, or the title id when it has none.
        return title.playable != null ? title.playable.id : title.id;
    }

    /** Saves or removes one title or channel (the heart, MainActivity$8's Remove, SavedShelf). */
    void toggle(String id) {
        FavouriteStore.toggle(this, Session.provider, id);
        saved = FavouriteStore.ids(this, Session.provider);
    }

    private void closeTitleAdapters() {
        // Iterates a copy because close removes each adapter from rowAdapters.
        for (TitleAdapter adapter : new ArrayList<>(rowAdapters)) adapter.close();
        searchAdapter = null; browseGrid = null; titleSearchField = null;
    }

    /** A grid that scrolls itself inside the page: it is given the screen's height less the chrome. */
    private GridView titleGrid(int chrome) {
        GridView grid = new GridView(this);
        grid.setNumColumns(television ? 4 : 3);
        grid.setVerticalSpacing(TvUi.dp(this, 12));
        grid.setHorizontalSpacing(TvUi.dp(this, 12));
        // The grid gets the screen height less the chrome, at least 320 dp: 1080 px at density 2
        // with 150 dp of chrome gives 1080 − 300 = 780 px.
        grid.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(TvUi.dp(this, 320), getResources().getDisplayMetrics().heightPixels - TvUi.dp(this, chrome))));
        BrowseStyle.grid(grid);
        return grid;
    }

    /**
     * Movies or Series: the category rail and the poster grid of the chosen category, or, with a
     * title open, its details, a season's episodes or one episode (MoviesCatalogue falls back here).
     */
    void showDemand() {
        // Any page other than Series becomes Movies, so a call from Home or the catalogue lands on
        // a browse page.
        if (!"Series".equals(page)) page = "Movies";
        content.removeAllViews();
        closeTitleAdapters();
        // An open title draws its detail view instead of the grid.
        if (demandTitle != null) { demandPage(); return; }
        boolean series = "Series".equals(page);
        OnDemand.Catalogue catalogue = series ? Session.series : Session.movies;
        Set<String> hidden = hidden(page);
        List<String> names = new ArrayList<>(), ids = new ArrayList<>();
        names.add("All"); ids.add(null);
        // Hidden categories stay off the rail; names and ids stay parallel, with All and null
        // first.
        if (catalogue != null) for (OnDemand.Category entry : catalogue.categories) if (!hidden.contains(entry.id)) { names.add(entry.name); ids.add(entry.id); }
        TvUi.heading(content, series ? "Series" : "Movies", catalogue == null ? "Sign in to your provider to browse its "
                + (series ? "series." : "films.") : Browse.visibleTitles(catalogue, null, hidden).size() + (series ? " series" : " films") + " · " + (names.size() - 1) + " categories");
        if (catalogue == null) return;
        if (!continueTitles.isEmpty()) { LinearLayout continuing = new LinearLayout(this); continuing.setOrientation(LinearLayout.VERTICAL); continueRail(continuing); content.addView(continuing); }
        String category = demandCategory.get(page);
        ListView rail = new ListView(this);
        rail.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        rail.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // A remembered category that is no longer listed gives indexOf −1, so All is checked
        // instead.
        rail.setItemChecked(Math.max(0, ids.indexOf(category)), true);
        // Choosing a category remembers it for this page and rebuilds the page.
        rail.setOnItemClickListener((parent, view, position, id) -> { demandCategory.put(page, ids.get(position)); showDemand(); });
        rail.setContentDescription("Categories");
        BrowseStyle.list(rail);
        TvComfort117.rail(rail);
        TextView selection = TvUi.text(this, "", 14, TvUi.MUTED);
        content.addView(selection);
        List<OnDemand.Title> titles = Browse.visibleTitles(catalogue, category, hidden);
        TitleAdapter adapter = new TitleAdapter(titles);
        browseGrid = titleGrid(television ? 150 : 230);
        browseGrid.setAdapter(adapter);
        browseGrid.setOnItemSelectedListener(new MainActivity$14(this, adapter, selection));
        browseGrid.setOnScrollListener(new MainActivity$15(this, adapter));
        // A placeholder card gives null and does nothing when tapped.
        browseGrid.setOnItemClickListener((parent, view, position, id) -> { OnDemand.Title title = adapter.peek(position); if (title != null) openTitle(title); });
        ViewingProgress.Anchor anchor = Session.provider == null ? null : ProgressStore.of(Session.provider).anchors.get(series);
        // The grid reopens at the remembered title only if the anchor was saved for the same
        // category, "*" standing for All.
        if (anchor != null && anchor.category.equals(category == null ? "*" : category)) browseGrid.setSelection(ViewingProgress.anchorPosition(titles, anchor));
        if (television) {
            LinearLayout row = new LinearLayout(this);
            row.addView(rail, new LinearLayout.LayoutParams(TvUi.dp(this, 200), browseGrid.getLayoutParams().height));
            row.addView(browseGrid, new LinearLayout.LayoutParams(0, browseGrid.getLayoutParams().height, 1));
            content.addView(row);
        } else {
            rail.setLayoutParams(new LinearLayout.LayoutParams(-1, TvUi.dp(this, 150)));
            content.addView(rail);
            content.addView(browseGrid);
        }
    }

    /** The browse position is remembered per kind with its category, so the grid reopens there. */
    void rememberBrowse(OnDemand.Title title, int position) {
        // Read before the provider check, but nothing is saved without a provider.
        String category = demandCategory.get(title.series ? "Series" : "Movies");
        if (Session.provider == null) return;
        // Saved under the ProgressStore lock, per kind, with the category, the title id and the
        // grid position.
        synchronized (ProgressStore.class) { ProgressStore.of(Session.provider).anchors.put(title.series, new ViewingProgress.Anchor(category == null ? "*" : category, title.id, position)); }
    }

    /**
     * Opens a title's page (grid, search, favourites, continue watching, the home feature): its
     * details load off the main thread behind TitleLoading; a background refresh defers it.
     */
    void openTitle(OnDemand.Title title) {
        // Any earlier title load is abandoned first.
        dropTitle();
        String kind = title.series ? "Series" : "Movies";
        // A provider title's page, not the catalogue show() opens with a metadata key.
        if (!kind.equals(page)) { show(kind); closeCinema(); }
        // A background refresh can defer the title; it is then noted and a loading view shown
        // without starting a load here.
        if (HomeData.deferTitle(this, title)) { demandTitle = title; content.removeAllViews(); closeTitleAdapters(); HomeData.detailLoading(this); return; }
        // Another title's details are still loading; this open is ignored.
        if (HomeData.loadingTitle(this)) return;
        Xtream.Connection provider = Session.provider;
        if (provider == null) return;
        demandTitle = title;
        demandDetails = OnDemand.cachedDetails(provider, title);
        // Cached details skip the network and draw at once.
        if (demandDetails != null) { titleReady(title); showDemand(); return; }
        content.removeAllViews();
        closeTitleAdapters();
        HomeData.beginTitle(this);
        TitleLoading.render(content, artwork, title, new TitleBack(this));
        titleTask = titleWork.submit(() -> {
            OnDemand.Details details = null;
            String problem = null;
            // The load uses the provider captured above, even if Session changes meanwhile.
            try { details = OnDemand.details(provider, title, provider.network()); }
            catch (IOException | RuntimeException error) { problem = (error instanceof Xtream.Failure ? (Xtream.Failure) error : Xtream.networkFailure(error)).getMessage(); }
            OnDemand.Details loaded = details; String failure = problem;
            runOnUiThread(() -> {
                // The result is dropped if another title was opened, the details arrived another
                // way, or the activity has gone.
                if (demandTitle != title || demandDetails != null || isDestroyed()) return;
                titleTask = null;
                HomeData.titleDone(this);
                if (loaded == null) { titleFailed(failure); return; }
                demandDetails = loaded;
                titleReady(title);
                showDemand();
            });
        });
    }

    /** Loaded details become the session's: a series' episodes (next episode, favourites) or the detailed movie. */
    private void titleReady(OnDemand.Title title) {
        // Series details replace Session.episodes; a movie's details are kept with the id of the
        // title they belong to.
        if (title.series) Session.episodes = demandDetails.episodes;
        else { Session.detailedMovie = demandDetails.movie; Session.detailedMovieId = title.id; }
        // The featured card's Watch now (as HomeCatalogue's hero): a film plays once its details are in; a series shows its page.
        if (title == watchFeature && demandDetails.movie != null) watch(demandDetails.movie);
        // watchFeature is cleared whether or not it matched, so a later plain open of the same
        // title does not play.
        watchFeature = null;
    }

    private void titleFailed(String problem) {
        content.removeAllViews();
        TvUi.heading(content, demandTitle.name, problem);
        LinearLayout actions = TvUi.actionBar(this);
        // The title is captured now, since Retry's openTitle first clears demandTitle.
        OnDemand.Title title = demandTitle;
        TvUi.toolbarAction(actions, TvUi.primary(this, "Retry", () -> openTitle(title)), 160, false);
        TvUi.toolbarAction(actions, TvUi.button(this, "Back to titles", this::cancelPendingTitle), 180, false);
        content.addView(actions);
    }

    /** Forgets the open title and abandons its load. */
    private void dropTitle() {
        // cancel(true) interrupts the load; its result would be dropped anyway once demandTitle is
        // cleared.
        if (titleTask != null) titleTask.cancel(true);
        titleTask = null;
        HomeData.titleDone(this);
        demandTitle = null; demandDetails = null; demandSeason = null; demandEpisode = null;
    }

    /** "Back to titles" while details load (TitleBack): the load is abandoned and the grid returns. */
    void cancelPendingTitle() {
        dropTitle();
        showDemand();
    }

    /** One step back: an episode to its season, a season to the title, a title to the grid (Series188's All seasons). */
    void demandBack() {
        if (demandEpisode != null) demandEpisode = null;
        else if (demandSeason != null) demandSeason = null;
        else dropTitle();
        showDemand();
    }

    private void demandPage() {
        // Without details, as for a deferred title, only the loading view shows.
        if (demandDetails == null) { HomeData.detailLoading(this); return; }
        if (demandEpisode != null) episodePage();
        else if (demandTitle.series && demandSeason != null) seasonPage();
        else titlePage();
    }

    /** The title page: the hero (poster, name, year and runtime), actions, synopsis, provider details and seasons. */
    private void titlePage() {
        OnDemand.Title title = demandTitle;
        OnDemand.Details details = demandDetails;
        // A fresh layout per page: the restylers mark the one they have done (Series188.detail).
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        content.addView(page, new LinearLayout.LayoutParams(-1, -2));
        FrameLayout hero = new FrameLayout(this);
        hero.setTag("detail-hero");
        LinearLayout row = new LinearLayout(this);
        FrameLayout poster = TvUi.poster(this, title.name, "", 216);
        ImageView image = poster.findViewWithTag("poster-image");
        // The provider's detail poster wins over the catalogue logo when there is one.
        artwork.bind(image, details.poster.isEmpty() ? title.logo : details.poster);
        HeartBadge.detail(image, this);
        row.addView(poster, new LinearLayout.LayoutParams(TvUi.dp(this, 144), TvUi.dp(this, 216)));
        LinearLayout info = new LinearLayout(this);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setPadding(TvUi.dp(this, 20), 0, 0, 0);
        info.addView(TvUi.text(this, title.name, 26, TvUi.TEXT));
        info.addView(TvUi.text(this, facts(details.facts, title.series ? "Series" : "Movie", title.group), 14, TvUi.MUTED));
        row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
        hero.addView(row);
        page.addView(hero);
        // Watch now appears only for a movie with a playable stream.
        if (!title.series && details.movie != null) page.addView(TvUi.primary(this, "Watch now", () -> watch(details.movie)));
        String id = favouriteId(title);
        // The heart redraws the page so its label flips.
        page.addView(TvUi.button(this, Favourites.action(saved.contains(id)), () -> { toggle(id); showDemand(); }));
        // The provider's metadata stands in when the synopsis is empty.
        synopsis(page, details.facts.synopsis.isEmpty() ? details.metadata : details.facts.synopsis, details.facts.extra);
        if (title.series) seasons(page, details);
        page.addView(TvUi.button(this, "Back to titles", this::demandBack));
        DetailPolish.apply(page);
        SeriesCompact202.apply(page, title.series);
        Series188.detail(this, page);
        Extras190.detail(this, page);
    }

    private static String facts(DetailFacts facts, String kind, String group) {
        StringBuilder line = new StringBuilder(kind);
        // Empty parts are skipped and "per episode" never follows an empty runtime, so kind Movie,
        // runtime "95 min" and group Action give "Movie · 95 min · Action".
        for (String part : new String[]{facts.year, facts.runtime + (facts.perEpisode && !facts.runtime.isEmpty() ? " per episode" : ""), group})
            if (!part.isEmpty()) line.append(" · ").append(part);
        return line.toString();
    }

    private void synopsis(LinearLayout page, String plot, String extra) {
        if (!plot.isEmpty()) { page.addView(TvUi.text(this, "Synopsis", 13, TvUi.MUTED)); page.addView(TvUi.text(this, plot, 15, TvUi.TEXT)); }
        if (!extra.isEmpty()) { page.addView(TvUi.text(this, "Provider details", 13, TvUi.MUTED)); page.addView(TvUi.text(this, extra, 14, TvUi.MUTED)); }
    }

    /** "Choose a season": one button per season in the provider's order (OnDemand sorts them). */
    private void seasons(LinearLayout page, OnDemand.Details details) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        // Counts episodes per season in first-seen order, so seasons 1, 1, 2 give "Season 1 · 2
        // episodes" and "Season 2 · 1 episode"; season "0" is labelled Specials.
        for (OnDemand.Episode episode : details.episodes) counts.merge(episode.season, 1, Integer::sum);
        if (counts.isEmpty()) { page.addView(TvUi.text(this, "No seasons listed", 14, TvUi.MUTED)); return; }
        page.addView(TvUi.text(this, "Choose a season", 13, TvUi.MUTED));
        LinearLayout strip = new LinearLayout(this);
        for (Map.Entry<String, Integer> season : counts.entrySet()) {
            String label = ("0".equals(season.getKey()) ? "Specials" : "Season " + season.getKey()) + " · " + season.getValue() + (season.getValue() == 1 ? " episode" : " episodes");
            Button button = TvUi.button(this, label, () -> { demandSeason = season.getKey(); showDemand(); });
            button.setContentDescription(label);
            TvUi.toolbarAction(strip, button, 170, false);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(strip);
        page.addView(scroll);
    }

    private List<OnDemand.Episode> seasonEpisodes() {
        List<OnDemand.Episode> out = new ArrayList<>();
        // Episodes keep their order in the details, filtered by the chosen season.
        for (OnDemand.Episode episode : demandDetails.episodes) if (episode.season.equals(demandSeason)) out.add(episode);
        return out;
    }

    /** A season's episodes in order, as rows Series188 and Extras190 restyle; a row opens the episode. */
    private void seasonPage() {
        List<OnDemand.Episode> episodes = seasonEpisodes();
        content.addView(TvUi.text(this, "Series / " + demandTitle.name, 12, TvUi.MUTED));
        content.addView(TvUi.text(this, "0".equals(demandSeason) ? "Specials" : "Season " + demandSeason, 24, TvUi.TEXT));
        content.addView(TvUi.text(this, "Select an episode for details and playback.", 14, TvUi.MUTED));
        ListView list = new ListView(this);
        list.setTag("demand-focus");
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return episodes.size(); }
            @Override public Object getItem(int position) { return episodes.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                OnDemand.Episode episode = episodes.get(position);
                LinearLayout row = new LinearLayout(MainActivity.this);
                row.setOrientation(LinearLayout.VERTICAL);
                String name = EpisodeFocus144.title(episode.number.isEmpty() ? episode.name : "Episode " + episode.number + " · " + episode.name);
                row.addView(TvUi.text(MainActivity.this, name, 16, TvUi.TEXT));
                String info = episode.facts.runtime;
                // "In favourites" appears only for an episode with a playable stream saved under
                // its id.
                if (episode.playable != null && saved.contains(episode.playable.id)) info += (info.isEmpty() ? "" : " · ") + "In favourites";
                row.addView(TvUi.text(MainActivity.this, info + (info.isEmpty() ? "" : " · ") + "Select for details and playback", 13, TvUi.MUTED));
                Series188.row(MainActivity.this, row);
                Extras190.row(MainActivity.this, row);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> { demandEpisode = episodes.get(position); showDemand(); });
        // The list sits in the page's ScrollView, so it is given room for every row at 76 dp each
        // and at least 80 dp: 10 episodes get 760 dp.
        list.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(TvUi.dp(this, 80), episodes.size() * TvUi.dp(this, 76))));
        content.addView(list);
        Extras190.episodes(this);
        EpisodeFocus144.install(list);
        Series188.screen(this);
        content.addView(TvUi.button(this, "Back to seasons", this::demandBack));
        list.requestFocus();
    }

    /** Watch now and Play episode: the player gets the title's progress identity, resumes from it and saves to it. */
    private void watch(Playlist.Channel media) {
        OnDemand.Title title = demandTitle;
        // A fresh progress identity for the title and this stream, its numbers zero, launched from
        // position 0.
        launchProvider(media, new ViewingProgress.Item(title.series, title.id, media.id, title.category, 0, 0, 0, false), 0);
    }

    /** One episode: its number and name, facts and synopsis, Play and the favourite. */
    private void episodePage() {
        OnDemand.Episode episode = demandEpisode;
        TvUi.eyebrow(content, demandTitle.name);
        content.addView(TvUi.text(this, EpisodeFocus144.title(episode.number.isEmpty() ? episode.name : "Episode " + episode.number + " · " + episode.name), 24, TvUi.TEXT));
        content.addView(TvUi.text(this, facts(episode.facts, "0".equals(episode.season) ? "Specials" : "Season " + episode.season, ""), 14, TvUi.MUTED));
        if (episode.playable != null) {
            content.addView(TvUi.primary(this, "Play episode", () -> watch(episode.playable)));
            content.addView(TvUi.button(this, Favourites.action(saved.contains(episode.playable.id)), () -> { toggle(episode.playable.id); showDemand(); }));
        } else content.addView(TvUi.text(this, "This episode has no supported playback format.", 14, TvUi.MUTED));
        synopsis(content, episode.facts.synopsis, episode.facts.extra);
        content.addView(TvUi.button(this, "Back to episodes", this::demandBack));
    }

    /** Lists for LibrarySearch's index: a catalogue's titles less the hidden categories (when null, the stored ones unless "Include hidden categories" is on). */
    List<OnDemand.Title> searchTitles193(Object catalogue, Set<String> hidden) {
        List<OnDemand.Title> titles = ((OnDemand.Catalogue) catalogue).titles;
        // null hidden means none when search_all is on, else the library's stored hidden set.
        if (hidden == null) hidden = FeatureSettings193.prefs(this).getBoolean("search_all", false) ? Collections.<String>emptySet() : hidden(catalogue == Session.movies ? "Movies" : "Series");
        if (hidden.isEmpty()) return titles;
        // Only a CatalogueStore can leave hidden categories out; any other list is returned whole.
        return titles instanceof CatalogueStore ? ((CatalogueStore<OnDemand.Title>) titles).visible(hidden) : titles;
    }

    /** The channels LibrarySearch indexes: every visible channel, or one group's. */
    List<Playlist.Channel> searchChannels193(Object group) {
        if (group == null) return visibleChannels(null);
        List<Playlist.Channel> out = new ArrayList<>();
        // A named group is taken from every channel, hidden groups included.
        for (Playlist.Channel channel : Session.channels) if (group.equals(channel.group)) out.add(channel);
        return out;
    }

    /**
     * Search: films and series whose names hold every word typed (two characters at least), as
     * posters. Typing waits 400 ms; each new query makes the running scan stale (TitleSearch).
     */
    private void searchPage() {
        TvUi.heading(content, "Search", "Films and series in your library.");
        EditText field = input("Search films and series", false);
        field.setInputType(InputType.TYPE_CLASS_TEXT);
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        LinearLayout row = new LinearLayout(this);
        row.addView(field, new LinearLayout.LayoutParams(0, -2, 1));
        content.addView(row);
        Switch all = new Switch(this);
        all.setText("Include hidden categories");
        all.setChecked(FeatureSettings193.prefs(this).getBoolean("search_all", false));
        all.setOnCheckedChangeListener(new SearchCheckListener(this));
        content.addView(all);
        TextView status = TvUi.text(this, "Enter at least two characters", 14, TvUi.MUTED);
        content.addView(status);
        GridView grid = titleGrid(television ? 230 : 330);
        content.addView(grid);
        titleSearchField = field;
        SearchRequest request = new SearchRequest(this, grid);
        field.setOnEditorActionListener((view, action, event) -> SearchActions.local(this, field, grid, action, event));
        field.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable text) {}
            @Override public void onTextChanged(CharSequence text, int start, int before, int count) {
                String query = text.toString().trim();
                // Every keystroke bumps the generation first, so a scan already running sees its
                // ticket go stale.
                long ticket = searchGeneration.next();
                searchDelay.removeCallbacksAndMessages(null);
                if (searchTask != null) searchTask.cancel(true);
                // Under two characters nothing is scheduled, and the bump above has already made
                // any earlier result stale.
                if (query.length() < 2) { SearchSurface132.failed(request); status.setText("Enter at least two characters"); return; }
                SearchSurface132.pending(request);
                status.setText("Searching…");
                // The scan runs on titleWork only after the 400 ms delay; searchTask is kept so
                // the next keystroke can cancel it.
                Runnable task = () -> { SearchActions.started(field); searchTask = titleWork.submit(() -> searchTitles(request, status, query, ticket)); };
                SearchActions.pending(field, searchDelay, task);
                searchDelay.postDelayed(task, 400);
            }
        });
        field.requestFocus();
    }

    /**
     * Runs on titleWork and reads Session's catalogues from this thread.
     */
    private void searchTitles(SearchRequest request, TextView status, String query, long ticket) {
        List<OnDemand.Title> found = new ArrayList<>();
        String problem = null;
        try {
            // Hidden categories stay out unless "Include hidden categories" is on.
            boolean all = FeatureSettings193.prefs(this).getBoolean("search_all", false);
            for (OnDemand.Catalogue catalogue : new OnDemand.Catalogue[]{Session.movies, Session.series})
                if (catalogue != null) found.addAll(TitleSearch.scan(searchTitles193(catalogue, null), all ? Collections.<String>emptySet() : hidden(catalogue == Session.movies ? "Movies" : "Series"), query, searchGeneration, ticket));
        } catch (java.io.InterruptedIOException stale) { return; }
        catch (RuntimeException error) { problem = "Library changed while searching. Try again after it loads."; }
        String failure = problem;
        runOnUiThread(() -> {
            // Only the latest ticket's result is shown.
            if (!searchGeneration.current(ticket) || isDestroyed()) return;
            if (failure != null) { SearchSurface132.failed(request); status.setText(failure); return; }
            SearchSurface132.ready(request);
            searchAdapter = new TitleAdapter(found);
            request.grid.setAdapter(searchAdapter);
            // Captured, so the click listener reads this result's adapter even after searchAdapter
            // changes.
            TitleAdapter adapter = searchAdapter;
            request.grid.setOnItemClickListener((parent, view, position, id) -> { OnDemand.Title title = adapter.peek(position); if (title != null) openTitle(title); });
            // "1 result", "2 results", or the no-match line.
            status.setText(found.isEmpty() ? "No matching films or series" : found.size() + (found.size() == 1 ? " result" : " results"));
        });
    }

    /**
     * Favourites: the filter bar (All, Live TV, Movies, Series) over the saved channels and titles,
     * resolved off the main thread; SavedShelf turns it into the My List grid.
     */
    private void savedPage() {
        TvUi.heading(content, "Favourites", saved.isEmpty() ? "Save a film, series or channel to build your list." : saved.size() + " saved");
        FavouriteFilters old = favouriteFilters;
        // The old bar's choice is remembered and inherited, so the chosen filter survives the
        // redraw.
        if (old != null) old.remember();
        favouriteFilters = new FavouriteFilters(this, content);
        favouriteFilters.inherit(old);
        TextView status = TvUi.text(this, "Loading your saved items…", 14, TvUi.MUTED);
        content.addView(status);
        ListView list = new ListView(this);
        list.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(TvUi.dp(this, 240), getResources().getDisplayMetrics().heightPixels - TvUi.dp(this, 260))));
        content.addView(list);
        FavouriteFilters filters = favouriteFilters;
        // A copy, so toggles made while the worker runs do not change the set being resolved.
        Set<String> ids = new HashSet<>(saved);
        // Only one resolution at a time; the previous one is cancelled.
        if (favouriteTask != null) favouriteTask.cancel(true);
        favouriteTask = titleWork.submit(() -> {
            List<FavouriteResolution.Entry> entries;
            try { entries = FavouriteResolution.resolve(ids, Session.channels, Session.movies, Session.series, Session.episodes, null); }
            catch (RuntimeException cancelled) { return; }
            runOnUiThread(() -> {
                // A newer Favourites page has replaced filters, so this result is dropped.
                if (favouriteFilters != filters || isDestroyed()) return;
                status.setText(entries.size() + (entries.size() == 1 ? " saved item" : " saved items"));
                filters.bind(list, entries, status);
            });
        });
    }

    /** "Recently watched" (the player's recent:<scope> history, RecentMenu) and the last channel again (RecentOpener). */
    private void recentChannels() {
        try {
            // The history is a JSON array under "recent:" plus the scope; an empty array adds
            // nothing.
            JSONArray recent = new JSONArray(getSharedPreferences("rivaltv_polish", MODE_PRIVATE).getString("recent:" + recentScope(), "[]"));
            if (recent.length() == 0) return;
            // Both actions are premium classes made by name; if either is missing or the JSON is
            // unreadable the row is left out.
            Runnable menu = (Runnable) premium("RecentMenu", JSONArray.class, Activity.class).newInstance(recent, this);
            Runnable last = (Runnable) premium("RecentOpener", Activity.class, JSONObject.class).newInstance(this, recent.getJSONObject(0));
            LinearLayout actions = TvUi.actionBar(this);
            TvUi.toolbarAction(actions, TvUi.button(this, "Recently watched", menu), 200, false);
            // Element 0 is the channel offered again, named by its "name" field.
            TvUi.toolbarAction(actions, TvUi.button(this, "Watch " + recent.getJSONObject(0).optString("name") + " again", last), 280, false);
            content.addView(actions);
        } catch (Exception unreadable) { /* no history to offer */ }
    }

    /** Bridge.scope's key for the recent-channel history, as the player writes it. */
    private static String recentScope() { return Bridge.scope(); }

    private static java.lang.reflect.Constructor<?> premium(String name, Class<?>... types) throws ReflectiveOperationException {
        // A declared constructor of the named class in the premium package, made accessible; a
        // missing class or constructor throws.
        java.lang.reflect.Constructor<?> made = Class.forName("tv.ralnenix.client.premium." + name).getDeclaredConstructor(types);
        made.setAccessible(true);
        return made;
    }

    /** The titles with unfinished progress, newest first (at most 12), for the Continue watching row. */
    private void refreshContinue() {
        if (Session.provider == null) { continueTitles = Collections.emptyList(); return; }
        try {
            List<ViewingProgress.Item> items;
            // Read under the ProgressStore lock, which every progress write here also takes.
            synchronized (ProgressStore.class) { items = ProgressStore.of(Session.provider).continuing(); }
            continueTitles = ViewingProgress.resolveIndexed(Session.provider, items, Session.movies, Session.series, Collections.emptySet(), Collections.emptySet());
        } catch (java.io.InterruptedIOException cancelled) { continueTitles = Collections.emptyList(); }
    }

    /** "Continue watching": a card per title with its progress; a tap opens it, holding asks to remove it (HomePersonal). */
    void continueRail(LinearLayout row) {
        row.addView(TvUi.text(this, "Continue watching", 18, TvUi.TEXT));
        row.addView(TvUi.text(this, "Hold a title to remove it from this row", 12, TvUi.MUTED));
        LinearLayout cards = new LinearLayout(this);
        List<ViewingProgress.Item> items;
        // The same items are read again under the lock to size each card's progress bar.
        synchronized (ProgressStore.class) { items = ProgressStore.of(Session.provider).continuing(); }
        for (OnDemand.Title title : continueTitles) {
            LinearLayout card = posterCard(title);
            card.setOnLongClickListener(new ContinueRemoveHold(this, title));
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            for (ViewingProgress.Item item : items)
                if (item.titleId.equals(title.id) && item.episode == title.series) { bar.setMax((int) (item.duration / 1000)); bar.setProgress((int) (item.position / 1000)); break; }
            card.addView(bar);
            // Each card is 140 dp wide in a horizontal strip.
            cards.addView(card, new LinearLayout.LayoutParams(TvUi.dp(this, 140), -2));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(cards);
        row.addView(scroll);
    }

    void confirmContinueRemoval(OnDemand.Title title) {
        // The provider's progress scope is taken now, so removeContinueTitle can refuse if the
        // account changes before Remove.
        PageTheme.show(new AlertDialog.Builder(this).setTitle("Remove from Continue watching?").setMessage(title.name)
                .setPositiveButton("Remove", new ContinueRemoveConfirm(this, title, Session.provider.progressScope())).setNegativeButton("Cancel", null));
    }

    /** Drops the title's progress (every episode of a series) if the account is still the one asked about. */
    void removeContinueTitle(OnDemand.Title title, String scope) {
        // A different or missing account by the time Remove is pressed leaves progress untouched.
        if (Session.provider == null || !Session.provider.progressScope().equals(scope)) return;
        // For a series every item with the title's id and kind goes, whatever its episode.
        synchronized (ProgressStore.class) { ProgressStore.of(Session.provider).items.values().removeIf(item -> item.titleId.equals(title.id) && item.episode == title.series); }
        refreshContinue();
        show(page);
    }

    /** Settings → Viewing history → "Clear viewing progress" (SharpStyle calls it by this name). */
    void lambda$settings$30() {
        // Items and browse anchors are cleared together under the lock; with no provider only the
        // row is recomputed.
        if (Session.provider != null) synchronized (ProgressStore.class) { ViewingProgress progress = ProgressStore.of(Session.provider); progress.items.clear(); progress.anchors.clear(); }
        refreshContinue();
        Toast.makeText(this, "Viewing progress cleared", Toast.LENGTH_SHORT).show();
    }

    /** Opens a featured or saved title (SavedShelf calls it by this name). */
    void lambda$renderFeature$77(OnDemand.Title title) { openTitle(title); }

    // ---- Home: the featured carousel, the rails, the online home, recommendations ----
    /** The titles Home picks from (HomeSelection, off the main thread); null until selected. */
    List<OnDemand.Title> homeMovies, homeSeries;
    /**
     * True while a pick runs, so homeOriginal does not start a second.
     */
    boolean selectingHome;
    /** The carousel: its titles, the one shown, and the feed's artwork for it (HotWeek185.artwork). */
    List<OnDemand.Title> featureItems = new ArrayList<>();
    /**
     * homeFeature is the title the carousel shows; watchFeature is set by Watch now and makes
     * titleReady play the film once its details load.
     */
    OnDemand.Title homeFeature, watchFeature;
    String homeDetailId;
    /**
     * Details for the feature, keyed by homeDetailId; renderFeature clears both before
     * HotWeek185.artwork may set them.
     */
    Object homeDetails;
    View featureViewport;
    LinearLayout featurePaging;
    TextView featureIndicator;
    private int featureIndex;
    /**
     * uptimeMillis of the last key or touch on the carousel; the automatic advance waits 9 s from
     * it.
     */
    private long featureTouched;
    private final ExecutorService homeWork = Executors.newSingleThreadExecutor();
    private Future<?> homeTask;
    /**
     * Bumped by each pick and by resetHome; a result carrying an older number is stale.
     */
    private int homeGeneration;
    /**
     * One Runnable instance, so removeCallbacks can find and drop the pending advance.
     */
    private final Runnable featureAdvance = this::advanceFeature;

    /**
     * The Library page below the account line: with a movie-metadata token set (online sources),
     * the online home (HomeCatalogue) with the provider's home behind "Your IPTV library"; else the provider's home.
     */
    private void home() {
        HomeData.sync(this);
        if (Session.provider != null) HomeData.schedule(this);
        Bridge.home(this, content);
        DiscoverActions.add(this, content);
        recentChannels();
        String token = getSharedPreferences("online_sources", MODE_PRIVATE).getString("tmdb_token", "");
        // A blank or empty token means no online home.
        if (!token.trim().isEmpty()) {
            Home169.clean(this, content);
            // If the online home renders, the provider's home is not built.
            if (HomeCatalogue.render(this, content)) return;
        }
        DiscoverCentre152.apply(this, content);
        homeOriginal(content);
    }

    /** The provider's home: the featured carousel, the weekly Top 12 rails, continue watching, recommendations, Recently Added. */
    void homeOriginal(LinearLayout into) {
        // The first call only starts the pick; selectHome redraws Library once the titles are in.
        if (homeMovies == null && !selectingHome) selectHome();
        if (LaunchPolish.home(this, into) || homeMovies == null) return;
        refreshContinue();
        List<OnDemand.Title> fallback = new ArrayList<>();
        // Up to 8 recent titles form the fallback; a failure leaves it shorter or empty.
        try { for (Object title : Home189.recent(homeMovies, homeSeries)) if (fallback.size() < 8) fallback.add((OnDemand.Title) title); } catch (Exception ignored) {}
        @SuppressWarnings("unchecked") List<OnDemand.Title> chosen = HotWeek185.choose(this, fallback);
        // The index resets only when the chosen set differs, so a redraw with the same titles
        // keeps the carousel where it was.
        if (!chosen.equals(featureItems)) { featureItems = new ArrayList<>(chosen); featureIndex = 0; }
        if (!featureItems.isEmpty()) into.addView(featureStage());
        Home189.top(this, into, "Top 12 Movies", homeMovies, () -> {});
        Home189.top(this, into, "Top 12 Series", homeSeries, () -> {});
        if (!continueTitles.isEmpty()) { LinearLayout continuing = new LinearLayout(this); continuing.setOrientation(LinearLayout.VERTICAL); continueRail(continuing); into.addView(continuing); }
        Home189.bottom(this, into);
        if (!continueTitles.isEmpty()) Extras190.recommend(this, into, continueTitles.get(0));
        HomeCatalogue.saved(this, into);
        HomeFlow215.apply(this, into);
    }

    /** Picks Home's titles from the catalogues away from the main thread; Library redraws when they are in. */
    void selectHome() {
        if (Session.provider == null) return;
        selectingHome = true;
        OnDemand.Catalogue movies = Session.movies, series = Session.series;
        // Catalogues and hidden sets are read on the main thread and handed to the worker.
        Set<String> hiddenMovies = hidden("Movies"), hiddenSeries = hidden("Series");
        int generation = ++homeGeneration;
        homeTask = homeWork.submit(() -> {
            try {
                List<OnDemand.Title> m = movies == null ? Collections.emptyList() : HomeSelection.select(movies.titles, hiddenMovies);
                List<OnDemand.Title> s = series == null ? Collections.emptyList() : HomeSelection.select(series.titles, hiddenSeries);
                runOnUiThread(() -> {
                    // A reset or another library meanwhile makes this pick stale; Home then picks again.
                    if (isFinishing() || generation != homeGeneration) return;
                    selectingHome = false;
                    // Titles are kept only if the same catalogues are still in Session; otherwise
                    // homeMovies stays null and the redraw picks again.
                    if (Session.movies == movies && Session.series == series) { homeMovies = m; homeSeries = s; }
                    if ("Library".equals(page)) show("Library");
                });
            } catch (IOException cancelled) { runOnUiThread(() -> { if (generation == homeGeneration) selectingHome = false; }); }
        });
    }

    /** Forgets Home's picks (HomeData.sync calls it when the library or the visibility rules change). */
    void resetHome() {
        if (homeTask != null) homeTask.cancel(true);
        // The bump makes a pick already past its cancel point stale.
        homeGeneration++;
        homeMovies = homeSeries = null; selectingHome = false;
        featureItems = new ArrayList<>(); featureIndex = 0; homeFeature = null; homeDetailId = null; homeDetails = null;
    }

    /** A rail: its heading with "View all", then a row of poster cards (or the withheld note when there are none). */
    void homeRail(LinearLayout into, String title, List<?> rows, Runnable withheld) {
        // The rail's title decides the kind: any title containing "Series" sends View all to
        // Series.
        boolean series = title.contains("Series");
        LinearLayout heading = new LinearLayout(this);
        heading.setGravity(Gravity.CENTER_VERTICAL);
        heading.addView(TvUi.text(this, HomeLayout212.heading(title), 18, TvUi.TEXT), new LinearLayout.LayoutParams(0, -2, 1));
        heading.addView(TvUi.button(this, "View all", () -> show(series ? "Series" : "Movies")));
        into.addView(heading, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout cards = new LinearLayout(this);
        // Cards are 150 dp wide on TV, 120 dp on a phone.
        for (Object row : rows) cards.addView(posterCard((OnDemand.Title) row), new LinearLayout.LayoutParams(TvUi.dp(this, television ? 150 : 120), -2));
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(cards);
        into.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        if (!television) HomeRail206.install(scroll);
        // An empty rail shows a hint and runs withheld.
        if (rows.isEmpty()) { into.addView(TvUi.text(this, "Browse the library to choose a title.", 14, TvUi.MUTED)); withheld.run(); }
        Home189.decorate(this, into, title, rows);
    }

    /** The carousel and its "n / count" indicator over it; left and right (or a swipe) page it. */
    private View featureStage() {
        FrameLayout stage = new FrameLayout(this);
        FeaturedCarousel carousel = new FeaturedCarousel(this, new MainActivity$4(this));
        featureViewport = carousel;
        // The screen height in dp: 1080 px at density 1.5 gives 720.
        int height = Math.round(getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density);
        stage.addView(carousel, new FrameLayout.LayoutParams(-1, TvUi.dp(this, FeaturedLayout.height(television, height, getResources().getConfiguration().fontScale))));
        featurePaging = new LinearLayout(this);
        featureIndicator = TvUi.text(this, "", 12, TvUi.TEXT);
        featurePaging.addView(featureIndicator);
        stage.addView(featurePaging, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT));
        renderFeature(0);
        // Any pending advance is removed before a new one is posted, so only one 9 s timer runs.
        content.removeCallbacks(featureAdvance);
        content.postDelayed(featureAdvance, 9000);
        return stage;
    }

    /** The shown title's card: its artwork, "FEATURED FILM/SERIES", name, story and "Watch now" / "More info". */
    private void renderFeature(int direction) {
        // featureItems must not be empty here; featureStage is only added when it holds titles.
        homeFeature = featureItems.get(featureIndex);
        OnDemand.Title title = homeFeature;
        homeDetailId = null; homeDetails = null;
        HotWeek185.artwork(this);
        // Details count only if keyed to this title, such as "Series:7" for series id 7.
        OnDemand.Details details = homeDetails instanceof OnDemand.Details && ((title.series ? "Series:" : "Movies:") + title.id).equals(homeDetailId) ? (OnDemand.Details) homeDetails : null;
        FrameLayout hero = new FrameLayout(this);
        hero.setTag("featured-hero");
        ImageView art = new ImageView(this);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        hero.addView(art, new FrameLayout.LayoutParams(-1, -1));
        // With details the wide backdrop, else the catalogue logo.
        if (details != null) artwork.bind(art, details.backdrop, ArtworkBinding.Role.WIDE); else artwork.bind(art, title.logo);
        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        int pad = TvUi.dp(this, 20);
        copy.setPadding(pad, pad, pad, pad);
        copy.addView(TvUi.text(this, title.series ? "FEATURED SERIES" : "FEATURED FILM", 12, TvUi.MUTED));
        copy.addView(TvUi.text(this, title.name, 24, TvUi.TEXT));
        if (details != null && !details.metadata.isEmpty()) copy.addView(TvUi.text(this, details.metadata, 14, TvUi.TEXT));
        float width = getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density;
        float font = getResources().getConfiguration().fontScale;
        LinearLayout actions = new LinearLayout(this);
        actions.setOrientation(HomeLayout.stackActions(width, font) ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        // Watch now sets watchFeature before opening, so titleReady plays the film once its
        // details load.
        actions.addView(TvUi.primary(this, "Watch now", () -> { watchFeature = title; openTitle(title); }), new LinearLayout.LayoutParams(-2, TvUi.dp(this, HomeLayout.actionHeight(font))));
        actions.addView(TvUi.button(this, "More info", () -> openTitle(title)), new LinearLayout.LayoutParams(-2, TvUi.dp(this, HomeLayout.actionHeight(font))));
        copy.addView(actions);
        hero.addView(copy, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
        ((FeaturedCarousel) featureViewport).card(hero, direction);
        if (television) TvHero122.install(hero, art); else MobileBanner120.install(hero, art);
        // One-based, so index 2 of 5 shows "3 / 5".
        featureIndicator.setText((featureIndex + 1) + " / " + featureItems.size());
        featureIndicator.setContentDescription("Featured title " + (featureIndex + 1) + " of " + featureItems.size());
        HotWeek185.label(this);
        SharpStyle.feature(this);
        TonePolish.feature(this);
        PremiumTv219.hero(this);
    }

    /** Pages the carousel by direction (+1 next, -1 before), wrapping at both ends. */
    void moveFeature(int direction, int count) {
        // Does nothing with no titles or no carousel.
        if (count == 0 || featureViewport == null) return;
        featureIndex = CarouselPolicy.position(featureIndex, direction, count);
        renderFeature(direction);
    }

    /** A key or touch on the carousel holds off its automatic advance. */
    void featureInteraction() { featureTouched = android.os.SystemClock.uptimeMillis(); }

    /** Every 9 s the carousel moves on, unless it was touched meanwhile, Home has gone or touch exploration is on. */
    private void advanceFeature() {
        // Stops rescheduling once Home is gone or the carousel is detached; featureStage posts it
        // again when Home is rebuilt.
        if (!"Library".equals(page) || !(featureViewport instanceof FeaturedCarousel) || !featureViewport.isAttachedToWindow()) return;
        FeaturedCarousel carousel = (FeaturedCarousel) featureViewport;
        // Moves on only if 9 s have passed since the last interaction; while Home shows it reposts
        // itself either way.
        if (FeaturedCarousel.autoAllowed(this) && !carousel.touching() && android.os.SystemClock.uptimeMillis() - featureTouched >= 9000) moveFeature(1, featureItems.size());
        content.postDelayed(featureAdvance, 9000);
    }

    // ---- Member sign-in: the StreamNest member account ----

    /**
     * "Member sign-in": username and password only, the shape MemberLogin215 restyles (the heading
     * above the fields, a hero beside the form on TV), in the same dialog fields as the provider form.
     */
    private void member() {
        TvUi.heading(content, "Member sign-in", null);
        AccountSettings234.init(this);
        loginFormShell = new LinearLayout(this);
        int pad = TvUi.dp(this, 24);
        loginFormShell.setPadding(pad, pad, pad, pad);
        loginFormShell.setBackgroundColor(TvUi.BG);
        // On TV an empty weighted column fills the left half and the form takes the right; a phone
        // stacks everything.
        if (television) loginFormShell.addView(new LinearLayout(this), new LinearLayout.LayoutParams(0, -1, 1));
        else loginFormShell.setOrientation(LinearLayout.VERTICAL);
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(TvUi.text(this, "Sign in with your RivalTV member account", 24, TvUi.TEXT));
        loginFields = new LinearLayout(this);
        loginFields.setOrientation(LinearLayout.VERTICAL);
        EditText user = input("Username", false), password = input("Password", true);
        loginFields.addView(user);
        loginFields.addView(password);
        form.addView(loginFields);
        CheckBox remember = new CheckBox(this);
        remember.setText("Remember this account");
        form.addView(remember);
        loginFormStatus = TvUi.text(this, "", 14, TvUi.MUTED);
        form.addView(loginFormStatus);
        LinearLayout row = TvUi.actionBar(this);
        // The field values are read when Sign in is pressed.
        loginConnect = TvUi.primary(this, "Sign in", () -> memberSignIn(user.getText().toString(), password.getText().toString(), remember.isChecked()));
        TvUi.toolbarAction(row, loginConnect, 180, false);
        TvUi.toolbarAction(row, TvUi.button(this, "Back to library", () -> show("Library")), 180, false);
        form.addView(row);
        loginFormShell.addView(form, television ? new LinearLayout.LayoutParams(0, -2, 1) : new LinearLayout.LayoutParams(-1, -2));
        ScrollView scroll = new ScrollView(this);
        scroll.addView(loginFormShell, new ScrollView.LayoutParams(-1, -2));
        loginScreen = new Dialog(this, R.style.RalnenixTheme);
        loginScreen.setContentView(scroll);
        loginScreen.setOnCancelListener(ignored -> show("Library"));
        MemberLogin215.apply(this);
        loginScreen.show();
        loginScreen.getWindow().setLayout(-1, -1);
        TvUi.fullscreenWindow(loginScreen.getWindow());
    }

    /**
     * The control service checks the member (Hybrid198: bootstrap, then the supplier's live
     * channels in the member's lineup and the films and series of the mediation server); "Keep me
     * signed in" seals the login, under the mediation server's address, in the keystore-backed store.
     */
    private void memberSignIn(String user, String password, boolean remember) {
        // Unlike signIn there is no form check; only a running request stops it.
        if (busy) { loginFormStatus.setText("A request is still running. Try again when it finishes."); return; }
        formEnabled(false);
        DispatchSync.beforeChannels(this, true);
        LoadingPanel panel = new LoadingPanel(this, "Signing in", "Checking your StreamNest subscription…",
                "Live channels, films and series load in turn.", true, this::cancelProvider);
        connectionPanel = panel;
        libraryLoading = LoadingPanel.show(this, panel, this::cancelProvider);
        TonePolish.connection(this);
        submit(progress -> {
            // Members always connect to Hybrid198.VOD; restore recognises a saved login by that
            // same address.
            Xtream.Connection connection = Hybrid198.connect(Hybrid198.VOD, user, password, true, progress);
            LibraryRefresh library = complete(connection, progress);
            if (remember) try {
                // Stored with http false under Hybrid198.VOD, which restore matches to reconnect
                // through Hybrid198.
                accountStore.save(new AccountCipher.Login(Hybrid198.VOD, user, password, false));
                SupportTrace.saveRemembered(true);
            } catch (Exception error) { SupportTrace.saveFailure(error); }
            return () -> { connected(); publish(library); SupportTrace.signin(this); SignOut197.resume(this); show("Library"); };
        }, phase -> { loginFormStatus.setText(phase); panel.phase(phase); }, failure -> { connected(); loginFormStatus.setText(failure.getMessage()); formEnabled(true); });
    }

    // ---- Player: starting PlayerActivity and coming back to the same page ----
    /** Bumped by each new choice, so a Launch155 still waiting for an older one is dropped. */
    int launchSequence;
    /** The provider playback check Request139 watches; a new generation makes its ticks stale. */
    int requestGeneration;
    /**
     * One playback check at a time.
     */
    final ExecutorService playbackWork = Executors.newSingleThreadExecutor();
    Future<?> playbackCheck;
    /**
     * The lease ticket of the running check; recoverRequest139 hands it back.
     */
    long checkTicket;
    Dialog checkDialog;
    TextView checkStatus;
    /** Set while PlayerActivity runs in front, so the return restores the page (PlaybackReturn131). */
    boolean returningFromPlayback;

    int launchSequence155() { return launchSequence; }
    int requestGeneration139() { return requestGeneration; }

    /** Plays a provider channel or title from position; waits through Launch155 while the previous player closes. */
    void launchProvider(Playlist.Channel channel, ViewingProgress.Item item, long position) {
        // Each choice bumps the sequence first, so a waiting launch for an older choice fails
        // retryLaunch155's check.
        launchSequence++;
        // A false start hands the launch to Launch155 to wait for the previous player.
        if (!startProvider(channel, item, position)) Launch155.provider(this, channel, item, position);
    }

    /** Plays an address outside the provider (the sample film, playlist channels) through NativeLaunch. */
    void launchDirect(String uri, String title) {
        launchSequence++;
        if (!startDirect(uri, title)) Launch155.direct(this, uri, title);
    }

    /** The one retry of a waiting launch; a newer choice or another provider drops it. */
    void retryLaunch155(Launch155 launch) {
        if (launch.sequence != launchSequence || isFinishing()) return;
        // A waiting provider launch retries only for the provider it was made for.
        boolean started = launch.channel != null ? launch.provider == Session.provider && startProvider(launch.channel, launch.identity, launch.position)
                : startDirect(launch.uri, launch.title);
        if (!started) Toast.makeText(this, "The previous playback is still closing. Choose the title again.", Toast.LENGTH_LONG).show();
    }

    private boolean startDirect(String uri, String title) {
        // False when NativeLaunch could not start, which sends the launch to Launch155.
        if (!NativeLaunch.play(this, uri, title)) return false;
        leftForPlayback();
        return true;
    }

    /**
     * Reserves a ticket, checks the account for this stream off the main thread (PlaybackPreflight,
     * Xtream.checkPlayback) under Request139's watch, then hands Session's playing state to
     * PlayerActivity. False when the previous player still holds playback.
     */
    private boolean startProvider(Playlist.Channel channel, ViewingProgress.Item item, long position) {
        Xtream.Connection connection = Session.provider;
        // Refused while playback is active, a check runs, or the lease's hand-off delay has not
        // passed; the caller then waits through Launch155.
        if (connection == null || Session.playbackActive || playbackCheck != null
                || Session.playbackLease.handoffDelay152(SystemClock.elapsedRealtime()) > 0) return false;
        long ticket = Session.playbackLease.reserve();
        // A zero ticket means the lease could not be reserved.
        if (ticket == 0) return false;
        checkTicket = ticket;
        // The request number ties the check, its ticks and its result together; any later bump
        // makes them stale.
        int request = ++requestGeneration;
        checkDialog = new Dialog(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        int pad = TvUi.dp(this, 20);
        box.setPadding(pad, pad, pad, pad);
        checkStatus = TvUi.text(this, "Checking your provider account…", 16, TvUi.TEXT);
        box.addView(checkStatus);
        Button cancel = TvUi.button(this, "Cancel", null);
        cancel.setOnClickListener(new Request139(this));
        box.addView(cancel);
        checkDialog.setContentView(box);
        // Back does not close it; only the Cancel button, through Request139, ends the check.
        checkDialog.setCancelable(false);
        checkDialog.show();
        Request139.watch(this);
        Xtream.CancellableTransport network = connection.playbackNetwork();
        playbackCheck = playbackWork.submit(() -> {
            IOException failure = null;
            // The preflight is told to stop once the request number changes.
            try { PlaybackPreflight.run(() -> connection.checkPlayback(network, channel.url), () -> request != requestGeneration); }
            catch (IOException e) { failure = e; }
            finally { network.close(); }
            IOException result = failure;
            runOnUiThread(() -> checked(request, ticket, connection, channel, item, position, result));
        });
        return true;
    }

    private void checked(int request, long ticket, Xtream.Connection connection, Playlist.Channel channel,
                         ViewingProgress.Item item, long position, IOException failure) {
        // A stale result does nothing; whoever bumped the generation has dealt with its ticket.
        if (request != requestGeneration) return;
        // A destroyed activity hands the ticket back and stops.
        if (isDestroyed()) { Session.playbackLease.cancel(ticket); return; }
        // Bumped so Request139's ticks stop.
        requestGeneration++;
        playbackCheck = null;
        if (checkDialog != null) { checkDialog.dismiss(); checkDialog = null; }
        // A failed check, or a provider changed meanwhile, hands the ticket back and explains with
        // a friendly line above the diagnostic.
        if (failure != null || connection != Session.provider) {
            Session.playbackLease.cancel(ticket);
            String message = PlaybackDiagnostic.account(failure != null ? failure : new Xtream.Failure("The library changed. Choose the title again."));
            new AlertDialog.Builder(this).setTitle("Playback did not start").setMessage(FriendlyPlaybackError.text(message) + "\n\n" + message)
                    .setPositiveButton("OK", null).show();
            return;
        }
        // Session carries the playing state to PlayerActivity; the intent carries only the ticket.
        Session.playingProvider = true; Session.playingChannel = channel; Session.playingProgress = item;
        Session.requestedResume = Math.max(0, position); Session.playingUri = LiveTransport161.select(connection, channel.url); Session.playingTitle = channel.name;
        Session.playingTicket = ticket;
        // An episode keeps the loaded series' episodes for the player's "Up next".
        AutoNext116.prepare(this, channel, item);
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("playback-ticket", ticket);
        // If the activity cannot start, the ticket is handed back and no return is prepared.
        try { startActivity(intent); } catch (RuntimeException e) { Session.playbackLease.cancel(ticket); return; }
        leftForPlayback();
    }

    private void leftForPlayback() {
        SupportTrace.playLaunch(this);
        // Tells onResume to restore this page when the player has finished.
        returningFromPlayback = true;
        PlaybackReturn131.capture(this);
    }

    /** Once a second while the check runs: the elapsed time, and a stop after 30 s. */
    boolean tickRequest139(int generation, long started) {
        if (generation != requestGeneration || playbackCheck == null || isFinishing()) return false;
        // A check started 12.5 s ago shows 12 s; at 30 s it recovers and returns false, which
        // stops the ticks.
        long seconds = (SystemClock.elapsedRealtime() - started) / 1000;
        if (seconds >= 30) { recoverRequest139("The provider did not answer the playback check. Try again."); return false; }
        if (checkStatus != null) checkStatus.setText("Checking your provider account… " + seconds + " s");
        return true;
    }

    /** Ends the running check: its result is dropped and its ticket handed back. */
    void recoverRequest139(String message) {
        if (playbackCheck == null) return;
        // The bump makes checked ignore the cancelled check's result.
        requestGeneration++;
        playbackCheck.cancel(true);
        playbackCheck = null;
        Session.playbackLease.cancel(checkTicket);
        if (checkDialog != null) { checkDialog.dismiss(); checkDialog = null; }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    /** A MainActivity the system closes behind the player comes back on the same page (TvRestoreState). */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        Bundle state = new Bundle();
        // Only the page name is saved.
        state.putString("page", page);
        TvRestoreState.save(out, state);
    }

    @Override protected void onRestoreInstanceState(Bundle saved) {
        super.onRestoreInstanceState(saved);
        Bundle state = TvRestoreState.restore(saved);
        // A bundle TvRestoreState cannot read leaves the page as startup set it.
        if (state != null) show(state.getString("page"));
    }

    @Override protected void onResume() {
        super.onResume();
        if (PinLock234.guard(this)) resumeAfterPin234();
        if (LiveHub.active(this)) SportsMatchday133.resume(this);
        // The page is restored only after the player has released playback; until then
        // returningFromPlayback stays set and a later resume tries again.
        if (!returningFromPlayback || Session.playbackActive) return;
        returningFromPlayback = false;
        PlaybackReturn131.restore(this);
        TvRestoreState.focus(this, content, page, navigation.get(page));
    }

    // ---- Sports: the "Football" page is LiveHub's hub (Matchday | Football | F1, My sports) ----
    /** The football tab's league and local date (LiveHub.footballDay reads footballLeague by name). */
    String footballLeague = "PL", footballDate;
    /**
     * The football tab's loader; cancelFootball closes it.
     */
    FootballController footballController;

    /**
     * The hub pauses before the activity does.
     */
    @Override protected void onPause() { LiveHub.pause(this); super.onPause(); }

    /** LiveHub's Football tab: the panel for footballLeague and footballDate, its scores loaded latest-wins. */
    void football(LinearLayout body) {
        // Stops the previous tab's request before building a new one.
        cancelFootball();
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        // The date defaults to today in the device's time zone and is then kept across rebuilds.
        if (footballDate == null) footballDate = FootballModel.date(System.currentTimeMillis(), zone);
        FootballModel.Query query = new FootballModel.Query(footballLeague, footballDate, zone);
        FootballPanel panel = new FootballPanel(this, query, new FootballPanel.Actions() {
            public void chooseLeague(String code) { chooseFootball(code, footballDate); }
            public void chooseDate(String date) { chooseFootball(footballLeague, date); }
            // Refresh reloads the same query through the current controller.
            public void refresh() { if (footballController != null) footballController.load(query); }
            public void source() { android.widget.Toast.makeText(MainActivity.this, FootballModel.ATTRIBUTION, android.widget.Toast.LENGTH_SHORT).show(); }
            public void back() { show("Library"); }
        });
        body.addView(panel);
        // Results are delivered on the main thread and render into the panel.
        footballController = new FootballController(FootballEndpoint.feed(), this::runOnUiThread, panel::render);
        footballController.load(query);
    }

    /** A league or date chosen on the Football tab: the hub rebuilds the tab for it. */
    void chooseFootball(String league, String date) {
        footballLeague = league; footballDate = date;
        // If the hub cannot switch tabs in place, the Football page is shown again.
        if (!LiveHub.switchTo(this, false)) show("Football");
    }

    /** Stops the football tab's request; the hub calls it before it replaces the tab. */
    void cancelFootball() {
        if (footballController != null) { footballController.close(); footballController = null; }
    }

    // ---- Settings, parental PIN, updates, diagnostics, artwork check ----
    /** The Settings page's scroll position and focus while another page shows. */
    SettingsSurface settingsSurface;

    /** PinLock234 calls this once the screen may carry on: the hourly update check runs when RivalTV returns. */
    void resumeAfterPin234() { Updates190.background(this); }

    /**
     * The Settings page: AccountSettings234's cards (Account with the parental PIN, Playback and
     * Library, which open SharpStyle's sheets, Help & app, then Advanced settings).
     */
    private void settings() {
        AccountSettings234.render(this, content);
        SettingsSurface.restore(settingsSurface, pageScroll);
    }

    /** "Diagnostics" (Help & app; Advanced): local reports only, nothing is uploaded. */
    void settingsDiagnostics() {
        LinearLayout body = AccountSettings234.box(this);
        AccountSettings234.note(body, "Local reports for support. Nothing is uploaded; a report leaves this device only if you copy it.");
        // The last connection message without its leading code, and the code apart, as support asks for it.
        String last = refreshNotice != null ? refreshNotice : Session.importNote;
        // A message such as "[E12] Server unreachable" gives code "[E12]"; one without a leading
        // bracket gives "none".
        String code = last != null && last.startsWith("[") && last.indexOf(']') > 0 ? last.substring(0, last.indexOf(']') + 1) : "none";
        AccountSettings234.note(body, "Last connection result: " + ConnectionCopy.display(last) + "\nCode: " + code);
        SupportTrace.append(this, body);
        AccountSettings234.button(body, "Playback reliability", () -> NativeTelemetry.show(this));
        AccountSettings234.button(body, "Provider destination check", this::destinationCheck);
        PlaybackStartup.append(this, body);
        AccountSettings234.section(this, "Diagnostics", body);
        AccountSettings234.dialog(this, "Diagnostics", body);
    }

    /** Resolves the provider's server off the main thread and names what media playback would refuse. */
    private void destinationCheck() {
        Xtream.Connection provider = Session.provider;
        if (provider == null) { report("Destination check", DestinationDetails.unavailable() + "\n\nSign in to check your provider's server."); return; }
        // Only the host of the provider's base address is resolved.
        String host = java.net.URI.create(provider.scope.base).getHost();
        new Thread(() -> {
            String text;
            try {
                java.util.List<java.net.InetAddress> addresses = java.util.Arrays.asList(java.net.InetAddress.getAllByName(host));
                java.net.InetAddress refused = null;
                // The first non-public address is reported, with every address listed beside it.
                for (java.net.InetAddress address : addresses) if (refused == null && !MediaAccess.publicAddress(address)) refused = address;
                text = refused == null ? "Destination check\nEvery address of the provider's server is public; media playback may connect to it."
                        : DestinationDetails.describe(addresses, refused) + "\n\nMedia playback refuses this server's address.";
            } catch (java.io.IOException | RuntimeException failure) { text = DestinationDetails.unavailable(); }
            String shown = text;
            // The report shows only if the activity still exists.
            runOnUiThread(() -> { if (!isDestroyed()) report("Destination check", shown); });
        }, "RivalTV-destination").start();
    }

    /** "Library information" (Advanced): the refresh state, import timings and the UK artwork check. */
    void settingsLibraryInfo() {
        LinearLayout body = report("Library information", Session.channels.size() + " channels · "
                + (Session.movies == null ? 0 : Session.movies.titles.size()) + " films · "
                + (Session.series == null ? 0 : Session.series.titles.size()) + " series\n\n"
                + StorageSpace177.diagnostics(LibraryDiagnostic163.text(this, ImportMetrics.summary())));
        // The button is added first and removed if the premium listener class cannot be made.
        Button artwork = AccountSettings234.button(body, "Check UK channel artwork", () -> {});
        try {
            java.lang.reflect.Constructor<?> check = Class.forName("tv.ralnenix.premium.ArtworkAuditClickListener").getDeclaredConstructor(Activity.class);
            check.setAccessible(true);
            artwork.setOnClickListener((View.OnClickListener) check.newInstance(this));
        } catch (ReflectiveOperationException missing) { body.removeView(artwork); }
    }

    /** A selectable local report with Copy, in the settings dialog style; returns its body for more actions. */
    private LinearLayout report(String title, String text) {
        LinearLayout body = AccountSettings234.box(this);
        TextView report = AccountSettings234.text(this, text, 14, AccountSettings234.TEXT);
        report.setTextIsSelectable(true);
        body.addView(report);
        AccountSettings234.button(body, "Copy", () -> {
            android.content.ClipboardManager clipboard = getSystemService(android.content.ClipboardManager.class);
            // Copies the report text under a label made from the title.
            if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText("RivalTV " + title, text));
        });
        AccountSettings234.dialog(this, title, body);
        return body;
    }
}
