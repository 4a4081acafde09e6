/*
 * Runs a dock block that holds exactly one ship plan and manages that ship from stored plan to
 * built blocks, to a launched ShipEntity, and back to moored blocks. Nearly all state sits on the
 * ShipDockBlockEntity: owner, plan id, ship UUID, cannon reserve and on-board counts, design
 * choices and a pending confirmation. Every static helper reads and edits that state and then
 * calls changed(). Panel buttons reach act(), which checks distance and ownership before
 * dispatching to the upgrade, cannon, build, launch, moor, recall and plan-return paths. World
 * positions always come from plan-local positions through the dock's frame and ShipPlans.toWorld,
 * and cleared blocks at or below the dock's Y minus 3 are refilled with water. Each player's
 * persistent data keeps "dimension|x|y|z" keys, so resetOwner can later find and wipe that
 * player's docks and ships.
 */
package com.dornetor.mod.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.server.survie.SurvieSocial;
import com.dornetor.mod.story.server.StoryServer;
import com.dornetor.mod.succes.Succes;
import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * POSTE D'AMARRAGE — un poste = un navire. Il garde le plan rangé dedans.
 *   - clic droit avec le plan → le ranger dans le poste
 *   - clic droit avec un canon → le RANGER dans la réserve du poste
 *   - clic droit (main vide) → ouvrir le panneau du poste
 */
public class ShipDockBlock extends HorizontalDirectionalBlock implements EntityBlock {

    /**
     * Codec that rebuilds the block from its properties through the constructor; codec() returns
     * it.
     */
    public static final MapCodec<ShipDockBlock> CODEC = simpleCodec(ShipDockBlock::new);

    /** Clé des données persistantes du joueur : les postes où il a rangé un plan. */
    static final String POSTS_KEY = "dornetor_postes";

    public ShipDockBlock(BlockBehaviour.Properties props) {
        super(props);
        // FACING is registered in createBlockStateDefinition, so every state carries it; north is
        // only the fallback until getStateForPlacement picks a direction.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The dock faces the horizontal direction the placing player is looking toward.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ShipDockBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Only server levels get a ticker, and only for the dock's own block entity type, so
        // serverTick never runs on the client. The cast holds because type equals SHIP_DOCK_BE.
        return !level.isClientSide && type == FoxBlocks.SHIP_DOCK_BE.get()
                ? (l, p, s, be) -> ShipDockBlockEntity.serverTick(l, p, s, (ShipDockBlockEntity) be) : null;
    }

