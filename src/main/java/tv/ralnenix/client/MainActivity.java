package tv.ralnenix.client;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import tv.ralnenix.client.online.FirestickNavigation;
import tv.ralnenix.client.premium.Bridge;
import tv.ralnenix.client.premium.HomeData;
import tv.ralnenix.client.premium.LaunchPolish;
import tv.ralnenix.client.premium.LoginPolish;
import tv.ralnenix.client.premium.StartupUX;
import tv.ralnenix.client.premium.TonePolish;
import tv.ralnenix.client.sports.LiveHub;
import tv.ralnenix.premium.CinemaTvRepair;
import tv.ralnenix.premium.LoadingFocus;
import tv.ralnenix.premium.DispatchSync;
import tv.ralnenix.premium.NavigationCommit;
import tv.ralnenix.premium.PremiumStyle;
import tv.ralnenix.premium.SignInPolish;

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
        if (loginScreen != null) loginScreen.dismiss();
        LiveHub.close(this); cancelFootball();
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
        else if (!"Library".equals(page)) show("Library");
        else super.onBackPressed();
    }

    /** The page body; hooks add to it. */
    LinearLayout scrollBody() { return content; }

    /** Switches to the named page and marks its navigation button. */
    void show(String name) {
        if (loginScreen != null) { loginScreen.dismiss(); loginScreen = null; }
        LiveHub.close(this); cancelFootball();
        page = name;
        content.removeAllViews();
        for (Map.Entry<String, Button> entry : navigation.entrySet()) entry.getValue().setSelected(entry.getKey().equals(name));
        switch (name) {
            case "Library": library(); break;
            case "About": about(); break;
            case "Credits": credits(); break;
            case "Settings": Bridge.settings(this, content); break;
            case "Provider": provider(); break;
            case "Import": playlistImport(); break;
            case "Privacy": privacy(); break;
            case "Football": LiveHub.render(this, content); break;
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
        } else libraryPanel();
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

    // ---- Sports (J40–J42): the "Football" page is LiveHub's hub (Matchday | Football | F1, My sports) ----
    /** The football tab's league and local date (LiveHub.footballDay reads footballLeague by name). */
    String footballLeague = "PL", footballDate;
    FootballController footballController;

    @Override protected void onPause() { LiveHub.pause(this); super.onPause(); }
    @Override protected void onResume() { super.onResume(); if (LiveHub.active(this)) SportsMatchday133.resume(this); }

    /** LiveHub's Football tab: the panel for footballLeague and footballDate, its scores loaded latest-wins. */
    void football(LinearLayout body) {
        cancelFootball();
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        if (footballDate == null) footballDate = FootballModel.date(System.currentTimeMillis(), zone);
        FootballModel.Query query = new FootballModel.Query(footballLeague, footballDate, zone);
        FootballPanel panel = new FootballPanel(this, query, new FootballPanel.Actions() {
            public void chooseLeague(String code) { chooseFootball(code, footballDate); }
            public void chooseDate(String date) { chooseFootball(footballLeague, date); }
            public void refresh() { if (footballController != null) footballController.load(query); }
            public void source() { android.widget.Toast.makeText(MainActivity.this, FootballModel.ATTRIBUTION, android.widget.Toast.LENGTH_SHORT).show(); }
            public void back() { show("Library"); }
        });
        body.addView(panel);
        footballController = new FootballController(FootballEndpoint.feed(), this::runOnUiThread, panel::render);
        footballController.load(query);
    }

    /** A league or date chosen on the Football tab: the hub rebuilds the tab for it. */
    void chooseFootball(String league, String date) {
        footballLeague = league; footballDate = date;
        if (!LiveHub.switchTo(this, false)) show("Football");
    }

    /** Stops the football tab's request; the hub calls it before it replaces the tab. */
    void cancelFootball() {
        if (footballController != null) { footballController.close(); footballController = null; }
    }
}
