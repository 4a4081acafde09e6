/*
 * Turns the four job tools (pickaxe, axe, hoe, shovel) into items whose rank follows the player's
 * level in the matching job, from 1 to 5. Every 40 ticks, each server-side inventory tick throws
 * out a second tool of the same kind, recomputes the rank, and rebuilds durability, enchantments
 * and rarity through setTier. Wear is stopped one point short of breaking, so a worn tool becomes
 * blunt instead of being destroyed. A blunt tool is repaired by units of material at the anvil.
 * Wear is also stored per kind in the player's persistent data, so a replacement tool of that kind
 * takes over the old one's wear.
 */
package com.dornetor.mod.item;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.server.survie.SurvieJobs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.TriState;
import net.neoforged.neoforge.event.AnvilUpdateEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/**
 * TIERS ÉVOLUTIFS — les 4 outils de métier (pioche/hache/houe/pelle) ÉVOLUENT avec le métier
 * correspondant : plus le niveau de métier monte, plus l'outil est fort.
 *
 * Progression en paliers de 10 niveaux, sur 5 rangs : Commun → Peu commun → Rare →
 * Épique → Légendaire.
 */
public final class EvolutiveTools {

    private EvolutiveTools() {}

    /**
     * Rank names, indexed by tier minus one; RANK_COLOR, SPEED and DURABILITY use the same index
     * and must keep five entries.
     */
    public static final String[] RANK =
            {"Commun", "Peu commun", "Rare", "Épique", "Légendaire"};
    private static final ChatFormatting[] RANK_COLOR = {
            ChatFormatting.WHITE, ChatFormatting.GREEN, ChatFormatting.BLUE,
            ChatFormatting.LIGHT_PURPLE, ChatFormatting.GOLD
    };
    /** Vitesse de minage par rang. */
    private static final float[] SPEED = {6f, 7f, 8.5f, 10f, 12f};
    /** Durabilité par rang. */
    private static final int[] DURABILITY = {600, 900, 1300, 1800, 2600};
    /** NBT du rang débloqué. */
    public static final String TAG = "elvania:evo_tier";

    /**
     * Links each tool kind to its display label and to the job whose level drives its rank; the
     * enum name is also the key under WEAR_KEY.
     */
    public enum Kind {
        PICKAXE("Pioche évolutive", SurvieJobs.Job.MINING),
        AXE    ("Hache évolutive",  SurvieJobs.Job.WOODCUTTING),
        HOE    ("Houe évolutive",   SurvieJobs.Job.FARMING),
        SHOVEL ("Pelle évolutive",  SurvieJobs.Job.DIGGING);
        public final String label;
        public final SurvieJobs.Job job;
        Kind(String label, SurvieJobs.Job job) { this.label = label; this.job = job; }
    }

    /** Rang (0-5) selon le niveau (paliers de 10). */
    public static int tierForLevel(int level) { return Math.min(5, level / 10); }

    /** Le rang 1-5 stocké sur l'outil (1 par défaut). */
    public static int tier(ItemStack stack) {
        // With no custom data, or no TAG entry (getInt gives 0), the rank reads as 1, and stored
        // values are clamped into 1-5. So indexing the rank arrays with tier minus one always
        // stays in range.
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        int t = d == null ? 1 : d.copyTag().getInt(TAG);
        return Math.max(1, Math.min(5, t == 0 ? 1 : t));
    }

    /** Émoussé = usure au maximum, tant qu'il n'est pas réparé à l'enclume. */
    public static boolean blunt(ItemStack stack) {
        // Blunt starts at maxDamage minus one, which is exactly the ceiling wear lets the damage
        // reach.
        return stack.isDamageableItem() && stack.getDamageValue() >= stack.getMaxDamage() - 1;
    }

    /** Fixe le rang, recalcule durabilité + enchantements + rareté. Rang clampé 1-5. */
    public static void setTier(ItemStack stack, Kind kind, int tier, HolderLookup.Provider access) {
        // Clamped so that DURABILITY[tier - 1] and the enchantment levels stay in range even if
        // tierForLevel returns 0 or a caller passes more than 5.
        tier = Math.max(1, Math.min(5, tier));
        final int finalTier = tier;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putInt(TAG, finalTier));

