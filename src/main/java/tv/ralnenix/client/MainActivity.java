package tv.ralnenix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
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

import tv.ralnenix.client.online.FirestickNavigation;
import tv.ralnenix.client.premium.Bridge;
import tv.ralnenix.client.premium.BrowseStyle;
import tv.ralnenix.client.premium.HomeData;
import tv.ralnenix.client.premium.LaunchPolish;
import tv.ralnenix.client.premium.LoginPolish;
import tv.ralnenix.client.premium.StartupUX;
import tv.ralnenix.client.premium.TonePolish;
import tv.ralnenix.premium.CinemaTvRepair;
import tv.ralnenix.premium.LoadingFocus;
import tv.ralnenix.premium.DispatchSync;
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
    static final String[] LABELS = {"Home", "Live TV", "Guide", "Movies", "Series", "Search", "Favourites", "Cinema", "Sports", "Settings"};

    String page;
    boolean television, busy;
    LinearLayout root, rail, content, connectionPanel;
    HorizontalScrollView navigationScroll;
    ScrollView pageScroll;
    final Map<String, Button> navigation = new LinkedHashMap<>();
    /** The page the Credits page returns to. */
    String creditsReturn = "About";
    SavedAccountStore accountStore;

    // ---- Provider: sign-in form (J3), playlist import (J4), saved account (J5), sign out (J6) ----
    /** The sign-in form: a full-screen dialog; SetupSettings147 and the polish hooks restyle it by these names. */
    Dialog loginScreen;
    LinearLayout loginFormShell, loginFields;
    Button loginConnect;
    TextView loginFormStatus;
    // ---- Library refresh (J10): the state LibraryBar161, LibraryDiagnostic163 and DispatchSync read ----
    /** One provider request at a time: sign-in, restore, import or refresh. */
    final ExecutorService providerWork = Executors.newSingleThreadExecutor();
    Future<?> providerTask;
    /** The connection a refresh replaces; null when none runs. */
    Object refreshingOwner;
    String cachePhase, refreshNotice;
    /** The opening screen while the remembered account reconnects. */
    Dialog startupProgress, refreshDialog, libraryLoading;
    boolean startupAttempt, backgroundRefreshing, automaticRefresh;
    SharedPreferences visibilityPrefs;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Crash143.install(this);
        SupportTrace.mainCreate(this);
        television = TvUi.television(this);
        LauncherIdentity.select(this, television);
        accountStore = new SavedAccountStore(this);
        visibilityPrefs = getSharedPreferences("category_visibility", MODE_PRIVATE);
        automaticRefresh = visibilityPrefs.getBoolean("automatic_refresh", false);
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
        root.setOrientation(television ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.setBackgroundColor(TvUi.BG);
        rail = new LinearLayout(this);
        rail.setOrientation(television ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        for (int i = 0; i < PAGES.length; i++) {
            final String name = PAGES[i];
            Button button = TvUi.navigation(this, LABELS[i], () -> show(name));
            button.setContentDescription(LABELS[i]);
            navigation.put(name, button);
            if (!television && name.equals("Settings")) continue;
            if (!television) button.setLayoutParams(new LinearLayout.LayoutParams(-2, -1));
            rail.addView(button);
        }
        pageScroll = new ScrollView(this);
        pageScroll.setFillViewport(true);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        int pad = TvUi.dp(this, television ? 28 : 16);
        content.setPadding(pad, pad, pad, pad);
        pageScroll.addView(content, new ScrollView.LayoutParams(-1, -2));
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
        boolean restore = !SignOut197.paused(this) && accountStore.exists();
        SupportTrace.restoreDecision(restore);
        if (restore && StartupUX.initial(this)) { restore(); return; }
        SupportTrace.noSnapshot(this);
        show("Library");
    }

    @Override protected void onStart() { super.onStart(); SupportTrace.mainStart(this); DispatchSync.start(this); }
    @Override protected void onStop() { SupportTrace.mainStop(this); DispatchSync.stop(this); super.onStop(); }
    @Override protected void onDestroy() {
        SupportTrace.mainDestroy(this); DispatchSync.destroy(this);
        if (providerTask != null) providerTask.cancel(true);
        providerWork.shutdownNow();
        titleWork.shutdownNow();
        artwork.close();
        if (loginScreen != null) loginScreen.dismiss();
        super.onDestroy();
    }
    @Override public void onUserInteraction() { super.onUserInteraction(); DispatchSync.interacted(this); }

    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // The cinema grid's select gate goes first; then the TV remote's focus routing.
        if (CinemaTvRepair.dispatch(this, event) || FirestickNavigation.dispatch(this, event)) return true;
        return super.dispatchKeyEvent(event);
    }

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
        if (loginScreen != null) { loginScreen.dismiss(); loginScreen = null; }
        if (!name.equals(page)) dropTitle();
        page = name;
        content.removeAllViews();
        closeTitleAdapters();
        saved = FavouriteStore.ids(this, Session.provider);
        refreshContinue();
        for (Map.Entry<String, Button> entry : navigation.entrySet()) entry.getValue().setSelected(entry.getKey().equals(name));
        switch (name) {
            case "Library": library(); break;
            case "About": about(); break;
            case "Credits": credits(); break;
            case "Settings": Bridge.settings(this, content); break;
            case "Provider": provider(); break;
            case "Import": playlistImport(); break;
            case "Privacy": privacy(); break;
            case "Movies": case "Series": showDemand(); break;
            case "Search": searchPage(); break;
            default: TvUi.heading(content, title(name), null);
        }
        pageScroll.scrollTo(0, 0);
        NavigationCommit.finish(this);
        PremiumTv219.page(content, this);
    }

    private static String title(String name) {
        for (int i = 0; i < PAGES.length; i++) if (PAGES[i].equals(name)) return LABELS[i];
        return name;
    }

    private void library() {
        TvUi.heading(content, "Home", AboutInfo.DESCRIPTION);
        if (Session.provider == null && Session.channels.isEmpty()) {
            content.addView(TvUi.text(this, Session.importNote, 15, TvUi.MUTED));
            LinearLayout actions = TvUi.actionBar(this);
            TvUi.toolbarAction(actions, TvUi.primary(this, "Sign in", () -> show("Provider")), 180, false);
            TvUi.toolbarAction(actions, TvUi.button(this, "Import playlist", () -> show("Import")), 180, false);
            content.addView(actions);
        } else { libraryPanel(); if (Session.provider != null) HomeData.schedule(this); }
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

    // ---- Provider: sign-in form (J3), playlist import (J4), saved account (J5), sign out (J6) ----

    /** Provider work off the main thread; returns what the main thread does once it has finished. */
    private interface ProviderWork { Runnable run(Xtream.Progress progress) throws IOException; }
    private interface Failed { void accept(Xtream.Failure failure); }

    /**
     * Runs one provider request at a time with busy set, posting each phase to the main thread.
     * A request cancelled meanwhile (providerTask replaced or cleared) hands back nothing.
     */
    private void submit(ProviderWork work, Xtream.Progress phases, Failed failed) {
        if (busy) return;
        busy = true;
        final Future<?>[] self = new Future<?>[1];
        self[0] = providerTask = providerWork.submit(() -> {
            Runnable done;
            try { done = work.run(phase -> runOnUiThread(() -> { if (providerTask == self[0]) { cachePhase = phase; phases.phase(phase); } })); }
            catch (IOException | RuntimeException error) {
                // Only Failure messages are safe to show; anything else becomes the generic network message.
                Xtream.Failure failure = error instanceof Xtream.Failure ? (Xtream.Failure) error : Xtream.networkFailure(error);
                done = () -> failed.accept(failure);
            }
            Runnable finish = done;
            runOnUiThread(() -> {
                if (providerTask != self[0] || isDestroyed()) return;
                busy = false; providerTask = null; cachePhase = null;
                finish.run();
            });
        });
    }

    /** Cancel on a loading panel: the request is abandoned and the visible library stays. */
    private void cancelProvider() {
        if (providerTask != null) providerTask.cancel(true);
        SupportTrace.cancel(this);
        busy = false; providerTask = null; cachePhase = null; startupProgress = null;
        if (refreshingOwner != null) refreshEnded((Xtream.Connection) refreshingOwner, "Refresh cancelled", false);
        else if (libraryLoading != null) { connected(); loginFormStatus.setText("Connection cancelled."); formEnabled(true); }
        else show("Library");
    }

    /** The movie and series catalogues of a new connection; its channels are closed if they fail. */
    private static LibraryRefresh complete(Xtream.Connection connection, Xtream.Progress progress) throws IOException {
        try { return LibraryRefresh.completeConnected(connection, connection.network(), progress); }
        catch (IOException | RuntimeException error) { CatalogueStore.close(connection.channels); throw error; }
    }

    /** A new connection replaces the whole session; it counts as this session's loaded library. */
    private void publish(LibraryRefresh library) {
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
        panel.addView(TvUi.text(this, Session.channels.size() + " channels · "
                + (Session.movies == null ? 0 : Session.movies.titles.size()) + " films · "
                + (Session.series == null ? 0 : Session.series.titles.size()) + " series", 18, TvUi.TEXT));
        panel.addView(TvUi.text(this, Session.provider != null ? Session.provider.account.summary() : Session.importNote, 14, TvUi.MUTED));
        if (refreshNotice != null) panel.addView(TvUi.text(this, refreshNotice, 14, TvUi.TEXT));
        LinearLayout actions = TvUi.actionBar(this);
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
        EditText server = input("https://your-provider.com", false), user = input("Username", false), password = input("Password", true);
        CheckBox http = new CheckBox(this), remember = new CheckBox(this);
        http.setText("Allow HTTP (login details and viewing are not encrypted)");
        remember.setText("Remember this account");
        for (View view : new View[]{server, user, password, http, remember}) loginFields.addView(view);
        loginFormStatus = TvUi.text(this, "", 14, TvUi.MUTED);
        LinearLayout row = TvUi.actionBar(this);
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
        loginScreen = new Dialog(this, R.style.RalnenixTheme);
        loginScreen.setContentView(scroll);
        loginScreen.setOnCancelListener(ignored -> show("Library"));
        // The restylers, general first; each leaves the form alone when it finds another shape.
        SetupSettings147.setup(this); LoginPolish.apply(this); SignInPolish.apply(this);
        NativeLoginStyle.apply(loginScreen, loginFormShell, loginFields, loginConnect);
        MobileLoginLayout.apply(loginFormShell, card); TonePolish.connection(this);
        PremiumTv219.signIn(this); PremiumStyle.signIn(this);
        loginScreen.show();
        loginScreen.getWindow().setLayout(-1, -1);
        TvUi.fullscreenWindow(loginScreen.getWindow());
    }

    private void formEnabled(boolean on) {
        loginConnect.setEnabled(on);
        for (int i = 0; i < loginFields.getChildCount(); i++) loginFields.getChildAt(i).setEnabled(on);
        SignInPolish.enabled(this, on);
    }

    /**
     * Checks the form, then connects and loads live, films and series; "Remember this account"
     * seals the login (with the HTTP consent given here) in the keystore-backed store.
     */
    private void signIn(String server, String user, String password, boolean allowHttp, boolean remember) {
        String problem = ProviderForm.problem(server, user, password, allowHttp);
        if (problem != null || busy) { loginFormStatus.setText(problem != null ? problem : "A request is still running. Try again when it finishes."); return; }
        formEnabled(false);
        DispatchSync.beforeChannels(this, true);
        // The connection's progress panel covers the form until the library is in or the attempt ends.
        LoadingPanel panel = new LoadingPanel(this, "Connecting your library", "Checking account access…",
                "Live channels, films and series load in turn.", true, this::cancelProvider);
        connectionPanel = panel;
        libraryLoading = LoadingPanel.show(this, panel, this::cancelProvider);
        TonePolish.connection(this);
        submit(progress -> {
            Xtream.Connection connection = Xtream.connect(server, user, password, allowHttp, progress);
            connection.httpMedia = allowHttp;
            LibraryRefresh library = complete(connection, progress);
            if (remember) try {
                String base = Xtream.server(server, allowHttp);
                accountStore.save(AccountMediaConsent.changed(new AccountCipher.Login(base, user, password, base.startsWith("http://")), connection, allowHttp));
                SupportTrace.saveRemembered(true);
            } catch (Exception error) { SupportTrace.saveFailure(error); }
            return () -> { connected(); publish(library); SupportTrace.signin(this); SignOut197.resume(this); show("Library"); };
        }, phase -> { loginFormStatus.setText(phase); panel.phase(phase); }, failure -> { connected(); loginFormStatus.setText(failure.getMessage()); formEnabled(true); });
    }

    private void connected() {
        if (libraryLoading != null) { libraryLoading.dismiss(); libraryLoading = null; }
        connectionPanel = null;
    }

    /** Reconnects the remembered account behind the opening screen (startup). */
    private void restore() {
        startupAttempt = true;
        SupportTrace.restoreAttempt();
        // While the panel stands in the page, the rail's rows lead down to its Cancel, not into nothing.
        LoadingFocus[] focus = new LoadingFocus[1];
        Runnable cancel = () -> { focus[0].hide(); cancelProvider(); };
        LoadingPanel panel = new LoadingPanel(this, "Opening your library…", "Checking account access…",
                "Reconnecting your remembered account.", true, cancel);
        startupProgress = LaunchPolish.stage(this, panel, cancel);
        focus[0] = new LoadingFocus(rail, panel.cancel);
        focus[0].show();
        submit(progress -> {
            AccountCipher.Login login;
            try { login = accountStore.read(); }
            catch (java.security.GeneralSecurityException error) { SupportTrace.accountFailure(); login = null; }
            if (login == null) throw new Xtream.Failure("The remembered account could not be read. Sign in again.");
            Xtream.Connection connection = Xtream.connect(login.server, login.user, login.password, login.http, progress);
            AccountMediaConsent.apply(connection, login);
            LibraryRefresh library = complete(connection, progress);
            return () -> { focus[0].hide(); startupProgress = null; publish(library); SupportTrace.snapshot(this); show("Library"); };
        }, panel::phase, failure -> {
            focus[0].hide();
            SupportTrace.restoreFailure(failure);
            startupProgress = null;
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
        TvUi.heading(content, "Privacy & saved account", saved
                ? "An account is remembered on this device, sealed with a key held in the Android keystore. It signs in when RivalTV opens."
                : "No account is remembered on this device.");
        if (saved) content.addView(TvUi.button(this, "Forget saved account", () -> {
            try { accountStore.forget(); show("Privacy"); }
            catch (Exception error) { content.addView(TvUi.text(this, "The saved account could not be removed. Try again.", 14, TvUi.TEXT)); }
        }));
    }

    /** Sign out: the library is dropped and the remembered account waits, unused, until the next sign-in. */
    private void signOut() {
        SignOut197.pause(this);
        Session.clear();
        show("Library");
    }

    // ---- Library refresh (J10) ----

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
        if (old == null || busy || offline()) return;
        if (background) {
            // The first automatic refresh is one attempt per session; later ones wait 15 minutes after a success.
            long now = System.currentTimeMillis();
            boolean allowed = initial ? Session.autoRefresh.begin(old, now, true, Session.playbackActive)
                    : !Session.playbackActive && Session.autoRefresh.beginResume175(old, now);
            SupportTrace.autoDecision(allowed);
            if (!allowed) return;
        }
        backgroundRefreshing = background; refreshingOwner = old; refreshNotice = null;
        DispatchSync.beforeChannels(this, !background);
        LoadingPanel panel = new LoadingPanel(this, "Refreshing library", "Checking account access…",
                "Your library stays as it is until the new one is complete.", true, this::cancelProvider);
        if (!background) refreshDialog = LoadingPanel.show(this, panel, this::cancelProvider);
        SupportTrace.fullStarted(this);
        submit(progress -> {
            LibraryRefresh library = LibraryRefresh.load(old, old.network(), progress);
            return () -> {
                // A sign-out or sign-in meanwhile makes this result stale.
                if (Session.provider != old) { library.close(); refreshEnded(old, "Refresh cancelled", false); return; }
                library.publish();
                long now = System.currentTimeMillis();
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
        LibraryBar161.update(this);
    }

    private void refreshEnded(Xtream.Connection old, String notice, boolean success) {
        if (!success) Session.autoRefresh.finished(old, System.currentTimeMillis(), false);
        refreshNotice = notice; refreshingOwner = null; backgroundRefreshing = false;
        if (refreshDialog != null) { refreshDialog.dismiss(); refreshDialog = null; }
        HomeData.refreshFinished(this);
        if ("Library".equals(page)) show("Library");
        else LibraryBar161.update(this);
    }

    /** No usable network: automatic refreshes and inline playback wait (premium LibraryRefresh, InlineF1Player). */
    boolean offline() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        NetworkInfo network = manager == null ? null : manager.getActiveNetworkInfo();
        return network == null || !network.isConnected();
    }

    // ---- Movies and series (J27–J29), search (J31), favourites (J32), continue watching (J14) ----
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
    Set<String> saved = new HashSet<>();
    Future<?> favouriteTask;
    List<OnDemand.Title> continueTitles = Collections.emptyList();
    final ArtworkLoader artwork = new ArtworkLoader();
    /** The category chosen on each browse page (null: all), and the title loads off the main thread. */
    private final Map<String, String> demandCategory = new HashMap<>();
    private final ExecutorService titleWork = Executors.newSingleThreadExecutor();
    private Future<?> titleTask, searchTask;
    private final TitleSearch.Generation searchGeneration = new TitleSearch.Generation();
    private final Handler searchDelay = new Handler(Looper.getMainLooper());

    /** A poster grid's titles; a closed adapter hands out no more titles (peek gives null). */
    class TitleAdapter extends BaseAdapter {
        private final List<OnDemand.Title> titles;
        private boolean closed;
        TitleAdapter(List<OnDemand.Title> titles) { this.titles = titles; rowAdapters.add(this); }
        @Override public int getCount() { return closed ? 0 : titles.size(); }
        @Override public Object getItem(int position) { return peek(position); }
        @Override public long getItemId(int position) { return position; }
        /** The title at position, or null when the adapter is closed or the catalogue has gone. */
        OnDemand.Title peek(int position) {
            if (closed || position < 0 || position >= titles.size()) return null;
            try { return titles.get(position); } catch (IllegalStateException | IndexOutOfBoundsException gone) { return null; }
        }
        void close() { closed = true; rowAdapters.remove(this); notifyDataSetChanged(); }
        @Override public View getView(int position, View convert, ViewGroup parent) {
            View reused = PosterReuse.find(this, position, convert, parent);
            if (reused != null) return reused;
            OnDemand.Title title = peek(position);
            LinearLayout card = posterCard(title);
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
        card.setOnLongClickListener(ignored -> { toggle(favouriteId(title)); HeartBadge.title(image, title, saved); return true; });
        BrowseStyle.poster(card, label, meta);
        return card;
    }

    /** The id a title is saved under: a movie's playable id, a series' stable key (as HeartBadge reads them). */
    private static String favouriteId(OnDemand.Title title) {
        if (title.series) return Session.provider == null ? title.id : Session.provider.stable("series-title", title.id);
        return title.playable != null ? title.playable.id : title.id;
    }

    /** Saves or removes one title or channel (the heart, MainActivity$8's Remove, SavedShelf). */
    void toggle(String id) {
        FavouriteStore.toggle(this, Session.provider, id);
        saved = FavouriteStore.ids(this, Session.provider);
    }

    private void closeTitleAdapters() {
        for (TitleAdapter adapter : new ArrayList<>(rowAdapters)) adapter.close();
        searchAdapter = null; browseGrid = null; titleSearchField = null;
    }

    /** A grid that scrolls itself inside the page: it is given the screen's height less the chrome. */
    private GridView titleGrid(int chrome) {
        GridView grid = new GridView(this);
        grid.setNumColumns(television ? 4 : 3);
        grid.setVerticalSpacing(TvUi.dp(this, 12));
        grid.setHorizontalSpacing(TvUi.dp(this, 12));
        grid.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(TvUi.dp(this, 320), getResources().getDisplayMetrics().heightPixels - TvUi.dp(this, chrome))));
        BrowseStyle.grid(grid);
        return grid;
    }

    /**
     * Movies or Series: the category rail and the poster grid of the chosen category, or, with a
     * title open, its details, a season's episodes or one episode (MoviesCatalogue falls back here).
     */
    void showDemand() {
        if (!"Series".equals(page)) page = "Movies";
        content.removeAllViews();
        closeTitleAdapters();
        if (demandTitle != null) { demandPage(); return; }
        boolean series = "Series".equals(page);
        OnDemand.Catalogue catalogue = series ? Session.series : Session.movies;
        TvUi.heading(content, series ? "Series" : "Movies", catalogue == null ? "Sign in to your provider to browse its "
                + (series ? "series." : "films.") : catalogue.titles.size() + (series ? " series" : " films") + " · " + catalogue.categories.size() + " categories");
        if (catalogue == null) return;
        if (!continueTitles.isEmpty()) { LinearLayout continuing = new LinearLayout(this); continuing.setOrientation(LinearLayout.VERTICAL); continueRail(continuing); content.addView(continuing); }
        String category = demandCategory.get(page);
        List<String> names = new ArrayList<>(), ids = new ArrayList<>();
        names.add("All"); ids.add(null);
        for (OnDemand.Category entry : catalogue.categories) { names.add(entry.name); ids.add(entry.id); }
        ListView rail = new ListView(this);
        rail.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, names));
        rail.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        rail.setItemChecked(Math.max(0, ids.indexOf(category)), true);
        rail.setOnItemClickListener((parent, view, position, id) -> { demandCategory.put(page, ids.get(position)); showDemand(); });
        rail.setContentDescription("Categories");
        BrowseStyle.list(rail);
        TvComfort117.rail(rail);
        TextView selection = TvUi.text(this, "", 14, TvUi.MUTED);
        content.addView(selection);
        List<OnDemand.Title> titles = category == null ? catalogue.titles : catalogue.titles instanceof CatalogueStore
                ? CatalogueStore.filter(catalogue.titles, category) : byCategory(catalogue.titles, category);
        TitleAdapter adapter = new TitleAdapter(titles);
        browseGrid = titleGrid(television ? 150 : 230);
        browseGrid.setAdapter(adapter);
        browseGrid.setOnItemSelectedListener(new MainActivity$14(this, adapter, selection));
        browseGrid.setOnScrollListener(new MainActivity$15(this, adapter));
        browseGrid.setOnItemClickListener((parent, view, position, id) -> { OnDemand.Title title = adapter.peek(position); if (title != null) openTitle(title); });
        ViewingProgress.Anchor anchor = Session.provider == null ? null : ProgressStore.of(Session.provider).anchors.get(series);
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

    private static List<OnDemand.Title> byCategory(List<OnDemand.Title> titles, String category) {
        List<OnDemand.Title> out = new ArrayList<>();
        for (OnDemand.Title title : titles) if (category.equals(title.category)) out.add(title);
        return out;
    }

    /** The browse position is remembered per kind with its category, so the grid reopens there. */
    void rememberBrowse(OnDemand.Title title, int position) {
        String category = demandCategory.get(title.series ? "Series" : "Movies");
        if (Session.provider == null) return;
        synchronized (ProgressStore.class) { ProgressStore.of(Session.provider).anchors.put(title.series, new ViewingProgress.Anchor(category == null ? "*" : category, title.id, position)); }
    }

    /**
     * Opens a title's page (grid, search, favourites, continue watching, the home feature): its
     * details load off the main thread behind TitleLoading; a background refresh defers it.
     */
    void openTitle(OnDemand.Title title) {
        dropTitle();
        String kind = title.series ? "Series" : "Movies";
        if (!kind.equals(page)) show(kind);
        if (HomeData.deferTitle(this, title)) { demandTitle = title; content.removeAllViews(); closeTitleAdapters(); HomeData.detailLoading(this); return; }
        if (HomeData.loadingTitle(this)) return;
        Xtream.Connection provider = Session.provider;
        if (provider == null) return;
        demandTitle = title;
        demandDetails = OnDemand.cachedDetails(provider, title);
        if (demandDetails != null) { titleReady(title); showDemand(); return; }
        content.removeAllViews();
        closeTitleAdapters();
        HomeData.beginTitle(this);
        TitleLoading.render(content, artwork, title, new TitleBack(this));
        titleTask = titleWork.submit(() -> {
            OnDemand.Details details = null;
            String problem = null;
            try { details = OnDemand.details(provider, title, provider.network()); }
            catch (IOException | RuntimeException error) { problem = (error instanceof Xtream.Failure ? (Xtream.Failure) error : Xtream.networkFailure(error)).getMessage(); }
            OnDemand.Details loaded = details; String failure = problem;
            runOnUiThread(() -> {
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
        if (title.series) Session.episodes = demandDetails.episodes;
        else { Session.detailedMovie = demandDetails.movie; Session.detailedMovieId = title.id; }
    }

    private void titleFailed(String problem) {
        content.removeAllViews();
        TvUi.heading(content, demandTitle.name, problem);
        LinearLayout actions = TvUi.actionBar(this);
        OnDemand.Title title = demandTitle;
        TvUi.toolbarAction(actions, TvUi.primary(this, "Retry", () -> openTitle(title)), 160, false);
        TvUi.toolbarAction(actions, TvUi.button(this, "Back to titles", this::cancelPendingTitle), 180, false);
        content.addView(actions);
    }

    /** Forgets the open title and abandons its load. */
    private void dropTitle() {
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
        if (demandDetails == null) { HomeData.detailLoading(this); return; }
        if (demandEpisode != null) episodePage();
        else if (demandTitle.series && demandSeason != null) seasonPage();
        else titlePage();
    }

    /** The title page: the hero (poster, name, year and runtime), actions, synopsis, provider details and seasons. */
    private void titlePage() {
        OnDemand.Title title = demandTitle;
        OnDemand.Details details = demandDetails;
        FrameLayout hero = new FrameLayout(this);
        hero.setTag("detail-hero");
        LinearLayout row = new LinearLayout(this);
        FrameLayout poster = TvUi.poster(this, title.name, "", 216);
        ImageView image = poster.findViewWithTag("poster-image");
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
        content.addView(hero);
        String id = favouriteId(title);
        content.addView(TvUi.button(this, Favourites.action(saved.contains(id)), () -> { toggle(id); showDemand(); }));
        synopsis(details.facts.synopsis.isEmpty() ? details.metadata : details.facts.synopsis, details.facts.extra);
        if (title.series) seasons(details);
        content.addView(TvUi.button(this, "Back to titles", this::demandBack));
        DetailPolish.apply(content);
        SeriesCompact202.apply(content, title.series);
        Series188.detail(this, content);
        Extras190.detail(this, content);
    }

    private static String facts(DetailFacts facts, String kind, String group) {
        StringBuilder line = new StringBuilder(kind);
        for (String part : new String[]{facts.year, facts.runtime + (facts.perEpisode && !facts.runtime.isEmpty() ? " per episode" : ""), group})
            if (!part.isEmpty()) line.append(" · ").append(part);
        return line.toString();
    }

    private void synopsis(String plot, String extra) {
        if (!plot.isEmpty()) { content.addView(TvUi.text(this, "Synopsis", 13, TvUi.MUTED)); content.addView(TvUi.text(this, plot, 15, TvUi.TEXT)); }
        if (!extra.isEmpty()) { content.addView(TvUi.text(this, "Provider details", 13, TvUi.MUTED)); content.addView(TvUi.text(this, extra, 14, TvUi.MUTED)); }
    }

    /** "Choose a season": one button per season in the provider's order (OnDemand sorts them). */
    private void seasons(OnDemand.Details details) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (OnDemand.Episode episode : details.episodes) counts.merge(episode.season, 1, Integer::sum);
        if (counts.isEmpty()) { content.addView(TvUi.text(this, "No seasons listed", 14, TvUi.MUTED)); return; }
        content.addView(TvUi.text(this, "Choose a season", 13, TvUi.MUTED));
        LinearLayout strip = new LinearLayout(this);
        for (Map.Entry<String, Integer> season : counts.entrySet()) {
            String label = ("0".equals(season.getKey()) ? "Specials" : "Season " + season.getKey()) + " · " + season.getValue() + (season.getValue() == 1 ? " episode" : " episodes");
            TvUi.toolbarAction(strip, TvUi.button(this, label, () -> { demandSeason = season.getKey(); showDemand(); }), 170, false);
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(strip);
        content.addView(scroll);
    }

    private List<OnDemand.Episode> seasonEpisodes() {
        List<OnDemand.Episode> out = new ArrayList<>();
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
                if (episode.playable != null && saved.contains(episode.playable.id)) info += (info.isEmpty() ? "" : " · ") + "In favourites";
                row.addView(TvUi.text(MainActivity.this, info + (info.isEmpty() ? "" : " · ") + "Select for details and playback", 13, TvUi.MUTED));
                Series188.row(MainActivity.this, row);
                Extras190.row(MainActivity.this, row);
                return row;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> { demandEpisode = episodes.get(position); showDemand(); });
        list.setLayoutParams(new LinearLayout.LayoutParams(-1, Math.max(TvUi.dp(this, 80), episodes.size() * TvUi.dp(this, 76))));
        content.addView(list);
        EpisodeFocus144.install(list);
        Series188.screen(this);
        content.addView(TvUi.button(this, "Back to seasons", this::demandBack));
        list.requestFocus();
    }

    /** One episode: its number and name, facts and synopsis, Play and the favourite. */
    private void episodePage() {
        OnDemand.Episode episode = demandEpisode;
        TvUi.eyebrow(content, demandTitle.name);
        content.addView(TvUi.text(this, EpisodeFocus144.title(episode.number.isEmpty() ? episode.name : "Episode " + episode.number + " · " + episode.name), 24, TvUi.TEXT));
        content.addView(TvUi.text(this, facts(episode.facts, "0".equals(episode.season) ? "Specials" : "Season " + episode.season, ""), 14, TvUi.MUTED));
        if (episode.playable != null) {
            content.addView(TvUi.button(this, Favourites.action(saved.contains(episode.playable.id)), () -> { toggle(episode.playable.id); showDemand(); }));
        } else content.addView(TvUi.text(this, "This episode has no supported playback format.", 14, TvUi.MUTED));
        synopsis(episode.facts.synopsis, episode.facts.extra);
        content.addView(TvUi.button(this, "Back to episodes", this::demandBack));
    }

    /** Lists for LibrarySearch's index: a catalogue's titles less the hidden categories (none when null). */
    List<OnDemand.Title> searchTitles193(Object catalogue, Set<String> hidden) {
        List<OnDemand.Title> titles = ((OnDemand.Catalogue) catalogue).titles;
        if (hidden == null || hidden.isEmpty()) return titles;
        return titles instanceof CatalogueStore ? ((CatalogueStore<OnDemand.Title>) titles).visible(hidden) : titles;
    }

    /** The channels LibrarySearch indexes: every channel, or one group's. */
    List<Playlist.Channel> searchChannels193(Object group) {
        if (group == null) return Session.channels;
        List<Playlist.Channel> out = new ArrayList<>();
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
                long ticket = searchGeneration.next();
                searchDelay.removeCallbacksAndMessages(null);
                if (searchTask != null) searchTask.cancel(true);
                if (query.length() < 2) { SearchSurface132.failed(request); status.setText("Enter at least two characters"); return; }
                SearchSurface132.pending(request);
                status.setText("Searching…");
                Runnable task = () -> { SearchActions.started(field); searchTask = titleWork.submit(() -> searchTitles(request, status, query, ticket)); };
                SearchActions.pending(field, searchDelay, task);
                searchDelay.postDelayed(task, 400);
            }
        });
        field.requestFocus();
    }

    private void searchTitles(SearchRequest request, TextView status, String query, long ticket) {
        List<OnDemand.Title> found = new ArrayList<>();
        String problem = null;
        try {
            Set<String> none = Collections.emptySet();
            for (OnDemand.Catalogue catalogue : new OnDemand.Catalogue[]{Session.movies, Session.series})
                if (catalogue != null) found.addAll(TitleSearch.scan(searchTitles193(catalogue, null), none, query, searchGeneration, ticket));
        } catch (java.io.InterruptedIOException stale) { return; }
        catch (RuntimeException error) { problem = "Library changed while searching. Try again after it loads."; }
        String failure = problem;
        runOnUiThread(() -> {
            if (!searchGeneration.current(ticket) || isDestroyed()) return;
            if (failure != null) { SearchSurface132.failed(request); status.setText(failure); return; }
            SearchSurface132.ready(request);
            searchAdapter = new TitleAdapter(found);
            request.grid.setAdapter(searchAdapter);
            TitleAdapter adapter = searchAdapter;
            request.grid.setOnItemClickListener((parent, view, position, id) -> { OnDemand.Title title = adapter.peek(position); if (title != null) openTitle(title); });
            status.setText(found.isEmpty() ? "No matching films or series" : found.size() + (found.size() == 1 ? " result" : " results"));
        });
    }

    /** The titles with unfinished progress, newest first (at most 12), for the Continue watching row. */
    private void refreshContinue() {
        if (Session.provider == null) { continueTitles = Collections.emptyList(); return; }
        try {
            List<ViewingProgress.Item> items;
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
        synchronized (ProgressStore.class) { items = ProgressStore.of(Session.provider).continuing(); }
        for (OnDemand.Title title : continueTitles) {
            LinearLayout card = posterCard(title);
            card.setOnLongClickListener(new ContinueRemoveHold(this, title));
            ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
            for (ViewingProgress.Item item : items)
                if (item.titleId.equals(title.id) && item.episode == title.series) { bar.setMax((int) (item.duration / 1000)); bar.setProgress((int) (item.position / 1000)); break; }
            card.addView(bar);
            cards.addView(card, new LinearLayout.LayoutParams(TvUi.dp(this, 140), -2));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(this);
        scroll.addView(cards);
        row.addView(scroll);
    }

    void confirmContinueRemoval(OnDemand.Title title) {
        PageTheme.show(new AlertDialog.Builder(this).setTitle("Remove from Continue watching?").setMessage(title.name)
                .setPositiveButton("Remove", new ContinueRemoveConfirm(this, title, Session.provider.progressScope())).setNegativeButton("Cancel", null));
    }

    /** Drops the title's progress (every episode of a series) if the account is still the one asked about. */
    void removeContinueTitle(OnDemand.Title title, String scope) {
        if (Session.provider == null || !Session.provider.progressScope().equals(scope)) return;
        synchronized (ProgressStore.class) { ProgressStore.of(Session.provider).items.values().removeIf(item -> item.titleId.equals(title.id) && item.episode == title.series); }
        refreshContinue();
        show(page);
    }

    /** Settings → Viewing history → "Clear viewing progress" (SharpStyle calls it by this name). */
    void lambda$settings$30() {
        if (Session.provider != null) synchronized (ProgressStore.class) { ViewingProgress progress = ProgressStore.of(Session.provider); progress.items.clear(); progress.anchors.clear(); }
        refreshContinue();
        Toast.makeText(this, "Viewing progress cleared", Toast.LENGTH_SHORT).show();
    }

    /** Opens a featured or saved title (SavedShelf calls it by this name). */
    void lambda$renderFeature$77(OnDemand.Title title) { openTitle(title); }

    // ---- Library refresh (J10): Home's scheduled refresh and the library report ----
    /** "Library information" (Advanced): the refresh state, import timings and the UK artwork check. */
    void settingsLibraryInfo() {
        LinearLayout body = report("Library information", Session.channels.size() + " channels · "
                + (Session.movies == null ? 0 : Session.movies.titles.size()) + " films · "
                + (Session.series == null ? 0 : Session.series.titles.size()) + " series\n\n"
                + StorageSpace177.diagnostics(LibraryDiagnostic163.text(this, ImportMetrics.summary())));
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
            if (clipboard != null) clipboard.setPrimaryClip(android.content.ClipData.newPlainText("RivalTV " + title, text));
        });
        AccountSettings234.dialog(this, title, body);
        return body;
    }
}
