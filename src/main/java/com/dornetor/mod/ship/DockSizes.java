/*
 * Lets an operator holding the docking wand mark ship docking posts and record where each post's
 * ship will lie, then shows that spot live in particles and offers a /postes command for listing,
 * scanning and resetting posts. A right-click on a post block sets its size from the wand option
 * and opens a pending pick in PICKS. Later right-clicks on pier blocks fill that pick until it
 * holds enough blocks, and then they are saved as the post's anchors. Every half second, onTick
 * reads those anchors through previewPlan and frame to draw the outline for each wand holder.
 * PICKS is shared state that is filled by onUse and cleared on completion, cancel, expiry and
 * logout.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.admin.AdminWand;
import com.dornetor.mod.entity.npc.NpcRegistry;
import com.mojang.brigadier.arguments.IntegerArgumentType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.joml.Vector3f;

/**
 * Marquage des postes d'amarrage au bâton « amarrage » (voir {@link AdminWand}) :
 * <ol>
 *   <li>clic DROIT sur le poste d'amarrage posé sur le ponton → son gabarit est fixé selon le mode
 *       du bâton (0 retire le marquage et la place) ;</li>
 *   <li>puis clic DROIT sur le bloc du ponton derrière l'arrière du bateau (gabarit 1) ou sur les
 *       2 marches du milieu (autres gabarits) → la place du navire est enregistrée.</li>
 * </ol>
 * Tant que le bâton reste en main, le contour du navire s'affiche en particules. La commande
 * {@code /postes} sert au diagnostic et à la remise à zéro.
 */
@EventBusSubscriber(modid = "foxdeathmod")
public final class DockSizes {

    /** Sélection de place en attente, par joueur : dimension, poste visé, nombre de blocs attendus,
     *  blocs déjà cliqués et échéance. */
    private record Pick(String dim, BlockPos post, int need, List<BlockPos> got, long until) {}
    /**
     * One pending pick per player UUID: a new click on a post replaces any earlier pick, and the
     * entry is removed when the pick completes, when size 0 is chosen, when a stale pick is found,
     * or when the player logs out.
     */
    private static final Map<UUID, Pick> PICKS = new HashMap<>();

    /** Couleurs des particules du contour. */
    private static final DustParticleOptions EDGE = new DustParticleOptions(new Vector3f(1.0f, 0.62f, 0.15f), 0.9f);    // contour, à la place enregistrée
    private static final DustParticleOptions LADDER = new DustParticleOptions(new Vector3f(0.3f, 1.0f, 0.35f), 1.3f);   // marches où tombent les échelles
    private static final DustParticleOptions ANCHOR = new DustParticleOptions(new Vector3f(1.0f, 1.0f, 1.0f), 1.4f);    // place d'amarrage enregistrée
    private static final DustParticleOptions HIT = new DustParticleOptions(new Vector3f(1.0f, 0.1f, 0.1f), 1.6f);        // bloc qui bloque le contour

    private DockSizes() {}

    // ---------------------------------------------------------------- sélection de la place du navire

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onUse(PlayerInteractEvent.RightClickBlock e) {
        // Only the main hand is handled, so a click with the wand in the off hand is not treated a
        // second time.
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!AdminWand.is(e.getItemStack(), "amarrage")) return;

        // The event is cancelled before the side and permission checks, so every main-hand wand
        // click on a block is used up and never reaches the block's normal behaviour, even for
        // players who lack the permission level.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;
        if (!sp.hasPermissions(2)) return;

        // Taking an immutable copy means a later change to the event position cannot alter a
        // position that was stored in the pick list.
        BlockPos pos = e.getPos().immutable();
        // The dimension id is stored in the pick so that a click made in another dimension can
        // later be rejected as stale.
        String dim = sp.level().dimension().location().toString();

