// Stand-in for Minecraft (net.minecraft.commands.arguments.CompoundTagArgument): an SNBT compound argument, as /summon takes.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

public class CompoundTagArgument implements ArgumentType<CompoundTag> {
    public static CompoundTagArgument compoundTag() { return new CompoundTagArgument(); }

    public static CompoundTag getCompoundTag(CommandContext<?> c, String name) { return c.getArgument(name, CompoundTag.class); }

    /** Reads one {...} compound: up to its closing brace, braces and brackets inside quotes not counted. */
    @Override
    public CompoundTag parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String s = reader.getString();
        int depth = 0;
        char quote = 0;
        int i = start;
        // Braces and brackets share one depth count, and an unclosed compound takes the rest of
        // the input; Minecraft parses the compound straight from the reader.
        for (; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (quote != 0) {
                if (ch == '\\') i++;
                else if (ch == quote) quote = 0;
            } else if (ch == '"' || ch == '\'') {
                quote = ch;
            } else if (ch == '{' || ch == '[') {
                depth++;
            } else if ((ch == '}' || ch == ']') && --depth == 0) {
                i++;
                break;
            }
        }
        CompoundTag tag = TagParser.parseTag(s.substring(start, i));
        reader.setCursor(i);
        return tag;
    }
}
