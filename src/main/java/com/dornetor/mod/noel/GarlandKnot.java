/*
 * Physics-free entity on a fence or wall post that keeps, in synced entity data, the positions of
 * the posts it is strung to; one garland is two knots that list each other. Placement runs through
 * click. The first click stores the post and its dimension in the held item. The second checks
 * range and dimension, makes both knots with getOrCreate and links each to the other, undoing the
 * first link if the second fails. On the server, tick runs staggered checks that merge duplicate
 * knots, tear down when the post is gone and prune dead links.
 */
package com.dornetor.mod.noel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Nœud invisible planté sur une barrière reliée par une guirlande (créé au premier lien, supprimé
 * au dernier délié). Chaque nœud porte les liens de SA barrière — une guirlande = deux nœuds
 * reliés l'un à l'autre. Il se détruit hors Noël (`NoelFete.shown`) ou si sa barrière disparaît.
 */
public class GarlandKnot extends Entity {
    /**
     * Compared squared against distSqr in click, so the limit is straight-line distance: an offset
     * of (20, 0, 13) gives 400 + 169 = 569, within 576, while (20, 0, 14) gives 596 and is
     * refused. The player messages spell out 24 as text.
     */
    public static final int MAX_LEN = 24;
    /**
     * link refuses once a knot already holds this many positions, so a ninth garland on one post
     * fails.
     */
    public static final int MAX_LINKS = 8;

    /**
     * Links travel to clients as a CompoundTag whose long array "l" holds one BlockPos.asLong per
     * linked post, which lets the client build the culling box.
     */
    private static final EntityDataAccessor<CompoundTag> LINKS = SynchedEntityData.defineId(
            GarlandKnot.class, EntityDataSerializers.COMPOUND_TAG);
    /**
     * Custom-data keys on the garland item that hold the first clicked post, as a packed long, and
     * its dimension between the two clicks.
     */
    private static final String FROM = "GuirlandeDe";
    private static final String DIM = "GuirlandeDim";

    /**
     * Decoded view of LINKS. cachedTag starts null, so the first links() call always decodes the
     * synced tag.
     */
    private CompoundTag cachedTag;
    private List<BlockPos> cached = List.of();

