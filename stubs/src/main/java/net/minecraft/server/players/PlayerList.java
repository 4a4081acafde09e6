// Stand-in for Minecraft (net.minecraft.server.players.PlayerList): holds only what this mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The players logged in to a server, and its operators. */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final int maxPlayers = 20;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Logs the player in: its saved data read back, into its level, into this list, then the login event. */
    public void placeNewPlayer(ServerPlayer player) {
        load(player);
        synchronized (this) {
            players.add(player);
        }
        server.getProfileCache().add(player.getGameProfile());
        // The client is told where its player stands.
        player.connection.teleport(player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot());
        player.serverLevel().addNewPlayer(player);
        player.sendLoginToClient();
        NetworkRegistry.syncAllAttachments(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        // The local client's own login (in the game, when it reads the login packet).
        if (NetworkRegistry.clientOf(player) instanceof net.minecraft.client.player.LocalPlayer local) {
            NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent.LoggingIn(local));
        }
    }

    /** Logs the player out: the logout event, its data saved, then out of its level and this list. */
    public void remove(ServerPlayer player) {
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        save(player);
        player.disconnect();
        player.serverLevel().removePlayerImmediately(player);
        synchronized (this) {
            players.remove(player);
        }
    }

    /**
     * Brings a player back (after death, or keeping everything): a new player in the overworld takes the
     * old one's connection and what it keeps (Clone event), then the respawn event.
     */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData) {
        synchronized (this) {
            players.remove(player);
        }
        player.serverLevel().removePlayerImmediately(player);
        ServerLevel level = server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, player.getGameProfile());
        fresh.connection = player.connection;
        fresh.connection.player = fresh;
        fresh.restoreFrom(player, keepAllPlayerData);
        NeoForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, player, !keepAllPlayerData));
        level.addNewPlayer(fresh);
        synchronized (this) {
            players.add(fresh);
        }
        if (NetworkRegistry.localPlayer == player) NetworkRegistry.localPlayer = fresh;
        fresh.sendLevelToClient();
        NetworkRegistry.syncAllAttachments(fresh);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, false));
        return fresh;
    }

    // ---- the players' saved data: <world>/playerdata/<uuid>.dat, compressed NBT (the player's saveWithoutId)

    private Path playerFile(ServerPlayer player) {
        return server.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(player.getStringUUID() + ".dat");
    }

    /** Reads back what was saved for that player (nothing for a new one), in the level it was saved in. */
    public CompoundTag load(ServerPlayer player) {
        Path file = playerFile(player);
        if (!Files.exists(file)) return null;
        CompoundTag tag;
        try {
            tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ResourceLocation dimension = ResourceLocation.tryParse(tag.getString("Dimension"));
        if (dimension != null) player.setLevel(server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension)));
        player.load(tag);
        return tag;
    }

    /** Writes the player's data (written to a new file, then put in place of the old one). */
    protected void save(ServerPlayer player) {
        Path file = playerFile(player);
        try {
            Files.createDirectories(file.getParent());
            Path fresh = file.resolveSibling(file.getFileName() + ".tmp");
            NbtIo.writeCompressed(player.saveWithoutId(new CompoundTag()), fresh);
            Files.move(fresh, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Saves every player's data (the server does so when it saves the world). */
    public void saveAll() {
        for (ServerPlayer p : getPlayers()) save(p);
    }

    public synchronized List<ServerPlayer> getPlayers() {
        return List.copyOf(players);
    }

    public synchronized ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public synchronized ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public synchronized int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public synchronized boolean isOp(GameProfile profile) {
        return ops.contains(profile.getId());
    }

    public synchronized void op(GameProfile profile) {
        ops.add(profile.getId());
    }

    /** Sends the message to every player (overlay: above the hotbar) and to the server console. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : getPlayers()) p.sendSystemMessage(message, overlay);
    }

    public void broadcastAll(Packet<?> packet) {
        for (ServerPlayer p : getPlayers()) p.connection.send(packet);
    }
}
