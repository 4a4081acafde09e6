package com.dornetor.mod.client.net;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * Envoi client → serveur avec vérification que la voie du packet est bien enregistrée sur la connexion courante.
 * Retourne {@code false} quand il n'y a pas de connexion ou que la voie manque, sans rien envoyer.
 */
public final class ClientSend {
    private ClientSend() {
    }

    /**
     * Checking the channel first avoids sending a payload the server side of this connection did
     * not register, such as on a server without the mod.
     */
    public static boolean toServer(CustomPacketPayload payload) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.getConnection() == null) {
            return false;
        }
        // The connection is fetched again here; it was non-null at the previous check.
        if (!NetworkRegistry.hasChannel(mc.getConnection(), payload.type().id())) {
            return false;
        }
        PacketDistributor.sendToServer(payload);
        return true;
    }
}