    public GarlandKnot(EntityType<? extends GarlandKnot> type, Level level) {
        super((EntityType) type, level);
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /** Barrières & murets : les seuls poteaux qu'on peut relier. */
    public static boolean isPost(BlockState s) {
        return s.is(BlockTags.FENCES) || s.is(BlockTags.WALLS);
    }

    /** Point d'ancrage d'une guirlande sur la barrière en `p`. */
    public static Vec3 anchorOf(BlockPos p) {
        return new Vec3(p.getX() + 0.5, p.getY() + 0.9, p.getZ() + 0.5);
    }

    public List<BlockPos> links() {
        CompoundTag t = entityData.get(LINKS);
        if (t != cachedTag) {
            cachedTag = t; // chaque modification pose un nouveau tag → la référence suffit à invalider
            long[] a = t.getLongArray("l");
            List<BlockPos> l = new ArrayList<>(a.length);
            for (long v : a) {
                l.add(BlockPos.of(v));
            }
            cached = l;
        }
        // The returned list is shared with later calls, so every caller that edits it copies it
        // first, as link, unlink, tick and destroy do.
        return cached;
    }

    private void setLinks(List<BlockPos> l) {
        // Always builds a fresh tag: editing the current one in place would keep the same
        // reference, so links() would stay stale and entityData.set would see no change.
        CompoundTag t = new CompoundTag();
        t.putLongArray("l", l.stream().mapToLong(BlockPos::asLong).toArray());
        entityData.set(LINKS, t);
    }

    /** Relie au bloc `q`. Faux si lien en double ou nœud plein. */
    boolean link(BlockPos q) {
        List<BlockPos> l = new ArrayList<>(links());
        // contains uses BlockPos equality, so a duplicate is caught whatever object is passed.
        if (l.contains(q) || l.size() >= MAX_LINKS) {
            return false;
        }
        l.add(q.immutable());
        setLinks(l);
        return true;
    }

    /** Retire le lien vers `q` ; le dernier délié supprime le nœud. */
    void unlink(BlockPos q) {
        List<BlockPos> l = new ArrayList<>(links());
        // A position not in the list leaves the knot untouched and alive, even when its list is
        // empty.
        if (!l.remove(q)) {
            return;
        }
        setLinks(l);
        if (l.isEmpty()) {
            discard();
        }
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(LINKS, new CompoundTag());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag t) {
        CompoundTag l = new CompoundTag();
        // Saved under "Liens" but synced under "l". Loading wraps the array in a new tag, which
        // also invalidates the links() cache.
        l.putLongArray("l", t.getLongArray("Liens"));
        entityData.set(LINKS, l);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag t) {
        t.putLongArray("Liens", entityData.get(LINKS).getLongArray("l"));
    }

    @Override
    public void tick() {
        if (level().isClientSide) {
            return;
        }
        // Outside the season the knot vanishes without unlinking its partners or dropping items.
        if (!NoelFete.shown()) {
            discard();
            return;
        }
        // Example: a knot with id 7 checks when tickCount is 33, 73, 113 and so on, so knots with
        // different ids usually check on different ticks.
        if ((tickCount + getId()) % 40 != 0) {
            return; // vérifs de fond toutes les 2 s (étalées par id)
        }
        ServerLevel lv = (ServerLevel) level();
        BlockPos me = blockPosition();
        // Deux nœuds sur la même barrière : fusion — celui à l'id le plus petit reprend les
        // liens de celui-ci, qui disparaît.
        for (GarlandKnot o : lv.getEntitiesOfClass(GarlandKnot.class, new AABB(me))) {
            // Only the higher-id knot folds into the lower one, so of two knots exactly one
            // survives. o.link skips duplicates and refuses past MAX_LINKS, so extra links are
            // lost. Far knots need no update because the survivor has the same position.
            if (o != this && o.isAlive() && o.blockPosition().equals(me) && o.getId() < getId()) {
                for (BlockPos q : links()) {
                    o.link(q);
                }
                discard();
                return;
            }
        }
        if (!isPost(lv.getBlockState(me))) {
            destroy(true); // la barrière a disparu : on démonte, drop compris
            return;
        }
        // Purge les liens chargés dont le bloc n'est plus une barrière ou dont le nœud a
        // disparu ; les liens vers des chunks non chargés sont gardés.
        List<BlockPos> l = new ArrayList<>(links());
        boolean changed = false;
        Iterator<BlockPos> it = l.iterator();
        while (it.hasNext()) {
            BlockPos q = it.next();
            // Entity loading is checked apart from block loading because at() finds no knot while
            // the chunk's entities are still unloaded, and the link would be pruned though its
            // knot exists.
            if (lv.isLoaded(q) && lv.areEntitiesLoaded(ChunkPos.asLong(q))
                    && (!isPost(lv.getBlockState(q)) || at(lv, q) == null)) {
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            setLinks(l);
        }
        // This also catches a knot created by click and left empty when a link was refused.
        if (l.isEmpty()) {
            discard();
        }
    }

    /**
     * Démonte tous les liens de ce nœud, de son côté comme de celui des nœuds chargés à l'autre
     * bout, puis le supprime ; avec `drop`, rend une guirlande par lien.
     */
    public void destroy(boolean drop) {
        if (!(level() instanceof ServerLevel lv)) {
            return;
        }
        BlockPos me = blockPosition();
        // One garland drops per link, so a knot with three links gives three items.
        for (BlockPos q : new ArrayList<>(links())) {
            GarlandKnot o = at(lv, q); // null si l'autre nœud n'est pas chargé
            if (o != null) {
                o.unlink(me);
            }
            // forgetLink runs for every link, loaded or not. An unloaded far knot keeps its entry
            // until its own tick finds no knot here and prunes it.
            NoelFete.forgetLink(lv, me, q);
            if (drop) {
                Block.popResource(lv, me, new ItemStack(Noel.GUIRLANDE.get()));
            }
        }
        lv.playSound(null, me, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.8F, 1.3F);
        discard();
    }

    /** Le nœud planté sur la barrière en `p`, s'il est chargé ; `null` sinon. */
    public static GarlandKnot at(Level lv, BlockPos p) {
        // AABB(p) is the block's unit box. The blockPosition test drops knots of neighbouring
        // posts whose boxes only touch it, and isAlive skips knots discarded earlier in the tick.
        for (GarlandKnot k : lv.getEntitiesOfClass(GarlandKnot.class, new AABB(p))) {
            if (k.isAlive() && k.blockPosition().equals(p)) {
                return k;
            }
        }
        return null;
    }

    /** Le nœud de `p`, créé au besoin. */
    static GarlandKnot getOrCreate(ServerLevel lv, BlockPos p) {
        GarlandKnot k = at(lv, p);
        if (k != null) {
            return k;
        }
        k = new GarlandKnot(Noel.NOEUD.get(), lv);
        // Centred at y + 0.5, so blockPosition floors back to p and at() finds this knot next
        // time.
        k.setPos(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
        lv.addFreshEntity(k);
        return k;
    }

    // ==================================================================================
    // Pose en deux clics : la 1re barrière est mémorisée dans l'item, puis le 2e clic
    // (même barrière = annulation, autre = lien, nœuds créés au besoin) tend la guirlande.
    // ==================================================================================

    /** L'item garde-t-il une première barrière ? */
    public static boolean pending(ItemStack s) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        return d != null && d.contains(FROM);
    }

    /** Clic avec la guirlande sur la barrière en `pos`. */
    public static void click(ServerLevel lv, ServerPlayer p, ItemStack stack, BlockPos pos) {
        if (!NoelFete.shown()) {
            bar(p, "D\u00e9corations de No\u00ebl rang\u00e9es jusqu'au 1er d\u00e9cembre (r\u00e9glage \u00ab Toujours \u00bb dans l'admin pour d\u00e9corer)");
            return;
        }
        // Works on a copy of the item's data; changes reach the item only through CustomData.set.
        CompoundTag t = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        String dim = lv.dimension().location().toString();
        if (!t.contains(FROM)) {
            t.putLong(FROM, pos.asLong());
            t.putString(DIM, dim);
            CustomData.set(DataComponents.CUSTOM_DATA, stack, t);
            bar(p, "Guirlande accroch\u00e9e : clique sur une autre barri\u00e8re (24 blocs au plus)");
            lv.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 0.7f, 1.4f);
            return;
        }
        BlockPos from = BlockPos.of(t.getLong(FROM));
        if (from.equals(pos)) {
            clear(stack);
            bar(p, "Guirlande d\u00e9croch\u00e9e");
            return;
        }
        // Too far or in another dimension leaves the first post stored, so the player can retry or
        // re-click it to cancel.
        if (!dim.equals(t.getString(DIM)) || from.distSqr(pos) > (double) MAX_LEN * MAX_LEN) {
            bar(p, "Trop loin : 24 blocs au plus (reclique la premi\u00e8re barri\u00e8re pour annuler)");
            return;
        }
        // The first post may have been broken since the first click, so it is checked again and
        // the pending data is dropped.
        if (!isPost(lv.getBlockState(from))) {
            clear(stack);
            bar(p, "La premi\u00e8re barri\u00e8re n'est plus l\u00e0");
            return;
        }
        // Both knots exist before the duplicate and capacity checks. A new knot left empty by a
        // refusal is discarded at its next tick check.
        GarlandKnot a = getOrCreate(lv, from);
        GarlandKnot b = getOrCreate(lv, pos);
        if (a.links().contains(pos)) {
            clear(stack);
            bar(p, "Ces deux barri\u00e8res sont d\u00e9j\u00e0 reli\u00e9es");
            return;
        }
        if (!a.link(pos)) {
            bar(p, "Trop de guirlandes sur la premi\u00e8re barri\u00e8re");
            return;
        }
        if (!b.link(from)) {
            // Rolls back the first side so no knot keeps a one-way link. unlink discards a if that
            // was its only link.
            a.unlink(pos);
            bar(p, "Trop de guirlandes sur cette barri\u00e8re");
            return;
        }
        // On success the pending data is cleared, NoelFete records the pair, and one garland is
        // used up unless the player is in creative mode.
        clear(stack);
        NoelFete.recordLink(lv, from, pos);
        if (!p.getAbilities().instabuild) {
            stack.shrink(1);
        }
        lv.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 0.9f, 1.2f);
        bar(p, "Guirlande tendue");
    }