        // Read before MAX_DAMAGE is replaced, so the ratio is taken against the old maximum.
        // Example: 300/600 = 0.5, which becomes 450/900 at rank 2.
        float worn = stack.getMaxDamage() > 0 ? (float) stack.getDamageValue() / stack.getMaxDamage() : 0f;
        stack.set(DataComponents.MAX_DAMAGE, DURABILITY[tier - 1]);
        // Garde le même pourcentage d'usure au passage de palier (jamais cassé d'un coup).
        stack.setDamageValue(Math.min(DURABILITY[tier - 1] - 1, Math.round(worn * DURABILITY[tier - 1])));

        // Starts from EMPTY, so any enchantment already on the stack is replaced on every rank
        // change. Rank 3 pickaxe: Efficiency III, Unbreaking II, Fortune I. Rank 5: Efficiency V,
        // Unbreaking III, Fortune III, Mending.
        HolderLookup.RegistryLookup<Enchantment> lookup = access.lookupOrThrow(Registries.ENCHANTMENT);
        ItemEnchantments.Mutable ench = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        put(ench, lookup, Enchantments.EFFICIENCY, tier);
        if (tier >= 2) put(ench, lookup, Enchantments.UNBREAKING, Math.min(3, tier - 1));
        if (tier >= 3 && kind == Kind.PICKAXE) put(ench, lookup, Enchantments.FORTUNE, tier - 2);
        if (tier >= 5) put(ench, lookup, Enchantments.MENDING, 1);
        stack.set(DataComponents.ENCHANTMENTS, ench.toImmutable());

