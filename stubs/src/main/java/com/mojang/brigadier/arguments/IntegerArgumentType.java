// Stand-in for Brigadier (com.mojang.brigadier.arguments.IntegerArgumentType): holds only what this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class IntegerArgumentType implements ArgumentType<Integer> {
    private final int minimum;
    private final int maximum;

    private IntegerArgumentType(int minimum, int maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static IntegerArgumentType integer() { return integer(Integer.MIN_VALUE, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min) { return integer(min, Integer.MAX_VALUE); }
    public static IntegerArgumentType integer(int min, int max) { return new IntegerArgumentType(min, max); }

    public static int getInteger(CommandContext<?> context, String name) { return context.getArgument(name, Integer.class); }

    public int getMinimum() { return minimum; }
    public int getMaximum() { return maximum; }

    @Override
    public Integer parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        int v = reader.readInt();
        if (v < minimum) {
            reader.setCursor(start);
            // The text matches Brigadier's, but getType() gives a new SimpleCommandExceptionType
            // per throw, not Brigadier's shared built-in type for this bound.
            throw CommandSyntaxException.at(reader, "Integer must not be less than " + minimum + ", found " + v);
        }
        if (v > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Integer must not be more than " + maximum + ", found " + v);
        }
        return v;
    }
}
