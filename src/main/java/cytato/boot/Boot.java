/*
 * Starts the application by working out an assets folder and a home folder, seeding the home
 * folder from the assets, and then loading a launcher jar in its own class loader to call
 * cytato.launcher.Launcher.main with "--home" and the home path put before the original arguments.
 * Candidate jars are gathered from two folders, and BundledLauncher.sort decides the final list.
 * The jars are tried in order until one main call returns. Any failure is printed, shown in a
 * dialog when a display exists, and ends the process with exit code 1.
 */
package cytato.boot;

import java.awt.GraphicsEnvironment;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.swing.JOptionPane;

public final class Boot {
    public static void main(String[] args) {
        try {
            Path assets = Path.of(System.getProperty("cytato.assets", folder().toString()))
                    .toAbsolutePath().normalize();
            Path home = Path.of(System.getProperty("cytato.home", Path.of(".").toAbsolutePath().toString()))
                    .toAbsolutePath().normalize();
            // The last "--home" wins, and a trailing "--home" with no value is ignored because the
            // loop needs i + 1 < args.length; {"--home", "/x"} gives home = /x.
            for (int i = 0; i + 1 < args.length; i++) if (args[i].equals("--home")) home = Path.of(args[++i]).toAbsolutePath().normalize();
            // Both properties are written back so that BundledLauncher.sort and the loaded
            // launcher read the resolved absolute paths.
            System.setProperty("cytato.assets", assets.toString());
            System.setProperty("cytato.home", home.toString());
            prepare(home, assets);
            if (Arrays.asList(args).contains("--prepare-only")) { System.out.println("Cytato prepared"); return; }
            List<Path> jars = new ArrayList<>();
            // Only names like launcher-1.2.jar match, and folders that don't exist are skipped.
            for (Path dir : List.of(assets.resolve("launcher"), home.resolve("versions/.launcher/updates"))) if (Files.isDirectory(dir)) try (var list = Files.list(dir)) { list.filter(p -> p.getFileName().toString().matches("launcher-[0-9.]+\\.jar")).forEach(jars::add); }
            // The comparator puts the newest version first, so 1.10 sorts before 1.9.
            BundledLauncher.sort(jars, (a, b) -> compare(version(b), version(a)));
            Throwable error = null;
            // Each jar that fails is printed and kept as the latest error, and the loop moves on
            // to the next one.
            for (var jar : jars) try {
                // The parent is Boot's loader, so classes not found in the jar are looked up
                // there.
                var loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, Boot.class.getClassLoader());
                var forwarded = new String[args.length + 2]; forwarded[0] = "--home"; forwarded[1] = home.toString(); System.arraycopy(args, 0, forwarded, 2, args.length);
                // The invoke call only returns after the launcher's main returns, and then Boot
                // returns too.
                loader.loadClass("cytato.launcher.Launcher").getMethod("main", String[].class).invoke(null, (Object) forwarded); return;
            } catch (Throwable next) { error = next; System.err.println(next); }
            // This is reached when every jar failed or the list was empty, in which case the cause
            // is null.
            throw new IOException("Не удалось загрузить лаунчер", error);
        } catch (Throwable e) {
            System.err.println(e);
            if (!GraphicsEnvironment.isHeadless()) JOptionPane.showMessageDialog(null, "Не удалось запустить Cytato.\n" + e.getMessage(), "Cytato", JOptionPane.ERROR_MESSAGE);
            System.exit(1);
        }
    }
    /**
     * Updates the home folder without overwriting user files. game.jar is replaced only when its
     * SHA-256 differs, and the old copy is saved once per distinct hash. version.properties is
     * always overwritten. The other files are copied only when they are absent.
     */
    public static void prepare(Path home, Path assets) throws IOException {
        var launcher = home.resolve("versions/.launcher"); Files.createDirectories(launcher); Files.createDirectories(home.resolve("mods"));
        var versions = assets.resolve("seed/versions");
        if (Files.isDirectory(versions)) try (var list = Files.list(versions)) {
            for (var source : list.filter(Files::isDirectory).toList()) {
                // Folder names like 1.20 or 1.20.1 pass, while names like 1 or snapshot are
                // skipped.
                var version = source.getFileName().toString(); if (!version.matches("[0-9]+(\\.[0-9]+)+")) continue;
                var target = home.resolve("versions").resolve(version); Files.createDirectories(target); var jar = target.resolve("game.jar");
                if (!Files.isRegularFile(jar) || !hash(jar).equals(hash(source.resolve("game.jar")))) {
                    // The file name includes the old jar's hash, so repeated runs don't duplicate
                    // a backup, and different old jars each keep their own backup.
                    if (Files.isRegularFile(jar)) { var backup = launcher.resolve("backups").resolve(version).resolve("game-" + hash(jar) + ".jar"); Files.createDirectories(backup.getParent()); if (!Files.exists(backup)) Files.copy(jar, backup); }
                    copy(source.resolve("game.jar"), jar);
                }
                copy(source.resolve("version.properties"), target.resolve("version.properties"));
            }
        }
        var props = launcher.resolve("launcher.properties");
        // The first match is used in order: the existing file, then home/launcher.properties, then
        // the seed copy.
        if (!Files.exists(props)) { var fromHome = home.resolve("launcher.properties"); var fromSeed = assets.resolve("seed/launcher.properties"); if (Files.isRegularFile(fromHome)) copy(fromHome, props); else if (Files.isRegularFile(fromSeed)) copy(fromSeed, props); }
        missing(assets.resolve("launcher/cache"), launcher.resolve("cache")); missing(assets.resolve("mod-sdk"), launcher.resolve("mod-sdk")); missing(assets.resolve("docs"), launcher.resolve("docs"));
        var readme = assets.resolve("seed/mods-readme.txt"); if (Files.isRegularFile(readme) && !Files.exists(home.resolve("mods/README.txt"))) copy(readme, home.resolve("mods/README.txt"));
    }
    /**
     * Walks the source tree, creating directories and copying only files that are absent at the
     * target, so user edits survive. Symbolic links are skipped.
     */
    private static void missing(Path source, Path target) throws IOException { if (Files.isDirectory(source)) try (var walk = Files.walk(source)) { for (var path : walk.toList()) { if (Files.isSymbolicLink(path)) continue; var destination = target.resolve(source.relativize(path)); if (Files.isDirectory(path)) Files.createDirectories(destination); else if (!Files.exists(destination)) copy(path, destination); } } }
    /**
     * Writes a sibling .tmp file and then moves it into place, atomically where the file system
     * allows it, so readers see either the old file or the whole new one.
     */
    private static void copy(Path source, Path target) throws IOException { Files.createDirectories(target.getParent()); var temporary = target.resolveSibling(target.getFileName() + ".tmp"); Files.copy(source, temporary, StandardCopyOption.REPLACE_EXISTING); try { Files.move(temporary, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); } catch (AtomicMoveNotSupportedException e) { Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING); } }
    /**
     * Streams the file in 64 KiB blocks and returns 64 lowercase hex characters.
     */
    private static String hash(Path file) throws IOException { try { var digest = MessageDigest.getInstance("SHA-256"); try (var in = Files.newInputStream(file)) { var buffer = new byte[65536]; int n; while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n); } return HexFormat.of().formatHex(digest.digest()); } catch (GeneralSecurityException e) { throw new IOException(e); } }
    /**
     * Returns the folder that holds Boot's jar or class root, or "." on any failure.
     */
    private static Path folder() { try { return Path.of(Boot.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent(); } catch (Exception e) { return Path.of("."); } }
    // strips the "launcher-" prefix and ".jar" suffix
    private static String version(Path jar) { var name = jar.getFileName().toString(); return name.substring(9, name.length() - 4); }
    /**
     * Compares dot-separated numbers one part at a time, treating missing parts as 0, so 1.2
     * equals 1.2.0 and 1.10 is greater than 1.9.
     */
    private static int compare(String left, String right) { var a = left.split("\\."); var b = right.split("\\."); for (int i = 0; i < Math.max(a.length, b.length); i++) { var result = Integer.compare(i < a.length ? Integer.parseInt(a[i]) : 0, i < b.length ? Integer.parseInt(b[i]) : 0); if (result != 0) return result; } return 0; }
}
