/*
 * Keeps a registry of card tables placed in the world, keyed by dimension and block position,
 * saves their positions to a JSON file in the world folder, and runs the lobby and game loop for
 * each one. Right-click events open or register a table, while block breaking and the /cartes
 * command remove it. Client messages routed to onOp drive seating, launching and moves. Each
 * server tick checks who is still present, publishes a public snapshot to nearby players, advances
 * the running Partie and replaces departed or idle humans with matelots. All of this shares the
 * static TABLES map and the server field, which must be set before ticking or broadcasting does
 * anything.
 */
package com.dornetor.mod.cartes;

import com.dornetor.mod.cartes.Pavillons.Partie;
import com.dornetor.mod.cartes.Pavillons.Phase;
import com.dornetor.mod.cartes.Pavillons.Siege;
import com.dornetor.mod.story.StoryNet;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.logging.LogUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.DimensionArgument;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;

/**
 * Les tables de Pavillons dans le monde : où les poser, les retrouver,
 * les faire jouer. Les tables sont persistées (JSON dans le monde) ;
 * la partie vit dans la table, pas dans la connexion.
 *
 * Le serveur reste autoritaire : tout coup passe par ici. Un joueur qui
 * lâche son siège est remplacé par un matelot et la partie continue.
 * Quand il ne reste plus que des matelots, la partie s'arrête.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class TablesDeJeu {
    /**
     * Only static members: the class is never instantiated.
     */
    private TablesDeJeu() {}

    private static final Logger LOG = LogUtils.getLogger();
    /**
     * Pretty printing is used only for the save file; network payloads are built with
     * JsonObject.toString and stay compact.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Every text display spawned by panneau carries this tag, so the cleanup in panneau discards
     * only those entities and leaves other nearby displays alone.
     */
    static final String TAG = "dornetor_cartes"; // repère des texte-displays
    /**
     * Upper bound used by places(): it caps both the lobby list and the launch target.
     */
    private static final int PLACES = 8;
    /** Distance de présence à la table, en blocs. */
    private static final double PORTEE = 20.0;

    /** Places à la table selon sa largeur : 8 à partir d'une largeur de 2, sinon 4. */
    static int places(Table t) { return t.w >= 2 ? PLACES : 4; }

    /**
     * The centre sits in the middle of the w by w footprint that starts at pos, e.g. pos
     * (10,64,20) gives (11,64.5,21) with w 2 and (10.5,64.5,20.5) with w 1. Every distance check
     * (presence, publier, retirer, the matelots command) measures from here.
     */
    static Vec3 centre(Table t) {
        return new Vec3(t.pos.getX() + t.w / 2.0, t.pos.getY() + 0.5, t.pos.getZ() + t.w / 2.0);
    }

    /**
     * Only dim, pos and w are written to disk; the lobby, names, viewers, target and game exist in
     * memory only and start empty after load.
     */
    static final class Table {
        /**
         * Key in TABLES, in the form dimension|x|y|z; at() rebuilds the same string, so both
         * formats must stay identical.
         */
        final String id;
        final ResourceKey<Level> dim;
        final BlockPos pos;
        final int w; // largeur du mobilier : 1 par défaut
        /**
         * Kept in join order and capped at places(t) by every code path that adds to it; lancer
         * empties it when the game starts.
         */
        final List<UUID> attente = new ArrayList<>(); // assis, partie pas encore lancée
        /**
         * Filled when a player sits down and never cleared here, so a name stays available for
         * logs and launches after its owner leaves.
         */
        final Map<UUID, String> noms = new LinkedHashMap<>();
        /**
         * Viewers receive the full per-player state through envoyer. They are removed on "fermer",
         * on logout and when they move beyond PORTEE.
         */
        final Set<UUID> regards = new HashSet<>(); // regardent le plateau
        /**
         * The "nombre" action clamps this to 2..places(t). The matelots command sets 2..8 without
         * checking places, and lancer clamps it again.
         */
        int cible = 2; // nombre de joueurs au prochain lancement
        Partie partie; // null tant qu'on est en lobby
        /**
         * Last turn for which the "your turn" reminder was considered; -1 forces a fresh check
         * after a launch or reset.
         */
        int dernierTour = -1;
        /**
         * Last move sequence that played a sound in sons; -1 makes sure the first move of a new
         * game is heard.
         */
        long dernierSeq = -1;

        Table(ResourceKey<Level> dim, BlockPos pos, int w) {
            // immutable() guarantees the stored position cannot change under the table if the
            // caller passed a mutable BlockPos.
            this.dim = dim; this.pos = pos.immutable(); this.w = w;
            this.id = dim.location() + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
        }
    }

    /**
     * Insertion order is kept, so the save file and the liste command show tables in the order
     * they were added.
     */
    private static final Map<String, Table> TABLES = new LinkedHashMap<>();
    /**
     * Set by onStarted, or lazily by ajouter and retirer; onTick does nothing while it is null.
     */
    private static MinecraftServer server;
    /**
     * Guards the registration of the "cartes.op" handler so that a second server start in the same
     * JVM does not register it twice.
     */
    private static boolean handler;
    private static long lastWand;

    // ---------- Persistance ----------

    private static Path file() {
        // The file lives in the world root, so each world has its own set of tables.
        return server.getWorldPath(LevelResource.ROOT).resolve("dornetor_cartes.json");
    }

    /** Recharge les tables (les parties, elles, ne survivent pas à un redémarrage). */
    private static void load() {
        // Cleared first so a newly started server never keeps tables from the previous world.
        TABLES.clear();
        try {
            Path f = file();
            // A missing file just means no tables yet; it is not treated as an error.
            if (!Files.exists(f)) return;
            JsonObject o = JsonParser.parseString(Files.readString(f, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement e : o.getAsJsonArray("tables")) {
                JsonObject j = e.getAsJsonObject();
                ResourceKey<Level> dim = ResourceKey.create(Registries.DIMENSION,
                        ResourceLocation.parse(j.get("dim").getAsString()));
                Table t = new Table(dim, new BlockPos(j.get("x").getAsInt(), j.get("y").getAsInt(),
                        j.get("z").getAsInt()), j.has("w") ? j.get("w").getAsInt() : 1);
                TABLES.put(t.id, t);
            }
        } catch (Exception ex) {
            // Any failure (bad JSON, missing field, invalid dimension name) is logged, not
            // rethrown; tables read before the failing entry stay loaded.
            LOG.warn("[Pavillons] lecture des tables : {}", ex.toString());
        }
    }

    private static void save() {
        JsonArray a = new JsonArray();
        for (Table t : TABLES.values()) {
            JsonObject j = new JsonObject();
            j.addProperty("dim", t.dim.location().toString());
            j.addProperty("x", t.pos.getX()); j.addProperty("y", t.pos.getY());
            j.addProperty("z", t.pos.getZ());
            j.addProperty("w", t.w);
            a.add(j);
        }
        JsonObject o = new JsonObject();
        o.add("tables", a);
        try {
            Path f = file();
            // The data is written to a sibling .tmp file and then moved over the real one, so an
            // interrupted write never leaves a truncated save. If the move fails, the old file
            // stays and the error is only logged.
            Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
            Files.writeString(tmp, GSON.toJson(o), StandardCharsets.UTF_8);
            Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Exception ex) {
            LOG.warn("[Pavillons] écriture des tables : {}", ex.toString());
        }
    }

    // ---------- Ajout et retrait des tables ----------

    static Table at(ResourceKey<Level> dim, BlockPos pos) {
        return TABLES.get(dim.location() + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ());
    }

    /**
     * Used by right-click registration; furniture tables and command-placed tables default to
     * width 1 here.
     */
    static boolean ajouter(ServerLevel lv, BlockPos pos) { return ajouter(lv, pos, 1); }

    /**
     * Returns false and does nothing (no save, no sign) when a table already exists at that spot,
     * which makes the call from utiliser on every click harmless.
     */
    static boolean ajouter(ServerLevel lv, BlockPos pos, int w) {
        if (server == null) server = lv.getServer();
        if (at(lv.dimension(), pos) != null) return false;
        Table t = new Table(lv.dimension(), pos, w);
        TABLES.put(t.id, t);
        save();
        // panneau first discards any existing sign, so re-adding never stacks duplicates.
        panneau(lv, pos, true);
        return true;
    }

    /**
     * Returns false if no table is registered there. Otherwise it notifies viewers, drops the
     * table, saves, removes the sign and tells nearby players.
     */
    static boolean retirer(ServerLevel lv, BlockPos pos) {
        if (server == null) server = lv.getServer();
        Table t = at(lv.dimension(), pos);
        if (t == null) return false;
        // On prévient ceux qui regardent le plateau qu'il est parti
        for (UUID u : new ArrayList<>(t.regards)) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) StoryNet.send(p, "cartes.ferme", "{}");
        }
        // Once removed from TABLES, the table and its game are no longer ticked or reachable by
        // onOp, since every lookup goes through the map.
        TABLES.remove(t.id);
        save();
        panneau(lv, pos, false);
        // 4096 is 64 squared, wider than publier's 40-block radius, so every player who could have
        // received this table's public state also gets the "gone" notice.
        for (ServerPlayer p : lv.players()) if (p.distanceToSqr(centre(t)) < 4096) // 64 blocs
            StoryNet.send(p, "cartes.table", "{\"t\":\"" + t.id + "\",\"gone\":true}");
        return true;
    }

    /** Le panneau « Pavillons » flotte au-dessus de la table (pas sur la table de mobilier) : repère + invite. */
    private static void panneau(ServerLevel lv, BlockPos pos, boolean poser) {
        // The sign is anchored over the origin block's centre, 2.75 blocks up, not over centre(t),
        // so on a wide table it sits above the origin corner.
        double x = pos.getX() + 0.5, y = pos.getY() + 2.75, z = pos.getZ() + 0.5;
        // The search box runs from 0.25 to 4.25 blocks above pos and 1.5 blocks around the anchor
        // horizontally. Every tagged display inside it is discarded, which keeps at most one sign
        // per table.
        for (Display.TextDisplay d : lv.getEntitiesOfClass(Display.TextDisplay.class,
                new AABB(x - 1.5, y - 2.5, z - 1.5, x + 1.5, y + 1.5, z + 1.5),
                e -> e.getTags().contains(TAG))) d.discard();
        // Pas de panneau au retrait, ni sur la table de mobilier
        if (!poser || lv.getBlockState(pos).getBlock() instanceof TablePavillonsBlock) return;
        Component txt = Component.literal("Pavillons")
                .withStyle(s -> s.withColor(0xE2B062).withFont(ResourceLocation.fromNamespaceAndPath("foxdeathmod", "wynxus")))
                .append(Component.literal("\njeu de cartes · clic droit").withStyle(s -> s.withColor(0xF3E6CF)));
        // The text_display is built as raw NBT and loaded through EntityType.loadEntityRecursive.
        // Its transformation has zero translation, identity rotations and a uniform scale of 0.7.
        CompoundTag t = new CompoundTag();
        t.putString("id", "minecraft:text_display");
        t.putString("text", Component.Serializer.toJson(txt, lv.registryAccess()));
        t.putString("billboard", "center");
        t.putInt("background", 0x88111216); // fond semi-transparent
        t.putString("alignment", "center");
        ListTag tags = new ListTag(); tags.add(StringTag.valueOf(TAG)); t.put("Tags", tags);
        CompoundTag tr = new CompoundTag();
        ListTag scale = new ListTag(); for (int i = 0; i < 3; i++) scale.add(FloatTag.valueOf(0.7F)); tr.put("scale", scale);
        ListTag zero3 = new ListTag(); for (int i = 0; i < 3; i++) zero3.add(FloatTag.valueOf(0)); tr.put("translation", zero3);
        // The quaternion (0,0,0,1) is the identity rotation; the same value is used for
        // right_rotation below.
        ListTag rot = new ListTag(); for (float f : new float[]{0, 0, 0, 1}) rot.add(FloatTag.valueOf(f)); tr.put("left_rotation", rot);
        ListTag rot2 = new ListTag(); for (float f : new float[]{0, 0, 0, 1}) rot2.add(FloatTag.valueOf(f)); tr.put("right_rotation", rot2);
        t.put("transformation", tr);
        // The callback places the entity at the anchor before it is added; if loading fails, e is
        // null and no sign appears.
        Entity e = EntityType.loadEntityRecursive(t, lv, en -> { en.moveTo(x, y, z, 0, 0); return en; });
        if (e != null) lv.addFreshEntity(e);
    }

    // ---------- Événements : enregistrement du canal, clic droit ----------

    @SubscribeEvent
    public static void onStarted(ServerStartedEvent e) {
        // Stored before load(), because file() resolves the path through server.
        server = e.getServer();
        load();
        if (!handler) {
            handler = true;
            StoryNet.HANDLERS.put("cartes.op", TablesDeJeu::onOp);
        }
    }

    /**
     * High priority makes this run before normal handlers; cancelling with SUCCESS stops the
     * block's own interaction, such as opening a container, on a table.
     */
    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUseBlock(PlayerInteractEvent.RightClickBlock e) {
        // The event fires once per hand; ignoring the off hand keeps a single click from opening
        // the table twice.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        // Client-side events are ignored; only the server holds tables.
        if (!(e.getEntity() instanceof ServerPlayer p) || !(p.level() instanceof ServerLevel lv)) return;
        BlockPos pos = e.getPos();
        // La table de mobilier : on ramène le clic au bloc d'origine
        BlockState bs = lv.getBlockState(pos);
        // Any part of a furniture table maps back to its origin block. utiliser registers the
        // table on the first click, so furniture tables need no command.
        if (bs.getBlock() instanceof TablePavillonsBlock) {
            e.setCanceled(true);
            e.setCancellationResult(InteractionResult.SUCCESS);
            utiliser(lv, TablePavillonsBlock.origin(pos, bs), p);
            return;
        }
        // Plain blocks only react if a table was registered there, for example with /cartes
        // ajouter.
        Table t = at(lv.dimension(), pos);
        if (t == null) return;
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        ouvrir(t, p);
    }

    /** Enregistre (ou retrouve) la table et l'ouvre. */
    static void utiliser(ServerLevel lv, BlockPos pos, ServerPlayer p) {
        // The boolean result is ignored: the lookup below finds the table whether it was just
        // created or already existed.
        ajouter(lv, pos);
        Table t = at(lv.dimension(), pos);
        if (t != null) ouvrir(t, p);
    }

    /**
     * Lowest priority makes this run last. Since it does not ask for cancelled events, a break
     * cancelled by another handler leaves the table registered.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onBreak(BlockEvent.BreakEvent e) {
        if (e.getLevel() instanceof ServerLevel lv && at(lv.dimension(), e.getPos()) != null) {
            retirer(lv, e.getPos());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // The player is dropped as a viewer everywhere and goes through quitter wherever they were
        // seated or playing. quitter never touches TABLES, so iterating it here is fine.
        UUID u = e.getEntity().getUUID();
        for (Table t : TABLES.values()) {
            t.regards.remove(u);
            if (t.attente.contains(u) || (t.partie != null && t.partie.indexOf(u) >= 0)) quitter(t, u, "est parti");
        }
    }

    // ---------- Boucle : tick des parties, présence ----------

    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        // Nothing to do before the server is known or while no tables exist.
        if (server == null || TABLES.isEmpty()) return;
        long now = System.currentTimeMillis();
        // At 20 ticks per second, seconde is true once per second and battement once every 60
        // ticks.
        boolean seconde = server.getTickCount() % 20 == 0;
        boolean battement = server.getTickCount() % 60 == 0; // toutes les 3 s
        for (Table t : TABLES.values()) {
            if (seconde) presence(t);
            if (battement) publier(t); // état public pour les joueurs proches
            Partie pa = t.partie;
            if (pa == null) continue;
            // Un joueur qui ne joue plus → matelot, la partie continue
            int remplace = pa.tick(now);
            if (remplace >= 0) {
                Siege s = pa.sieges.get(remplace);
                pa.log(s.nom + " ne joue plus : un matelot prend sa place.");
                // The player is looked up before enMatelot clears s.id; a seat that is already a
                // bot has no one to notify.
                ServerPlayer p = s.id == null ? null : server.getPlayerList().getPlayer(s.id);
                if (p != null) p.displayClientMessage(Component.literal("Pavillons : un matelot joue à ta place (tu n'as pas joué)."), true);
                enMatelot(t, s);
            }
            // Fin de partie → retour en lobby (les humains restent assis)
            if (pa.phase == Phase.FIN && now > pa.finPartie) { retourAttente(t); diffuser(t); continue; }
            // Sons de la table
            sons(t, pa);
            // Un humain assis qui commence son tour sans regarder le plateau : « à toi » dans l'action bar
            if (pa.tour != t.dernierTour && pa.phase != Phase.FIN) {
                t.dernierTour = pa.tour;
                Siege s = pa.courant();
                if (s.id != null && !t.regards.contains(s.id)) {
                    ServerPlayer p = server.getPlayerList().getPlayer(s.id);
                    if (p != null) p.displayClientMessage(Component.literal("Pavillons : à toi de jouer !").withStyle(ChatFormatting.GOLD), true);
                }
            }
            // La partie a changé : on diffuse l'état
            if (pa.change) { pa.change = false; diffuser(t); }
        }
    }

    /** Qui se déconnecte, change de dimension ou s'éloigne trop quitte la table. */
    private static void presence(Table t) {
        // A snapshot is taken because quitter edits attente and the seats while this loop runs.
        List<UUID> ids = new ArrayList<>(t.attente);
        if (t.partie != null) for (Siege s : t.partie.sieges) if (s.id != null) ids.add(s.id);
        for (UUID u : ids) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            boolean present = p != null && p.level().dimension().equals(t.dim)
                    && !(p.distanceToSqr(centre(t)) > PORTEE * PORTEE);
            if (!present) quitter(t, u, "a quitté la table");
        }
        // Ceux qui regardaient de trop loin ne regardent plus
        t.regards.removeIf(u -> {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            return p == null || !p.level().dimension().equals(t.dim)
                    || p.distanceToSqr(centre(t)) > PORTEE * PORTEE;
        });
    }

    /** Le son résume l'action ; le détail reste sur le plateau. */
    private static void sons(Table t, Partie pa) {
        // lv is null when the table's dimension is not loaded; no sound plays then, but the flags
        // below are still consumed.
        ServerLevel lv = server.getLevel(t.dim);
        // Coups de bruit du moteur : cloche (1) ou tambour
        if (pa.bruit != 0 && lv != null) {
            lv.playSound(null, t.pos,
                    pa.bruit == 1 ? SoundEvents.NOTE_BLOCK_BELL.value() : SoundEvents.NOTE_BLOCK_BASEDRUM.value(),
                    SoundSource.PLAYERS, 1.0F, pa.bruit == 1 ? 1.2F : 0.8F);
        }
        pa.bruit = 0; // lu : un coup de bruit ne sonne qu'une fois
        // One page-turn sound per move sequence. onOp also calls sons right after a move, and
        // dernierSeq keeps the tick from replaying it.
        if (pa.seq == t.dernierSeq) return;
        t.dernierSeq = pa.seq;
        if (lv == null) return;
        SoundEvent s = SoundEvents.BOOK_PAGE_TURN;
        // A move of type "joue" sounds higher (1.25) than any other move (0.8); the end of the
        // game replaces both with the level-up sound.
        float pitch = "joue".equals(pa.coupType) ? 1.25F : 0.8F;
        if (pa.phase == Phase.FIN) { s = SoundEvents.PLAYER_LEVELUP; pitch = 1.1F; }
        lv.playSound(null, t.pos, s, SoundSource.PLAYERS, 0.8F, pitch);
    }

    // ---------- Lobby et coups ----------

    private static void ouvrir(Table t, ServerPlayer p) {
        // A player is seated only in the lobby, when not already seated and when a seat is free.
        // Otherwise, for example on a full table or during a game, they just open the board as a
        // viewer.
        UUID u = p.getUUID();
        if (t.partie == null && !t.attente.contains(u) && t.attente.size() < places(t)) {
            t.attente.add(u);
            t.noms.put(u, p.getGameProfile().getName());
            // Other viewers get an action-bar notice; the player who sits down is excluded.
            for (UUID o : t.regards) {
                ServerPlayer op = server.getPlayerList().getPlayer(o);
                if (op != null && !o.equals(u)) op.displayClientMessage(Component.literal(
                        "Pavillons : " + p.getGameProfile().getName() + " s'assoit à la table."), true);
            }
        }
        // The player is added as a viewer before the sends, so envoyer opens their board (ouvrir
        // true) and diffuser then includes them as well.
        t.regards.add(u);
        publier(t); // les joueurs proches voient la table changer
        envoyer(t, p, true);
        diffuser(t);
    }

    /**
     * Handles both lobby and game. A lobby player simply loses their place; a player seated in a
     * game keeps their seat, now played by a matelot.
     */
    private static void quitter(Table t, UUID u, String raison) {
        String nom = t.noms.getOrDefault(u, "Un joueur");
        // remove() reports whether the player was in the lobby, so only a real change triggers a
        // broadcast.
        boolean changed = t.attente.remove(u);
        Partie pa = t.partie;
        if (pa != null) {
            int i = pa.indexOf(u);
            if (i >= 0) {
                Siege s = pa.sieges.get(i);
                pa.log(s.nom + " " + raison + " : un matelot prend sa place.");
                enMatelot(t, s);
                changed = true;
            }
        }
        // A viewer who was neither seated nor playing leaves without any broadcast.
        if (changed) diffuser(t);
    }

    /**
     * The seat keeps its position in the game, but its id is cleared and its name gets the matelot
     * suffix; calme() is then applied to the seat.
     */
    private static void enMatelot(Table t, Siege s) {
        s.id = null;
        s.nom = s.nom + " (matelot)";
        s.calme();
        Partie pa = t.partie;
        // Plus aucun humain → la partie s'arrête
        if (pa != null && pa.sieges.stream().allMatch(Siege::bot)) {
            t.partie = null; t.dernierTour = -1;
        }
    }

    /**
     * Relaunching after the end of a game reuses the humans still seated in it instead of the
     * lobby list.
     */
    private static void lancer(Table t) {
        // Les humains restants (attente, ou partie finie relancée)
        List<UUID> humains = new ArrayList<>(t.attente);
        if (t.partie != null) {
            humains.clear();
            for (Siege s : t.partie.sieges) if (s.id != null) humains.add(s.id);
        }
        if (humains.isEmpty()) return;
        // Seat count is the largest of 2, the number of humans and the target capped by places.
        // Example: 3 humans, target 6, 4 places gives max(2, 3, 4) = 4 seats, one of them a
        // matelot.
        int n = Math.max(2, Math.max(humains.size(), Math.min(places(t), t.cible)));
        List<Siege> sieges = new ArrayList<>();
        for (UUID u : humains) sieges.add(new Siege(u, t.noms.getOrDefault(u, "?")));
        // Les places vides : des matelots ; l'ordre autour de la table est tiré au sort
        List<String> mat = new ArrayList<>(List.of(Pavillons.MATELOTS));
        Collections.shuffle(mat);
        while (sieges.size() < n) sieges.add(new Siege(null, mat.remove(0)));
        // Shuffling the seats keeps humans from always sitting first.
        Collections.shuffle(sieges);
        // Lobby players are now in the game; a later quitter finds them through indexOf.
        t.attente.clear();
        t.partie = new Partie(sieges);
        t.dernierTour = -1;
        t.dernierSeq = -1;
        diffuser(t);
    }

    /**
     * During a game nothing adds to attente, so it is normally empty here and every human seat
     * gets back in, up to places(t).
     */
    private static void retourAttente(Table t) {
        Partie pa = t.partie;
        t.partie = null;
        t.dernierTour = -1;
        if (pa == null) return;
        for (Siege s : pa.sieges) {
            if (s.id != null && !t.attente.contains(s.id) && t.attente.size() < places(t)) t.attente.add(s.id);
        }
    }

    /**
     * The message carries the table id in "t" and the action in "a". An unknown or missing table
     * id answers with "cartes.ferme" and does nothing else.
     */
    private static void onOp(ServerPlayer p, String json) {
        JsonObject o = JsonParser.parseString(json).getAsJsonObject();
        Table t = TABLES.get(o.has("t") ? o.get("t").getAsString() : "");
        if (t == null) { StoryNet.send(p, "cartes.ferme", "{}"); return; }
        String a = o.has("a") ? o.get("a").getAsString() : "";
        UUID u = p.getUUID();
        long now = System.currentTimeMillis();
        Partie pa = t.partie;
        // me is -1 when there is no game or the sender has no seat, and every game action below
        // requires me >= 0, so viewers cannot play.
        int me = pa == null ? -1 : pa.indexOf(u);
        switch (a) {
            case "assis" -> { // s'asseoir en lobby
                if (pa == null && !t.attente.contains(u) && t.attente.size() < places(t)) {
                    t.attente.add(u); t.noms.put(u, p.getGameProfile().getName());
                }
            }
            case "lever", "quitter" -> quitter(t, u, "a quitté la table");
            // Ignored during a game. The value is clamped: 10 on a 4-place table gives 4, and 0
            // gives 2.
            case "nombre" -> { if (pa == null) t.cible = Math.max(2, Math.min(places(t), o.get("n").getAsInt())); }
            case "lancer" -> {
                // In the lobby only a seated player can launch; after the end of a game, any human
                // still seated in it can start a new one with the same players.
                if (pa == null && t.attente.contains(u)) lancer(t);
                else if (pa != null && pa.phase == Phase.FIN && me >= 0) lancer(t); // partie neuve, mêmes joueurs
            }
            // "f" is optional and defaults to -1 when absent.
            case "jouer" -> { if (me >= 0) pa.jouer(me, o.get("i").getAsInt(),
                    o.has("f") ? o.get("f").getAsInt() : -1, now); }
            case "famille" -> { if (me >= 0) pa.choisir(me, o.get("f").getAsInt(), now); }
            case "piocher" -> { if (me >= 0) pa.piocher(me, now); }
            case "garder" -> { if (me >= 0) pa.garder(me, now); }
            case "annonce", "terre" -> { if (me >= 0) pa.annonce(me); }
            case "contrer" -> { if (me >= 0) pa.contrer(me); }
            // Returning here skips the sound and the broadcast below.
            case "fermer" -> { t.regards.remove(u); return; } // fermer le plateau n'envoie rien
            default -> {}
        }
        // The sound plays at once instead of waiting for the next tick; dernierSeq keeps onTick
        // from playing it a second time.
        if (t.partie != null) sons(t, t.partie);
        diffuser(t);
    }

    // ---------- Diffusion : qui regarde le plateau (et les alentours) ----------

    private static void diffuser(Table t) {
        // Nearby players get the public view first, then each viewer gets their own state through
        // envoyer.
        publier(t);
        if (t.partie != null) t.partie.change = false;
        // A copy is iterated so the viewer set can change elsewhere without disturbing this loop.
        for (UUID u : new ArrayList<>(t.regards)) {
            ServerPlayer p = server.getPlayerList().getPlayer(u);
            if (p != null) envoyer(t, p, false);
        }
    }

    /** Diffusion « état public » vers tous les joueurs proches : vue anonyme, sans journal. */
    private static void publier(Table t) {
        ServerLevel lv = server.getLevel(t.dim);
        if (lv == null) return;
        String json = public_(t).toString();
        for (ServerPlayer p : lv.players()) {
            // 40 blocs
            if (p.distanceToSqr(centre(t)) < 1600) StoryNet.send(p, "cartes.table", json);
        }
    }

    /**
     * During a game this is the engine's anonymous view (etat with a null player). In the lobby it
     * lists only names, with no UUIDs, unlike envoyer.
     */
    private static JsonObject public_(Table t) {
        long now = System.currentTimeMillis();
        JsonObject o;
        if (t.partie != null) {
            o = t.partie.etat(null, now); // vue anonyme
        } else {
            o = new JsonObject();
            o.addProperty("ph", "attente");
            JsonArray l = new JsonArray();
            for (UUID u : t.attente) l.add(t.noms.getOrDefault(u, "?"));
            o.add("liste", l);
            o.addProperty("cible", t.cible);
        }
        // Applied in both branches; in the lobby there is no "log" key and the call does nothing.
        o.remove("log"); // le journal reste réservé à ceux qui regardent le plateau
        o.addProperty("t", t.id);
        o.addProperty("x", t.pos.getX()); o.addProperty("y", t.pos.getY()); o.addProperty("z", t.pos.getZ());
        o.addProperty("w", t.w);
        return o;
    }

    /** L'état vu par un joueur, ou la liste des places pour le lobby. */
    private static void envoyer(Table t, ServerPlayer p, boolean ouvrir) {
        long now = System.currentTimeMillis();
        JsonObject o;
        if (t.partie != null) {
            o = t.partie.etat(p.getUUID(), now);
        } else {
            o = new JsonObject();
            o.addProperty("ph", "attente");
            // Tells the client whether this player is already seated, along with the seat count
            // and the launch target.
            o.addProperty("assis", t.attente.contains(p.getUUID()));
            o.addProperty("places", places(t)); o.addProperty("cible", t.cible);
            JsonArray l = new JsonArray();
            for (UUID u : t.attente) {
                JsonObject j = new JsonObject();
                // The UUID is sent with each name so the client can tell the players in the list
                // apart.
                j.addProperty("n", t.noms.getOrDefault(u, "?")); j.addProperty("u", u.toString());
                l.add(j);
            }
            o.add("liste", l);
        }
        o.addProperty("t", t.id);
        // true only when the player has just clicked the table; routine broadcasts send false.
        o.addProperty("ouvrir", ouvrir);
        StoryNet.send(p, "cartes.etat", o.toString());
    }

    // ---------- Commande ----------

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        // Requires permission level 2. ajouter and retirer take a position and an optional
        // dimension; without one they use the source's level. Both routes go through poser.
        e.getDispatcher().register(Commands.literal("cartes")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("ajouter")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> poser(c.getSource(), c.getSource().getLevel(),
                                        BlockPosArgument.getBlockPos(c, "pos"), true))
                                .then(Commands.argument("dim", DimensionArgument.dimension())
                                        .executes(c -> poser(c.getSource(), DimensionArgument.getDimension(c, "dim"),
                                                BlockPosArgument.getBlockPos(c, "pos"), true)))))
                .then(Commands.literal("retirer")
                        .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                .executes(c -> poser(c.getSource(), c.getSource().getLevel(),
                                        BlockPosArgument.getBlockPos(c, "pos"), false))
                                .then(Commands.argument("dim", DimensionArgument.dimension())
                                        .executes(c -> poser(c.getSource(), DimensionArgument.getDimension(c, "dim"),
                                                BlockPosArgument.getBlockPos(c, "pos"), false)))))
                .then(Commands.literal("liste").executes(c -> {
                    StringBuilder sb = new StringBuilder("Tables de Pavillons : " + TABLES.size());
                    for (Table t : TABLES.values())
                        sb.append("\n- ").append(t.id).append(t.partie != null ? " (partie : " + t.partie.sieges.size() + " joueurs)"
                                : " (" + t.attente.size() + " assis)");
                    c.getSource().sendSuccess(() -> Component.literal(sb.toString()), false);
                    // The command result is the number of tables.
                    return TABLES.size();
                }))
                // /cartes test : pour voir sans attendre — ta main ramenée à n cartes, ou le joker forcé
                .then(Commands.literal("test")
                        .then(Commands.literal("main")
                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 20))
                                        .executes(c -> test(c.getSource().getPlayerOrException(), "main", IntegerArgumentType.getInteger(c, "n")))))
                        .then(Commands.literal("joker")
                                .executes(c -> test(c.getSource().getPlayerOrException(), "joker", 0))))
                // /cartes matelots <2-8>
                .then(Commands.literal("matelots")
                        .then(Commands.argument("n", IntegerArgumentType.integer(2, 8))
                                .executes(c -> {
                                    CommandSourceStack s = c.getSource();
                                    // La table la plus proche du joueur qui tape
                                    Table best = null; double bd = 1e18;
                                    for (Table t : TABLES.values()) {
                                        double d = centre(t).distanceToSqr(s.getPosition());
                                        if (t.dim.equals(s.getLevel().dimension()) && d < bd) { bd = d; best = t; }
                                    }
                                    if (best == null) return 0;
                                    // Not clamped to places(t); lancer later caps the seat count
                                    // with min(places, cible).
                                    best.cible = IntegerArgumentType.getInteger(c, "n");
                                    String b = best.id;
                                    s.sendSuccess(() -> Component.literal("Table " + b + " : " + IntegerArgumentType.getInteger(c, "n") + " joueurs au lancement."), false);
                                    return 1;
                                }))));
    }

    /** Force l'état de ta main dans ta partie en cours (test). */
    private static int test(ServerPlayer p, String what, int n) {
        // Acts on the first table, in insertion order, where the player holds a seat.
        for (Table t : TABLES.values()) {
            Partie pa = t.partie;
            int i = pa == null ? -1 : pa.indexOf(p.getUUID());
            if (i < 0) continue;
            Siege s = pa.sieges.get(i);
            if ("main".equals(what)) {
                while (s.main.size() > n) pa.pioche.add(0, s.main.remove(s.main.size() - 1));
            } else { // main forcée : les cartes 64 et 65
                s.main.clear();
                s.main.add(64); s.main.add(65);
            }
            // Setting change before diffuser keeps the state consistent; diffuser clears it again
            // after sending.
            pa.change = true;
            diffuser(t);
            return 1;
        }
        p.displayClientMessage(Component.literal("Pas de partie en cours pour toi."), false);
        return 0;
    }

    /**
     * Reports both success and failure to the source (and to other operators); the command result
     * is 1 on success and 0 otherwise.
     */
    private static int poser(CommandSourceStack s, ServerLevel lv, BlockPos pos, boolean add) {
        boolean ok = add ? ajouter(lv, pos) : retirer(lv, pos);
        String msg = (add ? (ok ? "Table posée en " : "Il y a déjà une table en ")
                : (ok ? "Table retirée en " : "Pas de table en ")) + pos.toShortString()
                + " (" + lv.dimension().location() + ")";
        s.sendSuccess(() -> Component.literal(msg), true);
        return ok ? 1 : 0;
    }
}
