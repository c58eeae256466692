/*
 * Calls BundledLauncher.sort directly and checks which launcher jars it leaves in the list, or why
 * it refuses. The assets folder is passed through the cytato.assets system property.
 */
package cytato.boot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundledLauncherTest {
    @TempDir Path assets;

    /**
     * Clearing the property keeps one test's assets folder from leaking into the next.
     */
    @AfterEach
    void clear() { System.clearProperty("cytato.assets"); }

    @Test
    void refusesAMissingOrBadRecordAndAChangedJar() throws IOException {
        System.setProperty("cytato.assets", assets.toString());
        assertTrue(refused().startsWith("Не найден список"));
        // 64 hex digits form a well-formed digest that the jar's content does not match.
        var hash = "0123456789abcdef".repeat(4);
        Files.createDirectories(assets.resolve("launcher")); Files.writeString(assets.resolve("launcher/launcher-1.0.jar"), "changed");
        // A jar name without a version and an uppercase digest are both refused as if no bundled
        // version were named.
        for (var record : List.of("launcher.jar=launcher.jar\nlauncher.sha256=" + hash, "launcher.jar=launcher-1.0.jar\nlauncher.sha256=" + hash.toUpperCase())) {
            Files.writeString(assets.resolve("launcher/bundled.properties"), record);
            assertTrue(refused().startsWith("Не указана комплектная версия"), record);
        }
        // A valid record whose digest differs from the jar's content fails verification instead.
        Files.writeString(assets.resolve("launcher/bundled.properties"), "launcher.jar=launcher-1.0.jar\nlauncher.sha256=" + hash);
        assertTrue(refused().startsWith("Файлы лаунчера не прошли проверку"));
    }

    @Test
    void keepsOnlyTheVerifiedBundledJar() throws IOException {
        var built = Path.of("target/cytato").toAbsolutePath();
        System.setProperty("cytato.assets", built.toString());
        // An update jar is offered; afterwards the list must equal exactly the .jar files of the
        // built launcher folder, so the update is dropped.
        var jars = new ArrayList<>(List.of(assets.resolve("versions/.launcher/updates/launcher-9.0.jar")));
        sort(jars);
        try (var list = Files.list(built.resolve("launcher"))) { assertEquals(list.filter(p -> p.toString().endsWith(".jar")).toList(), jars); }
    }

    /**
     * The comparator ties every pair, so ordering cannot decide which jars remain.
     */
    private static void sort(List<Path> jars) { BundledLauncher.sort(jars, (a, b) -> 0); }
    /**
     * Even an empty candidate list runs the checks; the refusal message is returned for matching.
     */
    private static String refused() { return assertThrows(IllegalStateException.class, () -> sort(new ArrayList<>())).getMessage(); }
}
