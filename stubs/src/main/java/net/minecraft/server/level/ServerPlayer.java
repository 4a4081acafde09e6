// Stand-in for Minecraft (net.minecraft.server.level.ServerPlayer): holds only what this mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import java.util.function.Consumer;
import java.util.function.Supplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** A player on the server; what it is sent goes through its connection (see ServerGamePacketListenerImpl). */
public class ServerPlayer extends net.minecraft.world.entity.player.Player implements CommandSource {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private ServerStatsCounter stats = new ServerStatsCounter();
    private int containerCounter;
    private boolean disconnected;
    private boolean changingDimension;
    private Component tabListDisplayName;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        // A new player stands on the spawn block, as the game places it.
        moveTo(Vec3.atBottomCenterOf(level.getSharedSpawnPos()));
        setOnGround(true);
        setUUID(profile.getId());
        this.server = server;
        this.gameMode = new ServerPlayerGameMode(this);
        this.connection = new ServerGamePacketListenerImpl(this);
        initMenu(inventoryMenu);
    }

    /** What a player's saved data adds: the dimension it stands in. */
    @Override
    public void addAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Dimension", level().dimension().location().toString());
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public int getPermissionLevel() {
        return server.getProfilePermissions(getGameProfile());
    }

    // ---- what the player is shown

    @Override
    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    /** overlay: above the hotbar instead of in the chat. */
    public void sendSystemMessage(Component message, boolean overlay) {
        connection.send(new ClientboundSystemChatPacket(message, overlay));
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        sendSystemMessage(message, actionBar);
    }

    /** Asks listeners for the name shown in the player list, and keeps it. */
    public void refreshTabListName() {
        PlayerEvent.TabListNameFormat event = new PlayerEvent.TabListNameFormat(this);
        NeoForge.EVENT_BUS.post(event);
        tabListDisplayName = event.getDisplayName();
    }

    public Component getTabListDisplayName() {
        return tabListDisplayName;
    }

    // ---- menus

    public OptionalInt openMenu(MenuProvider provider) {
        return openMenu(provider, (Consumer<RegistryFriendlyByteBuf>) null);
    }

    /** Opens the provider's menu; extraData writes what the client needs to build its side of it. */
    public OptionalInt openMenu(MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        RegistryFriendlyByteBuf buf = null;
        if (extraData != null) {
            buf = new RegistryFriendlyByteBuf(server.registryAccess());
            extraData.accept(buf);
        }
        containerMenu = menu;
        connection.send(new ClientboundOpenScreenPacket(menu.containerId, menu.getType(), provider.getDisplayName(), buf));
        initMenu(menu);
        return OptionalInt.of(containerCounter);
    }

    /** The menu's contents go to the client now, then what changes (its level ticks broadcastChanges). */
    public void initMenu(AbstractContainerMenu menu) {
        menu.setSynchronizer(new ClientMenuCopy());
    }

    /**
     * Copies a menu's slots, cursor and data slots to the menu of the same id that this process's
     * client has open, when this player is the one it plays (client and server share one JVM).
     */
    private final class ClientMenuCopy implements net.minecraft.world.inventory.ContainerSynchronizer {
        private AbstractContainerMenu clientMenu(AbstractContainerMenu menu) {
            net.minecraft.world.entity.player.Player local = NetworkRegistry.clientOf(ServerPlayer.this);
            if (local == null) return null;
            // The inventory menu (id 0) is the client player's own, whatever else it has open.
            AbstractContainerMenu open = menu.containerId == 0 ? local.inventoryMenu : local.containerMenu;
            return open != null && open.containerId == menu.containerId ? open : null;
        }

        @Override
        public void sendInitialData(AbstractContainerMenu menu, java.util.List<net.minecraft.world.item.ItemStack> items,
                                    net.minecraft.world.item.ItemStack carried, int[] data) {
            AbstractContainerMenu open = clientMenu(menu);
            if (open == null) return;
            for (int i = 0; i < items.size() && i < open.slots.size(); i++) open.setItem(i, menu.getStateId(), items.get(i).copy());
            open.setCarried(carried.copy());
            for (int i = 0; i < data.length; i++) open.setData(i, data[i]);
        }

        @Override
        public void sendSlotChange(AbstractContainerMenu menu, int slot, net.minecraft.world.item.ItemStack stack) {
            AbstractContainerMenu open = clientMenu(menu);
            if (open != null && slot < open.slots.size()) open.setItem(slot, menu.getStateId(), stack.copy());
        }

        @Override
        public void sendCarriedChange(AbstractContainerMenu menu, net.minecraft.world.item.ItemStack stack) {
            AbstractContainerMenu open = clientMenu(menu);
            if (open != null) open.setCarried(stack.copy());
        }

        @Override
        public void sendDataChange(AbstractContainerMenu menu, int id, int value) {
            AbstractContainerMenu open = clientMenu(menu);
            if (open != null) open.setData(id, value);
        }
    }

    /** Each tick a menu no longer valid (its block gone or too far) is closed, as the game's server player does. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
    }

    /** Closes the open menu; its client, still showing it, closes the screen (the game's container-close packet). */
    public void closeContainer() {
        var client = localClient();
        if (client != null && containerMenu != inventoryMenu && client.containerMenu.containerId == containerMenu.containerId) {
            client.clientSideCloseContainer();
        }
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    // ---- connection, level changes

    public boolean hasDisconnected() {
        return disconnected;
    }

    /** Marks the player as gone (its connection closed). */
    public void disconnect() {
        disconnected = true;
    }

    public boolean isChangingDimension() {
        return changingDimension;
    }

    /** The player's own move is made by its client first: the client's player stands where it ends. */
    @Override
    public void move(net.minecraft.world.entity.MoverType type, Vec3 delta) {
        super.move(type, delta);
        if (type == net.minecraft.world.entity.MoverType.PLAYER) placeClientPlayer();
    }

    /** This process's client player, when it plays this player; else null. */
    public net.minecraft.client.player.LocalPlayer localClient() {
        return connection == null ? null : connection.client();
    }

    /** Puts this player's client copy where this player stands, as its client is told (the position packet). */
    public void placeClientPlayer() {
        var client = localClient();
        if (client != null) client.connection.handleMovePlayer(getX(), getY(), getZ(), getYRot(), getXRot());
    }

    /** Its client learns the player's id, level, game mode and rights, then where it stands (the login). */
    public void sendLoginToClient() {
        var client = localClient();
        if (client == null) return;
        client.connection.handleLogin(getId(), level().dimension(), getGameMode(), getPermissionLevel());
        sentPermission = getPermissionLevel();
        sentGameMode = getGameMode();
        placeClientPlayer();
    }

    /** Its client follows the player into the level it is now in, and stands where it stands. */
    public void sendLevelToClient() {
        var client = localClient();
        if (client == null) return;
        if (client.level().dimension() != level().dimension()) client.connection.handleRespawn(level().dimension());
        placeClientPlayer();
    }

    private float sentHealth = -1.0F;
    private int sentFood = -1;
    private float sentSaturation = -1.0F;
    private int sentPermission = -1;
    private net.minecraft.world.level.GameType sentGameMode;
    private int sentLevel = -1;
    private int sentTotal = -1;
    private final java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> sentEffects = new java.util.HashMap<>();

    /**
     * Each tick, what changed goes to the player's client as the game's packets carry it: health and
     * food (set-health), the experience (set-experience), the game mode (game event), the op level
     * (entity event), each effect added, changed or removed (mob-effect, remove-effect).
     */
    public void sendChangesToClient() {
        var client = localClient();
        if (client == null) return;
        var food = getFoodData();
        if (getHealth() != sentHealth || food.getFoodLevel() != sentFood || food.getSaturationLevel() != sentSaturation) {
            sentHealth = getHealth();
            sentFood = food.getFoodLevel();
            sentSaturation = food.getSaturationLevel();
            client.connection.handleSetHealth(sentHealth, sentFood, sentSaturation);
        }
        if (experienceLevel != sentLevel || totalExperience != sentTotal) {
            sentLevel = experienceLevel;
            sentTotal = totalExperience;
            client.connection.handleSetExperience(experienceProgress, totalExperience, experienceLevel);
        }
        if (getGameMode() != sentGameMode) {
            sentGameMode = getGameMode();
            client.connection.handleGameMode(sentGameMode);
        }
        if (getPermissionLevel() != sentPermission) {
            sentPermission = getPermissionLevel();
            client.connection.handlePermissionLevel(sentPermission);
        }
        java.util.Map<net.minecraft.world.effect.MobEffect, net.minecraft.world.effect.MobEffectInstance> now = new java.util.HashMap<>();
        for (var effect : getActiveEffects()) now.put(effect.getEffect().value(), effect);
        for (var e : java.util.List.copyOf(sentEffects.entrySet())) {
            if (!now.containsKey(e.getKey())) {
                sentEffects.remove(e.getKey());
                client.connection.handleRemoveMobEffect(client.getId(), e.getValue().getEffect());
            }
        }
        for (var e : now.entrySet()) {
            var sent = sentEffects.get(e.getKey());
            var effect = e.getValue();
            // The client's effects do not count down on their own here: a new effect, or one whose strength or time changed, is sent.
            if (sent == null || sent.getAmplifier() != effect.getAmplifier() || sent.getDuration() != effect.getDuration()) {
                client.connection.handleUpdateMobEffect(client.getId(), new net.minecraft.world.effect.MobEffectInstance(effect));
            }
            sentEffects.put(e.getKey(), new net.minecraft.world.effect.MobEffectInstance(effect));
        }
    }

    /** Moves the player within its level: through its connection, which tells its client. */
    @Override
    public void teleportTo(double x, double y, double z) {
        if (connection == null) super.teleportTo(x, y, z);
        else connection.teleport(x, y, z, getYRot(), getXRot());
    }

    /** Moves the player, into another level when the given one is not its own. */
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = serverLevel();
        if (level != from) {
            changingDimension = true;
            from.removePlayerImmediately(this);
            setLevel(level);
            moveTo(x, y, z, yRot, xRot);
            level.addNewPlayer(this);
            sendLevelToClient();
            changingDimension = false;
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.dimension(), level.dimension()));
        } else {
            connection.teleport(x, y, z, yRot, xRot);
        }
    }

    /** A player is moved itself, never copied as other entities are. */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z,
            java.util.Set<net.minecraft.world.entity.RelativeMovement> relative, float yRot, float xRot) {
        teleportTo(level, x, y, z, yRot, xRot);
        return true;
    }

    /**
     * Takes over what a respawned player keeps from the old one: everything when keepEverything (not a
     * death), else the ender chest, stats, game mode, persisted data and the attachments kept on death.
     */
    public void restoreFrom(ServerPlayer that, boolean keepEverything) {
        setId(that.getId());
        if (keepEverything) {
            for (int i = 0; i < getInventory().getContainerSize(); i++) getInventory().setItem(i, that.getInventory().getItem(i));
            getInventory().selected = that.getInventory().selected;
            experienceLevel = that.experienceLevel;
            totalExperience = that.totalExperience;
            experienceProgress = that.experienceProgress;
            setHealth(that.getHealth());
        }
        for (int i = 0; i < getEnderChestInventory().getContainerSize(); i++) {
            getEnderChestInventory().setItem(i, that.getEnderChestInventory().getItem(i));
        }
        stats = that.stats;
        setGameMode(that.getGameMode());
        if (that.getPersistentData().contains("PlayerPersisted")) {
            getPersistentData().put("PlayerPersisted", that.getPersistentData().getCompound("PlayerPersisted").copy());
        }
        for (AttachmentType<?> type : NeoForgeRegistries.ATTACHMENT_TYPES) {
            if (keepEverything || type.copyOnDeath()) copyData(type, that);
        }
    }

    /** Keeps the value; a synced attachment is also sent to the player's client. */
    @Override
    public <T> T setData(Supplier<AttachmentType<T>> type, T value) {
        T old = super.setData(type, value);
        NetworkRegistry.syncAttachment(this, type.get(), value);
        return old;
    }

    private <T> void copyData(AttachmentType<T> type, ServerPlayer from) {
        setData(type, from.getData(type));
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(this, position(), new Vec2(getXRot(), getYRot()), serverLevel(), getPermissionLevel(),
                getName().getString(), getDisplayName(), server, this);
    }

    // ---- stats, experience

    public ServerStatsCounter getStats() {
        return stats;
    }

    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public void setExperienceLevels(int level) {
        experienceLevel = level;
    }

    /** Sets the progress within the current level from a number of points. */
    public void setExperiencePoints(int points) {
        float needed = getXpNeededForNextLevel();
        experienceProgress = Math.max(0.0F, Math.min(points / needed, (needed - 1.0F) / needed));
    }
}
