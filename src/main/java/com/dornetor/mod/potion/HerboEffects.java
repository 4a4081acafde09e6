/*
 * Applies the secondary potion effects through static handlers, each of which reads the effects
 * active on an entity and then adjusts an event's numbers, adds effects or grants extra items. The
 * damage modifiers are not a listener of their own: PotionEvents.onDamage passes its running total
 * through damage and takes the result back. Per-entity hit counters and cooldown timestamps are
 * stored in each entity's persistent data under the keys below. Two handlers also keep static
 * state: a re-entry flag for the duration rewrite and a cached reflective field for fishing hooks.
 */
package com.dornetor.mod.potion;

import com.dornetor.mod.mining.Machine;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.BuiltInLootTables;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.CriticalHitEvent;
import net.neoforged.neoforge.event.entity.player.ItemFishedEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/** Effect handlers. State keys live in the entity's persistent data. */
public final class HerboEffects {

    /**
     * Attacker-side counter of hits landed under ASSAULT. It cycles 0..3 and resets when the
     * boosted hit lands or when the holder is hit.
     */
    private static final String ASSAULT_HITS = "elvania_assault_hits";
    /**
     * Game time of the last BARRIER absorption grant. A missing key reads as 0, so the first grant
     * is possible once game time reaches 1800.
     */
    private static final String BARRIER_AT = "elvania_barrier_at";
    /**
     * Game time of the killer's last CONTAGION spread. It enforces a 300-tick cooldown per player.
     */
    private static final String CONTAGION_AT = "elvania_contagion_at";

    /**
     * Set only while onEffectApplicable re-adds a shortened effect. The addEffect call raises
     * Applicable again, and this flag makes that nested call return at once instead of shortening
     * the effect a second time.
     */
    private static boolean reapplying;

    private HerboEffects() {
    }

    // ---------- damage ----------

    /** Cross-cutting incoming/outgoing damage modifiers, folded with the rest of the damage listeners. */
    static float damage(LivingDamageEvent.Pre event, LivingEntity target, float dmg) {
        // Target multipliers stack by multiplication, so PROTECTION with ROBUSTNESS gives 0.92 *
        // 0.95 = 0.874 of the incoming damage.
        if (target.hasEffect(FoxEffects.PROTECTION)) dmg *= 0.92f;
        if (target.hasEffect(FoxEffects.ROBUSTNESS)) dmg *= 0.95f;
        if (target.hasEffect(FoxEffects.FRAGILE)) dmg *= 1.03f;

        // Self-inflicted damage skips the attacker effects, so one entity never boosts, debuffs or
        // heals itself.
        if (event.getSource().getEntity() instanceof LivingEntity attacker && attacker != target) {
            if (attacker.hasEffect(FoxEffects.POWER)) dmg *= 1.06f;
            if (attacker.hasEffect(FoxEffects.ELIXIR_POWER)) dmg *= 1.05f;
            if (attacker.hasEffect(FoxEffects.WEAKENED)) dmg *= 0.95f;

            // The debuff is applied on each hit for 60 ticks, so it only lasts while the attacker
            // keeps landing hits.
            if (attacker.hasEffect(FoxEffects.FRAGILITY))
                target.addEffect(new MobEffectInstance(FoxEffects.FRAGILE, 60, 0));
            if (attacker.hasEffect(FoxEffects.WEAKENING))
                target.addEffect(new MobEffectInstance(FoxEffects.WEAKENED, 60, 0));

            if (attacker.hasEffect(FoxEffects.ASSAULT)) {
                CompoundTag data = attacker.getPersistentData();
                int hits = data.getInt(ASSAULT_HITS);
                // The counter is checked before it is incremented, so hits 1 to 3 raise it to 3
                // and the fourth hit gets the 10% boost and resets it. Every fourth hit is
                // therefore boosted.
                if (hits >= 3) {
                    dmg *= 1.10f;
                    hits = 0;
                } else {
                    hits++;
                }
                data.putInt(ASSAULT_HITS, hits);
            }

            // Heals 4% of the damage after all the multipliers above, e.g. 10 damage heals 0.4.
            // The dmg > 0 check keeps a zero hit from calling heal.
            if (attacker.hasEffect(FoxEffects.VAMPIRISM) && dmg > 0)
                attacker.heal(dmg * 0.04f);
        }

        // Taking a hit wipes the holder's own streak, so an ASSAULT holder must land four hits
        // without being struck in between.
        if (target.hasEffect(FoxEffects.ASSAULT))
            target.getPersistentData().putInt(ASSAULT_HITS, 0);

        // The check uses the damage this hit will deal, so the grant fires on the hit that would
        // take health below half. With 20 max health it adds 1 absorption, at most once per 1800
        // ticks.
        if (target.hasEffect(FoxEffects.BARRIER) && target.getHealth() - dmg < target.getMaxHealth() * 0.5f) {
            CompoundTag data = target.getPersistentData();
            long now = target.level().getGameTime();
            if (now - data.getLong(BARRIER_AT) >= 1800) {
                data.putLong(BARRIER_AT, now);
                target.setAbsorptionAmount(target.getAbsorptionAmount() + target.getMaxHealth() * 0.05f);
            }
        }
        return dmg;
    }

