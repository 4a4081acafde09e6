/*
 * Decides whether a weapon or armor piece can go up one rarity at the altar, what that costs and
 * what it becomes, and works out monster-essence drops from kills. check is the single entry
 * point. It classifies the piece with kindOf, then normalizes and reads a one-item copy, then
 * builds the raised result through raise, and only then tests stone and essence, in that order.
 * The returned Check carries a Plan from the moment the target is known. Nothing here changes the
 * inputs; the caller consumes STONE_COST stones and plan.essence() essence and places
 * plan.result(). The public static tuning values are read on every call, so changes apply from the
 * next check or drop.
 */
package com.dornetor.mod.upgrade;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.entity.KrakenEntity;
import com.dornetor.mod.entity.cuboss.CubossBase;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.Tags;

/**
 * Logique de l'amélioration de rareté à l'autel : ce qui est acceptable, ce que ça coûte
 * et ce qu'on obtient.
 */
public final class GearUpgrade {

    private GearUpgrade() {}

    /** Catégorie d'objet améliorable (détermine la pierre à utiliser). */
    public enum Kind {
        /**
         * label is spliced into player messages, e.g. the mismatch text "Il faut une pierre
         * d'arme, pas d'armure".
         */
        WEAPON("arme"), ARMOR("armure");

        public final String label;
        Kind(String label) { this.label = label; }
    }

    /** Rareté maximale atteinte par l'amélioration (légendaire). */
    public static final int MAX_RARITY = 4;

    /** Tier de pierre → {minTier, maxTier} des objets acceptés (index 0 inutilisé). */
    public static final int[][] STONE_TIERS = {
            {}, {1, 2}, {3, 3}, {4, 4}, {5, 5}
    };

    /** Bornes des tiers d'objets acceptés par une pierre de ce tier. */
    public static int minTier(int stoneTier) {
        // Clamps the stone tier into 1..length-1 before indexing, so the empty row 0 is never read
        // and no tier throws: tier 0 reads row 1 (items 1-2), tier 9 reads row 4 (items 5-5).
        return STONE_TIERS[Math.max(1, Math.min(STONE_TIERS.length - 1, stoneTier))][0];
    }
    public static int maxTier(int stoneTier) {
        return STONE_TIERS[Math.max(1, Math.min(STONE_TIERS.length - 1, stoneTier))][1];
    }

    /**
     * Returns 0 outside the table. A target from check is rarity+1, so raising rarity 2 to 3 costs
     * ESSENCE_COST[3] = 32.
     */
    public static int essenceCost(int targetRarity) {
        return targetRarity >= 0 && targetRarity < ESSENCE_COST.length ? ESSENCE_COST[targetRarity] : 0;
    }

    /** Une amélioration prête à être faite : on connait le résultat exact. */
    public record Plan(Kind kind, int tier, int from, int to, int essence, ItemStack result) {}

    /**
     * Résultat d'une vérification. {@code plan} est renseigné dès qu'on sait CE QUI va
     * être amélioré (l'aperçu peut alors expliquer pourquoi c'est bloqué). {@code reason}
     * = null si l'amélioration peut être lancée.
     */
    public record Check(Plan plan, String reason) {
        /**
         * Only a plan with no reason may be executed. A Check carrying both a plan and a reason is
         * still blocked, but lets the preview show what would be made.
         */
        public boolean ready() { return plan != null && reason == null; }
    }

    /**
     * Indexed by target rarity, doubling from 4 at index 0 to 64 at index 4 (MAX_RARITY).
     */
    public static final int[] ESSENCE_COST = {4, 8, 16, 32, 64};
    public static final int STONE_COST = 1;
    /** Chance de réussite de l'amélioration (1.0 = toujours réussie). */
    public static double SUCCESS_CHANCE = 1.0;

    /** Seules les pièces Zrikons (fabriquées) peuvent être améliorées. */
    public static boolean ZRIKONS_ONLY = true;

