/*
 * Checks a fixed HTTPS host for update metadata, then downloads, verifies and hands a newer
 * installer to the system package installer. check() runs on a background thread and compares the
 * listed versionCode with the installed one, then offers download() on the UI thread. download()
 * streams the archive into a partial file while hashing it, checks its size, SHA-256, package,
 * signing keys and version, and renames it into place before install(). The static checking and
 * downloading flags keep checks and downloads from overlapping, and each is cleared in a finally
 * block under the class lock.
 */
package tv.ralnenix.client.premium;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;

import org.json.JSONObject;

import tv.ralnenix.premium.PageTheme;

final class AppUpdates {

    /**
     * Every request goes through connection(), which rejects any URL whose host differs from this
     * one, including the url field taken from the metadata.
     */
    private static final String HOST = "updates.quillora.example";
    static boolean checking, downloading;

    /**
     * Automatic calls are throttled and report nothing on failure; manual calls show a toast,
     * result messages and a retry prompt. Returns at once while a check or download is in
     * progress.
     */
    static void check(Activity activity, boolean manual) {
        if (!Bridge.alive(activity) || checking || downloading) return;
        Object playback;
        // A session that can't be read counts as playing: no update starts then.
        try { playback = Bridge.session("playbackActive"); } catch (Exception unreadable) { playback = Boolean.TRUE; }
        if (Boolean.TRUE.equals(playback)) { if (manual) Bridge.fail(activity, "Stop playback before updating Quillora."); return; }
        if (!manual) {
            // Automatic checks run at most once per hour.
            SharedPreferences p = Bridge.prefs(activity);
            // The attempt time is stored before the request, so failed checks also count. For
            // example, with the last attempt at 10:00, an automatic call at 10:40 returns because
            // 2,400,000 ms is below 3,600,000 ms.
            long last = p.getLong("update_attempt175", 0L);
            if (System.currentTimeMillis() - last < 60L*60L*1000L) return;
            p.edit().putLong("update_attempt175", System.currentTimeMillis()).apply();
        }
        checking = true;
        if (manual) android.widget.Toast.makeText(activity, "Checking for Quillora updates…", android.widget.Toast.LENGTH_SHORT).show();
        new Thread(() -> {
            try {
                HttpURLConnection c = connection("https://" + HOST + "/downloads/quillora-premium-update.json");
                JSONObject meta;
                // The metadata body is capped at 16 KiB by read(), and the connection is closed
                // even when parsing fails.
                try (InputStream in = c.getInputStream()) { meta = new JSONObject(read(in, 16 * 1024)); } finally { c.disconnect(); }
                int current = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
                // Metadata naming any other package is treated as a failed check, so a manual
                // caller sees the retry prompt.
                if (!activity.getPackageName().equals(meta.optString("package"))) throw new IOException("Invalid app identity");
                Bridge.prefs(activity).edit().putLong("update_checked", System.currentTimeMillis()).apply();
                activity.runOnUiThread(() -> {
                    if (!Bridge.alive(activity)) return;
                    int version = meta.optInt("versionCode");
                    // With 175 installed, a listed 174 ends here, a listed 175 takes the
                    // up-to-date branch below, and 176 or higher offers the download.
                    if (version < current) { if (manual) Bridge.fail(activity, "The update server lists an older release. Your installed version has been kept."); return; }
                    if (version <= current) {
                        if (manual) {
                            File file = updateFile(activity);
                            if (file.isFile()) {
                                // A cached installer from an earlier download is checked again by
                                // verifyIdentity before opening, because it may be stale or
                                // altered.
                                PageTheme.show(new android.app.AlertDialog.Builder(activity).setTitle("App is up to date").setMessage("A previously downloaded installer is available.").setPositiveButton("Open installer", (dialog, which) -> { try { verifyIdentity(activity, file); install(activity, file); } catch (Exception ignored) { Bridge.fail(activity, "Download a fresh update before installing."); } }).setNegativeButton("Back", null));
                            } else Bridge.fail(activity, "You are running the latest version");
                        }
                        return;
                    }
                    // Playback may have started during the network round trip, so it is read
                    // again, and an unreadable session suppresses the offer.
                    try { if (Boolean.TRUE.equals(Bridge.session("playbackActive"))) return; } catch (Exception unreadable) { return; }
                    PageTheme.show(new android.app.AlertDialog.Builder(activity)
                            .setTitle("Quillora " + meta.optString("versionName") + " available")
                            .setMessage(meta.optString("notes", "An app update is ready."))
                            .setPositiveButton("Download update", (dialog, which) -> download(activity, meta))
                            .setNegativeButton("Later", null));
                });
            } catch (Exception ignored) { if (manual) activity.runOnUiThread(() -> UpdateRetry175.show(activity, "Update check unavailable. Try again later.")); }
            finally { synchronized (AppUpdates.class) { checking = false; } }
        }, "Quillora-update-check").start();
    }

