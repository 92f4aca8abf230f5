/*
 * Build step run by Maven before javac (java build/PrepareAndroid.java <project dir>):
 * - unpacks each AAR of target/aars and puts its classes (classes.jar, libs/*.jar) into target/classes;
 * - copies the AARs' res/ into target/aar-res with the rewrites Debian's aapt (v1) needs to read them;
 * - links src/main/res with them through aapt into the R classes (target/generated-sources/r)
 *   and the resource apk target/resources.ap_;
 * - writes Robolectric's com/android/tools/test_config.properties into target/test-classes.
 */
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PrepareAndroid {
    static final String APP_PACKAGE = "com.lanvifen.hostedvoice";
    static final String R_PACKAGE = "com.dalrivio.callcontrolforbroadworks";
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** Its R stays the checked-in src/main/java/androidx/recyclerview/R.java. */
    static final String KEEP_R = "androidx.recyclerview";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args.length > 0 ? args[0] : ".").toAbsolutePath().normalize();
        Path target = base.resolve("target");
        Path aars = target.resolve("aars");
        Path unpacked = target.resolve("aar");
        Path classes = target.resolve("classes");
        Path aarRes = target.resolve("aar-res");
        Files.createDirectories(classes);

        List<Path> resDirs = new ArrayList<>();
        List<String> packages = new ArrayList<>();
        Path stamp = target.resolve("aar/.done");
        boolean fresh = !Files.exists(stamp);
        try (Stream<Path> s = Files.list(aars)) {
            for (Path aar : (Iterable<Path>) s.sorted()::iterator) {
                String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
                Path dir = unpacked.resolve(name);
                if (fresh) {
                    unzip(aar, dir);
                    List<Path> jars = new ArrayList<>();
                    if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                    if (Files.isDirectory(dir.resolve("libs"))) {
                        try (Stream<Path> l = Files.list(dir.resolve("libs"))) {
                            l.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add);
                        }
                    }
                    for (Path jar : jars) unzip(jar, classes);
                }
                Path res = dir.resolve("res");
                Path rTxt = dir.resolve("R.txt");
                if (!Files.isDirectory(res)) continue;
                Path copy = aarRes.resolve(name);
                if (fresh) rewriteRes(res, copy);
                if (!Files.isDirectory(copy)) continue;
                resDirs.add(copy);
                String pkg = manifestPackage(dir.resolve("AndroidManifest.xml"));
                if (pkg != null && !pkg.equals(KEEP_R) && Files.exists(rTxt) && Files.size(rTxt) > 0 && !packages.contains(pkg))
                    packages.add(pkg);
            }
        }
        Files.writeString(stamp, "");

        // the manifest with its placeholders filled in, as a build system would
        Path manifest = target.resolve("AndroidManifest.xml");
        String m = Files.readString(base.resolve("src/main/AndroidManifest.xml")).replace("${applicationId}", APP_PACKAGE);
        Files.writeString(manifest, m);

        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "--max-res-version", "29", "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString()));
        for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.addAll(List.of("-I", FRAMEWORK, "-J", gen.toString(), "--custom-package", R_PACKAGE,
                "--extra-packages", String.join(":", packages), "-F", apk.toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + manifest
                + "\nandroid_custom_package=" + R_PACKAGE + "\n");
    }

    static String manifestPackage(Path manifest) throws IOException {
        if (!Files.exists(manifest)) return null;
        Matcher matcher = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
        return matcher.find() ? matcher.group(1) : null;
    }

    static void unzip(Path zip, Path to) throws IOException {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (Enumeration<? extends ZipEntry> e = z.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                Path out = to.resolve(entry.getName()).normalize();
                if (!out.startsWith(to) || entry.getName().endsWith("module-info.class")) continue;
                if (entry.isDirectory()) { Files.createDirectories(out); continue; }
                Files.createDirectories(out.getParent());
                try (InputStream in = z.getInputStream(entry)) {
                    Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Copies an AAR's res/ and rewrites what aapt v1 can't read as shipped. */
    static void rewriteRes(Path res, Path copy) throws IOException {
        Map<String, String> macros = new LinkedHashMap<>();
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>");
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(Files::isRegularFile).toList();
        }
        for (Path f : files) {
            if (!f.toString().endsWith(".xml") || !f.getParent().getFileName().toString().startsWith("values")) continue;
            Matcher mm = macro.matcher(Files.readString(f));
            while (mm.find()) macros.put(mm.group(1), mm.group(2).trim());
        }
        for (Path f : files) {
            Path out = copy.resolve(res.relativize(f).toString());
            Files.createDirectories(out.getParent());
            if (!f.toString().endsWith(".xml")) {
                Files.copy(f, out, StandardCopyOption.REPLACE_EXISTING);
                continue;
            }
            String folder = f.getParent().getFileName().toString();
            String x = Files.readString(f, StandardCharsets.UTF_8);
            x = macro.matcher(x).replaceAll("");
            for (int i = 0; i < 10 && x.contains("@macro/"); i++) {
                for (Map.Entry<String, String> e : macros.entrySet()) x = x.replace("@macro/" + e.getKey(), e.getValue());
            }
            if (folder.startsWith("values")) {
                x = x.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
                x = x.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[A-Za-z]+)\"", "<attr name=\"$1\"");
                x = x.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>", "<item name=\"$1\" type=\"dimen\">$2</item>");
                x = x.replace("<attr name=\"android:lStar\"/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            }
            if (folder.startsWith("layout")) x = x.replaceAll("\"@id/", "\"@+id/");
            Files.writeString(out, x, StandardCharsets.UTF_8);
        }
    }
}
