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
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.network.protocol.game.ClientboundRemoveEntitiesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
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

    /** A packet to the server: those the server's connection reads go to it (on the server's thread), others to the link. */
    public void send(Packet<?> packet) {
        net.minecraft.server.level.ServerPlayer player = NetworkRegistry.localPlayer;
        if (player != null && player.getServer() != null && player.connection.reads(packet)) {
            player.getServer().execute(() -> NetworkRegistry.localPlayer.connection.handle(packet));
        } else {
            server.send(packet);
        }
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

    // ---- the world and the client's player, as the server tells them (the game's packets, applied here)

    private static Minecraft mc() {
        return Minecraft.getInstance();
    }

    /** The login: the client's player takes its id on the server, its level, game mode and rights. */
    public void handleLogin(int playerId, ResourceKey<Level> dimension, GameType mode, int permissionLevel) {
        LocalPlayer player = mc().player;
        if (player == null) return;
        player.setId(playerId);
        if (mc().level == null || mc().level.dimension() != dimension) handleRespawn(dimension);
        handleGameMode(mode);
        player.setPermissionLevel(permissionLevel);
    }

    /** The player now plays in another level: the client leaves its world for a new one of that dimension. */
    public void handleRespawn(ResourceKey<Level> dimension) {
        LocalPlayer player = mc().player;
        if (player == null) return;
        player.stopRiding();
        ClientLevel level = new ClientLevel(this, dimension);
        player.clientLevel = level;
        level.addEntity(player);
        mc().level = level;
    }

    /** Where the server has the player (at login, after a teleport or a level change). */
    public void handleMovePlayer(double x, double y, double z, float yRot, float xRot) {
        LocalPlayer player = mc().player;
        if (player == null) return;
        player.moveTo(x, y, z, yRot, xRot);
        player.setDeltaMovement(Vec3.ZERO);
    }

    /** The op level the server gives the player (the game sends it as an entity event). */
    public void handlePermissionLevel(int level) {
        if (mc().player != null) mc().player.setPermissionLevel(level);
    }

    /** The game mode changed (the game's change-game-mode event). */
    public void handleGameMode(GameType mode) {
        if (mc().player != null) mc().player.setGameMode(mode);
        if (mc().gameMode != null) mc().gameMode.setLocalMode(mode);
    }

    public void handleSetHealth(float health, int food, float saturation) {
        LocalPlayer player = mc().player;
        if (player == null) return;
        player.setHealth(health);
        player.getFoodData().setFoodLevel(food);
        player.getFoodData().setSaturation(saturation);
    }

    /** The player's experience (the game's set-experience packet). */
    public void handleSetExperience(float progress, int total, int level) {
        LocalPlayer player = mc().player;
        if (player == null) return;
        player.experienceProgress = progress;
        player.totalExperience = total;
        player.experienceLevel = level;
    }

    public void handleUpdateMobEffect(int entityId, MobEffectInstance effect) {
        if (entity(entityId) instanceof LivingEntity living) living.forceAddEffect(effect, null);
    }

    public void handleRemoveMobEffect(int entityId, Holder<MobEffect> effect) {
        if (entity(entityId) instanceof LivingEntity living) living.removeEffectNoUpdate(effect);
    }

    private static Entity entity(int id) {
        return mc().level == null ? null : mc().level.getEntity(id);
    }

    /** An entity the player now sees: made on the client from its type (a player from its tab list entry). */
    public void handleAddEntity(EntityType<?> type, int id, UUID uuid, double x, double y, double z, float yRot, float xRot,
                                float yHeadRot, Vec3 motion, net.minecraft.network.RegistryFriendlyByteBuf spawnData) {
        ClientLevel level = mc().level;
        if (level == null) return;
        Entity e;
        if (type == EntityType.PLAYER) {
            PlayerInfo info = getPlayerInfo(uuid);
            e = info == null ? null : new RemotePlayer(level, info.getProfile());
        } else {
            e = type.create(level);
        }
        if (e == null) return;
        e.setId(id);
        e.setUUID(uuid);
        e.moveTo(x, y, z, yRot, xRot);
        e.setYHeadRot(yHeadRot);
        e.setDeltaMovement(motion);
        if (spawnData != null && e instanceof net.neoforged.neoforge.entity.IEntityWithComplexSpawn complex) complex.readSpawnData(spawnData);
        level.addEntity(e);
    }

    public void handleSetEntityData(int id, Map<Integer, Object> values) {
        Entity e = entity(id);
        if (e != null) e.getEntityData().assignValues(values);
    }

    /** A tracked entity moved: the client follows, unless it drives that entity itself. */
    public void handleTeleportEntity(int id, double x, double y, double z, float yRot, float xRot, float yHeadRot, boolean onGround) {
        Entity e = entity(id);
        if (e == null || e.isControlledByLocalInstance()) return;
        e.lerpTo(x, y, z, yRot, xRot, 3);
        e.lerpHeadTo(yHeadRot, 3);
        e.setOnGround(onGround);
    }

    public void handleSetEntityMotion(int id, Vec3 motion) {
        Entity e = entity(id);
        if (e != null) e.setDeltaMovement(motion);
    }

    /** Who rides the entity now: those no longer listed get off, the listed ones get on. */
    public void handleSetPassengers(int vehicleId, int[] passengerIds) {
        Entity vehicle = entity(vehicleId);
        if (vehicle == null) return;
        java.util.List<Entity> now = new java.util.ArrayList<>();
        for (int id : passengerIds) {
            Entity p = entity(id);
            if (p != null) now.add(p);
        }
        for (Entity p : vehicle.getPassengers()) if (!now.contains(p)) p.stopRiding();
        for (Entity p : now) if (p.getVehicle() != vehicle) p.startRiding(vehicle, true);
    }

    public void handleRemoveEntities(ClientboundRemoveEntitiesPacket packet) {
        if (mc().level == null) return;
        for (int id : packet.getEntityIds()) {
            Entity e = entity(id);
            if (e == null || e == mc().player) continue;
            e.ejectPassengers();
            e.stopRiding();
            mc().level.removeEntity(id, Entity.RemovalReason.DISCARDED);
        }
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