    /**
     * The method is static synchronized, so it holds the same class lock that the finally block
     * uses to clear the flag, and two quick taps cannot both start a download.
     */
    static synchronized void download(Activity activity, JSONObject meta) {
        if (downloading) { Bridge.fail(activity, "An update is already downloading"); return; }
        downloading = true;
        ProgressDialog progress = new ProgressDialog(activity);
        progress.setTitle("Downloading Quillora");
        progress.setMessage("Verifying the update before installation");
        progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progress.setMax(100);
        progress.setCancelable(false);
        progress.show();
        new Thread(() -> {
            File destination = updateFile(activity);
            // The partial file sits in the same directory as the final installer, so renameTo only
            // moves it within that folder.
            File partial = new File(destination.getParentFile(), "update.part");
            try {
                String url = meta.getString("url"), checksum = meta.getString("sha256");
                long expected = meta.getLong("size");
                // The checksum must be exactly 64 lowercase hex characters to match hex() output,
                // and the size must lie between 1 KiB and 256 MiB.
                if (!checksum.matches("[a-f0-9]{64}") || expected < 1024L || expected > 256L * 1024L * 1024L) throw new IOException("Invalid update metadata");
                destination.getParentFile().mkdirs();
                HttpURLConnection connection = connection(url);
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                long total = 0; int last = -1;
                try (InputStream in = connection.getInputStream(); java.io.OutputStream out = new java.io.FileOutputStream(partial)) {
                    byte[] buffer = new byte[32 * 1024]; int read;
                    while ((read = in.read(buffer)) != -1) {
                        total += read;
                        // The stream is aborted as soon as it passes the declared size, before the
                        // extra bytes are written.
                        if (total > expected) throw new IOException("Update size changed");
                        out.write(buffer, 0, read); digest.update(buffer, 0, read);
                        // With expected 2,000,000 and total 500,000, percent is 25. Updates are
                        // posted only when the value changes, so the UI gets at most 101 posts.
                        int percent = (int)((total * 100L) / expected);
                        if (percent != last) { last = percent; activity.runOnUiThread(() -> { if (Bridge.alive(activity) && progress.isShowing()) progress.setProgress(percent); }); }
                    }
                } finally { connection.disconnect(); }
                // The exact size match also rejects a stream that ended early, because a short
                // body passes the loop without error.
                if (total != expected || !hex(digest.digest()).equals(checksum)) throw new IOException("Update checksum mismatch");
                // The package identity and signing keys are checked on the partial file, so a
                // mismatching archive never replaces the installer.
                PackageInfo verified = verifyIdentity(activity, partial);
                if (verified.versionCode != meta.getInt("versionCode")) throw new IOException("Update version mismatch");
                // The old installer is deleted first so the rename cannot fail on an existing
                // target.
                if (destination.exists() && !destination.delete()) throw new IOException("Cannot replace installer");
                if (!partial.renameTo(destination)) throw new IOException("Cannot save installer");
                activity.runOnUiThread(() -> { if (progress.isShowing()) progress.dismiss(); if (Bridge.alive(activity)) install(activity, updateFile(activity)); });
            } catch (Exception e) {
                // The message is kept in a static field and read by the UI lambda. A null message
                // falls back to the generic connection and storage hint.
                lastError = e.getMessage();
                // Removing the partial file means a failed download leaves no half-written archive
                // behind.
                partial.delete();
                activity.runOnUiThread(() -> {
                    if (progress.isShowing()) progress.dismiss();
                    UpdateRetry175.show(activity, lastError == null ? "The download could not be completed. Check your connection and available storage, then retry." : lastError);
                });
            } finally { synchronized (AppUpdates.class) { downloading = false; } }
        }, "Quillora-download").start();
    }

    /**
     * Holds the message of the most recent download failure and is overwritten on each one.
     */
    static String lastError;

