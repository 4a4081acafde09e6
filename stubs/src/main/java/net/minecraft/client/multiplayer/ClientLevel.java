// Stand-in for Minecraft (net.minecraft.client.multiplayer.ClientLevel): holds only what this mod calls.
// The client's copy of a world: the entities it shows and the blocks the start gives it.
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

    /** An entity the client shows (sent by the server or made on the client). */
    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        entity.setLevel(this);
        entities.add(entity);
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity e = getEntity(id);
        if (e != null) {
            e.setRemoved(reason);
            entities.remove(e);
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

    /** Ticks every entity the client holds, as the client's game loop does. */
    public void tickEntities() {
        for (Entity e : List.copyOf(entities)) {
            if (!e.isRemoved()) {
                e.tick();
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
