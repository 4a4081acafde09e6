// Stand-in for NeoForge (net.neoforged.neoforge.network.registration.PayloadRegistrar): holds only what this mod calls.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** Declares payloads of one mod: type, codec and the handler of the side that receives them. */
public class PayloadRegistrar {
    private final String modId;
    private final boolean optional;

    public PayloadRegistrar(String modId) {
        this(modId, false);
    }

    private PayloadRegistrar(String modId, boolean optional) {
        this.modId = modId;
        this.optional = optional;
    }

    public String modId() {
        return modId;
    }

    public boolean isOptional() {
        return optional;
    }

    /** Payloads declared through the returned registrar are not required on the other side. */
    public PayloadRegistrar optional() {
        return new PayloadRegistrar(modId, true);
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, true);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        NetworkRegistry.register(type, codec, handler, false);
        return this;
    }
}
