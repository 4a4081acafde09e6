/*
 * Groups two deck-position payloads that share one encoding: a ship entity id shifted by one,
 * followed by three float coordinates. Down also carries a player entity id ahead of the ship id.
 * The class only holds the two records and cannot be instantiated.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Paquets de position sur le pont d'un vaisseau. */
public final class ShipDeckPackets {

	private ShipDeckPackets() {}

	/** Position sur le pont du vaisseau {@code ship} ; {@code ship} est encodé avec +1 pour que -1 passe en VarInt. */
	public record Up(int ship, float x, float y, float z) implements CustomPacketPayload {
		public static final Type<Up> TYPE = new Type<>(
				ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ship_deck_up"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Up> STREAM_CODEC = StreamCodec.of(
				(buf, p) -> {
					// For example, ship -1 is written as 0, which takes one VarInt byte, and the
					// reader's subtraction restores -1. Every other id is shifted the same way.
					buf.writeVarInt(p.ship() + 1);
					buf.writeFloat(p.x()); buf.writeFloat(p.y()); buf.writeFloat(p.z());
				},
				buf -> new Up(buf.readVarInt() - 1, buf.readFloat(), buf.readFloat(), buf.readFloat()));
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}

	/** Même chose pour l'entité joueur {@code player}. */
	public record Down(int player, int ship, float x, float y, float z) implements CustomPacketPayload {
		public static final Type<Down> TYPE = new Type<>(
				ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ship_deck_down"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Down> STREAM_CODEC = StreamCodec.of(
				(buf, p) -> {
					// The player id is written unshifted and before the ship id, and it is read
					// back first.
					buf.writeVarInt(p.player());
					buf.writeVarInt(p.ship() + 1);
					buf.writeFloat(p.x()); buf.writeFloat(p.y()); buf.writeFloat(p.z());
				},
				buf -> new Down(buf.readVarInt(), buf.readVarInt() - 1,
						buf.readFloat(), buf.readFloat(), buf.readFloat()));
		@Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
	}
}
