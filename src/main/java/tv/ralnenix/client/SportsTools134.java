/*
 * Persists and restores the scroll position of a matchday view and runs a follow-teams picker.
 * Building State reads view mode, relative day and date into the view, and save writes them back.
 * attach hooks the enclosing ScrollView so user scrolls capture an Anchor (row id plus offset).
 * before and after bracket a repaint so that after can scroll back to that anchor on the next
 * pre-draw, and detach saves the anchor and unhooks the listeners. learn records team names seen
 * in loaded matches under "directory|" preference keys, teams merges them with a built-in list to
 * feed search, and the search dialog writes per-team boolean preferences.
 */
package tv.ralnenix.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import tv.ralnenix.premium.PageTheme;

final class SportsTools134 {
    /**
     * Prefix for preference keys of the form directory|league|team whose long value is the time
     * that team was last seen; learn writes and prunes them, and teams reads them back.
     */
    static final String DIRECTORY = "directory|";

    /**
     * Clamps a stored mode into 0..3, falling back to 0 for anything outside, so 5 or -1 become 0.
     */
    static int validMode(int value) {
        return value < 0 || value > 3 ? 0 : value;
    }

    /**
     * Only -1, 0 and 1 survive, and any other stored value such as 2 becomes 0. A negative value
     * makes State read an explicit stored date instead of deriving one.
     */
    static int validRelative(int value) {
        return value == -1 || value == 0 || value == 1 ? value : 0;
    }

    /**
     * Accepts a date only if it has yyyy-MM-dd shape, formats back to the same text after parsing,
     * and lies within 370 days of now in either direction.
     */
    static boolean validDate(String value) {
        if (value == null || !value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")) return false;
        long ms = SportsMatchday133.parseDate(value);
        // Round trip through parse and format refuses any input that the parser turns into a
        // different calendar day.
        String formatted = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(ms));
        // 370L * 86_400_000L is 370 days in milliseconds; the long suffix keeps the product of
        // 31,968,000,000 from overflowing int.
        return formatted.equals(value) && Math.abs(ms - System.currentTimeMillis()) < 370L * 86_400_000L;
    }

    /**
     * Scope key of the form date|zone|mode. Anchors are reused only when their scope equals the
     * one currently painted, so a position saved for another day, zone or mode is ignored.
     */
    static String scope(SportsMatchday133 view) {
        return view.date + "|" + view.zoneId + "|" + view.mode;
    }

    /**
     * Saved scroll position. id is the tag of the first row whose bottom lies below the viewport
     * top, or -1 when there is none. offset is that row's top minus the scroll y, so it is zero or
     * negative when the row is partly scrolled off. y is the raw scroll value, used when the row
     * can't be found.
     */
    static final class Anchor {
        String scope; long id = -1; int offset; int y;
    }

    /**
     * Per-view scroll bookkeeping. pending stays true until the first restore or user scroll, so
     * the anchor loaded from preferences is used once. restoring masks the scroll events caused by
     * programmatic scrollTo. drawGeneration lets a newer pre-draw request void an older one, and
     * learned holds the checked value of the last result fed to learn.
     */
    static final class State {
        ScrollView scroll; ViewTreeObserver.OnScrollChangedListener listener; Anchor current; Anchor initial;
        ViewTreeObserver.OnPreDrawListener draw; int drawGeneration; int lastY; String paintedScope = "";
        boolean pending = true; boolean restoring = false; long learned = -1;
        /**
         * Loads the persisted view settings into the view, validating mode and relative day first.
         * A relative day of 0 or 1 recomputes the date from today. A relative day of -1 uses the
         * stored date, falling back to relative day 0 and today when that date fails validDate.
         */
        State(SportsMatchday133 view) {
            SharedPreferences p = view.prefs;
            view.mode = validMode(p.getInt("view.mode", 0));
            view.relativeDay = validRelative(p.getInt("view.relative", 0));
            if (view.relativeDay >= 0) view.date = SportsMatchday133.day(view.relativeDay);
            else { String stored = p.getString("view.date", ""); if (!validDate(stored)) { view.relativeDay = 0; stored = SportsMatchday133.day(0); } view.date = stored; }
            initial = new Anchor();
            initial.scope = p.getString("view.scope", "");
            initial.id = p.getLong("view.anchor", -1);
            initial.offset = p.getInt("view.offset", 0);
            // A negative stored y is clamped to 0.
            initial.y = Math.max(0, p.getInt("view.y", 0));
        }
    }

