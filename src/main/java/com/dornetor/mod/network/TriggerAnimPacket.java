/*
 * Names an animation to start on an entity. It sends the entity's numeric id as a VarInt, then the
 * controller name, then the animation name.
 */
package com.dornetor.mod.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Запуск анимации на entity по его id: имя контроллера и имя анимации.
 */
public record TriggerAnimPacket(int entityId, String controllerName, String animName)
        implements CustomPacketPayload {

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "trigger_anim");
    public static final Type<TriggerAnimPacket> TYPE = new Type<>(ID);

    /**
     * decode reads in this exact order. Swapping controllerName and animName on one side would
     * silently swap them on the other, since both are plain strings.
     */
    public static void encode(RegistryFriendlyByteBuf buf, TriggerAnimPacket p) {
        buf.writeVarInt(p.entityId());
        buf.writeUtf(p.controllerName());
        buf.writeUtf(p.animName());
    }

    public static TriggerAnimPacket decode(RegistryFriendlyByteBuf buf) {
        return new TriggerAnimPacket(buf.readVarInt(), buf.readUtf(), buf.readUtf());
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, TriggerAnimPacket> STREAM_CODEC =
            StreamCodec.of(TriggerAnimPacket::encode, TriggerAnimPacket::decode);

    /**
     * TYPE carries the identifier used to route this payload to its codec.
     */
    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