    public static boolean rollSuccess(RandomSource rnd) {
        // At 1.0 or above no random number is drawn. Otherwise a draw in [0,1) below the chance
        // succeeds, so 0.75 succeeds three times in four.
        return SUCCESS_CHANCE >= 1.0 || rnd.nextDouble() < SUCCESS_CHANCE;
    }

    // ── Essence de monstre : drop des monstres (mobs "élites" + boss) ──

    /** Un monstre est-il un boss (donjon / faille / Kraken / Cuboss / tag des boss) ? */
    public static boolean isBoss(Entity e) {
        // Script tags are checked first: any tag starting "donjon_boss_" or exactly "faille_boss".
        // Then the two boss classes, then the entity type's bosses tag.
        for (String tag : e.getTags()) {
            if (tag.startsWith("donjon_boss_") || tag.equals("faille_boss")) return true;
        }
        if (e instanceof CubossBase || e instanceof KrakenEntity) return true;
        return e.getType().is(Tags.EntityTypes.BOSSES);
    }

    /** Combien d'essences un monstre tombe (0 sinon). Boss → bien plus ; élite → un peu plus ; sinon chance faible. */
    public static int essenceDrop(Entity dead, RandomSource rnd) {
        // Bosses are tested before the elite tag, so an elite-tagged boss still gets the boss
        // range. With defaults a boss yields 5-8, an elite 2-3, and anything else 1 with a 20 %
        // chance.
        if (isBoss(dead)) return between(rnd, ESSENCE_BOSS_MIN, ESSENCE_BOSS_MAX);
        if (dead.getTags().contains("elvania_elite")) return between(rnd, ESSENCE_ELITE_MIN, ESSENCE_ELITE_MAX);
        return rnd.nextDouble() < ESSENCE_CHANCE ? 1 : 0;
    }

    private static int between(RandomSource rnd, int min, int max) {
        // Inclusive range: min 5, max 8 gives 5 + nextInt(4), i.e. 5 to 8. When max is not above
        // min it returns min, floored at 0, without drawing.
        return max <= min ? Math.max(0, min) : min + rnd.nextInt(max - min + 1);
    }

    /** Monstres communs : chance de tomber une essence (la plupart des kills = 0). */
    public static double ESSENCE_CHANCE = 0.20;
    public static int ESSENCE_ELITE_MIN = 2, ESSENCE_ELITE_MAX = 3;     // mobs "élites"
    public static int ESSENCE_BOSS_MIN = 5, ESSENCE_BOSS_MAX = 8;       // boss

    /** Détection type pour choisir la pierre. */
    public static Kind kindOf(ItemStack stack) {
        // Weapons are tested first, so an item both helpers recognise counts as a weapon. Null
        // means neither, which also makes the altar's gear slot refuse it.
        if (com.dornetor.mod.gear.WeaponGear.isWeaponItem(stack)) return Kind.WEAPON;
        if (com.dornetor.mod.gear.Gear.isGearItem(stack)) return Kind.ARMOR;
        return null;
    }

