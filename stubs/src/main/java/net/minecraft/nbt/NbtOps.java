// Stand-in for Minecraft (net.minecraft.nbt.NbtOps): holds only what this mod calls.
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapLike;
import java.util.Arrays;
import java.util.Map;
import java.util.stream.Stream;

/** Ops over NBT tags. */
public class NbtOps implements com.mojang.serialization.DynamicOps<net.minecraft.nbt.Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() { }

    @Override public Tag empty() { return EndTag.INSTANCE; }
    @Override public Tag emptyMap() { return new CompoundTag(); }
    @Override public Tag emptyList() { return new ListTag(); }

    @Override
    public Tag createNumeric(Number n) {
        if (n instanceof Byte b) return ByteTag.valueOf(b);
        if (n instanceof Short s) return ShortTag.valueOf(s);
        if (n instanceof Integer i) return IntTag.valueOf(i);
        if (n instanceof Long l) return LongTag.valueOf(l);
        if (n instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(n.doubleValue());
    }

    @Override public Tag createString(String s) { return StringTag.valueOf(s); }
    @Override public Tag createBoolean(boolean b) { return ByteTag.valueOf((byte) (b ? 1 : 0)); }

    /** A list of same-typed tags; mixed types are wrapped in compounds under "" as the game does. */
    @Override
    public Tag createList(Stream<Tag> elements) {
        // A list made only of bytes, ints or longs stays a ListTag here, where the game builds a
        // ByteArrayTag, IntArrayTag or LongArrayTag. Every element of a mixed list is wrapped
        // here, where the game leaves a compound as it is unless it already looks like a wrapper.
        java.util.List<Tag> all = elements.toList();
        boolean mixed = all.stream().map(Tag::getId).distinct().count() > 1;
        ListTag l = new ListTag();
        for (Tag t : all) {
            if (mixed) {
                CompoundTag c = new CompoundTag();
                c.put("", t);
                l.add(c);
            } else {
                l.add(t);
            }
        }
        return l;
    }

    @Override
    public Tag createMap(Map<Tag, Tag> map) {
        CompoundTag c = new CompoundTag();
        map.forEach((k, v) -> c.put(k.getAsString(), v));
        return c;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream().map(t -> t instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : t));
        if (input instanceof IntArrayTag a) return DataResult.success(Arrays.stream(a.getAsIntArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(Arrays.stream(a.getAsLongArray()).mapToObj(LongTag::valueOf));
        if (input instanceof ByteArrayTag a) {
            byte[] b = a.getAsByteArray();
            return DataResult.success(java.util.stream.IntStream.range(0, b.length).mapToObj(i -> ByteTag.valueOf(b[i])));
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            @Override public Tag get(Tag key) { return c.get(key.getAsString()); }
            @Override public Tag get(String key) { return c.get(key); }
            @Override public Stream<Pair<Tag, Tag>> entries() {
                return c.getAllKeys().stream().map(k -> Pair.of((Tag) StringTag.valueOf(k), c.get(k)));
            }
        });
    }

    @Override
    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && !(map instanceof EndTag)) return DataResult.error(() -> "mergeToMap called with not a map: " + map);
        if (!(key instanceof StringTag)) return DataResult.error(() -> "key is not a string: " + key);
        CompoundTag out = map instanceof CompoundTag c ? c.copy() : new CompoundTag();
        out.put(key.getAsString(), value);
        return DataResult.success(out);
    }

    @Override
    public String toString() { return "NBT"; }
}
