// Stand-in for the app update server (jobs.md H26, updates.quillora.example). Answers the version document
// /downloads/quillora-premium-update.json and the package it names, both computed from stubs/data/updates.json
// (or the file -Dstubs.updates names): the package is built from the release's package name, versionCode and
// versionName (aapt, as the build uses it) and signed with the stand-ins' key; the document carries that
// package's SHA-256 and size. "tampered" serves the package with one byte changed, its document unchanged.
package tv.ralnenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.zip.ZipFile;

import jdk.security.jarsigner.JarSigner;

import org.json.JSONObject;

final class UpdateServer implements HttpHandler {
    private static final String DOCUMENT = "/downloads/quillora-premium-update.json";
    /** The last package built, with the release it was built from, so a repeat request reuses it. */
    private static String built;
    private static byte[] apk;

    @Override public void handle(HttpExchange exchange) throws java.io.IOException {
        try {
            String copy = System.getProperty("stubs.updates");
            JSONObject release = copy == null ? Stubs.data("updates.json") : new JSONObject(Files.readString(Path.of(copy)));
            String path = exchange.getRequestURI().getRawPath();
            byte[] bytes = build(release);
            String file = "/downloads/quillora-" + release.getInt("versionCode") + ".apk";
            if (path.equals(DOCUMENT)) {
                Stubs.send(exchange, 200, "application/json", new JSONObject().put("package", release.getString("package"))
                        .put("versionCode", release.getInt("versionCode")).put("versionName", release.getString("versionName"))
                        .put("notes", release.optString("notes")).put("url", "https://updates.quillora.example" + file)
                        .put("sha256", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes)))
                        .put("size", bytes.length).toString());
            } else if (path.equals(file)) {
                if (release.optBoolean("tampered")) { bytes = bytes.clone(); bytes[bytes.length / 2] ^= 1; }
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
            } else Stubs.send(exchange, 404, "text/plain", "Not an update path");
        } catch (java.io.IOException e) { throw e; } catch (Exception e) { throw new java.io.IOException(e); }
    }

    /** A package holding only its manifest, signed as the installed build is (the stand-ins' key). */
    private static synchronized byte[] build(JSONObject release) throws Exception {
        String key = release.getString("package") + " " + release.getInt("versionCode") + " " + release.getString("versionName");
        if (key.equals(built)) return apk;
        Path dir = Files.createTempDirectory("update-stand-in");
        Path manifest = dir.resolve("AndroidManifest.xml"), unsigned = dir.resolve("unsigned.apk");
        Files.writeString(manifest, "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                + release.getString("package") + "\"><application android:label=\"RivalTV\" /></manifest>");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.toString(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "--version-code", String.valueOf(release.getInt("versionCode")),
                "--version-name", release.getString("versionName"), "-F", unsigned.toString()).redirectErrorStream(true).start();
        String output = new String(aapt.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt: " + output);
        String trust = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(trust).resolveSibling("server.p12"))) { keys.load(in, password); }
        CertPath chain = CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList((Certificate[]) keys.getCertificateChain("stubs")));
        ByteArrayOutputStream signed = new ByteArrayOutputStream();
        try (ZipFile zip = new ZipFile(unsigned.toFile())) {
            new JarSigner.Builder((PrivateKey) keys.getKey("stubs", password), chain).digestAlgorithm("SHA-256")
                    .signatureAlgorithm("SHA256withRSA").build().sign(zip, signed);
        }
        built = key; apk = signed.toByteArray();
        return apk;
    }
}