    /**
     * A league code and team name. key() gives the preference key for its follow flag, and
     * toString gives the row label shown in the picker.
     */
    static final class Team {
        final String league; final String name;
        Team(String league, String name) { this.league = league; this.name = name; }
        String key() { return SportsMatchday133.teamKey(league, name); }
        @Override public String toString() { return name + " · " + SportsMatchday133.league(league); }
    }

    /**
     * Walks up the parent chain to the nearest ScrollView ancestor. Without one, nothing is
     * hooked, and capture and after stay inert because s.scroll remains null.
     */
    static void attach(final SportsMatchday133 view) {
        final State s = view.state134; if (s == null) return;
        View current = view; android.view.ViewParent parent;
        while ((parent = current.getParent()) instanceof View) {
            current = (View) parent;
            if (current instanceof ScrollView) { s.scroll = (ScrollView) current; break; }
        }
        if (s.scroll == null) return;
        // Seeds lastY so that the first callback counts only a real change in position.
        s.lastY = s.scroll.getScrollY();
        s.listener = new ViewTreeObserver.OnScrollChangedListener() { @Override public void onScrollChanged() {
            int y = s.scroll.getScrollY();
            // A scroll that moves y and is not caused by a restore ends the pending initial
            // restore and records a fresh anchor; callbacks reporting the same y are ignored.
            if (!s.restoring && y != s.lastY) { s.pending = false; s.current = capture(view); }
            s.lastY = y;
        }};
        s.scroll.getViewTreeObserver().addOnScrollChangedListener(s.listener);
    }

    /**
     * Clears the current anchor and painted scope so nothing old is restored or captured until the
     * next after call. It then saves the settings without an anchor and jumps to the top.
     */
    static void changed(SportsMatchday133 view) { State s = view.state134; if (s != null) { s.pending = false; s.current = null; s.paintedScope = ""; } save(view, false); if (s != null && s.scroll != null) s.scroll.scrollTo(0, 0); }

    /**
     * Always writes mode, relative day and date. With captureAnchor it also writes a live anchor,
     * or the last captured one when capture returns null; if both are null, the stored anchor is
     * left alone.
     */
    static void save(SportsMatchday133 view, boolean captureAnchor) {
        State s = view.state134; if (s == null) return;
        SharedPreferences.Editor e = view.prefs.edit().putInt("view.mode", view.mode)
            .putInt("view.relative", view.relativeDay).putString("view.date", view.date);
        if (captureAnchor) {
            Anchor a = capture(view); if (a == null) a = s.current;
            if (a != null) e.putString("view.scope", a.scope).putLong("view.anchor", a.id).putInt("view.offset", a.offset).putInt("view.y", a.y);
        }
        e.apply();
    }

    /**
     * Saves with the anchor first, while the scroll view is still known. It then removes both
     * listeners from a live observer and drops the references, so later capture calls find no
     * scroll view.
     */
    static void detach(SportsMatchday133 view) {
        State s = view.state134; if (s == null) return; save(view, true);
        if (s.scroll != null) { ViewTreeObserver o = s.scroll.getViewTreeObserver();
            if (o.isAlive()) { if (s.listener != null) o.removeOnScrollChangedListener(s.listener); if (s.draw != null) o.removeOnPreDrawListener(s.draw); } }
        s.draw = null; s.listener = null; s.scroll = null;
    }

