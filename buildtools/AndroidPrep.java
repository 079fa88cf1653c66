/*
 * Runs as one pass that can skip itself: main fills the shared static paths, compares a stamp of
 * the inputs and returns early when nothing changed. Otherwise it unpacks every archive in name
 * order into a Lib record, compiles resource sets on a thread pool, and links them in one aapt2
 * call. It then derives per-package R sources from the linked symbol table and builds the shared
 * library. The order matters: the library R writer reads the R.txt the link step produces, and the
 * stamp is written only at the end.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by Maven (generate-sources) with the JDK's single-file launcher:
 *   java buildtools/AndroidPrep.java <target dir> <framework-res.apk>
 * 1. unzips each AAR of target/aar-files and puts its classes.jar (and libs/*.jar) into target/classes;
 * 2. compiles the libraries' and the app's resources with Debian's aapt2 and links them against the
 *    framework resources into target/android/resources.ap_, writing com.lorrinor.R;
 * 3. writes an R class for each library package from its R.txt with the linked ids;
 * 4. compiles the native stand-in (stubs/native) with gcc into target/native/libIknow99.so.
 */
public class AndroidPrep {
    /**
     * Set once by main before any helper runs; unpack, extractClasses, writeLibraryRs and
     * buildNative all resolve against them and would see null if called first.
     */
    static Path target, work, classes, gen;

    public static void main(String[] args) throws Exception {
        target = Paths.get(args[0]);
        Path frameworkRes = Paths.get(args[1]);
        work = target.resolve("android");
        classes = target.resolve("classes");
        gen = target.resolve("generated-sources/r");
        Path aarDir = target.resolve("aar-files");
        Path appRes = Paths.get("src/main/res");
        Path manifest = Paths.get("src/main/AndroidManifest.xml");

        // The stamp lists every regular file under these inputs with its size and modification
        // time, so touching or replacing any of them forces a full rerun.
        String stamp = stamp(aarDir, appRes, manifest, Paths.get("stubs/native"));
        Path stampFile = work.resolve("stamp.txt");
        // A matching stamp alone is not enough: the linked package and the extracted androidx
        // classes must also still exist, so a cleaned target directory is rebuilt.
        if (Files.exists(stampFile) && Files.readString(stampFile).equals(stamp)
                && Files.exists(work.resolve("resources.ap_")) && Files.exists(classes.resolve("androidx"))) {
            System.out.println("AndroidPrep: up to date");
            return;
        }
        // Only gen is wiped, so R files of packages no longer present disappear; classes is merely
        // created and extracted files overwrite what is there.
        Files.createDirectories(classes);
        Files.createDirectories(work.resolve("compiled"));
        deleteTree(gen);
        Files.createDirectories(gen);

        List<Path> aars;
        try (Stream<Path> s = Files.list(aarDir)) {
            // Sorting fixes the order of the archives, and with it their .flata numbers and -R
            // order, from run to run.
            aars = s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
        List<Lib> libs = new ArrayList<>();
        // Archives are unpacked one after another into the shared classes directory; a class
        // present in two archives ends up as the later archive's copy.
        for (Path aar : aars) libs.add(unpack(aar));

        // aapt2 compile: each library's res, then the app's (in parallel)
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(2, Runtime.getRuntime().availableProcessors()));
        List<Future<Path>> compiled = new ArrayList<>();
        int n = 0;
        for (Lib lib : libs) {
            if (lib.res == null) continue;
            // n counts only libraries that have resources, so with three such libraries they get
            // 000, 001 and 002 and the app gets 003.
            Path out = work.resolve(String.format("compiled/%03d.flata", n++));
            compiled.add(pool.submit(() -> { run("aapt2", "compile", "--dir", lib.res.toString(), "-o", out.toString()); return out; }));
        }
        Path appOut = work.resolve(String.format("compiled/%03d.flata", n));
        // The app is submitted last so its archive is the last -R argument, which with aapt2's
        // overlay handling lets its resources override the libraries'.
        compiled.add(pool.submit(() -> { run("aapt2", "compile", "--dir", appRes.toString(), "-o", appOut.toString()); return appOut; }));
        List<String> link = new ArrayList<>(List.of("aapt2", "link", "-o", work.resolve("resources.ap_").toString(),
                "-I", frameworkRes.toString(), "--manifest", manifest.toString(), "--java", gen.toString(),
                "--output-text-symbols", work.resolve("R.txt").toString(), "--auto-add-overlay"));
        // get() waits in submission order, keeping the -R order fixed; a failed compile surfaces
        // as an ExecutionException out of main, and shutdown lets the non-daemon pool threads end
        // either way.
        try { for (Future<Path> f : compiled) { link.add("-R"); link.add(f.get().toString()); } }
        finally { pool.shutdown(); }
        for (Lib lib : libs) if (lib.assets != null) { link.add("-A"); link.add(lib.assets.toString()); }
        run(link.toArray(new String[0]));

        // Must follow the link, since it reads the R.txt that step writes.
        writeLibraryRs(libs);
        buildNative();
        // Written only after every step succeeded, so a run that throws leaves no matching stamp
        // and the next build repeats all the work.
        Files.writeString(stampFile, stamp);
        System.out.println("AndroidPrep: " + libs.size() + " AARs, resources linked");
    }

