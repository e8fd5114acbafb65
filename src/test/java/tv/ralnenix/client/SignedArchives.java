/*
 * Lets tests get package info from a real archive file. It first asks the inherited shadow, and if
 * that returns nothing, parses aapt's badging output for the name and versions. Signatures are
 * filled only when the caller asks for them, by reading every entry through a verifying JarFile.
 * Any failure in either step gives null instead of throwing.
 */
package tv.ralnenix.client;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
 * The host's package manager (robolectric.properties names it): Robolectric reads no package archive
 * here. This one reads its name and version with the build's aapt and its signatures as a device's
 * v1 (JAR) check does: every entry outside META-INF must verify and carry the same signer
 * certificates; otherwise the archive has none.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
public class SignedArchives extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        PackageInfo info = super.getPackageArchiveInfo(path, flags);
        // Badging runs only when the shadow returned no info.
        if (info == null) info = badging(path);
        // Signatures are added only when flags include GET_SIGNATURES, and they replace whatever
        // the shadow set. A null from signers leaves the package unsigned.
        if (info != null && (flags & PackageManager.GET_SIGNATURES) != 0) info.signatures = signers(path);
        return info;
    }

    /** The package's name and version as the build's aapt reads them from its manifest, or null when it can't. */
    private static PackageInfo badging(String path) {
        try {
            // redirectErrorStream merges aapt's errors into its output, so one read drains the
            // process and it cannot stall on a full error pipe.
            Process aapt = new ProcessBuilder("aapt", "dump", "badging", path).redirectErrorStream(true).start();
            String out = new String(aapt.getInputStream().readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
            java.util.regex.Matcher m = java.util.regex.Pattern.compile("package: name='([^']*)' versionCode='(\\d+)' versionName='([^']*)'").matcher(out);
            // The output is read before waitFor. A non-zero exit or a missing package line both
            // mean null.
            if (aapt.waitFor() != 0 || !m.find()) return null;
            PackageInfo info = new PackageInfo();
            info.packageName = m.group(1);
            // A versionCode beyond int range throws NumberFormatException, which is caught below
            // as unreadable.
            info.versionCode = Integer.parseInt(m.group(2));
            info.versionName = m.group(3);
            return info;
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static Signature[] signers(String path) {
        // Passing true turns on verification, so each entry's digest is checked against the
        // signature files while it is read.
        try (JarFile jar = new JarFile(path, true)) {
            Certificate[] common = null;
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                // META-INF holds the signature files themselves, and directories carry no data, so
                // neither is checked.
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                // Reading an entry to its end verifies it against the signature.
                try (InputStream in = jar.getInputStream(entry)) { in.transferTo(OutputStream.nullOutputStream()); }
                Certificate[] certificates = entry.getCertificates();
                // An unsigned entry, or one whose certificates differ from the first entry's in
                // content or order, makes the whole archive unsigned.
                if (certificates == null || common != null && !Arrays.equals(certificates, common)) return null;
                common = certificates;
            }
            // An archive with no entries outside META-INF has no signers.
            if (common == null) return null;
            Signature[] signatures = new Signature[common.length];
            // Each certificate's encoded form becomes one Signature, in the order the entry
            // reported them.
            for (int i = 0; i < common.length; i++) signatures[i] = new Signature(common[i].getEncoded());
            return signatures;
        } catch (Exception refused) {
            return null;
        }
    }
}