    static Anchor capture(SportsMatchday133 view) {
        // Returns null unless the rows were painted for the current scope, so a position taken
        // mid-switch is never tagged with the new scope.
        State s = view.state134; if (s == null || s.scroll == null || view.rows == null || !scope(view).equals(s.paintedScope)) return null;
        Anchor a = new Anchor(); a.scope = scope(view); a.y = s.scroll.getScrollY();
        for (int i = 0; i < view.rows.getChildCount(); i++) { View row = view.rows.getChildAt(i);
            // Only rows tagged with a Long id can serve as anchors.
            if (!(row.getTag() instanceof Long)) continue;
            // Converts the row's bounds into the scroll view's coordinates so they compare
            // directly with getScrollY.
            Rect r = new Rect(); row.getDrawingRect(r); s.scroll.offsetDescendantRectToMyCoords(row, r);
            // The first row reaching below the viewport top wins. With scroll y 400 and a row
            // spanning 380 to 460, the offset is -20.
            if (r.bottom > a.y) { a.id = (Long) row.getTag(); a.offset = r.top - a.y; return a; }
        }
        // With no tagged row below the top, the anchor keeps id -1 and only y is meaningful.
        return a;
    }

    /**
     * Snapshots the anchor before rows are rebuilt, keeping the previous one when capture returns
     * null.
     */
    static void before(SportsMatchday133 view) { State s = view.state134; if (s == null) return; Anchor a = capture(view); if (a != null) s.current = a; }

    /**
     * Runs after rows are rebuilt. Once loading is over and five results have arrived or failed,
     * it learns team names once per checked value. It then marks the new scope as painted. When
     * the wanted anchor (the stored one while pending, else the current one) belongs to that
     * scope, it schedules a one-shot pre-draw scroll back to it.
     */
    static void after(final SportsMatchday133 view) {
        final State s = view.state134; if (s == null) return;
        if (view.result != null && !view.loading && view.result.received + view.result.failed == 5 && s.learned != view.result.checked) { learn(view); s.learned = view.result.checked; }
        final String paintedScope = s.paintedScope = scope(view);
        final Anchor want = s.pending ? s.initial : s.current; if (want == null || !paintedScope.equals(want.scope) || s.scroll == null) return;
        // The initial anchor is held back until the result is complete, so it is applied only to
        // the full row list.
        if (s.pending && (view.result == null || view.loading || view.result.received + view.result.failed < 5)) return;
        // Dropping an unfired listener keeps at most one restore queued.
        if (s.draw != null && s.scroll.getViewTreeObserver().isAlive()) s.scroll.getViewTreeObserver().removeOnPreDrawListener(s.draw);
        // ticket identifies this request; a later after call bumps drawGeneration, so this
        // listener then does nothing when it fires.
        final int ticket = ++s.drawGeneration;
        s.draw = new ViewTreeObserver.OnPreDrawListener() { @Override public boolean onPreDraw() {
            // The listener removes itself on its first call so each request restores at most once.
            if (s.scroll == null) return true; ViewTreeObserver o = s.scroll.getViewTreeObserver(); if (o.isAlive()) o.removeOnPreDrawListener(this);
            if (s.draw == this) s.draw = null;
            // Skips the scroll if superseded, inactive or the scope changed since scheduling;
            // returning true lets the frame draw anyway.
            if (ticket != s.drawGeneration || !view.active() || !scope(view).equals(want.scope)) return true;
            // Falls back to the raw saved y when no row carries the anchored id.
            int y = want.y;
            for (int i = 0; i < view.rows.getChildCount(); i++) { View row = view.rows.getChildAt(i); if (!Long.valueOf(want.id).equals(row.getTag())) continue;
                // Puts the row's top back at the same distance from the viewport top, so a row top
                // of 900 with offset -20 gives y 920.
                Rect r = new Rect(); row.getDrawingRect(r); s.scroll.offsetDescendantRectToMyCoords(row, r); y = r.top - want.offset; break; }
            // restoring wraps scrollTo so the scroll listener ignores this jump. lastY takes the
            // value actually reached, which the scroll view may clamp.
            s.restoring = true; s.scroll.scrollTo(0, Math.max(0, y)); s.lastY = s.scroll.getScrollY(); s.restoring = false;
            // After the first restore, pending is cleared so later repaints use current.
            s.pending = false; s.current = capture(view);
            return true;
        }};
        s.scroll.getViewTreeObserver().addOnPreDrawListener(s.draw);
    }