    // ---------- healing ----------

    public static void onHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        float amount = event.getAmount();
        // RECOVERY needs more than 100 ticks since this entity was last hurt by a mob and since it
        // last hurt one.
        if (entity.hasEffect(FoxEffects.GUARDIAN)) amount *= 1.10f;
        if (entity.hasEffect(FoxEffects.RECOVERY)
                && entity.tickCount - entity.getLastHurtByMobTimestamp() > 100
                && entity.tickCount - entity.getLastHurtMobTimestamp() > 100)
            amount *= 1.20f;

        if (entity.hasEffect(FoxEffects.TRANSFUSION)) {
            // Overheal is worked out from the already boosted amount. For example, with max 20,
            // health 19 and a heal of 5, excess is 4, the cap is 1 and absorption becomes min(1, 0
            // + 1) = 1. The outer max means existing absorption is never lowered.
            float excess = entity.getHealth() + amount - entity.getMaxHealth();
            if (excess > 0) {
                float cap = entity.getMaxHealth() * 0.05f;
                entity.setAbsorptionAmount(Math.max(entity.getAbsorptionAmount(),
                        Math.min(cap, entity.getAbsorptionAmount() + excess * 0.25f)));
            }
        }
        // The amount is written back only when an effect changed it, leaving other listeners'
        // values untouched otherwise.
        if (amount != event.getAmount()) event.setAmount(amount);
    }

    // ---------- harmful effect durations ----------

    public static void onEffectApplicable(MobEffectEvent.Applicable event) {
        if (reapplying) return;
        MobEffectInstance inst = event.getEffectInstance();
        LivingEntity entity = event.getEntity();
        // Infinite, very short (under 20 ticks) and client-side applications pass unchanged, as do
        // instances already refused by another listener.
        if (inst == null || inst.isInfiniteDuration() || inst.getDuration() < 20 || entity.level().isClientSide)
            return;
        if (event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return;
        boolean harmful = inst.getEffect().value().getCategory() == MobEffectCategory.HARMFUL;
        if (!harmful) return;

        float factor = 1f;
        if (entity.hasEffect(FoxEffects.PURIFICATION)) factor *= 0.75f;
        if (entity.hasEffect(FoxEffects.RESILIENCE) && (inst.getEffect().is(MobEffects.MOVEMENT_SLOWDOWN.getKey())
                || inst.getEffect().is(FoxEffects.FROST.getKey())))
            factor *= 0.70f;
        // Only a factor below 1 triggers the rewrite. For example, PURIFICATION and RESILIENCE
        // against slowness give 0.75 * 0.70 = 0.525, turning 200 ticks into 105.
        if (factor >= 1f) return;

        // The original instance is refused and a copy with the shorter duration is added, keeping
        // its amplifier and display flags. The finally block clears the flag even if addEffect
        // throws.
        event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
        reapplying = true;
        try {
            entity.addEffect(new MobEffectInstance(inst.getEffect(), Math.max(1, Math.round(inst.getDuration() * factor)),
                    inst.getAmplifier(), inst.isAmbient(), inst.isVisible(), inst.showIcon()));
        } finally {
            reapplying = false;
        }
    }

    // ---------- prowler / precision ----------

    public static void onVisibility(LivingEvent.LivingVisibilityEvent event) {
        // Scales the factor others use to detect this entity by 0.7.
        if (event.getEntity().hasEffect(FoxEffects.PROWLER))
            event.modifyVisibility(0.7);
    }

    public static void onCrit(CriticalHitEvent event) {
        // Works only on hits already judged critical, scaling the existing multiplier, e.g. 1.5
        // becomes 1.575.
        if (event.isCriticalHit() && event.getEntity().hasEffect(FoxEffects.PRECISION))
            event.setDamageMultiplier(event.getDamageMultiplier() * 1.05f);
    }

    // ---------- crafting ----------

    /** Boost fraction for a machine run by the given player; 0 without matching effects. */
    public static float machineBoost(Level level, UUID user, Machine m) {
        // Returns no boost for a missing user, on the client, or when the player is offline.
        if (user == null || !(level instanceof ServerLevel serverLevel)) return 0f;
        Player p = serverLevel.getServer().getPlayerList().getPlayer(user);
        if (p == null) return 0f;
        float t = 1f;
        if (p.hasEffect(FoxEffects.ARTISAN)) t *= 0.90f;
        if (p.hasEffect(FoxEffects.ELIXIR_ARTISAN)) t *= 0.95f;
        if (m == Machine.INCUBATOR && p.hasEffect(FoxEffects.HERBALIST)) t *= 0.90f;
        if (m == Machine.GREENHOUSE && p.hasEffect(FoxEffects.BOTANY)) t *= 0.95f;
        // The effects shorten a notional time factor t, and the boost is the matching rate
        // increase 1/t - 1. ARTISAN alone gives t = 0.9 and a boost of about 0.111. ARTISAN with
        // ELIXIR_ARTISAN gives t = 0.855 and a boost of about 0.170.
        return t >= 1f ? 0f : (1f / t) - 1f;
    }

    /** Growth speed multiplier near a farmer. */
    public static float growthFactor(Level level, BlockPos pos) {
        // Only the single nearest player within 24 blocks of the block centre counts. 10/9 is the
        // rate that matches a 10% shorter growth time.
        Player p = level.getNearestPlayer(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 24, false);
        return p != null && p.hasEffect(FoxEffects.GROWER) ? 1.1111112f : 1f; // 10/9
    }

    /** Rolls the bonus item count an effect grants for {@code n} items. */
    public static int bonus(Player p, Holder<MobEffect> effect, float part, int n, RandomSource rnd) {
        if (p == null || n <= 0 || !p.hasEffect(effect)) return 0;
        // The whole part of n * part is always granted and the fraction becomes a chance of one
        // more. For 7 items at 0.05, want is 0.35, giving 0 plus a 35% chance of 1. For 30 at
        // 0.10, exactly 3 are granted.
        float want = n * part;
        int whole = (int) want;
        return whole + (rnd.nextFloat() < want - whole ? 1 : 0);
    }

    /** Bonus drops for dressing: hunter and skinner. */
    public static ItemStack dressBonus(Player p, ItemStack stack, RandomSource rnd) {
        // Grows and returns the same stack object, so the caller's stack is changed in place.
        if (p == null || stack.isEmpty()) return stack;
        int add = bonus(p, FoxEffects.HUNTER, 0.05f, stack.getCount(), rnd);
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        // SKINNER is matched by substrings of the item id's path, so any item whose path contains
        // one of these words qualifies. Its roll is added on top of the HUNTER roll.
        if (id.contains("hide") || id.contains("scale") || id.contains("feather") || id.contains("leather")
                || id.contains("fur"))
            add += bonus(p, FoxEffects.SKINNER, 0.10f, stack.getCount(), rnd);
        if (add > 0) stack.grow(add);
        return stack;
    }

    // ---------- fishing ----------

    public static void onFished(ItemFishedEvent event) {
        Player p = event.getEntity();
        if (!(p.level() instanceof ServerLevel serverLevel)) return;
        // The chances add, so FISHER with MASTER_FISHER gives a 15% chance per catch.
        float chance = (p.hasEffect(FoxEffects.FISHER) ? 0.10f : 0f)
                + (p.hasEffect(FoxEffects.MASTER_FISHER) ? 0.05f : 0f);
        if (chance <= 0 || p.getRandom().nextFloat() >= chance) return;

        FishingHook hook = event.getHookEntity();
        // The extra roll uses the fishing treasure table with the hook's position, the held rod
        // and the player's luck. Its items are appended to the normal catch.
        LootParams params = new LootParams.Builder(serverLevel)
                .withParameter(LootContextParams.ORIGIN, hook.position())
                .withParameter(LootContextParams.TOOL, p.getMainHandItem())
                .withParameter(LootContextParams.THIS_ENTITY, hook)
                .withLuck(p.getLuck())
                .create(LootContextParamSets.FISHING);
        LootTable table = serverLevel.getServer().reloadableRegistries()
                .getLootTable(BuiltInLootTables.FISHING_TREASURE);
        event.getDrops().addAll(table.getRandomItems(params));
    }

    /**
     * Cached handle to FishingHook's private timeUntilLured field. If the lookup throws, it stays
     * null and the lookup is tried again on a later tick.
     */
    private static Field lured;

    /** Deep fisher: 10% chance per tick to shorten the wait for a bite. */
    public static void onHookTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof FishingHook hook) || hook.level().isClientSide) return;
        if (!(hook.getPlayerOwner() instanceof Player p) || !p.hasEffect(FoxEffects.DEEP_FISHER)) return;
        if (p.getRandom().nextFloat() >= 0.10f) return;
        try {
            if (lured == null) {
                lured = FishingHook.class.getDeclaredField("timeUntilLured");
                lured.setAccessible(true);
            }
            int time = lured.getInt(hook);
            // Removes one extra tick from the wait about one tick in ten. The > 1 check keeps the
            // handler from ever setting the timer to zero itself.
            if (time > 1) lured.setInt(hook, time - 1);
        } catch (ReflectiveOperationException ignored) {
        }
    }

    // ---------- contagion ----------

    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        if (!(event.getSource().getEntity() instanceof Player p) || !p.hasEffect(FoxEffects.CONTAGION)) return;
        MobEffectInstance poison = dead.getEffect(MobEffects.POISON);
        if (poison == null) return;
        long now = p.level().getGameTime();
        // A poisoned kill inside the 300-tick cooldown spreads nothing and does not reset the
        // timer.
        if (now - p.getPersistentData().getLong(CONTAGION_AT) < 300) return;
        p.getPersistentData().putLong(CONTAGION_AT, now);
        int count = 0;
        for (LivingEntity other : dead.level().getEntitiesOfClass(LivingEntity.class,
                dead.getBoundingBox().inflate(6), e -> e != dead && e instanceof Enemy && e.isAlive())) {
            // The counter is tested before it is incremented, so at most two nearby living enemies
            // within 6 blocks are poisoned. Each gets at least 60 ticks at the dead entity's
            // amplifier, credited to the player.
            if (count++ == 2) break;
            other.addEffect(new MobEffectInstance(MobEffects.POISON,
                    Math.max(60, poison.getDuration()), poison.getAmplifier()), p);
        }
    }
}
