/*
 * Batches entity ids, each with a list of effect id strings. encode writes a varint entry count,
 * then for each entry a varint entity id, a varint string count and each string. decode mirrors
 * that nesting to rebuild the lists, and an empty batch is just a single zero byte.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Batch пакет: активные mob-эффекты для набора сущностей.
 */
public record MobEffectsPacket(List<Entry> entries) implements CustomPacketPayload {

    /**
     * Entity ids go out as varints: ids below 128 take one byte, and a negative id takes the
     * maximum of five.
     */
    public record Entry(int entityId, List<String> effectIds) {}

    public static final ResourceLocation ID =
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "mob_effects_sync");
    public static final Type<MobEffectsPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, MobEffectsPacket p) {
        buf.writeVarInt(p.entries().size());
        for (Entry e : p.entries()) {
            buf.writeVarInt(e.entityId());
            buf.writeVarInt(e.effectIds().size());
            for (String id : e.effectIds()) {
                buf.writeUtf(id);
            }
        }
    }

    public static MobEffectsPacket decode(RegistryFriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // count sizes the list directly, so a negative varint makes the ArrayList constructor
        // throw IllegalArgumentException.
        List<Entry> entries = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int entityId = buf.readVarInt();
            int effectCount = buf.readVarInt();
            List<String> effectIds = new ArrayList<>(effectCount);
            for (int j = 0; j < effectCount; j++) {
                // readUtf with no argument applies the library's default maximum string length, so
                // an oversized effect id fails the decode.
                effectIds.add(buf.readUtf());
            }
            entries.add(new Entry(entityId, effectIds));
        }
        return new MobEffectsPacket(entries);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, MobEffectsPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p),
                          (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
