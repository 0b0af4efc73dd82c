// Build step run by exec-maven-plugin in generate-sources (no compile step: `java build/PrepareAndroid.java`).
// 1. Unzips each AAR's classes.jar and libs/*.jar into target/classes (test AARs into target/test-classes).
// 2. Copies the app sources that the exclusion list leaves in (and stubs/sdk) into target/app-src.
// 3. Links src/main/res with every AAR's res by Debian's aapt (v1), keeping the ids the given R.java fixes,
//    fails on a difference, and writes Robolectric's test_config.properties.
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

public class PrepareAndroid {
    /**
     * The project directory the build was started in; the exclusions file, `src/main`, `stubs/sdk`
     * and the committed `R.java` are all resolved against it, so the script must be run from the
     * project base.
     */
    static Path root = Paths.get("").toAbsolutePath();
    /**
     * Set first thing in `main` from `args[0]`; every other method resolves its outputs against
     * it, so nothing may run before `main` assigns it.
     */
    static Path target;
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /**
     * Names of styleables whose `android:lStar` entry was stripped for aapt; filled from
     * `lstar.txt` in `linkResources` and read by `patchLStar`, and sorted so patching runs in a
     * stable order.
     */
    static final Set<String> lStarStyleables = new TreeSet<>();

    public static void main(String[] args) throws Exception {
        // `args[0]` is the output directory and `args[1]` is the exclusions file relative to the
        // project, or the word "none".
        target = Paths.get(args[0]).toAbsolutePath();
        List<Path> mainAars = readList(target.resolve("aars-main.txt"));
        List<Path> testAars = readList(target.resolve("aars-test.txt"));
        // An AAR on both lists is unpacked only into `classes`, so test classes never carry a
        // second copy of a main library.
        testAars.removeAll(mainAars);
        for (Path aar : mainAars) extractClasses(aar, target.resolve("classes"));
        for (Path aar : testAars) extractClasses(aar, target.resolve("test-classes"));
        // `copySources` wipes and refills `app-src` before `linkResources` writes the generated R
        // classes into it; swapping the two calls would delete those R classes.
        copySources(args[1]);
        linkResources(mainAars);
    }

    static List<Path> readList(Path file) throws IOException {
        List<Path> out = new ArrayList<>();
        if (!Files.exists(file)) return out;
        // The list is one line joined with the platform path separator; blank pieces are dropped,
        // and a missing file yields an empty list.
        for (String p : Files.readString(file).trim().split(File.pathSeparator)) if (!p.isBlank()) out.add(Paths.get(p.trim()));
        return out;
    }

