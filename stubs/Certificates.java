// Build step for the stand-ins, not a stand-in (pom.xml, exec "stub-certificates"; plain JDK, one file).
// Makes one self-signed key pair whose certificate names every host of stubs/hosts (and 127.0.0.1), then
// <out>/server.p12 (the stand-ins' key) and <out>/trust.p12 (the clients' trust store, -Djavax.net.ssl.trustStore),
// both PKCS12 under one password. Runs keytool again only when a store is missing or stubs/hosts changed.
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.*;

public class Certificates {
    public static void main(String[] args) throws Exception {
        Path hosts = Paths.get(args[0]), out = Paths.get(args[1]);
        String password = args[2];
        byte[] data = Files.readAllBytes(hosts);
        String stamp = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        Path server = out.resolve("server.p12"), trust = out.resolve("trust.p12"), seen = out.resolve("hosts.sha256");
        if (Files.exists(server) && Files.exists(trust) && Files.exists(seen) && Files.readString(seen).equals(stamp)) return;
        Set<String> names = new LinkedHashSet<>();
        for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) names.add(words[i].toLowerCase(Locale.ROOT));
        }
        StringBuilder san = new StringBuilder("SAN=");
        for (String name : names) san.append("dns:").append(name).append(',');
        san.append("ip:127.0.0.1");
        Files.createDirectories(out);
        Path cert = out.resolve("stubs.crt");
        for (Path old : List.of(server, trust, cert, seen)) Files.deleteIfExists(old);
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        run(keytool, "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=stand-ins", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", server.toString(), "-storepass", password, "-keypass", password);
        run(keytool, "-exportcert", "-alias", "stubs", "-keystore", server.toString(), "-storepass", password, "-file", cert.toString());
        run(keytool, "-importcert", "-noprompt", "-alias", "stubs", "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", trust.toString(), "-storepass", password);
        Files.writeString(seen, stamp);
        System.out.println("[stub-certificates] " + server + " and " + trust + " for " + names);
    }

    static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IllegalStateException(String.join(" ", command) + "\n" + output);
    }
}
