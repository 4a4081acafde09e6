// Stand-in for Minecraft (net.minecraft.util.KeyDispatchDataCodec): holds only what this mod calls.
package net.minecraft.util;

import com.mojang.serialization.MapCodec;

public record KeyDispatchDataCodec<T>(MapCodec<T> codec) {
    public static <T> KeyDispatchDataCodec<T> of(MapCodec<T> codec) { return new KeyDispatchDataCodec<>(codec); }
}
