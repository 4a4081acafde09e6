// Stand-in for Minecraft (net.minecraft.world.level.Level): holds only what this mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A level keeps its block states by position (air where nothing was set), its block entities,
 * entities, players, dimension, clocks, weather and random source.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = key("overworld");
    public static final ResourceKey<Level> NETHER = key("the_nether");
    public static final ResourceKey<Level> END = key("the_end");

    public final boolean isClientSide;
    public final RandomSource random = RandomSource.create();
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    protected final List<Entity> entities = new ArrayList<>();
    protected final List<Player> players = new ArrayList<>();
    /** Ticks asked for with scheduleTick, in the order asked: position, block or fluid, due game time. */
    public final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    /** Level events and game events played, in order (what a client would show). */
    public final List<String> eventLog = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine(this);
    private final net.minecraft.world.level.chunk.ChunkSource chunkSource = new net.minecraft.world.level.chunk.ChunkSource(this);
    private final DimensionType dimensionType = new DimensionType();
    private final GameRules gameRules = new GameRules();
    private long gameTime;
    private long dayTime;
    private boolean raining;
    private boolean thundering;
    private int skyDarken;
    private Difficulty difficulty = Difficulty.NORMAL;
    private BlockPos sharedSpawnPos = new BlockPos(0, 64, 0);
    protected MinecraftServer server;
    protected RegistryAccess registryAccess;
    protected RecipeManager recipeManager;
    protected DamageSources damageSources;
    /** Plains, registered once under its vanilla id: every level's biome unless set otherwise. */
    private static final Holder<Biome> PLAINS = net.minecraft.core.Registry.registerForHolder(
            net.minecraft.core.registries.BuiltInRegistries.BIOME, net.minecraft.world.level.biome.Biomes.PLAINS.location(), new Biome());
    protected Holder<Biome> biome = PLAINS;

    public record ScheduledTick(BlockPos pos, Object type, long dueTime) {
    }

    protected Level() {
        this(OVERWORLD, false);
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
    }

    private static ResourceKey<Level> key(String name) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace(name));
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public DimensionType dimensionType() {
        return dimensionType;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    @Override
    public RandomSource getRandom() {
        return random;
    }

    public GameRules getGameRules() {
        return gameRules;
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public Difficulty getDifficulty() {
        return difficulty;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Inhabited time and moon brightness are always 0 here, so regional difficulty depends
        // only on the difficulty and the day time; vanilla reads the inhabited time from the chunk
        // and takes the moon brightness from the moon phase.
        return new DifficultyInstance(difficulty, dayTime, 0L, 0.0F);
    }

    public BlockPos getSharedSpawnPos() {
        return sharedSpawnPos;
    }

    public void setDefaultSpawnPos(BlockPos pos, float angle) {
        // The angle is ignored here, while vanilla stores it as the spawn angle.
        sharedSpawnPos = pos.immutable();
    }

    // ---- time and weather ----

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public void setGameTime(long gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }

    /** Advances the game and day clocks by one tick. */
    public void tickTime() {
        // The day clock always advances here, unlike vanilla, where it stands still while the
        // daylight cycle game rule is off.
        gameTime++;
        dayTime++;
    }

    public boolean isDay() {
        // Day and night follow a fixed window of day time here, unlike vanilla, where isDay means
        // a sky darkening below 4 in a dimension without fixed time.
        long t = dayTime % 24000L;
        return t < 12300L || t > 23850L;
    }

    public boolean isNight() {
        return !isDay();
    }

    public boolean isRaining() {
        return raining;
    }

    public boolean isThundering() {
        return raining && thundering;
    }

    public void setRaining(boolean raining) {
        this.raining = raining;
    }

    public void setThundering(boolean thundering) {
        this.thundering = thundering;
    }

    public float getRainLevel(float partialTick) {
        // Rain is all or nothing here and partialTick is ignored, while vanilla blends the
        // previous and current rain levels.
        return raining ? 1.0F : 0.0F;
    }

    public float getThunderLevel(float partialTick) {
        // This is 0 or 1 here, while vanilla blends the thunder level over partialTick and scales
        // it by the rain level.
        return isThundering() ? 1.0F : 0.0F;
    }

    public boolean isRainingAt(BlockPos pos) {
        // The biome's precipitation is not checked here, so a snowy or dry biome still counts as
        // rained on, unlike vanilla.
        return raining && canSeeSky(pos) && getHeight(Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()) <= pos.getY();
    }

    public int getSkyDarken() {
        return skyDarken;
    }

    public void setSkyDarken(int skyDarken) {
        this.skyDarken = skyDarken;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? terrain(pos) : state;
    }

    /** Whether the level has the flat ground of a new world where nothing was set. */
    protected boolean flat;

    /** What stands where nothing was set: air, or on flat ground bedrock, stone and dirt up to grass at y 63. */
    protected BlockState terrain(BlockPos pos) {
        int y = pos.getY();
        if (!flat || y > 63 || y < getMinBuildHeight()) return Blocks.AIR.defaultBlockState();
        if (y == 63) return Blocks.GRASS_BLOCK.defaultBlockState();
        if (y >= 60) return Blocks.DIRT.defaultBlockState();
        return y == getMinBuildHeight() ? Blocks.BEDROCK.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.getBlockPos().immutable();
        blockEntity.setLevel(this);
        BlockEntity old = blockEntities.put(pos, blockEntity);
        if (old != null && old != blockEntity) old.setRemoved();
        blockEntity.clearRemoved();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity old = blockEntities.remove(pos);
        if (old != null) old.setRemoved();
    }

    /** Marks the chunk holding a changed block entity as needing a save. */
    public void blockEntityChanged(BlockPos pos) {
        getChunkAt(pos).setUnsaved(true);
    }

    /** Runs the ticker of every block entity whose block offers one. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tickBlockEntities() {
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) continue;
            BlockState state = getBlockState(be.getBlockPos());
            if (!(state.getBlock() instanceof EntityBlock entityBlock)) continue;
            var ticker = entityBlock.getTicker(this, state, (net.minecraft.world.level.block.entity.BlockEntityType) be.getType());
            if (ticker != null) ((net.minecraft.world.level.block.entity.BlockEntityTicker) ticker).tick(this, be.getBlockPos(), state, be);
        }
    }

    /**
     * One tick of blocks on the server: runs the ticks asked for with scheduleTick that are due,
     * then gives each randomly ticking block its chance (3 in 4096, as vanilla's default speed).
     */
    public void tickBlocks() {
        if (!(this instanceof net.minecraft.server.level.ServerLevel server)) return;
        List<ScheduledTick> due = new ArrayList<>();
        // Due fluid ticks are taken off the list here but never run, unlike vanilla, which ticks
        // the fluid at that position.
        scheduledTicks.removeIf(t -> t.dueTime() <= gameTime && due.add(t));
        for (ScheduledTick t : due) {
            BlockState state = getBlockState(t.pos());
            if (t.type() instanceof Block block && state.is(block)) state.tick(server, t.pos(), random);
        }
        // Only blocks stored in the map get random ticks, so terrain never does, and the
        // randomTickSpeed game rule is ignored; vanilla picks that many random positions in each
        // chunk section.
        for (var e : new ArrayList<>(blocks.entrySet())) {
            BlockState state = e.getValue();
            if (state.isRandomlyTicking() && random.nextInt(4096) < 3 && getBlockState(e.getKey()) == state) {
                state.randomTick(server, e.getKey(), random);
            }
        }
    }

    /** Every block entity of this level, by position. */
    public Map<BlockPos, BlockEntity> blockEntities() {
        return blockEntities;
    }

    /** Every block set in this level where it differs from the ground it starts with, by position. */
    public Map<BlockPos, BlockState> blockStates() {
        return blocks;
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos key = pos.immutable();
        BlockState old = getBlockState(key);
        if (old.equals(state)) return false;
        if (state.equals(terrain(key))) blocks.remove(key);
        else blocks.put(key, state);
        getChunkAt(key).setUnsaved(true);
        boolean moving = (flags & Block.UPDATE_MOVE_BY_PISTON) != 0;
        if (!isClientSide) old.onRemove(this, key, state, moving);
        BlockEntity be = blockEntities.get(key);
        if (be != null && (!state.hasBlockEntity() || !old.is(state.getBlock()))) {
            removeBlockEntity(key);
            be = null;
        }
        if (state.hasBlockEntity()) {
            if (be == null && state.getBlock() instanceof EntityBlock entityBlock) {
                BlockEntity made = entityBlock.newBlockEntity(key, state);
                if (made != null) {
                    setBlockEntity(made);
                    made.onLoad();
                }
            } else if (be != null) {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, key, old, moving);
        if ((flags & Block.UPDATE_CLIENTS) != 0) sendBlockUpdated(key, old, state, flags);
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) updateNeighbourShapes(key, state, flags, recursionLeft - 1);
        return true;
    }

    /** Lets each neighbour reshape itself against a changed block (or break when it can no longer stand). */
    private void updateNeighbourShapes(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS | Block.UPDATE_SUPPRESS_DROPS);
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.values()) {
            BlockPos np = pos.relative(d);
            BlockState neighbour = getBlockState(np);
            if (neighbour.isAir()) continue;
            BlockState updated = neighbour.updateShape(d.getOpposite(), state, this, np, pos);
            if (updated == neighbour) continue;
            if (updated.isAir()) destroyBlock(np, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0, null, recursionLeft);
            else setBlock(np, updated, neighbourFlags, recursionLeft);
        }
    }

    /**
     * Places a block for an entity (a player using a block item): sets it, then posts the NeoForge
     * EntityPlaceEvent; when a listener cancels it, the old block comes back and this answers false.
     */
    public boolean placeBlock(Entity placer, BlockPos pos, BlockState state, BlockState placedAgainst, int flags) {
        BlockState old = getBlockState(pos);
        if (!setBlock(pos, state, flags)) return false;
        if (isClientSide || placer == null) return true;
        var event = new net.neoforged.neoforge.event.level.BlockEvent.EntityPlaceEvent(this, pos.immutable(), state, placedAgainst, placer);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (!event.isCanceled()) return true;
        setBlock(pos, old, flags);
        return false;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        BlockState air = getFluidState(pos).createLegacyBlock();
        return setBlock(pos, air, Block.UPDATE_ALL | (isMoving ? Block.UPDATE_MOVE_BY_PISTON : 0));
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (entity instanceof Player player && !isClientSide) {
            var event = new net.neoforged.neoforge.event.level.BlockEvent.BreakEvent(this, pos, state, player);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
            if (event.isCanceled()) return false;
        }
        // Vanilla skips this level event for fire blocks and emits a BLOCK_DESTROY game event
        // after a successful set; this stub does neither.
        levelEvent(2001, pos, Block.getId(state));
        if (dropBlock && !isClientSide) {
            BlockEntity be = state.hasBlockEntity() ? getBlockEntity(pos) : null;
            Block.dropResources(state, this, pos, be, entity, net.minecraft.world.item.ItemStack.EMPTY);
        }
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL, recursionLeft);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        return destroyBlock(pos, dropBlock, entity, 512);
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    @Override
    public void blockUpdated(BlockPos pos, Block block) {
    }

    /**
     * Empty here, so no neighbour gets neighborChanged, while vanilla notifies the blocks on all
     * six sides.
     */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    public void blockEvent(BlockPos pos, Block block, int type, int data) {
        BlockState state = getBlockState(pos);
        if (state.is(block)) state.triggerEvent(this, pos, type, data);
    }

    /** The block ticks asked for and not yet run. */
    public net.minecraft.world.ticks.LevelTickAccess<Block> getBlockTicks() {
        return (pos, block) -> scheduledTicks.stream().anyMatch(t -> t.pos().equals(pos) && t.type() == block);
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, gameTime + delay));
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        scheduledTicks.add(new ScheduledTick(pos.immutable(), fluid, gameTime + delay));
    }

    @Override
    public int getSeaLevel() {
        // This is 63 for every dimension here, while vanilla takes the sea level from the level's
        // chunk generator.
        return 63;
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int y = getMaxBuildHeight() - 1; y >= getMinBuildHeight(); y--) {
            if (type.isOpaque().test(getBlockState(p.set(x, y, z)))) return y + 1;
        }
        return getMinBuildHeight();
    }

    /** Inside the build height and the 30-million-block horizontal limit. */
    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && pos.getX() >= -30000000 && pos.getZ() >= -30000000 && pos.getX() < 30000000 && pos.getZ() < 30000000;
    }

    public boolean isLoaded(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && hasChunkAt(pos);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        // Any chunk inside the world border counts as present here, whether or not it was ever
        // made, while vanilla asks the chunk source whether that chunk is loaded.
        return worldBorder.isWithinBounds(new net.minecraft.world.level.ChunkPos(x, z));
    }

    @Override
    public LevelChunk getChunk(int x, int z) {
        // Chunks are made empty on first request and kept for the life of the level; nothing is
        // generated, loaded from disk or unloaded as in vanilla.
        LevelChunk c = chunks.get(ChunkPos.asLong(x, z));
        if (c == null) {
            chunks.put(ChunkPos.asLong(x, z), c = new LevelChunk(this, new ChunkPos(x, z)));
            // A server chunk comes into memory: the mods are told (never newly generated, as there is no terrain generation).
            if (!isClientSide) net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.event.level.ChunkEvent.Load(c, this, false));
        }
        return c;
    }

    /** The positions of the chunks this level holds (made or asked for so far). */
    public java.util.Set<Long> chunkPositions() {
        return chunks.keySet();
    }

    public net.minecraft.world.level.chunk.ChunkSource getChunkSource() {
        return chunkSource;
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The biome its chunk keeps for that 4x4x4 cell, or the level's biome where none was set. */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) {
        LevelChunk c = chunks.get(ChunkPos.asLong(pos.getX() >> 4, pos.getZ() >> 4));
        Holder<Biome> b = c == null ? null : c.storedBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
        return b != null ? b : biome;
    }

    @Override
    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public BlockHitResult clip(ClipContext context) {
        return context.clip(this);
    }

    public boolean noCollision(Entity entity, AABB box) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Only block collision shapes are tested, each by its bounding box, so stairs block their
        // whole cube; vanilla also tests entities and the world border and uses the exact shape.
        for (int x = (int) Math.floor(box.minX); x < Math.ceil(box.maxX); x++)
            for (int y = (int) Math.floor(box.minY); y < Math.ceil(box.maxY); y++)
                for (int z = (int) Math.floor(box.minZ); z < Math.ceil(box.maxZ); z++) {
                    BlockState s = getBlockState(p.set(x, y, z));
                    if (s.isAir()) continue;
                    var shape = s.getCollisionShape(this, p);
                    if (!shape.isEmpty() && shape.bounds().move(x, y, z).intersects(box)) return false;
                }
        return true;
    }

    public boolean noCollision(Entity entity) {
        return noCollision(entity, entity.getBoundingBox());
    }

    public boolean noCollision(AABB box) {
        return noCollision(null, box);
    }

    // ---- entities ----

    /** Adds an entity to this level, unless an EntityJoinLevelEvent listener cancels it. */
    public boolean addFreshEntity(Entity entity) {
        if (entities.contains(entity)) return false;
        var event = new net.neoforged.neoforge.event.entity.EntityJoinLevelEvent(entity, this, false);
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        entities.add(entity);
        if (entity instanceof Player player && !players.contains(player)) players.add(player);
        return true;
    }

    /** Takes an entity out of this level's lists (it was removed or changed level). */
    public void removeEntity(Entity entity) {
        entities.remove(entity);
        if (entity instanceof Player player) players.remove(player);
    }

    public List<? extends Player> players() {
        return players;
    }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public Player getPlayerByUUID(UUID uuid) {
        for (Player p : players) if (p.getUUID().equals(uuid)) return p;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities))
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, e -> !e.isSpectator());
    }

    /** Every entity of the level that passes the test and the filter. */
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) continue;
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        return getEntities(EntityTypeTest.forClass(type), box, filter);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, e -> !e.isSpectator());
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> filter) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : players) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && d < bestSq) {
                best = p;
                bestSq = d;
            }
        }
        return best;
    }

    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        return getNearestPlayer(x, y, z, distance, creativePlayers ? e -> !e.isSpectator() : e -> !e.isSpectator() && !((Player) e).isCreative());
    }

    public Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    public boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player p : players)
            if (!p.isSpectator() && p.isAlive() && p.distanceToSqr(x, y, z) < distance * distance) return true;
        return false;
    }

    public void broadcastEntityEvent(Entity entity, byte event) {
    }

    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
        // The event is only logged here, and no game event listener is told of it, unlike vanilla.
        eventLog.add("game_event " + event.value() + " " + pos);
    }

    // ---- effects: sounds and particles are not rebuilt, they are heard and drawn nowhere ----

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source) {
        playSound(except, pos, sound, source, 1.0F, 1.0F);
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
    }

    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }

    @Override
    public void levelEvent(Player player, int type, BlockPos pos, int data) {
        eventLog.add("level_event " + type + " " + pos + " " + data);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        return explode(source, x, y, z, radius, false, interaction);
    }

    public Explosion explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire,
                interaction == ExplosionInteraction.NONE ? Explosion.BlockInteraction.KEEP : Explosion.BlockInteraction.DESTROY);
        explosion.explode();
        if (!isClientSide) {
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(
                    new net.neoforged.neoforge.event.level.ExplosionEvent.Detonate(this, explosion, explosion.getToBlow()));
        }
        explosion.finalizeExplosion(true);
        return explosion;
    }

    public <T, C> T getCapability(net.neoforged.neoforge.capabilities.BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
