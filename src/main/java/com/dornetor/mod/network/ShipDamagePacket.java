/*
 * Sends a ship's damage state: three position-to-value maps, a broken-positions array, a water
 * amount and a sinking flag. Before sending, pack flattens each map into a long array of position
 * and value pairs, and unpack rebuilds the maps on the receiving side. write and read frame each
 * array with a VarInt length.
 */
package com.dornetor.mod.network;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Damage state of a ship; position maps are flattened via {@link #pack}/{@link #unpack}. */
public record ShipDamagePacket(int ship, long[] breaches, long[] cracks, long[] fires,
							   float water, boolean sinking, long[] broken) implements CustomPacketPayload {

	public static final Type<ShipDamagePacket> TYPE = new Type<>(
			ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ship_damage"));

	public static final StreamCodec<RegistryFriendlyByteBuf, ShipDamagePacket> STREAM_CODEC = StreamCodec.of(
			(buf, p) -> {
				buf.writeVarInt(p.ship());
				write(buf, p.breaches());
				write(buf, p.cracks());
				write(buf, p.fires());
				buf.writeFloat(p.water());
				buf.writeBoolean(p.sinking());
				write(buf, p.broken());
			},
			buf -> new ShipDamagePacket(buf.readVarInt(), read(buf), read(buf), read(buf),
					buf.readFloat(), buf.readBoolean(), read(buf)));

	public static long[] pack(Map<BlockPos, Integer> m) {
		// Two longs per entry, the packed BlockPos followed by the value: one entry at position P
		// with value 3 gives {P.asLong(), 3}.
		long[] a = new long[m.size() * 2];
		int i = 0;
		for (var e : m.entrySet()) { a[i++] = e.getKey().asLong(); a[i++] = e.getValue(); }
		return a;
	}

	public static void unpack(long[] a, Map<BlockPos, Integer> m) {
		m.clear();
		// The target map is cleared first, so it ends up holding only this packet's entries. An
		// unpaired trailing element is ignored, and each value is cast back to int.
		for (int i = 0; i + 1 < a.length; i += 2) m.put(BlockPos.of(a[i]), (int) a[i + 1]);
	}

	private static void write(RegistryFriendlyByteBuf buf, long[] a) {
		int n = Math.min(a.length, 4096);
		buf.writeVarInt(n);
		for (int i = 0; i < n; i++) buf.writeLong(a[i]);
	}

	private static long[] read(RegistryFriendlyByteBuf buf) {
		// At most 4096 longs, which is 2048 packed pairs, are read per array.
		int n = Math.min(buf.readVarInt(), 4096);
		long[] a = new long[n];
		for (int i = 0; i < n; i++) a[i] = buf.readLong();
		return a;
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return TYPE;
	}
}
