/*
 * Groups the three payloads used by the altar screen. Open carries the block position plus the
 * player's tier and equipment-slot count. Action carries a named action on an instance with one
 * integer argument. Fx reports the outcome of an action as a kind, an instance id, a success flag
 * and a message. Each record owns its own channel id and inline codec, and the outer class only
 * namespaces them.
 */
package com.dornetor.mod.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Autel — trois paquets.
 *
 * <ul>
 *   <li><b>Open</b> — ouverture de l'écran : position, palier du joueur et
 *       emplacements d'équipement.</li>
 *   <li><b>Action</b> — action utilisateur sur une instance, avec un argument entier.</li>
 *   <li><b>Fx</b> — retour d'une action (ok/message).</li>
 * </ul>
 */
public final class CubeeAltarPackets {

    /**
     * The constructor is private, so the class is only a holder for the nested records and is
     * never instantiated.
     */
    private CubeeAltarPackets() {}

    /** Ouverture de l'écran. */
    public record Open(BlockPos pos, int playerTier, int equipSlots) implements CustomPacketPayload {
        /**
         * Each nested payload has its own foxdeathmod channel id, so the three are registered and
         * dispatched separately.
         */
        public static final Type<Open> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cubee_altar_open"));
        /**
         * The position, tier and slot count are read back in the same order they are written.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Open> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeBlockPos(p.pos()); b.writeVarInt(p.playerTier()); b.writeVarInt(p.equipSlots()); },
            b -> new Open(b.readBlockPos(), b.readVarInt(), b.readVarInt())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /**
     * Action utilisateur : {@code action} nomme l'action, {@code instanceId} la cible
     * et {@code arg} un paramètre entier.
     */
    public record Action(String action, int instanceId, int arg) implements CustomPacketPayload {
        public static final Type<Action> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cubee_altar_action"));
        /**
         * action has no explicit length cap, so it falls back to writeUtf's default maximum
         * length.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeUtf(p.action()); b.writeVarInt(p.instanceId()); b.writeVarInt(p.arg()); },
            b -> new Action(b.readUtf(), b.readVarInt(), b.readVarInt())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }

    /** Résultat d'une action. */
    public record Fx(String kind, int instanceId, boolean ok, String message) implements CustomPacketPayload {
        public static final Type<Fx> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cubee_altar_fx"));
        /**
         * kind and message are written without a null flag, so senders must supply both strings,
         * including for successful results.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Fx> STREAM_CODEC = StreamCodec.of(
            (b, p) -> { b.writeUtf(p.kind()); b.writeVarInt(p.instanceId()); b.writeBoolean(p.ok()); b.writeUtf(p.message()); },
            b -> new Fx(b.readUtf(), b.readVarInt(), b.readBoolean(), b.readUtf())
        );
        @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
    }
}