        // Rank 4 also maps to RARE. Only rank 5 gets EPIC and fire resistance.
        stack.set(DataComponents.RARITY,
                tier >= 5 ? Rarity.EPIC : tier >= 3 ? Rarity.RARE : tier >= 2 ? Rarity.UNCOMMON : Rarity.COMMON);
        if (tier >= 5) stack.set(DataComponents.FIRE_RESISTANT, Unit.INSTANCE);
    }

    private static void put(ItemEnchantments.Mutable ench, HolderLookup.RegistryLookup<Enchantment> lookup,
                            ResourceKey<Enchantment> key, int lvl) {
        // An enchantment key missing from the registry is skipped without error.
        lookup.get(key).ifPresent(h -> ench.set(h, lvl));
    }

    // ── Reconnaissance des items (commun) ───────────────────────────────────────────────────────

    public static boolean isEvo(Item item) {
        return item instanceof Pickaxe || item instanceof Axe || item instanceof Hoe || item instanceof Shovel;
    }

    /**
     * Falls back to SHOVEL for any item that is not one of the other three, so callers check isEvo
     * first.
     */
    public static Kind kindOf(Item item) {
        return item instanceof Pickaxe ? Kind.PICKAXE : item instanceof Axe ? Kind.AXE
                : item instanceof Hoe ? Kind.HOE : Kind.SHOVEL;
    }

    /** Crée un outil évolutif au rang demandé. */
    public static ItemStack create(Kind kind, int tier, HolderLookup.Provider access) {
        // Only the registered evolutive items are used, so the stack passes the isEvo and kindOf
        // checks.
        Item item = switch (kind) {
            case PICKAXE -> FoxItems.EVO_PICKAXE.get();
            case AXE     -> FoxItems.EVO_AXE.get();
            case HOE     -> FoxItems.EVO_HOE.get();
            case SHOVEL  -> FoxItems.EVO_SHOVEL.get();
        };
        ItemStack s = new ItemStack(item);
        setTier(s, kind, tier, access);
        return s;
    }

    // ── Apparence (appelé depuis chaque sous-classe) ────────────────────────────────────────────

    static Component name(Kind kind, ItemStack stack) {
        // The display name comes from the stack's stored rank, not from the player's job level, so
        // it changes only after tick has run setTier.
        int t = tier(stack);
        return Component.literal(kind.label + " · " + RANK[t - 1]).withStyle(RANK_COLOR[t - 1]);
    }

    static void tooltip(Kind kind, ItemStack stack, List<Component> lines) {
        int t = tier(stack);
        lines.add(Component.literal("Évolue avec ton métier : " + kind.job.name).withStyle(ChatFormatting.GRAY));
        // Shows the job level at which the next rank unlocks: tier 2 shows 30, because
        // tierForLevel(30) = 3.
        if (t < 5) lines.add(Component.literal("Rang suivant au niveau " + ((t + 1) * 10))
                .withStyle(ChatFormatting.DARK_GRAY));
        if (blunt(stack)) {
            lines.add(Component.literal("Émoussé — à réparer à l'enclume (" + repairName(t) + ")")
                    .withStyle(ChatFormatting.RED));
        } else {
            lines.add(Component.literal("Incassable : s'émousse au lieu de casser")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    /**
     * Must match the tiers in repairWith: ranks 1-2 use iron, 3-4 diamond, 5 netherite.
     */
    private static String repairName(int t) {
        return t <= 2 ? "lingot de fer" : (t <= 4 ? "diamant" : "lingot de netherite");
    }

    /**
     * Used both for the vanilla repair-item check and for the custom anvil repair in onAnvil.
     */
    static boolean repairWith(ItemStack stack, ItemStack material) {
        int t = tier(stack);
        return t <= 2 ? material.is(Items.IRON_INGOT)
                : (t <= 4 ? material.is(Items.DIAMOND) : material.is(Items.NETHERITE_INGOT));
    }

    /** Unités de matériau nécessaires pour réparer à fond un outil de ce rang. */
    static int unitsForFull(int tier) {
        // Ranks 2 and 4 need 60 units for a full repair, the others 30. Each unit restores
        // maxDamage divided by this count.
        return (tier == 2 || tier == 4) ? 60 : 30;
    }

    /**
     * Réparation à l'ENCLUME : 1 unité de matériau = une fraction de l'outil, et les unités
     * se cumulent. Un outil sans usure ne peut pas être réparé.
     */
    public static void onAnvil(AnvilUpdateEvent e) {
        // Only acts when the left slot holds an evolutive tool and the right slot holds that
        // rank's repair material; any other pair falls through to vanilla anvil logic.
        ItemStack left = e.getLeft(), right = e.getRight();
        if (left.isEmpty() || right.isEmpty()) return;
        if (!isEvo(left.getItem()) || !repairWith(left, right)) return;

        int dmg = left.getDamageValue(), max = left.getMaxDamage();
        // Cancelling here blocks the anvil for an undamaged tool instead of letting vanilla handle
        // it.
        if (dmg <= 0 || max <= 0) { e.setCanceled(true); return; }
        // Worked case: rank 2, max 900, damage 100 → per = ceil(900/60) = 15, and ceil(100/15) = 7
        // units would fill it. With 3 items in the right slot, n = 3 and damage becomes 55. Only n
        // items are consumed, and the cost is always 1 level.
        int per = Math.max(1, (int) Math.ceil(max / (double) unitsForFull(tier(left))));
        int n = Math.min(right.getCount(), (int) Math.ceil(dmg / (double) per));

        ItemStack out = left.copy();
        out.setDamageValue(Math.max(0, dmg - n * per));
        e.setOutput(out);
        e.setCost(1);
        e.setMaterialCost(n);
    }

    /**
     * A vanilla speed above 1 means the block suits this tool, so the rank speed replaces it;
     * other blocks keep the vanilla value. A blunt tool mines at base speed 1.
     */
    static float speed(ItemStack stack, float vanilla) {
        if (blunt(stack)) return 1f;
        return vanilla > 1f ? SPEED[tier(stack) - 1] : vanilla;
    }

    /**
     * The vanilla result is computed at netherite level by the subclasses; this narrows it so
     * ranks 1-2 drop like iron tools and 3-4 like diamond tools. Rank 5 keeps full netherite
     * drops, and a blunt tool drops nothing that needs a tool.
     */
    static boolean correct(ItemStack stack, BlockState state, boolean vanillaNetherite) {
        if (blunt(stack) || !vanillaNetherite) return false;
        int t = tier(stack);
        if (t <= 2) return !state.is(BlockTags.INCORRECT_FOR_IRON_TOOL);
        if (t <= 4) return !state.is(BlockTags.INCORRECT_FOR_DIAMOND_TOOL);
        return true;
    }

    /** Usure : stoppée juste avant la casse (s'émousse). Mémorise l'usure pour le propriétaire. */
    static int wear(Kind kind, ItemStack stack, int amount, Entity user) {
        // Wear is capped so damage stops at maxDamage - 1. Example: max 600, damage 597, amount 5
        // → left 2, so 2 is returned and the tool becomes blunt at 599.
        int left = (stack.getMaxDamage() - 1) - stack.getDamageValue();
        int used = Math.max(0, Math.min(amount, left));
        if (user instanceof ServerPlayer p && ownedBy(stack, p)) {
            // The fraction is stored only for the tool's owner and counts the damage about to be
            // applied, because the returned amount is added after this call.
            remember(p, kind, (float) (stack.getDamageValue() + used) / Math.max(1, stack.getMaxDamage()));
        }
        return used;
    }

    // ── Unicité + usure mémorisée par joueur ────────────────────────────────────────────────────

    private static final String OWNER = "elvania:evo_owner";
    public static final String WEAR_KEY = "elvania_evo_wear";

    private static float worn(ItemStack stack) {
        return stack.getMaxDamage() > 0 ? (float) stack.getDamageValue() / stack.getMaxDamage() : 0f;
    }

    /**
     * Ownership is the player's UUID string saved under OWNER in the stack's custom data. A stack
     * without it belongs to nobody.
     */
    private static boolean ownedBy(ItemStack stack, ServerPlayer p) {
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        return d != null && p.getStringUUID().equals(d.copyTag().getString(OWNER));
    }

    /** Mémorise l'usure actuelle de ce type d'outil pour ce joueur. */
    private static void remember(ServerPlayer p, Kind kind, float worn) {
        // The compound is put back after editing, so the entry is also stored when getCompound has
        // just created it empty.
        CompoundTag all = p.getPersistentData().getCompound(WEAR_KEY);
        all.putFloat(kind.name(), worn);
        p.getPersistentData().put(WEAR_KEY, all);
    }

    /**
     * Un outil qui n'appartient pas encore au joueur hérite de l'usure mémorisée pour ce type
     * (jamais moins usé qu'il ne l'est), puis lui est attribué.
     */
    private static void syncWear(Kind kind, ItemStack stack, ServerPlayer p) {
        if (!stack.isDamageableItem()) return;
        // A tool that is not yet owned takes the stored fraction but never loses damage. Example:
        // stored 0.5, max 900, current 100 → damage 450, capped at max - 1 so it is not broken.
        if (!ownedBy(stack, p)) {
            CompoundTag all = p.getPersistentData().getCompound(WEAR_KEY);
            if (all.contains(kind.name())) {
                int max = stack.getMaxDamage();
                int dmg = Math.max(stack.getDamageValue(), Math.round(all.getFloat(kind.name()) * max));
                stack.setDamageValue(Math.min(max - 1, dmg));
            }
            CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putString(OWNER, p.getStringUUID()));
        }
        // Runs on every pass, even for an owned tool, so the stored fraction keeps tracking the
        // tool in hand.
        remember(p, kind, worn(stack));
    }

    /** Tous les outils évolutifs d'un type possédés par le joueur (inventaire). */
    private static List<ItemStack> owned(ServerPlayer p, Kind kind) {
        List<ItemStack> out = new ArrayList<>();
        Inventory inv = p.getInventory();
        // Scans every slot of the inventory container and gathers same-kind evolutive stacks, by
        // reference, so callers can compare identity.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && isEvo(s.getItem()) && kindOf(s.getItem()) == kind) out.add(s);
        }
        return out;
    }

    /** Deux outils du même type : on garde le plus usé, l'extra est éjecté. */
    private static boolean ejectIfDuplicate(Kind kind, ItemStack stack, ServerPlayer p) {
        List<ItemStack> all = owned(p, kind);
        if (all.size() <= 1) return false;
        ItemStack keep = all.get(0);
        // Keeps the most worn stack; on a tie the first found stays. Each extra stack runs this on
        // its own tick and drops itself, so discarding a fresh copy cannot reset the wear.
        for (ItemStack s : all) if (worn(s) > worn(keep)) keep = s;
        if (keep == stack) return false;
        // The copy is dropped before the slot stack is emptied; setting the count to 0 is what
        // removes the original from the inventory.
        p.drop(stack.copy(), false);
        stack.setCount(0);
        p.displayClientMessage(Component.literal("Tu ne peux avoir qu'une seule " + kind.label.toLowerCase() + ".")
                .withStyle(ChatFormatting.RED), true);
        return true;
    }

    /** Tick : unicité + auto-évolution selon le métier correspondant. */
    static void tick(Kind kind, ItemStack stack, Level level, Entity entity) {
        if (level.isClientSide || !(entity instanceof ServerPlayer p)) return;
        // Work is throttled to once per 40 player ticks. Every evolutive stack in the inventory
        // runs on the same tick, because they all share the player's tickCount.
        if (p.tickCount % 40 != 0) return;                 // ~2 s au lieu d'à chaque tick
        // Runs first so an ejected stack is not re-ranked or stamped with an owner.
        if (ejectIfDuplicate(kind, stack, p)) return;
        // tierForLevel can return 0 below level 10; the max raises it to 1. Example: job level 25
        // → 25/10 = 2.
        int want = Math.max(1, tierForLevel(SurvieJobs.level(p.getUUID(), kind.job)));
        CustomData d = stack.get(DataComponents.CUSTOM_DATA);
        // A stack without TAG is treated as new: it gets its rank set, but no upgrade message is
        // shown.
        boolean fresh = d == null || !d.copyTag().contains(TAG);
        if (fresh || tier(stack) != want) {
            int before = tier(stack);
            setTier(stack, kind, want, level.registryAccess());
            if (!fresh && want > before) {
                p.displayClientMessage(Component.literal(
                        "Ta " + kind.label.toLowerCase() + " passe au rang " + RANK[want - 1] + " !")
                        .withStyle(RANK_COLOR[want - 1]), true);
            }
        }
        // Runs after setTier, so the inherited fraction is applied against the new maximum
        // durability.
        syncWear(kind, stack, p);
    }

    /** Ramasser un 2e évolutif du même type est impossible. */
    public static void onPickup(ItemEntityPickupEvent.Pre event) {
        if (!(event.getPlayer() instanceof ServerPlayer p)) return;
        ItemStack s = event.getItemEntity().getItem();
        if (!isEvo(s.getItem())) return;
        Kind kind = kindOf(s.getItem());
        // Pickup is refused as soon as any tool of the same kind is in the inventory, whatever its
        // wear or owner.
        if (owned(p, kind).isEmpty()) return;
        event.setCanPickup(TriState.FALSE);
        // The pickup event can fire many times while the player stands on the item, so the message
        // is limited to ticks that are multiples of 40.
        if (p.tickCount % 40 == 0) {
            p.displayClientMessage(Component.literal(
                    "Tu as déjà une " + kind.label.toLowerCase() + ".").withStyle(ChatFormatting.RED), true);
        }
    }

    /** L'usure par type est copiée sur le clone du joueur. */
    public static void onClone(PlayerEvent.Clone event) {
        // Copies the wear map from the old player entity to the new one, so remembered wear
        // carries over to the new entity.
        CompoundTag old = event.getOriginal().getPersistentData();
        if (old.contains(WEAR_KEY)) {
            event.getEntity().getPersistentData().put(WEAR_KEY, old.getCompound(WEAR_KEY).copy());
        }
    }

    // ── Sous-classes (chacune garde sa vanilla + son métier) ────────────────────────────────────

    private static Item.Properties props(Item.Properties p, ItemAttributeModifiers attrs) {
        // Sets the attack attributes and forces a stack size of 1. That stack size is what makes
        // the per-kind duplicate rules work on whole stacks.
        return p.attributes(attrs).stacksTo(1);
    }

    /**
     * All four subclasses use the netherite tier as a ceiling that correct, speed and DURABILITY
     * narrow by rank. Their damageItem never calls onBroken, because wear keeps damage below
     * breaking.
     */
    public static class Pickaxe extends PickaxeItem {
        public Pickaxe(Item.Properties p) {
            super(Tiers.NETHERITE, props(p, PickaxeItem.createAttributes(Tiers.NETHERITE, 1.0f, -2.8f)));
        }
        @Override public Component getName(ItemStack s) { return name(Kind.PICKAXE, s); }
        @Override public void appendHoverText(ItemStack s, TooltipContext c, List<Component> l, TooltipFlag f) { tooltip(Kind.PICKAXE, s, l); }
        @Override public float getDestroySpeed(ItemStack s, BlockState st) { return speed(s, super.getDestroySpeed(s, st)); }
        @Override public boolean isCorrectToolForDrops(ItemStack s, BlockState st) { return correct(s, st, super.isCorrectToolForDrops(s, st)); }
        @Override public <T extends LivingEntity> int damageItem(ItemStack s, int amount, T e, Consumer<Item> onBroken) { return wear(Kind.PICKAXE, s, amount, e); }
        @Override public boolean isValidRepairItem(ItemStack s, ItemStack m) { return repairWith(s, m); }
        @Override public void inventoryTick(ItemStack s, Level l, Entity e, int slot, boolean sel) { tick(Kind.PICKAXE, s, l, e); }
    }

    public static class Axe extends AxeItem {
        public Axe(Item.Properties p) {
            super(Tiers.NETHERITE, props(p, AxeItem.createAttributes(Tiers.NETHERITE, 5.0f, -3.0f)));
        }
        @Override public Component getName(ItemStack s) { return name(Kind.AXE, s); }
        @Override public void appendHoverText(ItemStack s, TooltipContext c, List<Component> l, TooltipFlag f) { tooltip(Kind.AXE, s, l); }
        @Override public float getDestroySpeed(ItemStack s, BlockState st) { return speed(s, super.getDestroySpeed(s, st)); }
        @Override public boolean isCorrectToolForDrops(ItemStack s, BlockState st) { return correct(s, st, super.isCorrectToolForDrops(s, st)); }
        @Override public <T extends LivingEntity> int damageItem(ItemStack s, int amount, T e, Consumer<Item> onBroken) { return wear(Kind.AXE, s, amount, e); }
        @Override public boolean isValidRepairItem(ItemStack s, ItemStack m) { return repairWith(s, m); }
        @Override public void inventoryTick(ItemStack s, Level l, Entity e, int slot, boolean sel) { tick(Kind.AXE, s, l, e); }
    }

    public static class Hoe extends HoeItem {
        public Hoe(Item.Properties p) {
            super(Tiers.NETHERITE, props(p, HoeItem.createAttributes(Tiers.NETHERITE, -4.0f, 0.0f)));
        }
        @Override public Component getName(ItemStack s) { return name(Kind.HOE, s); }
        @Override public void appendHoverText(ItemStack s, TooltipContext c, List<Component> l, TooltipFlag f) { tooltip(Kind.HOE, s, l); }
        @Override public float getDestroySpeed(ItemStack s, BlockState st) { return speed(s, super.getDestroySpeed(s, st)); }
        @Override public boolean isCorrectToolForDrops(ItemStack s, BlockState st) { return correct(s, st, super.isCorrectToolForDrops(s, st)); }
        @Override public <T extends LivingEntity> int damageItem(ItemStack s, int amount, T e, Consumer<Item> onBroken) { return wear(Kind.HOE, s, amount, e); }
        @Override public boolean isValidRepairItem(ItemStack s, ItemStack m) { return repairWith(s, m); }
        @Override public void inventoryTick(ItemStack s, Level l, Entity e, int slot, boolean sel) { tick(Kind.HOE, s, l, e); }
    }

    public static class Shovel extends ShovelItem {
        public Shovel(Item.Properties p) {
            super(Tiers.NETHERITE, props(p, ShovelItem.createAttributes(Tiers.NETHERITE, 1.5f, -3.0f)));
        }
        @Override public Component getName(ItemStack s) { return name(Kind.SHOVEL, s); }
        @Override public void appendHoverText(ItemStack s, TooltipContext c, List<Component> l, TooltipFlag f) { tooltip(Kind.SHOVEL, s, l); }
        @Override public float getDestroySpeed(ItemStack s, BlockState st) { return speed(s, super.getDestroySpeed(s, st)); }
        @Override public boolean isCorrectToolForDrops(ItemStack s, BlockState st) { return correct(s, st, super.isCorrectToolForDrops(s, st)); }
        @Override public <T extends LivingEntity> int damageItem(ItemStack s, int amount, T e, Consumer<Item> onBroken) { return wear(Kind.SHOVEL, s, amount, e); }
        @Override public boolean isValidRepairItem(ItemStack s, ItemStack m) { return repairWith(s, m); }
        @Override public void inventoryTick(ItemStack s, Level l, Entity e, int slot, boolean sel) { tick(Kind.SHOVEL, s, l, e); }
    }
}
