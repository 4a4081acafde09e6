// Stand-in for Minecraft (net.minecraft.server.level.ServerLevel): holds only what this mod calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;

/** One dimension of a server: the level's blocks and entities, its players, weather, forced chunks and saved data. */
public class ServerLevel extends net.minecraft.world.level.Level implements net.minecraft.world.level.ServerLevelAccessor {
    private final ServerChunkCache chunkCache;
    private final Set<Long> forcedChunks = new HashSet<>();
    private DimensionDataStorage dataStorage;
    private int clearWeatherTime;
    private int weatherTime;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.registryAccess = server.registryAccess();
        this.chunkCache = new ServerChunkCache(this);
        this.flat = dimension == Level.OVERWORLD;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkCache;
    }

    /** The players in this level (a copy). */
    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player p : players) if (p instanceof ServerPlayer sp) out.add(sp);
        return out;
    }

    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players()) if (filter.test(p)) out.add(p);
        return out;
    }

    /** Puts a player (logging in or changing level) into this level. */
    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Takes a player out of this level at once (logging out or changing level). */
    public void removePlayerImmediately(ServerPlayer player) {
        removeEntity(player);
    }

    public Entity getEntity(UUID id) {
        for (Entity e : entities) if (e.getUUID().equals(id)) return e;
        return null;
    }

    public Iterable<Entity> getAllEntities() {
        return new ArrayList<>(entities);
    }

    /** Adds the entity and its passengers; nothing when one of them is already in the level. */
    public boolean tryAddFreshEntityWithPassengers(Entity entity) {
        List<Entity> all = new ArrayList<>();
        collect(entity, all);
        for (Entity e : all) if (getEntity(e.getUUID()) != null) return false;
        for (Entity e : all) addFreshEntity(e);
        return true;
    }

    private static void collect(Entity e, List<Entity> out) {
        out.add(e);
        for (Entity p : e.getPassengers()) collect(p, out);
    }

    public boolean areEntitiesLoaded(long chunkPos) {
        ChunkPos p = new ChunkPos(chunkPos);
        return hasChunk(p.x, p.z);
    }

    // ---- particles (sent to the players near them)

    /** Sends the particles to every player of the level within 32 blocks; answers how many got them. */
    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count,
                                                        double xDist, double yDist, double zDist, double speed) {
        int sent = 0;
        for (ServerPlayer p : players()) {
            if (sendParticles(p, type, false, x, y, z, count, xDist, yDist, zDist, speed)) sent++;
        }
        return sent;
    }

    /** Sends the particles to one player when it is near (32 blocks, or 512 when forced). */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T type, boolean force, double x, double y,
                                                            double z, int count, double xDist, double yDist, double zDist, double speed) {
        if (player.level() != this) return false;
        double range = force ? 512.0 : 32.0;
        if (player.distanceToSqr(x, y, z) >= range * range) return false;
        player.connection.send(new ClientboundLevelParticlesPacket(type, force, x, y, z,
                (float) xDist, (float) yDist, (float) zDist, (float) speed, count));
        return true;
    }

    // ---- world state

    public net.minecraft.world.flag.FeatureFlagSet enabledFeatures() {
        return server.getWorldFeatures();
    }

    public net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        return server.getStructureManager();
    }

    public long getSeed() {
        return server.getWorldSeed();
    }

    /** Sets the weather and how long it lasts (clear time, or rain/thunder time). */
    public void setWeatherParameters(int clearTime, int weatherTime, boolean raining, boolean thundering) {
        this.clearWeatherTime = clearTime;
        this.weatherTime = weatherTime;
        setRaining(raining);
        setThundering(thundering);
    }

    /** Keeps (or stops keeping) a chunk loaded; answers whether that changed anything. */
    public boolean setChunkForced(int chunkX, int chunkZ, boolean forced) {
        long key = ChunkPos.asLong(chunkX, chunkZ);
        boolean changed = forced ? forcedChunks.add(key) : forcedChunks.remove(key);
        if (changed && forced) getChunk(chunkX, chunkZ);
        return changed;
    }

    /** The level's saved data, in the "data" folder of its dimension in the world folder. */
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            String folder = dimension() == Level.OVERWORLD ? "data"
                    : "dimensions/" + dimension().location().getNamespace() + "/" + dimension().location().getPath() + "/data";
            dataStorage = new DimensionDataStorage(server.getWorldPath(LevelResource.ROOT).resolve(folder), registryAccess());
        }
        return dataStorage;
    }

    /** One tick: time and weather, block entities and blocks, then every entity not removed. */
    public void tick() {
        tickTime();
        if (weatherTime > 0 && --weatherTime == 0) {
            setRaining(false);
            setThundering(false);
        }
        if (clearWeatherTime > 0) clearWeatherTime--;
        tickBlockEntities();
        tickBlocks();
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) {
                removeEntity(e);
            } else if (e.getVehicle() == null) {
                tickWithPassengers(e);
            }
        }
    }

    /** An entity ticks, then its passengers (riders tick after what they ride). */
    private void tickWithPassengers(Entity e) {
        e.tick();
        for (Entity p : e.getPassengers()) {
            if (!p.isRemoved() && p.getVehicle() == e) tickWithPassengers(p);
        }
    }
}
