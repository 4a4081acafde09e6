/*
 * Adds crafting drops to the loot of entities killed by a server player. Hostile mobs roll a
 * monster essence and then a level-scaled chance of a tiered magic fragment. Bosses that are not
 * Enemy get only the essence, and every other entity may give raw hides if it is an adult animal.
 * Both the default mob level and the hide tier come from zoneTier, so they follow the same zone.
 * Every item is appended to the event's drop list as an ItemEntity half a block above the corpse.
 */
package com.dornetor.mod.server.survie;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.MobScaling;
import com.dornetor.mod.gear.GearLoot;
import com.dornetor.mod.upgrade.GearUpgrade;
import com.dornetor.mod.world.WorldTravel;

import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Fragments de magie, essences de monstre et hachures.
 * Tous tombent sur le sol comme une mob-drop normale.
 *
 * Fragments :
 *  - n'existent QUE sur les mobs hostiles ;
 *  - chance qui monte avec le niveau du mob tué (ou le tier de son monde à défaut) ; les élites
 *    ont une chance 3x plus grande et peuvent en lâcher deux.
 *
 * Hachures : uniquement sur les animaux ADULTES. Tier de la peau selon le tier de la zone.
 */
public final class CraftDrops {
    private CraftDrops() {}

    // === CHANCES — tables de réglage centralisées ===============================================
    /** Chance de base du fragment. */
    public static double FRAGMENT_BASE = 0.06;
    /** Pente de la montée avec le niveau du mob : +0,6 % par niveau. */
    public static double FRAGMENT_PER_LEVEL = 0.006;
    /** Plafond de la chance (avant le bonus élite). */
    public static double FRAGMENT_MAX = 0.45;
    /** Hachures supplémentaires possibles (0-N en plus) par peau. */
    public static int HIDE_EXTRA = 1;
    // ===========================================================================================

    private static final Set<EntityType<?>> SCALY     = Set.of(EntityType.ARMADILLO, EntityType.TURTLE);
    /**
     * BIG types count as furry in hasFur and also get one extra hide on top of the random count.
     */
    private static final Set<EntityType<?>> BIG       = Set.of(EntityType.COW, EntityType.MOOSHROOM, EntityType.HORSE, EntityType.DONKEY,
                                                                         EntityType.MULE, EntityType.LLAMA, EntityType.POLAR_BEAR, EntityType.CAMEL, EntityType.HOGLIN);

    /** Tier de la zone du mob — source commune du niveau par défaut et du tier de peau. */
    private static int zoneTier(Entity e) {
        // Any tag with this prefix hands the whole decision to GearLoot.zoneTier; otherwise the
        // dimension's tier is used, with zero or negative falling back to 1.
        for (String tag : e.getTags()) if (tag.startsWith("elvania_tier_")) return GearLoot.zoneTier(e);
        int t = WorldTravel.tierOf(e.level().dimension());
        return t > 0 ? t : 1;
    }

    private static int mobLevel(Entity e) {
        if (e instanceof CustomMobEntity c && c.getMobLevel() > 0) return c.getMobLevel();
        // Fallback level sits mid-band for the zone: tier 1 gives 5, tier 2 gives 15, tier 3 gives
        // 25.
        return (zoneTier(e) - 1) * 10 + 5;
    }

    private static void drop(LivingDropsEvent event, Entity dead, Item item, int n) {
        // Zero or negative counts add nothing, so essenceDrop may return 0 to mean no essence.
        if (n <= 0) return;
        event.getDrops().add(new ItemEntity(dead.level(), dead.getX(), dead.getY() + 0.5, dead.getZ(), new ItemStack(item, n)));
    }

