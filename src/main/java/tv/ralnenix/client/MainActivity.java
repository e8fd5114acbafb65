package tv.ralnenix.client;

import android.app.Activity;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

import tv.ralnenix.client.online.FirestickNavigation;
import tv.ralnenix.client.premium.Bridge;
import tv.ralnenix.premium.CinemaTvRepair;
import tv.ralnenix.premium.NavigationCommit;
import tv.ralnenix.premium.PremiumStyle;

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

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        Crash143.install(this);
        SupportTrace.mainCreate(this);
        television = TvUi.television(this);
        LauncherIdentity.select(this, television);
        accountStore = new SavedAccountStore(this);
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

    /** Opens the library at start; with none loaded the Library page shows how to get one. */
    private void startup() {
        SupportTrace.startup(this);
        SupportTrace.noSnapshot(this);
        show("Library");
    }

    @Override protected void onStart() { super.onStart(); SupportTrace.mainStart(this); }
    @Override protected void onStop() { SupportTrace.mainStop(this); super.onStop(); }
    @Override protected void onDestroy() { SupportTrace.mainDestroy(this); super.onDestroy(); }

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
        page = name;
        content.removeAllViews();
        for (Map.Entry<String, Button> entry : navigation.entrySet()) entry.getValue().setSelected(entry.getKey().equals(name));
        switch (name) {
            case "Library": library(); break;
            case "About": about(); break;
            case "Credits": credits(); break;
            case "Settings": Bridge.settings(this, content); break;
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
        }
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
}
