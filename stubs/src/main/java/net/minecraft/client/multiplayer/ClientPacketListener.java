// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientPacketListener): holds only what this mod calls.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DisconnectedScreen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundDisconnectPacket;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.ClientChatEvent;
import net.neoforged.neoforge.client.event.ClientChatReceivedEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public class ClientPacketListener {
    /**
     * What the client sends to the server it plays on. Client and integrated server share one process,
     * so the start links each call to the server side directly.
     */
    public interface ServerLink {
        void sendCommand(String command);

        void sendChat(String message);

        void clickContainer(int containerId, int slotId, int button, ClickType clickType);

        void clickMenuButton(int containerId, int buttonId);

        void closeContainer(int containerId);

        void attack(int entityId);

        void destroyBlock(BlockPos pos);

        void setCreativeSlot(int slot, ItemStack stack);

        void send(Packet<?> packet);

        /** A right-click on a block at the hit point (the game's use-item-on packet). */
        void useItemOn(net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit);

        /** A right-click with the held item (the game's use-item packet). */
        void useItem(net.minecraft.world.InteractionHand hand);

        /** A right-click on an entity, at that point of it or (null) plainly (the game's interact packet). */
        void interact(int entityId, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.Vec3 at);

        /** The player pressed or let go of the sneak key (the game's player-command packet). */
        void shiftKeyDown(boolean down);
    }

    private final ServerLink server;
    private final GameProfile localGameProfile;
    private final Map<UUID, PlayerInfo> playerInfos = new LinkedHashMap<>();
    private FeatureFlagSet enabledFeatures = FeatureFlagSet.of();

    public ClientPacketListener(ServerLink server, GameProfile localGameProfile) {
        this.server = server;
        this.localGameProfile = localGameProfile;
    }

    public GameProfile getLocalGameProfile() {
        return localGameProfile;
    }

    public ServerLink server() {
        return server;
    }

    public void send(Packet<?> packet) {
        server.send(packet);
    }

    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    public void sendCommand(String command) {
        server.sendCommand(command);
    }

    /** Sends a chat line, as ClientChatEvent listeners leave it (an emptied line is not sent). */
    public void sendChat(String message) {
        ClientChatEvent event = NeoForge.EVENT_BUS.post(new ClientChatEvent(message));
        if (!event.isCanceled() && !event.getMessage().isEmpty()) {
            server.sendChat(event.getMessage());
        }
    }

    /** A system message from the server: shown in the chat box or the action bar unless a listener cancels it. */
    public void handleSystemChat(Component message, boolean overlay) {
        ClientChatReceivedEvent.System event = NeoForge.EVENT_BUS.post(new ClientChatReceivedEvent.System(message, overlay));
        if (event.isCanceled()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (overlay) {
            mc.gui.setOverlayMessage(event.getMessage(), false);
        } else {
            mc.gui.getChat().addMessage(event.getMessage());
        }
    }

    /** A player entered the tab list. */
    public void addPlayerInfo(PlayerInfo info) {
        playerInfos.put(info.getProfile().getId(), info);
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfos.get(id);
    }

    /** The server closed the connection: the client leaves its world and shows why (the disconnect screen). */
    public void handleDisconnect(ClientboundDisconnectPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        mc.disconnect();
        mc.setScreen(new DisconnectedScreen(new JoinMultiplayerScreen(new TitleScreen()),
                Component.translatable("disconnect.lost"), new DisconnectionDetails(packet.reason())));
    }

    /** The client closes its connection: the server sees it closed and its player leaves. */
    public void close(Component reason) {
        var player = NetworkRegistry.localPlayer;
        if (player != null && player.getServer() != null) {
            player.getServer().execute(() -> player.connection.onDisconnect(new DisconnectionDetails(reason)));
        }
    }
}
