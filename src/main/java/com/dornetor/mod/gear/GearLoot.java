/*
 * Rolls gear pieces from weight tables. rollRarity picks a rarity index, piece picks a weapon or
 * armour piece for a class and tier, and chest and onDrops combine the two for chest rewards and
 * mob kills. onDrops first filters on enemy type, killer, tags and a drop chance, then uses
 * zoneTier to read the tier from the mob's tags. The weights are relative, because rollRarity
 * scales by their total.
 */
package com.dornetor.mod.gear;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

/**
 * Rolls of gear pieces: mob drops and chests.
 */
public final class GearLoot {

    /** Mobs carrying this tag use the elite drop chance and rarity weights. */
    public static final String ELITE_TAG = "elvania_elite";
    /** Mobs carrying this tag never drop pieces. */
    public static final String BREACH_TAG = "elvania_breach";

    /** Chance per kill of a regular mob to drop a piece. */
    public static double MOB_CHANCE = 0.06;
    /** Chance per kill of an elite to drop a piece. */
    public static double ELITE_CHANCE = 0.15;

    /** Rarity weights, indexed like {@code GearTable.RARITY_KEYS}. */
    public static final double[] MOB_RARITY = {0.80, 0.20, 0.00, 0.00, 0.00};
    /**
     * The rows here sum to 1.0; with 0.30 for common and 0.50 for the next rarity, elites lean one
     * step above regular mobs.
     */
    public static final double[] ELITE_RARITY = {0.30, 0.50, 0.20, 0.00, 0.00};

    /** Rarity weights for a solo chest. */
    public static final double[] SOLO_CHEST = {0.15, 0.45, 0.398, 0.002, 0.00};
    /** Rarity weights for a trio chest. */
    public static final double[] TRIO_CHEST = {0.10, 0.20, 0.50, 0.17, 0.03};

    /** Breach rarity weights, one row per level. */
    public static final double[][] BREACH_STARS = {
            {0.60, 0.25, 0.1498, 0.0002, 0.00},
            {0.50, 0.30, 0.19, 0.01, 0.00},
            {0.35, 0.30, 0.27, 0.08, 0.00},
    };

    /** World dungeon final chest: drop chance and rarity weights. */
    public static final double WORLD_DUNGEON_FINAL_CHANCE = 0.50;
    /**
     * The rarity weights apply only after a separate roll against WORLD_DUNGEON_FINAL_CHANCE
     * succeeds.
     */
    public static final double[] WORLD_DUNGEON_FINAL = {0.65, 0.30, 0.05, 0.00, 0.00};

    private GearLoot() {
    }

    /** Weighted rarity roll over the given weights; returns 0 when no weight is positive. */
    public static int rollRarity(RandomSource random, double[] weights) {
        double total = 0;
        for (double w : weights) {
            // Negative weights count as zero, both in the total and in the cumulative scan below.
            total += Math.max(0, w);
        }
        if (total <= 0) {
            return 0;
        }
        // Cumulative scan: with SOLO_CHEST and a draw of 0.62, the sums are 0.15, 0.60, then
        // 0.998, so index 2 is returned.
        double r = random.nextDouble() * total;
        double acc = 0;
        for (int i = 0; i < weights.length; i++) {
            acc += Math.max(0, weights[i]);
            if (r < acc) {
                // Caps the result at 4, so longer weight arrays never yield an index past the five
                // rarities.
                return Math.min(i, 4);
            }
        }
        // Reached only through floating-point rounding at the top end; it falls back to the lowest
        // rarity.
        return 0;
    }

    /** Parses the zone-tier tag ({@code elvania_tier_N}); defaults to tier 1. */
    public static int zoneTier(Entity mob) {
        for (String tag : mob.getTags()) {
            if (tag.startsWith("elvania_tier_")) {
                try {
                    // The number is clamped to 1 to 5, so "elvania_tier_7" gives 5; a tag with an
                    // unparsable suffix is skipped and the scan continues.
                    return Math.max(1, Math.min(5, Integer.parseInt(tag.substring("elvania_tier_".length()))));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        return 1;
    }

    /** Random piece (weapon or armour) for the player's active class. */
    public static ItemStack pieceFor(ServerPlayer player, int tier, int rarity) {
        return piece(player.getRandom(), player, tier, rarity, "tout");
    }

    /** {@code genre} "arme" forces a weapon, "armure" an armour piece; otherwise a weapon 1 time in 4. */
    public static ItemStack piece(RandomSource random, ServerPlayer player, int tier, int rarity, String genre) {
        // With no player, or a player with no active class, a class is drawn uniformly from all
        // PlayerClass values.
        PlayerClass cls = player == null ? null : PlayerClass.active(player);
        if (cls == null) {
            var all = PlayerClass.values();
            cls = all[random.nextInt(all.length)];
        }
        // && binds tighter than ||, so any genre other than "arme" or "armure" gives a weapon when
        // nextInt(4) returns 0.
        boolean weapon = "arme".equals(genre)
                || !"armure".equals(genre) && random.nextInt(4) == 0;
        if (weapon) {
            var options = WeaponTable.lootable(tier, cls.id);
            if (!options.isEmpty()) {
                // Weapons have no raw quality, so a negative rarity is raised to 0.
                ItemStack w = WeaponGear.make(options.get(random.nextInt(options.size())).id(), Math.max(0, rarity));
                if (!w.isEmpty()) {
                    return w;
                }
            }
        }
        // Also reached when a weapon was wanted but no lootable weapon exists or the item could
        // not be made, so such rolls still yield armour.
        String setClass = GearTable.setClassFor(cls.id, tier);
        return Gear.make(setClass, tier, rarity, GearTable.SLOTS[random.nextInt(4)]);
    }

    /** Rolls a solo or trio chest rarity and returns a matching piece of {@code tier}. */
    public static ItemStack chest(ServerPlayer player, boolean trio, int tier) {
        // The chest rarity decides the piece, while the tier comes from the caller unchanged.
        return pieceFor(player, tier, rollRarity(player.getRandom(), trio ? TRIO_CHEST : SOLO_CHEST));
    }

    /** Mob kills may roll a piece; breach mobs never drop any. */
    public static void onDrops(LivingDropsEvent event) {
        Entity dead = event.getEntity();
        // getEntity on the damage source is the responsible entity, so for instance an arrow kill
        // still counts for the player who shot it.
        if (!(dead instanceof Enemy)
                || !(event.getSource().getEntity() instanceof ServerPlayer player)) {
            return; // only player kills, only real enemies
        }
        if (dead.getTags().contains(BREACH_TAG)) {
            return;
        }
        boolean elite = dead.getTags().contains(ELITE_TAG);
        RandomSource random = player.getRandom();
        // Drops proceed only when the draw is below the chance: 15% for elites, 6% for other mobs.
        if (random.nextDouble() >= (elite ? ELITE_CHANCE : MOB_CHANCE)) {
            return;
        }
        ItemStack piece = pieceFor(player, zoneTier(dead), rollRarity(random,
                elite ? ELITE_RARITY : MOB_RARITY));
        if (piece.isEmpty()) {
            return;
        }
        // Spawns the item half a block above the mob's position, added to this event's drop list.
        event.getDrops().add(new ItemEntity(
                dead.level(), dead.getX(), dead.getY() + 0.5, dead.getZ(), piece));
    }
}
