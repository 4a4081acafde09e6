/*
 * Moves players between the hub (overworld), Olympe, the Tier worlds and the other worlds offered
 * by /monde, and runs the Tier world setup around those trips. Travel goes through go(), which
 * resolves a "dim:<id>" theme to a loaded level and picks an arrival: fixed Olympe portals, a
 * WindowPortals portal, or a surface column near the origin. goNamed() puts dedicated arrival
 * points in front of go() for /monde aller. The BACK map ties go() to back() by holding the
 * overworld position a player left from. Server events set the world borders, move logged-in
 * players onto solid ground, replace ores in new Tier chunks, and drive a tick-sliced chunk
 * pre-generation fed by a queue.
 */
package com.dornetor.mod.world;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.faille.FailleBlock;
import com.dornetor.mod.intro.IntroSequence;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Déplacement entre les mondes du joueur : le hub (l'overworld), l'Olympe, les Tiers 1→5
 * et les autres mondes proposés par /monde.
 * Bordures des Tiers : 10 000 blocs de large pour le Tier 1, 2 000 pour les autres.
 */
public final class WorldTravel {
    /** La map Tier 1. */
    public static final ResourceKey<Level> TIER1 =
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("foxdeathmod", "tier1"));
    /** La ville de spawn et ses portails. */
    public static final ResourceKey<Level> OLYMPE = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "olympe"));
    /** Point d'arrivée dans l'Olympe. */
    private static final BlockPos OLYMPE_ARRIVAL = new BlockPos(-14, 207, 311);
    /** Largeur de bordure : 2 000 blocs. */
    public static final int TIER1_BORDER = 2000;

    /** Le chantier de l'île résidentielle. */
    public static final ResourceKey<Level> QUARTIER = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "quartier"));
    /** Arrivée au quartier. */
    private static final BlockPos QUARTIER_ARRIVAL = new BlockPos(-470, 0, 7);

    /** L'Archipel : le quartier, son grand port et les îles. */
    public static final ResourceKey<Level> QUARTIER2 = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "quartier2"));
    /** Arrivée dans l'Archipel. */
    private static final BlockPos QUARTIER2_ARRIVAL = new BlockPos(0, 0, -20);

    /** Les îles-ressources, toutes dans un même monde. */
    public static final ResourceKey<Level> RESSOURCES = ResourceKey.create(Registries.DIMENSION,
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "ressources"));
    /** Un point d'arrivée par île-ressource, le long de l'axe X du monde Ressources
     * (2048 blocs entre deux îles). */
    private static final java.util.Map<String, BlockPos> RESSOURCES_ARRIVALS = java.util.Map.of(
            "bois", new BlockPos(0, 0, 0),
            "minerais", new BlockPos(2048, 0, 0),
            "recoltes", new BlockPos(-2048, 0, 0));

    /** Les Tiers 2 à 5. */
    public static final ResourceKey<Level> TIER2 = tier(2);
    public static final ResourceKey<Level> TIER3 = tier(3);
    public static final ResourceKey<Level> TIER4 = tier(4);
    public static final ResourceKey<Level> TIER5 = tier(5);
    /** Ordre de progression : index 0 = Tier 1 … 4 = Tier 5. */
    public static final List<ResourceKey<Level>> TIERS = List.of(TIER1, TIER3, TIER2, TIER4, TIER5);
    /**
     * indexOf gives -1 for a key not in TIERS, so any non-Tier world maps to 0; Tier worlds map to
     * their list position plus one.
     */
    public static int tierOf(ResourceKey<Level> k) { return TIERS.indexOf(k) + 1; }

    /**
     * Builds the key foxdeathmod:tier<n>, the same namespace and pattern that TIER1 spells out by
     * hand.
     */
    private static ResourceKey<Level> tier(int n) {
        return ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("foxdeathmod", "tier" + n));
    }

    /** Centre X de la bordure de chaque Tier : 0 partout sauf le Tier 5. */
    public static int borderCenterX(ResourceKey<Level> k) { return k.equals(TIER5) ? 1700 : 0; }

    /** Un monde de carte Tier (voir TIERS) ? */
    public static boolean isTier(ResourceKey<Level> k) { return TIERS.contains(k); }
    /** Tag des minerais (c:ores). */
    private static final net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> ORES =
            net.minecraft.tags.TagKey.create(Registries.BLOCK,
                    net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("c", "ores"));
    /** Position quittée dans le hub, pour le retour (voir back()). */
    private static final Map<java.util.UUID, BlockPos> BACK = new HashMap<>();

    /**
     * Only static members, so the class is never instantiated.
     */
    private WorldTravel() {}

    /**
     * A theme is handled here only when it carries the "dim:" prefix that go() strips before
     * parsing the rest as a resource location.
     */
    public static boolean handles(String theme) { return theme != null && theme.startsWith("dim:"); }

    /**
     * Téléporte le joueur vers la dimension "dim:&lt;id&gt;" :
     * - Olympe → au point d'arrivée, avec ses deux portails : Tier 1 à gauche, hub à droite ;
     * - monde à portail dédié (voir WindowPortals) → devant ce portail ;
     * - sinon → à la surface près de (0, 0), avec un portail de retour posé à côté (sauf dans l'intro).
     */
    public static void go(ServerPlayer sp, String theme) {
        // The text after "dim:" must parse as a resource location, e.g. "dim:foxdeathmod:tier1"
        // gives foxdeathmod:tier1; a malformed id makes parse throw before any teleport happens.
        ResourceKey<Level> key = ResourceKey.create(Registries.DIMENSION,
                ResourceLocation.parse(theme.substring("dim:".length())));
        // A key can be valid yet not match any level loaded by the server, for example a dimension
        // added since the last start; getLevel then returns null.
        ServerLevel dest = sp.server.getLevel(key);
        if (dest == null) {
            sp.displayClientMessage(Component.literal("Ce monde n'existe pas encore (redémarrage du serveur nécessaire)."), true);
            return;
        }
        // Only a departure from the overworld is recorded, so hopping from one non-hub world to
        // another keeps the original hub position for back(); the map is in memory only and is
        // empty after a restart.
        if (sp.level().dimension().equals(Level.OVERWORLD)) BACK.put(sp.getUUID(), sp.blockPosition());
        // Olympe has a fixed arrival point and its own pair of portals, so it skips both the
        // WindowPortals lookup and the surface search.
        if (key.equals(OLYMPE)) { toOlympe(sp, dest); return; }
        // Monde avec un portail d'arrivée dédié (voir WindowPortals) : le retour est le portail derrière le joueur.
        WindowPortals.Portal w = WindowPortals.into(key);
        // A null result means the world has no dedicated portal, and the generic surface arrival
        // below is used instead.
        if (w != null) {
            // The arrival coordinates come straight from the portal record with yaw and pitch 0,
            // so no surface check is done and the record must hold a standing spot.
            sp.teleportTo(dest, w.ax(), w.ay(), w.az(), java.util.Set.of(), 0f, 0f);
            dest.playSound(null, w.ax(), w.ay(), w.az(), net.minecraft.sounds.SoundEvents.PORTAL_TRAVEL, net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 1.3f);
            sp.displayClientMessage(Component.literal(w.label() + " — le portail derrière toi ramène à l'Olympe."), true);
            return;
        }
        // Arrival is the first safe column the ring search finds around (0, 0), not necessarily
        // (0, 0) itself.
        BlockPos at = surface(dest, 0, 0);
        // The 0.5 offsets centre the player on the block; the current yaw is kept so the view
        // direction carries over the trip.
        sp.teleportTo(dest, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, java.util.Set.of(), sp.getYRot(), 0f);
        dest.playSound(null, at, net.minecraft.sounds.SoundEvents.PORTAL_TRAVEL, net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 1.3f);
        // Portail de retour posé à côté du joueur.
        BlockPos p = surface(dest, at.getX() + 3, at.getZ());
        // The intro world never gets a return portal, and portalNear stops a second FAILLE from
        // being placed on repeat visits to the same spot.
        if (!key.equals(IntroSequence.DIM) && !portalNear(dest, p)) {
            // A mossy stone brick floor goes under the portal cell so the portal never hangs over
            // air or fluid; flag 3 updates neighbours and sends the change to clients.
            dest.setBlock(p.below(), net.minecraft.world.level.block.Blocks.MOSSY_STONE_BRICKS.defaultBlockState(), 3);
            // The portal faces west and is marked EXIT; the player stands three blocks to its
            // west, so the portal faces them.
            dest.setBlock(p, FoxBlocks.FAILLE.get().defaultBlockState().setValue(FailleBlock.FACING, Direction.WEST).setValue(FailleBlock.EXIT, true), 3);
        }
        sp.displayClientMessage(Component.literal(key.equals(TIER1) ? "Map Tier 1 — le portail à côté de toi ramène à l'Olympe."
                : "Le portail à côté de toi ramène au hub."), true);
    }

    /**
     * Places the Olympe portals if needed and lands the player at OLYMPE_ARRIVAL facing them.
     */
    private static void toOlympe(ServerPlayer sp, ServerLevel dest) {
        BlockPos at = OLYMPE_ARRIVAL;
        // Loads the arrival chunk before portalNear and setBlock read or write there; x and z >> 4
        // turn block coordinates into chunk coordinates.
        dest.getChunk(at.getX() >> 4, at.getZ() >> 4);
        // Both portals sit 6 blocks north of the arrival, one 10 blocks west (t1) and one 10
        // blocks east (out); a player facing north has t1 on the left and out on the right.
        BlockPos t1 = at.offset(-10, 0, -6), out = at.offset(10, 0, -6);
        // Only t1 is checked, so once a FAILLE exists near the left spot neither portal is placed
        // again.
        if (!portalNear(dest, t1)) {
            dest.setBlock(t1, FoxBlocks.FAILLE.get().defaultBlockState().setValue(FailleBlock.FACING, Direction.NORTH), 3);
            // The destination is stored on the block entity after the block is set, because the
            // entity only exists once the block is in the world; the pattern match skips the call
            // if no such entity appears.
            if (dest.getBlockEntity(t1) instanceof FailleBlock.Entity be) be.setDest(TIER1.location().toString());
            dest.setBlock(out, FoxBlocks.FAILLE.get().defaultBlockState().setValue(FailleBlock.FACING, Direction.NORTH).setValue(FailleBlock.EXIT, true), 3);
        }
        // Yaw 180 faces north (towards -Z), where the two portals stand.
        sp.teleportTo(dest, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, java.util.Set.of(), 180f, 0f);
        dest.playSound(null, at, net.minecraft.sounds.SoundEvents.PORTAL_TRAVEL, net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 1.3f);
        sp.displayClientMessage(Component.literal("Olympe — portail de gauche : Tier 1 · portail de droite : retour au hub."), true);
    }

    /**
     * Scans a 13 × 9 × 13 box (6 blocks either way horizontally, 4 vertically), 1521 positions,
     * and stops at the first FAILLE block.
     */
    private static boolean portalNear(ServerLevel level, BlockPos p) {
        for (BlockPos q : BlockPos.betweenClosed(p.offset(-6, -4, -6), p.offset(6, 4, 6)))
            if (level.getBlockState(q).is(FoxBlocks.FAILLE.get())) return true;
        return false;
    }

    /** Retour au hub (ou, depuis un tier, à l'Olympe). */
    public static void back(ServerPlayer sp) {
        // From a Tier world the way back always leads to Olympe through go(), and the stored hub
        // position stays in BACK for a later return.
        if (isTier(sp.level().dimension())) { go(sp, "dim:" + OLYMPE.location()); return; }
        ServerLevel ow = sp.server.overworld();
        // remove() both reads and clears the entry, so a second back() without a new departure
        // falls back to the default hub spot.
        BlockPos b = BACK.remove(sp.getUUID());
        // The player lands 3 blocks north (z - 3) of where they left, likely off the portal they
        // used; with no record the fixed hub spot (20, 37) is used, the same as /hub.
        BlockPos at = b != null ? surface(ow, b.getX(), b.getZ() - 3) : surface(ow, 20, 37);
        sp.teleportTo(ow, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, java.util.Set.of(), sp.getYRot(), 0f);
        ow.playSound(null, at, net.minecraft.sounds.SoundEvents.PORTAL_TRAVEL, net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 1.3f);
    }

    /** Envoie au joueur la bordure de son monde (hors overworld). */
    public static void syncBorder(net.minecraft.world.entity.player.Player p) {
        // The overworld border is left to the game's own sync; every other world sends its own
        // border to the client in one init packet.
        if (p instanceof ServerPlayer sp && !sp.level().dimension().equals(Level.OVERWORLD))
            sp.connection.send(new net.minecraft.network.protocol.game.ClientboundInitializeBorderPacket(sp.serverLevel().getWorldBorder()));
    }

    /** Au démarrage : bordure de chaque Tier (10 000 de large pour le Tier 1, 2 000 pour les autres). */
    public static void onServerStarted(net.neoforged.neoforge.event.server.ServerStartedEvent e) {
        // Worlds that are not loaded are skipped, so a missing Tier dimension does not stop the
        // others from getting their border.
        for (ResourceKey<Level> k : TIERS) {
            ServerLevel lv = e.getServer().getLevel(k);
            if (lv == null) continue;
            // The centre is (borderCenterX, 0), so only the Tier 5 border is shifted east, to x =
            // 1700.
            lv.getWorldBorder().setCenter(borderCenterX(k), 0.0);
            // Size is the full width, so Tier 1 spans -5000 to 5000 and the others 1000 blocks
            // each side of their centre.
            lv.getWorldBorder().setSize(k.equals(TIER1) ? 10000.0 : 2000.0);
        }
    }

    /** Cherche une surface sûre (sol sans fluide, deux blocs d'air) autour d'une colonne, en s'éloignant par pas de 4. */
    private static BlockPos surface(ServerLevel level, int x, int z) {
        // Walks square rings of radius 0, 4, …, 60 in steps of 4 blocks; r = 0 tests only the
        // starting column.
        for (int r = 0; r < 64; r += 4) for (int dx = -r; dx <= r; dx += 4) for (int dz = -r; dz <= r; dz += 4) {
            // For r > 0 only cells on the ring's edge are kept; at r = 4 the offsets are in {-4,
            // 0, 4} and the inner (0, 0) is skipped, leaving 8 columns.
            if (r > 0 && Math.abs(dx) != r && Math.abs(dz) != r) continue;
            // The chunk is loaded first so the heightmap read below returns real terrain for an
            // ungenerated area.
            level.getChunk((x + dx) >> 4, (z + dz) >> 4);
            // Leaves are ignored by this heightmap, so a tree canopy does not count as ground.
            int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x + dx, z + dz);
            BlockPos p = new BlockPos(x + dx, y, z + dz);
            // A spot is safe when the block below holds no fluid and the two blocks for the
            // player's body are air.
            if (level.getFluidState(p.below()).isEmpty() && level.getBlockState(p).isAir() && level.getBlockState(p.above()).isAir()) return p;
        }
        // If none of the 16 rings gives a safe spot, the player lands one block above the
        // heightmap at the starting column, with no safety check.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) + 1, z);
    }

    /** Connexion : bordure du bon monde, et dans les mondes tier1 à tier3 le joueur est replacé sur une surface sûre. */
    public static void onLogin(net.neoforged.neoforge.event.entity.player.PlayerEvent.PlayerLoggedInEvent e) {
        // The border is sent to every logging-in player, before the dimension filter below.
        syncBorder(e.getEntity());
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        ResourceKey<Level> k = sp.level().dimension();
        // Only tier1 to tier3 relocate the player; other worlds keep the saved position as is.
        if (!(k.equals(TIER1) || k.equals(TIER2) || k.equals(TIER3))) return;
        ServerLevel lv = sp.serverLevel();
        // Searches from the player's own column, so they come back onto the nearest safe surface
        // instead of a fixed point.
        BlockPos at = surface(lv, sp.getBlockX(), sp.getBlockZ());
        sp.teleportTo(lv, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, java.util.Set.of(), sp.getYRot(), 0f);
    }

    /** Nouveau chunk d'un Tier : les minerais, blocs bruts et débris antiques sont remplacés par la roche du Tier. */
    public static void onChunkLoad(net.neoforged.neoforge.event.level.ChunkEvent.Load e) {
        // Only freshly generated chunks in Tier worlds are changed; chunks loaded from disk
        // already had their ores replaced.
        if (!e.isNewChunk() || !(e.getLevel() instanceof ServerLevel sl) || !isTier(sl.dimension())) return;
        ChunkAccess c = e.getChunk();
        // Roche du monde : netherrack (tier4), pierre de l'End (tier5), pierre sinon.
        net.minecraft.world.level.block.state.BlockState stone =
                sl.dimension().equals(TIER4) ? net.minecraft.world.level.block.Blocks.NETHERRACK.defaultBlockState()
                : sl.dimension().equals(TIER5) ? net.minecraft.world.level.block.Blocks.END_STONE.defaultBlockState()
                : net.minecraft.world.level.block.Blocks.STONE.defaultBlockState();
        // Roche profonde : deepslate dans tier1 à tier3, la même roche ailleurs.
        net.minecraft.world.level.block.state.BlockState deep =
                sl.dimension().equals(TIER1) || sl.dimension().equals(TIER2) || sl.dimension().equals(TIER3)
                ? net.minecraft.world.level.block.Blocks.DEEPSLATE.defaultBlockState() : stone;
        // Sections are indexed from the bottom of the world, 16 blocks tall each; i is used below
        // to get the absolute Y.
        LevelChunkSection[] sections = c.getSections();
        for (int i = 0; i < sections.length; i++) {
            LevelChunkSection s = sections[i];
            // Empty or all-air sections cannot hold ores, so they are skipped without reading
            // their palette.
            if (s == null || s.hasOnlyAir()) continue;
            // maybeHas checks the section's palette, so a section with none of the target blocks
            // is skipped without visiting its 4096 cells.
            if (!s.getStates().maybeHas(st -> st.is(ORES)
                    || st.is(net.minecraft.world.level.block.Blocks.RAW_IRON_BLOCK)
                    || st.is(net.minecraft.world.level.block.Blocks.RAW_COPPER_BLOCK)
                    || st.is(net.minecraft.world.level.block.Blocks.ANCIENT_DEBRIS))) continue;
            // The palette test can pass on entries no longer in use, so each cell is checked again
            // with the same test before it is replaced.
            for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) {
                net.minecraft.world.level.block.state.BlockState st = s.getBlockState(x, y, z);
                if (st.is(ORES) || st.is(net.minecraft.world.level.block.Blocks.RAW_IRON_BLOCK)
                        || st.is(net.minecraft.world.level.block.Blocks.RAW_COPPER_BLOCK)
                        || st.is(net.minecraft.world.level.block.Blocks.ANCIENT_DEBRIS)) {
                    // A block counts as deep when its description id contains "deepslate" or its
                    // absolute Y is below 0; with a minimum build height of -64, section 3 at
                    // local y 5 gives -64 + 48 + 5 = -11, so deep.
                    boolean d = st.getBlock().getDescriptionId().contains("deepslate") || (c.getMinBuildHeight() + i * 16 + y) < 0;
                    // The last argument false passes no locking flag to the section write, and the
                    // chunk is changed in place with no block update events.
                    s.setBlockState(x, y, z, d ? deep : stone, false);
                }
            }
        }
        // Marks the chunk as changed so the replaced blocks are saved with it.
        c.setUnsaved(true);
    }

    /** /hub, et /monde (admins) : liste des mondes, voyage, pré-génération et outils de terrain. */
    public static void registerCommands(RegisterCommandsEvent e) {
        // /hub needs no permission and works for any player.
        e.getDispatcher().register(Commands.literal("hub").executes(c -> {
            ServerPlayer sp = c.getSource().getPlayerOrException();
            // Clears the stored hub position so a later back() does not use one from an earlier
            // trip.
            BACK.remove(sp.getUUID());
            ServerLevel ow = sp.server.overworld();
            BlockPos at = surface(ow, 20, 37);
            // Yaw 180 makes the player face north on arrival, the same as goNamed's hub branch.
            sp.teleportTo(ow, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, java.util.Set.of(), 180f, 0f);
            ow.playSound(null, at, net.minecraft.sounds.SoundEvents.PORTAL_TRAVEL, net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 1.3f);
            return 1;
        }));
        // Permission level 2 limits /monde and all its sub-commands; run with no argument it
        // prints the clickable list.
        e.getDispatcher().register(Commands.literal("monde").requires(s -> s.hasPermission(2))
                .executes(c -> { listWorlds(c.getSource()); return 1; })
                .then(Commands.literal("aller").then(Commands.argument("monde", StringArgumentType.word())
                        .suggests((c, b) -> SharedSuggestionProvider.suggest(worldIds(c.getSource().getServer()), b))
                        .executes(c -> goNamed(c.getSource().getPlayerOrException(),
                                StringArgumentType.getString(c, "monde")))))
                .then(Commands.literal("tp").executes(c -> {
                    // Without a number, tp goes to TIER1 through the same go() path as the
                    // portals.
                    go(c.getSource().getPlayerOrException(), "dim:foxdeathmod:tier1"); return 1;
                }).then(Commands.argument("tier", IntegerArgumentType.integer(1, 5)).executes(c -> {
                    // The argument is limited to 1–5, so TIERS.get(n - 1) stays inside the
                    // five-entry list.
                    go(c.getSource().getPlayerOrException(), "dim:" + TIERS.get(IntegerArgumentType.getInteger(c, "tier") - 1).location());
                    return 1;
                })))
                .then(Commands.literal("olympe").executes(c -> {
                    // Goes through go(), so leaving from the hub also records the back position.
                    go(c.getSource().getPlayerOrException(), "dim:" + OLYMPE.location()); return 1;
                }))
                .then(Commands.literal("quartier").executes(c ->
                        goNamed(c.getSource().getPlayerOrException(), "quartier")))
                .then(Commands.literal("quartier2").executes(c ->
                        goNamed(c.getSource().getPlayerOrException(), "quartier2")))
                /* Pré-génération : parcourt en spirale les tronçons autour du centre de la bordure,
                 * à rayon donné (en blocs), réparti sur les ticks serveur (voir onServerTick).
                 * Avec un tier, la demande rejoint la file d'attente. Progression dans les logs
                 * toutes les 5 %. */
                .then(Commands.literal("pregen").then(Commands.argument("rayon", IntegerArgumentType.integer(16, 10000)).then(
                        Commands.argument("tier", IntegerArgumentType.integer(1, 5)).executes(c -> {
                            // rayon is in blocks; startPregen turns it into chunks later, when the
                            // request is taken from the queue.
                            int r = IntegerArgumentType.getInteger(c, "rayon"), t = IntegerArgumentType.getInteger(c, "tier");
                            // Each request is an untyped {key, radius} pair; onServerTick casts
                            // both parts back when it takes the request.
                            PREGEN_QUEUE.add(new Object[]{TIERS.get(t - 1), r});
                            // The count shown includes the request just added and any still
                            // waiting.
                            c.getSource().sendSuccess(() -> Component.literal("Tier " + t + " ajouté à la file de pré-génération (" + PREGEN_QUEUE.size() + " en attente)"), true);
                            return 1;
                        })
                ).executes(c -> {
                    // Without a tier the run starts on TIER1 at once and resets all spiral state,
                    // replacing any run in progress instead of queueing.
                    int r = IntegerArgumentType.getInteger(c, "rayon");
                    startPregen(TIER1, r);
                    // pregenTotal is read after startPregen has set it; e.g. rayon 100 reports
                    // "200 × 200 blocs (225 tronçons)".
                    c.getSource().sendSuccess(() -> Component.literal("Pré-génération de la map Tier 1 : " + (2 * r) + " × " + (2 * r)
                            + " blocs (" + pregenTotal + " tronçons), en arrière-plan"), true);
                    return 1;
                })))
                .then(Commands.literal("pregen_stop").executes(c -> {
                    // A total of 0 stops onServerTick on its next pass; the queue is not cleared,
                    // so a waiting request starts on the following tick.
                    pregenTotal = 0;
                    c.getSource().sendSuccess(() -> Component.literal("Pré-génération arrêtée"), true);
                    return 1;
                }))
                // Poser un îlot à la main, aligné sur les tronçons.
                .then(Commands.literal("ilot").then(Commands.argument("x0", IntegerArgumentType.integer())
                        .then(Commands.argument("z0", IntegerArgumentType.integer()).executes(c -> {
                            // & ~15 rounds down to a multiple of 16, giving chunk-aligned corners;
                            // 37 becomes 32 and -5 becomes -16.
                            int x0 = IntegerArgumentType.getInteger(c, "x0") & ~15, z0 = IntegerArgumentType.getInteger(c, "z0") & ~15;
                            // The seed comes from the aligned corner, so the same x0, z0 always
                            // gives the same seed.
                            IsletBuilder.build(c.getSource().getLevel(), x0, z0, x0 * 341873128712L + z0, false);
                            c.getSource().sendSuccess(() -> Component.literal("Îlot posé"), true);
                            return 1;
                        })))
                )
                .then(Commands.literal("ponton").then(Commands.argument("x1", IntegerArgumentType.integer())
                        .then(Commands.argument("z1", IntegerArgumentType.integer())
                        .then(Commands.argument("x2", IntegerArgumentType.integer())
                        .then(Commands.argument("z2", IntegerArgumentType.integer()).executes(c -> {
                            // boardwalk returns a block count, which is shown to the caller.
                            int n = IsletBuilder.boardwalk(c.getSource().getLevel(),
                                    IntegerArgumentType.getInteger(c, "x1"), IntegerArgumentType.getInteger(c, "z1"),
                                    IntegerArgumentType.getInteger(c, "x2"), IntegerArgumentType.getInteger(c, "z2"));
                            c.getSource().sendSuccess(() -> Component.literal("Ponton : " + n + " blocs"), true);
                            return 1;
                        }))))))
                // Lisser le fond marin d'une zone (voir SeabedBlend).
                .then(Commands.literal("lisserfond").then(Commands.argument("x0", IntegerArgumentType.integer())
                        .then(Commands.argument("z0", IntegerArgumentType.integer())
                        .then(Commands.argument("x1", IntegerArgumentType.integer())
                        .then(Commands.argument("z1", IntegerArgumentType.integer())
                        .then(Commands.argument("rayon", IntegerArgumentType.integer(1, 16)).executes(c -> {
                            // The result is the number of water columns SeabedBlend.smooth reports
                            // changing.
                            int n = SeabedBlend.smooth(c.getSource().getLevel(),
                                    IntegerArgumentType.getInteger(c, "x0"), IntegerArgumentType.getInteger(c, "z0"),
                                    IntegerArgumentType.getInteger(c, "x1"), IntegerArgumentType.getInteger(c, "z1"),
                                    IntegerArgumentType.getInteger(c, "rayon"));
                            c.getSource().sendSuccess(() -> Component.literal("Fond lissé : " + n + " colonnes d'eau"), true);
                            return 1;
                        })))))))
                // Raccorder le fond marin d'une zone (voir SeabedBlend) : (x0,z0)→(x1,z1) = cadre,
                // largeur = bande en blocs.
                .then(Commands.literal("raccord").then(Commands.argument("x0", IntegerArgumentType.integer())
                        .then(Commands.argument("z0", IntegerArgumentType.integer())
                        .then(Commands.argument("x1", IntegerArgumentType.integer())
                        .then(Commands.argument("z1", IntegerArgumentType.integer())
                        .then(Commands.argument("largeur", IntegerArgumentType.integer(4, 64)).executes(c -> {
                            // The frame's two corners and the band width go to SeabedBlend.run; it
                            // returns the number of columns handled.
                            int n = SeabedBlend.run(c.getSource().getLevel(),
                                    IntegerArgumentType.getInteger(c, "x0"), IntegerArgumentType.getInteger(c, "z0"),
                                    IntegerArgumentType.getInteger(c, "x1"), IntegerArgumentType.getInteger(c, "z1"),
                                    IntegerArgumentType.getInteger(c, "largeur"));
                            c.getSource().sendSuccess(() -> Component.literal("Raccord du fond marin : " + n + " colonnes"), true);
                            return 1;
                        }))))))));
    }

    // ——— /monde : tableau des mondes, téléportation en un clic ———

    /** Un monde proposé par /monde. */
    private record WorldEntry(String id, String name, String desc, ResourceKey<Level> key) {}

    /** Les mondes proposés par /monde, dans l'ordre d'affichage. */
    private static List<WorldEntry> worlds() {
        // Rebuilt on every call; the order of the list is the display order in /monde and the
        // order in which lookups find their first match.
        List<WorldEntry> l = new java.util.ArrayList<>();
        l.add(new WorldEntry("hub", "Hub", "le monde principal (sur le dev : la map de test)", Level.OVERWORLD));
        l.add(new WorldEntry("olympe", "Olympe", "la ville de spawn et ses portails", OLYMPE));
        // names[t - 1] pairs each Tier entry with its description, so the array needs exactly five
        // entries.
        String[] names = {"Plaines et forêts", "Givre", "Désert", "Nether", "End"};
        for (int t = 1; t <= 5; t++)
            l.add(new WorldEntry("tier" + t, "Tier " + t, names[t - 1],
                    TIERS.get(t - 1)));
        l.add(new WorldEntry("quartier", "Quartier", "le chantier de l'île résidentielle", QUARTIER));
        l.add(new WorldEntry("quartier2", "Archipel", "le quartier, son grand port et les îles", QUARTIER2));
        // The intro entry shows only if IntroSequence.DIM is a loaded level, like every other
        // entry.
        l.add(new WorldEntry("intro", "Intro", "l'île échouée des nouveaux joueurs (modèle)", IntroSequence.DIM));
        // Les îles-ressources partagent un même monde ; chacune a son point d'arrivée (voir RESSOURCES_ARRIVALS).
        l.add(new WorldEntry("bois", "Ressources — bois", "l'île forestière (Eldervale)", RESSOURCES));
        // The three resource entries share the RESSOURCES key and differ only by id, which goNamed
        // uses to find the arrival in RESSOURCES_ARRIVALS.
        l.add(new WorldEntry("minerais", "Ressources — minerais", "l'île de minage (Alatyr)", RESSOURCES));
        l.add(new WorldEntry("recoltes", "Ressources — récoltes", "les champs (Veyra Fields)", RESSOURCES));
        // The key is built here rather than kept in a field, so this world has no dedicated
        // arrival and goNamed sends it through go().
        l.add(new WorldEntry("grottes", "Grottes de test", "copie du Tier 1 pour les filons de grotte",
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath("foxdeathmod", "grottes_test"))));
        return l;
    }

    /** Nom lisible d'un monde : le nom, suivi de la description pour les Tiers. */
    public static String displayName(ResourceKey<Level> key) {
        // Toutes les zones-ressources partagent le monde « Ressources » (voir RESSOURCES_ARRIVALS).
        if (key.equals(RESSOURCES)) return "Ressources";
        // RESSOURCES is handled above because three entries share it and the first would otherwise
        // give the "bois" name; other keys take the first matching entry.
        for (WorldEntry w : worlds()) if (w.key().equals(key))
            return w.id().startsWith("tier") ? w.name() + " — " + w.desc() : w.name();
        // A world not in the list falls back to its resource-location path.
        return key.location().getPath();
    }

    private static List<String> worldIds(net.minecraft.server.MinecraftServer server) {
        // Only worlds loaded on this server are suggested, so the tab list matches what goNamed
        // will accept.
        return worlds().stream().filter(w -> server.getLevel(w.key()) != null).map(WorldEntry::id).toList();
    }

    /** /monde : le tableau des mondes — le monde actuel est marqué d'un point vert,
     *  chaque monde est cliquable. */
    private static void listWorlds(net.minecraft.commands.CommandSourceStack src) {
        net.minecraft.server.MinecraftServer server = src.getServer();
        ResourceKey<Level> here = src.getLevel().dimension();
        // Zones-ressources : point vert sur celle la plus proche du joueur.
        String zoneHere = here.equals(WorldTravel.RESSOURCES) ? nearestZone(src.getPosition().x) : null;
        net.minecraft.network.chat.MutableComponent out = Component.literal("✦ Mondes ✦")
                .withStyle(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD);
        // Unloaded worlds are left out of the list, as in the suggestions.
        for (WorldEntry w : worlds()) {
            if (server.getLevel(w.key()) == null) continue;
            // With a zone chosen, only the matching one of the three resource entries is marked; a
            // player at x = 1500 is 1500 from bois, 548 from minerais and 3548 from recoltes, so
            // minerais gets the dot.
            boolean in = w.key().equals(here) && (zoneHere == null || zoneHere.equals(w.id()));
            out.append(Component.literal("\n " + (in ? "● " : "▸ ")).withStyle(in
                    ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.DARK_GRAY));
            // Clicking the name runs "/monde aller <id>", so the click goes through goNamed with
            // the same id checks as typing it.
            out.append(Component.literal(w.name()).withStyle(s -> s
                    .withColor(in ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.WHITE)
                    .withBold(false)
                    .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                            net.minecraft.network.chat.ClickEvent.Action.RUN_COMMAND, "/monde aller " + w.id()))
                    .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                            net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                            Component.literal("Aller : /monde aller " + w.id())))));
            // Bold is turned off on each part, since appended parts otherwise take on the gold
            // bold style of the heading.
            out.append(Component.literal(" — " + w.desc() + (in ? " (tu y es)" : ""))
                    .withStyle(s -> s.withColor(net.minecraft.ChatFormatting.GRAY).withBold(false)));
        }
        // Sent as one system message, so the whole list stays together in chat.
        src.sendSystemMessage(out);
    }

    /** Zone-ressource dont l'arrivée est la plus proche d'un X (défaut « bois »). */
    private static String nearestZone(double x) {
        // Any real distance beats Double.MAX_VALUE, so "bois" stays only if the map is empty.
        String best = "bois"; double d = Double.MAX_VALUE;
        for (java.util.Map.Entry<String, BlockPos> e : RESSOURCES_ARRIVALS.entrySet()) {
            // Only X is compared, since every arrival lies on the Z = 0 axis.
            double dd = Math.abs(e.getValue().getX() - x);
            // Strict < keeps the first entry on a tie; Map.of gives no fixed iteration order, so
            // which entry is first is not set.
            if (dd < d) { d = dd; best = e.getKey(); }
        }
        return best;
    }

    /** /monde aller &lt;id&gt; : téléporte au monde choisi ; les mondes sans arrivée dédiée passent par go(). */
    private static int goNamed(ServerPlayer sp, String id) {
        // Ids are matched exactly, case included, against the current list.
        WorldEntry w = worlds().stream().filter(x -> x.id().equals(id)).findFirst().orElse(null);
        // Returns 0, a failed command result, both for an unknown id and for a known world that is
        // not loaded.
        if (w == null || sp.server.getLevel(w.key()) == null) {
            sp.displayClientMessage(Component.literal("Monde inconnu : " + id + " (tape /monde pour la liste)"), false);
            return 0;
        }
        // The hub branch does not touch BACK and has no sound, unlike /hub and back().
        if (w.key().equals(Level.OVERWORLD)) {
            // Le hub a sa position d'arrivée dédiée, pas le spawn du niveau.
            ServerLevel ow = sp.server.overworld();
            BlockPos at = surface(ow, 20, 37);
            sp.teleportTo(ow, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, java.util.Set.of(), 180f, 0f);
            return 1;
        }
        if (w.key().equals(QUARTIER)) {
            ServerLevel dest = sp.server.getLevel(QUARTIER);
            // Only X and Z of the arrival points are used; the Y values are set by the surface
            // search.
            BlockPos at = surface(dest, QUARTIER_ARRIVAL.getX(), QUARTIER_ARRIVAL.getZ());
            sp.teleportTo(dest, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, java.util.Set.of(), 90f, 0f);
            sp.displayClientMessage(Component.literal("Monde du quartier — /hub pour revenir."), true);
            return 1;
        }
        // Les îles-ressources : arrivée au point de la zone choisie.
        if (w.key().equals(RESSOURCES)) {
            ServerLevel dest = sp.server.getLevel(RESSOURCES);
            // Never null here, since only the three resource ids carry the RESSOURCES key and each
            // has an arrival.
            BlockPos a = RESSOURCES_ARRIVALS.get(w.id());
            BlockPos at = surface(dest, a.getX(), a.getZ());
            sp.teleportTo(dest, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, java.util.Set.of(), 180f, 0f);
            sp.displayClientMessage(Component.literal(w.name() + " — /hub pour revenir."), true);
            return 1;
        }
        if (w.key().equals(QUARTIER2)) {
            ServerLevel dest = sp.server.getLevel(QUARTIER2);
            BlockPos at = surface(dest, QUARTIER2_ARRIVAL.getX(), QUARTIER2_ARRIVAL.getZ());
            sp.teleportTo(dest, at.getX() + 0.5, at.getY(), at.getZ() + 0.5, java.util.Set.of(), 180f, 0f);
            sp.displayClientMessage(Component.literal("Quartier 2 — /hub pour revenir."), true);
            return 1;
        }
        // Olympe, the Tiers, the intro and any other world without a dedicated arrival go through
        // go(), which may also record BACK and place a return portal.
        go(sp, "dim:" + w.key().location());
        return 1;
    }

    // ——— Pré-génération (voir /monde pregen) ———

    private static int pregenRadius, pregenDone, pregenTotal;
    /**
     * Spiral state in chunk units: pregenX and pregenZ are the offset from the centre, pregenDir
     * runs 0–3 (east, south, west, north), pregenLegLen is the current side length, pregenStep
     * counts steps on it, pregenLeg counts finished sides, and pregenCx is the centre chunk X.
     */
    private static int pregenX, pregenZ, pregenLeg, pregenStep, pregenDir, pregenLegLen, pregenLastPct, pregenCx;
    private static long pregenStart;
    /** La map en cours de pré-génération. */
    private static ResourceKey<Level> pregenKey = TIER1;
    /** File d'attente {monde, rayon} : chaque demande attend la fin de la pré-génération en cours. */
    private static final java.util.ArrayDeque<Object[]> PREGEN_QUEUE = new java.util.ArrayDeque<>();

    /**
     * Resets every spiral counter, so calling it during a run drops that run's progress.
     */
    private static void startPregen(ResourceKey<Level> key, int radiusBlocks) {
        pregenKey = key;
        // Spirale centrée sur le milieu de la bordure du monde (0 sauf le Tier 5, voir borderCenterX).
        pregenCx = borderCenterX(key) >> 4;
        // Rounds the block radius up to whole chunks; rayon 100 gives (100 + 15) >> 4 = 7.
        pregenRadius = (radiusBlocks + 15) >> 4;
        // A square of side 2r + 1 chunks; r = 7 gives 15 × 15 = 225 chunks.
        pregenTotal = (2 * pregenRadius + 1) * (2 * pregenRadius + 1);
        pregenDone = 0;
        pregenX = 0; pregenZ = 0; pregenDir = 0; pregenLegLen = 1; pregenStep = 0; pregenLeg = 0;
        // -1 / 5 is 0 in Java integer division, the same as 0 / 5, so the first progress log comes
        // at 5 %.
        pregenLastPct = -1;
        pregenStart = System.currentTimeMillis();
    }

    /** Avance la pré-génération ~35 ms par tick serveur ; une fois la map courante finie,
     *  enchaîne sur la file de pré-génération (voir PREGEN_QUEUE). */
    public static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post e) {
        // A queued request starts only when no run is active, so requests run one at a time in the
        // order they were added.
        if ((pregenTotal <= 0 || pregenDone >= pregenTotal) && !PREGEN_QUEUE.isEmpty()) {
            Object[] next = PREGEN_QUEUE.poll();
            // Unchecked casts back from the {key, radius} pair built by the pregen command.
            startPregen((ResourceKey<Level>) next[0], (int) next[1]);
        }
        // Nothing to do between runs; this test also covers a run just stopped by pregen_stop.
        if (pregenTotal <= 0 || pregenDone >= pregenTotal) return;
        ServerLevel level = e.getServer().getLevel(pregenKey);
        // A world that is not loaded ends the run; the next queued request, if any, starts on the
        // following tick.
        if (level == null) { pregenTotal = 0; return; }
        // Work per tick is capped at about 35 ms of wall time, checked before each step, so one
        // slow chunk can run past it.
        long until = System.nanoTime() + 35_000_000L;
        while (pregenDone < pregenTotal && System.nanoTime() < until) {
            // The spiral's last ring goes past the square's corners, so steps outside the radius
            // move on without loading or counting.
            if (Math.abs(pregenX) <= pregenRadius && Math.abs(pregenZ) <= pregenRadius) {
                // getChunk generates the chunk if it does not exist yet; only X is shifted by the
                // border centre.
                level.getChunk(pregenCx + pregenX, pregenZ);
                pregenDone++;
            }
            // Moves one chunk in the current direction after the current position was handled, so
            // (0, 0) is the first chunk loaded.
            switch (pregenDir) { case 0 -> pregenX++; case 1 -> pregenZ++; case 2 -> pregenX--; default -> pregenZ--; }
            // Side lengths go 1, 1, 2, 2, 3, 3, …: the direction turns after each side and the
            // length grows after every second turn, which covers the square ring by ring.
            if (++pregenStep >= pregenLegLen) {
                pregenStep = 0;
                pregenDir = (pregenDir + 1) & 3;
                if (++pregenLeg % 2 == 0) pregenLegLen++;
            }
        }
        // 100L keeps the product in long before the division; e.g. 113 of 225 gives 50 %.
        int pct = (int) (100L * pregenDone / pregenTotal);
        // Logs only when the percentage enters a new 5 % band, so a tick that stays in the same
        // band logs nothing.
        if (pct / 5 != pregenLastPct / 5) {
            pregenLastPct = pct;
            // Elapsed time since startPregen, in whole seconds, logged as whole minutes.
            long s = (System.currentTimeMillis() - pregenStart) / 1000;
            LogUtils.getLogger()
                    .info("[{}] pré-génération {} % ({} / {} tronçons, {} min)",
                            pregenKey.location().getPath(), pct, pregenDone, pregenTotal, s / 60);
        }
        // Setting the total to 0 marks the run as finished, so the next tick can take the next
        // queued request.
        if (pregenDone >= pregenTotal) {
            pregenTotal = 0;
            LogUtils.getLogger()
                    .info("[{}] pré-génération terminée", pregenKey.location().getPath());
        }
    }
}