    /**
     * A held cannon (tier above 0) goes to the reserve before any plan check. A plan item must
     * then pass the owner, ship-at-sea, one-plan, known-plan, size and space checks, and only when
     * all of them pass does the dock take the owner and plan id and consume one item. Any other
     * item falls through to the default interaction, which opens the panel through useWithoutItem.
     */
    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                              Player player, InteractionHand hand, BlockHitResult hit) {
        // Canon rangé dans le poste → il part dans la réserve.
        if (ShipCannonBlock.tierOf(stack) > 0) return depositHeld(stack, level, pos, player);
        if (!(stack.getItem() instanceof ShipPlanItem)) return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        // The client only reports success so the hand swings; every check and change happens in
        // the server call.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ShipDockBlockEntity be)) return ItemInteractionResult.FAIL;
        // An unowned dock accepts any player. An owned dock refuses everyone else here, teammates
        // included, unlike depositHeld.
        if (be.owner != null && !be.owner.equals(player.getUUID())) {
            msg(player, "§cCe poste appartient à " + be.ownerName);
            return ItemInteractionResult.FAIL;
        }
        if (be.ship != null) { msg(player, "§cTon navire est déjà à l'eau : amarre-le d'abord"); return ItemInteractionResult.FAIL; }
        // UN poste = UN navire : plan rangé dedans.
        if (be.plan != null) {
            msg(player, "§eCe poste a déjà son plan, rangé dedans §7(un poste = un navire)");
            return ItemInteractionResult.FAIL;
        }
        // An unknown plan id gives null, and the click then fails without a message and keeps the
        // item.
        ShipPlans.Plan p = ShipPlans.get(ShipPlanItem.planOf(stack));
        if (p == null) return ItemInteractionResult.FAIL;
        // Niveaux au-dessus déjà construits devant le poste ? On adopte le meilleur.
        ShipPlans.Plan built = adoptBuilt((ServerLevel) level, be, p);
        // adoptBuilt returns the very same object when no higher level qualifies, so reference
        // inequality shows that a built level was adopted. From here on, p names the adopted plan
        // for the size and space checks and for the stored id.
        boolean adopted = built != p;
        p = built;
        // Example: a sloop plan (sizeOf 2) on a dock whose maxSize is 1 is refused. A maxSize of
        // zero or less skips the size check entirely.
        if (be.maxSize() > 0 && sizeOf(p.id()) > be.maxSize()) {
            msg(player, "§cCe poste est trop petit pour ce bateau §7(" + com.dornetor.mod.admin.AdminWand.dockLabel(be.maxSize()) + ")");
            return ItemInteractionResult.FAIL;
        }
        // Vérifie la place avant d'accepter le plan.
        String why = placeProblem((ServerLevel) level, be, p);
        // placeProblem only reads the world, so a refusal leaves both the item and the dock
        // untouched.
        if (why != null) { msg(player, why); return ItemInteractionResult.FAIL; }
        be.owner = player.getUUID();
        be.ownerName = player.getName().getString();
        be.plan = p.id();
        // The dock position goes into the player's persistent list, so resetOwner can find it
        // later even if its chunk is not loaded.
        remember(player, level, pos);
        stack.consume(1, player);
        be.changed();
        msg(player, adopted
                ? "§6Plan rangé dans le poste §7— ton navire niveau " + p.level() + " est déjà amarré devant : le poste le reprend"
                : "§6Plan rangé dans le poste : §f" + p.name() + " §7— pose les " + p.blocks().size() + " blocs montrés devant le poste");
        return ItemInteractionResult.SUCCESS;
    }

    /** Pourquoi ce poste ne peut pas accueillir {@code p} — {@code null} si la place est libre. */
    static String placeProblem(ServerLevel lv, ShipDockBlockEntity be, ShipPlans.Plan p) {
        // Two checks run in order. First, DockFrames.blocked must report no hit for the ship's
        // area, and the first hit is shown with its coordinates. Second, the ship's column
        // footprint must not overlap the footprint of any other planned dock within 96 blocks.
        DockFrames.Frame fr = be.frame(p);
        // Place du navire, avec une marge d'un bloc.
        java.util.List<BlockPos> hit = DockFrames.blocked(lv, fr, p, 1);
        if (!hit.isEmpty()) {
            BlockPos b = hit.get(0);
            return "§cLa place du navire est prise (" + b.getX() + " " + b.getY() + " " + b.getZ()
                    + ") §7— dégage-la, ou demande un autre poste au capitaine";
        }
        // Empreinte XZ du navire, comparée à celles des postes voisins.
        java.util.Set<Long> mine = new java.util.HashSet<>();
        // Each position is flattened to Y 0 before packing, so two ships clash when any column
        // overlaps, whatever their heights.
        for (BlockPos lp : p.blocks().keySet()) {
            BlockPos w = ShipPlans.toWorld(fr.dock(), fr.facing(), lp);
            mine.add(BlockPos.asLong(w.getX(), 0, w.getZ()));
        }
        BlockPos pos = be.getBlockPos();
        // Neighbours come from DockRegistry around this dock's block center. This dock, removed
        // docks, docks without a plan and docks whose plan id no longer resolves are skipped.
        for (ShipDockBlockEntity o : DockRegistry.around(lv, pos.getX() + 0.5, pos.getZ() + 0.5, 96)) {
            if (o == be || o.isRemoved() || o.plan == null) continue;
            ShipPlans.Plan op = ShipPlans.get(o.plan);
            if (op == null) continue;
            DockFrames.Frame of = o.frame(op);
            for (BlockPos lp : op.blocks().keySet()) {
                BlockPos w = ShipPlans.toWorld(of.dock(), of.facing(), lp);
                if (mine.contains(BlockPos.asLong(w.getX(), 0, w.getZ()))) {
                    // An empty owner name falls back to a generic wording instead of showing a
                    // blank name.
                    return "§cLa place de ce navire touche celle du navire "
                            + (o.ownerName.isEmpty() ? "d'un poste voisin" : "de " + o.ownerName)
                            + " §7— choisis un autre poste";
                }
            }
        }
        return null;
    }

    /**
     * Le meilleur niveau DÉJÀ construit de cette famille devant le poste, s'il dépasse {@code p} ;
     * sinon {@code p}.
     */
    static ShipPlans.Plan adoptBuilt(ServerLevel lv, ShipDockBlockEntity be, ShipPlans.Plan p) {
        // The family is the id without a trailing number or t-number; for example, sloop_2 and
        // sloop_t3 both give sloop. Only plans of the same family with a higher level and at least
        // one block are candidates.
        String fam = p.id().replaceAll("_t?\\d+$", "");
        ShipPlans.Plan best = p;
        double bestR = 0;
        // The scan iterates a copy of the registry values, not the live map.
        for (ShipPlans.Plan q : List.copyOf(ShipPlans.ALL.values())) {
            if (q.level() <= p.level() || q.blocks().isEmpty()) continue;
            if (!q.id().replaceAll("_t?\\d+$", "").equals(fam)) continue;
            DockFrames.Frame fr = be.frame(q);
            int ok = 0;
            for (Map.Entry<BlockPos, BlockState> en : q.blocks().entrySet())
                if (lv.getBlockState(ShipPlans.toWorld(fr.dock(), fr.facing(), en.getKey())).is(en.getValue().getBlock())) ok++;
            // r is the share of the candidate's blocks whose world position already holds the same
            // block type, with state properties ignored; 45 matches out of 50 blocks give 0.9.
            double r = (double) ok / q.blocks().size();
            // Au moins 60 % des blocs ; un niveau presque complet (≥ 90 %) l'emporte, le plus haut
            // en premier, sinon le mieux rempli.
            if (r < 0.6) continue;
            boolean nearlyFull = r >= 0.9, bestFull = bestR >= 0.9;
            // The first candidate at 60 % or more always replaces p. After that, a candidate takes
            // over if it reaches 90 % and either the current best is below 90 % or the candidate's
            // level is higher, or if neither reaches 90 % and the candidate fills more. Example:
            // with the best at level 3 and 0.95, a level 4 at 0.92 wins but a level 4 at 0.8 does
            // not; with the best at 0.7, a candidate at 0.8 wins whatever its level. Plans are
            // visited in registry order, so on a tie the earlier one stays.
            if (best != p && (!nearlyFull || bestFull && q.level() <= best.level()) && !(!nearlyFull && !bestFull && r > bestR)) continue;
            best = q;
            bestR = r;
        }
        return best;
    }

    /** Blocs posés pour {@code plan} ET ses niveaux précédents, chaque place comptée une fois. */
    static int builtBlocks(ServerLevel lv, ShipDockBlockEntity be, ShipPlans.Plan plan) {
        // Positions are counted once across all levels. The requested plan comes first in
        // levelsUpTo, so where two levels share a position, only that first plan's block type
        // decides whether it counts. Cannon slots are always included through withCannons(true).
        // act treats 3 or more as a built ship.
        if (plan == null) return 0;
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        int n = 0;
        for (ShipPlans.Plan p : levelsUpTo(plan)) {
            DockFrames.Frame fr = be.frame(p);
            for (Map.Entry<BlockPos, BlockState> en : p.withCannons(true).entrySet()) {
                BlockPos w = ShipPlans.toWorld(fr.dock(), fr.facing(), en.getKey());
                if (seen.add(w) && lv.getBlockState(w).is(en.getValue().getBlock())) n++;
            }
        }
        return n;
    }

    /** 10 s pour confirmer les actions irréversibles, sans modale (2 clics suffisent). */
    static final long CONFIRM_WINDOW = 200;

    /**
     * Action irréversible = un premier clic demande confirmation ; le second ne vaut que pour la
     * même action, du MÊME JOUEUR, dans les 10 s.
     */
    static boolean confirmed(ServerPlayer p, ShipDockBlockEntity be, String action, String ask) {
        // A dock holds one pending action. A different action, a different player, or a click more
        // than 200 ticks later overwrites the entry and asks again instead of confirming. Example:
        // a first click at tick 1000 and a matching click at tick 1150 confirm, while a second
        // click at 1250 only restarts the window. A confirmed action clears the entry, so a third
        // click asks again.
        long now = p.level().getGameTime();
        if (action.equals(be.confirm) && p.getUUID().equals(be.confirmBy) && now - be.confirmAt <= CONFIRM_WINDOW) {
            be.confirm = null;
            be.confirmBy = null;
            be.changed();
            return true;
        }
        be.confirm = action;
        be.confirmBy = p.getUUID();
        be.confirmAt = now;
        be.changed();
        msg(p, ask);
        p.playNotifySound(net.minecraft.sounds.SoundEvents.NOTE_BLOCK_BASS.value(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.7f, 0.8f);
        return false;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // The panel opens only on the server and only when the block entity is a dock; both sides
        // report success, so the click is consumed. Ownership is not checked here; act checks it
        // when a button is used.
        if (!level.isClientSide && player instanceof ServerPlayer sp
                && level.getBlockEntity(pos) instanceof ShipDockBlockEntity be) DockPanel.use(be, sp);
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** Canon tenu en main → toute la pile part dans la réserve (dans la limite de la place). */
    private static ItemInteractionResult depositHeld(ItemStack stack, Level level, BlockPos pos, Player player) {
        // Same split as useItemOn: the client only swings the hand and the server does the work.
        if (level.isClientSide) return ItemInteractionResult.SUCCESS;
        if (!(level.getBlockEntity(pos) instanceof ShipDockBlockEntity be) || !(player instanceof ServerPlayer sp))
            return ItemInteractionResult.FAIL;
        if (be.plan == null) {
            msg(player, "§7Pose d'abord un plan de bateau dans ce poste : ses canons s'y rangeront");
            return ItemInteractionResult.FAIL;
        }
        // An unowned dock counts as the player's own. A teammate of the owner may deposit too, and
        // the deposit is then flagged as a gift so both players are told.
        boolean mine = be.owner == null || be.owner.equals(player.getUUID());
        if (!mine && !teammate(be.owner, player.getUUID())) {
            msg(player, "§cCe poste appartient à " + be.ownerName);
            return ItemInteractionResult.FAIL;
        }
        // Déposer des canons chez un coéquipier = les lui donner.
        deposit(sp, be, stack, stack.getCount(), !mine);
        return ItemInteractionResult.SUCCESS;
    }

    /** Test d'équipe via SurvieSocial : en cas d'erreur, pas d'équipe. */
    private static boolean teammate(java.util.UUID a, java.util.UUID b) {
        if (a == null || b == null) return false;
        // Any failure inside SurvieSocial, including errors caught as Throwable, counts as "not
        // teammates", so the deposit is refused instead of breaking the interaction.
        try { return SurvieSocial.sameTeam(a, b); } catch (Throwable t) { return false; }
    }

    /** Donne la pile au joueur, ou la lâche à ses pieds si son inventaire est plein. */
    private static void give(ServerPlayer p, ItemStack s) {
        if (s.isEmpty()) return;
        // Inventory.add takes as much of the stack as fits and returns false if some remains; that
        // remainder is dropped at the player's feet.
        if (!p.getInventory().add(s)) p.drop(s, false);
    }

    /**
     * Range jusqu'à {@code n} canons du type en main dans le stock du poste (max 64/tier).
     * Renvoie le nombre réellement rangé.
     */
    static int deposit(ServerPlayer p, ShipDockBlockEntity be, ItemStack held, int n, boolean gift) {
        // A stack with tier 0 deposits nothing and sends no message. The tier then indexes
        // cannonStock at t - 1.
        int t = ShipCannonBlock.tierOf(held);
        if (t == 0) return 0;
        // k is capped by the request, by the held count and by the room left under 64. Example:
        // with a reserve of 60 and 10 in hand, k is 4, six stay in hand and the reserve reaches
        // 64. A full reserve gives k ≤ 0 and nothing changes.
        int k = Math.min(Math.min(n, held.getCount()), 64 - be.cannonStock[t - 1]);
        if (k <= 0) { msg(p, "§cLa réserve est pleine : 64 canons T" + t + " au plus"); return 0; }
        // The held stack shrinks in place, so the player's hand changes without the slot being set
        // again.
        held.shrink(k);
        be.cannonStock[t - 1] += k;
        be.changed();
        be.getLevel().playSound(null, be.getBlockPos(),
                FoxBlocks.SHIP_CANNON.get().defaultBlockState().getSoundType().getPlaceSound(),
                net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.8f);
        String what = k + (k > 1 ? " canons T" : " canon T") + t;
        if (gift) {
            // Ranger dans le poste d'un COÉQUIPIER : le canon part vers SON navire. On le dit aux deux.
            msg(p, "§6" + what + (k > 1 ? " donnés" : " donné") + " au navire de " + be.ownerName);
            // The owner is told only when online and not the depositor; an offline owner gets no
            // notice.
            ServerPlayer o = be.owner == null ? null : p.server.getPlayerList().getPlayer(be.owner);
            if (o != null && o != p)
                msg(o, "§6" + p.getName().getString() + " a rangé " + what + " dans ton poste d'amarrage");
        } else {
            msg(p, "§6" + what + (k > 1 ? " rangés" : " rangé") + " au poste §7(réserve T" + t + " : " + be.cannonStock[t - 1] + ")");
        }
        return k;
    }

    /**
     * Démonte le canon posé en {@code wp} dans le plan et le rend à la réserve ; la place redevient
     * de l'eau sous la ligne. Renvoie le tier rendu (0 si rien à démonter). Ne met PAS {@code
     * be.changed()} — l'appelant le fait.
     */
    private static int unmountAt(ServerLevel sl, ShipDockBlockEntity be, ShipPlans.Plan plan, BlockPos wp) {
        // A tier of 0 means no cannon stands there, so empty or foreign slots are left alone and 0
        // is returned.
        BlockState s = sl.getBlockState(wp);
        int t = ShipCannonBlock.tierOf(s);
        if (t == 0) return 0;
        // The water line sits three blocks below the frame's dock Y. Example: with the dock at Y
        // 63, a freed slot at Y 60 or lower becomes water and anything above becomes air.
        int water = be.frame(plan).dock().getY() - 3;
        // The reserve is credited only after the block was actually replaced; a failed setBlock
        // returns 0 and changes nothing.
        if (!sl.setBlock(wp, wp.getY() <= water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 3)) return 0;
        be.cannonStock[t - 1]++;
        sl.playSound(null, wp, s.getSoundType().getBreakSound(), net.minecraft.sounds.SoundSource.BLOCKS, 0.8f, 0.9f);
        return t;
    }

    /**
     * Range / reprend / monte / démonte les canons T{@code t}, un seul ou tous. Monter et démonter
     * posent ou retirent le bloc CANON orienté dans les emplacements du plan, navire amarré seulement.
     */
    static void cannonAct(ServerPlayer player, ShipDockBlockEntity be, ShipPlans.Plan plan, String kind, int t) {
        // A missing plan or a tier outside 1 to 3 is ignored without a message. A kind ending in
        // "all" picks the multi-item form of each case. stock aliases be.cannonStock, so writes
        // through it change the dock directly.
        if (plan == null || t < 1 || t > 3) return;
        ServerLevel sl = (ServerLevel) player.level();
        int[] stock = be.cannonStock;
        boolean all = kind.endsWith("all");
        String sea = "§cTon navire est en mer : amarre-le pour changer ses canons";
        switch (kind) {
            case "put", "putall" -> {
                // Only the main-hand stack is used, and its tier must match the button's tier.
                ItemStack held = player.getMainHandItem();
                if (ShipCannonBlock.tierOf(held) != t) { msg(player, "§7Prends un canon T" + t + " en main pour le ranger ici"); return; }
                deposit(player, be, held, all ? held.getCount() : 1, false);
            }
            case "take", "takeall" -> {
                if (stock[t - 1] <= 0) { msg(player, "§7Aucun canon T" + t + " en réserve"); return; }
                // takeall = une pile entière (maxStackSize) au plus.
                int n = all ? Math.min(stock[t - 1], ShipCannonBlock.item(t, 1).getMaxStackSize()) : 1;
                // The reserve is lowered before the items are given, and give drops whatever does
                // not fit, so a full inventory loses nothing.
                stock[t - 1] -= n;
                be.changed();
                give(player, ShipCannonBlock.item(t, n));
                msg(player, "§6" + n + (n > 1 ? " canons T" : " canon T") + t + " repris §7(réserve : " + stock[t - 1] + ")");
            }
            case "mount", "mountall" -> {
                // Mounting and unmounting edit the moored blocks, so the ship must be in block
                // form (no ship UUID), and mounting also needs the slots unlocked through the
                // "cannons" action.
                if (be.ship != null) { msg(player, sea); return; }
                if (plan.cannons().isEmpty()) { msg(player, "§7Ce bateau n'a pas d'emplacement de canon"); return; }
                if (!be.cannons) { msg(player, "§cDébloque d'abord les emplacements de canon (onglet Canons)"); return; }
                if (stock[t - 1] <= 0) { msg(player, "§7Aucun canon T" + t + " en réserve §8— range-en un d'abord"); return; }
                Direction f = be.frame(plan).facing();
                int n = 0;
                // Slots are filled in cannonSlots order, and slots that slotFree rejects are
                // skipped. A single mount stops after its first success; mountall stops when the
                // reserve runs out.
                for (BlockPos lp : ShipDockBlockEntity.cannonSlots(plan)) {
                    if (stock[t - 1] <= 0 || n > 0 && !all) break;
                    BlockPos wp = be.slotWorld(plan, lp);
                    if (!ShipDockBlockEntity.slotFree(sl.getBlockState(wp))) continue;
                    BlockState base = plan.cannons().get(lp);
                    // A plan slot whose state lacks TIER falls back to the default cannon state,
                    // so TIER can always be set. The result is rotated by the dock facing's
                    // rotation, like every other plan state placed in the world.
                    if (!base.hasProperty(ShipCannonBlock.TIER))
                        base = ((Block) FoxBlocks.SHIP_CANNON.get()).defaultBlockState();
                    BlockState want = base.setValue(ShipCannonBlock.TIER, t).rotate(ShipPlans.rotation(f));
                    // Le stock ne baisse que si la pose a réussi.
                    if (!sl.setBlock(wp, want, 3)) continue;
                    stock[t - 1]--;
                    n++;
                    sl.playSound(null, wp, want.getSoundType().getPlaceSound(), net.minecraft.sounds.SoundSource.BLOCKS, 0.9f, 0.9f);
                }
                // n stays 0 when every slot is taken or every setBlock failed; the reserve is then
                // unchanged and the dock is not marked changed.
                if (n == 0) { msg(player, "§cPlus d'emplacement libre sur le navire (" + plan.cannons().size() + " au plus)"); return; }
                be.changed();
                // cannonsMounted gives one count per tier, summed here into the total on board.
                int[] on = be.cannonsMounted();
                msg(player, "§6" + n + (n > 1 ? " canons T" + t + " montés" : " canon T" + t + " monté")
                        + " sur le navire §7(à bord : " + (on[0] + on[1] + on[2]) + " / " + plan.cannons().size()
                        + " · réserve T" + t + " : " + stock[t - 1] + ")");
            }
            case "unmount", "unmountall" -> {
                if (be.ship != null) { msg(player, sea); return; }
                // Slots are walked in reverse cannonSlots order, so a single unmount takes the
                // last slot holding the requested tier. unmountAt credits the reserve itself and
                // skips cannons of other tiers.
                java.util.List<BlockPos> slots = new java.util.ArrayList<>(ShipDockBlockEntity.cannonSlots(plan));
                Collections.reverse(slots);
                int n = 0;
                for (BlockPos lp : slots) {
                    if (n > 0 && !all) break;
                    BlockPos wp = be.slotWorld(plan, lp);
                    if (ShipCannonBlock.tierOf(sl.getBlockState(wp)) == t && unmountAt(sl, be, plan, wp) > 0) n++;
                }
                if (n == 0) { msg(player, "§7Aucun canon T" + t + " monté sur le navire"); return; }
                be.changed();
                msg(player, "§6" + n + (n > 1 ? " canons T" + t + " démontés" : " canon T" + t + " démonté")
                        + " §7— dans la réserve (T" + t + " : " + stock[t - 1] + ")");
            }
            default -> { }
        }
    }

    /**
     * Passe les blocs du poste de {@code plan} à {@code next}. Avec {@code check}, ne touche à rien et
     * renvoie la première place qui gêne ({@code null} si libre). Sinon retire les anciens blocs qui
     * ne servent plus, pose les nouveaux de bas en haut et assèche l'intérieur ; le contenu des
     * conteneurs remplacés revient au joueur.
     */
    static BlockPos upgradeBlocks(ServerLevel sl, ShipDockBlockEntity be, ShipPlans.Plan plan, ShipPlans.Plan next,
                                  ServerPlayer player, boolean check) {
        // Each plan is laid out through its own frame, so the old and new ship may sit at
        // different world positions. Every map here is keyed by world position and holds states
        // already rotated into the world. act runs check mode first and only then consumes parts
        // and runs apply mode.
        DockFrames.Frame of = be.frame(plan);
        DockFrames.Frame nf = be.frame(next);
        Rotation orot = ShipPlans.rotation(of.facing());
        Rotation nrot = ShipPlans.rotation(nf.facing());
        Map<BlockPos, BlockState> old = new HashMap<>();
        for (Map.Entry<BlockPos, BlockState> en : plan.blocks().entrySet())
            old.put(ShipPlans.toWorld(of.dock(), of.facing(), en.getKey()), en.getValue().rotate(orot));
        // Old cannon slot positions let the check ignore cannons that the upgrade will replace.
        Set<BlockPos> oldSlots = new HashSet<>();
        for (BlockPos lp : plan.cannons().keySet()) oldSlots.add(ShipPlans.toWorld(of.dock(), of.facing(), lp));
        // Insertion order keeps the next plan's order, so the check reports the first blocking
        // position in plan order.
        Map<BlockPos, BlockState> want = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> en : next.blocks().entrySet())
            want.put(ShipPlans.toWorld(nf.dock(), nf.facing(), en.getKey()), en.getValue().rotate(nrot));
        if (check) {
            for (Map.Entry<BlockPos, BlockState> en : want.entrySet()) {
                BlockPos wp = en.getKey();
                BlockState cur = sl.getBlockState(wp);
                // A position passes when it is replaceable, already holds the wanted block type,
                // holds the old level's block type, or is an old cannon slot with a cannon in it.
                if (cur.canBeReplaced() || cur.is(en.getValue().getBlock())) continue;
                // Les blocs de l'ancien niveau et ses canons seront remplacés : ils ne gênent pas.
                BlockState o = old.get(wp);
                if (o != null && cur.is(o.getBlock()) || oldSlots.contains(wp) && ShipCannonBlock.tierOf(cur) > 0) continue;
                return wp;
            }
            return null;
        }
        int water = of.dock().getY() - 3;
        // Old blocks are touched only while they still match the old plan's block type, so blocks
        // a player set over them stay. Positions the new plan reuses with the same type are kept
        // as they are. Containers are emptied into the player's inventory first. Positions the new
        // plan does not use become water at or below the line and air above; positions it uses
        // with another type are left for the placement loop.
        for (Map.Entry<BlockPos, BlockState> en : old.entrySet()) {
            BlockPos wp = en.getKey();
            BlockState cur = sl.getBlockState(wp);
            if (!cur.is(en.getValue().getBlock())) continue;
            BlockState w = want.get(wp);
            if (w != null && cur.is(w.getBlock())) continue;
            if (sl.getBlockEntity(wp) instanceof Container c)
                for (int i = 0; i < c.getContainerSize(); i++) give(player, c.removeItemNoUpdate(i));
            // Flag 18 sends the change to clients while skipping neighbour shape updates.
            if (w == null)
                sl.setBlock(wp, wp.getY() <= water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18);
        }
        List<Map.Entry<BlockPos, BlockState>> order = new ArrayList<>(want.entrySet());
        // Ascending Y places lower blocks before the blocks that rest on them; for example, Y 60
        // goes before Y 61.
        order.sort(Comparator.comparingInt((Map.Entry<BlockPos, BlockState> e) -> e.getKey().getY()));
        for (Map.Entry<BlockPos, BlockState> en : order) {
            BlockPos wp = en.getKey();
            if (sl.getBlockState(wp).is(en.getValue().getBlock())) continue;
            // A container about to be overwritten is emptied to the player first, so its items
            // survive the block change.
            if (sl.getBlockEntity(wp) instanceof Container c)
                for (int i = 0; i < c.getContainerSize(); i++) give(player, c.removeItemNoUpdate(i));
            sl.setBlock(wp, en.getValue(), 18);
            if (sl.random.nextFloat() < 0.25f)
                sl.sendParticles(ParticleTypes.CLOUD, wp.getX() + 0.5, wp.getY() + 0.6, wp.getZ() + 0.5, 1, 0.2, 0.1, 0.2, 0.01);
        }
        // ShipDry.interior works on positions relative to the pivot, so keys are shifted by minus
        // the pivot here and shifted back before toWorld.
        Map<BlockPos, BlockState> local = new LinkedHashMap<>();
        for (Map.Entry<BlockPos, BlockState> en : next.blocks().entrySet())
            local.put(en.getKey().subtract(next.pivot()), en.getValue());
        for (BlockPos o : ShipDry.interior(local)) {
            BlockPos wp = ShipPlans.toWorld(nf.dock(), nf.facing(), o.offset(next.pivot()));
            BlockState s = sl.getBlockState(wp);
            // Only water, seagrass and kelp inside the hull are cleared; any other block there is
            // kept.
            if (!s.is(Blocks.WATER) && !s.is(Blocks.SEAGRASS) && !s.is(Blocks.TALL_SEAGRASS) && !s.is(Blocks.KELP)
                    && !s.is(Blocks.KELP_PLANT)) continue;
            sl.setBlock(wp, Blocks.AIR.defaultBlockState(), 18);
        }
        BlockPos mid = ShipPlans.toWorld(nf.dock(), nf.facing(), next.pivot());
        sl.playSound(null, mid, SoundEvents.ANVIL_USE, SoundSource.BLOCKS, 0.7f, 0.8f);
        sl.playSound(null, mid, SoundEvents.WOOD_PLACE, SoundSource.BLOCKS, 1.0f, 0.9f);
        // Apply mode always returns null; only check mode reports a position.
        return null;
    }

    /** {@code plan} suivi des plans dont la chaîne « next » mène à lui (ses niveaux précédents). */
    static List<ShipPlans.Plan> levelsUpTo(ShipPlans.Plan plan) {
        // The requested plan always comes first. Other plans follow in registry order when their
        // next chain reaches it within 10 steps. Example: with a_1 → a_2 → a_3, levelsUpTo(a_3)
        // holds a_3, then a_1 and a_2. The guard also ends chains that loop back on themselves.
        List<ShipPlans.Plan> out = new ArrayList<>();
        out.add(plan);
        for (ShipPlans.Plan p : List.copyOf(ShipPlans.ALL.values())) {
            if (p == plan) continue;
            // 10 pas au plus le long de la chaîne.
            String n = p.next();
            for (int guard = 0; n != null && guard < 10; guard++) {
                if (n.equals(plan.id())) { out.add(p); break; }
                ShipPlans.Plan q = ShipPlans.ALL.get(n);
                n = q == null ? null : q.next();
            }
        }
        return out;
    }

    /** Actions du panneau du poste, à 10 blocs au plus et pour le propriétaire seulement. */
    static void act(ServerPlayer player, BlockPos pos, String a, String kind, String id) {
        // Guards run in order: the block entity must be a dock, the player must be within 10
        // blocks of its center (squared 100), the dock must hold a plan, and an owned dock answers
        // only its owner. An unowned dock answers anyone.
        Level level = player.level();
        level.getBlockState(pos);
        if (!(level.getBlockEntity(pos) instanceof ShipDockBlockEntity be)) return;
        if (player.distanceToSqr(Vec3.atCenterOf(pos)) > 100.0) return;
        if (be.plan == null) { msg(player, "§7Pose un plan de bateau dans ce poste (clic droit avec le plan)"); return; }
        if (be.owner != null && !be.owner.equals(player.getUUID())) {
            msg(player, "§cCe poste appartient à " + be.ownerName);
            return;
        }
        // Plan, frame, facing and dock origin are resolved once for every action. e is the ship
        // entity when the stored UUID is loaded in this level, and null otherwise.
        ShipPlans.Plan plan = ShipPlans.get(be.plan);
        DockFrames.Frame fr = be.frame(plan);
        Direction f = fr.facing();
        BlockPos at = fr.dock();
        ServerLevel sl = (ServerLevel) level;
        Entity e = be.ship == null ? null : sl.getEntity(be.ship);
        switch (a) {
            case "design" -> {
                // A design pick needs a known design that the player owns. kind chooses which of
                // sail, flag or bow changes; an unrecognised kind changes nothing but still saves
                // and reports. A ship loaded in this level takes the new designs at once.
                ShipDesigns.Design d = ShipDesigns.get(kind, id);
                if (d == null || !ShipDesigns.owns(player, d)) { msg(player, "§cMotif verrouillé"); return; }
                if ("sail".equals(kind)) be.sail = id;
                if ("flag".equals(kind)) be.flag = id;
                if ("bow".equals(kind)) be.bow = id;
                be.changed();
                if (e instanceof ShipEntity ship) {
                    ship.setSail(be.sail);
                    ship.setFlag(be.flag);
                    ship.setBow(be.bow);
                }
                msg(player, "§6Motif choisi : §f" + d.name());
                StoryServer.event(player, "navire_motif");
            }
            case "upgrade" -> {
                // An upgrade needs the ship in block form and a next level. Then every block of
                // the current level must stand in place, by type only, before parts, space and
                // consumption are checked, in that order, so a refused upgrade costs nothing.
                if (be.ship != null || plan == null || plan.next() == null) return;
                for (Map.Entry<BlockPos, BlockState> en : plan.blocks().entrySet()) {
                    if (!level.getBlockState(ShipPlans.toWorld(at, f, en.getKey())).is(en.getValue().getBlock())) {
                        msg(player, "§cTermine d'abord le niveau " + plan.level() + " avant d'améliorer");
                        return;
                    }
                }
                ShipPlans.Plan next = ShipPlans.get(plan.next());
                if (next == null) return;
                // Creative players skip the parts requirement and the consumption below.
                List<ShipUpgrades.Part> miss = player.isCreative() ? List.of() : ShipUpgrades.missing(player, next.id());
                if (!miss.isEmpty()) { player.displayClientMessage(ShipUpgrades.missingMessage(miss), true); return; }
                BlockPos busy = upgradeBlocks(sl, be, plan, next, player, true);
                if (busy != null) {
                    msg(player, "§cLa place du niveau " + next.level() + " est prise (" + busy.getX() + " "
                            + busy.getY() + " " + busy.getZ() + ") §7— dégage-la d'abord");
                    return;
                }
                if (!player.isCreative()) ShipUpgrades.consume(player, next.id());
                // Les canons des emplacements absents du niveau suivant reviennent à la réserve.
                List<BlockPos> oldSlots = new ArrayList<>();
                // Slots are compared as world positions, so a cannon whose slot stays at the same
                // place in the next level remains mounted. The others return to the reserve before
                // the blocks change, with the old plan's frame deciding the water line.
                for (BlockPos lp : plan.cannons().keySet()) oldSlots.add(be.slotWorld(plan, lp));
                Set<BlockPos> keep = new HashSet<>();
                for (BlockPos lp : next.cannons().keySet()) keep.add(be.slotWorld(next, lp));
                int back = 0;
                for (BlockPos wp : oldSlots)
                    if (!keep.contains(wp) && unmountAt(sl, be, plan, wp) > 0) back++;
                // The apply pass runs only after the check returned null and the parts were
                // consumed; the plan id switches after the blocks.
                upgradeBlocks(sl, be, plan, next, player, false);
                be.plan = next.id();
                be.changed();
                msg(player, "§6Amélioration : " + next.name() + " niveau " + next.level() + " (tier "
                        + next.tier() + ") §7— pièces montées, le navire est prêt"
                        + (back > 0 ? " · " + back + (back > 1 ? " canons rangés" : " canon rangé") + " dans la réserve" : ""));
            }
            case "cannon" -> {
                int t;
                // The button id carries the tier; a non-numeric id ends the action without a
                // message.
                try { t = Integer.parseInt(id); } catch (NumberFormatException ex) { return; }
                cannonAct(player, be, plan, kind, t);
            }
            case "cannons" -> {
                // Unlocking is one-way and possible only for plans with cannon slots; repeating it
                // does nothing.
                if (plan == null || plan.cannons().isEmpty() || be.cannons) return;
                be.cannons = true;
                be.changed();
                msg(player, "§6Emplacements de canon débloqués (" + plan.cannons().size()
                        + ") §7— pose tes canons sur les cases en transparence");
            }
            case "build" -> {
                // Building needs the owner or a creative player and no launched ship. Cannon slots
                // are included in the build only once they are unlocked.
                boolean captain = be.owner != null && be.owner.equals(player.getUUID());
                if (!player.isCreative() && !captain || be.ship != null || plan == null) return;
                ShipBuilds.start(sl, at, f, plan, plan.withCannons(be.cannons));
                msg(player, "§6Le " + plan.name().toLowerCase() + " se construit…");
            }
            case "forget" -> {
                if (be.ship == null) return;
                // While a recall is running, forget and moor only report its status.
                if (be.recalling()) { ShipRecall.status(player, be); return; }
                // When the ship is loaded, it is recalled to the dock after confirmation instead
                // of being forgotten. A gliding ship is ignored, a sinking one is left to return
                // by itself, and one farther than 64 blocks (squared 4096) gets pointed to the
                // recall button.
                if (e instanceof ShipEntity s0 && s0.getUUID().equals(be.ship)) {
                    // Navire présent : on le rappelle au poste au lieu de l'oublier.
                    if (s0.gliding() || plan == null) return;
                    if (s0.damage().sinking()) {
                        msg(player, "§eTon navire coule §7— il reviendra tout seul à son poste");
                        return;
                    }
                    if (s0.distanceToSqr(Vec3.atCenterOf(pos)) > 4096.0) {
                        msg(player, "§eTon navire est loin en mer (" + (int) s0.getX() + ", " + (int) s0.getZ()
                                + ") §7— « Faire revenir le navire » : il rentre tout seul");
                        return;
                    }
                    if (!confirmed(player, be, "forget",
                            "§eClique encore pour rappeler ton navire au poste §7(les joueurs à bord reviennent avec lui)")) return;
                    // placeMoored checks the dock area first and changes nothing if it is blocked.
                    // The confirmation is already used by then, so a retry needs two clicks again.
                    BlockPos busy = placeMoored(sl, at, f, be, plan, s0);
                    if (busy != null) {
                        msg(player, "§cLa place au poste est occupée (" + busy.getX() + " " + busy.getY()
                                + " " + busy.getZ() + ") §7— dégage-la pour rappeler le navire");
                    } else {
                        msg(player, "§6Navire rappelé §7— il t'attend amarré au poste");
                    }
                    return;
                }
                // With no loaded entity for the stored UUID, the ship can only be forgotten: the
                // dock drops the UUID and its on-board cannon counts, and no blocks are restored.
                if (!confirmed(player, be, "forget",
                        "§cTon navire est hors de portée §7— clique encore pour l'OUBLIER (il faudra le reconstruire)")) return;
                be.ship = null;
                Arrays.fill(be.cannonsAboard, 0);
                be.changed();
                msg(player, "§7Navire oublié : le poste est libre pour un nouveau navire");
            }
            case "moor" -> {
                if (be.ship == null || plan == null) return;
                if (be.recalling()) { ShipRecall.status(player, be); return; }
                // Within 20 blocks (squared 400) the ship glides into place; farther away, or when
                // it is not loaded here, a recall is requested instead.
                if (e instanceof ShipEntity ship && ship.distanceToSqr(Vec3.atCenterOf(pos)) <= 400.0)
                    moor(sl, at, f, be, plan, ship, player);
                else
                    ShipRecall.request(player, be);
            }
            case "takeplan" -> {
                if (be.ship != null) { msg(player, "§cTon navire est à l'eau : amarre-le d'abord"); return; }
                // Three or more matching blocks across this plan and its lower levels count as a
                // built ship, and the plan then stays stored.
                if (builtBlocks(sl, be, plan) >= 3) {
                    msg(player, "§eTon navire est amarré ici §7— son plan reste rangé dans le poste");
                    return;
                }
                // A bought dock keeps its owner after the plan is taken back; any other dock
                // becomes free.
                if (!confirmed(player, be, "takeplan", be.bought
                        ? "§eClique encore pour reprendre le plan §7— le ponton reste à toi"
                        : "§eClique encore pour reprendre le plan §7— le poste sera libéré")) return;
                if (plan != null)
                    for (BlockPos lp : plan.cannons().keySet()) unmountAt(sl, be, plan, be.slotWorld(plan, lp));
                List<ItemStack> guns = be.drainCannons();
                // The plan item is built from the id before the id is cleared.
                ItemStack back = ShipPlans.planItem(be.plan);
                be.plan = null;
                if (!be.bought) {
                    be.owner = null;
                    be.ownerName = "";
                }
                be.changed();
                // An empty plan item is not given.
                if (!back.isEmpty() && !player.getInventory().add(back)) player.drop(back, false);
                int n = 0;
                for (ItemStack g : guns) {
                    n += g.getCount();
                    give(player, g);
                }
                msg(player, (be.bought ? "§7Plan repris : ton ponton t'attend pour un autre bateau"
                        : "§7Plan repris : le poste est libre")
                        + (n > 0 ? " §6— " + n + (n > 1 ? " canons rendus" : " canon rendu") : ""));
            }
            case "launch" -> {
                if (be.ship != null || plan == null) return;
                // Missing blocks are counted per block type in first-seen order, and ok counts
                // matches by type only.
                Map<Block, Integer> missing = new LinkedHashMap<>();
                int ok = 0;
                for (Map.Entry<BlockPos, BlockState> en : plan.blocks().entrySet()) {
                    BlockState w = level.getBlockState(ShipPlans.toWorld(at, f, en.getKey()));
                    if (w.is(en.getValue().getBlock())) { ok++; continue; }
                    missing.merge(en.getValue().getBlock(), 1, Integer::sum);
                }
                // With the slots still locked, a cannon standing in any slot stops the launch,
                // because launch takes slot cannons only when slots are unlocked.
                if (!be.cannons) {
                    for (BlockPos cp : plan.cannons().keySet()) {
                        if (level.getBlockState(ShipPlans.toWorld(at, f, cp)).is(FoxBlocks.SHIP_CANNON.get())) {
                            msg(player, "§cLes emplacements de canon ne sont pas débloqués §7— retire le canon ou débloque-les (bouton Canons)");
                            return;
                        }
                    }
                }
                if (!missing.isEmpty()) {
                    // Les 4 premiers blocs manquants.
                    MutableComponent c = Component.literal("§6" + plan.name() + " : §f" + ok + "/"
                            + plan.blocks().size() + " §7— manque ");
                    // n++ > 0 adds a separator before every entry but the first, and the loop
                    // stops after four block types, so five missing types show only the first
                    // four.
                    int n = 0;
                    for (Map.Entry<Block, Integer> m : missing.entrySet()) {
                        if (n++ > 0) c.append(Component.literal("§7, "));
                        c.append(Component.literal("§f" + m.getValue() + "× ")).append(m.getKey().getName());
                        if (n >= 4) break;
                    }
                    player.displayClientMessage(c, true);
                    return;
                }
                // launch runs only once every plan block is in place.
                launch(sl, at, f, be, plan, player);
            }
            default -> { }
        }
    }

    public static void remember(Player p, Level level, BlockPos pos) {
        CompoundTag tag = p.getPersistentData();
        // Tag type 8 is the NBT string type. getList returns a new empty list when the key is
        // missing, which is why the list is put back after the add. Keys look like dimension|x|y|z
        // and are never stored twice.
        ListTag list = tag.getList(POSTS_KEY, 8);
        String key = level.dimension().location() + "|" + pos.getX() + "|" + pos.getY() + "|" + pos.getZ();
        for (int i = 0; i < list.size(); i++)
            if (list.getString(i).equals(key)) return;
        list.add(StringTag.valueOf(key));
        tag.put(POSTS_KEY, list);
    }

    public static int resetOwner(ServerPlayer p) {
        // The list is read before the key is removed, so the player's remembered docks are handled
        // once and then forgotten.
        ListTag list = p.getPersistentData().getList(POSTS_KEY, 8);
        p.getPersistentData().remove(POSTS_KEY);
        return resetOwnerPosts(p.server, p.getUUID(), list);
    }

    public static int resetOwner(MinecraftServer server, UUID id, CompoundTag persistentData) {
        // Form for callers that hold only the stored persistent data. Null data still resets the
        // docks found loaded or in the registry.
        return resetOwnerPosts(server, id, persistentData == null ? new ListTag() : persistentData.getList(POSTS_KEY, 8));
    }

    static ServerLevel levelOf(MinecraftServer server, String dim) {
        // An unparseable string or an unknown dimension gives null, and callers skip that entry.
        ResourceLocation rl = ResourceLocation.tryParse(dim);
        return rl == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, rl));
    }

    /** Vide tous les postes de ce joueur (mémorisés, chargés ou gardés au registre) et retire ses navires. */
    private static int resetOwnerPosts(MinecraftServer server, UUID id, ListTag list) {
        // Docks come from three sources into one set, so each is reset once: the player's
        // remembered keys, every loaded dock, and the docks the registry lists for this owner.
        // getChunk loads the chunk so the block entity can be read.
        Set<ShipDockBlockEntity> docks = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            // « dimension|x|y|z »
            String[] k = list.getString(i).split("\\|");
            // Keys that do not split into exactly four parts are ignored.
            if (k.length != 4) continue;
            ServerLevel lv = levelOf(server, k[0]);
            if (lv == null) continue;
            BlockPos pos = new BlockPos(Integer.parseInt(k[1]), Integer.parseInt(k[2]), Integer.parseInt(k[3]));
            lv.getChunk(pos);
            if (lv.getBlockEntity(pos) instanceof ShipDockBlockEntity be) docks.add(be);
        }
        for (ShipDockBlockEntity be : List.copyOf(ShipDockBlockEntity.LOADED))
            if (!be.isRemoved() && id.equals(be.owner)) docks.add(be);
        for (DockRegistry.Owned d : DockRegistry.docksOf(server, id)) {
            ServerLevel lv = levelOf(server, d.dim());
            if (lv == null) continue;
            lv.getChunk(d.pos());
            if (lv.getBlockEntity(d.pos()) instanceof ShipDockBlockEntity be) docks.add(be);
        }
        // Kept registry entries are dropped before the reset, and each dock's owner is checked
        // again, so a dock now owned by someone else is left alone.
        DockRegistry.forgetKept(server, id);
        int n = 0;
        for (ShipDockBlockEntity be : docks)
            if (id.equals(be.owner) && resetDock(be)) n++;
        ShipRecall.forgetOwner(server, id);
        // Every ShipEntity with this owner in any level is removed, including ships that no
        // gathered dock points to; music stops and passengers are ejected first.
        for (ServerLevel lv : server.getAllLevels()) {
            for (ShipEntity s : lv.getEntities(EntityTypeTest.forClass(ShipEntity.class), s1 -> id.equals(s1.owner))) {
                ShipMusic.stopAll(s);
                s.ejectPassengers();
                s.discard();
            }
        }
        return n;
    }

    /** Remet le poste à neuf : navire retiré, blocs amarrés effacés, réserve et motifs remis à zéro. */
    public static boolean resetDock(ShipDockBlockEntity be) {
        // Returns false on the client or for a removed block entity. A loaded ship entity is
        // removed; a ship not loaded in this level is not touched here.
        if (!(be.getLevel() instanceof ServerLevel lv) || be.isRemoved()) return false;
        if (be.ship != null && lv.getEntity(be.ship) instanceof ShipEntity s) {
            ShipMusic.stopAll(s);
            s.ejectPassengers();
            s.discard();
        }
        ShipPlans.Plan plan = be.plan == null ? null : ShipPlans.get(be.plan);
        if (plan != null) {
            // Each level up to the current plan is cleared through its own frame, and any running
            // build at that frame's dock is cancelled, so lower levels laid out at other positions
            // are removed too.
            for (ShipPlans.Plan p : levelsUpTo(plan)) {
                DockFrames.Frame fr = be.frame(p);
                ShipBuilds.cancel(lv, fr.dock());
                clearMoored(lv, fr.dock(), fr.facing(), p);
            }
        }
        be.plan = null;
        be.owner = null;
        be.ownerName = "";
        be.ship = null;
        be.bought = false;
        // A running recall is forgotten in ShipRecall before recallEnd is reset; ShipRecall finds
        // it by the dock position.
        if (be.recallEnd > 0L) ShipRecall.forget(lv, be.getBlockPos());
        be.recallEnd = 0L;
        be.recallStuck = false;
        // Designs go back to "classique". Cannon unlock, hull marks, reserve and on-board counts
        // are all cleared.
        be.sail = "classique";
        be.flag = "classique";
        be.bow = "classique";
        be.cannons = false;
        be.hullMarks.clear();
        be.marksEdited = false;
        Arrays.fill(be.cannonStock, 0);
        Arrays.fill(be.cannonsAboard, 0);
        be.changed();
        return true;
    }

    /** Taille de poste demandée par un plan : 1 pêche, 2 sloop, 3 le reste. */
    public static int sizeOf(String planId) {
        // Matching is by prefix, so peche_2 gives 1 and sloop_t1 gives 2. A null or other id asks
        // for the largest size, 3.
        if (planId == null) return 3;
        if (planId.startsWith("peche")) return 1;
        if (planId.startsWith("sloop")) return 2;
        return 3;
    }

    /**
     * Attribue au joueur un poste libre à 300 blocs au plus de {@code near} (le plus petit qui
     * convient, puis ceux à ancres, puis le plus proche) et y lance la construction du plan.
     * Renvoie la position du poste, ou {@code null}.
     */
    public static BlockPos assignStarter(ServerPlayer p, String planId, Vec3 near) {
        ShipPlans.Plan plan = ShipPlans.get(planId);
        if (plan == null) return null;
        ServerLevel lv = p.serverLevel();
        int need = sizeOf(planId);
        List<ShipDockBlockEntity> free = new ArrayList<>();
        // Candidates are the docks the registry finds within 300 blocks plus every loaded dock in
        // this level; the linked set drops duplicates. A dock qualifies when it has no owner, plan
        // or ship, is large enough, and its block center lies within 300 blocks (squared 90000) of
        // near.
        Set<ShipDockBlockEntity> all = new LinkedHashSet<>(DockRegistry.around(lv, near.x, near.z, 300.0));
        for (ShipDockBlockEntity be : List.copyOf(ShipDockBlockEntity.LOADED))
            if (be.getLevel() == lv) all.add(be);
        for (ShipDockBlockEntity be : all) {
            if (!be.isRemoved() && be.owner == null && be.plan == null && be.ship == null && be.maxSize() >= need
                    && be.getBlockPos().distToCenterSqr(near) < 90000.0) free.add(be);
        }
        // Sort order: smallest adequate size first, then docks with anchors ahead of those without
        // (0 sorts before 1), then nearest. Example: of two size-2 docks, one with anchors 200
        // blocks away and one without at 20 blocks, the anchored one is tried first.
        free.sort(Comparator.comparingInt((ShipDockBlockEntity b) -> b.maxSize())
                .thenComparingInt(b -> b.anchors().isEmpty() ? 1 : 0)
                .thenComparingDouble(b -> b.getBlockPos().distToCenterSqr(near)));
        for (ShipDockBlockEntity be : free) {
            DockFrames.Frame fr = be.frame(plan);
            boolean ok = true;
            // A dock fits only if every plan position is air, water or replaceable. The first dock
            // that fits is claimed, remembered for the player, and starts building without
            // cannons.
            for (BlockPos lp : plan.blocks().keySet()) {
                BlockState cur = lv.getBlockState(ShipPlans.toWorld(fr.dock(), fr.facing(), lp));
                if (!cur.isAir() && !cur.is(Blocks.WATER) && !cur.canBeReplaced()) { ok = false; break; }
            }
            if (ok) {
                be.owner = p.getUUID();
                be.ownerName = p.getName().getString();
                be.plan = plan.id();
                be.changed();
                remember(p, lv, be.getBlockPos());
                ShipBuilds.start(lv, fr.dock(), fr.facing(), plan, plan.withCannons(false));
                return be.getBlockPos();
            }
            // Each skipped dock is logged to standard output and also shown to players with
            // permission level 2.
            System.out.println("[DorneTorMod/Capitaine] poste sauté : " + DockSizes.describe(be));
            if (p.hasPermissions(2))
                p.sendSystemMessage(Component.literal("§7[admin] poste sauté : " + DockSizes.describe(be)));
        }
        return null;
    }

    /** Efface le navire amarré au poste (conteneurs vidés) : eau sous la ligne, air au-dessus. */
    private static void clearMoored(ServerLevel level, BlockPos dock, Direction f, ShipPlans.Plan plan) {
        // Only positions still holding the plan's block type are cleared, so foreign blocks stay,
        // and container contents are deleted rather than returned. Interior positions that are air
        // join the list, so the dried hull is refilled.
        int water = dock.getY() - 3;
        Map<BlockPos, BlockState> local = new LinkedHashMap<>();
        List<BlockPos> world = new ArrayList<>();
        Map<BlockPos, BlockState> all = plan.withCannons(true);
        for (Map.Entry<BlockPos, BlockState> en : all.entrySet()) {
            BlockPos wp = ShipPlans.toWorld(dock, f, en.getKey());
            if (!level.getBlockState(wp).is(en.getValue().getBlock())) continue;
            if (level.getBlockEntity(wp) instanceof Container c) c.clearContent();
            local.put(en.getKey().subtract(plan.pivot()), en.getValue());
            world.add(wp);
        }
        for (BlockPos o : ShipDry.interior(local)) {
            BlockPos wp = ShipPlans.toWorld(dock, f, o.offset(plan.pivot()));
            if (level.getBlockState(wp).isAir()) world.add(wp);
        }
        // Positions are cleared highest first: water at or below the line, air above it.
        world.sort(Comparator.comparingInt((BlockPos q) -> q.getY()).reversed());
        for (BlockPos wp : world)
            level.setBlock(wp, wp.getY() <= water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18);
    }

    /** Transforme les blocs amarrés (canons montés compris si débloqués) en entité navire. */
    private static void launch(ServerLevel level, BlockPos dock, Direction f, ShipDockBlockEntity be,
                               ShipPlans.Plan plan, ServerPlayer player) {
        // inv turns world states back to the plan's base orientation for the entity's structure.
        // cannonsAboard is reset, then recounted from the cannons standing in slots, but only when
        // slots are unlocked.
        Rotation inv = ShipPlans.inverse(ShipPlans.rotation(f));
        Map<BlockPos, BlockState> local = new LinkedHashMap<>();
        Map<BlockPos, SimpleContainer> storages = new LinkedHashMap<>();
        List<BlockPos> world = new ArrayList<>();
        List<BlockPos> parts = new ArrayList<>(plan.blocks().keySet());
        Arrays.fill(be.cannonsAboard, 0);
        if (be.cannons) {
            for (BlockPos cp : plan.cannons().keySet()) {
                int ct = ShipCannonBlock.tierOf(level.getBlockState(ShipPlans.toWorld(dock, f, cp)));
                if (ct > 0) {
                    parts.add(cp);
                    be.cannonsAboard[ct - 1]++;
                }
            }
        }
        for (BlockPos lp : parts) {
            BlockPos wp = ShipPlans.toWorld(dock, f, lp);
            BlockState ws = level.getBlockState(wp);
            BlockPos o = lp.subtract(plan.pivot());
            // Voiles et proue gardent l'orientation du plan.
            boolean planFacing = ws.getBlock() instanceof ShipSailBlock || ws.is(FoxBlocks.SHIP_BOW.get());
            // Sails and the bow take the plan's own state rather than the world state; every other
            // block keeps its world state, rotated back.
            local.put(o, planFacing ? plan.withCannons(true).get(lp) : ws.rotate(inv));
            if (level.getBlockEntity(wp) instanceof Container c) {
                // Barrels get 9 slots and other containers 27. Items are moved out of the world
                // container slot by slot, up to the smaller of the two sizes, before the block is
                // cleared.
                SimpleContainer sc = new SimpleContainer(ShipBarrelBlock.is(ws) ? 9 : 27);
                for (int i = 0; i < Math.min(sc.getContainerSize(), c.getContainerSize()); i++)
                    sc.setItem(i, c.removeItemNoUpdate(i));
                storages.put(o, sc);
            }
            world.add(wp);
        }
        // Same clearing as in clearMoored: interior air joins the list, so the hole refills with
        // water below the line.
        int water = dock.getY() - 3;
        for (BlockPos o : ShipDry.interior(local)) {
            BlockPos wp = ShipPlans.toWorld(dock, f, o.offset(plan.pivot()));
            if (level.getBlockState(wp).isAir()) world.add(wp);
        }
        world.sort(Comparator.comparingInt((BlockPos p) -> p.getY()).reversed());
        for (BlockPos wp : world)
            level.setBlock(wp, wp.getY() <= water ? Blocks.WATER.defaultBlockState() : Blocks.AIR.defaultBlockState(), 18);
        // The entity is fully configured before addFreshEntity. Hull marks are stored relative to
        // the pivot, like the structure. The ship is placed at the pivot's block center, turned to
        // the dock's yaw, and the dock keeps its new UUID.
        ShipEntity ship = new ShipEntity(FoxEntities.SHIP.get(), level);
        ship.setStructure(local);
        ship.storages.putAll(storages);
        for (BlockPos m : be.marks()) ship.hullMarks.add(m.subtract(plan.pivot()));
        ship.planId = plan.id();
        ship.owner = be.owner;
        ship.dock = be.getBlockPos();
        ship.setSail(be.sail);
        ship.setFlag(be.flag);
        ship.setBow(be.bow);
        BlockPos pv = ShipPlans.toWorld(dock, f, plan.pivot());
        ship.moveTo(pv.getX() + 0.5, pv.getY(), pv.getZ() + 0.5, f.toYRot(), 0.0f);
        level.addFreshEntity(ship);
        ShipMusic.startAll(ship);
        be.ship = ship.getUUID();
        be.changed();
        msg(player, "§6Mise à l'eau ! §7Clic droit sur la barre pour naviguer");
        StoryServer.event(player, "navire_lance");
        Succes.flag(player, "navire");
    }

    /** Amarrage : le navire (à 3 blocs au plus de sa place) glisse jusqu'au poste puis redevient des blocs. */
    private static void moor(ServerLevel level, BlockPos dock, Direction f, ShipDockBlockEntity be, ShipPlans.Plan plan,
                             ShipEntity ship, ServerPlayer player) {
        if (ship.gliding()) return;
        // The ship must be within 3 blocks of its footprint, with 3.01 absorbing rounding. The
        // blocking check runs before the glide, so an obstruction is reported at once.
        double gap = gapTo(dock, f, plan, ship);
        if (gap > 3.01) {
            msg(player, "§eApproche ton navire de sa place au poste §7: il en est à " + (int) Math.ceil(gap)
                    + " blocs (3 au plus)");
            return;
        }
        BlockPos busy = firstBusy(level, dock, f, ship);
        if (busy != null) {
            msg(player, "§cLa place au poste est occupée (" + busy.getX() + " " + busy.getY() + " " + busy.getZ() + ")");
            return;
        }
        BlockPos pv = ShipPlans.toWorld(dock, f, plan.pivot());
        Vec3 to = new Vec3(pv.getX() + 0.5, ship.getY(), pv.getZ() + 0.5);
        float turn = Math.abs(Mth.wrapDegrees(f.toYRot() - ship.getYRot()));
        // Glide time grows with distance and with the turn left, clamped to 30–140 ticks. Example:
        // 5 blocks off and turned 90° gives 20 + 40 + 36 = 96 ticks.
        int ticks = (int) Mth.clamp(20.0 + ship.position().distanceTo(to) * 8.0 + turn / 2.5, 30.0, 140.0);
        // The pilot is dismounted before the glide starts.
        if (ship.getControllingPassenger() != null) ship.getControllingPassenger().stopRiding();
        msg(player, "§6Amarrage en cours…");
        // The callback checks again through placeMoored, since the place may have been filled
        // during the glide.
        ship.glideTo(to, f.toYRot(), ticks, () -> {
            BlockPos b2 = placeMoored(level, dock, f, be, plan, ship);
            if (b2 != null) {
                msg(player, "§cLa place au poste est occupée (" + b2.getX() + " " + b2.getY() + " " + b2.getZ() + ")");
            } else {
                msg(player, "§6Navire amarré §7— il est de nouveau en blocs, clic droit sur le poste pour le remettre à l'eau");
            }
        });
    }

    /** Distance horizontale entre les blocs du navire et l'emprise du plan au poste (0,5 de tolérance). */
    static double gapTo(BlockPos dock, Direction f, ShipPlans.Plan plan, ShipEntity ship) {
        // The box spans the plan's world X and Z extents, and x1 + 1 and z1 + 1 cover the far
        // blocks' full width. For each ship block the horizontal distance to the box is taken; the
        // smallest one minus 0.5 is the gap. Example: with a box over X 10..14 and a block at X
        // 17.2 with Z inside, dx is 17.2 − 15 = 2.2 and the gap 1.7. A ship without blocks keeps
        // the maximum value and is always too far.
        int x0 = Integer.MAX_VALUE, z0 = Integer.MAX_VALUE, x1 = Integer.MIN_VALUE, z1 = Integer.MIN_VALUE;
        for (BlockPos lp : plan.blocks().keySet()) {
            BlockPos w = ShipPlans.toWorld(dock, f, lp);
            x0 = Math.min(x0, w.getX());
            x1 = Math.max(x1, w.getX());
            z0 = Math.min(z0, w.getZ());
            z1 = Math.max(z1, w.getZ());
        }
        double best = Double.MAX_VALUE;
        for (BlockPos o : ship.blocks.keySet()) {
            Vec3 w = ship.toWorld(o.getX(), o.getY(), o.getZ());
            double dx = Math.max(0.0, Math.max(x0 - w.x, w.x - (x1 + 1)));
            double dz = Math.max(0.0, Math.max(z0 - w.z, w.z - (z1 + 1)));
            best = Math.min(best, Math.hypot(dx, dz));
            if (best <= 0.0) return 0.0;
        }
        return Math.max(0.0, best - 0.5);
    }

    /** Premier bloc du poste qui empêcherait de reposer ce navire, ou {@code null}. */
    static BlockPos firstBusy(ServerLevel level, BlockPos dock, Direction f, ShipEntity ship) {
        // Ship block offsets are relative to the pivot; they are rotated by the dock's rotation
        // and added to the pivot's world position. Air, water and replaceable blocks count as
        // free. An unknown plan id reports nothing busy.
        ShipPlans.Plan plan = ShipPlans.get(ship.planId());
        if (plan == null) return null;
        Rotation rot = ShipPlans.rotation(f);
        BlockPos pv = ShipPlans.toWorld(dock, f, plan.pivot());
        for (BlockPos o : ship.blocks.keySet()) {
            BlockPos wp = pv.offset(o.rotate(rot));
            BlockState cur = level.getBlockState(wp);
            if (!cur.isAir() && !cur.is(Blocks.WATER) && !cur.canBeReplaced()) return wp;
        }
        return null;
    }

    /**
     * Repose le navire en blocs au poste : les joueurs à bord suivent, les conteneurs gardent leur
     * contenu, l'intérieur est asséché. Renvoie le premier bloc qui gêne (rien n'est touché), sinon
     * {@code null}.
     */
    static BlockPos placeMoored(ServerLevel level, BlockPos dock, Direction f, ShipDockBlockEntity be,
                                ShipPlans.Plan plan, ShipEntity ship) {
        // The whole footprint is checked before anything moves, so a non-null return leaves both
        // world and ship unchanged.
        Rotation rot = ShipPlans.rotation(f);
        BlockPos pv = ShipPlans.toWorld(dock, f, plan.pivot());
        for (BlockPos o : ship.blocks.keySet()) {
            BlockPos wp = pv.offset(o.rotate(rot));
            BlockState cur = level.getBlockState(wp);
            if (!cur.isAir() && !cur.is(Blocks.WATER) && !cur.canBeReplaced()) return wp;
        }
        Vec3 target = new Vec3(pv.getX() + 0.5, pv.getY(), pv.getZ() + 0.5);
        // Players near the ship whose local position lies within its radius and 0–12 blocks above
        // its base are carried along. The same local offset is mapped onto the moored pose and
        // lifted by 0.05, and their yaw turns by the ship's remaining rotation.
        for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, ship.getBoundingBoxForCulling().inflate(2.0))) {
            Vec3 l = ship.toLocal(p.position());
            if (Math.abs(l.x) > ship.radius() || Math.abs(l.z) > ship.radius() || l.y < 0.0 || l.y > 12.0) continue;
            Vec3 w = ShipEntity.toWorld(target.x, target.y, target.z, f.toYRot(), l.x, l.y + 0.05, l.z);
            p.stopRiding();
            p.teleportTo(level, w.x, w.y, w.z, p.getYRot() + (f.toYRot() - ship.getYRot()), p.getXRot());
        }
        ship.ejectPassengers();
        ShipMusic.stopAll(ship);
        Rotation rotD = ShipPlans.rotation(f);
        List<BlockPos> order = new ArrayList<>(ship.blocks.keySet());
        // Blocks are placed lowest first, and stored container items are written back right after
        // each block is set.
        order.sort(Comparator.comparingInt(Vec3i::getY));
        for (BlockPos o : order) {
            BlockPos wp = pv.offset(o.rotate(rot));
            level.setBlock(wp, ship.blocks.get(o).rotate(rot), 18);
            SimpleContainer sc = ship.storages.get(o);
            if (sc != null && level.getBlockEntity(wp) instanceof Container c)
                for (int i = 0; i < Math.min(sc.getContainerSize(), c.getContainerSize()); i++) c.setItem(i, sc.getItem(i));
        }
        // Water, seagrass and kelp inside the hull are removed so the moored ship is dry.
        for (BlockPos o : ShipDry.interior(ship.blocks)) {
            BlockPos wp = pv.offset(o.rotate(rot));
            if (!level.getBlockState(wp).is(Blocks.WATER) && !level.getBlockState(wp).is(Blocks.SEAGRASS)
                    && !level.getBlockState(wp).is(Blocks.KELP_PLANT) && !level.getBlockState(wp).is(Blocks.KELP)
                    && !level.getBlockState(wp).is(Blocks.TALL_SEAGRASS)) continue;
            level.setBlock(wp, Blocks.AIR.defaultBlockState(), 18);
        }
        // dropMoored runs at the pivot before the entity is discarded; the dock then forgets the
        // ship and its on-board cannon counts.
        ship.deck().dropMoored(level, pv, rotD);
        ship.discard();
        be.ship = null;
        Arrays.fill(be.cannonsAboard, 0);
        be.changed();
        return null;
    }

    /** Seul un opérateur en créatif, accroupi, casse un poste occupé. */
    private static boolean mayBreak(Player p) {
        // Creative mode, sneaking and permission level 2 are all required.
        return p.isCreative() && p.isShiftKeyDown() && p.hasPermissions(2);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Without permission level 2, an occupied dock gets no mining progress at all.
        if (!player.hasPermissions(2) && level.getBlockEntity(pos) instanceof ShipDockBlockEntity be && be.occupied())
            return 0.0f;
        return super.getDestroyProgress(state, player, level, pos);
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, boolean willHarvest,
                                       FluidState fluid) {
        // A refusal returns false and resends the block, so a client that predicted the break
        // shows the dock again. Creative operators are told about the sneak rule instead.
        if (level.getBlockEntity(pos) instanceof ShipDockBlockEntity be && be.occupied() && !mayBreak(player)) {
            if (!level.isClientSide) {
                String who = be.ownerName != null && !be.ownerName.isEmpty() ? be.ownerName : "quelqu'un";
                msg(player, player.isCreative() && player.hasPermissions(2)
                        ? "§ePoste de " + who + " §7— Maj + casser pour le retirer (tout est gardé et revient si un poste est reposé ici)"
                        : "§cCe poste garde le navire de " + who + " §7— il ne se casse pas");
                level.sendBlockUpdated(pos, state, state, 3);
            }
            return false;
        }
        return super.onDestroyedByPlayer(state, level, pos, player, willHarvest, fluid);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // An occupied dock returns a very large resistance so explosions leave it standing;
        // otherwise the block's normal value applies.
        if (level.getBlockEntity(pos) instanceof ShipDockBlockEntity be && be.occupied()) return 3.6E6f;
        return super.getExplosionResistance(state, level, pos, explosion);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The block check ignores state-only changes such as a new facing. The block entity is
        // read before super.onRemove, which removes it, so an occupied dock can still be passed to
        // keep.
        if (!state.is(newState.getBlock()) && level instanceof ServerLevel sl0) {
            DockRegistry.remove(sl0, pos);
            // Un poste occupé retiré est gardé au registre, pour revenir s'il est reposé ici.
            if (level.getBlockEntity(pos) instanceof ShipDockBlockEntity be && be.occupied())
                DockRegistry.keep(sl0, pos, be);
        }
        super.onRemove(state, level, pos, newState, moved);
    }

    static void msg(Player p, String s) {
        // true puts the text in the action bar, not in chat.
        p.displayClientMessage(Component.literal(s), true);
    }
}
