package host;

import java.nio.file.Path;

/** One start per test run: the game's state is global, as in the game itself. */
public final class Booted {
    private static Start start;

    private Booted() {}

    public static synchronized Start get() {
        if (start == null) start = Start.boot(Path.of("target", "test-run"), System.out);
        return start;
    }
}
