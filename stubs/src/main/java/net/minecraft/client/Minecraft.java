// Stand-in for Minecraft (net.minecraft.client.Minecraft): holds only what this mod calls.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;
import com.mojang.authlib.minecraft.MinecraftSessionService;
import com.mojang.authlib.yggdrasil.ProfileResult;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Function;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.MobEffectTextureManager;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.world.entity.Entity;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.server.packs.resources.MultiPackResourceManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Minecraft implements Executor {
    public static final boolean ON_OSX = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final MouseHandler mouseHandler;
    public final KeyboardHandler keyboardHandler;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final LevelRenderer levelRenderer = new LevelRenderer();
    public LocalPlayer player;
    public ClientLevel level;
    public MultiPlayerGameMode gameMode;
    public Screen screen;
    public HitResult hitResult;
    public Entity crosshairPickEntity;

    private final Window window;
    private final User user;
    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final DeltaTracker.Timer timer = new DeltaTracker.Timer();
    private final SoundManager soundManager = new SoundManager();
    private final MusicManager musicManager = new MusicManager(this);
    private final Tutorial tutorial;
    private final ModelManager modelManager = new ModelManager();
    private final ItemRenderer itemRenderer = new ItemRenderer();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher(new BlockModelShaper(modelManager));
    private final EntityModelSet entityModels = new EntityModelSet();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher(itemRenderer, blockRenderer,
            new ItemInHandRenderer(itemRenderer), entityModels, font);
    private final ResourceManager resourceManager = new MultiPackResourceManager(PackType.CLIENT_RESOURCES);
    private final TextureManager textureManager = new TextureManager(resourceManager);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final BlockEntityRenderDispatcher blockEntityRenderDispatcher = new BlockEntityRenderDispatcher();
    private final PackRepository resourcePackRepository = new PackRepository();
    private volatile boolean running = true;
    private final RenderTarget mainRenderTarget = new RenderTarget(true);
    private final BlockColors blockColors = new BlockColors();
    private final SkinManager skinManager = new SkinManager();
    private final MobEffectTextureManager mobEffectTextures = new MobEffectTextureManager(
            modelManager.getAtlas(ResourceLocation.withDefaultNamespace("textures/atlas/mob_effects.png")));
    /**
     * This stub always uses Proxy.NO_PROXY, while the game takes its proxy from its launch
     * settings.
     */
    private final Proxy proxy = Proxy.NO_PROXY;
    private Overlay overlay;
    private long lastTickNanos = System.nanoTime();
    private long frameTimeNs;
    private final ToastComponent toasts = new ToastComponent();
    private ServerData currentServer;
    private Entity cameraEntity;
    private boolean pause;

    public Minecraft(File gameDirectory, Window window, User user) {
        instance = this;
        this.gameDirectory = gameDirectory;
        this.window = window;
        this.user = user;
        this.gameThread = Thread.currentThread();
        this.options = new Options(this, gameDirectory);
        this.mouseHandler = new MouseHandler(this);
        this.keyboardHandler = new KeyboardHandler(this);
        this.tutorial = new Tutorial(this);
        this.mainRenderTarget.resize(window.getWidth(), window.getHeight(), ON_OSX);
    }

    /**
     * The running client; made on first use with a 854x480 window at gui scale 2 and an offline user,
     * in the run folder (system property fml.gameDir, else ./run).
     */
    public static Minecraft getInstance() {
        if (instance == null) {
            String name = "Dev";
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            // The game's getInstance only returns the client built at startup and never builds
            // one, while this stub creates one on its first call.
            new Minecraft(new File(System.getProperty("fml.gameDir", "run")).getAbsoluteFile(), new Window(854, 480, 2.0), new User(name, id));
        }
        return instance;
    }

    /**
     * Opens a screen (ScreenEvent.Opening may swap or cancel it), closes the old one (Closing, removed),
     * and builds the new one at the window's gui size.
     */
    public void setScreen(Screen guiScreen) {
        Screen old = screen;
        if (guiScreen != null && guiScreen != old) {
            ScreenEvent.Opening opening = NeoForge.EVENT_BUS.post(new ScreenEvent.Opening(old, guiScreen));
            if (opening.isCanceled()) {
                return;
            }
            guiScreen = opening.getNewScreen();
        }
        if (old != null && guiScreen != old) {
            NeoForge.EVENT_BUS.post(new ScreenEvent.Closing(old));
            old.removed();
        }
        screen = guiScreen;
        if (guiScreen != null) {
            guiScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    /**
     * One client tick, between ClientTickEvent.Pre and Post: queued tasks, the key mappings pressed
     * since the last tick (when no screen is open), the open screen, the playing sounds.
     */
    public void tick() {
        long now = System.nanoTime();
        // In this stub the frame time is the gap between the last two tick calls, while the game's
        // getFrameTimeNs gives how long the last rendered frame took.
        frameTimeNs = now - lastTickNanos;
        lastTickNanos = now;
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
        runAllTasks();
        // The camera follows its entity between drawn frames, as the game's frames (several a tick) place it.
        if (level != null && getCameraEntity() != null) {
            gameRenderer.getMainCamera().setup(level, getCameraEntity(), !options.getCameraType().isFirstPerson(), false, 1.0F);
        }
        // Ce que le joueur vise, choisi dans le monde du client à chaque tick.
        gameRenderer.pick(1.0F);
        if (screen == null && player != null) {
            handleKeybinds();
        }
        // In this stub any pause screen pauses the game, while the game pauses only in a
        // single-player world that is not opened to LAN.
        pause = screen != null && screen.isPauseScreen();
        timer.setPaused(pause);
        if (screen != null) {
            screen.tick();
        }
        // The held slot goes to the server; the world's entities (the player among them), then its block entities, tick.
        if (!pause && gameMode != null) gameMode.tick();
        if (!pause && level != null) level.tickEntities();
        soundManager.tick();
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** The key mappings clicked since the last look: hotbar, inventory, chat, attack and use. */
    public void handleKeybinds() {
        // Only these keys are read in this stub. The game's handleKeybinds also handles others,
        // such as perspective, drop and swap hands. It also keeps using and attacking while those
        // keys are held, not only on clicks.
        for (int i = 0; i < 9; i++) {
            if (options.keyHotbarSlots[i].consumeClick()) {
                player.getInventory().selected = i;
            }
        }
        while (options.keyInventory.consumeClick()) {
            setScreen(new InventoryScreen(player));
        }
        while (options.keyChat.consumeClick()) {
            setScreen(new ChatScreen(""));
        }
        while (options.keyAttack.consumeClick()) {
            startAttack();
        }
        while (options.keyUse.consumeClick()) {
            startUseItem();
        }
    }

    /**
     * Use key: for each hand, the mod may cancel it; else what the player looks at is right-clicked
     * (the entity at its hit point then plainly, or the block at its hit point), and when that does
     * nothing the held item is used.
     */
    private void startUseItem() {
        // Unlike the game, this stub sets no right-click delay. It also doesn't check whether a
        // block is being broken or the player's hands are busy before acting.
        if (gameMode == null) {
            return;
        }
        for (InteractionHand hand : InteractionHand.values()) {
            InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                    new InputEvent.InteractionKeyMappingTriggered(1, options.keyUse, hand));
            if (event.isCanceled()) {
                if (event.shouldSwingHand()) {
                    player.swing(hand);
                }
                return;
            }
            net.minecraft.world.item.ItemStack held = player.getItemInHand(hand);
            if (hitResult instanceof EntityHitResult hit) {
                InteractionResult result = gameMode.interactAt(player, hit.getEntity(), hit, hand);
                if (!result.consumesAction()) {
                    result = gameMode.interact(player, hit.getEntity(), hand);
                }
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) {
                        player.swing(hand);
                    }
                    return;
                }
            } else if (hitResult instanceof net.minecraft.world.phys.BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK) {
                InteractionResult result = gameMode.useItemOn(player, hand, hit);
                if (result.consumesAction()) {
                    if (result.shouldSwing() && event.shouldSwingHand()) {
                        player.swing(hand);
                    }
                    return;
                }
                if (result == InteractionResult.FAIL) {
                    return;
                }
            }
            // Unlike the game, a held-item use that takes effect here neither swings the hand nor
            // tells the in-hand renderer that the item was used.
            if (!held.isEmpty() && gameMode.useItem(player, hand).consumesAction()) {
                return;
            }
        }
    }

    /** Attack key: the mod may cancel it; else the entity under the crosshair is attacked, or the block there broken. */
    private void startAttack() {
        // Unlike the game, this stub has no miss delay and no busy-hands check. It also doesn't
        // reset attack strength when the crosshair hits nothing.
        InputEvent.InteractionKeyMappingTriggered event = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(0, options.keyAttack, InteractionHand.MAIN_HAND));
        if (!event.isCanceled() && hitResult instanceof EntityHitResult hit && gameMode != null) {
            gameMode.attack(player, hit.getEntity());
        } else if (!event.isCanceled() && hitResult instanceof net.minecraft.world.phys.BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK && gameMode != null) {
            gameMode.startDestroyBlock(hit.getBlockPos(), hit.getDirection());
        }
        if (event.shouldSwingHand()) {
            player.swing(InteractionHand.MAIN_HAND);
        }
    }

    public void runAllTasks() {
        Runnable r;
        while ((r = tasks.poll()) != null) {
            r.run();
        }
    }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == gameThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void tell(Runnable task) {
        tasks.add(task);
    }

    public boolean isPaused() {
        return pause;
    }

    public void pauseGame(boolean pauseOnly) {
        if (screen == null) {
            setScreen(new PauseScreen(!pauseOnly));
        }
    }

    /** Leaves the world: forgets level, player, game mode and server. */
    public void disconnect() {
        level = null;
        player = null;
        gameMode = null;
        currentServer = null;
        cameraEntity = null;
        hitResult = null;
        crosshairPickEntity = null;
        setScreen(null);
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public void setCurrentServer(ServerData serverData) {
        this.currentServer = serverData;
    }

    public Entity getCameraEntity() {
        return cameraEntity != null ? cameraEntity : player;
    }

    public void setCameraEntity(Entity entity) {
        this.cameraEntity = entity;
    }

    public Window getWindow() {
        return window;
    }

    public User getUser() {
        return user;
    }

    public GameProfile getGameProfile() {
        return new GameProfile(user.getProfileId(), user.getName());
    }

    /** No session server here: the profiles known are this user's and those of the players in the tab list. */
    public MinecraftSessionService getMinecraftSessionService() {
        return (id, requireSecure) -> {
            if (id.equals(user.getProfileId())) {
                return new ProfileResult(getGameProfile());
            }
            ClientPacketListener connection = getConnection();
            PlayerInfo info = connection == null ? null : connection.getPlayerInfo(id);
            return info == null ? null : new ProfileResult(info.getProfile());
        };
    }

    /** The client's resources: the assets folders of the packs on the class path. */
    public ResourceManager getResourceManager() {
        return resourceManager;
    }

    public DeltaTracker getTimer() {
        return timer;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public ItemRenderer getItemRenderer() {
        return itemRenderer;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public BlockRenderDispatcher getBlockRenderer() {
        return blockRenderer;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }

    public RenderBuffers renderBuffers() {
        return renderBuffers;
    }

    public BlockEntityRenderDispatcher getBlockEntityRenderDispatcher() {
        return blockEntityRenderDispatcher;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    /** Asks the game to quit: the start's loop ends once it sees the client is no longer running. */
    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public ModelManager getModelManager() {
        return modelManager;
    }

    public EntityModelSet getEntityModels() {
        return entityModels;
    }

    public Function<ResourceLocation, TextureAtlasSprite> getTextureAtlas(ResourceLocation location) {
        return modelManager.getAtlas(location)::getSprite;
    }

    public SkinManager getSkinManager() {
        return skinManager;
    }

    public MobEffectTextureManager getMobEffectTextures() {
        return mobEffectTextures;
    }

    public Proxy getProxy() {
        return proxy;
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public long getFrameTimeNs() {
        return frameTimeNs;
    }

    /** Saves the six faces of a panorama (as captured here: blank) under screenshots/panorama. */
    public Component grabPanoramixScreenshot(File gameDirectory, int width, int height) {
        // The game renders six turned views of the world and reports the result through a
        // translatable message, while this stub writes blank images and a literal message.
        File dir = new File(new File(gameDirectory, "screenshots"), "panorama");
        dir.mkdirs();
        try {
            for (int i = 0; i < 6; i++) {
                try (NativeImage image = new NativeImage(width, height, false)) {
                    image.writeToFile(new File(dir, "panorama_" + i + ".png").toPath());
                }
            }
            return Component.literal("Panorama saved in " + dir.getName());
        } catch (IOException e) {
            return Component.literal("Couldn't save panorama: " + e.getMessage());
        }
    }

    public BlockColors getBlockColors() {
        return blockColors;
    }

    public ToastComponent getToasts() {
        return toasts;
    }
}
