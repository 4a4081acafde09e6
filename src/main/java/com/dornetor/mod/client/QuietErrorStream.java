package com.dornetor.mod.client;

import java.io.PrintStream;

/**
 * Drop-in replacement for {@link System#err} that suppresses messages
 * containing a known runtime-noise pattern (the "Reflective function usage
 * detected" warning).
 *
 * <p>Everything else passes through untouched. The filter looks at each
 * printed string in isolation.</p>
 */
public final class QuietErrorStream extends PrintStream {

    private static final String NEEDLE = "Reflective function usage detected";

    /**
     * Autoflush is on so that error output is not held back in the buffer.
     */
    public QuietErrorStream(PrintStream delegate) {
        super(delegate, /* autoFlush */ true);
    }

    /**
     * Matching is per call, so a message split across several print calls still goes through.
     */
    @Override
    public void println(String x) {
        if (x != null && x.contains(NEEDLE)) return;
        super.println(x);
    }

    @Override
    public void print(String s) {
        if (s != null && s.contains(NEEDLE)) return;
        super.print(s);
    }
}