    /** Efface la mémoire du premier clic. */
    private static void clear(ItemStack s) {
        CustomData.update(DataComponents.CUSTOM_DATA, s, t -> {
            t.remove(FROM);
            t.remove(DIM);
        });
    }

    /** Message de la barre d'actions. */
    private static void bar(Player p, String msg) {
        p.displayClientMessage(Component.literal(msg), true);
    }

    /** Première barrière mémorisée, `null` sinon ou si elle est dans une autre dimension. */
    public static BlockPos pendingFrom(ItemStack s, Level lv) {
        CustomData d = s.get(DataComponents.CUSTOM_DATA);
        if (d == null || !d.contains(FROM)) {
            return null;
        }
        CompoundTag t = d.copyTag();
        // Returns null for a stored post from another dimension, the same test click applies
        // before linking.
        return lv.dimension().location().toString().equals(t.getString(DIM))
                ? BlockPos.of(t.getLong(FROM)) : null;
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        ItemStack st = player.getItemInHand(hand);
        // A garland used on the knot acts like a click on its post. The server does the work, and
        // sidedSuccess marks the use as handled on both sides.
        if (st.is(Noel.GUIRLANDE.get().asItem())) {
            // Clic sur le nœud avec une guirlande = clic sur sa barrière.
            if (level() instanceof ServerLevel lv && player instanceof ServerPlayer sp) {
                click(lv, sp, st, blockPosition());
            }
            return InteractionResult.sidedSuccess(level().isClientSide);
        }
        return InteractionResult.PASS;
    }

