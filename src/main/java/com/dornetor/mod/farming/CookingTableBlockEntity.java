/*
 * Runs a cooking or alchemy station: players fill a basket (and, at the alchemy station, a flask
 * rack), queue orders, and the server cooks one batch at a time. serverTick either counts down the
 * current batch and calls finish, or every 10 game ticks retries storing waiting dishes and then
 * asks tryStartNext to pick an order, which start consumes ingredients for. finish puts dishes in
 * the output container, keeps any overflow in pending/pendingCount, and credits XP and quest
 * progress to the ordering player. Every change goes through changed(), which saves and, on the
 * server, sends the full saved tag to clients. loadAdditional rebuilds state from that tag, and
 * clientTick drives particles from a local elapsed counter.
 */
package com.dornetor.mod.farming;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.bridge.ServerBridge;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Poste de cuisine / d'alchimie : panier d'ingrédients, sortie des plats, portoir de flacons
 * et file de commandes cuites par lots. */
public class CookingTableBlockEntity extends BlockEntity {

    /** Taille du panier d'ingrédients. */
    public static final int BASKET = 12;
    /**
     * Number of output slots for finished dishes; store fills these before anything is left
     * waiting in pending.
     */
    public static final int OUTPUT = 8;

    /* ---- Alchimie ---- */
    public static final int FLASKS = 4;      // portoir de flacons
    /** Nombre maximal de commandes en file. */
    public static final int MAX_QUEUE = 6;
    /**
     * Caps both the dishes in one batch and the count of a single queue line: maxBatch starts from
     * it, and handleQueue clamps and merges against it.
     */
    public static final int MAX_BATCH = 16;

    /** Durée d'un lot : la recette complète, plus la moitié de sa durée par plat supplémentaire. */
    public static int batchTicks(CookingRecipes.Recipe r, int n) {
        // The product is divided after multiplying, so halves round down. Example: 200 ticks and
        // n=3 gives 200 + 2*200/2 = 400; 5 ticks and n=2 gives 5 + 5/2 = 7. An n of 0 or less
        // counts as 1.
        return r.ticks() + (Math.max(1, n) - 1) * r.ticks() / 2;
    }
    /**
     * Length of the flying list and of the list from items(); start records at most this many
     * ingredient samples.
     */
    public static final int SLOTS = 6;       // emplacements visuels (mini-panier et ingrédients en vol)

    /**
     * One queue line. count is mutable because handleQueue adds merged requests to it and
     * tryStartNext subtracts each batch it starts.
     */
    public static final class Order {
        public final String recipe;
        public int count;
        public final UUID who;             // qui a passé la commande (crédit XP)
        Order(String recipe, int count, UUID who) { this.recipe = recipe; this.count = count; this.who = who; }
    }

    /**
     * Each container's listener calls changed(), so any slot edit made through the container, even
     * from outside this class, is saved and synced.
     */
    public final SimpleContainer basket = new SimpleContainer(BASKET);   // ingrédients entassés
    public final SimpleContainer output = new SimpleContainer(OUTPUT);  // plats finis, prêts à prendre
    public final SimpleContainer flasks = new SimpleContainer(FLASKS); // portoir de flacons (alchimie)

    /**
     * Read front to back, but tryStartNext may skip a line it cannot start and run a later one.
     * MAX_QUEUE is checked only when a new line is appended.
     */
    private final List<Order> queue = new ArrayList<>();
    private final NonNullList<ItemStack> flying = NonNullList.withSize(SLOTS, ItemStack.EMPTY); // un exemplaire par ingrédient prélevé, pour le rendu
    /**
     * Holds a one-item template; the real number of waiting dishes is pendingCount.
     */
    private ItemStack pending = ItemStack.EMPTY; // plats en attente quand la sortie est pleine
    private int pendingCount = 0;
    private String recipe = "";                  // lot en cuisson
    /**
     * Remaining ticks of the current batch. Non-zero means cooking, on both server and client,
     * since it is synced.
     */
    private int cookTicks = 0;
    private int totalTicks = 0;                  // durée de CE lot
    private int batch = 1;                       // nombre de plats du lot
    private UUID cook;                           // celui qui a lancé (crédite son XP de cuisine)
    private String status = "";                  // raison de l'arrêt (synchronisée au client)
    /**
     * Incremented once per client tick by clientTick, reset to 0 when idle, and realigned from
     * server data in loadAdditional.
     */
    private int clientElapsed = 0;               // ticks écoulés vus côté client (pour le lerp partiel)

