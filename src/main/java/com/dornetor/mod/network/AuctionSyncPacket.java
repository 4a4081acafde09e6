/*
 * Sends the whole auction listing as one list of entries. Each entry carries the seller identity,
 * item id, amount, an optional display name, the price and the full item stack. encode and decode
 * walk the same per-entry field order, after a leading VarInt entry count. A change to one method
 * must be mirrored in the other, or every later field is misread.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Snapshot complet des encheres.
 *
 * Chaque entree embarque l'{@link ItemStack} complet du lot ({@code OPTIONAL_STREAM_CODEC}),
 * enchantements/composants inclus.
 */
public record AuctionSyncPacket(List<Entry> listings) implements CustomPacketPayload {

    public static final ResourceLocation ID =
        ResourceLocation.fromNamespaceAndPath("foxdeathmod", "auction_sync");
    public static final Type<AuctionSyncPacket> TYPE = new Type<>(ID);

    /** Une enchere prete a afficher. {@code stack} = lot complet (components). */
    public record Entry(int id, String sellerUuid, String sellerName,
                        String itemId, int amount, String displayName,
                        long price, ItemStack stack) {
        /** Entree sans stack ({@link ItemStack#EMPTY}). */
        public Entry(int id, String sellerUuid, String sellerName,
                     String itemId, int amount, String displayName, long price) {
            // Listings built without a stack carry ItemStack.EMPTY, which the optional stack codec
            // accepts.
            this(id, sellerUuid, sellerName, itemId, amount, displayName, price, ItemStack.EMPTY);
        }
    }

    public static void encode(RegistryFriendlyByteBuf buf, AuctionSyncPacket p) {
        // The entry count comes first, so decode can presize its list and knows when to stop.
        buf.writeVarInt(p.listings.size());
        for (Entry e : p.listings) {
            buf.writeVarInt(e.id());
            buf.writeUtf(e.sellerUuid());
            buf.writeUtf(e.sellerName());
            buf.writeUtf(e.itemId());
            buf.writeVarInt(e.amount());
            // displayName is the only string with a presence flag, and decode restores null when
            // the flag is false. sellerUuid, sellerName and itemId have no null marker.
            buf.writeBoolean(e.displayName() != null);
            if (e.displayName() != null) buf.writeUtf(e.displayName());
            // The price is a VarLong, so small prices take few bytes while any long value still
            // fits.
            buf.writeVarLong(e.price());
            // A null stack is sent as EMPTY, so decoded entries always hold a non-null stack.
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf,
                e.stack() == null ? ItemStack.EMPTY : e.stack());
        }
    }

    public static AuctionSyncPacket decode(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<Entry> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            int id = buf.readVarInt();
            String sellerUuid = buf.readUtf();
            String sellerName = buf.readUtf();
            String itemId = buf.readUtf();
            int amount = buf.readVarInt();
            String displayName = buf.readBoolean() ? buf.readUtf() : null;
            long price = buf.readVarLong();
            // Decoding through the registry-aware buffer lets item components and enchantments
            // resolve against the receiver's registries.
            ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            list.add(new Entry(id, sellerUuid, sellerName, itemId, amount, displayName, price, stack));
        }
        return new AuctionSyncPacket(list);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, AuctionSyncPacket> STREAM_CODEC =
        StreamCodec.of(AuctionSyncPacket::encode, AuctionSyncPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
