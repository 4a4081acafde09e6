/*
 * Runs the special moves of elite mobs on the server. Each mob carries a State whose counters
 * tick() lowers every call, and the busy lock there also freezes navigation and horizontal motion.
 * The entry points melee, ranged, onHurt and EliteGoal pick a move by elite type. Each calls begin
 * to lock the mob, set the recovery and play the clip, then queues scheduleDelayed callbacks.
 * Those callbacks gather victims through near or cone and apply hit, launch and status effects.
 * Cooldowns live in State.cd under spell names, and types without an elite branch go to PackMobs.
 */
package com.dornetor.mod.entity.elite;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobSpawnManager;
import com.dornetor.mod.entity.CustomMobType;
import com.dornetor.mod.entity.SpellVfxEntity;
import com.dornetor.mod.entity.cuboss.CubossBase;
import com.dornetor.mod.server.FreezeManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Ability engine for the elite mobs. Each elite has its own moveset with telegraphs
 * (move clip + sound, then a delayed resolve), per-spell cooldowns, and a global recovery
 * (GCD) so it paces its pressure instead of chaining everything.
 *
 * The move clips are declared per type and triggered through {@link CustomMobEntity#triggerEliteClip}.
 * The busy lock both gates movement/melee and lasts as long as the clip + impact.
 */
public final class EliteAbilities {

    /**
     * Only static members exist here, so the private constructor keeps the class from being
     * instantiated.
     */
    private EliteAbilities() {
    }

    /** Per-mob elite state. */
    public static final class State {
        /**
         * Raised only through Math.max in begin and in the parry, so a new move never shortens a
         * longer lock already running. While it is above zero, melee and ranged return at once and
         * EliteGoal keeps running.
         */
        public int busy;          // locked, committed to a move (ticks)
        /**
         * begin raises it to at least the lock length. Only EliteGoal.canUse reads it, so melee
         * and ranged may start again as soon as busy ends, while goal spells still wait.
         */
        public int gcd;           // global recovery before the next spell
        /**
         * lunge() sets this to 4. While it is positive, tick() leaves horizontal velocity alone
         * during a lock, so the push is not cancelled on the next tick.
         */
        public int lunge;         // a lunge is carrying the mob (ticks)
        public int parryCd;       // Vindicator parry cooldown (ticks)
        /**
         * While positive, onHurt negates every hit and tick() stops turning the mob toward its
         * target.
         */
        public int channel;       // Stray's channel is running (mob planted, reactive spikes)
        public int channelSpikeCd;// Stray's channel: min gap between reactive spikes
        /**
         * Only the parity matters: melee reads and then increments it, so 0 gives stage1, 1 gives
         * stage2 and 2 gives stage1 again.
         */
        public int meleeAlt;      // alternates Husk's stage1/stage2 melee combo
        /**
         * Remembers whether the speed modifier is on, so tick() touches the attribute only when
         * target presence changes.
         */
        public boolean stance;    // Vindicator hasTarget-driven move bonus currently applied
        /**
         * A missing key counts as ready. Entries are never removed, only counted down to zero.
         */
        public final Map<String, Integer> cd = new HashMap<>(); // per-spell cooldowns (ticks)

        /**
         * True when the stored count has reached zero, or when the spell has never been cast.
         */
        boolean ready(String k) {
            return cd.getOrDefault(k, 0) <= 0;
        }

        /**
         * Overwrites any remaining count, so a caller that sets without checking ready restarts
         * the cooldown from the full value.
         */
        void set(String k, int t) {
            cd.put(k, t);
        }

        /**
         * Called from the static tick(mob). Every counter stops at zero rather than going
         * negative, so zero always means idle or ready.
         */
        void tick() {
            if (busy > 0) busy--;
            if (gcd > 0) gcd--;
            if (lunge > 0) lunge--;
            if (parryCd > 0) parryCd--;
            if (channel > 0) channel--;
            if (channelSpikeCd > 0) channelSpikeCd--;
            cd.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        }
    }

    /** One-shot move clips per elite type, in the order the abilities reference them. */
    public static final Map<CustomMobType, String[]> CLIPS = new EnumMap<>(CustomMobType.class);
    /** Max move slots any clip family fills on the synced entity. */
    public static final int MAX_CLIPS = 8;

    static {
        // Array position is the slot index sent through triggerEliteClip and read back by clipAt,
        // so both depend on this order. Reordering an array changes which animation a name plays.
        CLIPS.put(CustomMobType.ELITE_ZOMBIE, new String[]{"attack_1", "attack_3", "attack_2"});
        CLIPS.put(CustomMobType.ELITE_HUSK, new String[]{"attack1_stage1", "attack1_stage2", "attack2", "attack3"});
        CLIPS.put(CustomMobType.ELITE_STRAY, new String[]{"attack_1", "attack_2", "attack_3", "attack_4"});
        CLIPS.put(CustomMobType.ELITE_BOGGED, new String[]{"attack_1", "attack_2", "attack_3"});
        CLIPS.put(CustomMobType.ELITE_PARCHED, new String[]{"attack_1", "attack_2", "attack_3"});
        CLIPS.put(CustomMobType.ELITE_PILLAGER, new String[]{"attack1", "attack2", "attack3"});
        CLIPS.put(CustomMobType.ELITE_VINDICATOR, new String[]{"attack1", "attack2", "attack3", "parry_attack"});
        CLIPS.put(CustomMobType.ELITE_EVOKER, new String[]{"attack_1", "attack_2", "attack_3", "attack_4"});
        CLIPS.put(CustomMobType.ELITE_ILLUSIONER, new String[]{"attack1", "attack2", "attack3", "tp"});
        // The shadow clone reuses the Illusioner's names, so the same clip slots serve both.
        CLIPS.put(CustomMobType.ELITE_ILLUSIONER_SHADOW, new String[]{"attack1", "attack2", "attack3", "tp"});
        CLIPS.put(CustomMobType.ELITE_RAVAGER, new String[]{"attack1", "attack2", "attack3"});
        // Normal (pack) mobs register their move lists through PackMobs.
        PackMobs.registerClips(CLIPS);
    }

    /** Clip name at the 0-based slot index for a type (order declared above), or null. */
    public static String clipAt(CustomMobType type, int i) {
        // Keys are elite types, so any variant is mapped through elite() first. A slot past the
        // end of the array yields null.
        String[] c = CLIPS.get(type.elite());
        return c != null && i < c.length ? c[i] : null;
    }

    // ------------------------------------------------------------------ plumbing

    /** Trigger a move clip by name (no-op if this mob doesn't know it). */
    static void clip(CustomMobEntity mob, String name) {
        // Linear search whose match index becomes the slot. A name missing from the type's array
        // plays nothing, but the caller's lock and timers still apply.
        String[] c = CLIPS.get(mob.getMobType().elite());
        if (c == null) return;
        for (int i = 0; i < c.length; i++) {
            if (c[i].equals(name)) {
                mob.triggerEliteClip(i);
                return;
            }
        }
    }

    /** Sets the elite toughness (knockback resistance + armor). */
    public static void applyStats(CustomMobEntity mob, CustomMobType type) {
        // 1.0 is the attribute's full value, so vanilla knockback from ordinary hits does not move
        // the elite.
        AttributeInstance kb = mob.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) kb.setBaseValue(1.0D);
        AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            // Ravager gets 25 armor (12 as a baby); every other elite gets 2.
            armor.setBaseValue(type.elite() == CustomMobType.ELITE_RAVAGER ? (type.isBaby() ? 12 : 25) : 2);
        }
    }

    /** Per-tick state upkeep. */
    public static void tick(CustomMobEntity mob) {
        // Counters drop first, so the checks below and the goal see this tick's values.
        State s = mob.elite;
        s.tick();
        LivingEntity target = mob.getTarget();
        if (s.busy > 0) {
            // Navigation is stopped on every locked tick, so pathing cannot restart in the middle
            // of a move.
            mob.getNavigation().stop();
            // Hold position during the wind-up, except a running lunge so the
            // burst keeps carrying the mob in.
            if (s.lunge <= 0) {
                Vec3 v = mob.getDeltaMovement();
                // Vertical velocity is kept, so gravity and launch lifts still act while the mob
                // is rooted horizontally.
                mob.setDeltaMovement(0, v.y, 0);
            }
            // Keep tracking the target during a wind-up, but not while the Stray's channel is running.
            if (target != null && s.channel <= 0) face(mob, target);
        }
        // Vindicator hasTarget buff: move faster while it has a target.
        CustomMobType type = mob.getMobType().elite();
        // The modifier is ADD_MULTIPLIED_TOTAL with 0.40, so final speed is multiplied by 1.4.
        // Removing by STANCE_ID before adding keeps a single copy.
        if (type == CustomMobType.ELITE_VINDICATOR) {
            boolean stance = target != null;
            if (stance != s.stance) {
                s.stance = stance;
                AttributeInstance speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed != null) {
                    speed.removeModifier(STANCE_ID);
                    if (stance) speed.addTransientModifier(new AttributeModifier(STANCE_ID, 0.40D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                }
            }
        }
        // PackMobs runs its own upkeep after the elite counters. The expiry check below then
        // applies to any mob holding elite_expire, whatever its type.
        PackMobs.tick(mob);
        // Despawn elite clones when their lifetime runs out.
        if (mob.getPersistentData().contains("elite_expire") && mob.tickCount >= mob.getPersistentData().getInt("elite_expire")) {
            ((ServerLevel) mob.level()).sendParticles(ParticleTypes.LARGE_SMOKE, mob.getX(), mob.getY() + 1.0, mob.getZ(), 20, 0.4, 0.6, 0.4, 0.05);
            // The stored value is compared with the clone's own tickCount, so a clone written with
            // 600 by shadowChannel lasts about 600 of its ticks. discard removes it without a
            // death.
            mob.discard();
        }
    }

    /** Snap yaw+head to face the target so abilities actually aim where the mob looks. */
    static void face(CustomMobEntity mob, LivingEntity target) {
        // Example: a target due south (dx 0, dz +1) gives atan2 90°, so yaw 0, which is
        // Minecraft's south. A target due east (dx +1, dz 0) gives 0°, so yaw −90, which is east.
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * (180D / Math.PI)) - 90.0F;
        // Rotation, body and head are all set, so the next fwd() and at() use this yaw at once.
        mob.setYRot(yaw);
        mob.yBodyRot = yaw;
        mob.yHeadRot = yaw;
    }

    // ------------------------------------------------------------------ reactions

    /**
     * Intercepts incoming damage for active behaviours (Vindicator parry, Stray channel, Stray low-health resist).
     * Returns null to negate the hit, or the (possibly reduced) amount to apply.
     */
    public static Float onHurt(CustomMobEntity mob, DamageSource src, float amount) {
        // Pack mobs are answered entirely by PackMobs; none of the elite reactions below run for
        // them.
        if (PackMobs.handles(mob.getMobType())) return PackMobs.onHurt(mob, src, amount);
        State s = mob.elite;
        CustomMobType type = mob.getMobType().elite();
        // The level is cast to ServerLevel, so this must only run on the server side.
        ServerLevel lvl = (ServerLevel) mob.level();

        // Vindicator parry: blocks a hit from a living attacker (70% chance, not armor-bypassing damage),
        // clangs, and weakens and slows the striker.
        if (type == CustomMobType.ELITE_VINDICATOR && s.parryCd <= 0 && mob.getTarget() != null
                && src.getEntity() instanceof LivingEntity attacker && !src.is(DamageTypeTags.BYPASSES_ARMOR)
                && mob.getRandom().nextFloat() < 0.70F) {
            // After a parry, 40 ticks must pass before the next one. The 15-tick lock and recovery
            // let the parry clip play out uninterrupted by another move.
            s.parryCd = 40;
            s.busy = Math.max(s.busy, 15);
            s.gcd = Math.max(s.gcd, 15);
            clip(mob, "parry_attack");
            sound(mob, SoundEvents.SHIELD_BLOCK, 1.0f, 0.8f);
            sound(mob, SoundEvents.ANVIL_LAND, 0.4f, 1.6f);
            Vec3 p = at(mob, 0.6, 0, 1.4);
            lvl.sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 14, 0.3, 0.2, 0.3, 0.3);
            // Both debuffs last 40 ticks at amplifier 0. They land on whoever struck, even if it
            // is not the mob's current target.
            attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 40, 0));
            attacker.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 0));
            return null; // negate the hit
        }

        // Checks run in order. An active channel negates the hit outright. Otherwise, below half
        // health, damage is scaled by 0.6: 10 damage at 40 of 100 health becomes 6, while at
        // exactly 50 the full 10 lands.
        if (type == CustomMobType.ELITE_STRAY) {
            if (s.channel > 0) {
                // While channeling, every hit is negated and answered with an ice spike
                // toward the attacker (at most one spike every 10 ticks).
                if (s.channelSpikeCd <= 0) {
                    // Example: five hits within 10 ticks produce one spike, but all five are still
                    // negated.
                    s.channelSpikeCd = 10;
                    // Turning to the hitter first makes the spike land 1.85 blocks toward it,
                    // because iceSpike aims along the current facing.
                    if (src.getEntity() instanceof LivingEntity hitter) face(mob, hitter);
                    iceSpike(mob, 1.85D, 1.0);
                }
                return null; // the channel eats the hit
            }
            // Frostbound: below half health it shrugs off more damage.
            if (mob.getHealth() < mob.getMaxHealth() * 0.5F) return amount * 0.6F;
        }
        return amount;
    }

    // ------------------------------------------------------------------ goal-driven abilities

    /**
     * Melee override. Returns true when this attack was handled as a special move (or the mob
     * is still busy); other types are delegated to PackMobs.
     */
    public static boolean melee(CustomMobEntity mob, LivingEntity target) {
        State s = mob.elite;
        if (s.busy > 0) return true;
        CustomMobType type = mob.getMobType().elite();
        RandomSource rnd = mob.getRandom();
        // Facing before the switch makes every cone below aim at the target's current position,
        // not the mob's old heading.
        face(mob, target);
        switch (type) {
            case ELITE_ZOMBIE -> {
                // Even split between the single heavy swing and the two-strike combo.
                if (rnd.nextBoolean()) {
                    begin(mob, "attack_1", 20); // heavy swing with knockback
                    sound(mob, SoundEvents.ZOMBIE_ATTACK_IRON_DOOR, 1f, 1.1f);
                    // Damage resolves 8 ticks into the 20-tick lock; every delay in these moves is
                    // counted from the cast call.
                    mob.scheduleDelayed(8, () -> {
                        for (LivingEntity e : cone(mob, 140, 3.5)) {
                            hit(mob, e, 1.0);
                            launch(e, fwd(mob), 0.5, 0.10);
                            crit(mob, e);
                        }
                    });
                } else {
                    begin(mob, "attack_3", 30); // two swings, each with Slowness II
                    // Strikes land at delays 6 and 17 inside the 30-tick lock. Each applies
                    // Slowness amplifier 1 (level II) for 40 ticks to every victim hit.
                    mob.scheduleDelayed(6, () -> swing(mob, 140, 3.5, 0.9, MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                    mob.scheduleDelayed(17, () -> swing(mob, 140, 3.5, 0.9, MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                }
            }
            case ELITE_HUSK -> {
                // Post-increment reads the old value: 0 plays stage1 with a 15-tick lock, and 1
                // plays stage2 with a 20-tick lock.
                boolean two = (s.meleeAlt++ & 1) == 1;
                begin(mob, two ? "attack1_stage2" : "attack1_stage1", two ? 20 : 15);
                sound(mob, SoundEvents.HUSK_AMBIENT, 1f, 0.8f);
                // Both stages strike at 8 ticks in a 135° cone of 2.5 blocks and apply Hunger
                // amplifier 3 for 100 ticks; only the clip and the lock length differ.
                mob.scheduleDelayed(8, () -> swing(mob, 135, 2.5, 1.0, MobEffects.HUNGER, 100, 3));
            }
            case ELITE_STRAY -> {
                begin(mob, "attack_1", 15); // fast swing: slow, knockback, crit on hit
                // Resolves at 9 of the 15-tick lock; each victim gets Slowness amplifier 0 for 100
                // ticks and a 0.3 push.
                mob.scheduleDelayed(9, () -> {
                    for (LivingEntity e : cone(mob, 120, 3.0)) {
                        hit(mob, e, 1.0);
                        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 0));
                        launch(e, fwd(mob), 0.3, 0.10);
                        crit(mob, e);
                    }
                });
            }
            case ELITE_BOGGED -> {
                // Same timing as the Zombie's heavy swing but in a narrower 120° cone of 3 blocks.
                begin(mob, "attack_1", 20); // swing with knockback, no effects, +crits
                mob.scheduleDelayed(8, () -> {
                    for (LivingEntity e : cone(mob, 120, 3.0)) {
                        hit(mob, e, 1.0);
                        launch(e, fwd(mob), 0.5, 0.10);
                        crit(mob, e);
                    }
                });
            }
            case ELITE_PARCHED -> {
                // Three moves, all applying Weakness scaled by level: a narrow swing, a wide
                // swing followed by a heavy hit, and a ground slam that throws victims up.
                int pick = rnd.nextInt(3);
                if (pick == 0) {
                    begin(mob, "attack_1", 12); // narrow swing
                    mob.scheduleDelayed(5, () -> swing(mob, 75, 3.3, 1.0, MobEffects.WEAKNESS, 100, 1));
                } else if (pick == 1) {
                    // Wide swing, then a heavy hit that always includes the target if in reach.
                    begin(mob, "attack_2", 24); // 180° sweep
                    mob.scheduleDelayed(5, () -> swing(mob, 180, 4.5, 1.0, MobEffects.WEAKNESS, 100, 1));
                    // Resolves at 15, after the sweep at 5. The narrow 75° cone can miss a target
                    // that drifted sideways, so the target is added by distance alone when it is
                    // within 4.5 blocks.
                    mob.scheduleDelayed(15, () -> {
                        List<LivingEntity> hitList = cone(mob, 75, 4.5);
                        if (target.isAlive() && !hitList.contains(target) && mob.distanceTo(target) <= 4.5) {
                            hitList.add(target);
                        }
                        sound(mob, SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 1.1f);
                        for (LivingEntity e : hitList) {
                            hit(mob, e, 1.5);
                            // weak(mob, 1) gives amplifier 0 for a level-1 mob and 1 for level 2
                            // or higher.
                            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, weak(mob, 1)));
                            crit(mob, e);
                        }
                    });
                } else {
                    // Ground slam: a big smash at melee range that throws victims upward.
                    begin(mob, "attack_3", 22);
                    mob.scheduleDelayed(10, () -> {
                        // The slam centre is 1.2 blocks ahead at foot height. Victims are taken in
                        // a 3.5-block sphere around it, plus the target if it is within 4.5 blocks
                        // of the mob.
                        Vec3 p = at(mob, 1.2, 0, 0);
                        slamFx(mob, p, 2.5);
                        List<LivingEntity> hitList = near(mob, p, 3.5);
                        if (target.isAlive() && !hitList.contains(target) && mob.distanceTo(target) <= 4.5) {
                            hitList.add(target);
                        }
                        // launch with Vec3.ZERO adds no horizontal push, only 0.9 upward on top of
                        // any rising motion.
                        for (LivingEntity e : hitList) { hit(mob, e, 1.8); e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 100, weak(mob, 1))); launch(e, Vec3.ZERO, 0, 0.90); }
                    });
                }
            }
            // Random index 0 to 2; vindicatorCombo treats anything other than 0 and 1 as the
            // longest combo.
            case ELITE_VINDICATOR -> vindicatorCombo(mob, rnd.nextInt(3));
            // The shadow clone runs the same combo, but only the real Illusioner's follow-up can
            // summon shadows.
            case ELITE_ILLUSIONER, ELITE_ILLUSIONER_SHADOW -> illusionerCombo(mob);
            case ELITE_RAVAGER -> {
                if (rnd.nextBoolean()) {
                    begin(mob, "attack2", 18); // roar: lift, then hit
                    sound(mob, SoundEvents.RAVAGER_ROAR, 1f, 1.2f);
                    // The lift comes at 6, and each victim gets its own hit 6 ticks later (12
                    // after the cast) while airborne. The victim list is fixed at 6, so anyone who
                    // walks in after that is not hit.
                    mob.scheduleDelayed(6, () -> {
                        for (LivingEntity e : cone(mob, 150, 4.5)) {
                            launch(e, fwd(mob), 0.10, 0.75);
                            mob.scheduleDelayed(6, () -> hit(mob, e, 1.0));
                        }
                    });
                } else {
                    // Resolves at 9 of an 18-tick lock, in the widest melee cone here (160°, 4.5
                    // blocks).
                    begin(mob, "attack3", 20); // heavy swing with Slowness IV
                    sound(mob, SoundEvents.RAVAGER_ATTACK, 1f, 0.9f);
                    mob.scheduleDelayed(9, () -> {
                        for (LivingEntity e : cone(mob, 160, 4.5)) {
                            hit(mob, e, 1.0);
                            // Slowness amplifier 3 (level IV) for 60 ticks.
                            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 3));
                            launch(e, fwd(mob), 0.6, 0.50);
                            crit(mob, e);
                        }
                    });
                }
            }
            // Types handled by PackMobs return its answer directly, skipping the true below.
            default -> { return PackMobs.melee(mob, target); }
        }
        return true; // every branch produced a special move
    }

    // ---------------------------------------------------- Vindicator: sword flourishes

    /** Three sword combos, each ending in a fire burst. */
    private static void vindicatorCombo(CustomMobEntity mob, int which) {
        // Each combo's last step lands before its lock ends (18 of 25, 17 of 25, 32 of 38), so
        // melee, ranged and the goal cannot start another move mid-combo.
        switch (which) {
            case 0 -> { // swing → fire burst
                begin(mob, "attack1", 25);
                sound(mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.8f);
                // Slowness amplifier 4 for 20 ticks on each swing: a near stop that wears off
                // quickly.
                mob.scheduleDelayed(5, () -> swing(mob, 130, 3.4, 1.0, MobEffects.MOVEMENT_SLOWDOWN, 20, 4));
                mob.scheduleDelayed(18, () -> fireBurst(mob, 165, 5.5));
            }
            case 1 -> { // wide swing → lunge → wide swing → fire burst
                begin(mob, "attack2", 25);
                sound(mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.8f);
                mob.scheduleDelayed(5, () -> swing(mob, 170, 3.4, 1.0, MobEffects.MOVEMENT_SLOWDOWN, 20, 4));
                // The lunge at 11 falls between the swings at 5 and 13. It pushes the mob forward
                // at 0.5, so the second swing reaches a backing-off target.
                mob.scheduleDelayed(11, () -> lunge(mob, 0.5));
                mob.scheduleDelayed(13, () -> swing(mob, 170, 3.4, 1.0, MobEffects.MOVEMENT_SLOWDOWN, 20, 4));
                mob.scheduleDelayed(17, () -> fireBurst(mob, 165, 5.5));
            }
            default -> { // swing → lunge → swing → lunge → swing → fire burst
                // The longest lock, 38 ticks, covers swings at 6, 14 and 20, lunges of 0.35 at 12
                // and 17, and a wider 6.5-block burst at 32.
                begin(mob, "attack3", 38);
                sound(mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.8f);
                mob.scheduleDelayed(6, () -> swing(mob, 135, 3.4, 1.0, MobEffects.MOVEMENT_SLOWDOWN, 20, 4));
                mob.scheduleDelayed(12, () -> lunge(mob, 0.35));
                mob.scheduleDelayed(14, () -> swing(mob, 175, 3.4, 1.0, MobEffects.MOVEMENT_SLOWDOWN, 20, 4));
                mob.scheduleDelayed(17, () -> lunge(mob, 0.35));
                mob.scheduleDelayed(20, () -> swing(mob, 175, 3.4, 1.0, MobEffects.MOVEMENT_SLOWDOWN, 20, 4));
                mob.scheduleDelayed(32, () -> fireBurst(mob, 165, 6.5));
            }
        }
    }

    /** Combo finisher: a wide fire cone that blinds, sets ablaze, and shoves back. */
    private static void fireBurst(CustomMobEntity mob, double angle, double r) {
        ServerLevel lvl = (ServerLevel) mob.level();
        // Particles appear 0.8 ahead at height 1.5, while the damage uses the full cone measured
        // from the mob's feet.
        Vec3 p = at(mob, 0.8, 0, 1.5);
        lvl.sendParticles(ParticleTypes.FLAME, p.x, p.y, p.z, 25, 0.4, 0.3, 0.4, 0.15);
        lvl.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y, p.z, 10, 0.3, 0.3, 0.3, 0.05);
        sound(mob, SoundEvents.BLAZE_SHOOT, 1f, 0.9f);
        for (LivingEntity e : cone(mob, angle, r)) {
            hit(mob, e, 1.0);
            // Blindness amplifier 2 for 25 ticks. Fire is raised to at least 25 ticks without
            // cutting a longer burn short.
            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 25, 2));
            e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 25));
            launch(e, fwd(mob), 0.35, 0.20);
        }
    }

    // ------------------------------------------------------ Illusioner: blow chain + kunais

    private static void illusionerCombo(CustomMobEntity mob) {
        // The 34-tick lock covers the three poison swings at 3, 9 and 17. Each swing deals 0.6 of
        // attack and applies Poison amplifier 0 for 100 ticks.
        begin(mob, "attack1", 34); // triple-hit blow combo (poison)
        sound(mob, SoundEvents.ILLUSIONER_AMBIENT, 1f, 1.3f);
        for (int t : new int[]{3, 9, 17}) {
            mob.scheduleDelayed(t, () -> swing(mob, 165, 3.0, 0.6, MobEffects.POISON, 100, 0));
        }
        // Follow-up: 65% chance of a kunai volley after the combo.
        mob.scheduleDelayed(35, () -> {
            // Runs at 35, one tick after the lock ends. The roll fails 35% of the time, and a dead
            // caster never fires.
            if (!mob.isAlive() || mob.getRandom().nextFloat() >= 0.65F) return;
            kunaiVolley(mob);
            // Only the real Illusioner may then summon its shadows (45% chance, on cooldown).
            if (mob.getMobType().elite() == CustomMobType.ELITE_ILLUSIONER) {
                // The shadow roll comes 40 ticks after the volley starts, once its 30-tick lock is
                // over. shadowChannel still refuses while its own 400-tick cooldown runs.
                mob.scheduleDelayed(40, () -> {
                    if (mob.isAlive() && mob.getRandom().nextFloat() < 0.45F) shadowChannel(mob);
                });
            }
        });
    }

    private static void kunaiVolley(CustomMobEntity mob) {
        // Rings fire at 8, 13, 18 and 23, all inside the 30-tick lock.
        begin(mob, "attack2", 30); // four rings of eight kunais
        for (int w = 0; w < 4; w++) {
            // Even rings point at yaw + 0°, 45° and so on; odd rings point at yaw + 22.5°, 67.5°
            // and so on. Together the four rings cover 16 directions 22.5° apart.
            final boolean odd = (w & 1) == 1; // offset rings so the fan leaves no safe gap
            mob.scheduleDelayed(8 + w * 5, () -> {
                if (!mob.isAlive()) return;
                sound(mob, SoundEvents.ARROW_SHOOT, 1f, 1.5f);
                ServerLevel lvl = (ServerLevel) mob.level();
                Vec3 from = mob.position().add(0, 1.3, 0);
                for (int i = 0; i < 8; i++) {
                    // Uses Minecraft's yaw convention, so yaw 0 gives (0, 0, 1), south, matching
                    // fwd(). The yaw is read when each ring fires, so the pattern turns with the
                    // mob.
                    double a = Math.toRadians(mob.getYRot() + i * 45 + (odd ? 22.5 : 0));
                    Vec3 dir = new Vec3(-Math.sin(a), 0, Math.cos(a));
                    // Each kunai starts 0.8 blocks out from a point 1.3 above the feet, with 0.6
                    // of attack passed as damage and poison() set.
                    EliteProjectileEntity.shoot(lvl, mob, "kunai", from.add(dir.scale(0.8)), dir, 0.9, (float) (atk(mob) * 0.6), 20).poison();
                }
            });
        }
    }

    /**
     * Shadow reinforcement: an 11s channel with +25 armor, two temporary shadow clones that share
     * the caster's target, and a kunai ring every 2s.
     */
    private static void shadowChannel(CustomMobEntity mob) {
        State s = mob.elite;
        // The cooldown is checked and set here rather than by the caller, so a failed 45% roll
        // never spends it.
        if (!s.ready("shadows")) return;
        s.set("shadows", 400); // 20s
        // Locks melee, ranged and the goal for 220 ticks; the clone spawn and all four kunai rings
        // fall inside that window.
        begin(mob, "attack3", 220); // 11s channel
        AttributeInstance armor = mob.getAttribute(Attributes.ARMOR);
        if (armor != null) {
            // Removing by CHANNEL_ARMOR_ID first keeps a single +25 armor modifier. The removal
            // scheduled at 220 ends it together with the lock.
            armor.removeModifier(CHANNEL_ARMOR_ID);
            armor.addTransientModifier(new AttributeModifier(CHANNEL_ARMOR_ID, 25.0, AttributeModifier.Operation.ADD_VALUE));
        }
        mob.scheduleDelayed(220, () -> {
            if (armor != null) armor.removeModifier(CHANNEL_ARMOR_ID);
        });
        sound(mob, SoundEvents.ILLUSIONER_CAST_SPELL, 1f, 0.8f);
        mob.scheduleDelayed(5, () -> {
            if (!mob.isAlive()) return;
            ServerLevel lvl = (ServerLevel) mob.level();
            for (int i = 0; i < 2; i++) {
                // Each clone gets its own random angle on a 2.5-block circle and is dropped to the
                // surface, so the two may land close together.
                double a = mob.getRandom().nextDouble() * Math.PI * 2;
                Vec3 p = ground(lvl, mob.position().add(Math.cos(a) * 2.5, 0, Math.sin(a) * 2.5));
                CustomMobEntity shadow = CustomMobSpawnManager
                        .spawnAt(lvl, p.x, p.y, p.z, CustomMobType.ELITE_ILLUSIONER_SHADOW, mob.getMobLevel());
                if (shadow != null) {
                    // Only tags with these three prefixes are copied to the clone; all others stay
                    // on the caster alone.
                    for (String t : mob.getTags()) if (t.startsWith("donjon") || t.startsWith("elvania") || t.startsWith("breche")) shadow.addTag(t);
                    // tick() compares this with the clone's own tickCount, so the clone is removed
                    // after about 600 ticks of its life.
                    shadow.getPersistentData().putInt("elite_expire", 600);
                    // The target is copied once at spawn; later changes to the caster's target are
                    // not followed.
                    shadow.setTarget(mob.getTarget()); // shadows share the caster's target
                    lvl.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 1.0, p.z, 20, 0.4, 0.6, 0.4, 0.05);
                    lvl.sendParticles(ParticleTypes.WARPED_SPORE, p.x, p.y + 1.0, p.z, 12, 0.4, 0.6, 0.4, 0.05);
                }
            }
        });
        // A kunai ring every 2s while channeling.
        for (int k = 1; k <= 4; k++) {
            // Rings fire at 40, 80, 120 and 160. Each re-faces the current target first, so the
            // 45° pattern is anchored on it; unlike kunaiVolley, there is no 22.5° offset.
            mob.scheduleDelayed(40 * k, () -> {
                if (!mob.isAlive()) return;
                LivingEntity t = mob.getTarget();
                if (t != null) face(mob, t);
                ServerLevel l = (ServerLevel) mob.level();
                Vec3 from = mob.position().add(0, 1.3, 0);
                for (int i = 0; i < 8; i++) {
                    double a = Math.toRadians(mob.getYRot() + i * 45);
                    Vec3 dir = new Vec3(-Math.sin(a), 0, Math.cos(a));
                    EliteProjectileEntity.shoot(l, mob, "kunai", from.add(dir.scale(0.8)), dir, 0.9, (float) (atk(mob) * 0.6), 20).poison();
                }
                sound(mob, SoundEvents.ARROW_SHOOT, 1f, 1.5f);
            });
        }
    }

    /**
     * Ranged attack. Picks among the elite's kit per its cooldowns, locks the mob for the cast, then
     * resolves the effect after a delay; other types are delegated to PackMobs.
     */
    public static void ranged(CustomMobEntity mob, LivingEntity target) {
        State s = mob.elite;
        if (s.busy > 0) return;
        face(mob, target);
        RandomSource rnd = mob.getRandom();
        ServerLevel lvl = (ServerLevel) mob.level();
        switch (mob.getMobType().elite()) {
            case ELITE_PILLAGER -> {
                // Close + TNT off cooldown → TNT blast; else a crossbow shot.
                if (mob.distanceToSqr(target) <= 36 && s.ready("tnt")) {
                    s.set("tnt", 100); // 5s
                    begin(mob, "attack3", 55);
                    sound(mob, SoundEvents.TNT_PRIMED, 1f, 1f);
                    // Explosion in front of the mob: blinds, sets ablaze, and throws victims away.
                    mob.scheduleDelayed(14, () -> {
                        if (!mob.isAlive()) return;
                        // The blast point is 1.5 ahead and 0.5 up, taken from the facing at the
                        // moment it resolves (14 ticks in).
                        Vec3 p = at(mob, 1.5, 0, 0.5);
                        lvl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, p.x, p.y, p.z, 1, 0, 0, 0, 0);
                        lvl.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 0.5, p.z, 20, 0.8, 0.5, 0.8, 0.05);
                        sound(mob, SoundEvents.GENERIC_EXPLODE.value(), 1.2f, 1.0f);
                        for (LivingEntity e : near(mob, p, 4.0)) {
                            hit(mob, e, 1.0);
                            e.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 100, 0));
                            e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 100));
                            // The push runs from the blast point to the victim, with height
                            // removed. A victim exactly at the point gets only the 0.4 lift, since
                            // launch skips near-zero directions.
                            launch(e, e.position().subtract(p).multiply(1, 0, 1), 0.5, 0.4);
                        }
                    });
                    // break inside this arrow-case block leaves the outer switch, so the crossbow
                    // shot below is skipped.
                    break;
                }
                boolean two = rnd.nextBoolean();
                // attack2 fires at 12 in a 20-tick lock; attack1 fires at 7 in a 15-tick lock.
                begin(mob, two ? "attack2" : "attack1", two ? 20 : 15);
                sound(mob, SoundEvents.CROSSBOW_LOADING_END.value(), 1f, 0.9f);
                mob.scheduleDelayed(two ? 12 : 7, () -> {
                    if (!mob.isAlive() || !target.isAlive()) return;
                    Arrow arrow = new Arrow(lvl, mob, new ItemStack(Items.ARROW), null);
                    arrow.setPos(mob.getX(), mob.getY() + 1.4, mob.getZ());
                    // Manual launch with a slight upward arc.
                    double dx = target.getX() - mob.getX();
                    // Aims at 40% of the target's height, from an arrow start 1.4 above the mob's
                    // feet.
                    double dy = target.getY(0.4D) - arrow.getY();
                    double dz = target.getZ() - mob.getZ();
                    double dist = Math.sqrt(dx * dx + dz * dz);
                    // Extra lift grows with horizontal range: at 10 blocks, 10 × 0.12 = 1.2 is
                    // added to dy. Velocity is 1.6 and inaccuracy 2.0.
                    arrow.shoot(dx, dy + dist * 0.12D, dz, 1.6F, 2.0F);
                    // Base damage is 0.6 of attack with a floor of 1.0: atk 5 gives 3.0, and atk 1
                    // gives 1.0.
                    arrow.setBaseDamage(Math.max(1.0, atk(mob) * 0.6));
                    // Slowness amplifier 1 for 40 ticks goes to whatever the arrow hits.
                    arrow.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                    // Players cannot pick the arrow up.
                    arrow.pickup = AbstractArrow.Pickup.DISALLOWED;
                    lvl.addFreshEntity(arrow);
                    sound(mob, SoundEvents.CROSSBOW_SHOOT, 1f, 1.2f);
                });
            }
            case ELITE_EVOKER -> {
                // Target in line ahead at mid range: swords or meteors. Otherwise any of the four
                // spells; vexes only when off cooldown and under the summon cap.
                double d = mob.distanceTo(target);
                // In line means 4.6 to 10 blocks away and within a 35° cone, that is 17.5° either
                // side of the facing.
                boolean inLine = d >= 4.6 && d <= 10.0 && inCone(mob, target, 35);
                int pick;
                if (inLine) {
                    pick = rnd.nextBoolean() ? 1 : 2;
                } else {
                    pick = rnd.nextInt(4);
                    // The reroll is nextInt(3), so a blocked vex becomes fangs, swords or meteors
                    // with equal odds; vex is never retried.
                    if (pick == 3 && (!s.ready("vex") || countSummons(mob) >= 3)) pick = rnd.nextInt(3);
                }
                switch (pick) {
                    case 0 -> evokerFangs(mob);
                    case 1 -> evokerSwords(mob, target);
                    case 2 -> evokerMeteors(mob);
                    default -> evokerVex(mob);
                }
            }
            default -> PackMobs.ranged(mob, target);
        }
    }

    private static void evokerFangs(CustomMobEntity mob) {
        // Rings go out at ticks 7, 11 and 15.
        begin(mob, "attack_1", 25); // three rings of fangs from the center out
        sound(mob, SoundEvents.EVOKER_PREPARE_ATTACK, 1f, 1f);
        ServerLevel lvl = (ServerLevel) mob.level();
        double[] radii = {2.0, 4.0, 6.0};
        int[] counts = {6, 10, 14};
        for (int r = 0; r < radii.length; r++) {
            double radius = radii[r];
            int n = counts[r];
            // radius and n are copied into locals so each lambda captures its own ring's values
            // instead of the changing loop counter.
            mob.scheduleDelayed(7 + r * 4, () -> {
                if (!mob.isAlive()) return;
                sound(mob, SoundEvents.EVOKER_FANGS_ATTACK, 1f, 1f);
                for (int i = 0; i < n; i++) {
                    // Evenly spaced: the 6 fangs at radius 2 sit 60° apart, about 2 blocks from
                    // their neighbours. Each strike covers 1.4 blocks, so neighbouring strike
                    // areas overlap.
                    double a = (Math.PI * 2) * i / n;
                    Vec3 p = ground(lvl, mob.position().add(Math.cos(a) * radius, 0, Math.sin(a) * radius));
                    // Fang sprite with a random rotation.
                    vfx(lvl, "elite_evoker_fangs", p, mob.getRandom().nextFloat() * 360f, 24);
                    // Each fang resolves 6 ticks after its sprite appears. Because hit() clears
                    // invulnerableTime, a victim inside two overlapping fang areas takes both
                    // hits.
                    mob.scheduleDelayed(6, () -> {
                        for (LivingEntity e : near(mob, p, 1.4)) {
                            hit(mob, e, 1.2);
                            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 80, weak(mob, 2)));
                            e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 100, 0)); // mining fatigue
                            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 65, 1));
                        }
                    });
                }
            });
        }
    }

    private static void evokerSwords(CustomMobEntity mob, LivingEntity target) {
        begin(mob, "attack_2", 30); // five swords held, then flung at the target
        sound(mob, SoundEvents.EVOKER_CAST_SPELL, 1f, 1f);
        ServerLevel lvl = (ServerLevel) mob.level();
        // Runs 3 ticks in. The direction is taken once, toward the target's mid-height at that
        // moment, so all five swords fly at where the target stood then.
        mob.scheduleDelayed(3, () -> {
            if (!mob.isAlive()) return;
            // Magic circle in front of the mob.
            Vec3 c = at(mob, 1.7, 0, 2.0);
            // The circle sprite sits 1.06 below the circle centre, which is 1.7 ahead at height
            // 2.0.
            vfx(lvl, "elite_evoker_circle", c.add(0, -1.06, 0), mob.getYRot(), 30);
            Vec3 dir = target.position().add(0, target.getBbHeight() * 0.5, 0).subtract(c).normalize();
            // Five sword positions around the circle.
            double[][] offs = {{2.6, 0, 2.0}, {2.35, 0.85, 2.65}, {2.35, -0.85, 2.65}, {2.35, 0.85, 1.3}, {2.35, -0.85, 1.3}};
            for (double[] o : offs) {
                // Damage is 1.5 times attack.
                EliteProjectileEntity.held(lvl, mob, "evoker_sword", at(mob, o[0], o[1], o[2]), dir,
                        1.2, (float) (atk(mob) * 1.5), 22, 50);
            }
        });
    }

    private static void evokerMeteors(CustomMobEntity mob) {
        begin(mob, "attack_3", 30); // red circle → blazing strikes on the ground under the targets
        sound(mob, SoundEvents.EVOKER_PREPARE_SUMMON, 1f, 0.7f);
        ServerLevel lvl = (ServerLevel) mob.level();
        mob.scheduleDelayed(3, () -> {
            if (mob.isAlive()) vfx(lvl, "elite_evoker_circle_red", at(mob, 1.7, 0, 0.94), mob.getYRot(), 30);
        });
        for (int wave = 0; wave < 2; wave++) {
            // Waves fire at 13 and 23 ticks, each picking victims afresh.
            mob.scheduleDelayed(13 + wave * 10, () -> {
                if (!mob.isAlive()) return;
                // Up to three victims within 18 blocks are struck per wave.
                List<LivingEntity> targets = near(mob, mob.position(), 18);
                int n = 0;
                for (LivingEntity t : targets) {
                    // n++ compares the old value, so strikes happen for n = 0, 1 and 2, and a
                    // fourth victim breaks the loop.
                    if (n++ >= 3) break;
                    // The strike lands near where the target currently stands, with random spread.
                    Vec3 p = t.position().add(mob.getRandom().triangle(0, 2), 0, mob.getRandom().triangle(0, 2));
                    meteor(mob, p);
                }
            });
        }
    }

    /** One blazing strike: fire particles fall onto the marked ground, then the impact. */
    private static void meteor(CustomMobEntity mob, Vec3 p) {
        ServerLevel lvl = (ServerLevel) mob.level();
        // The ground point is fixed when the strike is queued; everything below reuses it.
        Vec3 g = ground(lvl, p);
        for (int k = 0; k < 4; k++) {
            // k = 0 to 3 puts falling puffs at 6, 4.5, 3 and 1.5 above the ground, at ticks 0, 3,
            // 6 and 9. The impact follows at 14.
            double y = g.y + 6.0 - k * 1.5;
            mob.scheduleDelayed(k * 3, () -> {
                lvl.sendParticles(ParticleTypes.FLAME, g.x, y, g.z, 10, 0.2, 0.4, 0.2, 0.02);
                lvl.sendParticles(ParticleTypes.LAVA, g.x, y, g.z, 2, 0.1, 0.2, 0.1, 0);
            });
        }
        mob.scheduleDelayed(14, () -> {
            lvl.sendParticles(ParticleTypes.EXPLOSION, g.x, g.y + 0.3, g.z, 2, 0.4, 0.2, 0.4, 0);
            lvl.sendParticles(ParticleTypes.FLAME, g.x, g.y + 0.3, g.z, 25, 0.8, 0.3, 0.8, 0.1);
            lvl.playSound(null, g.x, g.y, g.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 1.0F, 1.3F);
            // Impact radius is 2.5. Fire is raised to at least 80 ticks, and victims are pushed
            // horizontally away from the point.
            for (LivingEntity e : near(mob, g, 2.5)) {
                hit(mob, e, 1.0);
                e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 80));
                launch(e, e.position().subtract(g).multiply(1, 0, 1), 0.30, 0.30);
            }
        });
    }

    private static void evokerVex(CustomMobEntity mob) {
        State s = mob.elite;
        // ranged checks this 300-tick cooldown, together with the summon count, before it chooses
        // vex.
        s.set("vex", 300); // 15s
        begin(mob, "attack_4", 30); // quick cast: summon three vexes
        sound(mob, SoundEvents.EVOKER_PREPARE_SUMMON, 1f, 1f);
        ServerLevel lvl = (ServerLevel) mob.level();
        mob.scheduleDelayed(14, () -> {
            if (!mob.isAlive()) return;
            for (int i = 0; i < 3; i++) {
                // Three vexes 120° apart on a 2-block circle, 1.5 above the feet.
                double a = (Math.PI * 2) * i / 3;
                EliteFlyerEntity.spawn(lvl, mob, EliteFlyerEntity.Kind.VEX,
                        mob.position().add(Math.cos(a) * 2.0, 1.5, Math.sin(a) * 2.0), atk(mob) * 0.5, 600);
            }
        });
    }

    /** Live summons tagged as owned by this elite - vexes and flies (the cap is shared). */
    static int countSummons(CustomMobEntity mob) {
        // Summons are matched by this per-caster tag. Only flyers within 40 blocks of the caster's
        // box count, and both kinds share the count: Husk flies need fewer than 2, Evoker vexes
        // fewer than 3.
        String tag = "elite_summon:" + mob.getUUID();
        return mob.level().getEntitiesOfClass(EliteFlyerEntity.class, mob.getBoundingBox().inflate(40),
                e -> e.isAlive() && e.getTags().contains(tag)).size();
    }

    // ------------------------------------------------------------------ ability goal

    /** Goal that casts each elite's special abilities when they are off cooldown and in range. */
    public static final class EliteGoal extends Goal {
        private final CustomMobEntity mob;

        EliteGoal(CustomMobEntity mob) {
            this.mob = mob;
            // The MOVE and LOOK flags make the vanilla goal selector hold back other goals
            // claiming movement or looking while this one runs.
            this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        public static EliteGoal of(CustomMobEntity mob) {
            return new EliteGoal(mob);
        }

        @Override
        public boolean canUse() {
            State s = mob.elite;
            // Any lock or recovery left from an earlier move blocks a new spell, and a no-AI mob
            // never casts.
            if (s.busy > 0 || s.gcd > 0 || mob.isNoAi()) return false;
            LivingEntity t = mob.getTarget();
            if (t == null || !t.isAlive()) return false;
            double d = mob.distanceTo(t);
            RandomSource rnd = mob.getRandom();
            switch (mob.getMobType().elite()) {
                case ELITE_ZOMBIE:
                    // The wave needs the target 0.5 to 6 blocks away inside a 45° cone.
                    return s.ready("wave") && d >= 0.5 && d <= 6 && inCone(mob, t, 45);
                case ELITE_HUSK:
                    // Flies need fewer than 2 live summons and range 12; the pull needs range 2 to
                    // 6.4 inside a 45° cone.
                    return (s.ready("flies") && countSummons(mob) < 2 && d <= 12)
                            || (s.ready("pull") && d >= 2 && d <= 6.4 && inCone(mob, t, 45));
                case ELITE_STRAY:
                    // The 50% roll is made on every evaluation, so a ready channel starts after
                    // about two checks on average.
                    return (s.ready("ice") && d <= 3.5) || (s.ready("channel") && d <= 6 && rnd.nextFloat() < 0.5f);
                case ELITE_BOGGED:
                    return (s.ready("shroom_feet") && d <= 8) || (s.ready("shroom_ring") && d <= 6);
                case ELITE_ILLUSIONER, ELITE_ILLUSIONER_SHADOW:
                    // Teleport window is 3.5 to 20 blocks.
                    return s.ready("tp") && d >= 3.5 && d <= 20;
                case ELITE_RAVAGER:
                    return s.ready("spear") && d >= 5.2 && d <= 9.2 && inCone(mob, t, 35); // commits only along the ahead line
                default:
                    return PackMobs.canUse(mob, t, d);
            }
        }

        @Override
        public boolean canContinueToUse() {
            // The goal stays active exactly as long as the lock set in start(). Once busy reaches
            // zero it stops, and canUse is asked again.
            return mob.elite.busy > 0;
        }

        @Override
        public void start() {
            State s = mob.elite;
            LivingEntity t = mob.getTarget();
            if (t == null) return;
            face(mob, t);
            double d = mob.distanceTo(t);
            ServerLevel lvl = (ServerLevel) mob.level();
            // canUse may pass on either of a type's two spells, so each branch re-tests to choose
            // one. The cooldown is set before the ability runs.
            switch (mob.getMobType().elite()) {
                case ELITE_ZOMBIE -> { s.set("wave", 100); zombieWave(mob); }
                case ELITE_HUSK -> {
                    // The pull wins whenever its own test passes; otherwise the flies run, which
                    // canUse allowed only if they were ready.
                    if (s.ready("pull") && d >= 2 && d <= 6.4 && inCone(mob, t, 45)) {
                        s.set("pull", 90); huskPull(mob);
                    } else {
                        s.set("flies", 500); huskFlies(mob);
                    }
                }
                case ELITE_STRAY -> {
                    if (s.ready("ice") && d <= 3.5) {
                        // The spike appears 6 ticks into a 20-tick lock, 2 blocks ahead. It
                        // damages 5 ticks later for 1.25 times attack.
                        s.set("ice", 60); // 3s
                        begin(mob, "attack_2", 20);
                        mob.scheduleDelayed(6, () -> { if (mob.isAlive()) iceSpike(mob, 2.0, 1.25); });
                    } else {
                        s.set("channel", 200); // 10s
                        // The lock is 80 ticks but the channel only 75, so for the last 5 ticks
                        // the mob is still locked while hits land normally again.
                        begin(mob, "attack_3", 80);
                        s.channel = 75;        // 3.75s channel
                        sound(mob, SoundEvents.STRAY_AMBIENT, 1f, 0.6f);
                        lvl.sendParticles(ParticleTypes.SNOWFLAKE, mob.getX(), mob.getY() + 1, mob.getZ(), 30, 0.6, 0.8, 0.6, 0.05);
                    }
                }
                case ELITE_BOGGED -> {
                    if (s.ready("shroom_feet") && d <= 8) {
                        // Feet takes priority when ready and within 8 blocks. Otherwise the ring
                        // runs, which canUse allowed only if ready and within 6.
                        s.set("shroom_feet", 240);
                        boggedFeet(mob);
                    } else {
                        s.set("shroom_ring", 160);
                        boggedRing(mob);
                    }
                }
                case ELITE_ILLUSIONER, ELITE_ILLUSIONER_SHADOW -> { s.set("tp", 160); illusionerTp(mob, t); }
                case ELITE_RAVAGER -> { s.set("spear", 120); ravagerSpear(mob, t); }
                default -> PackMobs.start(mob, t, d);
            }
        }

        @Override
        public void tick() {
            // Navigation is stopped on each tick the goal runs, on top of the stop in tick().
            mob.getNavigation().stop();
        }

        @Override
        public boolean requiresUpdateEveryTick() {
            // Returning true makes the selector call tick() on every game tick rather than every
            // other one.
            return true;
        }
    }

    // ---------------------------------------------------------------- Zombie: waves

    /** Ground wave: six bursts marching forward along the facing line. */
    private static void zombieWave(CustomMobEntity mob) {
        begin(mob, "attack_2", 20);
        sound(mob, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, 1f, 0.7f); // crash
        ServerLevel lvl = (ServerLevel) mob.level();
        // Direction and origin are captured at cast time, so the wave keeps its line even if the
        // mob turns or is moved.
        Vec3 dir = fwd(mob);
        final Vec3 origin = mob.position();
        mob.scheduleDelayed(10, () -> sound(mob, SoundEvents.MACE_SMASH_GROUND_HEAVY, 1f, 0.9f));
        // One burst per block forward, every 3 ticks.
        for (int f = 1; f <= 6; f++) {
            final int step = f;
            // Burst f lands f blocks out at tick 12 + 3(f − 1): block 1 at 12, block 6 at 27,
            // after the 20-tick lock has ended.
            mob.scheduleDelayed(12 + (f - 1) * 3, () -> {
                if (!mob.isAlive()) return;
                Vec3 p = ground(lvl, origin.add(dir.scale(step)));
                // The block under the burst point supplies the dust; air falls back to dirt.
                BlockState st = lvl.getBlockState(BlockPos.containing(p.x, p.y - 0.5, p.z));
                ParticleOptions dust = new BlockParticleOption(ParticleTypes.BLOCK,
                        st.isAir() ? Blocks.DIRT.defaultBlockState() : st);
                lvl.sendParticles(dust, p.x, p.y + 0.1, p.z, 12, 0.6, 0.3, 0.6, 0.1);
                lvl.sendParticles(ParticleTypes.EXPLOSION, p.x, p.y + 0.1, p.z, 1, 0.2, 0, 0.2, 0);
                lvl.playSound(null, p.x, p.y, p.z, SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1f, 0.9f + mob.getRandom().nextFloat() * 0.3f);
                // Bursts one block apart with a 2-block radius overlap, and hit() clears
                // invulnerability, so a victim on the line can be hit by several bursts.
                for (LivingEntity e : near(mob, p, 2.0)) {
                    hit(mob, e, 1.33);
                    launch(e, dir, 0.35, 0.60);
                    crit(mob, e);
                }
            });
        }
    }

    // ------------------------------------------------------------------- Husk: pull + flies

    private static void huskPull(CustomMobEntity mob) {
        // Lock is 22 ticks. The hit resolves at 13, in among the four cue sounds at 10, 12, 14 and
        // 16.
        begin(mob, "attack3", 22);
        for (int i = 0; i < 4; i++) mob.scheduleDelayed(10 + i * 2, () -> sound(mob, SoundEvents.PLAYER_ATTACK_NODAMAGE, 0.9f, 1.8f));
        mob.scheduleDelayed(13, () -> {
            if (!mob.isAlive()) return;
            Vec3 p = at(mob, 1.5, 0, 0);
            // Victims within 3.2 blocks of a point 1.5 ahead.
            for (LivingEntity e : near(mob, p, 3.2)) {
                hit(mob, e, 1.0);
                e.addEffect(new MobEffectInstance(MobEffects.HUNGER, 100, 3));
                // Two Slowness entries: amplifier 3 for 40 ticks, then amplifier 1 for 100.
                // Vanilla keeps the weaker, longer one hidden and restores it when the strong one
                // ends.
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 3)); // hard root
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 1));
                // Horizontal pull toward the mob at 0.9. A victim exactly on the mob gets none,
                // since Vec3.normalize returns zero for a near-zero vector.
                Vec3 pull = mob.position().subtract(e.position()).multiply(1, 0, 1).normalize().scale(0.9);
                e.setDeltaMovement(pull.x, 0.15, pull.z);
                // hurtMarked makes the server send the new velocity to the client.
                e.hurtMarked = true;
                crit(mob, e);
            }
        });
    }

    private static void huskFlies(CustomMobEntity mob) {
        // Lock is 40 ticks. Two flies spawn at 20 and 25, 1.5 up and spread by up to 1.5 blocks
        // around the mob.
        begin(mob, "attack2", 40);
        sound(mob, SoundEvents.BEE_LOOP_AGGRESSIVE, 1f, 0.7f);
        ServerLevel lvl = (ServerLevel) mob.level();
        for (int i = 0; i < 2; i++) {
            mob.scheduleDelayed(20 + i * 5, () -> {
                if (!mob.isAlive()) return;
                Vec3 p = mob.position().add(mob.getRandom().triangle(0, 1.5), 1.5, mob.getRandom().triangle(0, 1.5));
                EliteFlyerEntity.spawn(lvl, mob, EliteFlyerEntity.Kind.FLIES, p, atk(mob) * 0.3, 600);
            });
        }
    }

    // -------------------------------------------------------------------- Stray: ice

    /** One ice spike ahead of the mob: damages, slows, freezes players, and knocks back. */
    private static void iceSpike(CustomMobEntity mob, double dist, double dmgMult) {
        ServerLevel lvl = (ServerLevel) mob.level();
        // The spike point lies dist ahead on the facing and is dropped to the surface by ground().
        // The sprite lives 50 ticks.
        Vec3 p = ground(lvl, at(mob, dist, 0, 0));
        vfx(lvl, "elite_stray_ice", p, mob.getYRot(), 50);
        lvl.playSound(null, p.x, p.y, p.z, SoundEvents.GLASS_PLACE, SoundSource.HOSTILE, 1f, 0.7f);
        // The spike resolves 5 ticks after it appears.
        mob.scheduleDelayed(5, () -> {
            lvl.sendParticles(ParticleTypes.SNOWFLAKE, p.x, p.y + 1.0, p.z, 20, 0.6, 0.8, 0.6, 0.05);
            lvl.playSound(null, p.x, p.y, p.z, SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 1f, 1.3f);
            // Radius 3 around the spike. The two Slowness entries follow the same hidden-effect
            // rule as the Husk pull.
            for (LivingEntity e : near(mob, p, 3.0)) {
                hit(mob, e, dmgMult);
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 100, 0));
                e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                // Only players are frozen, through FreezeManager for 100 ticks; other victims get
                // only the slowness and the push.
                if (e instanceof ServerPlayer sp) FreezeManager.freeze(sp, 100);
                launch(e, e.position().subtract(p).multiply(1, 0, 1), 0.5, 0.5);
            }
        });
    }

    // ---------------------------------------------------------------------- Bogged: mushrooms

    private static void boggedFeet(CustomMobEntity mob) {
        begin(mob, "attack_2", 35);
        sound(mob, SoundEvents.SKELETON_AMBIENT, 1f, 0.7f);
        // Three rounds of mushrooms at the feet of every victim within 8 blocks.
        for (int wave = 0; wave < 3; wave++) mob.scheduleDelayed(20 + wave * 60, () -> {
            if (!mob.isAlive()) return;
            for (LivingEntity t : near(mob, mob.position(), 8)) mushroom(mob, t.position(), "elite_bogged_mushroom", 62, 1.25);
        });
    }

    private static void boggedRing(CustomMobEntity mob) {
        begin(mob, "attack_3", 40);
        sound(mob, SoundEvents.SKELETON_AMBIENT, 1f, 0.5f);
        // Nine mushrooms go down at 25 and blow up at 25 + 21 = 46, after the 40-tick lock has
        // ended.
        mob.scheduleDelayed(25, () -> {
            if (!mob.isAlive()) return;
            for (int i = 0; i < 9; i++) {
                double a = mob.getRandom().nextDouble() * Math.PI * 2;
                // The distance ranges from 2 up to, but not including, 5.5 blocks.
                double r = 2 + mob.getRandom().nextDouble() * 3.5;
                mushroom(mob, mob.position().add(Math.cos(a) * r, 0, Math.sin(a) * r), "elite_bogged_mushroom_fast", 21, 1.25);
            }
        });
    }

    /** One mushroom: sprite during the fuse, then a poisonous blast. */
    private static void mushroom(CustomMobEntity mob, Vec3 where, String vfxId, int fuse, double dmgMult) {
        ServerLevel lvl = (ServerLevel) mob.level();
        Vec3 p = ground(lvl, where);
        // The sprite lives fuse + 4 ticks, so it lingers 4 ticks past the blast.
        vfx(lvl, vfxId, p, mob.getRandom().nextFloat() * 360f, fuse + 4);
        lvl.playSound(null, p.x, p.y, p.z, SoundEvents.FUNGUS_PLACE, SoundSource.HOSTILE, 1f, 0.8f);
        // Blast radius 3, with Poison amplifier 1 for 110 ticks and a horizontal push away from
        // the mushroom.
        mob.scheduleDelayed(fuse, () -> {
            lvl.sendParticles(ParticleTypes.EXPLOSION, p.x, p.y + 0.5, p.z, 1, 0, 0, 0, 0);
            lvl.sendParticles(ParticleTypes.MYCELIUM, p.x, p.y + 0.5, p.z, 30, 1.0, 0.5, 1.0, 0.1);
            lvl.sendParticles(ParticleTypes.ITEM_SLIME, p.x, p.y + 0.5, p.z, 12, 0.8, 0.4, 0.8, 0.1);
            lvl.playSound(null, p.x, p.y, p.z, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8f, 1.5f);
            for (LivingEntity e : near(mob, p, 3.0)) {
                hit(mob, e, dmgMult);
                e.addEffect(new MobEffectInstance(MobEffects.POISON, 110, 1));
                launch(e, e.position().subtract(p).multiply(1, 0, 1), 0.30, 0.30);
            }
        });
    }

    // ------------------------------------------------------------------ Illusioner: teleport

    private static void illusionerTp(CustomMobEntity mob, LivingEntity t) {
        // Lock is 13 ticks; the teleport happens at 7.
        begin(mob, "tp", 13);
        ServerLevel lvl = (ServerLevel) mob.level();
        mob.scheduleDelayed(7, () -> {
            if (!mob.isAlive() || !t.isAlive()) return;
            lvl.sendParticles(ParticleTypes.LARGE_SMOKE, mob.getX(), mob.getY() + 1, mob.getZ(), 20, 0.4, 0.6, 0.4, 0.05);
            // Reappear behind the target; if that spot is blocked, in front of it instead.
            Vec3 back = Vec3.directionFromRotation(0, t.getYRot()).scale(-2.0);
            Vec3 dest = ground(lvl, t.position().add(back));
            // The mob's box is shifted by the move and tested for collisions. If it is blocked,
            // the mirrored point 2 blocks in front is used as is.
            if (!lvl.noCollision(mob, mob.getBoundingBox().move(dest.subtract(mob.position())))) {
                dest = ground(lvl, t.position().add(back.scale(-1.0)));
            }
            mob.teleportTo(dest.x, dest.y, dest.z);
            face(mob, t);
            lvl.sendParticles(ParticleTypes.WARPED_SPORE, dest.x, dest.y + 1, dest.z, 15, 0.4, 0.6, 0.4, 0.05);
            lvl.playSound(null, dest.x, dest.y, dest.z, SoundEvents.ILLUSIONER_MIRROR_MOVE, SoundSource.HOSTILE, 1f, 1f);
        });
    }

    // ------------------------------------------------------------------ Ravager: spear

    private static void ravagerSpear(CustomMobEntity mob, LivingEntity t) {
        // Lock is 16 ticks; the throw comes at 8.
        begin(mob, "attack1", 16); // wind-up, then the throw
        ServerLevel lvl = (ServerLevel) mob.level();
        mob.scheduleDelayed(8, () -> {
            if (!mob.isAlive() || !t.isAlive()) return;
            // The spear starts 1.0 ahead, 0.8 to the left (negative side) and 2.2 up, and is aimed
            // at the target's mid-height.
            Vec3 from = at(mob, 1.0, -0.8, 2.2);
            Vec3 dir = t.position().add(0, t.getBbHeight() * 0.5, 0).subtract(from).normalize();
            // Damage is the full attack value, and pierce() is set on the spear.
            EliteProjectileEntity.shoot(lvl, mob, "ravager_spear", from, dir, 1.6, (float) atk(mob), 30).pierce();
            sound(mob, SoundEvents.TRIDENT_THROW.value(), 1f, 0.7f);
        });
    }

    // ------------------------------------------------------------------------ helpers

    /** Lock the mob into a cast and kill its old path so it doesn't slide during the lock. */
    static void begin(CustomMobEntity mob, String clipName, int busy) {
        State s = mob.elite;
        s.busy = Math.max(s.busy, busy); // never shorten an already-longer lock
        // The recovery gets the same floor, so goal spells wait at least as long as this lock.
        s.gcd = Math.max(s.gcd, busy);
        mob.getNavigation().stop();
        // The clip is triggered after the lock is set, so the animation and the lock start on the
        // same tick.
        clip(mob, clipName);
    }

    /** Push the mob forward along its facing; the lunge counter keeps tick() from cancelling the motion. */
    static void lunge(CustomMobEntity mob, double v) {
        if (!mob.isAlive()) return;
        // Gives 4 ticks of exemption from tick()'s velocity freeze; the push itself is a single
        // velocity set.
        mob.elite.lunge = 4;
        Vec3 f = fwd(mob).scale(v);
        // Horizontal velocity is replaced rather than added, with a small 0.05 lift.
        mob.setDeltaMovement(f.x, 0.05D, f.z);
        mob.hurtMarked = true;
    }

    /** Weakness amplifier capped at the mob's level minus one, never below zero. */
    static int weak(CustomMobEntity mob, int amp) {
        // Examples: level 1 with amp 1 gives 0; level 2 with amp 2 gives 1; level 3 with amp 2
        // gives 2; level 0 or below gives 0.
        return Math.max(0, Math.min(amp, mob.getMobLevel() - 1));
    }

    /** Hit everything in a cone with a weapon cue and apply an optional effect (Weakness scaled by level). */
    static void swing(CustomMobEntity mob, double angle, double r, double dmgMult, Holder<MobEffect> effect, int dur, int amp) {
        // Checks life itself, so swings scheduled before the caster died do nothing.
        if (!mob.isAlive()) return;
        sound(mob, SoundEvents.PLAYER_ATTACK_STRONG, 0.8f, 1.2f);
        for (LivingEntity e : cone(mob, angle, r)) {
            hit(mob, e, dmgMult);
            // Only Weakness goes through weak(); other effects use amp as given. A null effect
            // skips the status effect but keeps the damage and crit.
            if (effect != null) e.addEffect(new MobEffectInstance(effect, dur, effect.equals(MobEffects.WEAKNESS) ? weak(mob, amp) : amp));
            crit(mob, e);
        }
    }

    /** Elite attack damage attribute, falling back to the type's base damage. */
    public static double atk(CustomMobEntity mob) {
        AttributeInstance a = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        // Uses the attribute's value after modifiers, and falls back to the type's damage only
        // when the mob lacks the attribute.
        return a != null ? a.getValue() : mob.getMobType().getDamage();
    }

    /** Apply a scaled hit, resetting i-frames so AoE registers on each target. */
    static void hit(CustomMobEntity mob, LivingEntity e, double mult) {
        e.invulnerableTime = 0; // let AoE register on every target this hit
        // Damage is atk × mult; for example, atk 8 with mult 1.33 gives 10.64. It is sent as a mob
        // attack from the caster.
        e.hurt(mob.damageSources().mobAttack(mob), (float) (atk(mob) * mult));
    }

    /** Fling a target: {@code v} horizontal speed along {@code dirHoriz} plus {@code vy} on top of any upward motion. */
    static void launch(LivingEntity e, Vec3 dirHoriz, double v, double vy) {
        // Directions shorter than 0.001 count as zero, so only the vertical lift applies when
        // victim and source coincide.
        Vec3 h = dirHoriz.lengthSqr() > 1.0E-6 ? dirHoriz.normalize().scale(v) : Vec3.ZERO;
        Vec3 cur = e.getDeltaMovement();
        // Downward motion is dropped before the lift: a victim falling at −0.3 launched with vy
        // 0.5 ends at 0.5, while one rising at 0.2 ends at 0.7. The horizontal push adds to
        // current motion.
        e.setDeltaMovement(cur.x + h.x, Math.max(cur.y, 0.0D) + vy, cur.z + h.z);
        // Sends the changed velocity to the client.
        e.hurtMarked = true;
    }

    /** Vanilla crit particles on a landed hit. */
    static void crit(CustomMobEntity mob, LivingEntity e) {
        ((ServerLevel) mob.level()).sendParticles(ParticleTypes.CRIT, e.getX(), e.getY() + 1.2, e.getZ(), 12, 0.4, 0.3, 0.4, 0.3);
    }

    /** Landing burst: ring of ground-block dust + blast (no block damage). */
    static void slamFx(CustomMobEntity mob, Vec3 p, double r) {
        ServerLevel lvl = (ServerLevel) mob.level();
        // Dust copies the block under the point; air falls back to sand.
        BlockState st = lvl.getBlockState(BlockPos.containing(p.x, p.y - 0.5, p.z));
        ParticleOptions dust = new BlockParticleOption(ParticleTypes.BLOCK,
                st.isAir() ? Blocks.SAND.defaultBlockState() : st);
        // Sixteen dust puffs spaced 22.5° apart on a circle of radius r. The explosion particle
        // and sound leave blocks untouched.
        for (int i = 0; i < 16; i++) {
            double a = (Math.PI * 2) * i / 16.0;
            lvl.sendParticles(dust, p.x + Math.cos(a) * r, p.y + 0.2, p.z + Math.sin(a) * r, 4, 0.2, 0.2, 0.2, 0.1);
        }
        lvl.sendParticles(ParticleTypes.EXPLOSION, p.x, p.y + 0.2, p.z, 1, 0, 0, 0, 0);
        lvl.playSound(null, p.x, p.y, p.z, SoundEvents.MACE_SMASH_GROUND_HEAVY, SoundSource.HOSTILE, 1f, 0.8f);
    }

    /** Horizontal unit vector the mob faces (Minecraft yaw: 0=south, 90=west). */
    static Vec3 fwd(CustomMobEntity mob) {
        // Pitch 0 keeps the vector horizontal: yaw 0 gives (0, 0, 1), yaw 90 gives (−1, 0, 0) and
        // yaw −90 gives (1, 0, 0).
        return Vec3.directionFromRotation(0f, mob.getYRot());
    }

    /** Point {@code f} ahead on the facing line and {@code side}-sideways at height {@code y}. */
    static Vec3 at(CustomMobEntity mob, double f, double side, double y) {
        Vec3 fw = fwd(mob);
        // The facing turned 90°: facing south (0, 0, 1) gives (−1, 0, 0), west, which is the mob's
        // right. Negative side values therefore go left.
        Vec3 right = new Vec3(-fw.z, 0, fw.x);
        return mob.position().add(fw.scale(f)).add(right.scale(side)).add(0, y, 0);
    }

    /** True if {@code e} lies within the mob's horizontal cone of full angle {@code angleDeg}, i.e. in FRONT of it. */
    static boolean inCone(CustomMobEntity mob, Entity e, double angleDeg) {
        Vec3 to = e.position().subtract(mob.position()).multiply(1, 0, 1);
        // Within 0.01 blocks horizontally no direction exists, so such an entity counts as inside.
        if (to.lengthSqr() < 1.0E-4) return true; // right on top of it
        double cos = fwd(mob).dot(to.normalize());
        // Compares with half the full angle. A 45° cone accepts targets up to 22.5° off the facing
        // (cos ≈ 0.924), while a 180° cone accepts anything not behind (cos ≥ 0). Height is
        // ignored.
        return cos >= Math.cos(Math.toRadians(angleDeg / 2.0));
    }

    /** Same-team entities the abilities must never touch. */
    public static boolean isAlly(Entity e) {
        // Enemy covers vanilla hostile mobs, so abilities never hurt other monsters. The elites'
        // summons, effect entities and bosses are excluded too.
        return e instanceof Enemy || e instanceof CustomMobEntity || e instanceof EliteFlyerEntity
                || e instanceof SpellVfxEntity || e instanceof CubossBase;
    }

    /** A legitimate victim: a live, non-allied entity, excluding creative and spectator players. */
    private static boolean victim(Entity e) {
        if (!(e instanceof LivingEntity le) || !le.isAlive() || isAlly(e)) return false;
        // Non-player living entities always qualify; players qualify only outside creative and
        // spectator modes.
        return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    /** Victims within {@code r} of point {@code c}. */
    static List<LivingEntity> near(CustomMobEntity mob, Vec3 c, double r) {
        List<LivingEntity> out = new ArrayList<>();
        // The box of side 2r around c is a coarse filter; the squared-distance check below trims
        // it to a sphere, measured to each entity's feet.
        for (LivingEntity e : mob.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(c, c).inflate(r), EliteAbilities::victim)) {
            // The caster is skipped explicitly, in addition to the victim filter.
            if (e == mob) continue;
            if (e.distanceToSqr(c) <= r * r) out.add(e);
        }
        return out;
    }

    /** Victims in the mob's horizontal cone of full angle {@code angleDeg} within range {@code r}. */
    static List<LivingEntity> cone(CustomMobEntity mob, double angleDeg, double r) {
        List<LivingEntity> out = new ArrayList<>();
        // The search radius is r + 0.5, so a 3.0 cone reaches entities whose feet are up to 3.5
        // from the mob's feet. The cone test then ignores height.
        for (LivingEntity e : near(mob, mob.position(), r + 0.5)) {
            if (inCone(mob, e, angleDeg)) out.add(e);
        }
        return out;
    }

    /** Nudge a ground point up out of terrain and down to the surface so effects read correctly on uneven ground. */
    static Vec3 ground(ServerLevel lvl, Vec3 p) {
        // Starts at the point's block, steps up at most 4 blocks while that block has collision,
        // then down at most 6 while the block below is empty. A point buried 2 deep in a wall
        // rises 2; a point 3 above a floor drops 3. Only y changes, to a whole block height.
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(Mth.floor(p.x), Mth.floor(p.y), Mth.floor(p.z));
        for (int up = 0; up < 4 && !lvl.getBlockState(m).getCollisionShape(lvl, m).isEmpty(); up++) m.move(0, 1, 0);
        for (int down = 0; down < 6 && lvl.getBlockState(m.below()).getCollisionShape(lvl, m.below()).isEmpty(); down++) m.move(0, -1, 0);
        return new Vec3(p.x, m.getY(), p.z);
    }

    /** Spawn a rendered spell effect living {@code lifetime} ticks. */
    static SpellVfxEntity vfx(ServerLevel lvl, String id, Vec3 p, float yaw, int lifetime) {
        SpellVfxEntity v = new SpellVfxEntity(FoxEntities.SPELL_VFX.get(), lvl);
        v.setVfxId(id);
        v.lifetimeTicks = lifetime;
        v.moveTo(p.x, p.y, p.z, yaw, 0f);
        v.yBodyRot = yaw;
        v.yHeadRot = yaw;
        // Setting the previous body rotation too keeps the first rendered frame from interpolating
        // away from the new yaw.
        v.yBodyRotO = yaw;
        lvl.addFreshEntity(v);
        return v;
    }

    /** Play a hostile-source positional sound at the mob. */
    static void sound(CustomMobEntity mob, SoundEvent s, float vol, float pitch) {
        // A null player means the sound is sent to every nearby client.
        mob.level().playSound(null, mob.getX(), mob.getY(), mob.getZ(), s, SoundSource.HOSTILE, vol, pitch);
    }

    /**
     * Fixed ids let removeModifier find the exact modifier added earlier. tick() uses STANCE_ID
     * and shadowChannel uses CHANNEL_ARMOR_ID.
     */
    private static final ResourceLocation STANCE_ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "elite_stance");
    private static final ResourceLocation CHANNEL_ARMOR_ID = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "elite_channel_armor");
}