    @Override
    public boolean skipAttackInteraction(Entity attacker) {
        // Frapper le nœud démonte tous ses liens ; pas de drop en créatif.
        if (attacker instanceof Player p && !level().isClientSide) {
            // Returning true skips the normal attack, so hitting the knot only tears it down.
            destroy(!p.getAbilities().instabuild);
        }
        return true;
    }

    @Override
    public boolean isPickable() {
        return true; // sinon le nœud ne peut pas être visé
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean canBeCollidedWith() {
        return false;
    }

    /**
     * Ignores pushes; together with isPushable and canBeCollidedWith returning false, nothing
     * moves the knot off its block.
     */
    @Override
    public void push(double x, double y, double z) {
    }

    @Override
    public ItemStack getPickResult() {
        return new ItemStack(Noel.GUIRLANDE.get());
    }

    @Override
    public boolean shouldRenderAtSqrDistance(double d) {
        // Compared with the squared distance: 160 × 160 = 25600.
        return d < 160.0 * 160.0; // 160 blocs
    }

    @Override
    public AABB getBoundingBoxForCulling() {
        // Inclut les ancrages de tous les liens, pour que la chaîne ne soit pas coupée par le
        // frustum quand le nœud lui-même est hors champ.
        AABB b = getBoundingBox();
        for (BlockPos q : links()) {
            Vec3 a = anchorOf(q);
            // Each anchor is grown by 0.5 into a one-block box before it is merged into the knot's
            // own box.
            b = b.minmax(new AABB(a, a).inflate(0.5));
        }
        // Marge de 3 blocs vers le bas pour la partie pendante de la chaîne.
        return b.expandTowards(0, -3, 0);
    }
}
