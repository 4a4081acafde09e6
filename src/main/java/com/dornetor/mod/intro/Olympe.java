/*
 * Runs the welcome world for new players from arrival to class choice. arrive sets the persistent
 * mark to "cine", puts the player in the hall and starts the Premiers Réglages. Their callback
 * plays the Odin cinematic, then after() switches the mark to "hub" and shows the chasm, title and
 * quest. Every 4 ticks the server-tick handler looks for players standing in the hole. enter()
 * then uses up the "hub" mark, plays the fall cinematic and hands the player to the edge, survival
 * mode and class choice. A login with a pending mark schedules resume 50 ticks later, and all
 * damage in this dimension is cancelled except out-of-world and kill damage.
 */
package com.dornetor.mod.intro;

import com.dornetor.mod.cine.Cinematics;
import com.dornetor.mod.gear.ClassChoice;
import com.dornetor.mod.story.StoryNet;
import com.dornetor.mod.world.WorldTravel;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * L'Olympe — le monde d'accueil des nouveaux joueurs.
 *
 * Le joueur est posé dans la salle, passe les Premiers Réglages, voit la
 * cinématique d'Odin, puis se jette dans le gouffre : cinématique de la
 * chute, retour au bord, et choix de la classe.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class Olympe {

    public static final ResourceKey<Level> DIM = WorldTravel.OLYMPE;
    /**
     * Persistent-data key holding the player's stage: "cine" until the settings and Odin cinematic
     * finish, "hub" while the chasm may be entered, and removed once it is entered.
     */
    static final String MARK = "dornetor_olympe";
    /** Cinématique d'Odin, jouée à l'arrivée. */
    public static final String CINE = "olympe_odin";
    /**
     * Hall spawn point used by toHall and the "salle" command.
     */
    static final double END_X = -13.5, END_Y = 223.0, END_Z = -46.5;
    /**
     * Centre of the hole: sent to the client with the gouffre messages and used as the centre for
     * hole detection and the particle swirl.
     */
    static final double PORTE_X = -13.5, PORTE_Y = 199.06, PORTE_Z = 258.5;
    /**
     * TROU_HALF is half the side of the square detection zone, so a player counts as over the hole
     * within 2.8 blocks of the centre on both X and Z.
     */
    static final double GOUFFRE_R = 2.3, TROU_HALF = 2.8, TROU_FOND = 183.0;
    /**
     * Edge point used by toBord, 6 blocks further along Z than the hole centre (264.5 − 258.5).
     */
    static final double BORD_X = -13.5, BORD_Y = 199.0, BORD_Z = 264.5;
    /** Cinématique de la chute dans le gouffre. */
    public static final String CHUTE = "olympe_chute";
    /**
     * Boolean persistent flag set when the player enters the chasm.
     */
    public static final String FROM_SKY = "dornetor_tombe_du_ciel";
    private Olympe() {}

    // réglage persistant : world/dornetor_olympe.json → {"accueil": bool}
    private static Path file(MinecraftServer s) {
        // Stored in the world's root folder, so each world keeps its own setting.
        return s.getWorldPath(LevelResource.ROOT).resolve("dornetor_olympe.json");
    }

    /**
     * Cached setting; null until first read, then kept while the same world file is in use and
     * updated only by setEnabled.
     */
    private static Boolean enabled;
    /** World setting file the cached value belongs to. */
    private static Path enabledFile;

    public static boolean enabled(MinecraftServer s) {
        // Any failure (missing file, invalid JSON, missing "accueil" key) gives false, and that
        // false is cached, so the file is not read again.
        Path f = file(s);
        if (enabled == null || !f.equals(enabledFile)) {
            enabledFile = f;
            try {
                enabled = JsonParser.parseString(Files.readString(file(s), StandardCharsets.UTF_8))
                        .getAsJsonObject().get("accueil").getAsBoolean();
            } catch (Exception e) { enabled = Boolean.FALSE; }
        }
        return enabled;
    }

    private static void setEnabled(MinecraftServer s, boolean on) {
        // The cache is updated before the write, so if the write fails the new value still applies
        // until restart but is not saved.
        enabled = on;
        enabledFile = file(s);
        JsonObject o = new JsonObject();
        o.addProperty("accueil", on);
        try {
            Files.writeString(file(s), o.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            System.out.println("[DorneTorMod/Olympe] enregistrement : " + e);
        }
    }

    /**
     * A missing key reads as an empty string, so players without a mark are not pending.
     */
    static boolean pending(ServerPlayer p) {
        String m = p.getPersistentData().getString(MARK);
        return "cine".equals(m) || "hub".equals(m);
    }

    // ─────────────────────── arrivée sur l'îlot ───────────────────────

    public static void arrive(ServerPlayer p) {
        // Without the Olympe dimension the player goes straight to class choice and no mark is
        // set.
        ServerLevel lv = p.server.getLevel(DIM);
        if (lv == null) { ClassChoice.open(p, true); return; }
        // The mark is set before anything else, so a disconnect during the settings or cinematic
        // makes resume restart the whole arrival.
        p.getPersistentData().putString(MARK, "cine");
        toHall(p, lv);
        // Only the UUID and server are captured; the callbacks look the player up again and stop
        // if they have left.
        java.util.UUID id = p.getUUID();
        MinecraftServer s = p.server;
        // Voile noir avant même les réglages.
        IntroSequence.overlay(p, "black", false, 0);
        // La cinématique d'Odin n'a lieu qu'après les Premiers Réglages.
        com.dornetor.mod.intro.PremiersReglages.begin(p, false, () -> {
            ServerPlayer q = s.getPlayerList().getPlayer(id);
            if (q == null) return;
            // If the cinematic is missing or play returns false, after() runs directly, so the
            // player always reaches the "hub" stage.
            boolean ok = Cinematics.exists(s, CINE)
                    && Cinematics.play(q, CINE, () -> after(id, s), "");
            if (!ok) after(id, s);
        });
    }

    /** Pose le joueur dans le hall (monde déchargé : charge le chunk avant). */
    private static void toHall(ServerPlayer p, ServerLevel lv) {
        // Loads the hall's chunk first: floor(−13.5)=−14 and floor(−46.5)=−47, shifted right by 4
        // give chunk (−1, −3).
        lv.getChunk((int) Math.floor(END_X) >> 4, (int) Math.floor(END_Z) >> 4);
        // Players with permission level 2 keep their game mode; everyone else is put in adventure
        // mode.
        if (!p.hasPermissions(2) && p.gameMode.getGameModeForPlayer() != GameType.ADVENTURE) {
            p.setGameMode(GameType.ADVENTURE);
        }
        p.teleportTo(lv, END_X, END_Y, END_Z, 180f, -12f);
        // Clears fall distance built up before the teleport.
        p.fallDistance = 0f;
    }

    private static void after(java.util.UUID id, MinecraftServer s) {
        ServerPlayer p = s.getPlayerList().getPlayer(id);
        if (p == null) return;
        // Setting "hub" here is what lets enter() accept the player.
        p.getPersistentData().putString(MARK, "hub");
        // Le gouffre s'affiche, puis le titre de l'îlot et la quête.
        gouffre(p, true);
        // Title payload is {"t":"L'Olympe","k":"hub"}.
        JsonObject hud = new JsonObject();
        hud.addProperty("t", "L'Olympe");
        hud.addProperty("k", "hub");
        StoryNet.send(p, "island.title", hud.toString());
        showQuest(p);
        StoryNet.send(p, "olympe.bienvenue", "{}");
    }

    /** Affiche la quête de l'Olympe. */
    private static void showQuest(ServerPlayer p) {
        IntroSequence.quest(p, true, "L'Olympe",
                new String[]{"Retrouve tes compagnons (3 par île au plus)",
                "Jette-toi dans le gouffre, sur la petite place de l'entrée"});
    }

    /**
     * Sends "gouffre.on" or "gouffre.off" with the hole centre as x, y, z.
     */
    private static void gouffre(ServerPlayer p, boolean on) {
        JsonObject o = new JsonObject();
        o.addProperty("x", PORTE_X);
        o.addProperty("y", PORTE_Y);
        o.addProperty("z", PORTE_Z);
        StoryNet.send(p, on ? "gouffre.on" : "gouffre.off", o.toString());
    }

    // ─────────────────────── reprise après login ───────────────────────

    static void resume(ServerPlayer p) {
        ServerLevel lv = p.server.getLevel(DIM);
        // Does nothing while a cinematic is playing for the player.
        if (lv == null || Cinematics.playing(p)) return;
        // A "cine" mark means the arrival never finished, so it restarts from the beginning.
        if ("cine".equals(p.getPersistentData().getString(MARK))) { arrive(p); return; }
        // Reprise sur place : voile et gouffre, puis quête de l'Olympe posée.
        if (!p.level().dimension().equals(DIM) || p.getY() < 150) toHall(p, lv);
        IntroSequence.overlay(p, "black", false, 0);
        gouffre(p, true);
        showQuest(p);
    }

    // ─────────────────────── le gouffre ───────────────────────

    private static final java.util.Map<java.util.UUID, Long> NOTICE =
            new java.util.HashMap<>();

    /**
     * Returns true only when the chasm is actually taken; the tick loop sends refused players back
     * to the edge.
     */
    private static boolean enter(ServerPlayer p) {
        // A non-empty "dornetor_classe_attente" value blocks entry, with no message.
        if (!p.getPersistentData().getString("dornetor_classe_attente").isEmpty()) return false;
        // Sans la marque « hub », le gouffre ne s'ouvre pas.
        if (!"hub".equals(p.getPersistentData().getString(MARK))) {
            long now = System.currentTimeMillis();
            // The refusal message is sent at most once every 8000 ms per player; the timestamp is
            // dropped at logout.
            if (now - NOTICE.getOrDefault(p.getUUID(), 0L) > 8000) {
                NOTICE.put(p.getUUID(), now);
                p.displayClientMessage(net.minecraft.network.chat.Component
                        .literal("Le gouffre ne s'ouvre qu'aux nouveaux venus.")
                        .withStyle(st -> st.withColor(0xF5BF7A)), true);
            }
            return false;
        }
        // The mark is removed before the cinematic, so the player is no longer pending and cannot
        // enter twice or be resumed after a reconnect.
        p.getPersistentData().remove(MARK);
        p.getPersistentData().putBoolean(FROM_SKY, true);
        p.serverLevel().playSound(null, p.blockPosition(), SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.35f, 1.5f);
        // Clears the quest display.
        IntroSequence.quest(p, false, null, new String[0]);
        java.util.UUID id = p.getUUID();
        MinecraftServer s = p.server;
        // Après la cinématique de la chute (ou sans elle) : bord, survie, choix de classe.
        Runnable fall = () -> {
            ServerPlayer q = s.getPlayerList().getPlayer(id);
            if (q == null) return;
            gouffre(q, false);
            toBord(q);
            // Non-operators are switched to survival; players with permission level 2 keep their
            // mode.
            if (!q.hasPermissions(2)) q.setGameMode(GameType.SURVIVAL);
            IntroSequence.overlay(q, "black", true, 0);
            ClassChoice.open(q, true);
        };
        // If the fall cinematic is missing or fails to start, the landing runs at once.
        if (!Cinematics.exists(s, CHUTE) || !Cinematics.play(p, CHUTE, fall, "")) fall.run();
        return true;
    }

    /** Le fond du trou même n'est pas praticable : on remonte au bord. */
    private static void toBord(ServerPlayer p) {
        ServerLevel lv = p.server.getLevel(DIM);
        // Only moves the player if they are still in the Olympe.
        if (lv == null || p.level() != lv) return;
        p.teleportTo(lv, BORD_X, BORD_Y, BORD_Z, 180f, 20f);
        p.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
        p.fallDistance = 0f;
    }

    /**
     * Six points 60° apart on a 1.5-block circle around the hole centre, turning 0.16 rad per
     * tick, with gold dust on every other point and end-rod sparks every 8 ticks.
     */
    private static void swirl(ServerLevel lv, ServerPlayer p, int tick) {
        DustParticleOptions gold = new DustParticleOptions(new Vector3f(1f, 0.86f, 0.5f), 1.2f);
        double r = 1.5;
        for (int k = 0; k < 6; k++) {
            double ang = tick * 0.16 + k * Math.PI / 3;
            double x = PORTE_X + Math.cos(ang) * r, z = PORTE_Z + Math.sin(ang) * r;
            lv.sendParticles(p, ParticleTypes.CLOUD, false,
                    x, 199.21, z, 0, -Math.sin(ang), 0.15, Math.cos(ang), 0.06);
            if (k % 2 == 0) {
                lv.sendParticles(p, gold, false, x, 199.36, z, 1, 0.05, 0.2, 0.05, 0);
            }
        }
        if (tick % 8 == 0) {
            lv.sendParticles(p, ParticleTypes.END_ROD, false,
                    PORTE_X, 199.26, PORTE_Z, 3, 0.5, 0.1, 0.5, 0.03);
        }
    }

    // ─────────────────────── boucle ───────────────────────

    private static final java.util.Map<java.util.UUID, Integer> REPLAY =
            new java.util.HashMap<>();

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // Reprise post-login, 50 ticks après la connexion.
        if (!REPLAY.isEmpty()) {
            for (var it = REPLAY.entrySet().iterator(); it.hasNext();) {
                var en = it.next();
                int left = en.getValue() - 1;
                if (left > 0) { en.setValue(left); continue; }
                it.remove();
                ServerPlayer p = s.getPlayerList().getPlayer(en.getKey());
                // Pending is checked again because the mark may have changed during the wait;
                // exceptions are logged so one player cannot break the loop.
                if (p != null && pending(p)) {
                    try { resume(p); } catch (Exception ex) {
                        System.out.println("[DorneTorMod/Olympe] " + ex);
                    }
                }
            }
        }
        int tick = s.getTickCount();
        // The hole is scanned only every 4th server tick.
        if (tick % 4 != 0) return;
        ServerLevel lv = s.getLevel(DIM);
        if (lv == null || lv.players().isEmpty()) return;
        for (ServerPlayer p : lv.players()) {
            if (Cinematics.playing(p) || p.isSpectator()) continue;
            double dx = p.getX() - PORTE_X, dz = p.getZ() - PORTE_Z;
            double dy = p.getY() - PORTE_Y;
            // Over the hole means inside the 2.8 half-width square, at y 181 or higher, and at
            // least 1.5 below the hole centre (y ≤ 197.56); for example, y 197.0 with dx 1 and dz
            // −2 counts.
            boolean inHole = Math.abs(dx) <= TROU_HALF && Math.abs(dz) <= TROU_HALF
                    && p.getY() >= 181.0 && dy <= -1.5;
            if (!inHole) continue;
            // Dans le trou : on entre dans le gouffre, sinon retour au bord.
            if (!enter(p) && p.getY() < 197.86 && !Cinematics.playing(p)) toBord(p);
        }
    }

    @SubscribeEvent
    public static void onDamage(LivingIncomingDamageEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer p)
                || !p.level().dimension().equals(DIM)) return;
        DamageSource src = e.getSource();
        // Out-of-world and kill damage still go through so a player can be removed; every other
        // source is cancelled.
        if (src.is(DamageTypes.FELL_OUT_OF_WORLD) || src.is(DamageTypes.GENERIC_KILL)) return;
        e.setCanceled(true); // l'Olympe ne blesse jamais
    }

    // ─────────────────────── connexion / commandes ───────────────────────

    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent e) {
        // Only players with a pending mark are scheduled, 50 ticks after login.
        if (e.getEntity() instanceof ServerPlayer p && pending(p))
            REPLAY.put(p.getUUID(), 50);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Clears both per-player maps so a pending resume or refusal timer does not outlive the
        // session.
        REPLAY.remove(e.getEntity().getUUID());
        NOTICE.remove(e.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // All subcommands need permission level 2.
        e.getDispatcher().register(Commands.literal("olympe")
                .requires(src -> src.hasPermission(2))
                // Le réglage de production.
                .then(Commands.literal("accueil")
                        .executes(c -> {
                            // Reports the cached setting, reading the file if it has not been
                            // loaded yet.
                            boolean on = enabled(c.getSource().getServer());
                            c.getSource().sendSuccess(() -> Component.literal(
                                    "Accueil par l'Olympe : " + (on ? "ALLUMÉ" : "éteint")
                                            + " (nouveaux joueurs : "
                                            + (on ? "Olympe, cinématique d'Odin, Porte, puis classe et intro"
                                                : "classe puis intro") + ")"), false);
                            return 1;
                        })
                        .then(Commands.literal("on").executes(c -> {
                            setEnabled(c.getSource().getServer(), true);
                            c.getSource().sendSuccess(() -> Component.literal("Accueil par l'Olympe allumé"), true);
                            return 1;
                        }))
                        .then(Commands.literal("off").executes(c -> {
                            setEnabled(c.getSource().getServer(), false);
                            c.getSource().sendSuccess(() -> Component.literal("Accueil par l'Olympe éteint"), true);
                            return 1;
                        })))
                // Test : rejoue l'arrivée complète.
                .then(Commands.literal("arrivee")
                        .executes(c -> {
                            // Without an argument the command source must be a player.
                            arrive(c.getSource().getPlayerOrException());
                            return 1;
                        })
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> {
                                    arrive(EntityArgument.getPlayer(c, "joueur"));
                                    return 1;
                                })))
                // Test : rejoue les Premiers Réglages, forcés.
                .then(Commands.literal("reglages")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> {
                                    // Forces the settings screen with no callback, so nothing
                                    // follows when it closes.
                                    com.dornetor.mod.intro.PremiersReglages.begin(
                                            EntityArgument.getPlayer(c, "joueur"), true, null);
                                    return 1;
                                })))
                // Dépannage : renvoie instantanément à la salle, sans rien d'autre.
                .then(Commands.literal("salle")
                        .executes(c -> {
                            ServerPlayer p = c.getSource().getPlayerOrException();
                            ServerLevel lv = p.server.getLevel(DIM);
                            if (lv != null) {
                                // Same chunk load and teleport as toHall, but with no game-mode
                                // change and no fall-distance reset.
                                lv.getChunk((int) Math.floor(END_X) >> 4, (int) Math.floor(END_Z) >> 4);
                                p.teleportTo(lv, END_X, END_Y, END_Z, 180f, -12f);
                            }
                            return 1;
                        }))
                // Test : pose la marque puis fait passer le gouffre.
                .then(Commands.literal("porte")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> {
                                    ServerPlayer p = EntityArgument.getPlayer(c, "joueur");
                                    // enter can still refuse after the mark is forced if the
                                    // class-waiting key is set.
                                    p.getPersistentData().putString(MARK, "hub");
                                    enter(p);
                                    return 1;
                                })))
                // Retire la marque de l'Olympe.
                .then(Commands.literal("oublier")
                        .then(Commands.argument("joueur", EntityArgument.player())
                                .executes(c -> {
                                    // Without the mark the player is neither resumed at login nor
                                    // let into the chasm.
                                    EntityArgument.getPlayer(c, "joueur").getPersistentData().remove(MARK);
                                    c.getSource().sendSuccess(() -> Component
                                            .literal("Marque de l'Olympe retirée"), false);
                                    return 1;
                                }))));
    }
}
