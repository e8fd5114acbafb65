/*
 * Filters movie sources into two parallel string-array extras on an intent, then offers them in a
 * dialog on the activity that received that intent. attach keeps only embed-type entries whose URL
 * passes allowed. choose reads the arrays back, checks the picked URL with allowed again, writes
 * it as the url extra and recreates the activity.
 */
package tv.ralnenix.client.online;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Toast;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;

/**
 * Attaches the allowed web sources to a movie intent and lets the user
 * replace the current one under the Change web source button.
 */
public final class CinemaSources {
    public static void attach(Intent intent, List<JSONObject> sources) {
        ArrayList<String> urls = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        // A label is added only together with its URL, so index i in both arrays describes the
        // same source.
        for (JSONObject s : sources) {
            String u = s.optString("url");
            if ("embed".equals(s.optString("type")) && allowed(u)) {
                urls.add(u);
                labels.add(s.optString("label", "Web player"));
            }
        }
        intent.putExtra("cinema_source_urls", urls.toArray(new String[urls.size()]));
        intent.putExtra("cinema_source_labels", labels.toArray(new String[labels.size()]));
    }

    private static boolean allowed(String u) {
        // URLs accepted by M4uSource.allowed skip the checks below.
        if (M4uSource.allowed(u)) return true;
        try {
            URL url = new URL(u);
            String host = url.getHost();
            // Requires https, no user info, the default or 443 port, and a host equal to one of
            // the listed names; the match is exact, so other subdomains fail.
            if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null ||
                (url.getPort() != -1 && url.getPort() != 443) ||
                (!host.equals("text-script.vidfix.cc") && !host.equals("vidsrc.to") &&
                !host.equals("vaplayer.ru") && !host.equals("2embed.cc") &&
                !host.equals("www.2embed.cc"))) return false;
            // The path must begin with /embed/ or /embedtv/; a malformed URL throws and is
            // rejected.
            return url.getPath().startsWith("/embed/") || url.getPath().startsWith("/embedtv/");
        } catch (Exception e) {
            return false;
        }
    }

    public static void choose(final Activity activity) {
        // When CinemaFlow reports context for this activity, the choice is handed to it and the
        // extras are not read.
        if (CinemaFlow.hasContext(activity)) {
            CinemaFlow.choose(activity);
            return;
        }
        final String[] urls = activity.getIntent().getStringArrayExtra("cinema_source_urls");
        final String[] labels = activity.getIntent().getStringArrayExtra("cinema_source_labels");
        // Missing, mismatched or empty arrays leave no usable list, so the user is told and the
        // activity closes.
        if (urls == null || labels == null || urls.length != labels.length || urls.length == 0) {
            Toast.makeText(activity, "Return to Cinema and choose a movie source.",
                Toast.LENGTH_LONG).show();
            activity.finish();
            return;
        }
        PageTheme.show(new AlertDialog.Builder(activity).setTitle("Change web source")
            .setItems(labels, new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int index) {
                    // The picked URL is checked again, since the arrays are read back from the
                    // intent.
                    if (index >= 0 && index < urls.length && allowed(urls[index])) {
                        activity.getIntent().putExtra("url", urls[index]);
                        activity.recreate();
                    }
                }
            }).setNegativeButton("Cancel", null));
    }
}
