// Stand-in for Brigadier (com.mojang.brigadier.arguments.DoubleArgumentType): holds only what this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class DoubleArgumentType implements ArgumentType<Double> {
    private final double minimum;
    private final double maximum;

    private DoubleArgumentType(double minimum, double maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static DoubleArgumentType doubleArg() { return doubleArg(-Double.MAX_VALUE, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min) { return doubleArg(min, Double.MAX_VALUE); }
    public static DoubleArgumentType doubleArg(double min, double max) { return new DoubleArgumentType(min, max); }

    public static double getDouble(CommandContext<?> context, String name) { return context.getArgument(name, Double.class); }

    public double getMinimum() { return minimum; }
    public double getMaximum() { return maximum; }

    @Override
    public Double parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        double v = reader.readDouble();
        if (v < minimum) {
            reader.setCursor(start);
            // The text matches Brigadier's, but getType() gives a new SimpleCommandExceptionType
            // per throw, not Brigadier's shared built-in type for this bound.
            throw CommandSyntaxException.at(reader, "Double must not be less than " + minimum + ", found " + v);
        }
        if (v > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Double must not be more than " + maximum + ", found " + v);
        }
        return v;
    }
}
