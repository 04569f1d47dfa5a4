import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Android resource step of the Maven build, run by exec-maven-plugin in generate-sources as
 * {@code java src/build/AndroidRes.java <basedir>} (JDK single-file launcher: needs only the JDK).
 *
 * Input: the AARs that maven-dependency-plugin:copy-dependencies put in target/aar/main (compile)
 * and target/aar/test (test scope, e.g. androidx.test:monitor).
 *
 * 1. Unzips every AAR, and its classes.jar + libs/*.jar into target/classes (main) or
 *    target/test-classes (test): Maven never puts an .aar on a class path.
 * 2. Copies each AAR's res/ to target/android/aar-res/<name>/ with a few rewrites that Debian's
 *    aapt (Android 10, linking against API 29 framework-res.apk) needs. Each is listed below
 *    and printed with a count when it happens.
 * 3. Runs aapt: the app's R.java (target/generated-sources/aapt) and target/android/resources.ap_
 *    (resources.arsc + res/ + binary manifest), which Robolectric loads through
 *    com/android/tools/test_config.properties.
 * 4. Writes an R class for every library package, with the app's ids and the symbols of that
 *    library's R.txt.
 */
public class AndroidRes {
    static final Pattern ID_SHORT = Pattern.compile("<id\\s+name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");
    static final Pattern MACRO = Pattern.compile("<macro\\s+name=\"([^\"]+)\"\\s*>(.*?)</macro>\\s*", Pattern.DOTALL);
    static final Pattern DIMEN_FRACTION = Pattern.compile("<dimen\\s+name=\"([^\"]+)\"\\s*>\\s*([-0-9.]+%p?)\\s*</dimen>");
    static final Pattern ID_REF = Pattern.compile("\"@id/");
    static final Pattern MACRO_REF = Pattern.compile("@macro/([A-Za-z0-9_.]+)");
    static final Pattern ANDROID_ATTR_WITH_FORMAT =
        Pattern.compile("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"|<attr\\s+name=\"(android:[^\"]+)\"\\s+format=\"[^\"]*\"");
    /** Framework attributes newer than API 29 that library styleables name (aapt can't link them). */
    static final Set<String> POST_29_ATTRS = Set.of("android:lStar");
    static final Pattern QUALIFIED_API = Pattern.compile(".*-v(\\d+)(-.*)?$");
    static final int MAX_API = 29; // framework-res.apk from Debian's android-framework-res

    static final Map<String, Integer> counts = new TreeMap<>();

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path target = base.resolve("target");
        String aapt = System.getenv().getOrDefault("AAPT", "aapt");
        String framework = System.getenv().getOrDefault("ANDROID_FRAMEWORK_RES",
            "/usr/share/android-framework-res/framework-res.apk");
        if (!Files.exists(Paths.get(framework)))
            fail(framework + " not found: apt-get install aapt android-framework-res");

        Path androidDir = target.resolve("android");
        // skip the whole step when nothing it reads has changed since the last run
        String fingerprint = fingerprint(base, target, aapt, framework);
        Path stamp = androidDir.resolve("inputs.stamp");
        if (Files.exists(stamp) && Files.exists(androidDir.resolve("resources.ap_"))
                && Files.isDirectory(target.resolve("generated-sources/aapt"))
                && Files.readString(stamp, StandardCharsets.UTF_8).equals(fingerprint)) {
            System.out.println("[android-res] inputs unchanged, resources and R classes up to date");
            return;
        }
        Files.deleteIfExists(stamp);
        deleteTree(androidDir.resolve("aar-res"));
        List<Path> libRes = new ArrayList<>();
        Map<String, String> macros = new LinkedHashMap<>();
        Map<String, List<Path>> rTxts = new TreeMap<>();   // library package -> its R.txt files
        Set<String> fullR = new TreeSet<>();               // library packages without R.txt

