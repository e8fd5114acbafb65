// Build helper run by Maven in generate-sources (pom.xml, exec "android-build"); plain JDK, one file.
// 1. unpacks each AAR that copy-dependencies left in target/aar/{main,test}: its classes onto the class path
//    (target/classes or target/test-classes), its res/ and manifest beside it; a stamp skips unchanged ones;
// 2. runs Debian's aapt over src/main/res and every AAR's res into target/app-res.apk, with an R for the app
//    and for each AAR package, copied into target/generated-sources/r only when it changed;
// 3. framework-res is API 29, so aapt's copies lose the android: attributes it lacks (a note for each).
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Prepares Android resources and library classes for a plain-JDK build in three passes that share
 * the static target, frameworkAttrs and noted state. main first unpacks the AARs of both scopes.
 * Then readFrameworkAttrs fills frameworkAttrs from aapt's dump and rebuilds stripped copies of
 * every unpacked res folder. Last, aapt package runs over the app's res and those copies, and only
 * changed R sources are copied out. strip reads frameworkAttrs, so readFrameworkAttrs must run
 * before any strip call, and the collected notes print once, at the very end.
 */
public class AndroidBuild {
    /**
     * The build output folder, from the third argument; every path the helper writes resolves
     * under it, so main sets it before unpack or readFrameworkAttrs run.
     */
    static Path target;
    /**
     * Filled once by readFrameworkAttrs and read by strip; strip keeps an android: attribute only
     * if its name is in here.
     */
    static Set<String> frameworkAttrs = new HashSet<>();
    /**
     * A TreeSet, so a note for an attribute dropped from many files prints once, and all notes
     * print in sorted order.
     */
    static final Set<String> noted = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        // Arguments in order: the aapt executable, the framework-res package, and the target
        // folder.
        String aapt = args[0];
        Path framework = Paths.get(args[1]);
        target = Paths.get(args[2]);
        if (!Files.exists(framework)) throw new IllegalStateException("missing " + framework + ": apt-get install aapt android-framework-res");
        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        // Main AARs feed resDirs and packages for aapt; test AARs pass null lists, so only their
        // classes are unpacked into test-classes.
        unpack(target.resolve("aar/main"), target.resolve("classes"), resDirs, packages);
        unpack(target.resolve("aar/test"), target.resolve("test-classes"), null, null);
        // Must follow both unpack calls: besides reading the attribute set, it rebuilds aapt's
        // stripped res copies from what unpack left under target/aar-x.
        readFrameworkAttrs(aapt, framework);

