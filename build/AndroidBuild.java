// Build step run by the pom (exec-maven-plugin): unpacks the AARs that Maven copied, packs the resources with
// Debian's aapt and writes Robolectric's test config. JDK only: java build/AndroidBuild.java <target dir>
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

public class AndroidBuild {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        // args[0] is required; a relative path is resolved against the working directory, as are
        // the src/main paths used further down.
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path main = target.resolve("aars/main"), all = target.resolve("aars/all");
        Path res = target.resolve("aar-res"), gen = target.resolve("generated-sources/aapt");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        List<Path> aars;
        // Lists every copied AAR, main and test alike. Sorting by path keeps the unpacking order,
        // resource order and class-overwrite order the same on every run.
        try (var s = Files.list(all)) { aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().toList(); }
        for (Path aar : aars) {
            // The AAR's base name becomes its own subdirectory under aar-res, so resources from
            // different AARs never collide on disk.
            String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
            // An AAR counts as main only if a file with the same name was also copied into
            // aars/main. Every other AAR contributes classes to test-classes and nothing else.
            boolean isMain = Files.exists(main.resolve(aar.getFileName()));
            Path classes = target.resolve(isMain ? "classes" : "test-classes");
            Path out = res.resolve(name);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    String n = e.getName();
                    // Both the AAR's classes.jar and any jars under libs/ are unpacked into the
                    // same directory. A class present in two AARs ends up as the copy from the
                    // later AAR in sorted order.
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        unjar(zip.getInputStream(e), classes);
                    } else if (isMain && n.startsWith("res/") && !e.isDirectory()) {
                        Path f = out.resolve(n);
                        Files.createDirectories(f.getParent());
                        byte[] bytes = zip.getInputStream(e).readAllBytes();
                        // For example, <id name="x"/> becomes <item type="id" name="x"/>. The
                        // pattern matches only when name is the first attribute after <id.
                        if (n.startsWith("res/values") && n.endsWith(".xml")) {
                            // aapt v1 rejects <id name=.../>
                            bytes = new String(bytes, "UTF-8").replaceAll("<id\\s+name=", "<item type=\"id\" name=").getBytes("UTF-8");
                        }
                        Files.write(f, bytes);
                    } else if (isMain && n.equals("AndroidManifest.xml")) {
                        String m = new String(zip.getInputStream(e).readAllBytes(), "UTF-8");
                        // Only the first package="..." attribute is taken. An AAR whose manifest
                        // has none adds no extra package, and the TreeSet drops duplicates and
                        // keeps the names sorted.
                        var matcher = java.util.regex.Pattern.compile("package=\"([^\"]+)\"").matcher(m);
                        if (matcher.find()) packages.add(matcher.group(1));
                    }
                }
            }
            // Only AARs that produced a res directory, which means main AARs only, are passed to
            // aapt as resource directories.
            if (Files.isDirectory(out.resolve("res"))) resDirs.add(out.resolve("res").toString());
        }
        // framework-res.apk is API 29: a tiny "android" package adds the newer attributes that resources use
        Path extra = target.resolve("android-extra");
        Files.createDirectories(extra.resolve("res/values"));
        // A manifest declaring package "android" lets this small resource set add attributes under
        // the framework's package.
        Files.writeString(extra.resolve("AndroidManifest.xml"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"android\"/>\n");
        // The public entries give each added attribute a fixed id, so references compiled against
        // this package resolve to those exact ids.
        Files.writeString(extra.resolve("res/values/public.xml"), "<resources>\n"
            + "  <attr name=\"lStar\" format=\"float\"/>\n  <public type=\"attr\" name=\"lStar\" id=\"0x01010647\"/>\n"
            + "  <attr name=\"dataExtractionRules\" format=\"reference\"/>\n  <public type=\"attr\" name=\"dataExtractionRules\" id=\"0x0101063e\"/>\n"
            + "</resources>\n");
        // This apk is used below as a second -I include next to the framework apk.
        run("aapt", "package", "-f", "-x", "-M", extra.resolve("AndroidManifest.xml").toString(), "-S", extra.resolve("res").toString(),
            "-F", extra.resolve("android-extra.apk").toString());
        // The manifest for the test build also declares the test-only activity of Compose's test rule
        Path manifestDir = target.resolve("android-manifest");
        Files.createDirectories(manifestDir);
        Path manifest = manifestDir.resolve("AndroidManifest.xml");
        // String.replace changes every closing application tag. If the manifest has none, it is
        // copied unchanged and no activity is added.
        Files.writeString(manifest, Files.readString(Paths.get("src/main/AndroidManifest.xml"))
            .replace("</application>", "    <activity android:name=\"androidx.activity.ComponentActivity\" android:exported=\"true\"/>\n    </application>"));
        Files.createDirectories(gen);
        Path apk = target.resolve("resources.ap_");
        // With -m and -J, aapt writes R.java files into package directories under gen. The app's
        // res comes first, then each AAR's res in sorted order.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "-J", gen.toString(), "-M", manifest.toString(),
            "-S", "src/main/res"));
        for (String d : resDirs) { cmd.add("-S"); cmd.add(d); }
        // --extra-packages makes aapt also write an R class for each library package found in the
        // main AARs' manifests.
        cmd.addAll(List.of("--auto-add-overlay", "--extra-packages", String.join(":", packages), "-I", FRAMEWORK,
            "-I", extra.resolve("android-extra.apk").toString()));
        // Assets are packed only when the directory exists.
        if (Files.isDirectory(Paths.get("src/main/assets"))) { cmd.add("-A"); cmd.add("src/main/assets"); }
        cmd.addAll(List.of("-F", apk.toString()));
        run(cmd.toArray(new String[0]));
        // The committed R.java keeps the app's ids; aapt's copy is not compiled
        Files.deleteIfExists(gen.resolve("ro/priledex/app/R.java"));
        // The properties file is written into test-classes so that Robolectric finds it on the
        // test classpath. It points to the packed apk, the merged manifest and the app package.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_resource_apk=" + apk + "\nandroid_merged_manifest=" + manifest
            + "\nandroid_custom_package=ro.priledex.app\n");
    }

    static void unjar(InputStream in, Path into) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                // Jar manifests and signature files describe each jar as a whole, so they are
                // skipped. Every other file overwrites any earlier copy at the same path.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith(".SF") || n.endsWith(".RSA")) continue;
                Path f = into.resolve(n).normalize();
                // An entry whose normalized path leaves the target directory, for example one
                // named ../x, is skipped rather than written.
                if (!f.startsWith(into)) continue;
                Files.createDirectories(f.getParent());
                Files.copy(jar, f, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // All output is read before waitFor, so a chatty process cannot stall on a full pipe. It
        // is decoded with the platform charset and printed only on failure.
        String out = new String(p.getInputStream().readAllBytes());
        // Any nonzero exit stops the build with the tool's combined output on stderr.
        if (p.waitFor() != 0) { System.err.println(out); throw new IllegalStateException(cmd[0] + " failed"); }
    }
}
