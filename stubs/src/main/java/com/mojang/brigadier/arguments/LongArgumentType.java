// Stand-in for Brigadier (com.mojang.brigadier.arguments.LongArgumentType): holds only what this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;
    private final long maximum;

    private LongArgumentType(long minimum, long maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static LongArgumentType longArg() { return longArg(Long.MIN_VALUE, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min) { return longArg(min, Long.MAX_VALUE); }
    public static LongArgumentType longArg(long min, long max) { return new LongArgumentType(min, max); }

    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    public long getMinimum() { return minimum; }
    public long getMaximum() { return maximum; }

    @Override
    public Long parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        long v = reader.readLong();
        if (v < minimum) {
            reader.setCursor(start);
            // The text matches Brigadier's, but getType() gives a new SimpleCommandExceptionType
            // per throw, not Brigadier's shared built-in type.
            throw CommandSyntaxException.at(reader, "Long must not be less than " + minimum + ", found " + v);
        }
        if (v > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Long must not be more than " + maximum + ", found " + v);
        }
        return v;
    }
}
