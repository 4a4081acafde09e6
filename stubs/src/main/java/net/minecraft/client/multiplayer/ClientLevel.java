// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientLevel): holds only what this mod calls.
// The client's copy of a world: the chunks the server sent (their blocks and block entities) and the
// entities it shows, as the server adds, moves and removes them.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final ClientPacketListener connection;

    public ClientLevel(ClientPacketListener connection, ResourceKey<Level> dimension) {
        super(dimension, true);
        this.connection = connection;
        this.registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
        this.recipeManager = new RecipeManager();
    }

    /** The chunks received from the server and not forgotten since. */
    private final java.util.Set<Long> received = new java.util.HashSet<>();

    /** Where the server sent nothing, the client knows only air; a received chunk has the level's ground. */
    @Override
    protected net.minecraft.world.level.block.state.BlockState terrain(net.minecraft.core.BlockPos pos) {
        return received.contains(net.minecraft.world.level.ChunkPos.asLong(pos))
                ? super.terrain(pos) : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }

    /**
     * A chunk from the server (the level chunk packet): its ground ({@code flatGround}: the flat ground of
     * a new world) and the blocks set in it; block entities follow by their update tags.
     */
    public void handleChunk(net.minecraft.world.level.ChunkPos pos, boolean flatGround,
                            java.util.Map<net.minecraft.core.BlockPos, net.minecraft.world.level.block.state.BlockState> blocks) {
        if (received.contains(pos.toLong())) forgetChunk(pos);
        flat = flatGround;
        received.add(pos.toLong());
        blocks.forEach((at, state) -> {
            if (!state.equals(terrain(at))) blockStates().put(at.immutable(), state);
        });
    }

    /** A chunk the player no longer sees: its blocks and block entities are dropped. */
    public void forgetChunk(net.minecraft.world.level.ChunkPos pos) {
        forgetChunks(java.util.Set.of(pos.toLong()));
    }

    /** Chunks the player no longer sees (by packed position), dropped in one pass over what the client holds. */
    public void forgetChunks(java.util.Set<Long> chunks) {
        received.removeAll(chunks);
        blockStates().keySet().removeIf(at -> chunks.contains(net.minecraft.world.level.ChunkPos.asLong(at)));
        for (net.minecraft.core.BlockPos at : List.copyOf(blockEntities().keySet())) {
            if (chunks.contains(net.minecraft.world.level.ChunkPos.asLong(at))) removeBlockEntity(at);
        }
    }

    public boolean hasReceivedChunk(net.minecraft.world.level.ChunkPos pos) {
        return received.contains(pos.toLong());
    }

    /** An entity the client shows (sent by the server or made on the client). */
    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        entity.setLevel(this);
        entities.add(entity);
        if (entity instanceof net.minecraft.world.entity.player.Player player) players.add(player);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e != null) {
            e.setRemoved(reason);
            entities.remove(e);
            players.remove(e);
        }
    }

    /** The players among the entities the client holds. */
    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> out = new ArrayList<>();
        for (Entity e : entities) {
            if (e instanceof AbstractClientPlayer p) {
                out.add(p);
            }
        }
        return out;
    }

    public Iterable<Entity> entitiesForRendering() {
        return List.copyOf(entities);
    }

    /**
     * Ticks every entity the client holds, as the client's game loop does: riders after what they ride, set in
     * their seat; then the block entities, by their blocks' client tickers.
     */
    public void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved() && e.getVehicle() == null) {
                tickWithPassengers(e);
            }
        }
        tickBlockEntities();
    }

    private void tickWithPassengers(Entity e) {
        e.tick();
        for (Entity p : e.getPassengers()) {
            if (!p.isRemoved() && p.getVehicle() == e && entities.contains(p)) {
                tickWithPassengers(p);
                e.positionRider(p);
            }
        }
    }

    /** Sky brightness from 1 (full day) down to 0.2 as the sky darkens. */
    public float getSkyDarken(float partialTick) {
        return 1.0F - getSkyDarken() / 15.0F * 0.8F;
    }

    /** A sound heard only on this client: it goes to the sound manager. */
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.getLocation(), source, volume, pitch,
                random, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    /** Leaves the server: closes the connection (the client's own state is cleared by Minecraft.disconnect). */
    public void disconnect() {
        connection.close(Component.translatable("multiplayer.status.quitting"));
    }
}