    /**
     * Refuses to open the installer during playback and checks the archive again. On API 26 and
     * later it first asks for the install-unknown-apps permission when Bridge.call does not return
     * Boolean.TRUE, and a null result also shows that prompt.
     */
    static void install(Activity activity, File apk) {
        try {
            Object playback = Bridge.session("playbackActive");
            if (Boolean.TRUE.equals(playback)) { Bridge.fail(activity, "Update downloaded. Stop playback, then open Check for updates to install."); return; }
            verifyIdentity(activity, apk);
            if (android.os.Build.VERSION.SDK_INT >= 26 && !Boolean.TRUE.equals(Bridge.call(activity.getPackageManager(), "canRequestPackageInstalls"))) {
                PageTheme.show(new android.app.AlertDialog.Builder(activity)
                        .setTitle("Allow Quillora updates")
                        .setMessage("Your device requires permission to open this app’s installer. After allowing it, return to Settings → Check for app updates and open the downloaded installer.")
                        .setPositiveButton("Open device settings", (dialog, which) -> { try { activity.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); } catch (Exception ignored) { Bridge.fail(activity, "Enable installation for Quillora in your device settings."); } })
                        .setNegativeButton("Later", null));
                return;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            // The installer receives a content URI under the authority made of the package name
            // plus ".updates", not the path of apk, and the read grant flag lets it open that URI.
            install.setDataAndType(Uri.parse("content://" + activity.getPackageName() + ".updates/update.apk"), "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(install);
        } catch (Exception ignored) { Bridge.fail(activity, "Your device could not open the installer."); }
    }

    // Rejects archives for another package, with a lower version code, or signed with different keys.
    static PackageInfo verifyIdentity(Activity activity, File apk) throws Exception {
        PackageManager pm = activity.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
        // An equal versionCode passes because only a lower one is rejected, which lets the
        // up-to-date branch reopen a cached installer of the same release.
        if (archive == null || !activity.getPackageName().equals(archive.packageName) || archive.versionCode < installed.versionCode || archive.signatures == null || installed.signatures == null || archive.signatures.length != installed.signatures.length) throw new SecurityException("Wrong update identity");
        // Signatures are compared by position, so the same keys in a different order are rejected.
        for (int i = 0; i < archive.signatures.length; i++) if (!MessageDigest.isEqual(archive.signatures[i].toByteArray(), installed.signatures[i].toByteArray())) throw new SecurityException("Wrong signing key");
        return archive;
    }

    /**
     * The installer always lives at one fixed path in the app cache, which check, download and
     * install all rebuild independently.
     */
    static File updateFile(Context context) { return new File(new File(context.getCacheDir(), "updates"), "quillora-update.apk"); }

    static HttpURLConnection connection(String value) throws IOException {
        URL url = new URL(value);
        // An explicit port is rejected even when it is 443, because getPort() returns -1 only when
        // the URL names no port.
        if (!url.getProtocol().equals("https") || !url.getHost().equals(HOST) || !url.getPath().startsWith("/downloads/") || url.getUserInfo() != null || url.getPort() != -1) throw new IOException("Untrusted update URL");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        // With redirects disabled, any 3xx answer fails the 200 check below instead of being
        // followed to another host.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(15000); c.setReadTimeout(30000); c.setRequestProperty("User-Agent", "Quillora-Updater");
        // On success the connection is returned open, and callers must disconnect it.
        if (c.getResponseCode() != 200) { c.disconnect(); throw new IOException("Update server unavailable"); }
        return c;
    }

    static String read(InputStream in, int maxBytes) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); byte[] buffer = new byte[4096]; int read;
        // The limit is checked before each write. With a 16,384-byte limit and 16,000 bytes
        // buffered, a further 4,096-byte read throws.
        while ((read = in.read(buffer)) != -1) { if (out.size() + read > maxBytes) throw new IOException("Metadata too large"); out.write(buffer, 0, read); }
        return out.toString("UTF-8");
    }

    /**
     * Masking with 255 stops sign extension, so byte -1 becomes "ff" rather than a negative value.
     * The lowercase output matches the checksum pattern.
     */
    static String hex(byte[] bytes) { StringBuilder value = new StringBuilder(); for (byte b : bytes) value.append(String.format(java.util.Locale.ROOT, "%02x", b & 255)); return value.toString(); }
}
