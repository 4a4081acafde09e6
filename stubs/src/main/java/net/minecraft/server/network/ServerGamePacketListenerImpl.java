// Stand-in for Minecraft (net.minecraft.server.network.ServerGamePacketListenerImpl): holds only what this mod calls.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.ServerChatEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/**
 * A player's connection seen from the server. Everything sent is kept in order (what the player's
 * client receives); payloads are also delivered to this process's client when it plays this player.
 */
public class ServerGamePacketListenerImpl {
    /** Told of everything sent to any player (the start prints it); null: nobody watches. */
    public static volatile BiConsumer<ServerPlayer, Object> watcher;

    /** The player this connection plays (a new one after a respawn). */
    public ServerPlayer player;
    private final List<Object> sent = new ArrayList<>();
    private Component disconnectReason;

    public ServerGamePacketListenerImpl(ServerPlayer player) {
        this.player = player;
    }

    public void send(Packet<?> packet) {
        record(packet);
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket remove && client() != null) {
            client().connection.handleRemoveEntities(remove);
        }
        if (packet instanceof net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket carried && client() != null) {
            client().getInventory().selected = carried.slot();
        }
    }

    /** This process's client when it plays this connection's player, else null. */
    public net.minecraft.client.player.LocalPlayer client() {
        return NetworkRegistry.clientOf(player) instanceof net.minecraft.client.player.LocalPlayer local ? local : null;
    }

    // ---- what the client sends (the packets this connection reads)

    public boolean reads(Packet<?> packet) {
        return packet instanceof ServerboundSetCarriedItemPacket || packet instanceof ServerboundMoveVehiclePacket;
    }

    public void handle(Packet<?> packet) {
        if (packet instanceof ServerboundSetCarriedItemPacket carried) handleSetCarriedItem(carried);
        else if (packet instanceof ServerboundMoveVehiclePacket move) handleMoveVehicle(move);
    }

    /** The player holds another hotbar slot; a slot out of the hotbar is ignored. */
    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.getSlot() < 0 || packet.getSlot() >= 9) return;
        if (player.getInventory().selected != packet.getSlot() && player.isUsingItem()) player.stopUsingItem();
        player.getInventory().selected = packet.getSlot();
    }

    /** The vehicle the player drives moved on its client: it stands there on the server too, its riders with it. */
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        net.minecraft.world.entity.Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.getControllingPassenger() != player) return;
        if (!Double.isFinite(packet.x()) || !Double.isFinite(packet.y()) || !Double.isFinite(packet.z())) return;
        vehicle.absMoveTo(packet.x(), packet.y(), packet.z(), packet.yRot(), packet.xRot());
        for (net.minecraft.world.entity.Entity rider : vehicle.getPassengers()) vehicle.positionRider(rider);
    }

    public void send(CustomPacketPayload payload) {
        record(payload);
        NetworkRegistry.deliverToClient(player, payload);
    }

    private void record(Object what) {
        synchronized (sent) {
            sent.add(what);
        }
        BiConsumer<ServerPlayer, Object> w = watcher;
        if (w != null) w.accept(player, what);
    }

    /** Everything sent to this player so far, oldest first. */
    public List<Object> sent() {
        synchronized (sent) {
            return List.copyOf(sent);
        }
    }

    /** Closes the connection with that reason: the client is told (the disconnect packet), then the player leaves the server. */
    public void disconnect(Component reason) {
        if (disconnectReason != null) return;
        ClientboundDisconnectPacket packet = new ClientboundDisconnectPacket(reason);
        send(packet);
        // This process's client, when it plays this player, reads the packet on its own thread.
        if (NetworkRegistry.clientOf(player) instanceof net.minecraft.client.player.LocalPlayer local) {
            net.minecraft.client.Minecraft.getInstance().execute(() -> local.connection.handleDisconnect(packet));
        }
        onDisconnect(new DisconnectionDetails(reason));
    }

    /** The connection closed (from either side): the player leaves the server. */
    public void onDisconnect(DisconnectionDetails details) {
        if (disconnectReason != null) return;
        disconnectReason = details.reason();
        if (player.getServer() != null && player.getServer().getPlayerList().getPlayer(player.getUUID()) == player) {
            player.getServer().getPlayerList().remove(player);
        }
    }

    public Component getDisconnectReason() {
        return disconnectReason;
    }

    /** A chat line typed by the player: ServerChatEvent, then (unless cancelled) "<name> text" to everyone. */
    public void handleChat(String text) {
        ServerChatEvent event = new ServerChatEvent(player, text,
                Component.literal("<" + player.getGameProfile().getName() + "> " + text));
        NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled() && player.getServer() != null) {
            player.getServer().getPlayerList().broadcastSystemMessage(event.getMessage(), false);
        }
    }

    /** A command typed by the player (with or without its "/"), run as the player. */
    public void handleChatCommand(String command) {
        player.getServer().getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        player.moveTo(x, y, z, yRot, xRot);
        // The client is told where its player now stands (the position packet) and puts it there.
        player.placeClientPlayer();
    }
}
