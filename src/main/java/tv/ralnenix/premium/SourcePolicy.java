/*
 * Keeps browse filter choices in a private SharedPreferences file and applies them to catalogue
 * paths and JSON through CatalogueRules, returning the input unchanged if filtering throws.
 * install stores the application context that prefs() and options() rely on; until it has run,
 * options() returns defaults. filters builds the preferences dialog and writes the choices back to
 * the same keys that options() reads. reload then re-runs the cinema panel's load through
 * reflection. section adds Library and Playback tool buttons to settings sections, then hands
 * every section on to SettingsPresentation.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;

public final class SourcePolicy {
    /**
     * Application context set by install; null means no preferences can be read yet.
     */
    private static Context app;

    public static void install(Activity host) {
        app = host.getApplicationContext();
        NativeTelemetry.install(host.getApplication());
    }

    /**
     * Requires app to be set; callers either check for null first or call install.
     */
    static SharedPreferences prefs() { return app.getSharedPreferences("studio_catalogue_filters", Context.MODE_PRIVATE); }
    /**
     * Builds filter options from stored keys; missing keys fall back to rating 0, votes 0, a
     * 42-day cinema window, English off and missing-artwork hiding on.
     */
    static CatalogueRules.Options options() {
        CatalogueRules.Options o = new CatalogueRules.Options();
        if (app == null) return o;
        SharedPreferences p = prefs();
        o.minimumRating = p.getFloat("rating", 0f);
        o.minimumVotes = p.getInt("votes", 0);
        o.cinemaDays = p.getInt("cinema_days", 42);
        o.englishOnly = p.getBoolean("english", false);
        o.hideMissingArtwork = p.getBoolean("artwork", true);
        return o;
    }
    /**
     * Any failure, including in options() or today(), yields the original path, so browsing
     * continues unfiltered.
     */
    public static String path(String value) { try { return CatalogueRules.path(value, options(), CatalogueRules.today()); } catch (Throwable ignored) { return value; } }
    /**
     * As with path, a throwing filter leaves the catalogue object as given.
     */
    public static JSONObject clean(JSONObject catalogue, String type) { try { return CatalogueRules.clean(catalogue, type, options(), CatalogueRules.today()); } catch (Throwable ignored) { return catalogue; } }

    private static TextView label(Activity a, String s) { TextView t = StudioShell.text(a, s, 14, 0xffe9e4ee); t.setPadding(0, StudioShell.d(a,12), 0, StudioShell.d(a,6)); return t; }
    /**
     * Adds a caption and a dropdown to root and preselects the given index, which must be within
     * labels.
     */
    private static Spinner choices(Activity a, LinearLayout root, String name, String[] labels, int selected) {
        root.addView(label(a, name));
        Spinner spinner = new Spinner(a);
        spinner.setAdapter(new ArrayAdapter<>(a, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(selected);
        root.addView(spinner, new LinearLayout.LayoutParams(-1, StudioShell.d(a,46)));
        return spinner;
    }

    /**
     * Builds the dialog from the current options so it opens showing the saved choices; any
     * failure while building it is swallowed and no dialog appears.
     */
    public static void filters(final Activity a) {
        try {
            // A first call may come before install, and prefs() would fail without the context.
            if (app == null) install(a);
            CatalogueRules.Options current = options();
            LinearLayout root = new LinearLayout(a);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setPadding(StudioShell.d(a,20), StudioShell.d(a,8), StudioShell.d(a,20), StudioShell.d(a,18));
            root.addView(label(a,"Browse preferences apply to Movies, Series and Cinema. Search stays broad. Released titles only in Movies and Series."));
            // Maps a stored rating to a spinner index, e.g. 7.0 gives 7-4 = 3 ("7+"); values under
            // 5 show "Any rating", and the index is clamped to 0..4.
            final Spinner ratings = choices(a,root,"Minimum rating",new String[]{"Any rating","5+","6+","7+","8+"},Math.max(0,Math.min(4,current.minimumRating>=5?(int)current.minimumRating-4:0)));
            // A stored vote count not in the list falls back to index 0, the automatic option.
            final int[] voteValues = new int[]{0,10,50,100};int voteSel=0;for(int i=0;i<voteValues.length;i++) if(voteValues[i]==current.minimumVotes) voteSel=i;
            final Spinner votes = choices(a,root,"Minimum audience votes",new String[]{"Automatic: 10 for Popular, any elsewhere","10 votes","50 votes","100 votes"},voteSel);
            // Default index 2 is 42 days, matching the default options() returns for cinema_days.
            final int[] dayValues = new int[]{14,28,42,60}; int daySel=2; for(int i=0;i<dayValues.length;i++) if(dayValues[i]==current.cinemaDays) daySel=i;
            final Spinner days = choices(a,root,"Cinema release window",new String[]{"Past 2 weeks","Past 4 weeks","Past 6 weeks","Past 60 days"},daySel);
            final Switch english = new Switch(a); english.setText("English-language originals only"); english.setChecked(current.englishOnly); root.addView(english,new LinearLayout.LayoutParams(-1,StudioShell.d(a,52)));
            final Switch artwork = new Switch(a); artwork.setText("Hide browse titles without poster artwork"); artwork.setChecked(current.hideMissingArtwork); root.addView(artwork,new LinearLayout.LayoutParams(-1,StudioShell.d(a,56)));
            ScrollView scroll = new ScrollView(a); scroll.addView(root);
            // Buttons get null listeners here and are replaced after show, because getButton only
            // returns buttons once the dialog is shown; the replacement listeners therefore call
            // dismiss themselves.
            final AlertDialog d = new AlertDialog.Builder(a).setTitle("Content preferences").setView(scroll).setNegativeButton("Cancel", null).setNeutralButton("Reset", null).setPositiveButton("Apply", null).create();
            d.show(); PageTheme.dialog(d);
            // Saves the inverse of the rating mapping (index 3 becomes 7, index 0 becomes 0), then
            // reloads the panel so the new filters take effect at once.
            d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){public void onClick(View v){prefs().edit().putFloat("rating",ratings.getSelectedItemPosition()==0?0:ratings.getSelectedItemPosition()+4).putInt("votes",voteValues[votes.getSelectedItemPosition()]).putInt("cinema_days",dayValues[days.getSelectedItemPosition()]).putBoolean("english",english.isChecked()).putBoolean("artwork",artwork.isChecked()).apply();d.dismiss();reload(a);Toast.makeText(a,"Browse filters saved",Toast.LENGTH_SHORT).show();}});
            // Clearing every key makes options() fall back to its built-in defaults.
            d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new View.OnClickListener(){public void onClick(View v){prefs().edit().clear().apply();d.dismiss();reload(a);Toast.makeText(a,"Browse defaults restored",Toast.LENGTH_SHORT).show();}});
        } catch (Throwable ignored) {}
    }

    /**
     * Re-runs the activity's cinema panel from the first page; does nothing if the panel is
     * absent, and any reflection failure is ignored.
     */
    private static void reload(Activity a) {
        try { Object panel = StudioShell.f(a, "cinemaPanel"); if (panel == null) return;
            // Page is reset to 1 and history emptied before load, so the reload starts fresh under
            // the new filters.
            Field page = panel.getClass().getDeclaredField("page"); page.setAccessible(true); page.set(panel,1);
            Object history = StudioShell.f(panel,"history"); if (history instanceof List) ((List<?>)history).clear();
            Method load = panel.getClass().getDeclaredMethod("load"); load.setAccessible(true); load.invoke(panel);
        } catch (Throwable ignored) {}
    }
    static void settings(Activity activity) {}

    /**
     * Only the Library and Playback sections get a tool button; every non-null call ends in
     * SettingsPresentation.section whichever branch runs.
     */
    public static void section(Activity activity, String title, LinearLayout content) {
        if (activity == null || content == null) return;
        boolean catalogue = "Library".equals(title);
        if (catalogue) RefreshLibrary.install(activity, content);
        // Called for every section title, before the Library/Playback check.
        ArtworkMaintenance175.add(activity, title, content);
        boolean playback = "Playback".equals(title);
        if (!catalogue && !playback) {
            SettingsPresentation.section(activity, title, content);
            return;
        }
        String marker = catalogue ? "studio-catalogue-tool" : "studio-playback-tool";
        // The tag marks a button already added, so rebuilding the same content does not stack
        // duplicate buttons.
        if (content.findViewWithTag(marker) != null) {
            SettingsPresentation.section(activity, title, content);
            return;
        }
        Button tool = new Button(activity);
        tool.setTag(marker);
        tool.setAllCaps(false);
        tool.setText(catalogue ? "Content preferences" : "Playback reliability");
        tool.setTextColor(0xfff2eff5);
        tool.setTextSize(16);
        tool.setFocusable(true);
        tool.setClickable(true);
        tool.setBackground(StudioShell.selectable(activity));
        // Library opens the filters dialog; Playback opens the NativeTelemetry screen.
        tool.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (catalogue) filters(activity);
                else NativeTelemetry.show(activity);
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, StudioShell.d(activity, 56));
        params.topMargin = StudioShell.d(activity, 8);
        content.addView(tool, params);
        SettingsPresentation.section(activity, title, content);
    }
}