    public CookingTableBlockEntity(BlockPos pos, BlockState state) {
        super(FoxBlocks.COOKING_TABLE_BE.get(), pos, state); // alchimie utilise la même BE
        basket.addListener(c -> changed());
        output.addListener(c -> changed());
        flasks.addListener(c -> changed());
    }

    /* ---- Accès lecture (renderer / UI) ----------------------------------------------------- */

    /** Mini-panier visuel : les {@link #SLOTS} premières piles non vides du panier. */
    public NonNullList<ItemStack> items() {
        // Packs the basket's non-empty stacks in slot order. Example: stacks in slots 0, 3 and 7
        // land at positions 0, 1 and 2, and the other positions stay EMPTY. The stacks are the
        // basket's own instances, not copies.
        NonNullList<ItemStack> out = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        for (int i = 0, k = 0; i < BASKET && k < SLOTS; i++)
            if (!basket.getItem(i).isEmpty()) out.set(k++, basket.getItem(i));
        return out;
    }

    /** Exemplaires des ingrédients prélevés pour le lot en cours (rendu). */
    public NonNullList<ItemStack> flying() { return flying; }
    /**
     * Returns the live list rather than a copy.
     */
    public List<Order> queue() { return queue; }
    /** Raison de l'arrêt pour le client ("Il manque des ingrédients"…) ou vide. */
    public String status() { return status; }
    public boolean isCooking() { return cookTicks > 0; }
    /** Nombre de plats du lot en cuisson. */
    public int batch() { return batch; }
    /** Plat à prendre : première pile de sortie non vide, sinon le plat en attente. */
    public ItemStack result() {
        // pending is shown only once every output slot is empty, for example after takeOutput and
        // before serverTick moves the waiting dishes back in.
        for (int i = 0; i < OUTPUT; i++) if (!output.getItem(i).isEmpty()) return output.getItem(i);
        return pending; // sortie pleine : le plat en attente
    }

    /** Total de la PILE à afficher : cuisson = le lot annoncé (pas encore dans la sortie). */
    public int resultCount() {
        // While cooking, this reports the announced batch even if older dishes are still in
        // output. Otherwise it sums everything, e.g. output stacks of 16 and 5 plus pendingCount 3
        // gives 24.
        if (isCooking()) return batch;
        int n = pendingCount;
        for (int i = 0; i < OUTPUT; i++) n += output.getItem(i).getCount();
        return n;
    }

    /** Recette en cours de cuisson, ou null. */
    public CookingRecipes.Recipe recipe() { return station().byId(recipe); }

    /** Le poste (COOKING ou ALCHEMY) selon le bloc posé. */
    public Station station() {
        return getBlockState().getBlock() instanceof CookingTableBlock b ? b.station() : Station.COOKING;
    }

    /* ---- Gestion du panier ---------------------------------------- */

    /** Nombre total d'items en panier (toutes piles). */
    public int itemCount() {
        int n = 0;
        for (int i = 0; i < BASKET; i++) n += basket.getItem(i).getCount();
        return n;
    }

    /** Quantité d'un item donné dans le panier. */
    public int countOf(Item item) {
        int n = 0;
        for (int i = 0; i < BASKET; i++) if (basket.getItem(i).is(item)) n += basket.getItem(i).getCount();
        return n;
    }

