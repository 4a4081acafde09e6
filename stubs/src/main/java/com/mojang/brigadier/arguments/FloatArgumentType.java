// Stand-in for Brigadier (com.mojang.brigadier.arguments.FloatArgumentType): holds only what this mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class FloatArgumentType implements ArgumentType<Float> {
    private final float minimum;
    private final float maximum;

    private FloatArgumentType(float minimum, float maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public static FloatArgumentType floatArg() { return floatArg(-Float.MAX_VALUE, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min) { return floatArg(min, Float.MAX_VALUE); }
    public static FloatArgumentType floatArg(float min, float max) { return new FloatArgumentType(min, max); }

    public static float getFloat(CommandContext<?> context, String name) { return context.getArgument(name, Float.class); }

    public float getMinimum() { return minimum; }
    public float getMaximum() { return maximum; }

    @Override
    public Float parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        float v = reader.readFloat();
        if (v < minimum) {
            reader.setCursor(start);
            // The text matches Brigadier's, but getType() gives a new SimpleCommandExceptionType
            // per throw, not Brigadier's shared built-in type for this bound.
            throw CommandSyntaxException.at(reader, "Float must not be less than " + minimum + ", found " + v);
        }
        if (v > maximum) {
            reader.setCursor(start);
            throw CommandSyntaxException.at(reader, "Float must not be more than " + maximum + ", found " + v);
        }
        return v;
    }
}
