/*
 * Carries each online party member's identity, health, mana, class and position as a custom
 * payload. encode writes a VarInt count, then eleven fields per member; decode reads them back in
 * the same order, and STREAM_CODEC joins the two. OverlayBridgeServer.broadcastPartyStats reuses
 * Member but forwards neither position nor yaw.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Stats des membres du groupe en ligne (party frames, carte, minimap). */
public record PartyStatsPacket(List<Member> members) implements CustomPacketPayload {

    public record Member(UUID uuid, String username, float health, float maxHealth, double mana,
                         double maxMana, String classId, double x, double y, double z, float yaw) {}

    /**
     * Exposed beside TYPE, which wraps this same id.
     */
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "party_stats_sync");
    public static final Type<PartyStatsPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, PartyStatsPacket p) {
        buf.writeVarInt(p.members().size());
        for (Member m : p.members()) {
            // writeUUID sends the two 64-bit halves, 16 bytes per member.
            buf.writeUUID(m.uuid());
            buf.writeUtf(m.username());
            buf.writeFloat(m.health());
            buf.writeFloat(m.maxHealth());
            buf.writeDouble(m.mana());
            buf.writeDouble(m.maxMana());
            buf.writeUtf(m.classId());
            // Position goes as doubles for full world precision, while health, max health and yaw
            // fit in floats; decode must read each field with the same width.
            buf.writeDouble(m.x());
            buf.writeDouble(m.y());
            buf.writeDouble(m.z());
            buf.writeFloat(m.yaw());
        }
    }

    public static PartyStatsPacket decode(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<Member> list = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            // Arguments are evaluated left to right, matching encode's write order field for
            // field.
            list.add(new Member(buf.readUUID(), buf.readUtf(), buf.readFloat(), buf.readFloat(),
                    buf.readDouble(), buf.readDouble(), buf.readUtf(),
                    buf.readDouble(), buf.readDouble(), buf.readDouble(), buf.readFloat()));
        }
        return new PartyStatsPacket(list);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, PartyStatsPacket> STREAM_CODEC =
            StreamCodec.of(PartyStatsPacket::encode, PartyStatsPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
