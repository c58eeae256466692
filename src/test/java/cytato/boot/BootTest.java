/*
 * Checks Boot in two ways: Boot.prepare runs in-process on a temporary user home and assets folder
 * to see which seeded files are copied, overwritten, kept or backed up, and the boot helper runs
 * Boot's main in a child JVM to check its exit code, output and the arguments it passes on.
 * Several tests call prepare again after changing files, because the behaviour under test depends
 * on what earlier runs left behind.
 */
package cytato.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BootTest {
    /**
     * JUnit gives each test fresh folders, so no test sees files another left.
     */
    @TempDir Path home;
    @TempDir Path assets;

    @Test
    void seedsVersionsAndBacksUpAReplacedGameJarOnce() throws IOException {
        write(assets.resolve("seed/versions/1.20.4/game.jar"), "v1"); write(assets.resolve("seed/versions/1.20.4/version.properties"), "seed");
        write(assets.resolve("seed/versions/beta/game.jar"), "beta"); write(assets.resolve("seed/mods-readme.txt"), "mods");
        Boot.prepare(home, assets);
        var version = home.resolve("versions/1.20.4");
        assertEquals("v1", Files.readString(version.resolve("game.jar")));
        // Only 1.20.4 is expected under versions; the beta folder beside it in the seed must not
        // be copied.
        assertFalse(Files.exists(home.resolve("versions/beta")));
        // The seed's mods-readme.txt lands under a different name, mods/README.txt.
        assertEquals("mods", Files.readString(home.resolve("mods/README.txt")));
        // Between runs the user edits the seeded version.properties and the seed ships a new
        // game.jar.
        write(version.resolve("version.properties"), "edited"); write(assets.resolve("seed/versions/1.20.4/game.jar"), "v2");
        Boot.prepare(home, assets);
        // A second run with nothing changed must add no backup, so the single backup checked below
        // shows one backup per replaced jar.
        Boot.prepare(home, assets);
        assertEquals("v2", Files.readString(version.resolve("game.jar")));
        // Seeded version files are rewritten from the seed, so the user's edit is lost.
        assertEquals("seed", Files.readString(version.resolve("version.properties")));
        try (var list = Files.list(home.resolve("versions/.launcher/backups/1.20.4"))) {
            var backups = list.toList();
            assertEquals(1, backups.size());
            // The backup is named game-, then 64 lowercase hex digits, then .jar, and it holds the
            // replaced v1 content.
            assertTrue(backups.get(0).getFileName().toString().matches("game-[0-9a-f]{64}\\.jar"));
            assertEquals("v1", Files.readString(backups.get(0)));
        }
    }

    @Test
    void keepsTheUsersLauncherPropertiesAndEdits() throws IOException {
        var launcher = home.resolve("versions/.launcher");
        // When the launcher folder has no launcher.properties, the copy in the home root is used
        // instead of the seed's.
        write(assets.resolve("seed/launcher.properties"), "seed"); write(home.resolve("launcher.properties"), "home");
        write(assets.resolve("launcher/cache/index.json"), "cache"); write(assets.resolve("mod-sdk/sdk.txt"), "sdk"); write(assets.resolve("docs/guide.txt"), "guide");
        Boot.prepare(home, assets);
        assertEquals("home", Files.readString(launcher.resolve("launcher.properties")));
        // Assets outside seed are copied too: launcher/cache goes to versions/.launcher/cache and
        // mod-sdk to versions/.launcher/mod-sdk.
        assertEquals("cache", Files.readString(launcher.resolve("cache/index.json")));
        assertEquals("sdk", Files.readString(launcher.resolve("mod-sdk/sdk.txt")));
        // Deleting the home copy next shows that the existing launcher copy is kept.
        write(launcher.resolve("launcher.properties"), "edited"); write(launcher.resolve("docs/guide.txt"), "edited"); write(assets.resolve("docs/new.txt"), "new");
        Files.delete(home.resolve("launcher.properties"));
        Boot.prepare(home, assets);
        assertEquals("edited", Files.readString(launcher.resolve("launcher.properties")));
        // Existing docs are not overwritten, yet new ones still arrive.
        assertEquals("edited", Files.readString(launcher.resolve("docs/guide.txt")));
        assertEquals("new", Files.readString(launcher.resolve("docs/new.txt")));
        // The seed's launcher.properties fills the gap only when both the launcher copy and the
        // home copy are gone.
        Files.delete(launcher.resolve("launcher.properties"));
        Boot.prepare(home, assets);
        assertEquals("seed", Files.readString(launcher.resolve("launcher.properties")));
    }

    @Test
    void prepareOnlySeedsAndStartsNoLauncher() throws Exception {
        write(assets.resolve("seed/versions/1.20.4/game.jar"), "v1"); write(assets.resolve("seed/versions/1.20.4/version.properties"), "seed");
        // --home points the child at the temp home, and --prepare-only stops it after seeding with
        // exit 0 and one line of output.
        var run = boot(assets, "--home", home.toString(), "--prepare-only");
        assertEquals(0, run.code);
        assertEquals("Cytato prepared", run.out.strip());
        assertTrue(Files.isRegularFile(home.resolve("versions/1.20.4/game.jar")));
    }

    @Test
    void startsTheBundledLauncherWithTheHomeFirst() throws Exception {
        // target/cytato is the built folder, whose launcher record passes verification; the
        // launcher must get --home with the child's absolute working folder, then a and b in
        // order.
        var run = boot(Path.of("target/cytato"), "a", "b");
        assertEquals(0, run.code, run.err);
        assertTrue(run.out.contains(": --home " + home.toAbsolutePath() + " a b"), run.out);
    }

    @Test
    void failsWithExitOneWithoutBundledLauncher() throws Exception {
        // These assets have no launcher/bundled.properties, so Boot exits 1 with the
        // missing-record message that BundledLauncherTest expects from BundledLauncher.
        var run = boot(assets, "a");
        assertEquals(1, run.code);
        assertTrue(run.err.contains("Не найден список файлов лаунчера"), run.err);
    }

    private record Run(int code, String out, String err) {}

    /**
     * Runs Boot in a child JVM whose working folder is the home.
     */
    private Run boot(Path assets, String... args) throws Exception {
        // The UTF-8 stream encodings match the decoding below, so the Russian messages compare
        // intact.
        var command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", Path.of("target/classes").toAbsolutePath().toString(),
                "-Dcytato.assets=" + assets.toAbsolutePath(), "-Djava.awt.headless=true", "-Dsun.stdout.encoding=UTF-8", "-Dsun.stderr.encoding=UTF-8", "cytato.boot.Boot"));
        command.addAll(List.of(args));
        var process = new ProcessBuilder(command).directory(home.toFile()).start();
        // Both streams are read to their end before waitFor, so the exit code is taken after the
        // child has closed its output.
        var out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        var err = new String(process.getErrorStream().readAllBytes(), StandardCharsets.UTF_8);
        return new Run(process.waitFor(), out, err);
    }

    /**
     * Creates missing parent folders and replaces any existing content.
     */
    private static void write(Path file, String text) throws IOException { Files.createDirectories(file.getParent()); Files.writeString(file, text); }
}
