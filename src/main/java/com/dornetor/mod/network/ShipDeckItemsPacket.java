/*
 * Sends the item stacks lying on one ship's deck together with their float positions. The writer
 * sends the ship id, a count, and then the position and stack of each item. The reader rebuilds
 * the list in that same order.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/** Item stacks with their positions on a ship's deck (at most 256 are read). */
public record ShipDeckItemsPacket(int ship, List<Item> items) implements CustomPacketPayload {

	public static final Type<ShipDeckItemsPacket> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ship_deck_items"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ShipDeckItemsPacket> STREAM_CODEC = StreamCodec.of(
			(buf, p) -> {
				buf.writeVarInt(p.ship());
				buf.writeVarInt(p.items().size());
				for (Item i : p.items()) {
					buf.writeFloat(i.x()); buf.writeFloat(i.y()); buf.writeFloat(i.z());
					// The optional stack codec lets empty stacks travel as well.
					ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, i.stack());
				}
			},
			buf -> {
				int ship = buf.readVarInt();
				int n = Math.min(buf.readVarInt(), 256);
				List<Item> items = new ArrayList<>(n);
				for (int k = 0; k < n; k++) {
					// Arguments are evaluated left to right, so x, y and z are read before the
					// stack, matching the write order.
					items.add(new Item(buf.readFloat(), buf.readFloat(), buf.readFloat(),
							ItemStack.OPTIONAL_STREAM_CODEC.decode(buf)));
				}
				return new ShipDeckItemsPacket(ship, items);
			});

	public record Item(float x, float y, float z, ItemStack stack) {}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
