// Stand-in for Minecraft (net.minecraft.nbt.TagParser): holds only what this mod calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;

/** Reads SNBT text ({a:1b,b:"x",c:[I;1,2]}) into tags. */
public class TagParser {
    private final String s;
    private int i;

    private TagParser(String s) { this.s = s; }

    public static CompoundTag parseTag(String text) throws CommandSyntaxException {
        TagParser p = new TagParser(text);
        p.skip();
        CompoundTag c = p.compound();
        p.skip();
        if (p.i < p.s.length()) throw p.error("Unexpected trailing data");
        return c;
    }

    private CommandSyntaxException error(String msg) { return CommandSyntaxException.of(msg + " at position " + i + ": " + s); }

    private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

    private void expect(char c) throws CommandSyntaxException {
        skip();
        if (i >= s.length() || s.charAt(i) != c) throw error("Expected '" + c + "'");
        i++;
    }

    private boolean peek(char c) {
        skip();
        return i < s.length() && s.charAt(i) == c;
    }

    private CompoundTag compound() throws CommandSyntaxException {
        expect('{');
        CompoundTag c = new CompoundTag();
        if (peek('}')) { i++; return c; }
        do {
            skip();
            String key = string();
            expect(':');
            c.put(key, value());
        } while (peek(',') && ++i > 0);
        expect('}');
        return c;
    }

    private Tag value() throws CommandSyntaxException {
        skip();
        if (peek('{')) return compound();
        if (peek('[')) return list();
        if (i < s.length() && (s.charAt(i) == '"' || s.charAt(i) == '\'')) return StringTag.valueOf(string());
        return typed(string());
    }

    private Tag list() throws CommandSyntaxException {
        expect('[');
        if (i + 1 < s.length() && s.charAt(i + 1) == ';' && "BIL".indexOf(s.charAt(i)) >= 0) {
            char kind = s.charAt(i);
            i += 2;
            List<Number> nums = new ArrayList<>();
            if (!peek(']')) {
                // Any numeric element is narrowed to the array's type here, so 300 in [B;300] is
                // read as an IntTag and becomes byte 44; the game rejects elements whose tag type
                // differs from the array's.
                do { nums.add(((NumericTag) typed(string())).getAsNumber()); } while (peek(',') && ++i > 0);
            }
            expect(']');
            if (kind == 'B') { byte[] b = new byte[nums.size()]; for (int k = 0; k < b.length; k++) b[k] = nums.get(k).byteValue(); return new ByteArrayTag(b); }
            if (kind == 'I') return new IntArrayTag(nums.stream().mapToInt(Number::intValue).toArray());
            return new LongArrayTag(nums.stream().mapToLong(Number::longValue).toArray());
        }
        ListTag l = new ListTag();
        if (peek(']')) { i++; return l; }
        do { l.add(value()); } while (peek(',') && ++i > 0);
        expect(']');
        return l;
    }

    private String string() throws CommandSyntaxException {
        skip();
        if (i >= s.length()) throw error("Expected value");
        char q = s.charAt(i);
        if (q == '"' || q == '\'') {
            StringBuilder sb = new StringBuilder();
            i++;
            while (i < s.length() && s.charAt(i) != q) {
                char c = s.charAt(i++);
                // Any escaped character is kept literally; the game's reader accepts only an
                // escaped backslash or the closing quote and rejects the rest.
                if (c == '\\' && i < s.length()) c = s.charAt(i++);
                sb.append(c);
            }
            if (i >= s.length()) throw error("Unclosed quoted string");
            i++;
            return sb.toString();
        }
        // Unquoted text accepts any Unicode letter or digit through Character.isLetterOrDigit,
        // whereas the game allows only ASCII letters, digits and _-.+ there.
        int start = i;
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_-.+".indexOf(s.charAt(i)) >= 0)) i++;
        if (start == i) throw error("Expected key or value");
        return s.substring(start, i);
    }

    private static Tag typed(String v) {
        if (v.equals("true")) return ByteTag.valueOf((byte) 1);
        if (v.equals("false")) return ByteTag.valueOf((byte) 0);
        try {
            char last = Character.toLowerCase(v.charAt(v.length() - 1));
            String body = v.substring(0, v.length() - 1);
            switch (last) {
                case 'b': return ByteTag.valueOf(Byte.parseByte(body));
                case 's': return ShortTag.valueOf(Short.parseShort(body));
                case 'l': return LongTag.valueOf(Long.parseLong(body));
                case 'f': return FloatTag.valueOf(Float.parseFloat(body));
                case 'd': return DoubleTag.valueOf(Double.parseDouble(body));
                default:
                    if (v.matches("[-+]?\\d+")) return IntTag.valueOf(Integer.parseInt(v));
                    if (v.matches("[-+]?(\\d+\\.\\d*|\\.\\d+|\\d+)([eE][-+]?\\d+)?")) return DoubleTag.valueOf(Double.parseDouble(v));
            }
        } catch (NumberFormatException ignored) {
            // Not a number: kept as a string, as the game does.
        }
        return StringTag.valueOf(v);
    }
}
