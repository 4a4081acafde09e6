/*
 * Serializes a social snapshot into one payload and reads it back: four entry lists, a team id and
 * name, and an invite sender string. encode and decode walk the fields in the same fixed order,
 * and writeList and readList handle each list as a VarInt count followed by its entries.
 * Reordering a field on only one side breaks decoding of everything after it. STREAM_CODEC routes
 * both directions through these two methods.
 */
package com.dornetor.mod.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Снимок соцсети: друзья, заявки, команда с участниками, приглашение и кандидаты.
 */
public record SocialSyncPacket(
        List<Entry> friends,
        List<Entry> requests,
        int teamId,                  // 0 = нет команды
        String teamName,
        List<Entry> members,
        String inviteFrom,
        List<Entry> candidates) implements CustomPacketPayload {

    /** role "owner" означает владельца команды. */
    public record Entry(UUID uuid, String name, boolean online, String role) {
        /**
         * The literal is on the left, so a null role gives false instead of throwing. The match is
         * case-sensitive, so "Owner" does not count.
         */
        public boolean isOwner() {
            return "owner".equals(role);
        }
    }

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "social_sync");
    public static final Type<SocialSyncPacket> TYPE = new Type<>(ID);

    /**
     * Any non-positive id means no team: 0 and -1 both give false, while 1 gives true.
     */
    public boolean hasTeam() {
        return teamId > 0;
    }

    /**
     * Strings go out with no null fallback, so teamName, inviteFrom and every entry's name and
     * role must be non-null before encoding.
     */
    public static void encode(RegistryFriendlyByteBuf buf, SocialSyncPacket p) {
        writeList(buf, p.friends());
        writeList(buf, p.requests());
        buf.writeVarInt(p.teamId());
        buf.writeUtf(p.teamName());
        writeList(buf, p.members());
        buf.writeUtf(p.inviteFrom());
        writeList(buf, p.candidates());
    }

    public static SocialSyncPacket decode(RegistryFriendlyByteBuf buf) {
        List<Entry> friends = readList(buf);
        List<Entry> requests = readList(buf);
        int teamId = buf.readVarInt();
        String teamName = buf.readUtf();
        List<Entry> members = readList(buf);
        String inviteFrom = buf.readUtf();
        List<Entry> candidates = readList(buf);
        return new SocialSyncPacket(friends, requests, teamId, teamName, members, inviteFrom, candidates);
    }

    /**
     * Each entry costs 16 bytes of UUID, its name, one boolean byte and its role. A two-entry list
     * is the one-byte count 2 followed by those four fields twice.
     */
    private static void writeList(RegistryFriendlyByteBuf buf, List<Entry> list) {
        buf.writeVarInt(list.size());
        for (Entry e : list) {
            buf.writeUUID(e.uuid());
            buf.writeUtf(e.name());
            buf.writeBoolean(e.online());
            buf.writeUtf(e.role());
        }
    }

    private static List<Entry> readList(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<Entry> out = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            out.add(new Entry(buf.readUUID(), buf.readUtf(), buf.readBoolean(), buf.readUtf()));
        }
        return out;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SocialSyncPacket> STREAM_CODEC =
            StreamCodec.of((buf, p) -> encode(buf, p), SocialSyncPacket::decode);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