        for (String scope : List.of("main", "test")) {
            Path dir = target.resolve("aar").resolve(scope);
            Path classesDest = target.resolve(scope.equals("main") ? "classes" : "test-classes");
            if (!Files.isDirectory(dir)) continue;
            List<Path> aars;
            try (Stream<Path> s = Files.list(dir)) {
                aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
            }
            for (Path aar : aars) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path unpacked = dir.resolve(name);
                deleteTree(unpacked);
                unzip(Files.newInputStream(aar), unpacked, null);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(unpacked.resolve("classes.jar"))) jars.add(unpacked.resolve("classes.jar"));
                Path libs = unpacked.resolve("libs");
                if (Files.isDirectory(libs)) try (Stream<Path> s = Files.list(libs)) {
                    s.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
                }
                for (Path jar : jars) unzip(Files.newInputStream(jar), classesDest, "META-INF/MANIFEST.MF");
                if (!scope.equals("main")) continue;
                String pkg = manifestPackage(unpacked.resolve("AndroidManifest.xml"));
                if (pkg != null) {
                    Path rTxt = unpacked.resolve("R.txt");
                    if (Files.exists(rTxt)) rTxts.computeIfAbsent(pkg, k -> new ArrayList<>()).add(rTxt);
                    else fullR.add(pkg);
                }
                Path res = unpacked.resolve("res");
                if (Files.isDirectory(res)) {
                    Path copy = androidDir.resolve("aar-res").resolve(name);
                    copyRes(res, copy, name);
                    collectMacros(copy, macros);
                    libRes.add(copy);
                }
            }
        }
        Path appRes = base.resolve("src/main/res");
        // macros are compile-time aliases (an aapt2 feature): inline them, as aapt2 would
        for (Path r : libRes) inlineMacros(r, macros);
        if (Files.isDirectory(appRes)) checkNoMacros(appRes);

        Path gen = target.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of(aapt, "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
            "-I", framework, "-J", gen.toString(), "-F", androidDir.resolve("resources.ap_").toString()));
        if (Files.isDirectory(appRes)) { cmd.add("-S"); cmd.add(appRes.toString()); } // first -S wins
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        String appPkg = manifestPackage(base.resolve("src/main/AndroidManifest.xml"));
        // no --extra-packages: it works, but makes aapt write the full R (every symbol, ~2.3 MB of
        // source) once per library package: ~15 s and ~150 MB for ~65 packages, and half a minute
        // of javac. The library R classes are derived from the app's R below instead.
        System.out.println("[android-res] " + String.join(" ", cmd.subList(0, cmd.indexOf("-S") + 2))
            + " -S <" + libRes.size() + " library res dirs under target/android/aar-res>");
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        int rc = p.waitFor();
        if (rc != 0) fail("aapt failed with exit code " + rc);
        // One R class per library package, with the app's ids: a library's classes only name the
        // symbols in its R.txt (the list AGP builds that library's R class from), so each gets
        // just those; a library without R.txt gets a copy of the whole app R.
        libraryRs(gen, appPkg, rTxts, fullR);
        Files.copy(base.resolve("src/main/AndroidManifest.xml"), androidDir.resolve("AndroidManifest.xml"),
            StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(stamp, fingerprint, StandardCharsets.UTF_8);
        long rFiles;
        try (Stream<Path> s = Files.walk(gen)) { rFiles = s.filter(f -> f.endsWith("R.java")).count(); }
        System.out.println("[android-res] aapt1 compatibility rewrites: " + counts);
        System.out.println("[android-res] " + libRes.size() + " library res dirs, " + rFiles
            + " R.java files, " + Files.size(androidDir.resolve("resources.ap_")) / 1024 + " KiB resources.ap_");
    }

    static String fingerprint(Path base, Path target, String aapt, String framework) throws IOException {
        StringBuilder sb = new StringBuilder(aapt).append('\n').append(framework).append(' ')
            .append(Files.size(Paths.get(framework))).append('\n');
        List<Path> roots = List.of(target.resolve("aar"), base.resolve("src/main/res"), base.resolve("src/main/assets"),
            base.resolve("src/main/AndroidManifest.xml"), base.resolve("src/build/AndroidRes.java"));
        for (Path r : roots) {
            if (!Files.exists(r)) continue;
            List<Path> files;
            try (Stream<Path> s = Files.walk(r)) {
                files = s.filter(Files::isRegularFile)
                    .filter(f -> !f.startsWith(target.resolve("aar")) || f.toString().endsWith(".aar"))
                    .sorted().collect(Collectors.toList());
            }
            for (Path f : files)
                sb.append(base.relativize(f)).append(' ').append(Files.size(f)).append(' ')
                  .append(f.toString().endsWith(".aar") ? 0 : Files.getLastModifiedTime(f).toMillis()).append('\n');
        }
        return sb.toString();
    }

    static final Pattern R_CLASS = Pattern.compile("public static final class (\\w+) \\{");
    static final Pattern R_INT = Pattern.compile("public static final int (\\w+)\\s*=\\s*(0x[0-9a-fA-F]+|-?\\d+);");
    static final Pattern R_ARRAY = Pattern.compile("public static final int\\[\\] (\\w+)\\s*=\\s*\\{([^}]*)\\};");

    static void libraryRs(Path gen, String appPkg, Map<String, List<Path>> rTxts, Set<String> fullR) throws IOException {
        Path appR = gen.resolve(appPkg.replace('.', '/')).resolve("R.java");
        String src = Files.readString(appR, StandardCharsets.UTF_8);
        for (String pkg : fullR) {
            if (pkg.equals(appPkg) || rTxts.containsKey(pkg)) continue;
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.replaceFirst("(?m)^package [\\w.]+;", "package " + pkg + ";"), StandardCharsets.UTF_8);
        }
        // type -> (name -> java initializer), in aapt's order
        Map<String, Map<String, String>> all = new LinkedHashMap<>();
        Matcher c = R_CLASS.matcher(src);
        List<Integer> starts = new ArrayList<>();
        List<String> types = new ArrayList<>();
        while (c.find()) { starts.add(c.end()); types.add(c.group(1)); }
        for (int i = 0; i < starts.size(); i++) {
            int from = starts.get(i);
            int to = i + 1 < starts.size() ? starts.get(i + 1) : src.length();
            String body = src.substring(from, to);
            Map<String, String> m = all.computeIfAbsent(types.get(i), k -> new LinkedHashMap<>());
            Matcher f = R_INT.matcher(body);
            while (f.find()) m.put(f.group(1), "int " + f.group(1) + " = " + f.group(2));
            Matcher a = R_ARRAY.matcher(body);
            while (a.find()) m.put(a.group(1), "int[] " + a.group(1) + " = {" + a.group(2).replaceAll("\\s+", " ").trim() + "}");
        }
        int missing = 0, kept = 0;
        List<String> missingList = new ArrayList<>();
        for (Map.Entry<String, List<Path>> e : rTxts.entrySet()) {
            String pkg = e.getKey();
            if (pkg.equals(appPkg)) continue;
            Map<String, Set<String>> want = new TreeMap<>();
            for (Path rTxt : e.getValue())
                for (String line : Files.readAllLines(rTxt, StandardCharsets.UTF_8)) {
                    String[] t = line.trim().split("\\s+");
                    if (t.length >= 3) want.computeIfAbsent(t[1], k -> new TreeSet<>()).add(t[2]);
                }
            StringBuilder sb = new StringBuilder("/* Generated by src/build/AndroidRes.java from aapt's R and this library's R.txt. */\n");
            sb.append("package ").append(pkg).append(";\n\npublic final class R {\n    private R() {}\n");
            for (Map.Entry<String, Set<String>> t : want.entrySet()) {
                Map<String, String> have = all.getOrDefault(t.getKey(), Map.of());
                sb.append("    public static final class ").append(t.getKey()).append(" {\n        private ")
                  .append(t.getKey()).append("() {}\n");
                for (String n : t.getValue()) {
                    String init = have.get(n);
                    if (init == null) { // e.g. only in a dropped -v31 dir
                        missing++;
                        missingList.add(pkg + ".R." + t.getKey() + "." + n);
                        continue;
                    }
                    sb.append("        public static final ").append(init).append(";\n");
                    kept++;
                }
                sb.append("    }\n");
            }
            sb.append("}\n");
            Path out = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString(), StandardCharsets.UTF_8);
        }
        Path miss = gen.getParent().getParent().resolve("android/missing-r-symbols.txt");
        Files.write(miss, missingList, StandardCharsets.UTF_8);
        System.out.println("[android-res] library R classes from their R.txt: " + kept
            + " fields kept, " + missing + " R.txt symbols not in the compiled resources (listed in " + miss + ")");
    }

    static void copyRes(Path res, Path copy, String lib) throws IOException {
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) { dirs = s.filter(Files::isDirectory).sorted().collect(Collectors.toList()); }
        for (Path d : dirs) {
            String dn = d.getFileName().toString();
            Matcher m = QUALIFIED_API.matcher(dn);
            if (m.matches() && Integer.parseInt(m.group(1)) > MAX_API) {
                // alternates for API 30+ (e.g. material's dynamic colours) name framework
                // resources/attributes that API 29's framework-res.apk lacks: left out
                count("dropped res dir " + lib + "/" + dn);
                continue;
            }
            Path out = copy.resolve(dn);
            Files.createDirectories(out);
            List<Path> files;
            try (Stream<Path> s = Files.list(d)) { files = s.sorted().collect(Collectors.toList()); }
            for (Path f : files) {
                Path o = out.resolve(f.getFileName().toString());
                if (!f.toString().endsWith(".xml")) { Files.copy(f, o); continue; }
                String x = Files.readString(f, StandardCharsets.UTF_8);
                if (dn.startsWith("values")) x = fixValues(x);
                // aapt1 rejects @id/x when x is only created later by @+id/x (aapt2 accepts it);
                // @+id/x means "this id, created if needed", so it is the same reference
                else x = replaceCounting(x, ID_REF, mm -> "\"@+id/", "@id/ -> @+id/ in " + dn.replaceAll("-.*", ""));
                Files.writeString(o, x, StandardCharsets.UTF_8);
            }
        }
    }

    static String fixValues(String x) {
        // <id name="a"/> is aapt2 shorthand for <item type="id" name="a"/>
        x = replaceCounting(x, ID_SHORT, m -> "<item type=\"id\" name=\"" + m.group(1) + "\"/>", "<id> -> <item type=id>");
        // aapt2 lets a <dimen> hold a fraction ("30%"); aapt1 wants the same value spelt as an
        // <item type="dimen" format="fraction">: same resource type, same fraction value
        x = replaceCounting(x, DIMEN_FRACTION,
            m -> "<item name=\"" + m.group(1) + "\" type=\"dimen\" format=\"fraction\">" + m.group(2) + "</item>",
            "fraction <dimen> -> <item type=dimen format=fraction>");
        // a styleable may not give a format to a framework attribute (aapt: "already defined")
        x = replaceCounting(x, ANDROID_ATTR_WITH_FORMAT,
            m -> "<attr name=\"" + (m.group(1) != null ? m.group(1) : m.group(2)) + "\"", "format dropped on android:* attr");
        // framework attributes newer than API 29 in styleables: turn them into a local attribute
        // with the same R field name (e.g. ColorStateListItem_android_lStar), so the library's
        // compiled code still links; that attribute is then simply never set
        for (String a : POST_29_ATTRS) {
            String local = a.replace(':', '_');
            Pattern p = Pattern.compile("<attr\\s+name=\"" + Pattern.quote(a) + "\"\\s*/>");
            x = replaceCounting(x, p, m -> "<attr name=\"" + local + "\" format=\"float\"/>", a + " -> local " + local);
        }
        return x;
    }

    static void collectMacros(Path res, Map<String, String> macros) throws IOException {
        for (Path f : xmlFiles(res)) {
            if (!f.getParent().getFileName().toString().startsWith("values")) continue;
            String x = Files.readString(f, StandardCharsets.UTF_8);
            Matcher m = MACRO.matcher(x);
            boolean any = false;
            while (m.find()) { macros.put(m.group(1), m.group(2).trim()); any = true; }
            if (any) {
                x = replaceCounting(x, MACRO, mm -> "", "macro definitions inlined");
                Files.writeString(f, x, StandardCharsets.UTF_8);
            }
        }
    }

    static void inlineMacros(Path res, Map<String, String> macros) throws IOException {
        if (macros.isEmpty()) return;
        for (Path f : xmlFiles(res)) {
            String x = Files.readString(f, StandardCharsets.UTF_8);
            if (!x.contains("@macro/")) continue;
            for (int i = 0; i < 10 && x.contains("@macro/"); i++) { // macros may name macros
                x = replaceCounting(x, MACRO_REF, m -> {
                    String v = macros.get(m.group(1));
                    if (v == null) throw new IllegalStateException("unknown macro " + m.group(0) + " in " + f);
                    return Matcher.quoteReplacement(v);
                }, "macro references inlined");
            }
            Files.writeString(f, x, StandardCharsets.UTF_8);
        }
    }

    static void checkNoMacros(Path res) throws IOException {
        for (Path f : xmlFiles(res))
            if (Files.readString(f, StandardCharsets.UTF_8).contains("@macro/"))
                fail(f + " uses @macro/: aapt1 has no macros; write the value instead");
    }

    interface Rep { String apply(Matcher m); }

    static String replaceCounting(String x, Pattern p, Rep r, String what) {
        Matcher m = p.matcher(x);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        while (m.find()) { m.appendReplacement(sb, r.apply(m)); n++; }
        m.appendTail(sb);
        if (n > 0) counts.merge(what, n, Integer::sum);
        return sb.toString();
    }

    static void count(String what) { counts.merge(what, 1, Integer::sum); }

    static List<Path> xmlFiles(Path root) throws IOException {
        try (Stream<Path> s = Files.walk(root)) {
            return s.filter(p -> p.toString().endsWith(".xml")).sorted().collect(Collectors.toList());
        }
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest, StandardCharsets.UTF_8));
        return m.find() ? m.group(1) : null;
    }

    static void unzip(InputStream in, Path dest, String skip) throws IOException {
        try (ZipInputStream z = new ZipInputStream(in)) {
            ZipEntry e;
            while ((e = z.getNextEntry()) != null) {
                if (e.getName().equals(skip)) continue;
                Path o = dest.resolve(e.getName()).normalize();
                if (!o.startsWith(dest)) throw new IOException("bad zip entry " + e.getName());
                if (e.isDirectory()) { Files.createDirectories(o); continue; }
                Files.createDirectories(o.getParent());
                Files.copy(z, o, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path q : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(q);
        }
    }

    static void fail(String msg) {
        System.err.println("[android-res] ERROR: " + msg);
        System.exit(1);
    }
}