        Path work = target.resolve("aapt");
        Path manifest = work.resolve("AndroidManifest.xml");
        Files.createDirectories(work);
        // aapt reads a stripped copy of the manifest under target/aapt, so the source manifest in
        // src/main is never rewritten.
        write(manifest, strip(Files.readString(Paths.get("src/main/AndroidManifest.xml")), "AndroidManifest.xml"));
        // -f overwrites the output, -m makes package folders under the -J folder, and
        // --auto-add-overlay lets later -S folders add resources the earlier ones lack;
        // src/main/res comes first, ahead of every AAR folder.
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", "src/main/res"));
        // AAR folders follow in the sorted order unpack listed them, so the command is the same on
        // every build.
        for (Path res : resDirs) { cmd.add("-S"); cmd.add(res.toString()); }
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        Path gen = work.resolve("gen");
        // gen is emptied first, so R sources for a package no longer in the build are neither left
        // behind nor copied out.
        deleteTree(gen);
        Files.createDirectories(gen);
        // -I links against framework-res, -F writes the packaged resources to target/app-res.apk,
        // and -J writes the R sources into gen.
        cmd.addAll(List.of("-I", framework.toString(), "-F", target.resolve("app-res.apk").toString(), "-J", gen.toString()));
        // One R per AAR package, joined with colons; for example packages a.b and c.d give
        // "a.b:c.d". With no AAR resources the option is left out.
        if (!packages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", packages)); }
        run(cmd);
        Path out = target.resolve("generated-sources/r");
        try (Stream<Path> files = Files.walk(gen)) {
            for (Path r : files.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList())) {
                Path dest = out.resolve(gen.relativize(r));
                byte[] data = Files.readAllBytes(r);
                // An R file is rewritten only when missing or different, so an unchanged one keeps
                // its timestamp in generated-sources.
                if (!Files.exists(dest) || !Arrays.equals(data, Files.readAllBytes(dest))) {
                    Files.createDirectories(dest.getParent());
                    Files.write(dest, data);
                }
            }
        }
        // Notes print only after aapt has succeeded; a failed run throws before this and prints
        // none.
        for (String note : noted) System.out.println("[android-build] " + note);
    }

    /** Unzips each AAR's jars into classes; with resDirs, also keeps a stripped copy of its res/ for aapt. */
    static void unpack(Path aars, Path classes, List<Path> resDirs, List<String> packages) throws IOException {
        // A missing folder just means no AARs of that scope.
        if (!Files.isDirectory(aars)) return;
        List<Path> list;
        // Sorted by file name, so classes overwrite, resDirs and packages all come out in the same
        // order on every build.
        try (Stream<Path> s = Files.list(aars)) { list = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList()); }
        for (Path aar : list) {
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // Each AAR gets its own folder under target/aar-x, named after the file without .aar.
            Path home = target.resolve("aar-x").resolve(name);
            Path stamp = home.resolve(".stamp");
            // The mark is size, modification time in milliseconds and the destination folder,
            // joined by colons; a changed file or a different classes folder makes the stamp
            // stale.
            String mark = Files.size(aar) + ":" + Files.getLastModifiedTime(aar).toMillis() + ":" + classes;
            // fresh means unpack again: no stamp, a different mark, or a classes folder that no
            // longer exists, since the classes live outside home and a stamp alone cannot vouch
            // for them.
            boolean fresh = !(Files.exists(stamp) && Files.readString(stamp).equals(mark) && Files.isDirectory(classes));
            if (fresh) {
                // home is emptied before unpacking, so res files that a changed AAR no longer
                // carries do not linger.
                deleteTree(home);
                Files.createDirectories(home);
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (e.isDirectory()) continue;
                        // classes.jar and every jar under libs/ go straight into the shared
                        // classes folder; with REPLACE_EXISTING a later AAR in sorted order
                        // overwrites an earlier one's same-named file.
                        if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                            try (InputStream in = zip.getInputStream(e)) { unjar(in, classes); }
                        } else if (n.startsWith("res/") || n.equals("AndroidManifest.xml")) {
                            Path dest = home.resolve(n).normalize();
                            // An entry whose normalized path falls outside home is skipped rather
                            // than written.
                            if (!dest.startsWith(home)) continue;
                            Files.createDirectories(dest.getParent());
                            try (InputStream in = zip.getInputStream(e)) { Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING); }
                        }
                    }
                }
            }
            // Test AARs stop here; their stamp is written only after a fresh unpack finished
            // without throwing.
            if (resDirs == null) { if (fresh) write(stamp, mark); continue; }
            Path res = home.resolve("res");
            boolean hasRes = false;
            // A res folder with no regular file in it counts as no resources, and that AAR gets
            // neither an -S folder nor an R package.
            if (Files.isDirectory(res)) try (Stream<Path> s = Files.walk(res)) { hasRes = s.anyMatch(Files::isRegularFile); }
            if (hasRes) {
                Path manifest = home.resolve("AndroidManifest.xml");
                // The manifest's package attribute names the AAR's R package; this expects an AAR
                // with resources to carry AndroidManifest.xml as well.
                Matcher m = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(Files.readString(manifest));
                // A package already listed is not added again, so two AARs sharing one appear once
                // in --extra-packages.
                if (m.find() && !packages.contains(m.group(1))) packages.add(m.group(1));
                // aapt is given the stripped copy that readFrameworkAttrs builds under
                // target/aapt/res, not home/res itself.
                resDirs.add(target.resolve("aapt/res").resolve(name));
            }
            // The stamp is written last, so a failure partway through leaves no stamp and the next
            // build unpacks again.
            if (fresh) write(stamp, mark);
        }
    }

    /**
     * Copies one jar's entries into classes, skipping folders and META-INF. zin is not closed
     * here; the caller's try closes the stream it wraps.
     */
    static void unjar(InputStream jar, Path classes) throws IOException {
        ZipInputStream zin = new ZipInputStream(jar);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
            Path dest = classes.resolve(e.getName()).normalize();
            // A name that normalizes outside classes is skipped.
            if (!dest.startsWith(classes)) continue;
            Files.createDirectories(dest.getParent());
            // Files.copy stops at the current entry's end, since ZipInputStream reports end of
            // stream there until getNextEntry moves on.
            Files.copy(zin, dest, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** Attribute names framework-res declares, read from aapt's dump. */
    static void readFrameworkAttrs(String aapt, Path framework) throws Exception {
        // Stderr is merged into stdout, so the single read loop drains both and aapt cannot block
        // on a full pipe.
        Process p = new ProcessBuilder(aapt, "dump", "resources", framework.toString()).redirectErrorStream(true).start();
        Pattern attr = Pattern.compile("android:attr/([A-Za-z0-9_]+)");
        try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                Matcher m = attr.matcher(line);
                // Only "spec resource" lines count, and the first android:attr/name on such a line
                // gives the name.
                if (line.contains("spec resource") && m.find()) frameworkAttrs.add(m.group(1));
            }
        }
        // Checked after the output is fully read; an empty set would make strip drop every
        // android: attribute, so it fails the build instead.
        if (p.waitFor() != 0 || frameworkAttrs.isEmpty()) throw new IllegalStateException("aapt could not read " + framework);
        // aapt's copies of every AAR's res, made anew each build (cheap; the originals stay as unpacked)
        Path copies = target.resolve("aapt/res");
        // Rebuilt from scratch each build, so a removed AAR's copy does not survive.
        deleteTree(copies);
        Path homes = target.resolve("aar-x");
        if (!Files.isDirectory(homes)) return;
        try (Stream<Path> s = Files.walk(homes)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path rel = homes.relativize(f);
                // rel is aar-name/res/..., so a file under res has at least three parts; each
                // AAR's manifest and .stamp are skipped.
                if (rel.getNameCount() < 3 || !rel.getName(1).toString().equals("res")) continue;
                // For example aar-x/lib-a/res/values/v.xml becomes aapt/res/lib-a/values/v.xml,
                // the folder unpack listed in resDirs.
                Path dest = copies.resolve(rel.getName(0)).resolve(rel.subpath(2, rel.getNameCount()));
                Files.createDirectories(dest.getParent());
                // XML is stripped, with the AAR's folder name as the note's location; images and
                // other files are copied unchanged.
                if (f.toString().endsWith(".xml")) write(dest, strip(Files.readString(f), rel.getName(0).toString()));
                else Files.copy(f, dest, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static final Pattern ATTRIBUTE = Pattern.compile("\\s+android:([A-Za-z0-9_]+)\\s*=\\s*\"[^\"]*\"");
    /**
     * Style items naming an android: attribute, either self-closed or with a body up to </item>;
     * DOTALL lets the body span lines, and the lazy match stops at the first closing tag.
     */
    static final Pattern ITEM = Pattern.compile("<item\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</item>)", Pattern.DOTALL);
    static final Pattern ATTR = Pattern.compile("<attr\\s+name=\"android:([A-Za-z0-9_]+)\"[^>]*?(/>|>.*?</attr>)", Pattern.DOTALL);

    /** Drops android: attributes, style items and styleable attrs that framework-res (API 29) lacks. */
    static String strip(String xml, String where) {
        // The three patterns run in turn, each over the text the previous one left.
        for (Pattern p : List.of(ITEM, ATTR, ATTRIBUTE)) {
            Matcher m = p.matcher(xml);
            StringBuilder out = new StringBuilder();
            while (m.find()) {
                // A known name keeps its match as it was; an unknown one is removed whole, value
                // and leading whitespace included, and noted once.
                boolean keep = frameworkAttrs.contains(m.group(1)) || m.group(1).equals("xmlns");
                if (!keep) noted.add("dropped android:" + m.group(1) + " (not in framework-res) from aapt's copy of " + where);
                // quoteReplacement keeps $ and \ in kept text literal.
                m.appendReplacement(out, Matcher.quoteReplacement(keep ? m.group() : ""));
            }
            m.appendTail(out);
            xml = out.toString();
        }
        return xml;
    }

    static void run(List<String> cmd) throws Exception {
        // inheritIO sends aapt's output straight to the build log; a non-zero exit fails with the
        // full command line.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("failed: " + String.join(" ", cmd));
    }

    static void write(Path file, String text) throws IOException {
        // Parent folders are created first; an existing file is replaced.
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order of paths puts a/b/c before a/b before a, so each folder is empty when
            // it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