    /**
     * Stamps the current time on a directory key for the home and away teams of each loaded match.
     * It then prunes directory entries that are not longs, are older than 180 days, or come after
     * the first 500 met while iterating the map. getAll is read before apply, so stamps queued in
     * this call are not yet seen.
     */
    static void learn(SportsMatchday133 view) { if (view.result == null) return; SharedPreferences.Editor e = view.prefs.edit(); long now = System.currentTimeMillis();
        for (FootballModel.Match m : view.result.matches) { e.putLong(DIRECTORY + m.league + "|" + m.home, now); e.putLong(DIRECTORY + m.league + "|" + m.away, now); }
        int seen = 0; for (Map.Entry<String, ?> item : view.prefs.getAll().entrySet()) { if (!item.getKey().startsWith(DIRECTORY)) continue; seen++;
            if (seen > 500 || !(item.getValue() instanceof Long) || now - (Long) item.getValue() > 180L * 86_400_000L) e.remove(item.getKey()); }
        e.apply(); }

    /**
     * Builds the picker list from three sources: the built-in list, directory entries younger than
     * 180 days, and teams currently followed. A TreeMap keyed by league|name merges them, so
     * duplicates collapse to one Team.
     */
    static List<Team> teams(SportsMatchday133 view) {
        TreeMap<String, Team> values = new TreeMap<String, Team>();
        for (String row : ("PL\tAFC Bournemouth\nPL\tArsenal FC\nPL\tAston Villa FC\nPL\tBrentford FC\nPL\tBrighton & Hove Albion FC\nPL\tChelsea FC\nPL\tCoventry City FC\nPL\tCrystal Palace FC\nPL\tEverton FC\nPL\tFulham FC\nPL\tHull City AFC\nPL\tIpswich Town FC\nPL\tLeeds United FC\nPL\tLiverpool FC\nPL\tManchester City FC\nPL\tManchester United FC\nPL\tNewcastle United FC\nPL\tNottingham Forest FC\nPL\tSunderland AFC\nPL\tTottenham Hotspur FC\nPD\tAthletic Club\nPD\tCA Osasuna\nPD\tClub Atlético de Madrid\nPD\tDeportivo Alavés\nPD\tElche CF\nPD\tFC Barcelona\nPD\tGetafe CF\nPD\tLevante UD\nPD\tMálaga CF\nPD\tRC Celta de Vigo\nPD\tRC Deportivo La Coruña\nPD\tRCD Espanyol de Barcelona\nPD\tRayo Vallecano de Madrid\nPD\tReal Betis Balompié\nPD\tReal Madrid CF\nPD\tReal Racing Club de Santander\nPD\tReal Sociedad de Fútbol\nPD\tSevilla FC\nPD\tValencia CF\nPD\tVillarreal CF\nSA\tAC Milan\nSA\tAC Monza\nSA\tACF Fiorentina\nSA\tAS Roma\nSA\tAtalanta BC\nSA\tBologna FC 1909\nSA\tCagliari Calcio\nSA\tComo 1907\nSA\tFC Internazionale Milano\nSA\tFrosinone Calcio\nSA\tGenoa CFC\nSA\tJuventus FC\nSA\tParma Calcio 1913\nSA\tSS Lazio\nSA\tSSC Napoli\nSA\tTorino FC\nSA\tUS Lecce\nSA\tUS Sassuolo Calcio\nSA\tUdinese Calcio\nSA\tVenezia FC\nBL1\t1. FC Köln\nBL1\t1. FC Union Berlin\nBL1\t1. FSV Mainz 05\nBL1\tBayer 04 Leverkusen\nBL1\tBorussia Dortmund\nBL1\tBorussia Mönchengladbach\nBL1\tEintracht Frankfurt\nBL1\tFC Augsburg\nBL1\tFC Bayern München\nBL1\tFC Schalke 04\nBL1\tHamburger SV\nBL1\tRB Leipzig\nBL1\tSC Freiburg\nBL1\tSC Paderborn 07\nBL1\tSV 07 Elversberg\nBL1\tSV Werder Bremen\nBL1\tTSG 1899 Hoffenheim\nBL1\tVfB Stuttgart\nFL1\tAJ Auxerre\nFL1\tAS Monaco FC\nFL1\tAngers SCO\nFL1\tES Troyes AC\nFL1\tFC Lorient\nFL1\tLe Havre AC\nFL1\tLe Mans FC\nFL1\tLille OSC\nFL1\tOGC Nice\nFL1\tOlympique Lyonnais\nFL1\tOlympique de Marseille\nFL1\tParis FC\nFL1\tParis Saint-Germain FC\nFL1\tRC Strasbourg Alsace\nFL1\tRacing Club de Lens\nFL1\tStade Brestois 29\nFL1\tStade Rennais FC 1901\nFL1\tToulouse FC\n").split("\\n")) {
            // Each built-in row is code, tab, name; split drops the trailing empty string left by
            // the final newline.
            String[] parts = row.split("\\t", 2); if (parts.length == 2) add(values, parts[0], parts[1]); }
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> item : view.prefs.getAll().entrySet()) { String key = item.getKey();
            if (key.startsWith(DIRECTORY) && item.getValue() instanceof Long && now - (Long) item.getValue() < 180L * 86_400_000L) {
                // A directory key is split after the prefix into league and the rest as name.
                String[] parts = key.substring(DIRECTORY.length()).split("\\|", 2); if (parts.length == 2) add(values, parts[0], parts[1]); }
            else if (key.startsWith("team|") && Boolean.TRUE.equals(item.getValue())) { String[] parts = key.substring(5).split("\\|", 2); if (parts.length == 2) add(values, parts[0], parts[1]); } }
        ArrayList<Team> sorted = new ArrayList<Team>(values.values());
        // Sorts by name ignoring case and then by league code, so one name in two leagues keeps a
        // fixed order.
        Collections.sort(sorted, new Comparator<Team>() { @Override public int compare(Team a, Team b) { int c = a.name.compareToIgnoreCase(b.name); return c != 0 ? c : a.league.compareTo(b.league); } });
        return sorted;
    }

    /**
     * Accepts only league codes in CODES and non-empty names of up to 180 characters without '|',
     * since '|' separates fields in the keys. A later add with the same key replaces the earlier
     * Team.
     */
    static void add(Map<String, Team> values, String league, String name) {
        if (!Arrays.asList(SportsMatchday133.CODES).contains(league) || name.length() == 0 || name.length() > 180 || name.indexOf('|') >= 0) return;
        values.put(league + "|" + name, new Team(league, name));
    }

    /**
     * Folds text for search. NFD decomposition plus removal of combining marks strips accents,
     * letters are lower-cased, and each run of non-letters and non-digits becomes one space, so
     * "Atlético-Madrid" becomes "atletico madrid".
     */
    static String normalized(String value) {
        String stripped = Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        return stripped.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    /**
     * Every query token must be a substring of the folded team name plus league label, so "real
     * mad" matches "Real Madrid CF". An empty or punctuation-only query matches all.
     */
    static boolean matches(Team team, String query) {
        String needle = normalized(query); if (needle.isEmpty()) return true;
        String haystack = normalized(team.name + " " + SportsMatchday133.league(team.league));
        for (String token : needle.split(" +")) if (!haystack.contains(token)) return false;
        return true;
    }

    static void search(final SportsMatchday133 view) {
        // Learns from the current result first so fresh names appear; shown mirrors the adapter
        // rows so list positions map to teams.
        if (!view.active()) return; learn(view); final List<Team> all = teams(view); final ArrayList<Team> shown = new ArrayList<Team>(all);
        LinearLayout box = new LinearLayout(view.getContext()); box.setOrientation(LinearLayout.VERTICAL); int p = SportsMatchday133.dp(view.getContext(), 16); box.setPadding(p, p, p, p);
        final EditText input = new EditText(view.getContext()); input.setSingleLine(true); input.setHint("Search teams or leagues"); input.setTextColor(0xFFF3F3F5); input.setHintTextColor(0xFFA7A8AE); input.setMinHeight(SportsMatchday133.dp(view.getContext(), 48)); box.addView(input, new LinearLayout.LayoutParams(-1, -2));
        final TextView hint = SportsMatchday133.label(view.getContext(), "", 12, 0xFFA7A8AE, false); box.addView(hint);
        final ListView list = new ListView(view.getContext());
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(view.getContext(), android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>()) { @Override public View getView(int position, View convertView, ViewGroup parent) { View v = super.getView(position, convertView, parent); if (v instanceof TextView) { TextView t = (TextView) v; t.setTextColor(0xFFF3F3F5); t.setTextSize(14); t.setMinHeight(SportsMatchday133.dp(view.getContext(), 48)); } return v; } };
        // List height is the smaller of 300dp and 45% of the screen height.
        list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); list.setAdapter(adapter); int h = Math.min(SportsMatchday133.dp(view.getContext(), 300), (int)(view.getResources().getDisplayMetrics().heightPixels * 0.45f)); box.addView(list, new LinearLayout.LayoutParams(-1, h));
        // checked starts from the stored follow flags and persists across filtering.
        final Set<String> checked = new HashSet<String>(); for (Team item : all) if (view.prefs.getBoolean(item.key(), false)) checked.add(item.key());
        // Rebuilds shown and adapter from the query with notifications paused. It then reapplies
        // check marks from checked, since positions change after each filter.
        final Runnable refresh = new Runnable() { @Override public void run() { shown.clear(); adapter.setNotifyOnChange(false); adapter.clear(); String q = input.getText().toString(); for (Team item : all) if (matches(item, q)) { shown.add(item); adapter.add(item.toString()); }
            list.clearChoices(); adapter.notifyDataSetChanged(); for (int i = 0; i < shown.size(); i++) list.setItemChecked(i, checked.contains(shown.get(i).key()));
            hint.setText(shown.isEmpty() ? "No matching team in the available directory" : shown.size() + " teams · Select to follow"); }};
        input.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable e){ refresh.run(); } });
        // By the time of the click, the list has already toggled the row, so its state is mirrored
        // into checked.
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() { @Override public void onItemClick(AdapterView<?> parent, View row, int position, long id) { if (position < 0 || position >= shown.size()) return; String key = shown.get(position).key(); if (list.isItemChecked(position)) checked.add(key); else checked.remove(key); }});
        refresh.run();
        // Save writes a flag for every listed team, true or false, then re-renders; Cancel
        // discards checked.
        AlertDialog dialog = new AlertDialog.Builder(view.getContext()).setTitle("Follow teams").setView(box)
            .setPositiveButton("Save", new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface d, int w) { SharedPreferences.Editor e = view.prefs.edit(); for (Team item : all) e.putBoolean(item.key(), checked.contains(item.key())); e.apply(); view.render(); } })
            .setNegativeButton("Cancel", null).create(); PageTheme.show(dialog); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(0xFFF3F3F5); dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(0xFFF3F3F5);
        // Keeps the keyboard hidden on open, and focus goes to the list instead.
        if (dialog.getWindow() != null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        list.requestFocus();
    }
}
