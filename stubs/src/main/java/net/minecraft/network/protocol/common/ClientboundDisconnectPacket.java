// Stand-in for Minecraft (net.minecraft.network.protocol.common.ClientboundDisconnectPacket): what the start needs.
package net.minecraft.network.protocol.common;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;

/** The server closes the connection: the client leaves its world and shows the reason. */
public record ClientboundDisconnectPacket(Component reason) implements Packet<ClientGamePacketListener> {
}