    public static void onDrops(LivingDropsEvent event) {
        LivingEntity dead = event.getEntity();
        // Only kills credited to a server player give these drops; environmental deaths and
        // mob-on-mob kills keep their normal loot.
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        RandomSource rnd = player.getRandom();

        if (dead instanceof Enemy) {
            // Mobs de brèche : une chance sur deux de ne rien lâcher.
            if (dead.getTags().contains("elvania_breach") && rnd.nextFloat() < 0.5F) return;
            // Essence de monstre.
            drop(event, dead, FoxItems.MONSTER_ESSENCE.get(), GearUpgrade.essenceDrop(dead, rnd));

            // Fragment de magie : chance selon le niveau du mob.
            int lvl = mobLevel(dead);
            boolean elite = dead.getTags().contains("elvania_elite");
            // The cap applies before the elite multiplier. Level 15 gives 0.06 + 0.09 = 0.15, or
            // 0.45 for an elite. From level 65 the base is capped at 0.45, and an elite's 1.35
            // makes the roll always succeed.
            double chance = Math.min(FRAGMENT_MAX, FRAGMENT_BASE + FRAGMENT_PER_LEVEL * lvl)
                    * (elite ? 3 : 1);
            // A failed roll returns here; the essence above is already added, so it is never lost
            // to this check.
            if (rnd.nextDouble() >= chance) return;
            // Fragment tier is clamped to 3, so any higher scaling tier still yields the T3
            // fragment.
            int tier = Math.min(3, MobScaling.tier(lvl));
            var frag = tier == 1 ? FoxItems.MAGIC_FRAGMENT_T1.get()
                     : tier == 2 ? FoxItems.MAGIC_FRAGMENT_T2.get()
                     : FoxItems.MAGIC_FRAGMENT_T3.get();
            // Elites get a coin flip for a second fragment; normal mobs always get exactly one.
            drop(event, dead, frag, elite && rnd.nextBoolean() ? 2 : 1);
        } else if (GearUpgrade.isBoss(dead)) {
            // Boss : essence de monstre uniquement.
            drop(event, dead, FoxItems.MONSTER_ESSENCE.get(), GearUpgrade.essenceDrop(dead, rnd));
        } else {
            // Autres mobs : cuir brut des animaux adultes.
            dropHides(dead, rnd, s -> event.getDrops().add(new ItemEntity(dead.level(),
                    dead.getX(), dead.getY() + 0.5, dead.getZ(), s)));
        }
    }

    /** Hachures d'un animal adulte. */
    public static void dropHides(LivingEntity dead, RandomSource rnd,
                                  Consumer<ItemStack> out) {
        // Non-animals and babies give nothing.
        if (!(dead instanceof Animal) || dead.isBaby()) return;       // jamais sur un bébé
        int tier = zoneTier(dead);
        if (SCALY.contains(dead.getType())) {
            // Cuirasse d'écaille : seulement à partir du tier 3 de zone.
            if (tier >= 3) out.accept(new ItemStack((ItemLike) FoxItems.RAW_SCALED_HIDE_T3.get(), 1 + rnd.nextInt(HIDE_EXTRA + 1)));
            // Scaly animals never fall through to the fur check, so a turtle below zone tier 3
            // gives nothing at all.
            return;
        }
        if (!hasFur(dead)) return;
        var hide = tier >= 2 ? FoxItems.RAW_HIDE_T2.get() : FoxItems.RAW_HIDE_T1.get();
        // With HIDE_EXTRA = 1 this gives 1 or 2 hides, or 2 or 3 for a BIG animal. HIDE_EXTRA must
        // stay at least 0 to keep the random bound positive.
        out.accept(new ItemStack(hide, 1 + rnd.nextInt(HIDE_EXTRA + 1) + (BIG.contains(dead.getType()) ? 1 : 0)));
    }

    /** Animaux à fourrure — les autres (poules…) ne lâchent pas de hachure. */
    private static boolean hasFur(Entity e) {
        var t = e.getType();
        if (BIG.contains(t) || t == EntityType.SHEEP || t == EntityType.PIG || t == EntityType.GOAT
                || t == EntityType.WOLF || t == EntityType.FOX || t == EntityType.RABBIT) return true;
        // Mobs moddés : reconnus par leur chemin d'id plutôt que par leur classe.
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(t).getPath();
        // Substring match on the registry path, so any entity type whose path contains one of
        // these words counts as furry, whatever its namespace.
        return id.contains("boar") || id.contains("bear") || id.contains("wolf");
    }
}