    /** True si c'est un des flacons enregistrés (FoxItems.FLASKS). */
    public static boolean isFlask(ItemStack s) {
        if (s.isEmpty()) return false;
        for (net.neoforged.neoforge.registries.DeferredItem<Item> f : com.dornetor.mod.FoxItems.FLASKS.values())
            if (s.is(f.get())) return true;
        return false;
    }

    /** Unités utilisables pour UN ingrédient de la recette : panier (qualité >= minQuality)
     *  plus portoir. */
    public int countFor(CookingRecipes.Recipe r, CookingRecipes.Ingredient ing) {
        // Basket stacks must match the item and reach minQuality; rack stacks match on item alone.
        // The sum does not say which source supplies the units; start drains the rack first.
        int min = minQuality(r);
        int n = 0;
        for (int i = 0; i < BASKET; i++) {
            ItemStack s = basket.getItem(i);
            if (s.is(ing.item().get()) && FarmingData.quality(s) >= min) n += s.getCount();
        }
        for (int i = 0; i < FLASKS; i++)
            if (flasks.getItem(i).is(ing.item().get())) n += flasks.getItem(i).getCount();
        return n;
    }

    /** Qualité minimale requise pour les ingrédients du panier. */
    public int minQuality(CookingRecipes.Recipe r) {
        // Always 1 here, so basket stacks whose FarmingData.quality is below 1 count for nothing
        // and are never taken by start.
        return 1;
    }

    public boolean canMake(CookingRecipes.Recipe r) { return maxBatch(r) >= 1; }

    /** Combien de plats on peut monter EN UN LOT avec le panier actuel (≥1 requis). */
    public int maxBatch(CookingRecipes.Recipe r) {
        // Takes the minimum over ingredients of available units divided by units per dish, rounded
        // down, capped at MAX_BATCH. Example: 2 carrots and 1 salt per dish, with 7 carrots and 10
        // salt, gives min(16, 3, 10) = 3. A recipe with no ingredients yields MAX_BATCH; counts
        // below 1 are treated as 1.
        int n = MAX_BATCH;
        for (CookingRecipes.Ingredient i : r.ingredients())
            n = Math.min(n, countFor(r, i) / Math.max(1, i.count()));
        return n;
    }

    /**
     * partialTick smooths the value between client ticks; the result is 0 when idle.
     */
    public float clientElapsed(float partialTick) { return isCooking() ? clientElapsed + partialTick : 0f; }
    /** Ticks restants du lot en cuisson (0 si aucun). */
    public int clientRemaining() { return isCooking() ? Math.max(0, totalTicks - clientElapsed) : 0; }

    /** Progression client, 0..1, sur le timer dédié. */
    public float clientProgress(float partialTick) {
        // totalTicks is clamped to at least 1 so a zero duration never divides by zero, and the
        // ratio is capped at 1.
        return isCooking() ? Math.min(1f, (clientElapsed + partialTick) / Math.max(1, totalTicks)) : 0f;
    }

    /** Centre de la casserole, au-dessus du bloc voisin côté pot (clientTick + renderer). */
    public net.minecraft.world.phys.Vec3 potCenter() {
        // The pot sits on the neighbouring block on the side given by CookingTableBlock.potSide:
        // horizontally centred, 1.375 above that block's base.
        BlockPos pot = worldPosition.relative(CookingTableBlock.potSide(getBlockState()));
        return new net.minecraft.world.phys.Vec3(pot.getX() + 0.5D, pot.getY() + 1.375D, pot.getZ() + 0.5D);
    }

    /** Ajoute au panier ; en alchimie les flacons vont au portoir. Renvoie le nombre accepté. */
    public int add(ItemStack held) {
        // Inserts a copy, so held itself is never changed and the caller must shrink it by the
        // returned amount. Flasks go to the rack only at the alchemy station; at the cooking
        // station they go into the basket.
        ItemStack rest = isFlask(held) && station() == Station.ALCHEMY
            ? flasks.addItem(held.copy()) : basket.addItem(held.copy());
        // Example: 64 held and 24 returned by addItem means 40 were accepted.
        return held.getCount() - rest.getCount();
    }

