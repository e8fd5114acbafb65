/*
 * Audits the channel library against bundled logo artwork and shows the result in a dialog. show
 * builds the dialog on the UI thread and runs the scan on a shared background worker. It posts a
 * summary back to the UI thread, and a flag set on dismissal stops both the scan and any later
 * update. Channel data is read by reflection through session.
 */
package tv.ralnenix.premium;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ArtworkAudit {
    /**
     * One thread serves every audit, so checks started in quick succession run one after another
     * rather than in parallel.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /**
     * Reads a static field by name with reflection; any lookup or access failure reaches the
     * caller's catch as an exception.
     */
    static Object session(String name) throws Exception {
        Field field = Class.forName("tv.ralnenix.client.Session").getDeclaredField(name);
        field.setAccessible(true); return field.get(null);
    }

    static void show(final Activity activity) {
        final TextView status = StudioShell.text(activity, "Checking UK channel artwork…", 14, 0xffddd5e5);
        int pad = StudioShell.d(activity, 20f); status.setPadding(pad,pad,pad,pad);
        ScrollView scroll = new ScrollView(activity); scroll.addView(status);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("UK channel artwork").setView(scroll).setNegativeButton("Close", null).setPositiveButton("Copy missing names", null).create();
        dialog.show(); PageTheme.dialog(dialog);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        final AtomicBoolean cancelled = new AtomicBoolean(false);
        // Any dismissal marks the run cancelled, so the loop exits early and no text is written to
        // a closed dialog.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){@Override public void onDismiss(DialogInterface d){cancelled.set(true);}});
        worker.execute(new Runnable(){public void run(){ try {
            // The provider and channel list are kept so the UI step can tell, by identity, whether
            // the library was replaced during the scan.
            final Object owner = session("provider"); final Object channels = session("channels");
            if (!(channels instanceof List)) throw new IllegalStateException();
            InputStream in = activity.getAssets().open("premium/live-logos.json"); ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1) out.write(b,0,n); in.close(); JSONObject map = new JSONObject(out.toString("UTF-8"));
            int ukTotal = 0, bundled = 0, remoteUrl = 0; TreeSet<String> missing = new TreeSet<String>();
            for (Object item : (List<?>) channels) { if (cancelled.get()) return; String name = (String) StudioShell.f(item, "name"); String group = (String) StudioShell.f(item, "group");
                if (name == null || name.startsWith("###")) continue; String scope = (group == null ? "" : group) + " " + name;
                // Matches uk or united kingdom as whole words, in any case, across group plus
                // name: a UK Sports group matches, while a lone UKTV does not, since no word break
                // follows uk.
                if (!scope.matches("(?is).*\\b(?:uk|united kingdom)\\b.*")) continue; ukTotal++;
                // A name whose key is in the asset map counts as bundled; otherwise the name is
                // recorded, and remoteUrl grows if logoUrl is non-empty.
                if (map.has(LiveLogoRules.key(name))) bundled++; else { String logoUrl=(String)StudioShell.f(item,"logoUrl"); if(logoUrl!=null&&!logoUrl.isEmpty())remoteUrl++; missing.add(name); }
            }
            final String names = join(missing);
            // The unmatched figure counts channels while the TreeSet holds unique sorted names, so
            // two unmatched channels sharing a name count two but list once.
            final String summary = ukTotal + " UK channels checked\n" + bundled + " have bundled artwork\n" + (ukTotal - bundled) + " have no bundled match\n\n" + remoteUrl + " of the unmatched channels include a provider image URL; its availability is not verified.\n\n" + (missing.isEmpty() ? "Every checked UK channel has bundled artwork." : "Missing bundled artwork (unique names):\n" + names);
            activity.runOnUiThread(new Runnable(){public void run(){ try { if (cancelled.get() || activity.isFinishing() || activity.isDestroyed()) return;
                if (session("provider") != owner || session("channels") != channels) { status.setText("Your library changed during the check. Close and run the check again."); return; }
                status.setText(summary); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(!names.isEmpty());
                // A listener set on the button itself replaces the dialog's default handling, so
                // copying leaves the dialog open.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener(){public void onClick(View v){ ((ClipboardManager)activity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("Missing UK artwork", names)); Toast.makeText(activity, "Channel names copied", Toast.LENGTH_SHORT).show(); }});
            } catch (Exception caught) {} }});
        } catch (Exception caught) { activity.runOnUiThread(new Runnable(){public void run(){ if(!cancelled.get())status.setText("Unable to check this library. Please try again after channels finish loading."); }}); } }});
    }
    static String join(Set<String> names) { StringBuilder b = new StringBuilder(); for (String n : names) { if (b.length() > 0) b.append('\n'); b.append(n); } return b.toString(); }
}
