package tv.ralnenix.client;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tv.ralnenix.premium.PageTheme;
import tv.ralnenix.premium.VisibilityRemote;

/**
 * "Manage categories": the categories of one library grouped by the country their names start with
 * ("UK | News" is UK; a name without such a prefix is Other). A country row shows or hides all of
 * its categories; Edit picks them one by one. Nothing is stored until "Apply changes".
 * VisibilityPolish restyles the panel by the binary name of its list adapter (CountryVisibility$3),
 * so the adapter stays this class's third anonymous class.
 */
final class CountryVisibility {
    interface Done { void apply(Set<String> hidden); }

    static String country(String label) {
        String[] parts = label.split("\\s*[|:]\\s*", 2);
        return parts.length == 2 && !parts[1].isEmpty() && !parts[0].isEmpty() && parts[0].length() <= 24 ? parts[0].trim() : "Other";
    }

    static void show(final MainActivity activity, String title, final List<String> ids, final List<String> labels, Set<String> hidden, final Done done) {
        final boolean[] visible = new boolean[ids.size()];
        final Map<String, List<Integer>> countries = new LinkedHashMap<>();
        for (int i = 0; i < ids.size(); i++) {
            visible[i] = !hidden.contains(ids.get(i));
            String country = country(labels.get(i));
            if (!countries.containsKey(country)) countries.put(country, new ArrayList<Integer>());
            countries.get(country).add(i);
        }
        final List<String> shown = new ArrayList<>(countries.keySet());
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.addView(TvUi.text(activity, "Selected = visible. Hidden categories leave Live TV, search and Home.", 14, TvUi.MUTED));
        final EditText search = new EditText(activity);
        search.setSingleLine(true); search.setHint("Search countries");
        panel.addView(search);
        LinearLayout quick = new LinearLayout(activity);
        final Button all = new Button(activity), none = new Button(activity);
        all.setText("Select all"); none.setText("Clear all");
        quick.addView(all); quick.addView(none);
        panel.addView(quick);
        final TextView count = TvUi.text(activity, "", 14, TvUi.TEXT);
        panel.addView(count);
        final ListView list = new ListView(activity);
        panel.addView(list, new LinearLayout.LayoutParams(-1, TvUi.dp(activity, 280)));
        final BaseAdapter[] adapter = new BaseAdapter[1];
        final Runnable changed = () -> {
            int on = 0; for (boolean v : visible) if (v) on++;
            count.setText("Show " + on + " categories · Hide " + (visible.length - on));
            adapter[0].notifyDataSetChanged();
        };
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int n, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int n) {
                String needle = s.toString().trim().toLowerCase(Locale.ROOT);
                shown.clear();
                for (String country : countries.keySet()) if (country.toLowerCase(Locale.ROOT).contains(needle)) shown.add(country);
                changed.run();
            }
            public void afterTextChanged(Editable s) {}
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setView(panel)
                .setPositiveButton("Apply changes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Set<String> out = new HashSet<>();
                        for (int i = 0; i < visible.length; i++) if (!visible[i]) out.add(ids.get(i));
                        done.apply(out);
                    }
                }).setNegativeButton("Cancel", null);
        adapter[0] = new BaseAdapter() {
            public int getCount() { return shown.size(); }
            public Object getItem(int position) { return shown.get(position); }
            public long getItemId(int position) { return position; }
            public View getView(int position, View convert, ViewGroup parent) {
                final List<Integer> members = countries.get(shown.get(position));
                int on = 0; for (int i : members) if (visible[i]) on++;
                final boolean every = on == members.size();
                LinearLayout row = new LinearLayout(activity);
                TextView label = TvUi.text(activity, (every ? "☑" : on == 0 ? "☐" : "−") + " " + shown.get(position) + " " + on + "/" + members.size() + " selected", 15, TvUi.TEXT);
                label.setOnClickListener(v -> { for (int i : members) visible[i] = !every; changed.run(); });
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(TvUi.button(activity, "Edit", () -> edit(activity, shown.get(position), members, ids, labels, visible, changed)));
                VisibilityRemote.bind(row, parent);
                return row;
            }
        };
        list.setAdapter(adapter[0]);
        all.setOnClickListener(v -> { Arrays.fill(visible, true); changed.run(); });
        none.setOnClickListener(v -> { Arrays.fill(visible, false); changed.run(); });
        changed.run();
        AlertDialog dialog = PageTheme.show(builder);
        VisibilityRemote.install(list, search, new Button[] { all, none }, dialog.getButton(AlertDialog.BUTTON_POSITIVE), dialog.getButton(AlertDialog.BUTTON_NEGATIVE));
    }

    /** One country's categories as a multiple-choice list (MainActivity$2); ticks apply to the panel on Done. */
    private static void edit(MainActivity activity, String country, List<Integer> members, List<String> ids, List<String> labels, final boolean[] visible, Runnable changed) {
        List<String> chosen = new ArrayList<>(); String[] names = new String[members.size()]; final boolean[] checked = new boolean[members.size()];
        for (int i = 0; i < names.length; i++) { int at = members.get(i); chosen.add(ids.get(at)); names[i] = labels.get(at); checked[i] = visible[at]; }
        final MainActivity$2 rows = new MainActivity$2(activity, chosen, names, checked);
        ListView list = new ListView(activity);
        list.setAdapter(rows);
        list.setOnItemClickListener((parent, view, position, id) -> { checked[position] = !checked[position]; rows.notifyDataSetChanged(); });
        PageTheme.show(new AlertDialog.Builder(activity).setTitle(country).setView(list)
                .setPositiveButton("Done", (dialog, which) -> { for (int i = 0; i < checked.length; i++) visible[members.get(i)] = checked[i]; changed.run(); })
                .setNegativeButton("Cancel", null));
    }
}
