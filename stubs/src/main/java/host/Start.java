// Stand-in for the host program (the game and its NeoForge loader): does what they do to start this
// mod, and no more. It builds the mod bus, constructs the @Mod class, registers the
// @EventBusSubscriber classes, fires the mod-bus events, starts an integrated server with one player
// and a client beside it in the same process, then reads lines: "/..." runs a command as the
// player, "use X Y Z" right-clicks that block with the held item and "use" alone (through the client)
// what the player looks at, "look X Y Z" turns it to face a point, "break X Y Z" and "attack X Y Z"
// left-click a block or the entity there, "key NAME" presses a key mapping or a plain key, "press NAME"
// and "release NAME" hold one down, "mouse X Y", "scroll N", "type TEXT" and "esc" work the open screen, "tick [N]"
// ticks, "screen" draws a frame (the world, the HUD, the open screen) and shows its text, "biome" the
// biome there, "join NAME" logs in another player, "as NAME LINE" acts as that one, "speak NAME" has
// one speak into the voice chat, "quit" stops; any other line is chat. What the player would see is printed.
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundOpenScreenPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.packs.PackType;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.AddPackFindersEvent;
import net.neoforged.neoforge.event.ModifyDefaultComponentsEvent;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.lwjgl.glfw.GLFW;

public final class Start {
    private static final String MOD_PACKAGE = "com.dornetor.mod";

    public final IEventBus modBus;
    public final List<Object> mods = new ArrayList<>();
    public final MinecraftServer server;
    /** Dev on the server (a new one each time the client joins again). */
    public ServerPlayer player;
    public final Minecraft client;
    /** The stand-in web API the mod's config points at (loopback). */
    public final survie.SurvieApiServer api;
    /** What the player was shown, one line each, oldest first. */
    public final List<String> seen = Collections.synchronizedList(new ArrayList<>());
    private final PrintStream out;
    /** The screen last told to the player (or open when the line came). */
    private Screen told;