    /** Récupère TOUT (panier + sortie + portoir + en attente). */
    public NonNullList<ItemStack> takeAll() {
        // Gathers, in order, the basket, the output, the rack and then pending. The queue, flying
        // and any batch in progress are left alone, so that batch still finishes.
        NonNullList<ItemStack> out = NonNullList.create();
        out.addAll(basket.removeAllItems());
        out.addAll(output.removeAllItems());
        out.addAll(flasks.removeAllItems());
        // Splits waiting dishes into full stacks. Example: pendingCount 70 with a max stack of 64
        // yields 64 and 6. The empty-template check ends the loop when no template exists.
        while (pendingCount > 0 && !pending.isEmpty()) { // plats en attente, par piles pleines
            int n = Math.min(pendingCount, pending.getMaxStackSize());
            out.add(pending.copyWithCount(n));
            pendingCount -= n;
        }
        pending = ItemStack.EMPTY; pendingCount = 0;
        changed();
        return out;
    }

    /** Récupère SEULEMENT la sortie. */
    public List<ItemStack> takeOutput() {
        // Waiting dishes stay in pending; serverTick stores them into the freed slots on its next
        // 10-tick pass, but only while nothing is cooking.
        List<ItemStack> out = new ArrayList<>(output.removeAllItems());
        changed();
        return out;
    }