    /**
     * Valide tout : quelle pièce, quelle pierre, assez d'essence, et calcule la cible.
     * N'altère rien (l'appelant consomme la pierre/essence et pose le résultat).
     */
    public static Check check(ItemStack gear, ItemStack stone, ItemStack essence, Player player) {
        if (gear.isEmpty()) return new Check(null, "Pose une arme ou une armure Zrikons");
        Kind kind = kindOf(gear);
        if (kind == null) return new Check(null, "Ce n'est ni une arme ni une armure");

        // Works on a single-item copy so that normalize and raise never touch the stack sitting in
        // the slot.
        ItemStack work = gear.copyWithCount(1);
        int tier, rarity;
        if (kind == Kind.WEAPON) {
            com.dornetor.mod.gear.WeaponGear.normalize(work);
            com.dornetor.mod.gear.WeaponGear.Info info = com.dornetor.mod.gear.WeaponGear.read(work);
            if (info == null) return new Check(null, "Arme inconnue");
            if (ZRIKONS_ONLY && !info.weapon().crafted()) return new Check(null, "Seules les armes Zrikons s'améliorent");
            tier = info.weapon().tier();
            rarity = info.rarity();
        } else {
            com.dornetor.mod.gear.Gear.normalize(work, player);
            com.dornetor.mod.gear.Gear.Info info = com.dornetor.mod.gear.Gear.read(work);
            if (info == null) return new Check(null, "Armure inconnue");
            if (ZRIKONS_ONLY && !info.crafted()) return new Check(null, "Seules les armures Zrikons s'améliorent");
            tier = info.tier();
            rarity = info.rarity();
        }

        // A piece already at MAX_RARITY is rejected with no plan, so there is nothing to preview.
        if (rarity >= MAX_RARITY) return new Check(null, "Déjà " + com.dornetor.mod.gear.GearTable.rarityName(rarity));

        int to = rarity + 1;
        // raise returns EMPTY when no higher version exists; that case is reported without a plan.
        ItemStack result = raise(work, kind, to);
        if (result.isEmpty()) return new Check(null, "Pas de version " + com.dornetor.mod.gear.GearTable.rarityName(to) + " pour cette pièce");
        Plan plan = new Plan(kind, tier, rarity, to, essenceCost(to), result);

        // Pierre
        if (stone.isEmpty() || !(stone.getItem() instanceof UpgradeStoneItem s))
            return new Check(plan, "Pose une pierre d'amélioration d'" + kind.label);
        if (s.kind != kind) return new Check(plan, "Il faut une pierre d'" + kind.label + ", pas d'" + s.kind.label);
        // Example: a T2 stone accepts only tier 3, so a tier-4 piece gets "Pierre T2 : pièces de
        // tier 3 (celle-ci : T4)".
        if (tier < minTier(s.tier) || tier > maxTier(s.tier))
            return new Check(plan, "Pierre T" + s.tier + " : pièces de tier " + tierRange(s.tier) + " (celle-ci : T" + tier + ")");
        if (stone.getCount() < STONE_COST) return new Check(plan, "Il faut " + STONE_COST + " pierres");

        // Essence (le coût dépend seulement de la rareté visée)
        int have = (!essence.isEmpty() && essence.is(FoxItems.MONSTER_ESSENCE.get())) ? essence.getCount() : 0;
        if (have < plan.essence()) {
            int miss = plan.essence() - have;
            // Pluralises by the shortfall: missing 1 gives "essence", missing 3 gives "essences".
            return new Check(plan, "Il manque " + miss + " essence" + (miss > 1 ? "s" : "") + " de monstre");
        }
        return new Check(plan, null);
    }

    private static String tierRange(int stoneTier) {
        int a = minTier(stoneTier), b = maxTier(stoneTier);
        // Collapses a one-tier range to a single number: stone tier 1 gives "1-2", tier 3 gives
        // "4".
        return a == b ? String.valueOf(a) : a + "-" + b;
    }

    /** Copie montée d'un niveau : arme via sa variante, armure via la rareté. Vide si absent. */
    private static ItemStack raise(ItemStack work, Kind kind, int to) {
        // Copies again so the work stack stays as it was read, even when raising gives nothing.
        ItemStack out = work.copy();
        if (kind == Kind.WEAPON) {
            com.dornetor.mod.gear.WeaponTable.Weapon w = com.dornetor.mod.gear.WeaponTable.info(out.getItem());
            // A weapon changes item through its variant for the target rarity. No table entry, or
            // no variant at that rarity, means no upgrade.
            if (w == null || w.variant(to) == null) return ItemStack.EMPTY;
            com.dornetor.mod.gear.WeaponGear.apply(out, w, to);
            return out;
        }
        // Armor keeps its item and only has its rarity set. A false from setRarity means that
        // rarity is not available.
        return com.dornetor.mod.gear.Gear.setRarity(out, to) ? out : ItemStack.EMPTY;
    }
}
