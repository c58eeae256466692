/*
 * Checks the bundled launcher before it is loaded. It reads the jar name and expected SHA-256 from
 * launcher/bundled.properties in the assets folder, checks the format of both, hashes the jar, and
 * then leaves only that jar in the caller's list. Every failure is raised as an
 * IllegalStateException, which Boot.main reports and exits on.
 */
package cytato.boot;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

public final class BundledLauncher { private BundledLauncher() {}
    // Replaces the candidates with the single bundled launcher jar after checking its recorded hash; the comparator is not used.
    public static void sort(List<Path> candidates, Comparator<Path> newestFirst) {
        // Boot sets cytato.assets before calling, and "." is used only if it is unset.
        var assets = Path.of(System.getProperty("cytato.assets", ".")).toAbsolutePath().normalize();
        var bundled = new Properties();
        try (var input = Files.newInputStream(assets.resolve("launcher/bundled.properties"))) { bundled.load(input); }
        catch (IOException e) { throw new IllegalStateException("Не найден список файлов лаунчера. Переустанови сборку в ту же папку.", e); }
        // Missing keys fail the pattern checks below.
        var name = bundled.getProperty("launcher.jar", ""); var expected = bundled.getProperty("launcher.sha256", "");
        // The expected hash must be lowercase because HexFormat.of() produces lowercase hex.
        if (!name.matches("launcher-[0-9.]+\\.jar") || !expected.matches("[a-f0-9]{64}")) throw new IllegalStateException("Не указана комплектная версия лаунчера. Переустанови сборку в ту же папку.");
        var jar = assets.resolve("launcher").resolve(name);
        try { var digest = MessageDigest.getInstance("SHA-256"); try (var input = Files.newInputStream(jar)) { var buffer = new byte[65536]; int amount; while ((amount = input.read(buffer)) != -1) digest.update(buffer, 0, amount); }
            if (!HexFormat.of().formatHex(digest.digest()).equals(expected)) throw new IOException("Повреждён файл " + name); }
        catch (IOException | NoSuchAlgorithmException e) { throw new IllegalStateException("Файлы лаунчера не прошли проверку. Повтори установку в ту же папку.", e); }
        // The list is changed in place, so the caller must pass a mutable list, as Boot's
        // ArrayList is.
        candidates.clear(); candidates.add(jar);
    }
}