    /** Met en file une recette du poste connue du joueur. Avec count <= 0, "#i" retire
     *  la ligne i de la file. */
    public static void handleQueue(net.minecraft.server.level.ServerPlayer player, BlockPos pos, String recipeId, int count) {
        // The limit is a squared distance, so requests from more than 8 blocks away from the block
        // centre are dropped without feedback.
        if (player.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(pos)) > 64) return;
        if (!(player.level().getBlockEntity(pos) instanceof CookingTableBlockEntity be)) return;
        // Retrait : recipeId = "#i" retire la ligne i de la file.
        if (count <= 0) {
            if (recipeId.startsWith("#")) {
                try { int i = Integer.parseInt(recipeId.substring(1));
                    // A non-numeric or out-of-range index removes nothing, but status is still
                    // cleared and an update is still sent.
                    if (i >= 0 && i < be.queue.size()) be.queue.remove(i);
                } catch (NumberFormatException ignored) {}
                be.status = "";
                be.changed();
            }
            return;
        }
        CookingRecipes.Recipe r = be.station().byId(recipeId);
        // The recipe must exist in this station's table and be known to the player through
        // RecipeBook.
        if (r == null || !RecipeBook.knows(player, be.station(), r)) return; // recette inconnue
        // Example: a request for 40 becomes 16.
        int n = Math.min(count, MAX_BATCH);
        // Même recette que la dernière commande : on regroupe au lieu de dupliquer.
        if (!be.queue.isEmpty()) {
            Order last = be.queue.get(be.queue.size() - 1);
            // Merges only into the last line, and only while the total stays within MAX_BATCH.
            // Example: 10 queued plus 8 requested makes 18 > 16, so a separate line is appended. A
            // merge keeps the first line's who.
            if (last.recipe.equals(r.id()) && last.count + n <= MAX_BATCH) {
                last.count += n; be.changed(); return; }
        }
        // The merge above runs before this check, so a full queue still accepts more of its last
        // recipe.
        if (be.queue.size() >= MAX_QUEUE) return;
        be.queue.add(new Order(r.id(), n, player.getUUID()));
        be.changed();
    }

    /**
     * Starts the first order that can make at least one dish right now. Orders short of
     * ingredients are skipped but kept. Returns false when nothing started, which serverTick turns
     * into a status message.
     */
    private boolean tryStartNext() {
        for (int q = 0; q < queue.size(); q++) {
            Order o = queue.get(q);
            CookingRecipes.Recipe r = station().byId(o.recipe);
            // q-- makes up for the removal so the element that shifted into slot q is not skipped.
            if (r == null) { queue.remove(q--); continue; } // recette inconnue du poste : purge
            // Example: an order for 10 with ingredients for 4 cooks 4 now and keeps 6 queued.
            int n = Math.min(o.count, maxBatch(r));
            if (n < 1) continue;
            o.count -= n;
            if (o.count <= 0) queue.remove(q);
            start(r, n, o.who);
            return true;
        }
        return false;
    }

    /**
     * Does not recheck stock; it relies on tryStartNext having limited n with maxBatch just
     * before.
     */
    private void start(CookingRecipes.Recipe r, int n, UUID who) {
        // Prélève les ingrédients du lot (disponibilité vérifiée avant via maxBatch).
        for (int i = 0; i < SLOTS; i++) flying.set(i, ItemStack.EMPTY);
        int fly = 0;
        // Qualité minimale pour les ingrédients du panier.
        int min = minQuality(r);
        for (CookingRecipes.Ingredient ing : r.ingredients()) {
            // Units to take for this ingredient, e.g. 2 per dish times 3 dishes is 6.
            int left = ing.count() * n;
            // Le portoir est vidé en premier.
            for (int i = 0; i < FLASKS && left > 0; i++) {
                ItemStack s = flasks.getItem(i);
                if (s.is(ing.item().get())) { int take = Math.min(left, s.getCount());
                    // One sample per stack drawn from, until SLOTS are filled. It is copied before
                    // shrink, so the sample keeps the item even when the stack empties.
                    if (fly < SLOTS) flying.set(fly++, s.copyWithCount(1));
                    s.shrink(take); left -= take; }
            }
            // Puis le panier, qualités les plus basses d'abord.
            java.util.List<Integer> order = new java.util.ArrayList<>();
            for (int i = 0; i < BASKET; i++) order.add(i);
            // Slot indices are sorted by quality, lowest first, so better stacks are kept.
            // ArrayList.sort is stable, so equal qualities keep slot order. The order is rebuilt
            // for each ingredient.
            order.sort(java.util.Comparator.comparingInt(i -> FarmingData.quality(basket.getItem(i))));
            for (int i : order) {
                if (left <= 0) break;
                ItemStack s = basket.getItem(i);
                if (s.is(ing.item().get()) && FarmingData.quality(s) >= min) {
                    int take = Math.min(left, s.getCount());
                    if (fly < SLOTS) flying.set(fly++, s.copyWithCount(1));
                    s.shrink(take);
                    left -= take;
                }
            }
        }
        // Shrinking stacks directly does not notify the containers; these calls fire their
        // listeners and therefore changed().
        basket.setChanged(); flasks.setChanged();
        recipe = r.id();
        batch = n;
        // cookTicks counts down from the full duration, while totalTicks is kept for progress
        // display and saving.
        totalTicks = batchTicks(r, n);
        cookTicks = totalTicks;
        cook = who;
        status = "";
        if (level != null) level.playSound(null, worldPosition, net.minecraft.sounds.SoundEvents.FIRECHARGE_USE,
                net.minecraft.sounds.SoundSource.BLOCKS, 0.4f, 1.6f);
        changed();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CookingTableBlockEntity be) {
        if (be.cookTicks > 0) { // cuisson en cours
            // Checked before the decrement. For a 400-tick batch, pops play at 400, 360, … down to
            // 40.
            if (be.cookTicks % 40 == 0) // bouillon toutes les 40 ticks
                level.playSound(null, pos, SoundEvents.BUBBLE_COLUMN_BUBBLE_POP,
                    SoundSource.BLOCKS, 0.4f, 0.8f + level.random.nextFloat() * 0.4f);
            // The batch finishes on the tick the countdown reaches 0. Returning while cooking
            // means no pending retry and no new order until then.
            if (--be.cookTicks == 0 && level instanceof ServerLevel sl) be.finish(sl);
            return; // un seul lot à la fois
        }
        // Uses global game time, so every table processes its queue on the same ticks.
        if (level.getGameTime() % 10 != 0) return; // file traitée toutes les 10 ticks
        // Plats en attente : on réessaie de les ranger en sortie.
        if (be.pendingCount > 0) {
            // Waiting dishes must be fully stored before any new batch may start.
            be.pendingCount = be.store(be.pending, be.pendingCount);
            if (be.pendingCount > 0) { be.setStatus("Panier plein"); return; }
            be.pending = ItemStack.EMPTY;
        }
        // Commande suivante.
        if (be.queue.isEmpty()) { be.setStatus(""); return; }
        if (!be.tryStartNext()) be.setStatus("Il manque des ingrédients"); // la file est conservée
    }

    /** N'écrit que si le statut change. */
    private void setStatus(String s) {
        // Without this check, serverTick would resend the block every 10 ticks while the status
        // stays the same.
        if (!s.equals(status)) { status = s; changed(); }
    }

    /** Range des plats en sortie : complète les piles existantes, puis les slots vides. Renvoie le reste. */
    private int store(ItemStack template, int count) {
        // The first pass tops up stacks with the same item and components; the second fills empty
        // slots up to the max stack each. Example: one stack of 60 (max 64) and 10 dishes puts 4
        // on that stack and 6 in the first empty slot.
        int left = count;
        for (int i = 0; i < OUTPUT && left > 0; i++) {
            ItemStack s = output.getItem(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, template)) {
                int move = Math.min(left, s.getMaxStackSize() - s.getCount());
                s.grow(move);
                left -= move;
            }
        }
        for (int i = 0; i < OUTPUT && left > 0; i++) {
            if (output.getItem(i).isEmpty()) {
                int move = Math.min(left, template.getMaxStackSize());
                output.setItem(i, template.copyWithCount(move));
                left -= move;
            }
        }
        // grow and setItem-built stacks do not by themselves notify listeners; this call does, so
        // the result is synced.
        output.setChanged();
        return left; // > 0 : sortie pleine
    }

    /** Fin de cuisson : range le lot en sortie, effets, XP et progression des quêtes. */
    private void finish(ServerLevel level) {
        // If the recipe id no longer resolves, no dishes, XP or quest progress are given, but
        // flying and cook are still cleared.
        CookingRecipes.Recipe r = recipe();
        for (int i = 0; i < SLOTS; i++) flying.set(i, ItemStack.EMPTY);
        if (r != null) {
            ItemStack dish = station().result(r);
            // Bonus de l'effet Chef si le cuisinier est connecté.
            int made = batch;
            // The Chef bonus is applied only when the cook is online; HerboEffects.bonus gets
            // batch and the level's random source.
            if (cook != null && level.getServer().getPlayerList().getPlayer(cook) instanceof net.minecraft.server.level.ServerPlayer chef)
                made += com.dornetor.mod.potion.HerboEffects.bonus(chef, com.dornetor.mod.potion.FoxEffects.CHEF, 0.05f, batch, level.random);
            // made may exceed batch, but XP and quest progress below use batch.
            int left = store(dish, made);
            if (left > 0) { // sortie pleine : le reste attend
                // A batch starts only after pending was fully stored, so no earlier waiting dishes
                // are overwritten here. status is set directly because changed() at the end syncs
                // it.
                pending = dish.copyWithCount(1); pendingCount = left; status = "Panier plein";
            }
            net.minecraft.world.phys.Vec3 c = potCenter();
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.CLOUD,
                c.x, c.y + 0.1, c.z, 6, 0.12D, 0.05D, 0.12D, 0.01D);
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                c.x, c.y + 0.3, c.z, 8, 0.25D, 0.15D, 0.25D, 0.0D);
            level.playSound(null, worldPosition, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.8f, 1.2f);
            level.playSound(null, worldPosition, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS, 1.0f, 1.4f);
            // XP equals the recipe's xp times the batch size, sent under the station's xpAction.
            if (cook != null) ServerBridge.notifyFarming(cook, station().xpAction, r.xp() * batch);
            if (cook != null) com.dornetor.mod.server.survie.SurvieQuests.progress(cook,
                station() == Station.ALCHEMY ? "brew" : "cook", r.id(), batch);
        }
        // Only cook is cleared; recipe and batch keep their last values.
        cook = null;
        changed();
    }

    /** Particules de la casserole (fumée, bouillonnement, braises). */
    public static void clientTick(Level level, BlockPos pos, BlockState state, CookingTableBlockEntity be) {
        // Visual only; the only state it changes is clientElapsed.
        net.minecraft.world.phys.Vec3 c = be.potCenter();
        net.minecraft.util.RandomSource rnd = level.random;
        if (!be.isCooking()) {
            be.clientElapsed = 0;
            // Plat prêt : légère fumée.
            if (!be.result().isEmpty() && rnd.nextFloat() < 0.12f)
                level.addParticle(net.minecraft.core.particles.ParticleTypes.WHITE_SMOKE,
                    c.x + (rnd.nextDouble() - 0.5D) * 0.2D, c.y,
                    c.z + (rnd.nextDouble() - 0.5D) * 0.2D, 0.0D, 0.03D, 0d);
            return;
        }
        be.clientElapsed++;
        // p runs from 0 to 1, so the per-tick bubble chance rises from 25% to 75% and the smoke
        // chance from 10% to 45%.
        float p = be.clientProgress(0f);
        // BOUILLONNEMENT, vif dès la première seconde, de plus en plus nourri en fin de cuisson.
        if (rnd.nextFloat() < 0.25f + p * 0.5f)
            level.addParticle(net.minecraft.core.particles.ParticleTypes.BUBBLE_POP,
                c.x + (rnd.nextDouble() - 0.5D) * 0.3D, c.y - 0.05D,
                c.z + (rnd.nextDouble() - 0.5D) * 0.3D, 0.0D, 0.02D, 0d);
        // FUMÉE qui s'épaissit : rare au départ, dense vers la fin du timer.
        if (rnd.nextFloat() < 0.10f + p * 0.35f)
            level.addParticle(net.minecraft.core.particles.ParticleTypes.WHITE_SMOKE,
                c.x + (rnd.nextDouble() - 0.5D) * 0.25D, c.y + 0.05D,
                c.z + (rnd.nextDouble() - 0.5D) * 0.25D, 0.0D, 0.04D, 0d);
        // Braises rares sous la casserole.
        if (rnd.nextFloat() < 0.04f)
            level.addParticle(net.minecraft.core.particles.ParticleTypes.SMALL_FLAME,
                c.x + (rnd.nextDouble() - 0.5D) * 0.4D, c.y - 0.42D,
                c.z + (rnd.nextDouble() - 0.5D) * 0.4D, 0.0D, 0.005D, 0d);
    }

    /**
     * setChanged marks the data for saving. On the server, sendBlockUpdated makes clients receive
     * getUpdatePacket, which carries the full tag.
     */
    private void changed() {
        setChanged();
        if (level != null && !level.isClientSide)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 3);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing compound gives an empty tag, so that container loads empty.
        loadContainer(tag.getCompound("basket"), basket, registries);
        loadContainer(tag.getCompound("output"), output, registries);
        loadContainer(tag.getCompound("flasks"), flasks, registries);
        // Alchimie : les flacons restés dans le panier passent au portoir.
        if (getBlockState().getBlock() instanceof CookingTableBlock b && b.station() == Station.ALCHEMY)
            for (int i = 0; i < BASKET; i++) { ItemStack st = basket.getItem(i);
                // Whatever the rack cannot hold stays in the same basket slot.
                if (isFlask(st)) { ItemStack rest = flasks.addItem(st.copy()); basket.setItem(i, rest); } }
        // An "items" tag, if present, is merged into the basket after the containers are loaded;
        // any remainder returned by addItem is not stored.
        if (tag.contains("items")) { NonNullList<ItemStack> old = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag.getCompound("items"), old, registries); // ancien format : "items"
            for (ItemStack s : old) if (!s.isEmpty()) basket.addItem(s); }
        NonNullList<ItemStack> fl = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag.getCompound("flying"), fl, registries);
        // Copied into the existing final list instead of replacing it.
        for (int i = 0; i < SLOTS; i++) flying.set(i, fl.get(i));
        pending = ItemStack.parseOptional(registries, tag.getCompound("pending"));
        // pendingCount is read on its own and is 0 when absent.
        pendingCount = tag.getInt("pendingCount");
        queue.clear();
        // Type 10 is the NBT compound tag, so every element can be cast to CompoundTag.
        for (net.minecraft.nbt.Tag t : tag.getList("queue", 10)) {
            CompoundTag o = (CompoundTag) t;
            queue.add(new Order(o.getString("r"), o.getInt("n"),
                o.hasUUID("who") ? o.getUUID("who") : null));
        }
        recipe = tag.getString("recipe");
        status = tag.getString("status");
        // Never below 1, even when the tag has no batch.
        batch = Math.max(1, tag.getInt("batch")); // au moins 1
        int ticks = tag.getInt("cooking");
        // Durée du lot sauvée ; à défaut, durée de la recette seule.
        CookingRecipes.Recipe r = station().byId(recipe);
        totalTicks = tag.contains("total") ? tag.getInt("total")
            : (r != null ? r.ticks() : 0);
        // Côté CLIENT : si le serveur dit "en cuisson", recaler l'horloge de vue.
        if (ticks > 0 && cookTicks == 0) clientElapsed = totalTicks - ticks;
        // Assigned after the check above, which needs the old local value. Example: total 400 with
        // 300 remaining gives clientElapsed 100, but only when a batch first appears; later
        // updates in the same batch leave the local clock running.
        cookTicks = ticks;
        cook = tag.hasUUID("cook") ? tag.getUUID("cook") : null;
    }

    /**
     * Writes into the container's backing list, so listeners do not fire during load. Slots
     * missing from the tag become EMPTY.
     */
    private static void loadContainer(CompoundTag tag, SimpleContainer c, HolderLookup.Provider registries) {
        NonNullList<ItemStack> list = NonNullList.withSize(c.getContainerSize(), ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, list, registries);
        for (int i = 0; i < list.size(); i++) c.getItems().set(i, list.get(i));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("basket", ContainerHelper.saveAllItems(new CompoundTag(), basket.getItems(), registries));
        tag.put("output", ContainerHelper.saveAllItems(new CompoundTag(), output.getItems(), registries));
        tag.put("flasks", ContainerHelper.saveAllItems(new CompoundTag(), flasks.getItems(), registries));
        tag.put("flying", ContainerHelper.saveAllItems(new CompoundTag(), flying, registries));
        // pending is left out when empty; on load the empty compound then parses to EMPTY.
        if (!pending.isEmpty()) tag.put("pending", pending.save(registries));
        tag.putInt("pendingCount", pendingCount);
        ListTag q = new ListTag();
        for (Order o : queue) {
            CompoundTag t = new CompoundTag();
            t.putString("r", o.recipe); t.putInt("n", o.count);
            if (o.who != null) t.putUUID("who", o.who);
            q.add(t);
        }
        tag.put("queue", q);
        tag.putString("recipe", recipe);
        tag.putString("status", status);
        tag.putInt("batch", batch);
        tag.putInt("cooking", cookTicks);
        tag.putInt("total", totalTicks);
        if (cook != null) tag.putUUID("cook", cook);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full saved state, including queue, status, timers and containers, is what clients
        // receive.
        return saveWithoutMetadata(registries);
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the tag built by getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