    private Start(Path runDir, PrintStream out) {
        this.out = out;
        FMLEnvironment.dist = Dist.CLIENT;
        System.setProperty("fml.gameDir", runDir.toAbsolutePath().toString());
        localSettings(runDir);
        api = survie.SurvieApiServer.start(UUID.randomUUID().toString());
        survie.SurvieApiServer.writeConfig(runDir, api);
        modBus = BusBuilder.builder().build();
        client = Minecraft.getInstance();
        List<Class<?>> classes = modClasses();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null) {
                net.neoforged.fml.ModList.get().addMod(mod.value(), c);
                mods.add(construct(c));
            }
        }
        // Les autres mods que le jeu charge avec celui-ci : Spell Engine (livres de classe).
        mods.add(construct(net.spell_engine.SpellEngineMod.class));
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub == null || !List.of(sub.value()).contains(FMLEnvironment.dist)) continue;
            safely("subscriber " + c.getName(),
                    () -> (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(c));
        }
        // Le mod de chat vocal charge les plugins qu'il trouve parmi les classes du mod.
        de.maxhenkel.voicechat.plugins.VoicechatStandIn.host(classes);
        // Le jeu remplit ses propres registres avant ceux des mods.
        Object[] vanilla = {Items.AIR, MobEffects.POISON, Enchantments.SILK_TOUCH};
        // Chargement des mods : registres, charges utiles, mise en place commune puis client.
        safely("registries", () -> RegisterEvent.fireAll(modBus));
        ModifyDefaultComponentsEvent components = post(modBus, ModifyDefaultComponentsEvent::new);
        if (components != null) {
            components.getPatches().forEach((item, patch) -> item.asItem().modifyDefaultComponentsFrom(patch));
        }
        EntityAttributeCreationEvent attributes = post(modBus, EntityAttributeCreationEvent::new);
        if (attributes != null) attributes.getAttributes().forEach(DefaultAttributes::put);
        post(modBus, RegisterSpawnPlacementsEvent::new);
        post(modBus, RegisterPayloadHandlersEvent::new);
        post(modBus, () -> new AddPackFindersEvent(PackType.SERVER_DATA));
        post(modBus, FMLCommonSetupEvent::new);
        RegisterKeyMappingsEvent keys = post(modBus, RegisterKeyMappingsEvent::new);
        if (keys != null) {
            List<KeyMapping> all = new ArrayList<>(List.of(client.options.keyMappings));
            all.addAll(keys.getKeyMappings());
            client.options.keyMappings = all.toArray(new KeyMapping[0]);
        }
        EntityRenderersEvent.RegisterRenderers renderers = post(modBus, EntityRenderersEvent.RegisterRenderers::new);
        if (renderers != null) {
            // Les rendus des entités de bloc, faits comme au chargement des ressources du jeu.
            var context = new net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider.Context(client.getBlockRenderer(),
                    client.getItemRenderer(), client.getEntityRenderDispatcher(), client.getEntityModels(), client.font);
            renderers.getBlockEntityRenderers().forEach((type, provider) -> safely("renderer of " + type,
                    () -> registerRenderer(type, provider.create(context))));
        }
        RegisterMenuScreensEvent screens = post(modBus, RegisterMenuScreensEvent::new);
        if (screens != null) screens.getScreens().forEach(Start::registerScreen);
        post(modBus, RegisterParticleProvidersEvent::new);
        post(modBus, RegisterClientExtensionsEvent::new);
        post(modBus, RegisterClientTooltipComponentFactoriesEvent::new);
        post(modBus, FMLClientSetupEvent::new);

        // Le serveur intégré, son monde et le joueur.
        server = new MinecraftServer(runDir, false, 0L);
        ServerGamePacketListenerImpl.watcher = this::show;
        server.startServer();
        GameProfile profile = profile("Dev");
        server.getPlayerList().op(profile);
        connect(profile);
        // Rejoindre un serveur (« Jouer », « Se reconnecter ») ramène le client sur ce serveur-ci.
        ConnectScreen.localServer = address -> connect(profile);
        tick(1);
    }

    /** The client joins the server as that player: Dev logs in, the client gets its world and player. */
    private void connect(GameProfile profile) {
        if (server.getPlayerList().getPlayer(profile.getId()) != null) return;
        player = new ServerPlayer(server, server.overworld(), profile);
        NetworkRegistry.localPlayer = player;

        // Le client, relié au serveur dans le même processus.
        ClientPacketListener connection = new ClientPacketListener(new Link(), profile);
        client.level = new ClientLevel(connection, Level.OVERWORLD);
        client.player = new LocalPlayer(client, client.level, connection);
        client.level.addEntity(client.player);
        client.gameMode = new MultiPlayerGameMode(client, connection);
        NetworkRegistry.clientPlayer = () -> client.player;
        server.getPlayerList().placeNewPlayer(player);
    }

    /**
     * The mod's own settings for the outside servers it names, pointed at this machine: the
     * launcher manifest and ticket key of the client check (config/dornetor-verif.properties);
     * config/survie-api.properties is written for the web API stand-in.
     */
    private static void localSettings(Path runDir) {
        Path verif = runDir.resolve("config").resolve("dornetor-verif.properties");
        try {
            Files.createDirectories(verif.getParent());
            if (!Files.exists(verif)) {
                Files.writeString(verif, "mode=journal\nmanifeste=http://127.0.0.1:9/manifest.json\n"
                        + "cle=http://127.0.0.1:9/auth/game-ticket/key\ndelai=30\n");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static GameProfile profile(String name) {
        return new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }

    /** Starts the mod as the game does, with its files under {@code runDir}. */
    public static Start boot(Path runDir, PrintStream out) {
        try {
            Files.createDirectories(runDir);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new Start(runDir, out);
    }

    /** One line of input; returns what the player was shown meanwhile. */
    public List<String> input(String line) {
        int from = seen.size();
        told = client.screen;
        try {
            read(line.strip());
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            say("[start] cannot read: " + line.strip());
        }
        tellScreen();
        synchronized (seen) {
            return List.copyOf(seen.subList(from, seen.size()));
        }
    }

    private void read(String s) {
        if (s.startsWith("as ")) {
            String[] p = s.substring(3).strip().split("\\s+", 2);
            ServerPlayer who = server.getPlayerList().getPlayerByName(p[0]);
            if (who == null || p.length < 2) {
                say("no player " + p[0]);
            } else if (!act(who, p[1].strip())) {
                server.execute(() -> who.connection.handleChat(p[1].strip()));
                tick(1);
            }
        } else if (act(player, s)) {
            // a line the player acts by, done above
        } else if (s.startsWith("join ") && server.getPlayerList().getPlayerByName(s.substring(5).strip()) != null) {
            say(s.substring(5).strip() + " is already on the server");
        } else if (s.startsWith("join ")) {
            ServerPlayer joined = new ServerPlayer(server, server.overworld(), profile(s.substring(5).strip()));
            server.execute(() -> server.getPlayerList().placeNewPlayer(joined));
            tick(1);
        } else if (s.startsWith("key ")) {
            String name = s.substring(4).strip();
            KeyMapping k = KeyMapping.get(name);
            InputConstants.Key plain = k == null ? plainKey(name) : null;
            if (k != null) {
                KeyMapping.click(k.getKey());
                tick(1);
            } else if (plain == null) {
                say("no key mapping or key " + name);
            } else {
                // A plain key, pressed and let go: the open screen gets it first, as from the keyboard.
                hold(plain, true);
                hold(plain, false);
                tick(1);
            }
        } else if (s.startsWith("press ") || s.startsWith("release ")) {
            String name = s.substring(s.indexOf(' ') + 1).strip();
            KeyMapping k = KeyMapping.get(name);
            InputConstants.Key key = k != null ? k.getKey() : plainKey(name);
            if (key == null) {
                say("no key mapping or key " + name);
            } else {
                hold(key, s.startsWith("press "));
                tick(1);
            }
        } else if (s.startsWith("look ")) {
            String[] p = s.substring(5).strip().split("\\s+");
            look(new Vec3(Double.parseDouble(p[0]), Double.parseDouble(p[1]), Double.parseDouble(p[2])));
        } else if (s.startsWith("speak ")) {
            speak(s.substring(6).strip());
        } else if (s.startsWith("mouse ")) {
            String[] p = s.substring(6).strip().split("\\s+");
            double scale = client.getWindow().getGuiScale();
            long window = client.getWindow().getWindow();
            int button = p.length > 2 ? Integer.parseInt(p[2]) : GLFW.GLFW_MOUSE_BUTTON_LEFT;
            client.mouseHandler.onMove(window, Double.parseDouble(p[0]) * scale, Double.parseDouble(p[1]) * scale);
            drawn(false); // a frame is drawn with the pointer there before the press arrives
            client.mouseHandler.onPress(window, button, GLFW.GLFW_PRESS, 0);
            client.mouseHandler.onPress(window, button, GLFW.GLFW_RELEASE, 0);
            tick(2);
        } else if (s.startsWith("scroll ")) {
            drawn(false); // a frame is drawn first, so the screen knows how far it can scroll
            client.mouseHandler.onScroll(client.getWindow().getWindow(), 0, Double.parseDouble(s.substring(7).strip()));
            tick(1);
        } else if (s.startsWith("type ")) {
            s.substring(5).codePoints().forEach(c -> client.keyboardHandler.charTyped(client.getWindow().getWindow(), c, 0));
            tick(1);
        } else if (s.equals("esc")) {
            long window = client.getWindow().getWindow();
            client.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_PRESS, 0);
            client.keyboardHandler.keyPress(window, GLFW.GLFW_KEY_ESCAPE, 0, GLFW.GLFW_RELEASE, 0);
            tick(1);
        } else if (s.equals("tick") || s.startsWith("tick ")) {
            tick(s.length() > 5 ? Integer.parseInt(s.substring(5).strip()) : 1);
        } else if (s.equals("biome")) {
            // Ce que l'écran de débogage (F3) montre : le biome où le joueur se tient.
            say("[biome] " + player.level().getBiome(player.blockPosition()).unwrapKey().map(k -> k.location().toString()).orElse("?"));
        } else if (s.equals("screen")) {
            told = client.screen;
            drawn(true).forEach(this::say);
        } else if (!s.isEmpty()) {
            client.player.connection.sendChat(s);
            tick(1);
        }
    }

    /** A line that a player acts by (a command, use, click, walk, break, attack) done as {@code who}; false if it is none. */
    private boolean act(ServerPlayer who, String s) {
        String[] p = s.split("\\s+");
        if (s.startsWith("/")) {
            server.execute(() -> who.connection.handleChatCommand(s.substring(1)));
        } else if (s.equals("use") && who == player) {
            // Dev's right-click goes through the client, on what its player looks at.
            if (client.screen != null) {
                say("[start] a screen is open (esc closes it)");
                return true;
            }
            long window = client.getWindow().getWindow();
            client.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_PRESS, 0);
            client.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GLFW.GLFW_RELEASE, 0);
            tick(2);
        } else if (s.equals("use")) {
            server.execute(() -> who.gameMode.useItem(who, who.level(), who.getMainHandItem(), InteractionHand.MAIN_HAND));
        } else if (p[0].equals("use")) {
            BlockPos pos = new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            Direction face = p.length > 4 ? Direction.byName(p[4]) : Direction.UP;
            server.execute(() -> who.gameMode.useItemOn(who.getMainHandItem(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false)));
        } else if (p[0].equals("click") || p[0].equals("attack")) {
            Vec3 at = new Vec3(Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            Entity e = who.level().getEntities(who, new AABB(at, at).inflate(1.5)).stream()
                    .min(Comparator.comparingDouble(x -> x.position().distanceToSqr(at))).orElse(null);
            if (e == null) {
                say("no entity at " + s.substring(p[0].length()).strip());
                return true;
            }
            if (p[0].equals("attack")) return leftClick(who, new EntityHitResult(e, at), () -> who.attack(e), e);
            server.execute(() -> {
                // As the connection does for a right-click on an entity: the precise click, then the plain one.
                if (!interact(who, e, InteractionHand.MAIN_HAND, at)) interact(who, e, InteractionHand.MAIN_HAND, null);
            });
        } else if (p[0].equals("break")) {
            BlockPos pos = new BlockPos(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3]));
            return leftClick(who, new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false),
                    () -> who.gameMode.handleBlockBreakAction(pos), null);
        } else if (p[0].equals("walk")) {
            Vec3 by = new Vec3(Double.parseDouble(p[1]), Double.parseDouble(p[2]), Double.parseDouble(p[3]));
            server.execute(() -> who.move(MoverType.PLAYER, by));
        } else {
            return false;
        }
        tick(1);
        return true;
    }

    /**
     * A right-click on an entity as the connection takes it: at a point of it (EntityInteractSpecific)
     * or, {@code at} null, plainly (EntityInteract, then the entity's own use); true when it was taken.
     */
    private static boolean interact(ServerPlayer who, Entity e, InteractionHand hand, Vec3 at) {
        ItemStack held = who.getItemInHand(hand);
        if (at != null) {
            return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteractSpecific(who, who.level(), hand, e, held)).isCanceled();
        }
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(who, who.level(), hand, e, held)).isCanceled()) return true;
        return e.interact(who, hand).consumesAction();
    }

    /**
     * A left-click aimed at {@code aim}: Dev's goes through the client (mouse button, attack key, the
     * client's game mode, then the server); another player's is done on the server. A living target's
     * health is shown after, a block what stands there after.
     */
    private boolean leftClick(ServerPlayer who, HitResult aim, Runnable onServer, Entity target) {
        if (who != player) {
            server.execute(onServer);
            tick(1);
        } else if (client.screen != null) {
            say("[start] a screen is open (esc closes it)");
            return true;
        } else {
            HitResult before = client.hitResult;
            Entity picked = client.crosshairPickEntity;
            client.hitResult = aim;
            client.crosshairPickEntity = target;
            long window = client.getWindow().getWindow();
            client.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_PRESS, 0);
            client.mouseHandler.onPress(window, GLFW.GLFW_MOUSE_BUTTON_LEFT, GLFW.GLFW_RELEASE, 0);
            try {
                client.handleKeybinds(); // the click lands on the aim this line gives
            } finally {
                client.hitResult = before;
                client.crosshairPickEntity = picked;
            }
            tick(2);
        }
        if (target instanceof LivingEntity living) {
            say("[hit] " + living.getName().getString() + " " + living.getHealth() + "/" + living.getMaxHealth());
        } else if (aim instanceof BlockHitResult block) {
            say("[block] " + block.getBlockPos().toShortString() + " "
                    + BuiltInRegistries.BLOCK.getKey(who.level().getBlockState(block.getBlockPos()).getBlock()));
        }
        return true;
    }

    /** The game's plain key of that name ({@code key.keyboard.enter}, {@code key.mouse.right}...), or null. */
    private static InputConstants.Key plainKey(String name) {
        try {
            return InputConstants.getKey(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The key goes down or up on the client, as the keyboard or mouse reports it, with the modifier keys held now. */
    private void hold(InputConstants.Key key, boolean down) {
        long window = client.getWindow().getWindow();
        int action = down ? GLFW.GLFW_PRESS : GLFW.GLFW_RELEASE;
        int mods = 0;
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT)) mods |= GLFW.GLFW_MOD_SHIFT;
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL)) mods |= GLFW.GLFW_MOD_CONTROL;
        if (InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_ALT) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_ALT)) mods |= GLFW.GLFW_MOD_ALT;
        if (key.getType() == InputConstants.Type.MOUSE) {
            client.mouseHandler.onPress(window, key.getValue(), action, mods);
        } else {
            client.keyboardHandler.keyPress(window, key.getValue(), 0, action, mods);
        }
    }

    /** Dev turns to face that point: its client player first, then the server learns the new rotation. */
    private void look(Vec3 at) {
        LocalPlayer me = client.player;
        if (me == null) {
            say("[start] no player in a world");
            return;
        }
        Vec3 d = at.subtract(me.getEyePosition());
        float yRot = (float) Math.toDegrees(Math.atan2(-d.x, d.z));
        float xRot = (float) -Math.toDegrees(Math.atan2(d.y, Math.sqrt(d.x * d.x + d.z * d.z)));
        me.moveTo(me.getX(), me.getY(), me.getZ(), yRot, xRot);
        me.setYHeadRot(yRot);
        server.execute(() -> {
            player.setYRot(yRot);
            player.setXRot(xRot);
            player.setYHeadRot(yRot);
        });
        tick(1);
        HitResult hit = client.hitResult;
        say("[look] " + (hit instanceof BlockHitResult b && hit.getType() == HitResult.Type.BLOCK
                ? BuiltInRegistries.BLOCK.getKey(client.level.getBlockState(b.getBlockPos()).getBlock()) + " at "
                        + b.getBlockPos().toShortString() + " " + b.getDirection().getName()
                : hit instanceof EntityHitResult e ? e.getEntity().getName().getString()
                : "nothing in reach"));
    }

    /**
     * That player speaks one frame into the microphone: the voice chat hands it to the mod, whose
     * code (or the voice chat itself) delivers it; what each player's voice connection received is shown.
     */
    private void speak(String name) {
        ServerPlayer who = server.getPlayerList().getPlayerByName(name);
        de.maxhenkel.voicechat.plugins.VoicechatStandIn vc = de.maxhenkel.voicechat.plugins.VoicechatStandIn.hosted();
        if (who == null || vc == null) {
            say("no player " + name + (vc == null ? " (no voice chat)" : ""));
            return;
        }
        java.util.Map<ServerPlayer, Integer> heard = new LinkedHashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) heard.put(p, voiceOf(vc, p).size());
        server.execute(() -> vc.server().microphone(who.getUUID(), new byte[] {(byte) 0xF8, (byte) 0xFF, (byte) 0xFE}, false));
        tick(1);
        heard.forEach((p, before) -> {
            List<Object> got = voiceOf(vc, p);
            for (Object packet : got.subList(Math.min(before, got.size()), got.size())) {
                String kind = packet instanceof de.maxhenkel.voicechat.api.packets.EntitySoundPacket e
                        ? "near" + (e.isWhispering() ? ", whispering" : "") : "static";
                say((p == player ? "" : "[" + p.getGameProfile().getName() + "] ") + "[voice] " + name + " (" + kind + ")");
            }
        });
    }

    private static List<Object> voiceOf(de.maxhenkel.voicechat.plugins.VoicechatStandIn vc, ServerPlayer p) {
        return vc.server().getConnectionOf(p.getUUID()) instanceof de.maxhenkel.voicechat.plugins.VoicechatStandIn.Connection c
                ? c.received() : List.of();
    }

    /** Ticks the server and the client {@code n} times; a screen opened or closed meanwhile is told. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            client.tick();
            tellScreen();
        }
    }

    /** Tells the screen now open (or that none is) when it is not the one told last. */
    private void tellScreen() {
        if (client.screen == told) return;
        told = client.screen;
        say(told == null ? "[screen] closed" : "[screen] " + told.getClass().getSimpleName() + " " + told.getTitle().getString());
    }

    /** The text the open screen draws, one line each. */
    public List<String> screen() {
        return drawn(false);
    }

    /** The text the open screen draws (with no screen, the HUD), one line each, with where it is drawn when {@code at}. */
    private List<String> drawn(boolean at) {
        Screen s = client.screen;
        GuiGraphics g = new GuiGraphics(client, new MultiBufferSource.BufferSource(
                new ByteBufferBuilder(256), new LinkedHashMap<>()));
        List<String> lines = new ArrayList<>();
        lines.add(s == null ? "[screen] none; the HUD:" : "[screen] " + s.getClass().getSimpleName() + " " + s.getTitle().getString());
        // As each frame of the game: the world first (the stages mods draw in), then the HUD, then the open screen over it.
        if (client.level != null) {
            if (safely("drawing the world", () -> client.gameRenderer.renderLevel(client.getTimer()))) {
                for (GuiGraphics.DrawnText t : client.gameRenderer.worldText()) {
                    lines.add("  " + t.text() + (at ? "  @" + t.x() + "," + t.y() + " (in the world)" : ""));
                }
            }
            client.gui.render(g, client.getTimer());
        }
        if (s != null) {
            double scale = client.getWindow().getGuiScale();
            s.render(g, (int) (client.mouseHandler.xpos() / scale), (int) (client.mouseHandler.ypos() / scale), 0f);
        }
        for (GuiGraphics.DrawnText t : g.drawnText()) lines.add("  " + t.text() + (at ? "  @" + t.x() + "," + t.y() : ""));
        return lines;
    }

    public void stop() {
        client.setScreen(null);
        server.stopServer();
        api.stop();
    }

    private void show(ServerPlayer to, Object what) {
        boolean own = to == NetworkRegistry.localPlayer;
        String shown = what instanceof ClientboundSystemChatPacket chat ? (chat.overlay() ? "[action bar] " : "[chat] ") + chat.content().getString()
                : what instanceof ClientboundOpenScreenPacket open ? "[packet] open screen " + open.getTitle().getString()
                : what instanceof Packet<?> packet ? "[packet] " + packet.getClass().getSimpleName()
                : what instanceof CustomPacketPayload payload ? "[payload] " + payload.type().id() : "[sent] " + what;
        say(own ? shown : "[" + to.getGameProfile().getName() + "] " + shown);
        if (!own) return;
        // Le client de ce processus lit ce que reçoit son joueur.
        if (what instanceof ClientboundSystemChatPacket chat) {
            client.execute(() -> {
                if (client.getConnection() != null) client.getConnection().handleSystemChat(chat.content(), chat.overlay());
            });
        } else if (what instanceof ClientboundOpenScreenPacket open) {
            client.execute(() -> MenuScreens.create(open.getType(), client, open.getContainerId(), open.getTitle(), open.getExtraData()));
        }
    }

    private void say(String line) {
        seen.add(line);
        out.println(line);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void registerRenderer(BlockEntityType<?> type, net.minecraft.client.renderer.blockentity.BlockEntityRenderer<?> renderer) {
        client.getBlockEntityRenderDispatcher().register((BlockEntityType) type, (net.minecraft.client.renderer.blockentity.BlockEntityRenderer) renderer);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerScreen(MenuType<?> type, MenuScreens.ScreenConstructor<?, ?> factory) {
        MenuScreens.register((MenuType) type, (MenuScreens.ScreenConstructor) factory);
    }

    /** The mod's classes, found as the loader finds them: every class file under its package. */
    private static List<Class<?>> modClasses() {
        List<Class<?>> found = new ArrayList<>();
        ClassLoader loader = Start.class.getClassLoader();
        try {
            for (URL url : Collections.list(loader.getResources(MOD_PACKAGE.replace('.', '/')))) {
                if (!"file".equals(url.getProtocol())) continue;
                Path root = Paths.get(url.toURI());
                try (Stream<Path> files = Files.walk(root)) {
                    for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                        String rel = root.relativize(f).toString();
                        if (!rel.endsWith(".class")) continue;
                        String name = MOD_PACKAGE + "." + rel.substring(0, rel.length() - 6).replace(File.separatorChar, '.');
                        try {
                            found.add(Class.forName(name, false, loader));
                        } catch (Throwable t) {
                            // a class the loader cannot link is skipped, as a broken one would be
                        }
                    }
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list the mod's classes", e);
        }
        return found;
    }

    private Object construct(Class<?> c) {
        for (Constructor<?> k : c.getConstructors()) {
            Class<?>[] p = k.getParameterTypes();
            Object[] args = new Object[p.length];
            boolean ok = true;
            for (int i = 0; i < p.length; i++) {
                if (p[i] == IEventBus.class) args[i] = modBus;
                else if (p[i] == Dist.class) args[i] = FMLEnvironment.dist;
                else ok = false;
            }
            if (!ok) continue;
            try {
                return k.newInstance(args);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot construct " + c.getName(), e.getCause() != null ? e.getCause() : e);
            }
        }
        throw new IllegalStateException("no constructor the loader can call on " + c.getName());
    }

    private <E extends Event> E post(IEventBus bus, Supplier<E> event) {
        E e = event.get();
        return safely(e.getClass().getSimpleName(), () -> bus.post(e)) ? e : null;
    }

    private boolean safely(String what, Runnable r) {
        try {
            r.run();
            return true;
        } catch (RuntimeException | LinkageError e) {
            out.println("[start] " + what + " failed: " + e);
            return false;
        }
    }

    /** The client's link to the server in this process. */
    private final class Link implements ClientPacketListener.ServerLink {
        @Override public void sendCommand(String command) { server.execute(() -> player.connection.handleChatCommand(command)); }
        @Override public void sendChat(String message) { server.execute(() -> player.connection.handleChat(message)); }
        @Override public void clickContainer(int containerId, int slotId, int button, ClickType clickType) {
            server.execute(() -> {
                if (player.containerMenu.containerId == containerId) player.containerMenu.clicked(slotId, button, clickType, player);
            });
        }
        @Override public void clickMenuButton(int containerId, int buttonId) {
            server.execute(() -> {
                if (player.containerMenu.containerId == containerId) player.containerMenu.clickMenuButton(player, buttonId);
            });
        }
        @Override public void closeContainer(int containerId) { server.execute(player::closeContainer); }
        @Override public void attack(int entityId) {
            server.execute(() -> {
                var target = player.serverLevel().getEntity(entityId);
                if (target != null) player.attack(target);
            });
        }
        @Override public void destroyBlock(BlockPos pos) { server.execute(() -> player.gameMode.destroyBlock(pos)); }
        @Override public void setCreativeSlot(int slot, ItemStack stack) { server.execute(() -> player.getInventory().setItem(slot, stack)); }
        @Override public void send(Packet<?> packet) { say("[sent] " + packet.getClass().getSimpleName()); }
        @Override public void useItemOn(InteractionHand hand, BlockHitResult hit) {
            server.execute(() -> player.gameMode.useItemOn(player.getItemInHand(hand), hand, hit));
        }
        @Override public void useItem(InteractionHand hand) {
            server.execute(() -> player.gameMode.useItem(player, player.level(), player.getItemInHand(hand), hand));
        }
        @Override public void interact(int entityId, InteractionHand hand, Vec3 at) {
            server.execute(() -> {
                Entity target = player.serverLevel().getEntity(entityId);
                if (target != null) Start.interact(player, target, hand, at);
            });
        }
        @Override public void shiftKeyDown(boolean down) { server.execute(() -> player.setShiftKeyDown(down)); }
    }

    public static void main(String[] args) throws IOException {
        Start start = boot(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        start.say("[start] ready: " + start.mods.size() + " mod(s); type /command, chat, use [X Y Z [FACE]], look X Y Z, click X Y Z, walk DX DY DZ,"
                + " break X Y Z, attack X Y Z, key NAME, press NAME, release NAME, mouse X Y [BUTTON], scroll N, type TEXT, esc, tick [N], screen, biome,"
                + " join NAME, as NAME LINE, speak NAME or quit");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.strip().equals("quit")) break;
            start.input(line);
        }
        start.stop();
        System.exit(0);
    }
}
