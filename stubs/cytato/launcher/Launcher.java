package cytato.launcher;

/**
 * A stand-in for the launcher, which is a separate program and is not built here. It only prints
 * the arguments that Boot hands it, on one line.
 */
public final class Launcher {
    public static void main(String[] args) { System.out.println("Cytato launcher stand-in: " + String.join(" ", args)); }
}
