// Stand-in for Minecraft (net.minecraft.server.MinecraftServer): holds only what this mod calls.
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec2;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The game server: its levels (one per dimension, made on first use), players, commands, queued work
 * and tick counter. The world folder is "world" under the server folder.
 */
public class MinecraftServer extends net.minecraft.util.thread.ReentrantBlockableEventLoop<TickTask> implements CommandSource {
    private final Path serverDirectory;
    private final boolean dedicated;
    private final long seed;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList;
    private final Commands commands = new Commands();
    private final GameProfileCache profileCache = new GameProfileCache();
    private final RegistryAccess registryAccess = RegistryAccess.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY);
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.SERVER_DATA);
    private final ReloadableServerRegistries.Holder reloadableRegistries = new ReloadableServerRegistries.Holder(resourceManager);
    /** Lines the server console received (command output sent to the server itself). */
    public final List<Component> consoleLog = new ArrayList<>();
    private final net.minecraft.world.flag.FeatureFlagSet worldFeatures = net.minecraft.world.flag.FeatureFlagSet.of("vanilla");
    private net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager structureManager;
    private Thread serverThread = Thread.currentThread();
    private int tickCount;
    private int port = 25565;
    private boolean running = true;

    public MinecraftServer(Path serverDirectory, boolean dedicated, long seed) {
        super("Server");
        this.serverDirectory = serverDirectory.toAbsolutePath().normalize();
        this.dedicated = dedicated;
        this.seed = seed;
        this.playerList = new PlayerList(this);
        registerDataBiomes();
    }

    /** The biomes the data declares (data/<ns>/worldgen/biome/<path>.json), added to the biome registry as the world's load does. */
    private void registerDataBiomes() {
        resourceManager.listResources("worldgen/biome", f -> f.getPath().endsWith(".json")).forEach((file, res) -> {
            net.minecraft.resources.ResourceLocation id = net.minecraft.resources.ResourceLocation.fromNamespaceAndPath(file.getNamespace(),
                    file.getPath().substring("worldgen/biome/".length(), file.getPath().length() - ".json".length()));
            if (BuiltInRegistries.BIOME.containsKey(id)) return;
            try (java.io.Reader in = new java.io.InputStreamReader(res.open(), java.nio.charset.StandardCharsets.UTF_8)) {
                com.google.gson.JsonObject o = com.google.gson.JsonParser.parseReader(in).getAsJsonObject();
                com.google.gson.JsonObject fx = o.getAsJsonObject("effects");
                net.minecraft.core.Registry.registerForHolder(BuiltInRegistries.BIOME, id, new net.minecraft.world.level.biome.Biome(
                        o.get("temperature").getAsFloat(), o.get("has_precipitation").getAsBoolean(),
                        fx.has("foliage_color") ? fx.get("foliage_color").getAsInt() : 0x77AB2F,
                        fx.has("grass_color") ? fx.get("grass_color").getAsInt() : 0x91BD59,
                        fx.get("water_color").getAsInt(), new net.minecraft.world.level.biome.BiomeGenerationSettings(List.of())));
            } catch (Exception e) {
                System.err.println("Couldn't parse biome " + id + ": " + e);
            }
        });
    }

    // ---- levels

    /** The level of that dimension, made the first time it is asked for (with the chunks saved for it). */
    public synchronized ServerLevel getLevel(ResourceKey<Level> dimension) {
        ServerLevel level = levels.get(dimension);
        if (level == null) {
            level = new ServerLevel(this, dimension);
            levels.put(dimension, level);
            level.loadChunks();
        }
        return level;
    }

    public ServerLevel overworld() {
        return getLevel(Level.OVERWORLD);
    }

    public synchronized Iterable<ServerLevel> getAllLevels() {
        if (levels.isEmpty()) overworld();
        return new ArrayList<>(levels.values());
    }

    public synchronized Set<ResourceKey<Level>> levelKeys() {
        if (levels.isEmpty()) overworld();
        return Set.copyOf(levels.keySet());
    }

    /** The feature flags the world was made with. */
    public net.minecraft.world.flag.FeatureFlagSet getWorldFeatures() {
        return worldFeatures;
    }

    /** Structure templates, saved in the world's "generated" folder. */
    public synchronized net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager getStructureManager() {
        if (structureManager == null) {
            structureManager = new net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager(
                    getWorldPath(LevelResource.GENERATED_DIR));
        }
        return structureManager;
    }

    public long getWorldSeed() {
        return seed;
    }

    // ---- players, commands, registries

    public PlayerList getPlayerList() {
        return playerList;
    }

    public Commands getCommands() {
        return commands;
    }

    /** A command source for the server itself: permission 4, at the overworld spawn. */
    public CommandSourceStack createCommandSourceStack() {
        ServerLevel level = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(level.getSharedSpawnPos()), new Vec2(0, 0), level, 4,
                "Server", Component.literal("Server"), this, null);
    }

    @Override
    public void sendSystemMessage(Component message) {
        consoleLog.add(message);
        System.out.println("[Server] " + message.getString());
    }

    public int getProfilePermissions(com.mojang.authlib.GameProfile profile) {
        return playerList.isOp(profile) ? 4 : 0;
    }

    public GameProfileCache getProfileCache() {
        return profileCache;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public ReloadableServerRegistries.Holder reloadableRegistries() {
        return reloadableRegistries;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public GameRules getGameRules() {
        return overworld().getGameRules();
    }

    // ---- folders

    public Path getServerDirectory() {
        return serverDirectory;
    }

    /** A path inside the world folder; the world folder is made on first use. */
    public Path getWorldPath(LevelResource resource) {
        Path world = serverDirectory.resolve("world");
        try {
            Files.createDirectories(world);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return world.resolve(resource.getId()).normalize();
    }

    // ---- running

    public boolean isDedicatedServer() {
        return dedicated;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTickCount() {
        return tickCount;
    }

    public boolean isRunning() {
        return running;
    }

    /** The thread that ticks this server (the one that made it, until another calls tickServer). */
    public boolean isSameThread() {
        return Thread.currentThread() == serverThread;
    }

    /** Queues a task for the tick after the given one. */
    public void tell(TickTask task) {
        execute(task);
    }

    /** One server tick: queued work, every level (with its entities and players), then the tick event. */
    public void tickServer() {
        serverThread = Thread.currentThread();
        tickCount++;
        runAllTasks();
        for (ServerLevel level : getAllLevels()) level.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Saves every level: its saved data and its chunks (region files). */
    public synchronized void saveAllChunks() {
        for (ServerLevel level : levels.values()) level.save();
    }

    /** Starts the server: it becomes the current one, its commands are registered, then starting and started. */
    public void startServer() {
        ServerLifecycleHooks.setCurrentServer(this);
        overworld();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(this));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    /** Stops the server: stopping, every player logged out, the levels saved, stopped; then no server is current. */
    public void stopServer() {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer p : List.copyOf(playerList.getPlayers())) playerList.remove(p);
        saveAllChunks();
        running = false;
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        if (ServerLifecycleHooks.getCurrentServer() == this) ServerLifecycleHooks.setCurrentServer(null);
    }
}