        // Clic sur un poste : fixe son gabarit et démarre la sélection de sa place.
        if (e.getLevel().getBlockState(pos).is(FoxBlocks.SHIP_DOCK.get())
                && e.getLevel().getBlockEntity(pos) instanceof ShipDockBlockEntity be) {
            int v = AdminWand.opt(e.getItemStack());
            // The size and the registry entry are both written even for size 0, so a cleared post
            // still stays listed with the value 0.
            be.setMaxSize(v);
            DockRegistry.add(sp.serverLevel(), pos);
            // A lower pitch (0.8) marks the clearing click, and a higher one (1.3) marks a size
            // that was set.
            sp.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5f, v == 0 ? 0.8f : 1.3f);
            if (v == 0) { // 0 : retire le marquage et la place
                be.setAnchors(List.of());
                PICKS.remove(sp.getUUID());               // annule une sélection en attente
                say(sp, "Poste d'amarrage : marquage et place du navire retirés", ChatFormatting.GOLD);
                return;
            }
            int need = v == 1 ? 1 : 2;                    // gabarit 1 : un bloc à l'arrière ; sinon 2 marches de flanc
            // The deadline is 120,000 ms, which is two minutes after the post click, and it is
            // checked only when the next pier block is clicked.
            PICKS.put(sp.getUUID(), new Pick(dim, pos, need, new ArrayList<>(),
                    System.currentTimeMillis() + 120_000));
            say(sp, "Poste : " + AdminWand.dockLabel(v) + " · "
                            + (need == 1
                            ? "clique maintenant le bloc du ponton au milieu, derrière l'arrière du bateau"
                            : "clique maintenant les 2 marches du milieu (là où tombent les échelles)"),
                    ChatFormatting.GOLD);
            return;
        }

        // Sinon : enregistre le bloc visé dans la sélection en cours, si elle est encore valable.
        Pick pk = PICKS.get(sp.getUUID());
        // A missing pick, a different dimension or an expired deadline all discard the pick, so
        // the player must click a post again before picking pier blocks.
        if (pk == null || !pk.dim().equals(dim) || System.currentTimeMillis() > pk.until()) {
            PICKS.remove(sp.getUUID());
            say(sp, "Vise un poste d'amarrage (le bloc posé sur le ponton)", ChatFormatting.GRAY);
            return;
        }
        // A second click on a block that is already picked is ignored without a message, so it
        // cannot fill both slots of a two-step pick.
        if (pk.got().contains(pos)) return;
        if (pk.need() == 2 && pk.got().size() == 1) {
            // Les 2 marches doivent être adjacentes.
            BlockPos a = pk.got().get(0);
            // Only X and Z are compared, as a Manhattan distance that must equal 1. For example,
            // (10,64,5) then (11,64,5) gives 1 and is accepted, while (11,64,6) gives 2 and is
            // rejected.
            if (Math.abs(a.getX() - pos.getX()) + Math.abs(a.getZ() - pos.getZ()) != 1) {
                say(sp, "Les 2 marches doivent se toucher, côte à côte : clique la 2e à côté de la 1re",
                        ChatFormatting.RED);
                return;
            }
        }
        pk.got().add(pos);
        sp.playNotifySound(SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.PLAYERS, 0.5f, 1.6f);
        // With need 2 the first accepted block stops here, and the pick stays open for the second
        // block.
        if (pk.got().size() < pk.need()) {
            say(sp, "1re marche notée, clique la 2e", ChatFormatting.GOLD);
            return;
        }
        // The pick is removed before the post lookup, so if the post block entity is gone the
        // click ends with no message and nothing is kept.
        PICKS.remove(sp.getUUID());
        if (!(sp.level().getBlockEntity(pk.post()) instanceof ShipDockBlockEntity dock)) return;
        // List.copyOf stores an unmodifiable snapshot, so the mutable list in the pick is never
        // shared with the block entity.
        dock.setAnchors(List.copyOf(pk.got()));
        ShipPlans.Plan pl = previewPlan(dock);
        // The frame is computed from the anchors that were just saved, and its facing gives the
        // bow direction that is reported in chat.
        DockFrames.Frame fr = dock.frame(pl);
        say(sp, "Place du navire enregistrée (" + (pk.need() == 1 ? "par l'arrière" : "de flanc")
                        + ", nez vers " + dirName(fr.facing()) + ") : contour en particules tant que tu tiens le bâton"
                        + (dock.plan() != null ? " · un plan est déjà posé : son navire suit la nouvelle place" : ""),
                ChatFormatting.GOLD);
        sp.playNotifySound(SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.4f, 1.6f);
    }

    private static void say(ServerPlayer sp, String s, ChatFormatting c) {
        // Passing true shows the message on the action bar rather than in the chat log.
        sp.displayClientMessage(Component.literal(s).withStyle(c), true);
    }

    /**
     * Turns a facing into a French phrase for chat; every value other than NORTH, SOUTH and EAST
     * returns the west phrase.
     */
    private static String dirName(Direction d) {
        return switch (d) {
            case NORTH -> "le nord";
            case SOUTH -> "le sud";
            case EAST -> "l'est";
            default -> "l'ouest";
        };
    }

    /** Plan cible du poste, pour le contour live : le sien, sinon un preset du bon gabarit. */
    static ShipPlans.Plan previewPlan(ShipDockBlockEntity be) {
        // A plan id that does not resolve through ShipPlans falls through to a preset, just as a
        // post with no plan does.
        if (be.plan() != null && ShipPlans.get(be.plan()) != null) return ShipPlans.get(be.plan());
        // Size comes from maxSize when it is positive, and otherwise from the anchor count. For
        // example, maxSize 0 with one anchor gives 1 and "peche_3", two anchors give "sloop_3",
        // and any size of 3 or more gives "brigantine_3".
        int s = be.maxSize() > 0 ? be.maxSize() : (be.anchors().size() == 1 ? 1 : 2);
        return ShipPlans.get(s == 1 ? "peche_3" : s == 2 ? "sloop_3" : "brigantine_3");
    }

    // ---------------------------------------------------------------- contours live (particules)

    /**
     * Pour chaque joueur qui tient le bâton : pour chaque poste chargé et doté d'une place, à moins
     * de 64 blocs, affiche le contour du navire (orange), les blocs qui gênent (rouge), les marches
     * des échelles (vert) et la place enregistrée (blanc), ainsi que les blocs déjà cliqués d'une
     * sélection en cours. Les particules ne sont envoyées qu'à ce joueur.
     */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post e) {
        MinecraftServer s = e.getServer();
        // The work runs on every tenth server tick, which at 20 ticks per second is twice a
        // second.
        if (s.getTickCount() % 10 != 0) return;                           // toutes les 0,5 s
        for (ServerPlayer p : s.getPlayerList().getPlayers()) {
            if (!AdminWand.is(p.getMainHandItem(), "amarrage")) continue;
            if (!p.hasPermissions(2)) continue;
            ServerLevel lv = p.serverLevel();
            // The loop goes over a snapshot of LOADED, so posts that are added or removed during
            // the pass do not change the collection being iterated.
            for (ShipDockBlockEntity be : List.copyOf(ShipDockBlockEntity.LOADED)) {
                // Posts that are removed, in another level or without a recorded place are
                // skipped. A post only shows its outline once its anchors are set.
                if (be.isRemoved() || be.getLevel() != lv || be.anchors().isEmpty()) continue;
                // A squared distance of 4096 equals 64 blocks, so posts farther than that from the
                // player are not drawn.
                if (be.getBlockPos().distSqr(p.blockPosition()) > 4096) continue;
                ShipPlans.Plan pl = previewPlan(be);
                if (pl == null) continue;
                DockFrames.Frame fr = be.frame(pl);
                // The outline result is read as two lists: index 0 holds the hull edge and index 1
                // holds the ladder steps.
                List<List<BlockPos>> out = DockFrames.outline(fr, pl);
                // Les blocs qui bloquent le contour : rouge
                for (net.minecraft.core.BlockPos c : DockFrames.blocked(lv, fr, pl, 120))
                    lv.sendParticles(p, HIT, true, c.getX() + 0.5, c.getY() + 0.5, c.getZ() + 0.5, 2, 0.25, 0.25, 0.25, 0.0);
                // Contour du navire
                for (BlockPos c : out.get(0))
                    lv.sendParticles(p, EDGE, true, c.getX() + 0.5, c.getY() + 0.2, c.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
                // Les marches où tombent les échelles : vert
                for (BlockPos c : out.get(1))
                    lv.sendParticles(p, LADDER, true, c.getX() + 0.5, c.getY() + 0.4, c.getZ() + 0.5, 2, 0.1, 0.3, 0.1, 0.0);
                // Le poste d'amarrage enregistré : particules blanches
                for (BlockPos a : be.anchors())
                    lv.sendParticles(p, ANCHOR, true, a.getX() + 0.5, a.getY() + 1.15, a.getZ() + 0.5,
                            2, 0.15, 0.05, 0.15, 0.0);
            }
            // Pendant une sélection en cours : balises blanches sur les blocs déjà cliqués
            Pick pk = PICKS.get(p.getUUID());
            // Blocks already clicked in an open pick are marked even before it completes, and with
            // three particles instead of the two used for saved anchors.
            if (pk != null)
                for (BlockPos a : pk.got())
                    lv.sendParticles(p, ANCHOR, true, a.getX() + 0.5, a.getY() + 1.15, a.getZ() + 0.5, 3, 0.15, 0.05, 0.15, 0.0);
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent e) {
        // Dropping the pick on logout keeps PICKS from holding entries for players who are gone.
        PICKS.remove(e.getEntity().getUUID());
    }

    // ---------------------------------------------------------------- /postes scan

    /**
     * Parcourt les chunks autour du capitaine, dans le quartier, pour y trouver les postes déjà posés
     * et les inscrire au registre.
     */
    private static int scan(CommandSourceStack src, int radius) {
        // The captain's position array is read with index 0 as X and index 2 as Z.
        double[] npcPos = NpcRegistry.position("npc_capitaine");
        ServerLevel lv = src.getServer().getLevel(
                ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse("foxdeathmod:quartier2")));
        if (npcPos == null || lv == null) {
            src.sendFailure(Component.literal("Capitaine ou quartier introuvable"));
            return 0;
        }
        int count = 0;
        // Flooring before the cast makes negative coordinates round down, and shifting by 4 turns
        // a block coordinate into a chunk coordinate. For example, X of -0.5 floors to -1, which
        // gives chunk -1.
        int cx0 = (int) Math.floor(npcPos[0]) >> 4, cz0 = (int) Math.floor(npcPos[2]) >> 4;
        // The block radius becomes a chunk radius. The default of 160 gives 10, so 21 by 21 chunks
        // are scanned.
        int chunkRadius = radius >> 4;
        for (int cx = cx0 - chunkRadius; cx <= cx0 + chunkRadius; cx++)
            for (int cz = cz0 - chunkRadius; cz <= cz0 + chunkRadius; cz++)
                for (BlockEntity be : lv.getChunk(cx, cz).getBlockEntities().values()) {
                    if (!(be instanceof ShipDockBlockEntity d)) continue;
                    DockRegistry.add(lv, d.getBlockPos());
                    count++;
                }
        // The count is copied into an effectively final local so that the message lambda can
        // capture it.
        int found = count;
        src.sendSuccess(() -> Component.literal(found + " poste(s) inscrit(s) autour du capitaine (rayon " + radius + ")"), false);
        return found;
    }

    /** Une ligne lisible sur l'état d'un poste (diagnostic du contour dans {@code /postes}). */
    public static String describe(ShipDockBlockEntity be) {
        BlockPos b = be.getBlockPos();
        ShipPlans.Plan pl = previewPlan(be);
        String place = "";
        if (pl != null && be.getLevel() != null) {
            var hits = DockFrames.blocked(be.getLevel(), be.frame(pl), pl, 1);
            place = hits.isEmpty() ? "place libre"
                    : "BLOQUÉ en " + hits.get(0).getX() + " " + hits.get(0).getY() + " " + hits.get(0).getZ()
                            + " (" + be.getLevel().getBlockState(hits.get(0)).getBlock().getName().getString() + ")";
        }
        // When there are no anchors the place is described as in front of the post, one anchor
        // means from the stern, and two mean from the side, which matches the pick sizes used in
        // onUse.
        return b.getX() + " " + b.getY() + " " + b.getZ()
                + " · " + (be.maxSize() == 0 ? "non marqué" : AdminWand.dockLabel(be.maxSize()))
                + " · " + (be.anchors().isEmpty() ? "devant le poste" : be.anchors().size() == 1 ? "par l'arrière" : "de flanc")
                + (be.owner() != null && !be.owner().isEmpty() ? " · à " + be.owner() : "")
                + (be.plan() == null ? "" : " · plan " + be.plan())
                + (pl == null ? "" : " · " + pl.id() + " : " + place);
    }

    // ---------------------------------------------------------------- commande /postes

    @SubscribeEvent
    public static void onCommands(RegisterCommandsEvent e) {
        e.getDispatcher().register(Commands.literal("postes")
                .requires(s -> s.hasPermission(2))
                .then(Commands.literal("raz").executes(c -> {
                    // Remet à zéro tous les postes occupés et retire les navires de joueurs
                    CommandSourceStack src = c.getSource();
                    // Owned counts posts that have an owner, plan or ship, and reset counts those
                    // for which resetDock returned true. The message shows both as reset/owned.
                    int reset = 0, owned = 0;
                    for (ServerLevel lv : src.getServer().getAllLevels()) {
                        for (ShipDockBlockEntity be : DockRegistry.around(lv, 0, 0, 10_000_000)) {
                            // Posts with no owner, plan or ship are skipped and never passed to
                            // resetDock.
                            if (be.owner != null || be.plan != null || be.ship != null) owned++;
                            else continue;
                            if (ShipDockBlock.resetDock(be)) reset++;
                        }
                    }
                    int removedShips = 0;
                    for (ServerLevel lv : src.getServer().getAllLevels()) {
                        for (ShipEntity ship : lv.getEntities(
                                EntityTypeTest.forClass(ShipEntity.class),
                                other -> other.owner != null)) {
                            // Passengers are ejected before the ship is discarded, so riders are
                            // dismounted rather than left on a removed entity.
                            ship.ejectPassengers();
                            ship.discard();
                            removedShips++;
                        }
                    }
                    DockRegistry.forgetKept(src.getServer(), null);
                    ShipRecall.forgetOwner(src.getServer(), null);
                    // These final copies let the success message lambda capture counters that were
                    // changed inside the loops.
                    int resetCount = reset;
                    int ownedCount = owned;
                    int shipCount = removedShips;
                    src.sendSuccess(() -> Component.literal("Postes remis à zéro : " + resetCount + "/" + ownedCount
                            + " · navires de joueurs retirés : " + shipCount), true);
                    // The command result is the number of posts reset, not the number of ships
                    // removed.
                    return reset;
                }))
                .then(Commands.literal("gardes").executes(c -> keptList(c.getSource()))
                        .then(Commands.literal("oublier").executes(c -> {
                            // The count returned by forgetKept becomes both the message and the
                            // command result.
                            int forgotten = DockRegistry.forgetKept(
                                    c.getSource().getServer(), null);
                            c.getSource().sendSuccess(() ->
                                    Component.literal(forgotten + " poste(s) gardé(s) oublié(s)"), true);
                            return forgotten;
                        })))
                .then(Commands.literal("scan").executes(c -> scan(c.getSource(), 160))
                        .then(Commands.argument("rayon", IntegerArgumentType.integer(16, 400))
                                .executes(c -> scan(c.getSource(), IntegerArgumentType.getInteger(c, "rayon"))))));
        // Registering the same literal again merges into the existing node, which adds a bare
        // /postes listing next to the subcommands declared above.
        e.getDispatcher().register(Commands.literal("postes")
                .requires(s -> s.hasPermission(2))
                .executes(c -> {
                    // Liste tous les postes connus (registre et chargés), triés par distance
                    CommandSourceStack src = c.getSource();
                    List<ShipDockBlockEntity> l = new ArrayList<>();
                    // The linked set removes posts found both in the registry and in LOADED, while
                    // keeping the order in which they were first found until the sort.
                    Set<ShipDockBlockEntity> set = new LinkedHashSet<>();
                    for (ServerLevel lv : src.getServer().getAllLevels())
                        set.addAll(DockRegistry.around(lv, 0, 0, 10_000_000));
                    for (ShipDockBlockEntity be : List.copyOf(ShipDockBlockEntity.LOADED))
                        if (!be.isRemoved()) set.add(be);
                    l.addAll(set);
                    // Posts are sorted by squared distance to the command source, so the closest
                    // appear first. Posts from every level are measured against that same point.
                    l.sort(Comparator.comparingDouble(be -> be.getBlockPos().distToCenterSqr(src.getPosition())));
                    // The hint is sent only when neither the registry nor the loaded list yields a
                    // post, and the command then returns 0.
                    if (l.isEmpty()) src.sendSuccess(() -> Component.literal("Aucun poste chargé (approche-toi du port)"), false);
                    for (var be : l)
                        src.sendSuccess(() -> Component.literal(describe(be)), false);
                    return l.size();
                }));
    }

    /**
     * Lists the kept entries from DockRegistry with a header whose text depends on whether any
     * exist, and returns how many lines were listed.
     */
    private static int keptList(CommandSourceStack src) {
        List<String> lines = DockRegistry.keptLines(src.getServer());
        if (lines.isEmpty()) {
            src.sendSuccess(() -> Component.literal("Aucun poste gardé : tous les postes occupés sont à leur place"), false);
        } else {
            src.sendSuccess(() -> Component.literal(lines.size()
                    + " poste(s) gardé(s) — repose un poste d'amarrage à la même place pour tout rendre :"), false);
        }
        for (String line : lines) src.sendSuccess(() -> Component.literal(" · " + line), false);
        return lines.size();
    }
}
