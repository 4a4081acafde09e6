// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundOpenScreenPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.MenuType;

/** Tells the client to open the screen of a menu; extraData holds what the server wrote for it (or null). */
public class ClientboundOpenScreenPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int containerId;
    private final MenuType<?> type;
    private final Component title;
    private final RegistryFriendlyByteBuf extraData;

    public ClientboundOpenScreenPacket(int containerId, MenuType<?> type, Component title, RegistryFriendlyByteBuf extraData) {
        this.containerId = containerId;
        this.type = type;
        this.title = title;
        this.extraData = extraData;
    }

    public int getContainerId() {
        return containerId;
    }

    public MenuType<?> getType() {
        return type;
    }

    public Component getTitle() {
        return title;
    }

    public RegistryFriendlyByteBuf getExtraData() {
        return extraData;
    }

    @Override
    public String toString() {
        return "open screen: " + title.getString();
    }
}
