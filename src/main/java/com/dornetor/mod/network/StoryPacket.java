/*
 * Groups the two directions of chunked story traffic. ToServer and ToClient have identical fields
 * and an identical wire layout and differ only in their TYPE identifiers. Both encode through the
 * shared write helper and decode with inline lambdas that read the same five fields in the same
 * order. The string limits passed on write are repeated on read, so both sides reject the same
 * oversized values.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Сетевые пакеты сюжета. Данные канала передаются частями:
 * msgId — номер сообщения, part/parts — номер части и их общее число.
 *
 * {@link ToServer} — от клиента серверу.
 * {@link ToClient} — от сервера клиенту.
 */
public final class StoryPacket {
    /**
     * Private, so the class only holds the helper and the two records and is never instantiated.
     */
    private StoryPacket() {}

    /**
     * Caps one chunk's data at 1,048,576 characters, far above the default 32767-character string
     * limit the other payloads use.
     */
    private static final int MAX_CHUNK_CHARS = 1024 * 1024;

    /**
     * The lambdas pass record fields such as p.channel directly, which compiles because both
     * records are nested in this class. The channel string is capped at 128 characters.
     */
    private static void write(RegistryFriendlyByteBuf buf, String channel, int msgId, int part, int parts, String data) {
        buf.writeUtf(channel, 128);
        buf.writeVarInt(msgId);
        buf.writeVarInt(part);
        buf.writeVarInt(parts);
        buf.writeUtf(data, MAX_CHUNK_CHARS);
    }

    // ── серверу ────────────────────────────────
    public record ToServer(String channel, int msgId, int part, int parts, String data)
            implements CustomPacketPayload {

        public static final Type<ToServer> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "story_c2s"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ToServer> STREAM_CODEC =
                StreamCodec.of(
                        (buf, p) -> StoryPacket.write(buf, p.channel, p.msgId, p.part, p.parts, p.data),
                        buf -> new ToServer(buf.readUtf(128), buf.readVarInt(), buf.readVarInt(),
                                buf.readVarInt(), buf.readUtf(MAX_CHUNK_CHARS))
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    // ── клиенту ────────────────────────────────
    public record ToClient(String channel, int msgId, int part, int parts, String data)
            implements CustomPacketPayload {

        public static final Type<ToClient> TYPE =
                new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "story_s2c"));

        public static final StreamCodec<RegistryFriendlyByteBuf, ToClient> STREAM_CODEC =
                StreamCodec.of(
                        (buf, p) -> StoryPacket.write(buf, p.channel, p.msgId, p.part, p.parts, p.data),
                        buf -> new ToClient(buf.readUtf(128), buf.readVarInt(), buf.readVarInt(),
                                buf.readVarInt(), buf.readUtf(MAX_CHUNK_CHARS))
                );

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