    /**
     * Each path stays null when the archive lacks that part; pkg stays null without a manifest
     * package attribute.
     */
    static class Lib { String pkg; Path res, assets, rTxt; }

    static Lib unpack(Path aar) throws IOException {
        String name = aar.getFileName().toString().replaceAll("\\.aar$", "");
        Path dir = work.resolve("aar").resolve(name);
        // Clearing the folder first keeps files from an older copy of the same archive out of the
        // resource and asset sets.
        deleteTree(dir);
        Files.createDirectories(dir);
        try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(Files.newInputStream(aar)))) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                if (e.isDirectory()) continue;
                String en = e.getName();
                // The nested jar is buffered into memory because extractClasses closes the stream
                // it gets, which would otherwise close the outer archive stream.
                if (en.equals("classes.jar") || (en.startsWith("libs/") && en.endsWith(".jar"))) {
                    extractClasses(new ByteArrayInputStream(zin.readAllBytes()));
                } else if (en.startsWith("res/") || en.startsWith("assets/") || en.equals("R.txt") || en.equals("AndroidManifest.xml")) {
                    Path out = dir.resolve(en);
                    Files.createDirectories(out.getParent());
                    Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Lib lib = new Lib();
        Path mf = dir.resolve("AndroidManifest.xml");
        if (Files.exists(mf)) {
            // Takes the first package="..." attribute in the manifest text, so a manifest with
            // package="androidx.core" yields androidx.core.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(mf));
            if (m.find()) lib.pkg = m.group(1);
        }
        // A folder holding no regular file at any depth is left null, so no empty set goes to
        // aapt2 compile or -A.
        if (Files.isDirectory(dir.resolve("res")) && hasFiles(dir.resolve("res"))) lib.res = dir.resolve("res");
        if (Files.isDirectory(dir.resolve("assets")) && hasFiles(dir.resolve("assets"))) lib.assets = dir.resolve("assets");
        if (Files.exists(dir.resolve("R.txt"))) lib.rTxt = dir.resolve("R.txt");
        return lib;
    }

    static void extractClasses(InputStream jar) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(jar)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                String en = e.getName();
                // META-INF entries, including multi-release copies, and module descriptors are not
                // copied into classes.
                if (e.isDirectory() || !en.endsWith(".class") || en.startsWith("META-INF/") || en.endsWith("module-info.class")) continue;
                Path out = classes.resolve(en);
                Files.createDirectories(out.getParent());
                Files.copy(zin, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** One R class per library package, holding the symbols of its R.txt with the ids aapt2 gave them. */
    static void writeLibraryRs(List<Lib> libs) throws IOException {
        // Keys the linked symbols by type and name: the line "int string app_name 0x7f0e001b" maps
        // "string app_name" to "int 0x7f0e001b"; the limit of 4 keeps a styleable's whole "{ ...
        // }" list in the last part.
        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(work.resolve("R.txt"))) {
            String[] p = line.split(" ", 4);
            if (p.length == 4) ids.put(p[1] + " " + p[2], p[0] + " " + p[3]);
        }
        Map<String, TreeMap<String, TreeMap<String, String>>> byPkg = new TreeMap<>();
        for (Lib lib : libs) {
            // The app's own package is skipped because the link step already wrote its R class
            // into gen.
            if (lib.pkg == null || lib.pkg.equals("com.lorrinor") || lib.rTxt == null) continue;
            // Libraries that share a package merge into one R class.
            TreeMap<String, TreeMap<String, String>> types = byPkg.computeIfAbsent(lib.pkg, k -> new TreeMap<>());
            for (String line : Files.readAllLines(lib.rTxt)) {
                String[] p = line.split(" ", 4);
                if (p.length < 3) continue;
                String v = ids.get(p[1] + " " + p[2]);
                // The value comes from the linked table, not the library's file; a symbol the link
                // did not produce is dropped.
                if (v != null) types.computeIfAbsent(p[1], k -> new TreeMap<>()).put(p[2], v);
            }
        }
        for (Map.Entry<String, TreeMap<String, TreeMap<String, String>>> pk : byPkg.entrySet()) {
            StringBuilder sb = new StringBuilder("package " + pk.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, TreeMap<String, String>> t : pk.getValue().entrySet()) {
                sb.append("  public static final class ").append(t.getKey()).append(" {\n");
                for (Map.Entry<String, String> f : t.getValue().entrySet()) {
                    String[] tv = f.getValue().split(" ", 2);
                    // An array value such as "{ 0x10100d4, 0x7f040001 }" is written as "new int[]
                    // { 0x10100d4, 0x7f040001 }".
                    boolean array = tv[0].equals("int[]");
                    sb.append("    public static final ").append(tv[0]).append(' ').append(f.getKey()).append(" = ")
                      .append(array ? tv[1].replace("{", "new int[] {") : tv[1]).append(";\n");
                }
                sb.append("  }\n");
            }
            sb.append("}\n");
            // Package androidx.core is written to gen/androidx/core/R.java.
            Path out = gen.resolve(pk.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, sb.toString());
        }
    }

    /** The native stand-in: stubs/native/*.c into target/native/libIknow99.so. */
    static void buildNative() throws Exception {
        Path src = Paths.get("stubs/native");
        // Without the source folder no library is built and the step ends quietly.
        if (!Files.isDirectory(src)) return;
        List<String> cmd = new ArrayList<>(List.of("gcc", "-shared", "-fPIC", "-O2"));
        Path home = Paths.get(System.getProperty("java.home"));
        // The JDK's include folders provide the JNI headers, the platform-specific one under
        // include/linux.
        cmd.add("-I" + home.resolve("include"));
        cmd.add("-I" + home.resolve("include/linux"));
        try (Stream<Path> s = Files.list(src)) {
            s.filter(p -> p.toString().endsWith(".c")).sorted().forEach(p -> cmd.add(p.toString()));
        }
        Path out = target.resolve("native/libIknow99.so");
        Files.createDirectories(out.getParent());
        cmd.add("-o");
        cmd.add(out.toString());
        run(cmd.toArray(new String[0]));
    }

    static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The merged output is read to its end before waitFor, so a child that fills the pipe
        // cannot block waiting for this process.
        String output = new String(p.getInputStream().readAllBytes());
        int rc = p.waitFor();
        for (String line : output.split("\n")) {
            if (!line.isBlank() && !line.contains("Unknown chunk type")) System.out.println(line);
        }
        // The message uses the first two arguments, so every caller passes at least two.
        if (rc != 0) throw new IllegalStateException(cmd[0] + " " + cmd[1] + " failed (" + rc + ")");
    }

    static String stamp(Path... paths) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (Path root : paths) {
            if (!Files.exists(root)) continue;
            try (Stream<Path> s = Files.walk(root)) {
                // Sorting makes the same tree give the same string; each line reads path, size and
                // millisecond timestamp.
                for (Path p : s.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    sb.append(p).append(' ').append(Files.size(p)).append(' ').append(Files.getLastModifiedTime(p).toMillis()).append('\n');
                }
            }
        }
        return sb.toString();
    }

    static boolean hasFiles(Path dir) throws IOException {
        try (Stream<Path> s = Files.walk(dir)) { return s.anyMatch(Files::isRegularFile); }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // Reverse order puts children before their parents, so each folder is empty when it is
            // deleted.
            for (Path p : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
        }
    }
}
