/*
 * Resets one player's character everywhere it is stored: live memory, world files, mod data and
 * the remote APIs. An operator command first prints a preview, built from live persistent data or
 * the saved player file. Confirming either wipes an offline player at once, or, for an online one,
 * resets what only works while connected, kicks them and queues a Pending entry. A server tick
 * handler watches that queue and runs the same offline wipe once the player has been absent for a
 * few ticks, and cancels if they stay or come back. A JSON set kept next to the world, loaded on
 * first use, remembers reset players so consumeReglages can flag each of them once at their next
 * arrival.
 */
package com.dornetor.mod.admin;

import com.dornetor.mod.dungeon.DungeonDiscovery;
import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.dornetor.mod.entity.npc.NpcRegistry;
import com.dornetor.mod.gear.PlayerClass;
import com.dornetor.mod.housing.Logements;
import com.dornetor.mod.intro.IntroArrival;
import com.dornetor.mod.intro.IntroReset;
import com.dornetor.mod.intro.IntroSequence;
import com.dornetor.mod.intro.Olympe;
import com.dornetor.mod.server.map.ExploredChunks;
import com.dornetor.mod.server.map.Waypoints;
import com.dornetor.mod.server.survie.QuestPinsServer;
import com.dornetor.mod.server.survie.Satiety;
import com.dornetor.mod.server.survie.SurvieApi;
import com.dornetor.mod.server.survie.SurvieHabitats;
import com.dornetor.mod.server.survie.SurvieJobs;
import com.dornetor.mod.server.survie.SurviePocket;
import com.dornetor.mod.server.survie.SurvieQuests;
import com.dornetor.mod.ship.ShipDockBlock;
import com.dornetor.mod.story.server.PlayerStory;
import com.dornetor.mod.story.server.StoryApi;
import com.dornetor.mod.story.server.StoryServer;
import com.dornetor.mod.succes.Succes;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * {@code /joueur neuf <pseudo>} : remet un personnage à zéro pour qu'à sa prochaine connexion il agisse comme
 * un nouveau joueur. Lister d'abord ce qui sera perdu ({@code confirmer} ensuite), puis, s'il est connecté, le
 * déconnecter avec le message prévu, attendre qu'il soit vraiment sorti, et seulement là, tout effacer.
 * Les comptes du site ne sont pas touchés.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class JoueurNeuf {

    /**
     * Static-only holder; every piece of state lives in the static fields below.
     */
    private JoueurNeuf() {
    }

    /**
     * log and warn prefix every entry with the tag and the target's name, so the whole trail of
     * one reset can be followed in the server log.
     */
    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Disconnect reason shown to the kicked player; confirm also copies it into the log line it
     * writes after the kick.
     */
    private static final String KICK = "Ton personnage a été remis à zéro, reconnecte-toi";
    /** Ids des joueurs remis à zéro à qui remontrer les premiers réglages. */
    private static final String REGLAGES_FILE = "dornetor_joueurs_neufs.json";
    /** Catégories de talents Pufferfish ; les sorts par classe viennent en plus. */
    private static final List<String> PUFFISH = List.of("skill_tree_rpgs:class_skills", "skill_tree_rpgs:weapon_skills");

    /** Cible : id, pseudo, et le joueur s'il est connecté. */
    private record Target(UUID id, String name, ServerPlayer online) {}

    /** Remise en cours : déconnexion demandée, on attend son départ. */
    private static final class Pending {
        /**
         * Resolved target, kept so the tick handler can check presence by id and report by name.
         */
        final Target t;
        /**
         * Copy of the persistent data taken before any live reset step; onTick later hands it to
         * afterLogout as its nf argument.
         */
        final CompoundTag before;
        /**
         * Command source that asked for the reset; cancellation and the final summary go back to
         * it unless it is the target player.
         */
        final CommandSourceStack src;
        /**
         * Wall-clock limit, 15 000 ms after creation, for the player to leave; only consulted
         * while they are still online and have never been seen absent.
         */
        final long deadline;
        /**
         * -1 means never seen absent; onTick uses this to tell a player who is slow to leave from
         * one who left and came back.
         */
        int goneTicks = -1;

        /**
         * Built by confirm just before the kick, so the deadline counts from the disconnect
         * request.
         */
        Pending(Target t, CompoundTag before, CommandSourceStack src) {
            this.t = t;
            this.before = before;
            this.src = src;
            this.deadline = System.currentTimeMillis() + 15_000L;
        }
    }

    /** Une étape de la remise : renvoie ce qui a été fait ; peut lever une exception (contrairement à un
     *  {@code Supplier}). */
    private interface Step {
        /**
         * step() logs the returned text after the step label; throwing marks only this step as
         * failed and the later steps still run.
         */
        String run() throws Exception;
    }

    /**
     * One entry per player id whose reset is waiting for logout; confirm refuses a second request
     * for a queued id, and onTick removes entries when they finish or are cancelled.
     */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();
    /**
     * Null until reglages() first reads the file; after that the same set is reused for that world
     * and each change rewrites the whole file.
     */
    private static Set<UUID> reglages; // ids à qui remontrer les premiers réglages (chargés à la demande)
    /** Fichier du monde dont viennent les ids de {@code reglages}. */
    private static Path reglagesFile;

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // /joueur neuf <pseudo> shows the preview and /joueur neuf <pseudo> confirmer runs the
        // reset; both need permission level 2. Suggestions list only online players, but resolve
        // also accepts a UUID or a name the profile cache knows.
        e.getDispatcher().register(Commands.literal("joueur")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("neuf")
                        .then(Commands.argument("pseudo", StringArgumentType.word())
                                .suggests((c, b) -> SharedSuggestionProvider.suggest(
                                        c.getSource().getOnlinePlayerNames(), b))
                                .executes(JoueurNeuf::preview)
                                .then(Commands.literal("confirmer").executes(JoueurNeuf::confirm)))));
    }

    /** Résout un pseudo ou un UUID : joueur connecté, UUID brut, ou cache des pseudos (joueur déjà venu). */
    private static Target resolve(MinecraftServer s, String name) {
        // Lookup order: an exact online name wins, then text that parses as a UUID, then the
        // profile cache; the first hit is returned.
        ServerPlayer p = s.getPlayerList().getPlayerByName(name);
        if (p != null) {
            return new Target(p.getUUID(), p.getGameProfile().getName(), p);
        }
        try {
            // A parsed UUID is accepted even when that player is offline and unknown; the name
            // then falls back to the same UUID text.
            UUID id = UUID.fromString(name);
            ServerPlayer q = s.getPlayerList().getPlayer(id);
            return new Target(id, q != null ? q.getGameProfile().getName() : name, q);
        } catch (IllegalArgumentException ignored) {
            // Pas un UUID : on cherche dans le cache des pseudos (joueurs hors ligne déjà venus).
        }
        // Only reached for non-UUID names of offline players; the cache holds names of players who
        // joined before, so a never-seen name ends in null.
        GameProfileCache cache = s.getProfileCache();
        if (cache != null) {
            GameProfile gp = cache.get(name).orElse(null);
            // A cached profile without an id counts as unknown.
            if (gp != null && gp.getId() != null) {
                return new Target(gp.getId(), gp.getName(), null);
            }
        }
        return null;
    }

    /**
     * Shared by preview and confirm; the failure message is sent here, so both callers only return
     * 0 on null.
     */
    private static Target target(CommandContext<CommandSourceStack> c) {
        String name = StringArgumentType.getString(c, "pseudo");
        Target t = resolve(c.getSource().getServer(), name);
        if (t == null) {
            c.getSource().sendFailure(Component.literal("Joueur inconnu : " + name
                    + " (ni connecté, ni dans le cache des pseudos)"));
        }
        return t;
    }

    private static int preview(CommandContext<CommandSourceStack> c) {
        Target t = target(c);
        if (t == null) {
            return 0;
        }
        MinecraftServer s = c.getSource().getServer();
        // For an online player the live persistent data is used and the file is not read at all.
        CompoundTag dat = t.online != null ? null : readPlayerFile(s, t.id);
        // nf is never null: a missing or unreadable file yields an empty tag, so every lookup
        // below reads zero, an empty string or an empty list.
        CompoundTag nf = t.online != null ? t.online.getPersistentData()
                : (dat == null ? new CompoundTag() : dat.getCompound("NeoForgeData"));
        // Some counters sit under the nested PlayerPersisted compound rather than directly in nf.
        CompoundTag pp = nf.getCompound("PlayerPersisted");

        List<String> l = new ArrayList<>();
        l.add("§6Remise à zéro de " + t.name + " §7(" + t.id + ", "
                + (t.online != null ? "connecté : il sera déconnecté" : "hors ligne") + ")");
        // An online player's file is reported as present without checking the disk.
        l.add("§7Fichier de joueur : " + (t.online != null || dat != null ? "§fprésent" : "§fabsent")
                + "§7 → inventaire, coffre de l'Ender, effets, XP, point de réapparition, objets de classe,"
                + " sorts (Spell Engine, Curios), recettes, statistiques, progrès");
        String cls = nf.getString("dornetor_classe");
        // The second argument of getList is the NBT element type: 10 for compound entries such as
        // the mounts here, 8 for the string entries of dornetor_postes below.
        l.add("§7Classe : §f" + (cls.isEmpty() ? "aucune" : cls)
                + "§7 · sorts du T1 appris : §f" + pp.getInt("dornetor_sorts_appris")
                + "§7 · maîtrise : §f" + (nf.contains("elvania_mastery") ? "oui" : "non")
                + "§7 · écurie (montures) : §f" + nf.getCompound("elvania_stable").getList("mounts", 10).size());
        // Lists every key in nf and PlayerPersisted, not only known ones, so data written by any
        // feature shows up.
        List<String> marks = marks(nf);
        l.add("§7Marques (" + marks.size() + ") : §f" + (marks.isEmpty() ? "aucune" : String.join(", ", marks)));
        l.add("§7Postes d'amarrage notés : §f" + nf.getList("dornetor_postes", 8).size()
                + "§7 · île d'intro : §f" + (nf.contains("dornetor_intro_ile") ? nf.getInt("dornetor_intro_ile") : "aucune"));
        // Only jobs with positive XP are listed, as "<id> <level>" separated by commas, e.g.
        // "<id1> 3, <id2> 1"; with none the line says there is no XP.
        StringBuilder jobs = new StringBuilder();
        for (SurvieJobs.Job j : SurvieJobs.Job.values()) {
            long xp = SurvieJobs.xp(t.id, j);
            if (xp > 0) {
                jobs.append(jobs.length() > 0 ? ", " : "").append(j.id).append(" ").append(SurvieJobs.level(t.id, j));
            }
        }
        l.add("§7Métiers : §f" + (jobs.length() == 0 ? "aucune XP" : jobs) + "§7 · poche : §f" + SurviePocket.get(t.id) + " pièces");
        StoryServer story = StoryServer.get();
        // Story progress can only be read through StoryServer for an online player; for an offline
        // one the line just says it is wiped in the API.
        PlayerStory ps = story != null && t.online != null ? story.player(t.online) : null;
        l.add("§7Histoires (/story) : §f" + (ps != null ? ps.quests.size() + " quête(s), " + ps.flags.size() + " choix"
                : "effacées dans l'API") + "§7 · quêtes périodiques : §f" + SurvieQuests.countOf(t.id)
                + "§7 · épinglées : §f" + QuestPinsServer.of(t.id).size());
        // The map-fog check only tests whether <world>/dornetor_explored/<uuid>.dat exists; the
        // Pufferfish check calls puffish with remove=false, which leaves the data untouched.
        l.add("§7Succès : §f" + Succes.countOf(s, t.id)
                + "§7 · donjons découverts : §f" + DungeonDiscovery.seen(s, t.id).size()
                + "§7 · brouillard de la carte : §f" + (Files.exists(s.getWorldPath(LevelResource.ROOT)
                .resolve("dornetor_explored").resolve(t.id + ".dat")) ? "zone découverte enregistrée" : "rien")
                + "§7 · talents Pufferfish : §f" + (puffish(s, t.id, false) ? "oui" : "non"));
        l.add("§7Aussi : Cubees (API), habitats, waypoint de carte, logement, copies de PNJ, montures et bêtes" +
                " apprivoisées chargées, satiété en mémoire, premiers réglages remontrés");
        l.add("§7Pas touché : amis et équipe, parcelles achetées, ventes (hôtel, boutique), comptes du site");
        l.add("§7À sa reconnexion : " + (Olympe.enabled(s)
                ? "§fOlympe§7 (réglages, cinématique d'Odin, la Porte) → classe → intro → quartier"
                : "§fclasse → intro → quartier§7 (accueil par l'Olympe éteint : /olympe accueil on pour l'avoir)"));
        l.add("§eTaper §f/joueur neuf " + t.name + " confirmer §epour lancer.");
        // Sent without broadcasting; the final summary in afterLogout is the message broadcast to
        // operators.
        c.getSource().sendSuccess(() -> Component.literal(String.join("\n", l)), false);

        // Cubees : état réel dans l'API, si elle répond.
        if (SurvieApi.enabled()) {
            // The source is captured for the asynchronous reply; a failed call or a non-object
            // body prints nothing more.
            CommandSourceStack src = c.getSource();
            // The HTTP result may complete off the server thread, so s.execute moves the message
            // back onto it before the command source is used.
            SurvieApi.call("GET", "/cubees/" + t.id, null).thenAccept(r -> s.execute(() -> {
                if (r.ok() && r.body() != null && r.body().isJsonObject()) {
                    JsonObject o = r.body().getAsJsonObject();
                    // A missing owned or active array counts as 0.
                    int owned = o.has("owned") ? o.getAsJsonArray("owned").size() : 0;
                    int act = o.has("active") ? o.getAsJsonArray("active").size() : 0;
                    src.sendSuccess(() -> Component.literal("§7Cubees de " + t.name + " : §f" + owned
                            + " exemplaire(s), " + act + " équipé(s)"), false);
                }
            }));
        }
        // Returns at once; any Cubees line arrives after the main summary.
        return 1;
    }

    /** Clés des données persistantes (hors {@code PlayerPersisted}) et celles de {@code PlayerPersisted}, triées. */
    private static List<String> marks(CompoundTag nf) {
        // Result is in natural order; a key present both at top level and inside PlayerPersisted
        // appears twice. Used by the preview and by contents().
        List<String> out = new ArrayList<>();
        for (String k : nf.getAllKeys()) {
            if (!k.equals("PlayerPersisted")) {
                out.add(k);
            }
        }
        CompoundTag pp = nf.getCompound("PlayerPersisted");
        for (String k : pp.getAllKeys()) {
            out.add(k);
        }
        out.sort(null);
        return out;
    }

    private static int confirm(CommandContext<CommandSourceStack> c) {
        Target t = target(c);
        if (t == null) {
            return 0;
        }
        CommandSourceStack src = c.getSource();
        MinecraftServer s = src.getServer();
        // A second confirm while the first still waits for logout is refused, so afterLogout runs
        // only once per request.
        if (PENDING.containsKey(t.id)) {
            src.sendFailure(Component.literal("Remise de " + t.name + " déjà en cours"));
            return 0;
        }
        log(t, "remise à zéro demandée par " + src.getTextName() + (t.online != null ? " (connecté)" : " (hors ligne)"));
        // Offline: nothing is live, so the whole wipe runs now from the file's NeoForgeData (empty
        // tag if there is no file), with wasOnline=false so the intro island is reset from that
        // data.
        if (t.online == null) {
            CompoundTag dat = readPlayerFile(s, t.id);
            afterLogout(s, t, dat == null ? new CompoundTag() : dat.getCompound("NeoForgeData"), src, false);
            return 1;
        }
        ServerPlayer p = t.online;
        // Used for the intro branch test just below and later as nf for ShipDockBlock.resetOwner
        // in afterLogout.
        CompoundTag before = p.getPersistentData().copy(); // lu AVANT toute remise

        // 1) Tout de suite, tant qu'il est connecté.
        // Avec une île d'intro notée ou dans la dimension de l'intro : /intro fin (île rendue, postes d'amarrage,
        // navires, logement). Sinon on arrête seulement l'arrivée au quartier.
        if (!before.contains("dornetor_intro_ile") && !p.level().dimension().equals(IntroSequence.DIM)) {
            // Branch chosen from the pre-reset copy and the current dimension: with no noted
            // island and outside IntroSequence.DIM only the quarter arrival is reset; otherwise
            // the full intro finish runs. A failure in either branch is logged and the reset goes
            // on.
            try {
                IntroArrival.reset(p);
                log(t, "arrivée au quartier arrêtée (séquence, quête d'arrivée) ; pas dans l'intro de l'île");
            } catch (Exception ex) {
                warn(t, "arrivée au quartier", ex);
            }
        } else {
            try {
                IntroSequence.finish(p);
                log(t, "intro arrêtée (/intro fin) : séquence, quête de Léon et chantier, île rendue,"
                        + " arrivée au quartier, postes d'amarrage et navires, logement offert");
            } catch (Exception ex) {
                warn(t, "/intro fin", ex);
            }
        }
        try { // /story : en mémoire ici, dans l'API après la déconnexion
            // Only the in-memory story state can be cleared here, since resetPlayer takes the live
            // player; the API side is cleared in afterLogout.
            StoryServer story = StoryServer.get();
            if (story != null) {
                story.resetPlayer(p);
                log(t, "histoire en mémoire effacée (quêtes, dialogue ouvert, choix, quête suivie)");
            }
        } catch (Exception ex) {
            warn(t, "histoire en mémoire", ex);
        }
        try { // talents Pufferfish : remis par ses commandes, catégorie par catégorie
            // These commands name the player, so they run before the kick, while the name still
            // resolves to an online player.
            String name = p.getGameProfile().getName();
            // Two fixed trees plus one foxdeathmod:sorts_<class id> per PlayerClass; with N
            // classes, 2+N categories each get a reset and a points-to-0 command.
            List<String> cats = new ArrayList<>(PUFFISH);
            for (PlayerClass cl : PlayerClass.values()) {
                cats.add("foxdeathmod:sorts_" + cl.id);
            }
            for (String cat : cats) {
                // run swallows failures, so a missing category never reaches the catch; the log
                // reports how many categories were attempted, not how many succeeded.
                run(s, "puffish_skills skills reset " + name + " " + cat);
                run(s, "puffish_skills points set " + name + " " + cat + " 0");
            }
            log(t, "talents et sorts Pufferfish remis (commandes, " + cats.size() + " catégories)");
        } catch (Exception ex) {
            warn(t, "talents Pufferfish", ex);
        }

        // 2) Déconnexion, puis effacement seulement une fois qu'il est parti.
        PENDING.put(t.id, new Pending(t, before, src));
        p.stopRiding();
        p.connection.disconnect(Component.literal(KICK));
        log(t, "déconnecté (« " + KICK + " »)");
        // No message to a caller who is resetting themselves, since they are the one being kicked.
        if (!self(src, t)) {
            src.sendSuccess(() -> Component.literal("§7" + t.name + " déconnecté, remise à zéro dans un instant…"), false);
        }
        return 1;
    }

    /** Surveille les remises en cours : fini quelques ticks après son départ. Annulé s'il est toujours connecté
     *  au bout de 15 s, ou s'il revient avant l'effacement. */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // Quick exit on the usual tick with no reset waiting.
        if (PENDING.isEmpty()) {
            return;
        }
        MinecraftServer s = e.getServer();
        // Uses the iterator because entries are removed inside the loop.
        Iterator<Pending> it = PENDING.values().iterator();
        while (it.hasNext()) {
            Pending pd = it.next();
            if (s.getPlayerList().getPlayer(pd.t.id) != null) {
                // Still online, never seen absent and within 15 s: keep waiting. Online past the
                // deadline, or online again after having been seen absent, falls through to
                // cancellation.
                if (pd.goneTicks < 0 && System.currentTimeMillis() <= pd.deadline) {
                    continue;
                }
                // Toujours (ou de nouveau) connecté : on ne touche à rien d'autre.
                it.remove();
                LOG.warn("[Joueur neuf] {} : toujours connecté, remise à zéro ANNULÉE (rien d'autre n'a été effacé)",
                        pd.t.name);
                if (!self(pd.src, pd.t)) {
                    pd.src.sendFailure(Component.literal(pd.t.name
                            + " est toujours connecté : remise annulée, relance la commande"));
                }
                continue;
            }
            // Counted only on absent ticks: first -1→0, second 0→1, third 1→2, so the wipe runs on
            // the third tick the player is found absent.
            if (++pd.goneTicks < 2) {
                continue;
            }
            // Removed before afterLogout, so an exception cannot leave the entry to run again on
            // the next tick.
            it.remove();
            try {
                // wasOnline=true: the intro island was handled by /intro fin before the kick, and
                // nf is the copy taken then.
                afterLogout(s, pd.t, pd.before, pd.src, true);
            } catch (Exception ex) {
                warn(pd.t, "remise à zéro", ex);
            }
        }
    }

    /** Tout ce qui touche le joueur, hors ligne : API du site, fichiers du monde, données en mémoire. */
    private static void afterLogout(MinecraftServer s, Target t, CompoundTag nf, CommandSourceStack src,
                                    boolean wasOnline) {
        // done adds up successful steps, one per logged file item and one per deleted file; it is
        // only used in the final summary.
        UUID id = t.id;
        int done = 0;

        // /story dans l'API, si elle est activée.
        if (StoryApi.enabled()) {
            // Not awaited: counted as done as soon as the call is made.
            StoryApi.resetPlayer(id);
            log(t, "histoires (/story) : quêtes, étapes, objectifs, dialogues et choix effacés dans l'API"
                    + " (DELETE /story/players)");
            done++;
        }
        // Each step() adds 1 on success and 0 when its body throws; the failure is logged and the
        // next step still runs.
        done += step(t, "quêtes périodiques (journalières, hebdo, mensuelles, de tier)",
                () -> { int n = SurvieQuests.resetPlayer(id); return n + " quête(s) remise(s) à 0"
                        + " (l'API n'a pas de route d'effacement : progression 0, pas finie)"; });
        // The pin list is read first and each pin is switched off; the reported count is the size
        // of that list.
        done += step(t, "quêtes épinglées", () -> { List<String> pins = QuestPinsServer.of(id); for (String q : pins) {
                QuestPinsServer.set(id, q, false); }
            return pins.size() + " retirée(s)"; });
        done += step(t, "métiers", () -> { String had = SurvieJobs.resetPlayer(id);
                return "tous à 0 XP (API PUT /jobs)" + (had.isEmpty() ? "" : ", avant : " + had); });
        done += step(t, "argent de poche", () -> "0 pièce (avant " + SurviePocket.reset(id) + ")");
        done += step(t, "succès et compteurs",
                () -> Succes.resetPlayer(s, id, t.name) + " succès effacé(s), site prévenu");
        done += step(t, "waypoint de la carte", () -> { Waypoints.set(s, id, null, false); return "retiré (s'il y en avait un)"; });

        // Cubees are removed one by one: the current state is read, then one DELETE is sent per
        // equipped slot and per owned instance. done is counted before any of this completes.
        if (SurvieApi.enabled()) {
            done++;
            SurvieApi.call("GET", "/cubees/" + id, null).thenAccept(r -> {
                if (r.ok() && r.body() != null && r.body().isJsonObject()) {
                    JsonObject o = r.body().getAsJsonObject();
                    int a = 0, n = 0;
                    // Equipped entries are addressed by their slot number and owned ones by their
                    // instance id; arr turns a missing field into an empty loop.
                    for (JsonElement el : arr(o, "active")) {
                        SurvieApi.write("DELETE", "/cubees/" + id + "/active/" + el.getAsJsonObject().get("slot").getAsInt(), null);
                        a++;
                    }
                    for (JsonElement el : arr(o, "owned")) {
                        SurvieApi.write("DELETE", "/cubees/" + id + "/instances/" + el.getAsJsonObject().get("id").getAsInt(), null);
                        n++;
                    }
                    LOG.info("[Joueur neuf] {} : Cubees : {} exemplaire(s) et {} emplacement(s) équipé(s)"
                            + " effacés dans l'API", t.name, n, a);
                } else {
                    // A failed or non-object read deletes nothing and only logs the status.
                    LOG.warn("[Joueur neuf] {} : Cubees non lus dans l'API ({}) : rien d'effacé", t.name, r.status());
                }
            });
        }
        done += step(t, "donjons découverts", () -> DungeonDiscovery.forget(s, id) + " oublié(s)");
        // A negative count from ExploredChunks.forget means nothing was stored for this player.
        done += step(t, "brouillard de la carte", () -> {
            long n = ExploredChunks.forget(s, id);
            return n < 0 ? "rien d'enregistré"
                    : n + " tronçon(s) découvert(s) oubliés, fichier effacé, site remis à la base commune";
        });
        done += step(t, "habitats de Cubees", () -> SurvieHabitats.removeOwner(s, id) + " retiré(s)");
        // For an online target nf is the copy taken before /intro fin; for an offline one it is
        // the file's NeoForgeData.
        done += step(t, "postes d'amarrage et navires", () -> ShipDockBlock.resetOwner(s, id, nf)
                    + " poste(s) libéré(s) (navire amarré, plan, couleurs, canons effacés ; ses navires en mer"
                    + " chargés retirés)");
        done += step(t, "logement du quartier", () -> Logements.release(s, id) + " libéré(s)");

        // Hors ligne : son île d'intro est remise à neuf (en ligne, /intro fin s'en est chargé).
        if (!wasOnline && nf.contains("dornetor_intro_ile")) {
            // floorMod keeps the index in 0..7 whatever is stored: 3 stays 3, 10 becomes 2, -1
            // becomes 7.
            int i = Math.floorMod(nf.getInt("dornetor_intro_ile"), 8);
            done += step(t, "île d'intro " + i, () -> IntroReset.resetNow(s, i));
        }

        // Scans every loaded level for FoxNpcEntity copies whose viewer() is this player and
        // discards them; entities in unloaded chunks are not visited.
        done += step(t, "copies de PNJ à lui (Léon de l'intro, scènes)", () -> {
            int n = 0;
            for (ServerLevel lv : s.getAllLevels()) {
                for (FoxNpcEntity npc : lv.getEntities(EntityTypeTest.forClass(FoxNpcEntity.class),
                        (Predicate<FoxNpcEntity>) x -> id.equals(x.viewer()))) {
                    npc.discard();
                    n++;
                }
            }
            return n + " retirée(s), " + NpcRegistry.forgetPlayer(id) + " PNJ de nouveau visible(s)";
        });
        // Same scan for tamed animals whose owner is this player; animals in unloaded chunks stay
        // in the world.
        done += step(t, "montures et bêtes apprivoisées (zones chargées)", () -> {
            int n = 0;
            for (ServerLevel lv : s.getAllLevels()) {
                for (TamableAnimal a : lv.getEntities(EntityTypeTest.forClass(TamableAnimal.class),
                        (Predicate<TamableAnimal>) x -> id.equals(x.getOwnerUUID()))) {
                    a.discard();
                    n++;
                }
            }
            return n + " retirée(s) (l'écurie part avec son fichier)";
        });
        // remove=true drops the player's entry from Pufferfish's server data, in addition to the
        // per-category commands run before the kick.
        done += step(t, "talents Pufferfish (données du serveur)",
                () -> puffish(s, id, true) ? "effacés" : "rien d'enregistré (ou Pufferfish absent)");
        done += step(t, "satiété en mémoire", () -> Satiety.forget(id) ? "oubliée" : "rien en mémoire");

        // Fichier de joueur : contenu journalisé, puis fichiers effacés.
        CompoundTag dat = readPlayerFile(s, id);
        if (dat != null) {
            for (String line : contents(dat)) {
                log(t, line + " : effacé (fichier de joueur)");
                done++;
            }
        }
        // Runs whether or not the file could be read.
        List<String> gone = deleteFiles(s, t);
        done += gone.size();

        // Premiers réglages à remontrer à sa prochaine arrivée.
        markReglages(s, id);
        log(t, "premiers réglages : remontrés à sa prochaine arrivée sur l'Olympe");

        log(t, "terminé : " + done + " élément(s) remis ; la prochaine connexion sera celle d'un nouveau joueur");
        // done is reassigned above, so the lambda needs this final copy.
        int total = done;
        // Broadcast to operators (true), unless the caller is the reset player.
        if (!self(src, t)) {
            src.sendSuccess(() -> Component.literal("§6" + t.name + " remis à zéro §7(" + total + " éléments, "
                    + gone.size() + " fichier(s) effacé(s), détail dans le journal « [Joueur neuf] »)."
                    + " §fÀ sa prochaine connexion : nouveau joueur."), true);
        }
    }

    /** Tout ce qui se remet à zéro dans le fichier de sauvegarde d'un joueur (résumé journalisé et chiffré). */
    private static List<String> contents(CompoundTag dat) {
        // Each line reads a vanilla player-file field; missing fields read as 0, an empty string
        // or an empty list, so partial files still summarise.
        List<String> l = new ArrayList<>();
        l.add("inventaire (" + dat.getList("Inventory", 10).size() + " pile(s), objets et équipement de classe compris)");
        l.add("coffre de l'Ender (" + dat.getList("EnderItems", 10).size() + " pile(s))");
        l.add("effets (" + dat.getList("active_effects", 10).size() + ")");
        l.add("niveau d'XP " + dat.getInt("XpLevel") + " (" + dat.getInt("XpTotal") + " points)");
        // Spawn is shown only when SpawnX exists, e.g. "<dimension> 10 64 -5"; otherwise
        // "(aucun)".
        l.add("point de réapparition " + (dat.contains("SpawnX") ? dat.getString("SpawnDimension") + " "
                + dat.getInt("SpawnX") + " " + dat.getInt("SpawnY") + " " + dat.getInt("SpawnZ") : "(aucun)"));
        l.add("position (" + dat.getString("Dimension") + ") et mode de jeu " + dat.getInt("playerGameType"));
        l.add("vie, faim, recettes connues (" + dat.getCompound("recipeBook").getList("recipes", 8).size() + ")");
        CompoundTag att = dat.getCompound("neoforge:attachments");
        // One line per key under neoforge:attachments, whichever mod owns it.
        for (String k : att.getAllKeys()) {
            l.add("données " + k + " (Curios : livre de sorts ; Spell Engine…)");
        }
        CompoundTag nf = dat.getCompound("NeoForgeData");
        // Reuses marks() on the file's NeoForgeData, so the log lists the same keys the preview
        // counted.
        for (String k : marks(nf)) {
            l.add("marque " + k);
        }
        return l;
    }

    /** Efface {@code <world>/playerdata/<uuid>*} (fichier principal et ses copies de secours), les stats
     *  Vanilla et les progrès. */
    private static List<String> deleteFiles(MinecraftServer s, Target t) {
        List<Path> files = new ArrayList<>();
        // Collects every name starting with the UUID text, which covers <uuid>.dat and backup
        // copies such as <uuid>.dat_old.
        Path pd = s.getWorldPath(LevelResource.PLAYER_DATA_DIR);
        if (Files.isDirectory(pd)) {
            try (Stream<Path> st = Files.list(pd)) {
                st.filter(f -> f.getFileName().toString().startsWith(t.id.toString())).forEach(files::add);
            } catch (Exception ex) {
                warn(t, "liste de playerdata", ex);
            }
        }
        // Stats and advancements paths are added unchecked; deleteIfExists returns false for
        // missing ones, so they are simply skipped.
        files.add(s.getWorldPath(LevelResource.PLAYER_STATS_DIR).resolve(t.id + ".json"));
        files.add(s.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR).resolve(t.id + ".json"));
        List<String> gone = new ArrayList<>();
        for (Path f : files) {
            try {
                if (Files.deleteIfExists(f)) {
                    gone.add(f.getFileName().toString());
                    // The parent folder name prefixes the log line, and a stats or advancements
                    // folder adds a hint of what was lost.
                    String dir = f.getParent() == null ? "" : f.getParent().getFileName() + "/";
                    log(t, "fichier effacé : " + dir + f.getFileName()
                            + (dir.startsWith("stats") ? " (temps de jeu, statistiques)" : dir.startsWith("advancements") ? " (progrès)" : ""));
                }
            } catch (Exception ex) {
                warn(t, "effacement de " + f, ex);
            }
        }
        if (gone.isEmpty()) {
            log(t, "aucun fichier de joueur à effacer");
        }
        return gone;
    }

    /** Données serveur de Pufferfish Skills, lues par réflexion (pas de dépendance) : dit si le joueur en a,
     *  et les retire si {@code remove}. Renvoie si elles existaient (faux si Pufferfish est absent). */
    private static boolean puffish(MinecraftServer s, UUID id, boolean remove) {
        try {
            // Looked up by name at run time, so this code runs with or without Pufferfish Skills
            // installed.
            Class<?> c = Class.forName("net.puffish.skillsmod.server.data.ServerData");
            // getOrCreate(server) returns the SavedData holding every player's skill data; its
            // private players map is then opened with setAccessible.
            Object sd = c.getMethod("getOrCreate", MinecraftServer.class).invoke(null, s);
            Field f = c.getDeclaredField("players");
            f.setAccessible(true);
            Map<?, ?> m = (Map<?, ?>) f.get(sd);
            // Preview mode only reports presence and leaves the map untouched.
            if (!remove) {
                return m.containsKey(id);
            }
            // No entry for this player: nothing to save, so false.
            if (m.remove(id) == null) {
                return false;
            }
            ((SavedData) sd).setDirty();
            return true;
        } catch (ClassNotFoundException absent) {
            // Mod not installed: reported as no data, with no warning.
            return false;
        } catch (Throwable ex) { // champ renommé, données illisibles… : rien d'effacé, la remise continue
            LOG.warn("[Joueur neuf] Pufferfish : données non lues ({})", ex.toString());
            return false;
        }
    }

    /**
     * Runs the command as the server console at permission 4 with output suppressed, so no
     * feedback is shown; any exception is ignored.
     */
    private static void run(MinecraftServer s, String cmd) {
        try {
            s.getCommands().performPrefixedCommand(s.createCommandSourceStack().withSuppressedOutput()
                    .withPermission(4), cmd);
        } catch (Exception ignored) {
            // Échec ignoré : la remise continue.
        }
    }

    /** Ids à qui remontrer les premiers réglages, persistés à côté du monde pour survivre aux redémarrages. */
    private static Set<UUID> reglages(MinecraftServer s) {
        // Only the first call for a world reads the disk; later calls for the same world return
        // the cached set even if the file changes.
        Path f = s.getWorldPath(LevelResource.ROOT).resolve(REGLAGES_FILE);
        if (reglages != null && f.equals(reglagesFile)) {
            return reglages;
        }
        // Created before reading, so a read or parse error still leaves a usable set holding
        // whatever was parsed before it, and the load is not retried.
        reglages = new HashSet<>();
        reglagesFile = f;
        try {
            if (Files.exists(f)) {
                // Expected format: a JSON array of UUID strings.
                for (JsonElement el : JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonArray()) {
                    reglages.add(UUID.fromString(el.getAsString()));
                }
            }
        } catch (Exception ex) {
            LOG.warn("[Joueur neuf] {} illisible : {}", REGLAGES_FILE, ex.toString());
        }
        return reglages;
    }

    private static void saveReglages(MinecraftServer s) {
        // Rewrites the whole file from the current set; a failed write is only logged, and the
        // in-memory set stays in use.
        JsonArray a = new JsonArray();
        for (UUID u : reglages(s)) {
            a.add(u.toString());
        }
        try {
            Files.writeString(s.getWorldPath(LevelResource.ROOT).resolve(REGLAGES_FILE), a.toString(),
                    StandardCharsets.UTF_8);
        } catch (Exception ex) {
            LOG.warn("[Joueur neuf] {} non écrit : {}", REGLAGES_FILE, ex.toString());
        }
    }

    private static void markReglages(MinecraftServer s, UUID id) {
        // Written only when the id is new, so repeated resets of one player do not rewrite the
        // file.
        if (reglages(s).add(id)) {
            saveReglages(s);
        }
    }

    /** Vrai si le joueur a été remis à zéro et doit revoir les premiers réglages ; la marque est alors retirée. */
    public static boolean consumeReglages(ServerPlayer p) {
        // One-shot: true once per reset, then the id is removed and the file rewritten; a player
        // never reset gets false with no write.
        if (!reglages(p.server).remove(p.getUUID())) {
            return false;
        }
        saveReglages(p.server);
        LOG.info("[Joueur neuf] {} : premiers réglages remontrés (joueur remis à zéro)", p.getGameProfile().getName());
        return true;
    }

    /** Lance une étape : journalise ce qu'elle a fait sous le nom du joueur, un échec n'arrête pas le reste. */
    private static int step(Target t, String what, Step s) {
        try {
            // The step's returned text becomes the log line after its label.
            log(t, what + " : " + s.run());
            return 1;
        } catch (Exception ex) {
            warn(t, what, ex);
            return 0;
        }
    }

    private static void log(Target t, String msg) {
        LOG.info("[Joueur neuf] {} : {}", t.name, msg);
    }

    private static void warn(Target t, String what, Exception ex) {
        LOG.warn("[Joueur neuf] {} : {} : ÉCHEC ({})", t.name, what, ex.toString());
    }

    /**
     * True when the reset player typed the command themselves; the console and command blocks have
     * no entity and give false.
     */
    private static boolean self(CommandSourceStack src, Target t) {
        return src.getEntity() != null && src.getEntity().getUUID().equals(t.id);
    }

    private static JsonArray arr(JsonObject o, String k) {
        // A missing key or a non-array value gives an empty array, so loops over it do nothing.
        return o.has(k) && o.get(k).isJsonArray() ? o.getAsJsonArray(k) : new JsonArray();
    }

    private static CompoundTag readPlayerFile(MinecraftServer s, UUID id) {
        // Only the main <uuid>.dat is read, not its backups; NbtIo reads the compressed format
        // with no size limit.
        Path f = s.getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(id + ".dat");
        try {
            // A missing file gives null, and so does an unreadable one after a warning; callers
            // treat null as an empty compound.
            return Files.exists(f) ? NbtIo.readCompressed(f, NbtAccounter.unlimitedHeap()) : null;
        } catch (Exception ex) {
            LOG.warn("[Joueur neuf] {} illisible : {}", f, ex.toString());
            return null;
        }
    }
}
