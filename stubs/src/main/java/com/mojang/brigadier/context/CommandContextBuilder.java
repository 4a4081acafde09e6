// Stand-in for Brigadier (com.mojang.brigadier.context.CommandContextBuilder): holds only what this mod calls
// (the context of CommandEvent's ParseResults).
package com.mojang.brigadier.context;

public class CommandContextBuilder<S> {
    private final S source;

    public CommandContextBuilder(S source) {
        this.source = source;
    }

    public S getSource() {
        return source;
    }
}