    // ---- classes ----
    static void extractClasses(Path aar, Path dest) throws IOException {
        // The stamp name joins the destination folder and the AAR file name, for example
        // `test-classes-foo.aar`. Because it is written only after every jar is unpacked, a run
        // that fails midway unpacks that AAR again next time; deleting `aar-stamps` forces a full
        // re-extract.
        Path stamp = target.resolve("aar-stamps").resolve(dest.getFileName() + "-" + aar.getFileName());
        if (Files.exists(stamp)) return;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                // Only `classes.jar` and jars anywhere under `libs/` are taken here; `res/`,
                // `R.txt` and the manifest are read later by `linkResources`.
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    // The inner jar is read as a stream straight out of the outer zip, so no
                    // temporary file is written.
                    try (ZipInputStream in = new ZipInputStream(zip.getInputStream(e))) { unzip(in, dest); }
                }
            }
        }
        Files.createDirectories(stamp.getParent());
        Files.writeString(stamp, "");
    }

    static void unzip(ZipInputStream in, Path dest) throws IOException {
        ZipEntry e;
        while ((e = in.getNextEntry()) != null) {
            String n = e.getName();
            // `&&` binds tighter than `||`, so every directory entry is skipped, but under
            // `META-INF` only `.SF`, `.RSA` and `MANIFEST.MF` files are skipped; other `META-INF`
            // files are copied.
            if (e.isDirectory() || n.startsWith("META-INF/") && (n.endsWith(".SF") || n.endsWith(".RSA") || n.endsWith("MANIFEST.MF"))) continue;
            Path out = dest.resolve(n);
            Files.createDirectories(out.getParent());
            // Entries overwrite earlier ones of the same path, so where jars clash the one
            // unpacked last wins, following list order.
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ---- sources ----
    static void copySources(String exclusions) throws IOException {
        Set<String> excluded = new HashSet<>();
        // The exclusions file has one root-relative path per line; blank lines and lines starting
        // with `#` are ignored.
        if (!exclusions.equals("none")) {
            for (String line : Files.readAllLines(root.resolve(exclusions))) {
                line = line.trim();
                if (!line.isEmpty() && !line.startsWith("#")) excluded.add(line);
            }
        }
        Path dest = target.resolve("app-src");
        // Rebuilt from nothing on each run, so a file that was deleted or newly excluded does not
        // linger.
        deleteTree(dest);
        for (String dir : List.of("src/main/java", "stubs/sdk")) {
            Path base = root.resolve(dir);
            if (!Files.isDirectory(base)) continue;
            try (Stream<Path> s = Files.walk(base)) {
                for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                    // Entries must equal the path relative to the project with the platform
                    // separator, for example `src/main/java/com/rennetro/app/Foo.java`;
                    // `stubs/sdk` files are excluded the same way.
                    if (excluded.contains(root.relativize(p).toString())) continue;
                    // Both trees are merged into one by dropping their base; a file at the same
                    // relative path in both makes `Files.copy` throw `FileAlreadyExistsException`.
                    Path out = dest.resolve(base.relativize(p));
                    Files.createDirectories(out.getParent());
                    Files.copy(p, out);
                }
            }
        }
    }

    // ---- resources ----
    static void linkResources(List<Path> aars) throws Exception {
        Path aarRes = target.resolve("aar-res");
        List<String> packages = new ArrayList<>();
        List<Path> resDirs = new ArrayList<>();
        Path listFile = aarRes.resolve("list.txt");
        // The cache key is the AAR list's `toString()`; the unpacked resources are reused only
        // when the first line of `list.txt` matches it exactly, so any change in the set or order
        // of AARs redoes everything.
        String key = aars.toString();
        if (!Files.exists(listFile) || !Files.readAllLines(listFile).get(0).equals(key)) {
            deleteTree(aarRes);
            // Macros from all AARs go into one map before any file is rewritten, so one AAR can
            // use another's macro; a later definition of the same name replaces an earlier one.
            Map<String, String> macros = new HashMap<>();
            List<String> lines = new ArrayList<>(List.of(key));
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path dir = aarRes.resolve(name);
                String pkg = null;
                boolean hasR = false, hasRes = false;
                try (ZipFile zip = new ZipFile(aar.toFile())) {
                    for (ZipEntry e : Collections.list(zip.entries())) {
                        String n = e.getName();
                        if (n.equals("AndroidManifest.xml")) {
                            // An AAR carries its manifest as plain XML text, so a regex on the
                            // `package` attribute is enough.
                            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(new String(zip.getInputStream(e).readAllBytes(), StandardCharsets.UTF_8));
                            if (m.find()) pkg = m.group(1);
                        } else if (n.equals("R.txt")) {
                            // An `R.txt` that exists but is empty counts as no R, and that AAR's
                            // package is then left out of `--extra-packages`.
                            hasR = zip.getInputStream(e).readAllBytes().length > 0;
                        } else if (n.startsWith("res/") && !e.isDirectory()) {
                            hasRes = true;
                            Path out = dir.resolve(n);
                            Files.createDirectories(out.getParent());
                            Files.copy(zip.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
                if (hasRes) {
                    collectMacros(dir.resolve("res"), macros);
                    lines.add("res " + dir.resolve("res"));
                }
                if (hasR && pkg != null) lines.add("pkg " + pkg);
            }
            // Rewriting runs as a second pass so every macro is already known, whichever AAR
            // defined it.
            for (String l : lines) if (l.startsWith("res ")) rewriteAarRes(Paths.get(l.substring(4)), macros);
            Files.createDirectories(aarRes);
            // `list.txt` is written last and was deleted with the tree above, so an interrupted
            // run leaves no list and the next run unpacks again.
            Files.write(listFile, lines);
        }
        // Both the fresh and the cached path read their directories and packages back from
        // `list.txt`, so `-S` order follows AAR order either way.
        for (String l : Files.readAllLines(listFile)) {
            if (l.startsWith("res ")) resDirs.add(Paths.get(l.substring(4)));
            if (l.startsWith("pkg ")) packages.add(l.substring(4));
        }
        Path appRes = target.resolve("app-res");
        // A scratch copy, so the generated `public.xml` and `ids_declared.xml` never land in
        // `src/main/res`.
        deleteTree(appRes);
        Path srcRes = root.resolve("src/main/res");
        if (Files.isDirectory(srcRes)) copyTree(srcRes, appRes);
        Files.createDirectories(appRes.resolve("values"));
        // `lstar.txt` is written by `rewriteAarRes` while unpacking; reading it here also covers
        // cached runs, where no rewrite happens.
        if (Files.exists(aarRes.resolve("lstar.txt"))) lStarStyleables.addAll(Files.readAllLines(aarRes.resolve("lstar.txt")));
        Map<String, Map<String, Long>> given = parseGivenR(root.resolve("src/main/java/com/rennetro/app/R.java"));
        // Every id R.java names is declared and so pinned (ids cost nothing and AAR ids share names).
        declareMissingIds(List.of(appRes), appRes.resolve("values/ids_declared.xml"), given.get("id").keySet());
        // Runs after `ids_declared.xml` is written, because that file's `<item type="id">` entries
        // are what give the declared ids their public entries.
        writePublic(appRes, given);
        List<Path> all = new ArrayList<>();
        all.add(appRes);
        all.addAll(resDirs);
        // Second mode: across app and AAR resources, only `@id/` references that no `<item
        // type="id">` declares are written, into their own `ids-res` folder added as the last
        // `-S`.
        declareMissingIds(all, target.resolve("ids-res/values/ids.xml"), null);

        Path gen = target.resolve("generated-r");
        deleteTree(gen);
        Files.createDirectories(gen);
        // With `-m` and `-J`, aapt writes R sources in package folders under `generated-r`; `-F`
        // writes the linked resources to `app.ap_`, which the test config points at.
        // `--extra-packages` adds one R class per AAR package.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m",
            "-M", root.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK, "--auto-add-overlay",
            "--no-version-vectors", "--max-res-version", "29", "-J", gen.toString(),
            "-F", target.resolve("app.ap_").toString(), "--extra-packages", String.join(":", packages)));
        if (Files.isDirectory(root.resolve("src/main/assets"))) cmd.addAll(List.of("-A", root.resolve("src/main/assets").toString()));
        for (Path r : all) { cmd.add("-S"); cmd.add(r.toString()); }
        cmd.add("-S");
        cmd.add(target.resolve("ids-res").toString());
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // `inheritIO` sends aapt's messages to the build log, and a non-zero exit stops the build.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        // The app's own generated R is only compared and then deleted, so the committed `R.java`
        // already copied into `app-src` is the one compiled; the AAR R classes are kept.
        Path appR = gen.resolve("com/rennetro/app/R.java");
        checkIds(given, Files.readString(appR));
        Files.delete(appR);
        try (Stream<Path> s = Files.walk(gen)) {
            for (Path r : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = target.resolve("app-src").resolve(gen.relativize(r));
                Files.createDirectories(out.getParent());
                // Each kept R file goes through `patchLStar`, then overwrites any same-named file
                // in `app-src`.
                Files.writeString(out, patchLStar(Files.readString(r)));
            }
        }
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + root.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("app.ap_") + "\n"
            + "android_custom_package=com.rennetro.app\n");
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        // The pattern only matches a macro body with no child elements; the body is trimmed.
        Pattern m = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        for (Path f : xmlFiles(res)) {
            Matcher x = m.matcher(Files.readString(f));
            while (x.find()) macros.put(x.group(1), x.group(2).trim());
        }
    }

    // Rewrites aapt2-only constructs into what aapt v1 reads (see shared facts of this build).
    static void rewriteAarRes(Path res, Map<String, String> macros) throws IOException {
        Set<String> lStar = new TreeSet<>();
        for (Path f : xmlFiles(res)) {
            String s = Files.readString(f), o = s;
            // Definitions are dropped from each file. References are expanded up to five times so
            // a macro whose value names another macro resolves, e.g. `@macro/a` to `@macro/b` to
            // its value in two passes. An unknown name is left as written, so the loop ends on its
            // count.
            s = s.replaceAll("<macro name=\"[^\"]+\">[^<]*</macro>", "");
            for (int i = 0; i < 5 && s.contains("@macro/"); i++) {
                Matcher m = Pattern.compile("@macro/([\\w.]+)").matcher(s);
                StringBuilder b = new StringBuilder();
                while (m.find()) m.appendReplacement(b, Matcher.quoteReplacement(macros.getOrDefault(m.group(1), m.group())));
                m.appendTail(b);
                s = b.toString();
            }
            // Self-closing and empty-bodied `<id>` elements both become `<item type="id">`.
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // Only a dimen whose value ends in `%` is rewritten, e.g. `<dimen
            // name="x">50%</dimen>` becomes `<item type="dimen" name="x">50%</item>`.
            s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item type=\"dimen\" name=\"$1\">$2</item>");
            // Removes the attribute and its leading whitespace in every XML file, not only in
            // styleables.
            s = s.replaceAll("\\s*android:lStar=\"[^\"]*\"", "");
            if (f.getParent().getFileName().toString().startsWith("values")) s = rewriteStyleables(s, lStar);
            // A file is rewritten only when something changed.
            if (!s.equals(o)) Files.writeString(f, s);
        }
        // `lstar.txt` sits in `aar-res`, two levels above `aar-res/<name>/res`, and gathers names
        // across all AARs by merging with what is already there.
        Path list = res.getParent().getParent().resolve("lstar.txt");
        Set<String> known = new TreeSet<>(Files.exists(list) ? Files.readAllLines(list) : List.of());
        known.addAll(lStar);
        Files.write(list, known);
    }

    static String rewriteStyleables(String s, Set<String> lStar) {
        // `(?s)` with a lazy body treats each styleable on its own, even across lines.
        Matcher m = Pattern.compile("(?s)<declare-styleable name=\"([^\"]+)\">(.*?)</declare-styleable>").matcher(s);
        StringBuilder b = new StringBuilder();
        while (m.find()) {
            String body = m.group(2);
            // Inside a styleable an `android:` attr is only a reference, so its format and any
            // children (such as enum values) are dropped, leaving `<attr name="android:x"/>`. This
            // line handles self-closing tags and the next handles tags with a body.
            body = body.replaceAll("(?s)<attr\\s+(?:format=\"[^\"]*\"\\s+)?name=\"(android:\\w+)\"[^>]*?/>", "<attr name=\"$1\"/>");
            body = body.replaceAll("(?s)<attr\\s+(?:format=\"[^\"]*\"\\s+)?name=\"(android:\\w+)\"[^>/]*>.*?</attr>", "<attr name=\"$1\"/>");
            // The lStar reference is removed here and the styleable's name recorded, so
            // `patchLStar` can add it back to the generated R.
            if (body.contains("<attr name=\"android:lStar\"/>")) {
                lStar.add(m.group(1));
                body = body.replace("<attr name=\"android:lStar\"/>", "");
            }
            Set<String> seen = new HashSet<>();
            Matcher a = Pattern.compile("<attr name=\"(android:[\\w]+)\"/>").matcher(body);
            StringBuilder bb = new StringBuilder();
            while (a.find()) a.appendReplacement(bb, seen.add(a.group(1)) ? a.group() : "");
            a.appendTail(bb);
            // `quoteReplacement` keeps any `$` or `\` in the body from being read as group
            // references.
            m.appendReplacement(b, Matcher.quoteReplacement("<declare-styleable name=\"" + m.group(1) + "\">" + bb + "</declare-styleable>"));
        }
        m.appendTail(b);
        return b.toString();
    }

    // Adds android:lStar (0x01010647 on SDK 35) back to the styleables it was removed from.
    static String patchLStar(String r) {
        for (String name : lStarStyleables) {
            // A styleable absent from this R file, for example one whose package got no R class,
            // is skipped.
            Matcher m = Pattern.compile("(public static final int\\[\\] " + Pattern.quote(name) + " = \\{)([^}]*)(\\};)").matcher(r);
            if (!m.find()) continue;
            List<Long> ids = new ArrayList<>();
            for (String x : m.group(2).split(",")) if (!x.isBlank()) ids.add(Long.decode(x.trim()));
            int pos = 0;
            while (pos < ids.size() && ids.get(pos) < 0x01010647L) pos++;
            ids.add(pos, 0x01010647L);
            String arr = ids.stream().map(i -> String.format("0x%08x", i)).collect(Collectors.joining(", "));
            r = r.substring(0, m.start()) + m.group(1) + arr + m.group(3) + r.substring(m.end());
            Matcher idx = Pattern.compile("(public static final int " + Pattern.quote(name) + "_\\w+ = )(\\d+);").matcher(r);
            StringBuilder b = new StringBuilder();
            while (idx.find()) {
                int v = Integer.parseInt(idx.group(2));
                // Each index constant at or past `pos` moves up by one to follow the inserted
                // entry; those before it stay.
                idx.appendReplacement(b, idx.group(1) + (v >= pos ? v + 1 : v) + ";");
            }
            idx.appendTail(b);
            // The lStar index constant is added just before the `_alpha` line, so it appears only
            // in styleables that have an `_alpha` constant.
            r = b.toString().replace("public static final int " + name + "_alpha = ",
                "public static final int " + name + "_android_lStar = " + pos + ";\n        public static final int " + name + "_alpha = ");
        }
        return r;
    }

    static Map<String, Map<String, Long>> parseGivenR(Path file) throws IOException {
        Map<String, Map<String, Long>> out = new HashMap<>();
        String cls = null;
        for (String line : Files.readAllLines(file)) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) { cls = c.group(1); out.put(cls, new HashMap<>()); continue; }
            // Accepts hex or decimal, optional `final` and optional spaces around `=`; `int[]`
            // arrays don't match, and fields before any class header are ignored.
            Matcher v = Pattern.compile("public static (?:final )?int (\\w+) ?= ?(0x[0-9a-fA-F]+|\\d+);").matcher(line);
            if (v.find() && cls != null) out.get(cls).put(v.group(1), Long.decode(v.group(2)));
        }
        return out;
    }

    // Every resource that res defines and R.java names is pinned to R.java's id.
    static void writePublic(Path res, Map<String, Map<String, Long>> given) throws IOException {
        Map<String, Set<String>> defined = new TreeMap<>();
        // In `<item>` the type may come before or after the name; `*-array` tags fold into
        // `array`, and an item with no type gives null and is skipped.
        Pattern values = Pattern.compile("<(string-array|integer-array|array|plurals|attr|string|color|dimen|style|bool|integer|drawable|item)\\s+(?:type=\"(\\w+)\"\\s+)?name=\"([^\"]+)\"(?:\\s+type=\"(\\w+)\")?");
        Pattern plusId = Pattern.compile("@\\+id/(\\w+)");
        try (Stream<Path> s = Files.walk(res)) {
            for (Path f : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Qualifiers are cut off and extensions stripped, `.9` included:
                // `drawable-hdpi/btn.9.png` gives type `drawable` and name `btn`.
                String dir = f.getParent().getFileName().toString().split("-")[0];
                String name = f.getFileName().toString().replaceAll("(\\.9)?\\.[^.]+$", "");
                if (dir.equals("values")) {
                    Matcher m = values.matcher(Files.readString(f));
                    while (m.find()) {
                        String type = m.group(1).equals("item") ? (m.group(2) != null ? m.group(2) : m.group(4)) : m.group(1).endsWith("-array") ? "array" : m.group(1);
                        if (type != null) defined.computeIfAbsent(type, k -> new TreeSet<>()).add(m.group(3));
                    }
                } else {
                    defined.computeIfAbsent(dir, k -> new TreeSet<>()).add(name);
                }
                if (f.toString().endsWith(".xml")) {
                    Matcher m = plusId.matcher(Files.readString(f));
                    while (m.find()) defined.computeIfAbsent("id", k -> new TreeSet<>()).add(m.group(1));
                }
            }
        }
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (Map.Entry<String, Set<String>> e : defined.entrySet()) {
            Map<String, Long> ids = given.get(e.getKey());
            if (ids == null) continue;
            for (String n : e.getValue()) {
                // R fields replace dots with underscores, so style `Theme.App` is looked up as
                // `Theme_App`.
                Long id = ids.get(n.replace('.', '_'));
                // Only names present in the committed R get pinned; every other resource keeps
                // whatever id aapt assigns.
                if (id != null) b.append(String.format("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>%n", e.getKey(), n, id));
            }
        }
        Files.writeString(res.resolve("values/public.xml"), b.append("</resources>\n").toString());
    }

    // aapt2 accepts @id/x with no @+id/x anywhere; aapt v1 needs each declared once.
    static void declareMissingIds(List<Path> dirs, Path out, Set<String> appIds) throws IOException {
        // With `appIds`, every quoted `@id/` and `@+id/` use plus every committed id is written,
        // declared or not. With null, only plain `@id/` uses not declared by an `<item type="id">`
        // are written.
        boolean plusIds = appIds != null;
        Set<String> declared = new HashSet<>(), used = new TreeSet<>();
        Pattern decl = Pattern.compile("<item type=\"id\" name=\"([\\w.]+)\"|<item name=\"([\\w.]+)\" type=\"id\"");
        // Only a reference that is a whole quoted attribute value is counted.
        Pattern use = Pattern.compile(plusIds ? "\"@\\+?id/([\\w.]+)\"" : "\"@id/([\\w.]+)\"");
        for (Path d : dirs) {
            for (Path f : xmlFiles(d)) {
                String s = Files.readString(f);
                Matcher m = decl.matcher(s);
                while (m.find()) declared.add(m.group(1) != null ? m.group(1) : m.group(2));
                m = use.matcher(s);
                while (m.find()) used.add(m.group(1));
            }
        }
        if (plusIds) used.addAll(appIds);
        else used.removeAll(declared);
        Files.createDirectories(out.getParent());
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n");
        for (String id : used) b.append("  <item type=\"id\" name=\"").append(id).append("\"/>\n");
        Files.writeString(out, b.append("</resources>\n").toString());
    }

    static void checkIds(Map<String, Map<String, Long>> given, String generated) {
        List<String> diffs = new ArrayList<>();
        String cls = null;
        for (String line : generated.split("\n")) {
            Matcher c = Pattern.compile("static final class (\\w+)").matcher(line);
            if (c.find()) { cls = c.group(1); continue; }
            // Only hex values in aapt's `name=0x...` form are read. A name missing on either side
            // is not compared, so only a real id mismatch fails the build.
            Matcher v = Pattern.compile("public static final int (\\w+)=(0x[0-9a-fA-F]+);").matcher(line);
            if (v.find() && given.containsKey(cls)) {
                Long want = given.get(cls).get(v.group(1));
                // `want` is unboxed against `longValue()`, so `!=` compares numbers rather than
                // `Long` objects.
                if (want != null && want != Long.decode(v.group(2)).longValue()) diffs.add("R." + cls + "." + v.group(1) + ": R.java " + want + ", aapt " + Long.decode(v.group(2)));
            }
        }
        if (!diffs.isEmpty()) {
            diffs.forEach(System.err::println);
            // Every mismatch is printed before the one exception, so a single run shows them all.
            throw new IllegalStateException(diffs.size() + " resource ids differ from the given R.java");
        }
    }

    static List<Path> xmlFiles(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.filter(p -> p.toString().endsWith(".xml") && Files.isRegularFile(p)).collect(Collectors.toList());
        }
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> s = Files.walk(from)) {
            for (Path p : s.filter(Files::isRegularFile).collect(Collectors.toList())) {
                Path out = to.resolve(from.relativize(p));
                Files.createDirectories(out.getParent());
                // Copies without replacing, so the destination must start empty, as
                // `linkResources` ensures with `deleteTree`.
                Files.copy(p, out);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order places each path after its contents, so every directory is already
            // empty when it is deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
