/*
 * Carries a social request made of an action string, a target UUID and a name. The string
 * constants name the friend, team and refresh actions. of builds a packet with no target, using
 * NOBODY and an empty name, while on fills all three fields. encode writes action, UUID and name
 * in that order, and decode reads them back the same way, so all three fields always go on the
 * wire even when unused.
 */
package com.dornetor.mod.network;

import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Действие с друзьями или командой.
 */
public record SocialActionPacket(String action, UUID target, String name) implements CustomPacketPayload {

    /** Друзья */
    public static final String FRIEND_ADD    = "friend_add";
    /**
     * These strings travel verbatim with writeUtf, so sender and receiver must compare against the
     * same constants.
     */
    public static final String FRIEND_ACCEPT = "friend_accept";
    public static final String FRIEND_DECLINE= "friend_decline";
    public static final String FRIEND_REMOVE = "friend_remove";
    /** Команда */
    public static final String TEAM_CREATE   = "team_create";
    public static final String TEAM_INVITE   = "team_invite";
    public static final String TEAM_KICK     = "team_kick";
    public static final String TEAM_LEAVE    = "team_leave";
    public static final String TEAM_ACCEPT   = "team_accept";
    public static final String TEAM_DECLINE  = "team_decline";
    /** Просто перезагрузить состояние */
    public static final String REFRESH       = "refresh";

    /**
     * NOBODY fills target for actions that have no player, because writeUUID needs a real UUID
     * object and cannot write null.
     */
    public static final UUID NOBODY = new UUID(0L, 0L);

    /** Действие без цели: target = NOBODY, name пустое. */
    public static SocialActionPacket of(String action) {
        return new SocialActionPacket(action, NOBODY, "");
    }

    /**
     * on performs no checks; target and name must be non-null because encode writes both
     * unconditionally.
     */
    public static SocialActionPacket on(String action, UUID target, String name) {
        return new SocialActionPacket(action, target, name);
    }

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "social_action");
    public static final Type<SocialActionPacket> TYPE = new Type<>(ID);

    public static void encode(RegistryFriendlyByteBuf buf, SocialActionPacket p) {
        buf.writeUtf(p.action());
        buf.writeUUID(p.target());
        buf.writeUtf(p.name());
    }

    public static SocialActionPacket decode(RegistryFriendlyByteBuf buf) {
        // Arguments are read left to right, matching encode: action, then target, then name.
        return new SocialActionPacket(buf.readUtf(), buf.readUUID(), buf.readUtf());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, SocialActionPacket> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> encode(buf, p),
                    (buf) -> decode(buf));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
