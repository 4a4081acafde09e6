// Stand-in for Minecraft (net.minecraft.server.level.ServerLevel): holds only what this mod calls.
package net.minecraft.server.level;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.storage.RegionFile;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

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
        if (entity.getSelfAndPassengers().anyMatch(e -> getEntity(e.getUUID()) != null)) return false;
        addFreshEntityWithPassengers(entity);
        return true;
    }

    /** Adds the entity and its passengers. */
    public void addFreshEntityWithPassengers(Entity entity) {
        entity.getSelfAndPassengers().toList().forEach(this::addFreshEntity);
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

    /** The level's saved data, in the "data" folder of its dimension's folder. */
    public DimensionDataStorage getDataStorage() {
        if (dataStorage == null) {
            dataStorage = new DimensionDataStorage(folder().resolve("data"), registryAccess());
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
        sendToClients();
    }

    /** An entity ticks, then its passengers (riders tick after what they ride). */
    private void tickWithPassengers(Entity e) {
        e.tick();
        for (Entity p : e.getPassengers()) {
            if (!p.isRemoved() && p.getVehicle() == e) tickWithPassengers(p);
        }
    }

    // ---- saving: the saved data and the chunks held, in region files under the level's folder

    /** Chunks read from the region files when the level was made (written back at each save). */
    private final Set<Long> savedChunks = new HashSet<>();

    /** The level's folder in the world folder (the world folder itself for the overworld). */
    private Path folder() {
        return DimensionType.getStorageFolder(dimension(), server.getWorldPath(LevelResource.ROOT));
    }

    /**
     * Writes the saved data, then every chunk held: its blocks that differ from the ground a new
     * level starts with ("palette", positions in "blocks", palette indexes in "states") and its
     * block entities ("block_entities").
     */
    public void save() {
        getDataStorage().save();
        Map<Long, CompoundTag> chunks = new HashMap<>();
        Map<Long, Map<BlockState, Integer>> palettes = new HashMap<>();
        Map<Long, List<Long>> positions = new HashMap<>();
        Map<Long, List<Integer>> states = new HashMap<>();
        Set<Long> held = new HashSet<>(savedChunks);
        held.addAll(chunkPositions());
        for (long c : held) chunks.put(c, chunkTag(c));
        for (Map.Entry<BlockPos, BlockState> e : blockStates().entrySet()) {
            long c = ChunkPos.asLong(e.getKey());
            chunks.computeIfAbsent(c, this::chunkTag);
            Map<BlockState, Integer> palette = palettes.computeIfAbsent(c, k -> new HashMap<>());
            positions.computeIfAbsent(c, k -> new ArrayList<>()).add(e.getKey().asLong());
            states.computeIfAbsent(c, k -> new ArrayList<>()).add(palette.computeIfAbsent(e.getValue(), k -> palette.size()));
        }
        for (Map.Entry<Long, Map<BlockState, Integer>> e : palettes.entrySet()) {
            CompoundTag tag = chunks.get(e.getKey());
            BlockState[] byIndex = new BlockState[e.getValue().size()];
            e.getValue().forEach((state, i) -> byIndex[i] = state);
            ListTag palette = new ListTag();
            for (BlockState state : byIndex) palette.add(NbtUtils.writeBlockState(state));
            tag.put("palette", palette);
            tag.putLongArray("blocks", positions.get(e.getKey()).stream().mapToLong(Long::longValue).toArray());
            tag.putIntArray("states", states.get(e.getKey()).stream().mapToInt(Integer::intValue).toArray());
        }
        for (BlockEntity be : blockEntities().values()) {
            CompoundTag tag = chunks.computeIfAbsent(ChunkPos.asLong(be.getBlockPos()), this::chunkTag);
            tag.getList("block_entities", Tag.TAG_COMPOUND).add(be.saveWithFullMetadata(registryAccess()));
        }
        writeRegions(folder().resolve("region"), chunks);
        saveEntities();
    }

    /** Writes these chunk tags into the region files of that folder, one file a region. */
    private static void writeRegions(Path dir, Map<Long, CompoundTag> chunks) {
        Map<String, Map<ChunkPos, CompoundTag>> regions = new HashMap<>();
        chunks.forEach((c, tag) -> regions.computeIfAbsent(RegionFile.fileName(new ChunkPos(c)), k -> new HashMap<>()).put(new ChunkPos(c), tag));
        try {
            for (Map.Entry<String, Map<ChunkPos, CompoundTag>> e : regions.entrySet()) {
                RegionFile.write(dir.resolve(e.getKey()), e.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every chunk tag of the region files in that folder (none when there is no folder). */
    private static List<CompoundTag> readRegions(Path dir) {
        List<CompoundTag> chunks = new ArrayList<>();
        if (!Files.isDirectory(dir)) return chunks;
        try (var files = Files.list(dir)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                if (f.getFileName().toString().matches("r\\.-?\\d+\\.-?\\d+\\.mca")) chunks.addAll(RegionFile.read(f).values());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return chunks;
    }

    /**
     * Writes the level's entities (not the players; a rider with its mount), as the game does, in the
     * region files of the "entities" folder: per chunk, its "Position" and its "Entities". Region files
     * left with no entity are deleted.
     */
    private void saveEntities() {
        Map<Long, CompoundTag> chunks = new HashMap<>();
        for (Entity e : getAllEntities()) {
            CompoundTag saved = new CompoundTag();
            if (e instanceof Player || !e.save(saved)) continue;
            long c = ChunkPos.asLong(e.blockPosition());
            chunks.computeIfAbsent(c, k -> {
                CompoundTag tag = new CompoundTag();
                tag.putIntArray("Position", new int[] {ChunkPos.getX(k), ChunkPos.getZ(k)});
                tag.put("Entities", new ListTag());
                return tag;
            }).getList("Entities", Tag.TAG_COMPOUND).add(saved);
        }
        Path dir = folder().resolve("entities");
        Set<String> written = new HashSet<>();
        for (long c : chunks.keySet()) written.add(RegionFile.fileName(new ChunkPos(c)));
        if (Files.isDirectory(dir)) {
            try (var files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    if (f.getFileName().toString().endsWith(".mca") && !written.contains(f.getFileName().toString())) Files.delete(f);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        writeRegions(dir, chunks);
    }

    /** Reads back the entities of the "entities" region files, each with its passengers, into the level. */
    private void loadEntities() {
        for (CompoundTag chunk : readRegions(folder().resolve("entities"))) {
            for (Tag t : chunk.getList("Entities", Tag.TAG_COMPOUND)) {
                Entity e = net.minecraft.world.entity.EntityType.loadEntityRecursive((CompoundTag) t, this, loaded -> loaded);
                if (e != null) addLoadedWithPassengers(e);
            }
        }
    }

    private void addLoadedWithPassengers(Entity e) {
        if (getEntity(e.getUUID()) != null) return;
        var event = new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(e, this, true);
        if (net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event).isCanceled()) return;
        entities.add(e);
        for (Entity p : e.getPassengers()) addLoadedWithPassengers(p);
    }

    private CompoundTag chunkTag(long c) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("xPos", ChunkPos.getX(c));
        tag.putInt("zPos", ChunkPos.getZ(c));
        tag.putString("Status", "minecraft:full");
        tag.put("block_entities", new ListTag());
        return tag;
    }

    /** Reads back the chunks of the level's region files: their blocks, their block entities, then the entities. */
    public void loadChunks() {
        List<CompoundTag> chunks = readRegions(folder().resolve("region"));
        var blocks = BuiltInRegistries.BLOCK.asLookup();
        for (CompoundTag tag : chunks) {
            savedChunks.add(ChunkPos.asLong(tag.getInt("xPos"), tag.getInt("zPos")));
            ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
            long[] at = tag.getLongArray("blocks");
            int[] state = tag.getIntArray("states");
            for (int i = 0; i < at.length; i++) {
                blockStates().put(BlockPos.of(at[i]), NbtUtils.readBlockState(blocks, palette.getCompound(state[i])));
            }
        }
        List<BlockEntity> loaded = new ArrayList<>();
        for (CompoundTag tag : chunks) {
            for (Tag t : tag.getList("block_entities", Tag.TAG_COMPOUND)) {
                CompoundTag data = (CompoundTag) t;
                BlockPos pos = new BlockPos(data.getInt("x"), data.getInt("y"), data.getInt("z"));
                BlockState at = getBlockState(pos);
                BlockEntity be = at.getBlock() instanceof EntityBlock entityBlock ? entityBlock.newBlockEntity(pos, at) : null;
                if (be == null) continue;
                be.loadWithComponents(data, registryAccess());
                setBlockEntity(be);
                loaded.add(be);
            }
        }
        for (BlockEntity be : loaded) be.onLoad();
        loadEntities();
    }

    // ---- what the client of this process is sent (client and server share one JVM)

    /** The client's level when that player is the one this process's client plays, in this dimension. */
    private net.minecraft.client.multiplayer.ClientLevel clientLevel(ServerPlayer player) {
        Player local = NetworkRegistry.clientOf(player);
        return local != null && local.level() instanceof net.minecraft.client.multiplayer.ClientLevel client
                && client.dimension() == dimension() ? client : null;
    }

    /** The clients that have the chunk get the block there (the block update), and a block entity's update packet. */
    @Override
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        for (ServerPlayer p : chunkCache.chunkMap.getPlayers(new ChunkPos(pos), false)) {
            var client = clientLevel(p);
            if (client == null) continue;
            if (client.hasReceivedChunk(new ChunkPos(pos)) || newState.hasBlockEntity() || oldState.hasBlockEntity()
                    || client.getBlockEntity(pos) != null) {
                client.setBlock(pos, newState, 19);
            }
            BlockEntity be = getBlockEntity(pos);
            BlockEntity copy = client.getBlockEntity(pos);
            if (be == null || copy == null) continue;
            if (be.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
                copy.onDataPacket(null, packet.received(), client.registryAccess());
            }
        }
    }

    /** Per player of this level, the chunk it stood in when the chunks around it were last sent. */
    private final Map<ServerPlayer, Long> sentAround = new HashMap<>();

    /**
     * Each tick: every player's open menu sends what changed in it; a player who came into this level
     * or into another chunk is sent the chunks now in its view (their blocks, then their block entities
     * by getUpdateTag) and its client forgets those it no longer sees; the entities are tracked; what
     * changed in each player (health, effects, game mode, rights) goes to its client.
     */
    private void sendToClients() {
        sentAround.keySet().retainAll(players());
        for (ServerPlayer p : players()) {
            p.inventoryMenu.broadcastChanges();
            if (p.containerMenu != p.inventoryMenu) p.containerMenu.broadcastChanges();
            ChunkPos at = p.chunkPosition();
            Long before = sentAround.put(p, at.toLong());
            var client = clientLevel(p);
            if (client != null && (before == null || before != at.toLong())) sendChunks(client, at, before == null ? null : new ChunkPos(before));
        }
        chunkCache.chunkMap.tick();
        for (ServerPlayer p : players()) p.sendChangesToClient();
    }

    /** The chunks in view around {@code at} and not around {@code before} go to the client; those left behind are forgotten. */
    private void sendChunks(net.minecraft.client.multiplayer.ClientLevel client, ChunkPos at, ChunkPos before) {
        Set<Long> now = chunkCache.chunkMap.chunksInView(at), then = before == null ? Set.of() : chunkCache.chunkMap.chunksInView(before);
        Set<Long> left = new HashSet<>(then);
        left.removeAll(now);
        if (!left.isEmpty()) client.forgetChunks(left);
        Map<Long, Map<BlockPos, BlockState>> blocks = new HashMap<>();
        for (long c : now) if (!then.contains(c)) blocks.put(c, new HashMap<>());
        for (Map.Entry<BlockPos, BlockState> e : blockStates().entrySet()) {
            Map<BlockPos, BlockState> in = blocks.get(ChunkPos.asLong(e.getKey()));
            // A block with a block entity comes with it, below.
            if (in != null && getBlockEntity(e.getKey()) == null) in.put(e.getKey(), e.getValue());
        }
        blocks.forEach((c, in) -> client.handleChunk(new ChunkPos(c), flat, in));
        for (BlockEntity be : new ArrayList<>(blockEntities().values())) {
            if (!blocks.containsKey(ChunkPos.asLong(be.getBlockPos()))) continue;
            client.setBlock(be.getBlockPos(), be.getBlockState(), 19);
            BlockEntity copy = client.getBlockEntity(be.getBlockPos());
            if (copy != null) copy.handleUpdateTag(be.getUpdateTag(registryAccess()).copy(), client.registryAccess());
        }
    }
}
