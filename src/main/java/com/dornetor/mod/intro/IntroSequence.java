/*
 * Runs a scripted storm-and-shipwreck scene for each player in the intro dimension, then hands the
 * player over to IntroQuest. start builds a private ship, captain and Léon, stores the player's
 * inventory and registers a Run in RUNS. onServerTick then advances every Run one tick at a time
 * through the Step enum, using stepT, mark and dialogOpen to time each cue and to wait for
 * dialogue to close. Messages from the client arrive through StoryNet handlers, which clear
 * dialogOpen or report the end of the wake-up scene, and those flags gate the steps. cleanup
 * removes the scene entities and client overlays when a run is replaced or the player logs out;
 * finish also restores the stored inventory and frees the player's island, and a persistent flag
 * makes a reconnecting player restart the scene after a short delay.
 */
package com.dornetor.mod.intro;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;
import com.dornetor.mod.entity.KrakenEntity;
import com.dornetor.mod.entity.KrakenTentacleEntity;
import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.dornetor.mod.entity.npc.NpcDefinition;
import com.dornetor.mod.entity.npc.NpcRegistry;
import com.dornetor.mod.gear.ClassChoice;
import com.dornetor.mod.ship.BailingBucketItem;
import com.dornetor.mod.ship.ShipDockBlock;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.sound.ModSounds;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.voice.VoiceMute;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundGameEventPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Le déroulé de l'intro sur le sloop : un état par joueur, avancé chaque tick
 * serveur. S'arrête proprement au logout et à « /intro fin ».
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class IntroSequence {

    /** Dimension de l'intro. */
    public static final ResourceKey<Level> DIM = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "intro"));

    /** Niveau de la mer. */
    static final int SEA = 62;
    /**
     * Base spawn point of the ship at sea. start adds the island offset and 100 blocks per slot to
     * X, so ships of players on the same island start apart.
     */
    private static final double START_X = -150.5, START_Z = 295.5;
    /**
     * Heading given to both the ship and the player when the player is placed on deck in start.
     */
    private static final float START_YAW = 90f;
    /** Virage et vitesse imposés au navire pendant la croisière. */
    private static final float TURN = 0.20f, CRUISE = 0.16f;

    /** Point d'échouage sur la plage, relatif à l'île du joueur. */
    static final int WAKE_X = 9, WAKE_Z = 72;
    /** Tag des PNJ de l'intro : /intro fin les retire. */
    static final String NPC_TAG = "dornetor_intro_pnj";

    /** Inventaire du joueur, vidé au départ de l'intro ; rendu à /intro fin. */
    static final String BACKUP = "dornetor_intro_inventaire";
    /**
     * Persistent flag set by start and cleared by wakeOnBeach or finish. onLogin reads it to
     * decide whether a returning player still in the intro dimension gets the scene restarted.
     */
    private static final String AT_SEA = "dornetor_intro_mer";

    /** Nombre d'emplacements de départ par île. */
    static final int SLOTS = 3;
    /**
     * Persistent key holding the player's slot. It is read back modulo SLOTS, so any stored
     * integer still maps into 0 to 2.
     */
    private static final String SLOT = "dornetor_intro_slot";

    /** Le slot du joueur : persistant tant qu'il n'est pas libéré. Sinon le plus bas
     * libre parmi les joueurs de la même île ; à défaut, un slot tiré de son UUID. */
    static int slot(ServerPlayer p) {
        CompoundTag d = p.getPersistentData();
        // A stored slot wins, so the result stays the same across calls until freeSlot removes it.
        if (d.contains(SLOT)) return Math.floorMod(d.getInt(SLOT), SLOTS);
        Set<Integer> used = new HashSet<>();
        // Only players whose island matches this one compete for slots.
        int isl = IntroIslands.island(p);
        // Another player occupies a slot only if they already hold one, share the island, and are
        // either in the intro dimension or running a scene; players elsewhere never block a slot.
        for (ServerPlayer o : p.server.getPlayerList().getPlayers())
            if (o != p && o.getPersistentData().contains(SLOT)
                    && IntroIslands.islandOf(o) == isl
                    && (o.level().dimension().equals(DIM) || RUNS.containsKey(o.getUUID())))
                used.add(o.getPersistentData().getInt(SLOT));
        // Worked example: if the others hold slots 0 and 2, k stops at 1.
        int k = 0;
        while (k < SLOTS && used.contains(k)) k++; // slot libre le plus bas
        // When all three slots are taken the slot comes from the UUID hash, so two players can end
        // up sharing one; floorMod keeps a negative hash inside 0 to 2.
        if (k >= SLOTS) k = Math.floorMod(p.getUUID().hashCode(), SLOTS);
        // Stored so later calls, including leonOffset on the beach, reuse the same slot.
        d.putInt(SLOT, k);
        return k;
    }
    /** Libère le slot : il sera recalculé au prochain appel. */
    static void freeSlot(ServerPlayer p) { p.getPersistentData().remove(SLOT); }
    /** Décalage de Léon sur la plage selon le slot du joueur. */
    private static final int[][] LEON_OFF = {{0, 0}, {3, 1}, {-3, 1}, {6, 2}, {-6, 2}};
    /**
     * slot() may assign and store a slot as a side effect when none is stored yet.
     */
    static int[] leonOffset(ServerPlayer p) { return LEON_OFF[slot(p)]; }

    /** Un autre joueur est-il encore en mer, avant le naufrage ? */
    static boolean othersAtSea(ServerPlayer p) {
        // Every run except the player's own counts when its step is DOOM or earlier by ordinal, so
        // runs in SINKING, WAKE or LEON no longer count as at sea.
        for (Map.Entry<UUID, Run> en : RUNS.entrySet())
            if (!en.getKey().equals(p.getUUID())
                    && en.getValue().step.ordinal() <= Step.DOOM.ordinal()) return true;
        return false;
    }
    /** Rend le beau temps au niveau quand plus personne n'est en mer. */
    static void calm(ServerLevel lv, ServerPlayer p) {
        // Level weather is shared by everyone in the level, so clear weather for 24000 ticks is
        // set only when no other run is still at sea; a player still in the storm keeps receiving
        // rain through the per-player packets in storm.
        if (!othersAtSea(p)) lv.setWeatherParameters(24000, 0, false, false);
    }

    /** Postes de scène, LOCAUX au navire. */
    private static final Vec3 P_SPAWN = new Vec3(2, 5, -3);
    private static final Vec3 P_CAPTAIN = new Vec3(0, 5, -8);   // au gouvernail
    /**
     * Léon's starting spot on deck, and the first point of his walk to the rail in leonTick.
     */
    private static final Vec3 P_LEON_DECK = new Vec3(1, 5, 4);
    /**
     * Léon's post at the rail. It is also the first point of DOWN, so his descent starts exactly
     * where the rail walk ends.
     */
    private static final Vec3 P_LEON_RAIL = new Vec3(-3, 5, 3);
    /** Roulette du bastingage, en LOCAL. */
    private static final Vec3 PULLEY = new Vec3(4, 7.6, 1);
    /** Poste de Léon à la cale : le dernier point de son trajet. */
    private static final Vec3 P_LEON_HOLD = new Vec3(-1.7, 1, 0.6);
    /** Trajet de Léon du bastingage jusqu'à la cale, en local. */
    private static final Vec3[] DOWN = {
            new Vec3(-3, 5, 3),
            new Vec3(1, 5, 3),
            new Vec3(1, 5, -8.7),
            new Vec3(-1, 5, -8.7),
            new Vec3(-1, 5, -7.4),
            new Vec3(-1, 1, -3.1),
            new Vec3(-1.7, 1, 0.6),
    };

    /** Brèches scriptées, en local. */
    private static final BlockPos B_LEON = new BlockPos(-3, 1, 1),
            B_PLAYER = new BlockPos(-3, 2, -2),
            B_MORE1 = new BlockPos(3, 1, -8),
            B_MORE2 = new BlockPos(3, 2, -4);

    /**
     * One Run per player UUID while the scripted part lasts. start adds entries; cleanup callers,
     * the tick loop when the player is offline, and the LEON hand-over remove them.
     */
    private static final Map<UUID, Run> RUNS = new HashMap<>();

    /** Noms possibles du capitaine, choisi d'après l'UUID du joueur. */
    private static final String[] CAPTAINS = {"Capitaine Morvan", "Capitaine Kerlann",
            "Capitaine Barbe-Sel", "Capitaine Hardy", "Capitaine Lestrade",
            "Capitaine Guénolé", "Capitaine Tristan Roux", "Capitaine Mabille"};

    /** Fin du réveil signalée par le client : l'étape BRIEF l'attend. */
    static {
        // The reply is applied through server.execute, which queues it for the server thread where
        // the tick loop reads the Run. Only a run that started from the sky accepts the signal.
        StoryNet.HANDLERS.put("intro.reveil.fin", (sp, json) -> sp.server.execute(() -> {
            Run r = RUNS.get(sp.getUUID());
            if (r != null && r.fromSky) r.reveilDone = true;
        }));
    }

    /** Joueurs en mer qui se reconnectent : l'intro est relancée après ce compte
     * à rebours en ticks. */
    private static final Map<UUID, Integer> PENDING = new HashMap<>();
    /**
     * Set on the first RegisterCommandsEvent so the StoryNet handlers are put once, even if
     * commands are registered again.
     */
    private static boolean handlers;

    /**
     * Per-player scene state. t counts the whole run and drives periodic effects; stepT restarts
     * in next() and times the cues inside a step; mark records the stepT of a key moment (a
     * dialogue closing, the first bucket filled) so later cues count from it.
     */
    private static final class Run {
        Step step = Step.BRIEF;
        int t;            // ticks depuis le début
        int stepT;        // ticks dans l'étape courante
        int mark = -1;    // tick de l'action-clé de l'étape
        /**
         * Stored as UUIDs and resolved again in the intro level every tick, so an unloaded or
         * removed entity shows up as null rather than as a stale reference.
         */
        UUID ship, captain, leon, kraken;
        /**
         * dialogOpen is set by say() and cleared by the intro.choose and intro.close handlers or
         * by DOOM; several steps move on only once it is false.
         */
        boolean dialogOpen, flag;
        /**
         * Léon's movement phase while at sea; steps change it to start a walk and leonTick carries
         * it out.
         */
        Leon leonAt = Leon.DECK;
        /**
         * Reset to 0 before the DOWN walk; the RAIL walk starts from the initial 0.
         */
        float leonD;          // distance parcourue sur le trajet courant
        String quest = "";    // dernier objectif posé au HUD (anti-spam réseau)
        boolean fromSky;      // tombé du ciel : la scène du réveil joue d'abord
        boolean reveilDone;   // le client a signalé la fin du réveil (intro.reveil.fin)
        String capName;       // le capitaine de CE joueur
        int reveilEnd = -1;   // tick de fin du réveil (décalage des bulles BRIEF)
    }

    /**
     * Léon's phases in order: standing on deck, walking to and staying at the rail, walking the
     * DOWN path, hammering in the hold.
     */
    private enum Leon { DECK, RAIL, DOWN, HOLD }

    /**
     * The order matters: ordinal comparisons treat BRIEF through DOOM as at sea, anything before
     * DOOM as still pulled back on board, and anything up to SINKING as still owning Léon on the
     * ship, so inserting or moving a constant shifts those boundaries.
     */
    private enum Step {
        BRIEF, SAILS, CRUISE, OMEN, BREACH, REPAIR, BAIL, DOOM, SINKING, WAKE, LEON
    }

    /**
     * Holds only static state and event handlers, so it is never instantiated.
     */
    private IntroSequence() {}

    // ------------------------------------------------------------------ commandes

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        if (!handlers) {
            handlers = true;
            // Answering closes the client dialogue. During a run it only unblocks the waiting
            // step; without a run the choice is passed to IntroQuest.
            StoryNet.HANDLERS.put("intro.choose", (sp, json) -> {
                StoryNet.send(sp, "dialogue.close", "{}");
                Run r = RUNS.get(sp.getUUID());
                if (r != null) r.dialogOpen = false; else IntroQuest.onChoice(sp);
            });
            // Closing the dialogue without answering unblocks the waiting step the same way.
            StoryNet.HANDLERS.put("intro.close", (sp, json) -> {
                Run r = RUNS.get(sp.getUUID());
                if (r != null) r.dialogOpen = false;
            });
        }
        // Every subcommand needs permission level 2, and those acting on a player use
        // getPlayerOrException, so they fail when not run by a player.
        e.getDispatcher().register(Commands.literal("intro")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("test")
                        // /intro test : ouvre l'écran de choix de classe
                        .executes(ctx -> {
                            ClassChoice.open(ctx.getSource().getPlayerOrException(), true);
                            return 1;
                        })
                        // /intro test direct : lance l'intro sur le pont
                        .then(Commands.literal("direct").executes(ctx ->
                        start(ctx.getSource().getPlayerOrException()) ? 1 : 0)))
                .then(Commands.literal("fin").executes(ctx -> {
                    // Cancels the scene for the caller and restores the stored inventory.
                    finish(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
                // /intro reparer <ile> [complet] : remet la surface, ou l'île entière, en état
                .then(Commands.literal("reparer")
                        .then(Commands.argument("ile", IntegerArgumentType.integer(0, 7))
                                .executes(ctx -> {
                                    // The island index is bounded to 0 to 7 by the argument type
                                    // before IntroReset sees it.
                                    String r = IntroReset.repairSurface(ctx.getSource().getServer(),
                                            IntegerArgumentType.getInteger(ctx, "ile"));
                                    ctx.getSource().sendSuccess(() -> Component.literal(r), true);
                                    return 1;
                                })
                                .then(Commands.literal("complet")
                                        .executes(ctx -> {
                                            String r = IntroReset.repairFull(ctx.getSource().getServer(),
                                                    IntegerArgumentType.getInteger(ctx, "ile"));
                                            ctx.getSource().sendSuccess(() -> Component.literal(r), true);
                                            return 1;
                                        }))))
                // /intro arrivee : passe la quête à l'étape d'arrivée
                .then(Commands.literal("arrivee").executes(ctx -> {
                    IntroQuest.setArrival(ctx.getSource().getPlayerOrException());
                    return 1;
                }))
                // /intro quartier : lance l'arrivée au quartier
                .then(Commands.literal("quartier").executes(ctx ->
                        IntroArrival.start(ctx.getSource().getPlayerOrException()) ? 1 : 0))
                // /intro etape <nom> : saute à une étape précise de la quête
                .then(Commands.literal("etape")
                        .then(Commands.argument("nom", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(IntroQuest.STAGES, b))
                                .executes(ctx -> {
                                    IntroQuest.skipTo(ctx.getSource().getPlayerOrException(),
                                            StringArgumentType.getString(ctx, "nom"));
                                    return 1;
                                })))
                // /intro iles : état des îles
                .then(Commands.literal("iles").executes(ctx -> {
                    for (String l : IntroReset.summary(ctx.getSource().getServer()))
                        ctx.getSource().sendSuccess(() -> Component.literal(l), false);
                    return 1;
                }))
                // /intro remise <ile> : remet une île tout de suite
                .then(Commands.literal("remise")
                        .then(Commands.argument("ile", IntegerArgumentType.integer(0, 7))
                                .executes(ctx -> {
                                    String r = IntroReset.resetNow(ctx.getSource().getServer(),
                                            IntegerArgumentType.getInteger(ctx, "ile"));
                                    ctx.getSource().sendSuccess(() -> Component.literal(r), true);
                                    return 1;
                                })))
                // /intro pnj : liste les PNJ connus
                .then(Commands.literal("pnj").executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal("PNJ : "
                            + String.join(", ", NpcRegistry.names())), false);
                    return 1;
                })));
    }

    // --------------------------------------------------------- helpers partagés

    /** Grand titre doré, sans sous-titre. */
    public static void moneyTitle(ServerPlayer p, String text) {
        // An empty subtitle is still sent, so any earlier subtitle is replaced rather than shown
        // again.
        title(p, text, 0xF5BF7A, "");
    }

    static void title(ServerPlayer p, String title, int color, String sub) {
        // Fade-in, stay and fade-out times in ticks: 10, 60 and 20.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 60, 20));
        // The subtitle goes before the title, since the client shows the subtitle together with
        // the title packet that follows it.
        p.connection.send(new ClientboundSetSubtitleTextPacket(Component.literal(sub)
                .withStyle(s -> s.withColor(0xE8DCC4))));
        p.connection.send(new ClientboundSetTitleTextPacket(Component.literal(title)
                .withStyle(s -> s.withColor(color))));
    }

    /** Mention discrète au-dessus de la hotbar. */
    static void bar(ServerPlayer p, String msg) {
        // The true flag puts the message on the action bar instead of in chat.
        p.displayClientMessage(Component.literal(msg)
                .withStyle(s -> s.withColor(0xF5BF7A)), true);
    }

    /** Active ou coupe un calque client (« black », « fog »…), avec une valeur. */
    static void overlay(ServerPlayer p, String what, boolean on, int v) {
        // Builds {"on":…,"v":…} and sends it on "intro." plus the name, so "fog" goes out as
        // intro.fog; the meaning of v is left to the client.
        JsonObject o = new JsonObject();
        o.addProperty("on", on);
        o.addProperty("v", v);
        StoryNet.send(p, "intro." + what, o.toString());
    }

    /** Fond NOIR avec une phrase, affichée jusqu'au prochain appel.
     * Annuler par overlay(p,"black",false,0). */
    static void blackText(ServerPlayer p, String text) {
        // Uses the same channel as overlay(p, "black", …) but carries text instead of v.
        JsonObject o = new JsonObject();
        o.addProperty("on", true);
        o.addProperty("text", text);
        StoryNet.send(p, "intro.black", o.toString());
    }

    /** Le panneau d'objectif du HUD ; un titre null l'efface. */
    static void quest(ServerPlayer p, String title, String... lines) { quest(p, true, title, lines); }

    /** Idem ; lock=false est transmis au client. */
    static void quest(ServerPlayer p, boolean lock, String title, String... lines) {
        JsonObject o = new JsonObject();
        // lock is sent only when false, so the usual call carries no lock key at all.
        if (!lock) o.addProperty("lock", false);
        // With a null title the object carries neither title nor lines; wakeOnBeach and cleanup
        // rely on this to clear the panel.
        if (title != null) {
            o.addProperty("title", title);
            JsonArray a = new JsonArray();
            for (String l : lines) a.add(l);
            o.add("lines", a);
        }
        StoryNet.send(p, "intro.quest", o.toString());
    }

    /** Change l'objectif du HUD, seulement s'il diffère du précédent. */
    private static void objective(ServerPlayer p, Run r, String... lines) {
        // The lines joined with "|" form the dedupe key: ("✔ Voile hissée", "Tiens bon") gives "✔
        // Voile hissée|Tiens bon", so steps can call this every tick and only a change reaches the
        // network. The panel title is always "Naufrage".
        String k = String.join("|", lines);
        if (k.equals(r.quest)) return;
        r.quest = k;
        quest(p, "Naufrage", lines);
    }

    /** Un dialogue forcé à un seul choix, côté joueur seul. */
    private static void say(ServerPlayer p, Run r, FoxNpcEntity npc, String name,
                            String title, String text, String choice) {
        JsonObject o = new JsonObject();
        o.addProperty("route", "intro");
        JsonObject n = new JsonObject();
        // The entity id is added only when the NPC is in the player's level, since the client can
        // only resolve ids in the level it has loaded; the name is sent in every case.
        if (npc != null && npc.level() == p.level()) n.addProperty("entity", npc.getId());
        n.addProperty("name", name);
        o.add("npc", n);
        o.addProperty("speaker", name);
        o.addProperty("speakerTitle", title);
        o.addProperty("text", text);
        JsonArray arr = new JsonArray();
        JsonObject v = new JsonObject();
        // A single choice with index 0, so any answer ends in intro.choose.
        v.addProperty("i", 0);
        v.addProperty("text", choice);
        v.addProperty("style", "normal");
        v.addProperty("locked", false);
        arr.add(v);
        o.add("choices", arr);
        // Marked open before sending, so the calling step waits from its next tick until
        // intro.choose or intro.close arrives.
        r.dialogOpen = true;
        StoryNet.send(p, "dialogue.show", o.toString());
    }

    /** Fait apparaître un PNJ d'intro, vu de tous. */
    static FoxNpcEntity spawnNpc(ServerLevel lv, String needle, String fallbackName,
                                 double x, double y, double z, float yaw) {
        // Same as the private variant with no viewer.
        return spawnNpc(lv, needle, fallbackName, x, y, z, yaw, null);
    }

    /** Version privée : viewer est le joueur à qui le PNJ est destiné. */
    static FoxNpcEntity spawnNpc(ServerLevel lv, String needle, String fallbackName,
                                 double x, double y, double z, float yaw, UUID viewer) {
        // The registry entry matching needle is copied into an intro-only definition at this spot;
        // when nothing matches, the NPC only gets fallbackName as its name.
        NpcDefinition d = introDef(NpcRegistry.findByName(needle), x, y, z, yaw);
        FoxNpcEntity npc = new FoxNpcEntity(FoxEntities.FOX_NPC.get(), lv);
        // Set before the entity is added; start passes the player's UUID so each player's captain
        // and Léon are their own.
        npc.setViewer(viewer);
        npc.moveTo(x, y, z, yaw, 0.0f);
        npc.setYHeadRot(yaw);
        npc.setYBodyRot(yaw);
        if (d != null) npc.applyDefinition(d); else npc.setCustomName(Component.literal(fallbackName));
        npc.addTag(NPC_TAG); // /intro fin les retire (cf. finish)
        // pas de despawn naturel
        npc.setPersistenceRequired();
        lv.addFreshEntity(npc);
        return npc;
    }

    /** Copie d'une définition, placée dans l'intro à la position donnée, en mode statique. */
    static NpcDefinition introDef(NpcDefinition src, double x, double y, double z, float yaw) {
        // Returns null for a missing source, which makes spawnNpc and wakeOnBeach fall back.
        if (src == null) return null;
        NpcDefinition d = new NpcDefinition();
        // The "_intro" suffix keeps the copy's id apart from the source definition's.
        d.id = src.id + "_intro";
        d.dimension = DIM.location().toString();
        d.name = src.name;
        d.title = src.title;
        d.nameVisible = src.nameVisible;
        d.appearanceJson = src.appearanceJson;
        d.scale = src.scale;
        d.x = x; d.y = y; d.z = z; d.yaw = yaw;
        d.mode = "static";
        d.lookAtPlayers = true;
        // Speed is raised to at least 1.4: a source speed of 1.0 becomes 1.4, while 2.0 stays 2.0.
        d.speed = Math.max(src.speed, 1.4);
        return d;
    }

    /** Pose du PNJ ; une pose vide l'efface. */
    static void pose(FoxNpcEntity n, String pose) { appearance(n, "pose", pose.isEmpty() ? null : pose); }
    /** Marque le PNJ « à bord », et en marche si walk. */
    static void aboard(FoxNpcEntity n, boolean on, boolean walk) {
        // walk is set only while on is true, so aboard(n, false, …) clears both keys.
        appearance(n, "aboard", on ? Boolean.TRUE : null);
        appearance(n, "walk", on && walk ? Boolean.TRUE : null);
    }

    /** Écrit UNE clé d'appearance et ne réapplique la définition que si elle a
     * changé ; l'objet en main est conservé. */
    static void appearance(FoxNpcEntity n, String key, Object value) {
        // With no NPC or no definition there is nothing to change.
        NpcDefinition d = n == null ? null : n.getDefinition();
        if (d == null) return;
        // An appearance string that fails to parse is replaced by an empty object, so the keys it
        // held are dropped on the rewrite below.
        JsonObject a; try { a = JsonParser.parseString(d.appearanceJson).getAsJsonObject(); }
        catch (Exception e) { a = new JsonObject(); }
        // Both sides are compared as JSON text: a Boolean becomes true or false, anything else a
        // quoted string, so "hammer" becomes "\"hammer\"", matching how each is stored below; a
        // missing key and a null request both read as null.
        String cur = a.has(key) ? a.get(key).toString() : null;
        String want = value == null ? null
                : (value instanceof Boolean b ? b.toString()
                                              : new JsonPrimitive(value.toString()).toString());
        if (Objects.equals(cur, want)) return; // déjà comme demandé → rien à rebâtir
        if (value == null) a.remove(key);
        else if (value instanceof Boolean b1) a.addProperty(key, b1);
        else a.addProperty(key, value.toString());
        // Each real change costs a full applyDefinition, which is why unchanged values return
        // early above.
        d.appearanceJson = a.toString();
        // applyDefinition vide la main : on la rééquipe
        ItemStack held = n.getMainHandItem().copy();
        n.applyDefinition(d);
        n.setItemSlot(EquipmentSlot.MAINHAND, held);
    }

    /** Pluie et orage envoyés au seul joueur. */
    static void storm(ServerPlayer p, boolean on) {
        // Only game-event packets to this player are sent, so the level's own weather is not
        // changed here; start and calm handle that. Level 1 means full rain and thunder, 0 none.
        if (on) {
            p.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.START_RAINING, 0));
            p.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, 1));
            p.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, 1));
        } else {
            p.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.STOP_RAINING, 0));
            p.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.RAIN_LEVEL_CHANGE, 0));
            p.connection.send(new ClientboundGameEventPacket(
                    ClientboundGameEventPacket.THUNDER_LEVEL_CHANGE, 0));
        }
    }

    private static void darkness(ServerPlayer p, boolean on) {
        // Darkness for 900 ticks with its ambient, particle and icon flags off; the tick loop
        // renews it every 400 ticks at sea, well before it runs out.
        if (on) p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 900, 0, false, false, false));
        else p.removeEffect(MobEffects.DARKNESS);
    }

    /** Léon martèle : bras, sons de marteau, éclats de bois. */
    static void hammer(ServerLevel lv, FoxNpcEntity n, Vec3 at) {
        // The swing shows the arm move; the two sounds get random pitches of 0.9 to 1.1 and 0.75
        // to 0.9, and five plank particles burst at the spot.
        n.swing(InteractionHand.MAIN_HAND);
        lv.playSound(null, at.x, at.y, at.z, ModSounds.SHIP_REPAIR,
                SoundSource.NEUTRAL, 0.8f, 0.9f + lv.random.nextFloat() * 0.2f);
        lv.playSound(null, at.x, at.y, at.z, SoundEvents.WOOD_HIT,
                SoundSource.NEUTRAL, 0.7f, 0.75f + lv.random.nextFloat() * 0.15f);
        lv.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                        Blocks.SPRUCE_PLANKS.defaultBlockState()),
                at.x, at.y, at.z, 5, 0.2, 0.2, 0.2, 0.05);
    }

    /** Nom de PNJ via la définition (source de vérité = NpcRegistry). */
    static String npcName(String needle, String fallback) {
        // Falls back to the given name when the registry has no match.
        NpcDefinition d = NpcRegistry.findByName(needle);
        return d != null ? d.name : fallback;
    }

    // ------------------------------------------------------------ le déroulé

    private static ShipEntity ship(ServerPlayer p, Run r) {
        // Resolved on each call: null when the intro level is missing, the UUID is unset, the
        // entity is not loaded, or it is not a ShipEntity.
        ServerLevel lv = p.server.getLevel(DIM);
        return lv != null && r.ship != null
                && lv.getEntity(r.ship) instanceof ShipEntity s ? s : null;
    }

    /**
     * Same lookup for NPCs, so a despawned or unloaded NPC gives null and callers skip it.
     */
    private static FoxNpcEntity npc(ServerPlayer p, UUID id) {
        ServerLevel lv = p.server.getLevel(DIM);
        return lv != null && id != null
                && lv.getEntity(id) instanceof FoxNpcEntity n ? n : null;
    }

    /**
     * Same lookup for the Kraken; null until OMEN stores its UUID.
     */
    private static KrakenEntity kraken(ServerPlayer p, Run r) {
        ServerLevel lv = p.server.getLevel(DIM);
        return lv != null && r.kraken != null
                && lv.getEntity(r.kraken) instanceof KrakenEntity k ? k : null;
    }

    /** Téléporte le PNJ sur le pont, en avant (fwd) et de côté (side) du navire,
     * et le fige. */
    static void keepOnDeck(ShipEntity s, FoxNpcEntity n, double fwd, double side) {
        if (s == null || n == null) return;
        // Forward is (-sin yaw, cos yaw), the facing convention of entity yaw, and side is at
        // right angles: yaw 90 gives forward (-1, 0) and side (0, 1), so fwd 2 and side 1 land at
        // ship x - 2, z + 1, two blocks above the ship's origin.
        double yaw = Math.toRadians(s.getYRot());
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        double sx = Math.cos(yaw), sz = Math.sin(yaw);
        n.moveTo(s.getX() + fx * fwd + sx * side, s.getY() + 2.0,
                s.getZ() + fz * fwd + sz * side, s.getYRot(), 0.0f);
        n.setDeltaMovement(Vec3.ZERO);
    }

    /** Pose un PNJ à un point LOCAL du navire et le fige, tourné au yaw du navire
     * plus le décalage donné. */
    static void place(ShipEntity s, FoxNpcEntity n, Vec3 local, float yaw) {
        if (s == null || n == null) return;
        // toWorld maps ship-local coordinates, which turn with the ship, into world space.
        Vec3 w = s.toWorld(local.x, local.y, local.z);
        // The yaw argument is relative to the ship's heading, so the NPC keeps facing the same way
        // on deck as the ship turns.
        float y = s.getYRot() + yaw;
        // Navigation is stopped so a path in progress cannot pull the NPC off the pinned spot on
        // the next tick.
        n.getNavigation().stop();
        n.moveTo(w.x, w.y, w.z, y, 0.0f);
        n.setYBodyRot(y);
        // Motion is zeroed because the loop calls this every tick while at sea; leftover velocity
        // would make the NPC drift between calls.
        n.setDeltaMovement(Vec3.ZERO);
    }

    /** Position à la distance d le long d'un trajet local ; écrit le yaw du
     *  segment dans yawOut[0]. */
    private static Vec3 along(Vec3[] path, float d, float[] yawOut) {
        // Walks the segments, subtracting each length from d until d falls inside one.
        for (int i = 0; i + 1 < path.length; i++) {
            Vec3 a = path[i], b = path[i + 1];
            double len = a.distanceTo(b);
            // The last segment is always taken and the fraction is clamped to 1, so a distance
            // past the end returns the final point.
            if (d <= len || i + 2 == path.length) {
                Vec3 dir = b.subtract(a);
                // Yaw comes from the segment direction: from P_LEON_DECK (1,5,4) to P_LEON_RAIL
                // (-3,5,3) the direction is (-4,0,-1), and atan2(4, -1) is about 104 degrees.
                yawOut[0] = (float) (Mth.atan2(-dir.x, dir.z) * Mth.RAD_TO_DEG);
                // On that 4.12-block segment d = 2 gives a fraction of about 0.49, so the point is
                // about (-0.94, 5, 3.51).
                return a.add(dir.scale(Mth.clamp(d / Math.max(0.001, len), 0.0, 1.0)));
            }
            d -= (float) len;
        }
        // Reached only for a path of fewer than two points; yawOut is then left as it was.
        return path[path.length - 1];
    }

    /** Longueur totale d'un trajet local. */
    private static float pathLength(Vec3[] path) {
        // Sum of segment lengths; DOWN comes to about 28.6 blocks.
        float l = 0;
        for (int i = 0; i + 1 < path.length; i++) l += path[i].distanceTo(path[i + 1]);
        return l;
    }

    public static boolean start(ServerPlayer p) {
        ServerLevel lv = p.server.getLevel(DIM);
        // Without the intro level nothing is touched and the command reports failure.
        if (lv == null) {
            p.sendSystemMessage(Component.literal("§cLe monde de l'intro n'existe pas sur ce serveur."));
            return false;
        }
        // Any earlier run is torn down first, so a restart never leaves a second ship or a second
        // pair of NPCs.
        cleanup(p, RUNS.remove(p.getUUID()));
        IntroArrival.reset(p);
        IntroQuest.reset(p);
        ShipEntity ship = ShipEntity.fromPlan(lv, "sloop_1", p.getUUID());
        // A missing plan stops here, before the inventory is stored or cleared.
        if (ship == null) {
            p.sendSystemMessage(Component.literal("§cPlan sloop_1 introuvable."));
            return false;
        }
        ship.addTag("dornetor_intro_tempete");
        // The backup is taken only when none exists: a second start, after a reconnect or a direct
        // test, must not overwrite the real inventory with the already-emptied intro one.
        if (!p.getPersistentData().contains(BACKUP)) {
            // l'intro vide l'inventaire ; il est gardé ici jusqu'à /intro fin
            ListTag inv = new ListTag();
            p.getInventory().save(inv);
            p.getPersistentData().put(BACKUP, inv);
        }
        p.getInventory().clearContent();
        // Marks the player for a restart on reconnect until wakeOnBeach or finish clears it.
        p.getPersistentData().putBoolean(AT_SEA, true);
        // Freed so slot() below picks a slot from the current occupants rather than reusing the
        // old one.
        freeSlot(p); // nouvelle course = slot frais

        // décalé par île, puis de 100 blocs par slot ; le chunk est chargé avant la pose
        double sx = START_X + IntroIslands.ox(p) + 100 * slot(p);
        // Slot 2, for example, puts the ship 200 blocks further along X than the island's start
        // point; the chunk is loaded first so the ship is added to a loaded chunk.
        lv.getChunk(BlockPos.containing(sx, SEA, START_Z));
        ship.moveTo(sx, SEA, START_Z, START_YAW, 0.0f);
        lv.addFreshEntity(ship);
        // c'est le capitaine qui barre
        ship.setAiHelm(true);

        // The player lands 0.05 above the deck post so they do not start inside the deck.
        Vec3 w = ship.toWorld(P_SPAWN.x, P_SPAWN.y + 0.05, P_SPAWN.z);
        p.teleportTo(lv, w.x, w.y, w.z, START_YAW, 8.0f);
        p.setDeltaMovement(Vec3.ZERO);
        p.fallDistance = 0;
        // The level itself rains and thunders for 36000 ticks until calm sets clear weather.
        lv.setWeatherParameters(0, 36000, true, true);

        // The flag is consumed here, so it shapes only this one start.
        boolean fromSky = p.getPersistentData().getBoolean("dornetor_tombe_du_ciel");
        p.getPersistentData().remove("dornetor_tombe_du_ciel");
        // A normal start drops any black screen left from before; the sky start keeps it for the
        // client's wake-up scene.
        if (!fromSky) {
            overlay(p, "black", false, 0);
        } else {
            // tombé du ciel : le client joue le réveil, puis renvoie intro.reveil.fin
            JsonObject rv = new JsonObject();
            // The client gets the ship id plus the spawn post in both local and world coordinates
            // for the wake-up scene.
            rv.addProperty("ship", ship.getId());
            rv.addProperty("lx", P_SPAWN.x); rv.addProperty("ly", P_SPAWN.y);
            rv.addProperty("lz", P_SPAWN.z);
            rv.addProperty("x", w.x); rv.addProperty("y", w.y); rv.addProperty("z", w.z);
            rv.addProperty("yaw", START_YAW);
            StoryNet.send(p, "intro.reveil", rv.toString());
            // Tagged "reveil" so BRIEF can lift exactly this mute when the wake-up ends.
            VoiceMute.add(p.getUUID(), "reveil");
        }
        // Fog stays on until wakeOnBeach or cleanup turns it off.
        overlay(p, "fog", true, 22);

        Run r = new Run();
        r.fromSky = fromSky;
        r.ship = ship.getUUID();
        Vec3 c = ship.toWorld(P_CAPTAIN.x, P_CAPTAIN.y, P_CAPTAIN.z);
        Vec3 l = ship.toWorld(P_LEON_DECK.x, P_LEON_DECK.y, P_LEON_DECK.z);
        // chaque joueur a SON capitaine, choisi d'après son UUID ; les PNJ lui sont privés
        r.capName = CAPTAINS[Math.floorMod(p.getUUID().hashCode(), CAPTAINS.length)];
        // The captain index is the UUID hash modulo 8 through floorMod, so the same player always
        // meets the same captain.
        FoxNpcEntity capSpawn = spawnNpc(lv, "capitaine", r.capName, c.x, c.y, c.z, 90, p.getUUID());
        // rename puts the chosen captain name over whatever name the registry definition gave.
        capSpawn.rename(r.capName);
        r.captain = capSpawn.getUUID();
        FoxNpcEntity capN = npc(p, r.captain);
        FoxNpcEntity leonN = spawnNpc(lv, "leon", "Léon", l.x, l.y, l.z, 270, p.getUUID());
        r.leon = leonN.getUUID();
        // Both NPCs start aboard and standing still.
        aboard(capN, true, false);
        aboard(leonN, true, false);
        storm(p, true);
        darkness(p, true);
        // Registered only after the scene entities exist; the next server tick runs BRIEF with
        // stepT 1.
        RUNS.put(p.getUUID(), r);
        if (!fromSky) // tombé du ciel : le titre vient à la fin du réveil
            title(p, "WYNXUS SMP", 0xF5BF7A, "Quelque part en mer, dans la tempête…");
        objective(p, r, "Écoute le capitaine, à la barre");
        return true;
    }

    /**
     * Clears the step-local timers and mark so each step counts from 0. dialogOpen is left alone,
     * so a dialogue opened in one step still holds the next.
     */
    private static void next(Run r, Step s) {
        r.step = s;
        r.stepT = 0;
        r.mark = -1;
        r.flag = false;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer server = e.getServer();
        // joueurs reconnectés en mer : l'intro est relancée une fois le délai écoulé
        if (!PENDING.isEmpty()) {
            Iterator<Map.Entry<UUID, Integer>> it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Integer> en = it.next();
                if (en.getValue() > 0) { en.setValue(en.getValue() - 1); continue; }
                it.remove();
                ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
                // Restarts only if the player is still online, alive, without a run and in the
                // intro dimension; otherwise the entry is simply dropped.
                if (p != null && p.isAlive() && !RUNS.containsKey(p.getUUID())
                        && p.level().dimension().equals(DIM)) start(p);
            }
        }
        // Without runs there is nothing else to advance this tick.
        if (RUNS.isEmpty()) return;
        Iterator<Map.Entry<UUID, Run>> it = RUNS.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<UUID, Run> en = it.next();
            Run r = en.getValue();
            ServerPlayer p = server.getPlayerList().getPlayer(en.getKey());
            // Removing through the iterator is the only way to drop an entry while iterating the
            // map without a ConcurrentModificationException.
            if (p == null) { it.remove(); continue; }
            // Both counters advance before the switch; after next() sets stepT to 0 the following
            // tick sees 1, which is why several steps start their cues at stepT == 1.
            r.t++;
            r.stepT++;
            ShipEntity s = ship(p, r);
            FoxNpcEntity cap = npc(p, r.captain), leon = npc(p, r.leon);
            // Falls back to the registry name, then to "Capitaine", for a run without a chosen
            // name.
            String capName = r.capName != null ? r.capName : npcName("capitaine", "Capitaine");
            String leonName = npcName("leon", "Léon");
            // The player's current level, or null when it is not a server level.
            ServerLevel lv = p.level() instanceof ServerLevel l ? l : null;

            // BRIEF through DOOM by ordinal; this block is what keeps the ship scene alive every
            // tick.
            boolean atSea = r.step.ordinal() <= Step.DOOM.ordinal();
            if (atSea && s != null && lv != null) {
                // The captain is pinned at the helm every tick so he moves with the ship.
                place(s, cap, P_CAPTAIN, 0f);
                // Refreshes the rain and Darkness at t 200, 600, 1000 and so on, which keeps the
                // 900-tick effect from lapsing.
                if (r.t % 400 == 200) { storm(p, true); darkness(p, true); } // ~20 s
                leonTick(lv, s, leon, r);
                // Lightning at t 37, 197, 357 and so on, visual only, at a random angle 24 to 54
                // blocks from the ship at sea level.
                if (r.t % 160 == 37) { // éclair visuel autour du navire
                    LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(lv);
                    if (bolt != null) {
                        double a = lv.random.nextDouble() * Math.PI * 2, d = 24 + lv.random.nextDouble() * 30;
                        bolt.moveTo(s.getX() + Math.cos(a) * d, SEA, s.getZ() + Math.sin(a) * d);
                        bolt.setVisualOnly(true);
                        lv.addFreshEntity(bolt);
                    }
                }
                // avant le naufrage, un joueur trop loin ou tombé à l'eau est ramené à bord
                if (r.t % 10 == 0 && r.step.ordinal() < Step.DOOM.ordinal()
                        && (p.distanceToSqr(s) > 22 * 22
                            || (p.isInWater() && p.getY() < s.getY() + 0.5))) {
                    // Checked every 10 ticks before DOOM: more than 22 blocks from the ship's
                    // origin, or in water below the ship's Y plus 0.5, sends the player back to
                    // the spawn post.
                    Vec3 w = s.toWorld(P_SPAWN.x, P_SPAWN.y + 0.05, P_SPAWN.z);
                    p.teleportTo(lv, w.x, w.y, w.z, s.getYRot(), 8.0f);
                    p.setDeltaMovement(Vec3.ZERO);
                    bar(p, leonName + " te tire hors de l'eau : « Accroche-toi, moussaillon ! »");
                }
            }

            switch (r.step) {
                case BRIEF -> {
                    // rattrapage si le joueur n'est pas sur le pont
                    if ((r.stepT == 20 || r.stepT == 45) && s != null && lv != null
                            && s.toLocal(p.position()).y < 4.5) {
                        // Catch-up at stepT 20 and 45 when the player's local height is under 4.5,
                        // below the deck level of 5 used for P_SPAWN.
                        Vec3 w = s.toWorld(P_SPAWN.x, P_SPAWN.y + 0.05, P_SPAWN.z);
                        p.teleportTo(lv, w.x, w.y, w.z, s.getYRot(), 8.0f);
                        p.setDeltaMovement(Vec3.ZERO);
                    }
                    // tombé du ciel : les bulles attendent la fin du réveil
                    int capT = 90;
                    // The captain normally speaks at stepT 90; a sky start shifts that to after
                    // the wake-up.
                    if (r.fromSky) {
                        if (r.reveilEnd < 0) {
                            // fin signalée par le client, ou 500 ticks au plus
                            if (!r.reveilDone && r.stepT < 500) continue;
                            // Worked example: reveilEnd 200 puts the player's thought at 230,
                            // Léon's remark at 265 and the captain at 305.
                            r.reveilEnd = r.stepT;
                            VoiceMute.remove(p.getUUID(), "reveil");
                            overlay(p, "black", false, 0);
                            title(p, "WYNXUS SMP", 0xF5BF7A, "Quelque part en mer, dans la tempête…");
                        }
                        int e0 = r.reveilEnd;
                        if (r.stepT == e0 + 30)
                            bar(p, "« Oh là… Qu'est-ce que je fais là ? »");
                        if (r.stepT == e0 + 65)
                            bar(p, leonName + " : « Oula ! Un moussaillon vient d'arriver… "
                                    + "D'où il sort, celui-là ? »");
                        capT = e0 + 105;
                    }
                    if (r.stepT == capT) {
                        say(p, r, cap, capName, "Capitaine",
                                r.fromSky
                                        ? "Par tous les diables, un moussaillon tombé du ciel ! Qu'est-ce que c'est que ça ? Pas le temps de discuter : la tempête forcit, il faut filer avant que la mer ne nous avale. Aide-nous avec les voiles, s'il te plaît : la roulette est sur le bastingage, juste à côté du grand mât. Clic droit dessus pour prendre les cordages, puis tiens S pour descendre la voile !"
                                        : "Moussaillon ! La tempête forcit, il faut filer avant que la mer ne nous avale. Hisse la grand-voile : la roulette est sur le bastingage, juste à côté du grand mât. Clic droit dessus pour prendre les cordages, puis tiens S pour descendre la voile !",
                                "À vos ordres, capitaine !");
                    }
                    // Since say() opened the dialogue at capT, SAILS starts only once the player
                    // has answered or closed it.
                    if (r.stepT > capT && !r.dialogOpen) next(r, Step.SAILS);
                }

                case SAILS -> {
                    // Without the ship the step just waits, as do the later steps that need it.
                    if (s == null) continue;
                    boolean held = s.holdsRope(p.getId());
                    // le HUD guide chaque geste ; tant que la corde n'est pas prise, la roulette brille
                    objective(p, r, held ? "Tiens S pour descendre la voile"
                            : "Hisse la voile : clic droit sur la roulette du bastingage, à côté du mât");
                    // While the rope is not held, the pulley gets particles every 8 ticks, sent
                    // only to this player.
                    if (!held && (r.stepT % 8 == 0)) {
                        Vec3 w = s.toWorld(PULLEY.x, PULLEY.y, PULLEY.z);
                        lv.sendParticles(p, ParticleTypes.END_ROD, true,
                                w.x, w.y, w.z, 2, 0.15, 0.15, 0.15, 0.01);
                    }
                    // Hints repeat at stepT 40, 340, 640 and so on.
                    if (r.stepT % 300 == 40)
                        bar(p, held ? "Tiens S pour descendre la voile (Maj pour lâcher)"
                                : "Clic droit sur la roulette qui brille, sur le bastingage à côté du mât");
                    // joueur bloqué : le capitaine répète
                    if (!held && r.stepT == 800 && s.deploy() < 0.1f)
                        say(p, r, cap, capName, "Capitaine",
                                "La roulette, moussaillon ! Sur le bastingage, juste à côté du grand mât, là où ça brille. Clic droit, puis S !",
                                "J'y vais !");
                    // Ends at 90% deployed, or at 50% once the rope is let go: at 0.6 while
                    // holding it keeps waiting, releasing at 0.6 finishes; hoistAll then completes
                    // the sail.
                    if (s.deploy() >= 0.9f || (s.deploy() >= 0.5f && !held)) {
                        if (held) s.releaseRope();
                        s.hoistAll(1.0f);
                        next(r, Step.CRUISE);
                    }
                }

                case CRUISE -> {
                    if (s == null) continue;
                    // Steering and top speed are handed to the ship on the step's first tick.
                    if (r.stepT == 1) {
                        s.introTurn = TURN;
                        s.introMax = CRUISE;
                        objective(p, r, "✔ Voile hissée", "Tiens bon : le capitaine garde le cap");
                        say(p, r, cap, capName, "Capitaine",
                                "Bien joué, moussaillon ! Sens-moi ce vent… On file ! Reste sur le pont et garde l'œil sur la mer : par ce temps, on ne voit rien à dix brasses.",
                                "Oui, capitaine.");
                    }
                    // le compte démarre quand le dialogue est fermé
                    if (r.mark < 0 && !r.dialogOpen && r.stepT > 2) r.mark = r.stepT;
                    // mark is the stepT when the captain's dialogue closed; stepT > 2 skips the
                    // tick where say had just opened it. If it closes at stepT 50, the hull is hit
                    // at 190 and Léon speaks at 230.
                    if (r.mark >= 0) {
                        int t = r.stepT - r.mark;
                        if (t == 140) {
                            s.jolt(2.5f, 0.85f); // quelque chose cogne la coque
                            lv.playSound(null, s.getX(), s.getY(), s.getZ(),
                                    SoundEvents.ELDER_GUARDIAN_AMBIENT, SoundSource.HOSTILE, 2.5f, 0.45f);
                            lv.playSound(null, s.getX(), s.getY(), s.getZ(),
                                    SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE, 1.2f, 0.5f);
                            r.leonAt = Leon.RAIL; // Léon va au bastingage
                            aboard(leon, true, true);
                        }
                        if (t == 180) {
                            say(p, r, leon, leonName, "Charpentier",
                                    "Hé… T'as senti ça ? Quelque chose a cogné la coque. Là, sous l'eau… Quelque chose d'énorme.",
                                    "…");
                        }
                        // OMEN starts once Léon's line has been answered or closed.
                        if (t > 180 && !r.dialogOpen) next(r, Step.OMEN);
                    }
                }

                case OMEN -> {
                    if (s == null) continue;
                    if (r.stepT == 1) {
                        // Spawned once; if start returns null, r.kraken stays null and later
                        // lookups give null.
                        KrakenEntity k = KrakenEntity.start(lv, s);
                        if (k != null) r.kraken = k.getUUID();
                        objective(p, r, "✔ Voile hissée", "Qu'est-ce qui remue sous la coque ?");
                    }
                    // At stepT 70 the two scripted leaks open and water is added, one at Léon's
                    // spot and one for the player.
                    if (r.stepT == 70) {
                        title(p, "KRAKEN !", 0xE8604E, "");
                        // deux voies d'eau : celle de Léon et celle du joueur
                        s.damage().waterCap = 0.25f;
                        s.damage().inflow = 2.0f;
                        s.damage().scriptedBreach(B_LEON, 2); // Léon y tape
                        s.damage().scriptedBreach(B_PLAYER, 1); // à boucher par le joueur
                        s.damage().addWater(4);
                        s.jolt(5.0f, 0.5f);
                    }
                    // Léon is sent down; leonD is reset so along() starts at the first DOWN point.
                    if (r.stepT == 85) {
                        bar(p, capName + " : « LE KRAKEN ! Il a percé la coque ! Léon, à la cale ! »");
                        r.leonAt = Leon.DOWN;
                        r.leonD = 0f;
                        aboard(leon, true, true);
                    }
                    // Normal route: leonTick sets HOLD when the DOWN walk ends.
                    if (r.stepT > 85 && r.leonAt == Leon.HOLD) {
                        next(r, Step.BREACH);
                    }
                    // If Léon is still walking after stepT 240, toHold snaps him into place so the
                    // scene does not wait on him.
                    if (r.stepT > 240 && r.leonAt != Leon.HOLD) { // rattrapage : Léon est posé à la cale
                        toHold(leon, r);
                        next(r, Step.BREACH);
                    }
                }

                case BREACH -> {
                    // The planks come with Léon's call for help, ten ticks into the step.
                    if (r.stepT == 10) {
                        p.getInventory().add(new ItemStack(Items.SPRUCE_PLANKS, 16));
                        say(p, r, leon, leonName, "Charpentier",
                                "Eh oh, là-haut ! Viens m'aider, l'eau rentre de partout ! Tiens, des planches. Descends par l'escalier derrière la barre. Planche en main, maintiens le clic droit sur la brèche qui fuit pour la boucher !",
                                "J'arrive !");
                    }
                    // REPAIR starts once that dialogue is answered or closed.
                    if (r.stepT > 10 && !r.dialogOpen) next(r, Step.REPAIR);
                }

                case REPAIR -> {
                    if (s == null) continue;
                    // A local height under 3.5 counts as being in the hold.
                    boolean below = s.toLocal(p.position()).y < 3.5;
                    objective(p, r, "✔ Voile hissée",
                            below ? "✔ Descendu à la cale" : "Descends à la cale : l'escalier derrière la barre",
                            "Planche en main : maintiens le clic droit sur la brèche");
                    // la brèche du joueur brille tant qu'elle est ouverte
                    if (r.stepT % 15 == 0 && s.damage().breaches().containsKey(B_PLAYER)) {
                        // While the player's leak is open, it gets particles every 15 ticks, sent
                        // only to this player.
                        Vec3 w = s.toWorld(B_PLAYER.getX() + 0.6, B_PLAYER.getY() + 0.5, B_PLAYER.getZ());
                        lv.sendParticles(p, ParticleTypes.END_ROD, true,
                                w.x, w.y, w.z, 2, 0.1, 0.2, 0.2, 0.01);
                    }
                    // Hints repeat at stepT 180, 540, 900 and so on.
                    if (r.stepT % 360 == 180)
                        bar(p, below ? "Planche en main : maintiens le clic droit sur la brèche qui fuit"
                                : "Descends à la cale par l'escalier derrière la barre");
                    // Whenever no plank of any kind is left, 8 spruce planks are added so the
                    // player cannot get stuck.
                    if (!has(p, st -> st.is(ItemTags.PLANKS)))
                        p.getInventory().add(new ItemStack(Items.SPRUCE_PLANKS, 8));
                    // BAIL starts after the player's first repair, counted by the ship's damage
                    // tracker.
                    if (s.damage().playerRepairs >= 1) next(r, Step.BAIL);
                }

                case BAIL -> {
                    if (s == null) continue;
                    // The second wave on the first tick: two more leaks, more water, a higher cap
                    // and a bucket if the player has none.
                    if (r.stepT == 1) {
                        s.damage().waterCap = 0.45f;
                        s.damage().inflow = 3.0f;
                        s.damage().scriptedBreach(B_MORE1, 2); // le Kraken frappe !
                        s.damage().scriptedBreach(B_MORE2, 1); // de l'autre bord
                        s.damage().addWater(10);
                        s.jolt(-5.0f, 0.6f);
                        lv.playSound(null, s.getX(), s.getY(), s.getZ(),
                                SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 3.0f, 0.5f);
                        // Any bailing bucket item counts here, so the bucket is not given twice.
                        if (!has(p, st -> st.getItem() instanceof BailingBucketItem))
                            p.getInventory().add(new ItemStack(FoxItems.BAILING_BUCKET.get()));
                    }
                    // Léon explains the bucket 25 ticks in.
                    if (r.stepT == 25)
                        say(p, r, leon, leonName, "Charpentier",
                                "Bien, celle-là tient ! Mais il frappe de l'autre bord, l'eau monte trop vite ! Tiens, prends ce seau : clic droit dans l'eau de la cale pour le remplir, puis remonte sur le pont et vide-le par-dessus bord !",
                                "Compris !");
                    // full tells whether the player holds a filled bucket, which decides the hint
                    // and the exit below.
                    boolean full = has(p, st -> st.is(FoxItems.BAILING_BUCKET_FULL.get()));
                    int scoops = s.damage().playerScoops;
                    objective(p, r, "✔ Voile hissée", "✔ Brèche réparée",
                            scoops > 0 ? "✔ Seau rempli" : "Seau en main : clic droit dans l'eau de la cale",
                            "Vide-le par-dessus bord : sur le pont, clic droit vers la mer");
                    // Hints repeat at stepT 160, 480, 800 and so on, after the dialogue.
                    if (r.stepT > 25 && r.stepT % 320 == 160)
                        bar(p, full ? "Monte sur le pont et vide le seau par-dessus bord (clic droit vers la mer)"
                                : "Seau en main : clic droit dans l'eau de la cale");
                    // An empty bucket is handed back when the player holds neither kind.
                    if (!full && !has(p, st -> st.is(FoxItems.BAILING_BUCKET.get())))
                        p.getInventory().add(new ItemStack(FoxItems.BAILING_BUCKET.get()));
                    // mark records the first stepT with a scoop. The step ends once the dialogue
                    // is closed and the bucket is no longer full, or 500 ticks after that first
                    // fill: a first fill at stepT 300 forces DOOM at 801.
                    if (scoops > 0 && r.mark < 0) r.mark = r.stepT; // premier seau rempli
                    // seau vidé, ou 500 ticks après le premier remplissage
                    if (scoops > 0 && !r.dialogOpen && (!full || r.stepT - r.mark > 500))
                        next(r, Step.DOOM);
                }

                case DOOM -> {
                    // Without the ship there is nothing left to sink, so the scene goes straight
                    // to SINKING.
                    if (s == null) { next(r, Step.SINKING); continue; }
                    // First tick: the Kraken's finale starts and the water limits are raised to
                    // their highest.
                    if (r.stepT == 1) {
                        objective(p, r, "✔ Voile hissée", "✔ Brèche réparée", "✔ Eau écopée", "Tiens bon !");
                        title(p, "Il revient !", 0xE8604E, "");
                        bar(p, leonName + " : « Ça ne suffira pas… Accroche-toi à quelque chose ! »");
                        KrakenEntity k = kraken(p, r);
                        if (k != null) k.finale();
                        s.damage().waterCap = 1.0f;
                        s.damage().inflow = 8.0f;
                    }
                    // Two leaks are reopened stronger at stepT 65.
                    if (r.stepT == 65) {
                        s.damage().scriptedBreach(B_LEON, 3);
                        s.damage().scriptedBreach(B_MORE1, 3);
                        s.jolt(7.0f, 0.3f);
                    }
                    // Waits until the ship sinks by itself or stepT reaches 110.
                    if (r.stepT < 110 && !s.damage().sinking()) continue;
                    if (!s.damage().sinking()) s.damage().forceSink(); // au plus tard à 110 ticks
                    // Any open dialogue is closed so nothing waits on it during the sinking.
                    StoryNet.send(p, "dialogue.close", "{}");
                    r.dialogOpen = false;
                    title(p, "Le navire sombre…", 0xA9B4C2, "");
                    next(r, Step.SINKING);
                }

                case SINKING -> {
                    // Black screen and a splash at stepT 50.
                    if (r.stepT == 50) {
                        overlay(p, "black", true, 0);
                        p.level().playSound(null, p.blockPosition(),
                                SoundEvents.PLAYER_SPLASH_HIGH_SPEED, SoundSource.PLAYERS, 1.0f, 0.7f);
                    }
                    // At stepT 70 the player is moved to the beach; s may already be null, which
                    // wakeOnBeach handles.
                    if (r.stepT == 70) {
                        wakeOnBeach(p, r, s);
                        next(r, Step.WAKE);
                    }
                }

                case WAKE -> {
                    // The screen clears at stepT 60, so the player sees black for 80 ticks in
                    // total counting the 20 before landing.
                    if (r.stepT == 60) {
                        overlay(p, "black", false, 0);
                        title(p, "…", 0xE8DCC4, "Tu te réveilles sur une plage inconnue");
                    }
                    // After stepT 90, Léon's path toward the player is refreshed every 10 ticks at
                    // speed 1.1.
                    if (leon != null && r.stepT > 90 && r.stepT % 10 == 0)
                        leon.getNavigation().moveTo(p, 1.1); // il court vers toi
                    // Within 3.5 blocks after stepT 100 he stops and speaks. Otherwise the check
                    // below ends the step after 120 ticks without Léon, or after 800 in any case,
                    // since && binds before ||.
                    if (leon != null && r.stepT > 100 && leon.distanceTo(p) < 3.5) {
                        leon.getNavigation().stop();
                        say(p, r, leon, leonName, "Charpentier",
                                "Hé ! Hé, ça va ? Tu m'as fait une de ces peurs… Le capitaine a disparu, et notre sloop est en miettes. Bon. On ne va pas rester là : je suis charpentier, je peux nous construire un petit bateau de pêche. Mais il me faut des matériaux : du bois d'abord — des bûches, qu'on taillera en planches — et de quoi tenir le tout. Il y a une forêt au cœur de l'île, et une grotte : on y trouve du fer, de quoi t'équiper aussi. Rapporte-moi tout ça, je te dirai au fur et à mesure ce qui manque.",
                                "Je m'en occupe !");
                        next(r, Step.LEON);
                    }
                    // si Léon n'est pas là ou n'arrive pas, on n'attend pas indéfiniment
                    if (leon == null && r.stepT > 120 || r.stepT > 800) next(r, Step.LEON);
                }

                case LEON -> {
                    // Hands over once the last dialogue is closed after 40 ticks, or after 1200
                    // ticks in any case; the quest receives Léon's UUID.
                    if ((r.stepT >= 40 && !r.dialogOpen) || r.stepT > 1200) {
                        IntroQuest.begin(p, r.leon); // la quête prend la main
                        // The run ends here without cleanup, so Léon stays on the beach for the
                        // quest.
                        it.remove();
                    }
                }
            }
        }
    }

    /** Léon suit son trajet local à bord. */
    private static void leonTick(ServerLevel lv, ShipEntity s, FoxNpcEntity n, Run r) {
        if (n == null) return;
        switch (r.leonAt) {
            // On deck Léon is pinned facing 180 degrees relative to the ship's heading.
            case DECK -> place(s, n, P_LEON_DECK, 180f);
            case RAIL -> { // vers le bastingage, puis il y reste
                Vec3[] path = {P_LEON_DECK, P_LEON_RAIL};
                float len = pathLength(path);
                // Arrival is checked before and after the advance so the walk flag is cleared only
                // on the arrival tick, not every tick afterwards.
                boolean was = r.leonD >= len;
                // 0.12 blocks a tick over the 4.12-block stretch takes about 35 ticks.
                r.leonD = Math.min(r.leonD + 0.12f, len);
                float[] yaw = new float[1];
                Vec3 at = along(path, r.leonD, yaw);
                boolean there = r.leonD >= len;
                // Once there he faces 90 degrees relative to the ship; while walking he faces
                // along the segment.
                place(s, n, at, there ? 90f : yaw[0]);
                if (there && !was) aboard(n, true, false); // arrivé : il cesse de marcher
            }
            case DOWN -> { // descente à la cale
                // At 0.13 blocks a tick the 28.6-block DOWN path takes about 220 ticks.
                r.leonD += 0.13f;
                float[] yaw = new float[1];
                Vec3 at = along(DOWN, r.leonD, yaw);
                place(s, n, at, yaw[0]);
                if (r.leonD >= pathLength(DOWN)) toHold(n, r);
            }
            case HOLD -> { // martèle la brèche jusqu'au naufrage
                // Pinned at the hold post; hammers every 12 ticks at Léon's leak until SINKING.
                place(s, n, P_LEON_HOLD, 90f);
                if (r.t % 12 == 0 && r.step.ordinal() < Step.SINKING.ordinal()) {
                    Vec3 b = s.toWorld(B_LEON.getX() + 0.5, B_LEON.getY() + 0.5, B_LEON.getZ());
                    hammer(lv, n, b);
                }
            }
        }
    }

    /** Léon s'installe à la cale : planche en main, pose « hammer ». */
    private static void toHold(FoxNpcEntity n, Run r) {
        // The phase is set even without an NPC, so OMEN's HOLD check still lets the scene move on.
        r.leonAt = Leon.HOLD;
        if (n == null) return;
        // The plank is put in hand before pose() re-applies the definition, which keeps the held
        // item.
        n.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.SPRUCE_PLANKS));
        pose(n, "hammer");
        aboard(n, true, false);
    }

    /**
     * Scans every slot of the inventory and stops at the first non-empty stack that matches.
     */
    private static boolean has(ServerPlayer p, Predicate<ItemStack> what) {
        Inventory inv = p.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++)
            if (!inv.getItem(i).isEmpty() && what.test(inv.getItem(i))) return true;
        return false;
    }

    // ------------------------------------------------------------- naufrage

    /** Réveil sur la plage de son île : le navire, le Kraken et le capitaine
     * disparaissent, Léon est posé non loin, le temps se calme. */
    private static void wakeOnBeach(ServerPlayer p, Run r, ShipEntity s) {
        ServerLevel lv = p.server.getLevel(DIM);
        if (lv == null) return;
        // Dismounted first so the teleport below moves the player and not a vehicle.
        p.stopRiding();
        // Ship-related removal runs only while the ship is still loaded: the player's Kraken,
        // tentacles within 40 blocks of the hull, then the ship itself.
        if (s != null) {
            KrakenEntity own = kraken(p, r);
            if (own != null) own.discard();
            for (KrakenTentacleEntity k : lv.getEntitiesOfClass(
                    KrakenTentacleEntity.class, s.getBoundingBox().inflate(40)))
                k.discard();
            s.damage().vanish();
        }
        FoxNpcEntity cap = npc(p, r.captain);
        if (cap != null) cap.discard();
        // The intro items are cleared here; the stored backup is not restored, it stays for
        // finish.
        p.getInventory().clearContent();
        // Cleared here so a later reconnect no longer restarts the scene.
        p.getPersistentData().remove(AT_SEA);
        // point d'échouage décalé sur l'île du joueur
        int wx = WAKE_X + IntroIslands.ox(p);
        lv.getChunk(new BlockPos(wx, SEA, WAKE_Z)); // charge AVANT de lire le relief
        // The heightmap gives the first free Y above the surface, ignoring leaves, so the player
        // lands on top of the beach.
        int y = lv.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, wx, WAKE_Z);
        p.teleportTo(lv, wx + 0.5, y, WAKE_Z + 0.5, 150f, 25f);
        // Health is refilled after the wreck.
        p.setHealth(p.getMaxHealth());
        storm(p, false);
        darkness(p, false);

        FoxNpcEntity leon = npc(p, r.leon);
        if (leon != null) {
            // Léon loses the aboard and walk flags, his pose and the plank before he is moved off
            // the ship.
            aboard(leon, false, false);
            pose(leon, "");
            leon.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
            // The row for the player's slot spreads Léon out when several players share an island.
            int[] o = leonOffset(p); // décalé selon le slot du joueur
            int lx = wx + 7 + o[0], lz = SEA + o[1];
            int ly = lv.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, lx, lz);
            // The definition is rebuilt at the new spot, so its stored position matches where Léon
            // now stands.
            leon.moveTo(lx + 0.5, ly, lz + 0.5, 140f, 0f);
            NpcDefinition d = introDef(NpcRegistry.findByName("leon"),
                    lx + 0.5, ly, lz + 0.5, 140f);
            if (d != null) leon.applyDefinition(d);
        }
        // Clear level weather only when no other run is still at sea.
        calm(lv, p);
        overlay(p, "fog", false, 0);
        quest(p, null); // l'objectif du HUD s'efface
    }

    private static void cleanup(ServerPlayer p, Run r) {
        // A player without a run has nothing to tear down.
        if (r == null) return;
        ShipEntity s = ship(p, r);
        ServerLevel lv = p.server.getLevel(DIM);
        if (s != null) {
            // Dismounted before the ship vanishes.
            p.stopRiding();
            if (lv != null) {
                KrakenEntity own = kraken(p, r);
                if (own != null) own.discard();
                for (KrakenTentacleEntity k : lv.getEntitiesOfClass(KrakenTentacleEntity.class, s.getBoundingBox().inflate(40)))
                    k.discard();
            }
            s.damage().vanish();
        }
        FoxNpcEntity cap = npc(p, r.captain);
        if (cap != null) cap.discard();
        // après l'échouage, Léon reste sur la plage
        if (r.step.ordinal() <= Step.SINKING.ordinal()) {
            FoxNpcEntity leon = npc(p, r.leon);
            if (leon != null) leon.discard();
        }
        // Client overlays, weather, Darkness and the HUD panel are reset whatever step the run had
        // reached.
        overlay(p, "black", false, 0);
        overlay(p, "fog", false, 0);
        storm(p, false);
        darkness(p, false);
        quest(p, null);
    }

    /** admin : annule l'intro, rend l'inventaire, repart comme avant. */
    public static void finish(ServerPlayer p) {
        // Arrival state and the player's dock posts are reset first.
        IntroArrival.reset(p);
        int posts = ShipDockBlock.resetOwner(p);
        if (posts > 0)
            p.sendSystemMessage(Component.literal("§7" + posts + " poste"
                    + (posts > 1 ? "s" : "") + " d'amarrage libéré" + (posts > 1 ? "s" : "")
                    + ", bateaux retirés."));
        // Any running scene is torn down as on logout.
        cleanup(p, RUNS.remove(p.getUUID()));
        // Cleared so a later reconnect does not restart the scene.
        p.getPersistentData().remove(AT_SEA);
        IntroQuest.reset(p);
        freeSlot(p);
        // libère l'île du joueur
        int isl = IntroIslands.islandOf(p);
        // The island index is read before IntroIslands.free, and IntroReset.left is told only for
        // a non-negative index.
        IntroIslands.free(p);
        if (isl >= 0) IntroReset.left(p.server, isl);
        // les PNJ d'intro à 400 blocs autour du joueur quittent le niveau
        ServerLevel lv = p.server.getLevel(DIM);
        if (lv != null) {
            // Every entity carrying NPC_TAG within 400 blocks of the player is removed, including
            // Léon left on the beach.
            for (Entity e : lv.getEntities(
                    (Entity) null,
                    p.getBoundingBox().inflate(400),
                    en -> en.getTags().contains(NPC_TAG))) e.discard();
        }
        // Restores only when a backup exists. The current contents are cleared first so intro
        // items do not mix in, and the backup is removed so the next start stores a fresh copy.
        if (p.getPersistentData().contains(BACKUP)) {
            p.getInventory().clearContent();
            p.getInventory().load(p.getPersistentData().getList(BACKUP, 10));
            p.getPersistentData().remove(BACKUP);
            p.sendSystemMessage(Component.literal("§7Intro arrêtée, inventaire rendu."));
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Scene entities are removed, but AT_SEA and the inventory backup stay in persistent data,
        // so onLogin can restart the scene and finish can still return the inventory.
        if (e.getEntity() instanceof ServerPlayer p)
            cleanup(p, RUNS.remove(p.getUUID()));
    }

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Only a player flagged at sea and still in the intro dimension is queued; 40 ticks later
        // the tick loop restarts the scene.
        if (e.getEntity() instanceof ServerPlayer p
                && p.getPersistentData().getBoolean(AT_SEA)
                && p.level().dimension().equals(DIM))
            PENDING.put(p.getUUID(), 40); // 2 s avant de relancer l'intro
    }
}
