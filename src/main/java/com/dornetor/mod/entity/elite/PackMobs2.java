/*
 * Runs the combat behaviour of the skeleton, slime and ghoul elite mobs. Callers enter through
 * handles, registerClips, melee, ranged, canUse/start, onHurt and tick, and each switches on the
 * mob type. Almost every attack is a timeline: a clip is begun at once, and the damage, particles
 * and movement run later from scheduleDelayed callbacks, most of which first recheck that the mob
 * (and often the target) is still alive. Per-mob state lives in mob.elite (ready/set cooldown
 * keys, busy, lunge, parryCd) and in the persistent tag (pack2_init, graves_due, graves_stage).
 * start relies on canUse having returned true for the same mob, because some branches assume one
 * of the checked abilities is ready.
 */
package com.dornetor.mod.entity.elite;

import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.CustomMobType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Skeleton, Slime and Ghoul behaviours for the elite pack mobs.
 */
final class PackMobs2 {

    /**
     * Holds only static members and is never instantiated.
     */
    private PackMobs2() {}

    // Shown body parts
    private static final int SCYTHE = 1;
    /**
     * BODY2 is the shown-parts value tick switches a triple slime to once its health is between
     * 20% and 40%.
     */
    private static final int BODY2 = 1, BODY3 = 2;     // slime triple step 2 / step 3
    /**
     * Shown by bossThrow from tick 32 of the throw until tick 49, while the boss holds the ghoul
     * it is about to throw.
     */
    private static final int HELD_GHOUL = 1;

    // =====================================================================
    // Registration
    // =====================================================================

    static boolean handles(CustomMobType t) {
        // Matching is by enum constant name prefix. Any constant named SKEL_, SLIME_ or GHOUL_ is
        // routed here even without a case below; such a type falls to the default branches, where
        // a non-slime does nothing and a slime hops.
        String n = t.name();
        return n.startsWith("SKEL_") || n.startsWith("SLIME_") || n.startsWith("GHOUL_");
    }

    /** Animation clips per mob type. */
    static void registerClips(Map<CustomMobType, String[]> c) {
        // Skeleton
        c.put(CustomMobType.SKEL_WARRIOR, new String[]{"attack", "parry", "hit"});
        // The archer has no ranged clip of its own; ranged plays "attack" while loading and
        // firing.
        c.put(CustomMobType.SKEL_ARCHER, new String[]{"attack", "hit"});
        c.put(CustomMobType.SKEL_SHAMAN, new String[]{"attack", "heal", "hit"});
        // teleport_down and teleport_up are the two halves of lichTeleport, throw is lichThrow and
        // summon is lichTornado; attack_basic and attack_spin are the two melee choices.
        c.put(CustomMobType.SKEL_LICH_KING, new String[]{"attack_basic", "attack_spin", "throw", "summon",
                "teleport_down", "teleport_up", "hit"});
        // Slime
        for (CustomMobType t : new CustomMobType[]{CustomMobType.SLIME_COMMON, CustomMobType.SLIME_FROST,
                CustomMobType.SLIME_LAVA, CustomMobType.SLIME_HEALER, CustomMobType.SLIME_WARRIOR,
                CustomMobType.SLIME_TRIPLE, CustomMobType.SLIME_MAGE, CustomMobType.SLIME_WINGED}) {
            // All eight plain slime variants share these two clips; their melee goes through
            // slimeHop, which plays "attack".
            c.put(t, new String[]{"attack", "hit"});
        }
        // The king has no plain attack clip: its melee does nothing, and leap_slam and dash come
        // only from start.
        c.put(CustomMobType.SLIME_KING, new String[]{"leap_slam", "dash", "hit"});
        // Ghoul
        c.put(CustomMobType.GHOUL_GHOUL, new String[]{"attack", "grave_spawn", "crash"});
        // The dog only spits: melee is a no-op for it and ranged plays "spit".
        c.put(CustomMobType.GHOUL_DOG, new String[]{"spit"});
        // ghostCharge plays these in sequence: attack_start at once, attack_loop at tick 21 and
        // attack_end at tick 34.
        c.put(CustomMobType.GHOUL_GHOST, new String[]{"attack_start", "attack_loop", "attack_end"});
        // slenderBlink begins "teleport" and switches to "apparition" when it lands behind the
        // target.
        c.put(CustomMobType.GHOUL_SLENDER, new String[]{"attack", "teleport", "apparition"});
        // bossMelee chooses among the first three; throw_ghoul belongs to bossThrow and summon to
        // bossGraves.
        c.put(CustomMobType.GHOUL_BOSS, new String[]{"attack_peak", "attack_shovel_circle", "attack_smash",
                "throw_ghoul", "summon"});
    }

    /**
     * Used by melee's default branch to tell slime types, which hop, from other unmatched types,
     * which do nothing.
     */
    private static boolean slime(CustomMobType t) {
        return t.name().startsWith("SLIME_");
    }

    // =====================================================================
    // Melee
    // =====================================================================

    static boolean melee(CustomMobEntity mob, LivingEntity target) {
        // Returns true on every path; types with no melee of their own also return true without
        // acting.
        RandomSource rnd = mob.getRandom();
        switch (mob.getMobType()) {
            // The sweep lands 18 ticks into the 44-tick window begun here, after the windup sound.
            case SKEL_WARRIOR -> {
                EliteAbilities.begin(mob, "attack", 44);
                EliteAbilities.sound(mob, SoundEvents.SKELETON_AMBIENT, 1f, 0.8f);
                mob.scheduleDelayed(18, () -> {
                    if (!mob.isAlive()) return;
                    EliteAbilities.sound(mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 1f);
                    EliteAbilities.swing(mob, 120, 3.0, 1.0, null, 0, 0);
                });
            }
            case SKEL_LICH_KING -> {
                // A fair coin picks between a single frontal swing and a spin around the mob, both
                // inflicting Wither.
                if (rnd.nextBoolean()) {
                    EliteAbilities.begin(mob, "attack_basic", 50);
                    mob.scheduleDelayed(19, () -> {
                        if (!mob.isAlive()) return;
                        EliteAbilities.sound(mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.6f);
                        // Wither lasts 80 ticks at amplifier 0 on everything the swing catches.
                        EliteAbilities.swing(mob, 130, 4.5, 1.0, MobEffects.WITHER, 80, 0);
                    });
                } else {
                    EliteAbilities.begin(mob, "attack_spin", 50);
                    // The spin resolves at tick 13, earlier than the basic swing at tick 19,
                    // although both begin 50-tick windows.
                    mob.scheduleDelayed(13, () -> {
                        if (!mob.isAlive()) return;
                        ServerLevel lvl = (ServerLevel) mob.level();
                        EliteAbilities.sound(mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.5f);
                        lvl.sendParticles(ParticleTypes.SWEEP_ATTACK, mob.getX(), mob.getY() + 1.2, mob.getZ(),
                                8, 3.0, 0.2, 3.0, 0.0);
                        // Instead of swing, the spin gathers targets with near() around the mob's
                        // own position, radius 6, so each one found is hit, withered and given a
                        // crit effect.
                        for (LivingEntity e : EliteAbilities.near(mob, mob.position(), 6.0)) {
                            EliteAbilities.hit(mob, e, 1.0);
                            e.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0));
                            EliteAbilities.crit(mob, e);
                        }
                    });
                }
            }
            // The king's damage comes only from the leap and dash chosen by canUse/start.
            case SLIME_KING -> { return true; }
            case GHOUL_GHOUL -> {
                EliteAbilities.begin(mob, "attack", 25);
                mob.scheduleDelayed(10, () -> {
                    if (!mob.isAlive()) return;
                    EliteAbilities.sound(mob, SoundEvents.PLAYER_ATTACK_WEAK, 1f, 0.3f);
                    EliteAbilities.swing(mob, 110, 2.8, 1.0, null, 0, 0);
                });
            }
            case GHOUL_SLENDER -> {
                EliteAbilities.begin(mob, "attack", 43);
                mob.scheduleDelayed(11, () -> {
                    if (!mob.isAlive()) return;
                    EliteAbilities.sound(mob, SoundEvents.PHANTOM_BITE, 1f, 0.3f);
                    EliteAbilities.swing(mob, 90, 3.0, 1.0, null, 0, 0);
                });
            }
            // nextInt(3) gives 0, 1 or 2 with equal chance; bossMelee maps 2 to its default, the
            // smash.
            case GHOUL_BOSS -> bossMelee(mob, rnd.nextInt(3));
            // These types deal damage only through ranged or through the abilities in start.
            case GHOUL_GHOST, SLIME_WINGED, GHOUL_DOG, SKEL_ARCHER, SKEL_SHAMAN -> { return true; }
            default -> {
                // Only the remaining slime variants reach slimeHop; an unmatched skeleton or ghoul
                // type does nothing.
                if (!slime(mob.getMobType())) return true;
                slimeHop(mob, target);
            }
        }
        // The result does not reflect whether any hit landed, since hits happen later in scheduled
        // callbacks.
        return true;
    }

    private static void slimeHop(CustomMobEntity mob, LivingEntity target) {
        CustomMobType type = mob.getMobType();
        EliteAbilities.begin(mob, "attack", 20);
        EliteAbilities.sound(mob, SoundEvents.SLIME_JUMP, 0.8f, 1.1f);
        // Horizontal offset to the target, with y zeroed so the hop speed is not spent on height
        // difference.
        Vec3 d = target.position().subtract(mob.position()).multiply(1, 0, 1);
        // Normalising a near-zero vector would divide by its length, so a target directly above or
        // below gives no horizontal push. Example: target 3 blocks east gives (0.5, 0, 0), and the
        // mob is sent off at (0.5, 0.45, 0).
        Vec3 v = d.lengthSqr() > 1.0E-4 ? d.normalize().scale(0.5) : Vec3.ZERO;
        // Marks the hop as a lunge for 8; the flying hover code leaves its velocity alone while
        // lunge is positive.
        mob.elite.lunge = 8;
        mob.setDeltaMovement(v.x, 0.45, v.z);
        // hurtMarked makes the server push the changed velocity to clients on this tick.
        mob.hurtMarked = true;
        // The warrior's impact comes at tick 14 instead of 6, and its hit radius is larger (2.6
        // against 2.2).
        mob.scheduleDelayed(type == CustomMobType.SLIME_WARRIOR ? 14 : 6, () -> {
            if (!mob.isAlive()) return;
            ServerLevel lvl = (ServerLevel) mob.level();
            EliteAbilities.sound(mob, SoundEvents.SLIME_ATTACK, 0.8f,
                    type == CustomMobType.SLIME_TRIPLE ? 0.7f : 1.0f);
            // The hit area is centred on EliteAbilities.at(mob, 0.5, 0, 0) rather than on the
            // mob's own position.
            for (LivingEntity e : EliteAbilities.near(mob, EliteAbilities.at(mob, 0.5, 0, 0),
                    type == CustomMobType.SLIME_WARRIOR ? 2.6 : 2.2)) {
                EliteAbilities.hit(mob, e, 1.0);
                switch (type) {
                    case SLIME_FROST -> {
                        // Slowness amplifier 1 (level II) for 40 ticks.
                        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 1));
                        lvl.sendParticles(ParticleTypes.SNOWFLAKE, e.getX(), e.getY() + 1, e.getZ(),
                                15, 0.35, 0.4, 0.35, 0.02);
                    }
                    case SLIME_LAVA -> {
                        // Using max means a longer fire already burning on the target is never
                        // shortened to 60 ticks.
                        e.setRemainingFireTicks(Math.max(e.getRemainingFireTicks(), 60));
                        // Two extra hits at 0.67 scale follow 20 and 40 ticks after impact, each
                        // only if that target is still alive then.
                        for (int k : new int[]{20, 40}) {
                            mob.scheduleDelayed(k, () -> {
                                if (e.isAlive()) EliteAbilities.hit(mob, e, 0.67);
                            });
                        }
                        lvl.sendParticles(ParticleTypes.FLAME, e.getX(), e.getY() + 0.7, e.getZ(),
                                15, 0.2, 0.8, 0.2, 0.01);
                    }
                    case SLIME_WARRIOR -> {
                        // Knocks each target along the slime's forward direction and adds a crit
                        // effect.
                        EliteAbilities.launch(e, EliteAbilities.fwd(mob), 1.2, 0.4);
                        EliteAbilities.crit(mob, e);
                    }
                    default -> { }
                }
            }
            // The frost and lava puffs at the slime itself play on every impact, whether or not
            // anything was hit.
            if (type == CustomMobType.SLIME_FROST) {
                lvl.sendParticles(ParticleTypes.SNOWFLAKE, mob.getX(), mob.getY() + 0.4, mob.getZ(),
                        10, 0.4, 0.3, 0.4, 0);
            }
            if (type == CustomMobType.SLIME_LAVA) {
                lvl.sendParticles(ParticleTypes.FLAME, mob.getX(), mob.getY() + 0.4, mob.getZ(),
                        10, 0.4, 0.3, 0.4, 0);
            }
        });
    }

    // =====================================================================
    // Ranged
    // =====================================================================

    static void ranged(CustomMobEntity mob, LivingEntity target) {
        ServerLevel lvl = (ServerLevel) mob.level();
        // The mob turns to face the target before any branch, including types with no ranged case.
        EliteAbilities.face(mob, target);
        switch (mob.getMobType()) {
            // The spit resolves at tick 7 of a 21-tick window; its trail and impact are scheduled
            // from inside that callback, so they count from tick 7.
            case GHOUL_DOG -> {
                EliteAbilities.begin(mob, "spit", 21);
                mob.scheduleDelayed(7, () -> {
                    if (!mob.isAlive() || !target.isAlive()) return;
                    EliteAbilities.sound(mob, SoundEvents.AXOLOTL_ATTACK, 1f, 0.1f);
                    Vec3 from = mob.position().add(0, 0.8, 0);
                    // The landing point is fixed on the ground below the target's position at spit
                    // time, so a target that moves off can avoid it.
                    Vec3 to = EliteAbilities.ground(lvl, target.position());
                    int n = 12;
                    // Callback i fires i ticks after the spit at fraction f = i/12 of the way;
                    // sin(f·π)·2.5 lifts it into an arc that peaks 2.5 blocks up at i = 6 and
                    // returns to the line at i = 12.
                    for (int i = 1; i <= n; i++) {
                        double f = (double) i / n;
                        mob.scheduleDelayed(i, () -> {
                            // Particles trace a 12-tick arc to the landing point.
                            Vec3 p = from.lerp(to, f).add(0, Math.sin(f * Math.PI) * 2.5, 0);
                            lvl.sendParticles(ParticleTypes.GLOW_SQUID_INK, p.x, p.y, p.z, 2, 0.05, 0.05, 0.05, 0.01);
                        });
                    }
                    // Impact comes at n+1 = 13 ticks, one tick after the last trail particle, with
                    // a 2.5-radius ring and radius-3 damage.
                    mob.scheduleDelayed(n + 1, () -> {
                        ring(lvl, to, 2.5, ParticleTypes.GLOW_SQUID_INK);
                        lvl.playSound(null, to.x, to.y, to.z, SoundEvents.SCULK_SENSOR_BREAK, SoundSource.HOSTILE, 0.8f, 0.1f);
                        for (LivingEntity e : EliteAbilities.near(mob, to, 3.0)) {
                            EliteAbilities.hit(mob, e, 1.0);
                            // Every entity in the splash also gets Wither for 80 ticks at
                            // amplifier 0.
                            e.addEffect(new MobEffectInstance(MobEffects.WITHER, 80, 0));
                        }
                    });
                });
            }
            case SKEL_ARCHER -> {
                EliteAbilities.begin(mob, "attack", 27);
                EliteAbilities.sound(mob, SoundEvents.CROSSBOW_LOADING_START.value(), 1f, 1f);
                mob.scheduleDelayed(18, () -> {
                    if (!mob.isAlive() || !target.isAlive()) return;
                    // The shot fires at tick 18, after the loading sound; the mob is passed as the
                    // arrow's owner.
                    Arrow a = new Arrow(lvl, mob, new ItemStack(Items.ARROW), null);
                    a.setPos(mob.getX(), mob.getEyeY() - 0.2, mob.getZ());
                    // getY(0.4) aims at 40% of the target's height, measured from the arrow's
                    // spawn height, not from the mob's feet.
                    double dx = target.getX() - mob.getX(), dy = target.getY(0.4) - a.getY(),
                            dz = target.getZ() - mob.getZ();
                    // Aim is raised by 0.12 per block of horizontal distance to offset drop.
                    // Example: 10 blocks away aims 1.2 blocks higher. Launch speed is 2.4 and
                    // inaccuracy 2.0.
                    a.shoot(dx, dy + Math.sqrt(dx * dx + dz * dz) * 0.12, dz, 2.4f, 2.0f);
                    // Arrow damage scales with its velocity, so dividing atk by the 2.4 launch
                    // speed brings a hit back to about the mob's attack value.
                    a.setBaseDamage(EliteAbilities.atk(mob) / 2.4);
                    // The arrow cannot be picked up by players.
                    a.pickup = AbstractArrow.Pickup.DISALLOWED;
                    lvl.addFreshEntity(a);
                    EliteAbilities.sound(mob, SoundEvents.CROSSBOW_SHOOT, 1f, 1f);
                });
            }
            case SKEL_SHAMAN -> {
                EliteAbilities.begin(mob, "attack", 44);
                mob.scheduleDelayed(18, () -> {
                    if (!mob.isAlive() || !target.isAlive()) return;
                    EliteAbilities.sound(mob, SoundEvents.EVOKER_CAST_SPELL, 1f, 1.15f);
                    // The green orb starts 2 blocks above the shaman, travels 0.7 per tick and
                    // hits everything within radius 3 at full damage.
                    orb(mob, mob.position().add(0, 2, 0), target,
                            new Vector3f(0.59f, 0.96f, 0.03f), 0.7, 3.0, 1.0, null);
                });
            }
            case SLIME_MAGE -> {
                EliteAbilities.begin(mob, "attack", 24);
                EliteAbilities.sound(mob, SoundEvents.SLIME_ATTACK, 0.7f, 1f);
                // Distance is measured at cast time: within 6 blocks the mage strikes directly,
                // otherwise it fires an orb.
                if (mob.distanceTo(target) <= 6) {
                    mob.scheduleDelayed(13, () -> {
                        if (!mob.isAlive() || !target.isAlive()) return;
                        EliteAbilities.sound(mob, SoundEvents.ILLUSIONER_CAST_SPELL, 0.8f, 1.15f);
                        EliteAbilities.hit(mob, target, 1.0);
                        // Slowness amplifier 6 for 60 ticks nearly roots the target.
                        target.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 60, 6));
                        // Twelve rings, one every 5 ticks over the 60-tick slow, each drawn at the
                        // target's position at that moment so they follow it.
                        for (int k = 0; k < 60; k += 5) {
                            mob.scheduleDelayed(k, () -> ring(lvl, target.position(), 1.0, ParticleTypes.CRIT));
                        }
                    });
                } else {
                    mob.scheduleDelayed(13, () -> {
                        if (!mob.isAlive() || !target.isAlive()) return;
                        EliteAbilities.sound(mob, SoundEvents.BLAZE_SHOOT, 0.7f, 1.3f);
                        // A null colour makes orb draw enchanted-hit particles; this orb is faster
                        // (0.8), smaller (radius 1.5) and weaker (0.6) than the shaman's.
                        orb(mob, mob.position().add(0, 1, 0), target, null, 0.8, 1.5, 0.6, null);
                    });
                }
            }
            default -> { }
        }
    }

    /** A particle orb that travels to the target and hits on arrival. */
    private static void orb(CustomMobEntity mob, Vec3 from, LivingEntity target, Vector3f color,
                            double speed, double r, double dmg, Holder<MobEffect> effect) {
        ServerLevel lvl = (ServerLevel) mob.level();
        // The destination is the target's mid-height at cast time; the orb does not home if the
        // target moves.
        Vec3 to = target.position().add(0, target.getBbHeight() * 0.5, 0);
        // The flight takes one tick per speed-length of distance, at least 2. Example: 7 blocks at
        // 0.7 gives 10 trail ticks, then the hit at tick 11.
        int n = Math.max(2, (int) Math.ceil(from.distanceTo(to) / speed));
        // Dust is built once and shared by every trail callback.
        var dust = color != null ? new DustParticleOptions(color, 1.3f) : null;
        for (int i = 1; i <= n; i++) {
            double f = (double) i / n;
            mob.scheduleDelayed(i, () -> {
                Vec3 p = from.lerp(to, f);
                if (dust != null) {
                    lvl.sendParticles(dust, p.x, p.y, p.z, 8, 0.15, 0.15, 0.15, 0);
                } else {
                    lvl.sendParticles(ParticleTypes.ENCHANTED_HIT, p.x, p.y, p.z, 6, 0.1, 0.1, 0.1, 0);
                }
            });
        }
        // The hit lands at the fixed destination one tick after the last trail point, on whatever
        // is within r there.
        mob.scheduleDelayed(n + 1, () -> {
            lvl.sendParticles(ParticleTypes.POOF, to.x, to.y, to.z, 6, 0.3, 0.3, 0.3, 0.02);
            for (LivingEntity e : EliteAbilities.near(mob, to, r)) {
                EliteAbilities.hit(mob, e, dmg);
                // The optional effect lasts 60 ticks at amplifier 0.
                if (effect != null) e.addEffect(new MobEffectInstance(effect, 60, 0));
            }
        });
    }

    private static void ring(ServerLevel lvl, Vec3 c, double r, ParticleOptions p) {
        // Twenty particles 18 degrees apart on a flat circle of radius r, raised 0.1 above the
        // centre.
        for (int i = 0; i < 20; i++) {
            double a = 2 * Math.PI * i / 20;
            lvl.sendParticles(p, c.x + Math.cos(a) * r, c.y + 0.1, c.z + Math.sin(a) * r, 1, 0, 0, 0, 0);
        }
    }

    // =====================================================================
    // Special abilities
    // =====================================================================

    static boolean canUse(CustomMobEntity mob, LivingEntity t, double d) {
        // Returns whether start should run now; d is the distance to t supplied by the caller.
        EliteAbilities.State s = mob.elite;
        switch (mob.getMobType()) {
            case SKEL_LICH_KING -> {
                // True if the target is within 20 and any one of the three lich abilities is
                // ready; start then picks among those that are ready.
                return d <= 20 && (s.ready("teleport") || s.ready("throw") || s.ready("tornado"));
            }
            // Either the leap or the dash being ready is enough.
            case SLIME_KING -> { return d <= 20 && (s.ready("leap") || s.ready("dash")); }
            // Blink needs some distance (more than 2.5) but not too much (at most 30).
            case GHOUL_SLENDER -> { return s.ready("blink") && d > 2.5 && d <= 30; }
            case GHOUL_BOSS -> {
                return (s.ready("throw") && d >= 5 && d <= 25)
                        || mob.getPersistentData().getInt("graves_due") > 0;
            }
            // 11 matches the reach of ghostCharge: 12 steps at 0.9 per step.
            case GHOUL_GHOST -> { return s.ready("charge") && d <= 11; }
            // The dive needs the target between 2 and 20 blocks away.
            case SLIME_WINGED -> { return s.ready("dive") && d <= 20 && d >= 2; }
            // Requires a skeleton within 10 blocks below 90% health. The shaman's own box is
            // searched too, so it can qualify by being hurt itself.
            case SKEL_SHAMAN -> { return s.ready("heal") && hurtAlly(mob, "SKEL_", 10) != null; }
            // Same rule for the slime healer with a 6-block reach.
            case SLIME_HEALER -> { return s.ready("heal") && hurtAlly(mob, "SLIME_", 6) != null; }
            default -> { return false; }
        }
    }

    /**
     * Runs the ability canUse approved, sets its cooldown first, then starts its timeline.
     */
    static void start(CustomMobEntity mob, LivingEntity t, double d) {
        EliteAbilities.State s = mob.elite;
        ServerLevel lvl = (ServerLevel) mob.level();
        switch (mob.getMobType()) {
            case SKEL_LICH_KING -> {
                List<String> pick = new ArrayList<>();
                if (s.ready("teleport")) pick.add("teleport");
                if (s.ready("throw")) pick.add("throw");
                if (s.ready("tornado")) pick.add("tornado");
                // Chooses uniformly among the ready abilities. If none were ready, nextInt(0)
                // would throw, which is why this relies on canUse.
                switch (pick.get(mob.getRandom().nextInt(pick.size()))) {
                    // Cooldowns differ: 140 for teleport, 160 for throw, 220 for tornado.
                    case "teleport" -> { s.set("teleport", 140); lichTeleport(mob, t); }
                    case "throw" -> { s.set("throw", 160); lichThrow(mob, t); }
                    default -> { s.set("tornado", 220); lichTornado(mob, t); }
                }
            }
            case SLIME_KING -> {
                // Dash is taken only when ready and on a 1-in-5 roll; otherwise the leap runs,
                // whether or not leap itself was the ready ability.
                if (s.ready("dash") && mob.getRandom().nextInt(5) == 0) {
                    s.set("dash", 160); kingDash(mob);
                } else {
                    // A king below half health leaps again sooner: cooldown 40 instead of 60.
                    s.set("leap", mob.getHealth() < mob.getMaxHealth() * 0.5f ? 40 : 60);
                    kingLeap(mob, t);
                }
            }
            case GHOUL_SLENDER -> { s.set("blink", 160); slenderBlink(mob, t); }
            case GHOUL_BOSS -> {
                CompoundTag data = mob.getPersistentData();
                // Each start consumes one pending grave summon; throws resume only once graves_due
                // reaches zero.
                if (data.getInt("graves_due") > 0) {
                    data.putInt("graves_due", data.getInt("graves_due") - 1);
                    bossGraves(mob);
                } else {
                    s.set("throw", 160); bossThrow(mob, t);
                }
            }
            case GHOUL_GHOST -> { s.set("charge", 60); ghostCharge(mob, t); }
            case SLIME_WINGED -> {
                // The dive launches at tick 18, straight at a point 0.3 below the target's feet,
                // at speed 1.6.
                s.set("dive", 80);
                EliteAbilities.begin(mob, "attack", 24);
                mob.scheduleDelayed(18, () -> {
                    if (!mob.isAlive() || !t.isAlive()) return;
                    Vec3 v = t.position().add(0, -0.3, 0).subtract(mob.position()).normalize().scale(1.6);
                    // lunge 6 stops hover from overwriting the dive velocity for the next ticks.
                    mob.elite.lunge = 6;
                    mob.setDeltaMovement(v);
                    mob.hurtMarked = true;
                    EliteAbilities.sound(mob, SoundEvents.SLIME_ATTACK, 0.8f, 1f);
                });
                // Impact is checked twice, at ticks 20 and 22, with no record of who was hit, so
                // one entity can be struck by both checks.
                for (int k : new int[]{20, 22}) {
                    mob.scheduleDelayed(k, () -> {
                        if (!mob.isAlive()) return;
                        for (LivingEntity e : EliteAbilities.near(mob, mob.position(), 3.0)) {
                            EliteAbilities.hit(mob, e, 1.0);
                            EliteAbilities.launch(e, Vec3.ZERO, 0, 0.9);
                        }
                    });
                }
            }
            case SKEL_SHAMAN -> {
                s.set("heal", 100);
                EliteAbilities.begin(mob, "heal", 47);
                EliteAbilities.sound(mob, SoundEvents.SKELETON_AMBIENT, 1f, 1f);
                // Pulses at ticks 18, 23, 28, 33 and 38, so each skeleton in range, the shaman
                // included, can regain up to 10 health.
                for (int k = 18; k <= 38; k += 5) {
                    mob.scheduleDelayed(k, () -> {
                        if (!mob.isAlive()) return;
                        // The ally list is rebuilt every pulse, so allies entering or leaving the
                        // 10-block box are picked up or dropped.
                        for (CustomMobEntity a : allies(mob, "SKEL_", 10)) {
                            a.heal(2);
                            lvl.sendParticles(new DustParticleOptions(new Vector3f(0.59f, 0.96f, 0.03f), 1.2f),
                                    a.getX(), a.getY() + 1, a.getZ(), 10, 0.4, 0.6, 0.4, 0);
                        }
                        EliteAbilities.sound(mob, SoundEvents.AMETHYST_BLOCK_CHIME, 0.8f, 1.3f);
                    });
                }
            }
            case SLIME_HEALER -> {
                s.set("heal", 100);
                EliteAbilities.begin(mob, "attack", 20);
                // Three pulses at ticks 0, 10 and 20, each healing 2 to every slime within 6, the
                // healer included.
                for (int k = 0; k <= 20; k += 10) {
                    mob.scheduleDelayed(k, () -> {
                        if (!mob.isAlive()) return;
                        ring(lvl, mob.position(), 2.0,
                                new DustParticleOptions(new Vector3f(1.0f, 1.0f, 0.39f), 1.2f));
                        for (CustomMobEntity a : allies(mob, "SLIME_", 6)) {
                            a.heal(2);
                            lvl.sendParticles(ParticleTypes.HEART, a.getX(), a.getY() + a.getBbHeight() + 0.2,
                                    a.getZ(), 1, 0.2, 0.1, 0.2, 0);
                        }
                        EliteAbilities.sound(mob, SoundEvents.SLIME_SQUISH_SMALL, 0.8f, 1.4f);
                    });
                }
            }
            default -> { }
        }
    }

    // --- Lich King ---

    private static void lichTeleport(CustomMobEntity mob, LivingEntity t) {
        ServerLevel lvl = (ServerLevel) mob.level();
        // At tick 10 the lich reappears on a random point 3 blocks from the target, snapped to the
        // ground, and faces it.
        EliteAbilities.begin(mob, "teleport_down", 18);
        EliteAbilities.vfx(lvl, "elite_skel_shadow", mob.position(), mob.getYRot(), 14);
        lvl.sendParticles(ParticleTypes.LARGE_SMOKE, mob.getX(), mob.getY() + 1, mob.getZ(), 25, 0.6, 0.3, 0.6, 0);
        mob.scheduleDelayed(10, () -> {
            if (!mob.isAlive() || !t.isAlive()) return;
            double a = mob.getRandom().nextDouble() * Math.PI * 2;
            // The 0.5 lift gives ground() a start point above the surface before it snaps down.
            Vec3 p = EliteAbilities.ground(lvl,
                    t.position().add(Math.cos(a) * 3, 0.5, Math.sin(a) * 3));
            mob.teleportTo(p.x, p.y, p.z);
            EliteAbilities.face(mob, t);
            EliteAbilities.clip(mob, "teleport_up");
            EliteAbilities.vfx(lvl, "elite_skel_shadow", p, mob.getYRot(), 14);
            lvl.sendParticles(ParticleTypes.LARGE_SMOKE, p.x, p.y + 1, p.z, 25, 0.6, 0.3, 0.6, 0);
            EliteAbilities.sound(mob, SoundEvents.ENDERMAN_TELEPORT, 1f, 0.6f);
        });
        // At tick 17, just before the 18-tick window ends, busy is cleared and melee is called to
        // chain an attack from the new spot.
        mob.scheduleDelayed(17, () -> {
            if (mob.isAlive() && t.isAlive()) {
                mob.elite.busy = 0;
                melee(mob, t);
            }
        });
    }

    private static void lichThrow(CustomMobEntity mob, LivingEntity t) {
        ServerLevel lvl = (ServerLevel) mob.level();
        EliteAbilities.begin(mob, "throw", 65);
        mob.scheduleDelayed(28, () -> {
            if (!mob.isAlive() || !t.isAlive()) return;
            // The scythe leaves the hand for the whole flight.
            mob.setShownParts(0);
            EliteAbilities.sound(mob, SoundEvents.TRIDENT_THROW.value(), 1f, 0.5f);
            Vec3 from = mob.position().add(0, 1.5, 0);
            Vec3 dir = t.position().add(0, 1.2, 0).subtract(from).normalize();
            // The outbound scythe is aimed at the target's position plus 1.2 at tick 28 and
            // travels at 1.1 per tick, piercing and inflicting Wither; 18 is its last argument.
            EliteProjectileEntity out = EliteProjectileEntity.shoot(lvl, mob, "skel_scythe", from, dir,
                    1.1, (float) EliteAbilities.atk(mob), 18).pierce().effect(MobEffects.WITHER, 80, 0);
            // The scythe then flies back from where it is to the thrower.
            mob.scheduleDelayed(18, () -> {
                if (!mob.isAlive()) return;
                // If the outbound scythe is gone, the return starts from the point 18 blocks along
                // the throw line.
                Vec3 p = out.isAlive() ? out.position() : from.add(dir.scale(18));
                // The return is aimed at the lich's current position, and its last argument is the
                // flight length over 1.1, rounded up. Example: 11 blocks gives 10.
                Vec3 back = mob.position().add(0, 1.5, 0).subtract(p);
                EliteProjectileEntity.shoot(lvl, mob, "skel_scythe", p, back, 1.1,
                        (float) EliteAbilities.atk(mob), (int) Math.ceil(back.length() / 1.1))
                        .pierce().effect(MobEffects.WITHER, 80, 0);
            });
            // The scythe is shown again 40 ticks after the throw, which is tick 68 and past the
            // 65-tick window.
            mob.scheduleDelayed(40, () -> {
                if (mob.isAlive()) mob.setShownParts(SCYTHE);
            });
        });
    }

    private static void lichTornado(CustomMobEntity mob, LivingEntity t) {
        ServerLevel lvl = (ServerLevel) mob.level();
        EliteAbilities.begin(mob, "summon", 70);
        // Three waves of four shadows 90 degrees apart, aimed from the target's bearing at cast;
        // the middle wave is turned by 45 degrees.
        double base = Math.atan2(t.getZ() - mob.getZ(), t.getX() - mob.getX());
        // Waves fire at ticks 25, 45 and 65.
        int[] offsets = {0, 45, 0};
        for (int w = 0; w < 3; w++) {
            int off = offsets[w];
            mob.scheduleDelayed(25 + w * 20, () -> {
                if (!mob.isAlive()) return;
                EliteAbilities.sound(mob, SoundEvents.ILLUSIONER_MIRROR_MOVE, 1f, 0.9f);
                for (int k = 0; k < 4; k++) {
                    // Example: the middle wave fires at base+45, +135, +225 and +315 degrees.
                    double a = base + Math.toRadians(off + k * 90);
                    Vec3 dir = new Vec3(Math.cos(a), 0, Math.sin(a));
                    // Each shadow starts 1.5 blocks out along its direction and 0.2 up, moving 0.5
                    // per tick with 70 as its last argument, piercing and inflicting Wither.
                    EliteProjectileEntity.shoot(lvl, mob, "skel_shadow",
                                    mob.position().add(dir.scale(1.5)).add(0, 0.2, 0), dir, 0.5,
                                    (float) EliteAbilities.atk(mob), 70)
                            .pierce().effect(MobEffects.WITHER, 80, 0);
                }
            });
        }
    }

    // --- Slime King ---

    private static void kingLeap(CustomMobEntity mob, LivingEntity t) {
        EliteAbilities.begin(mob, "leap_slam", 30);
        mob.scheduleDelayed(4, () -> {
            if (!mob.isAlive() || !t.isAlive()) return;
            Vec3 d = t.position().subtract(mob.position());
            Vec3 h = d.multiply(1, 0, 1);
            // Horizontal speed is distance/11, capped at 1.35. Example: a target 8 blocks away
            // gives 0.73, and one 20 blocks away is capped.
            Vec3 v = h.lengthSqr() > 1.0E-4
                    ? h.normalize().scale(Math.min(1.35, h.length() / 11.0)) : Vec3.ZERO;
            // lunge 14 marks the leap in progress.
            mob.elite.lunge = 14;
            mob.setDeltaMovement(v.x, 0.8, v.z);
            mob.hurtMarked = true;
            EliteAbilities.sound(mob, SoundEvents.ENDER_DRAGON_SHOOT, 1f, 0.7f);
            EliteAbilities.sound(mob, SoundEvents.SLIME_JUMP, 1f, 0.8f);
        });
        mob.scheduleDelayed(15, () -> {
            if (mob.isAlive()) {
                // At tick 15 the king is forced down at -1.2 while keeping 30% of its horizontal
                // speed, so the slam at tick 19 happens on landing.
                mob.setDeltaMovement(mob.getDeltaMovement().x * 0.3, -1.2, mob.getDeltaMovement().z * 0.3);
                mob.hurtMarked = true;
            }
        });
        mob.scheduleDelayed(19, () -> {
            if (!mob.isAlive()) return;
            ServerLevel lvl = (ServerLevel) mob.level();
            EliteAbilities.slamFx(mob, mob.position(), 4.5);
            lvl.sendParticles(ParticleTypes.ITEM_SLIME, mob.getX(), mob.getY() + 0.2, mob.getZ(),
                    50, 4.0, 0.1, 4.0, 0);
            EliteAbilities.sound(mob, SoundEvents.SLIME_SQUISH, 1.7f, 0.8f);
            // The slam uses the king's position at tick 19, hits at 0.7 within 5 blocks and knocks
            // targets outward from its centre.
            for (LivingEntity e : EliteAbilities.near(mob, mob.position(), 5.0)) {
                EliteAbilities.hit(mob, e, 0.7);
                EliteAbilities.launch(e, e.position().subtract(mob.position()).multiply(1, 0, 1), 0.6, 0.4);
            }
        });
    }

    private static void kingDash(CustomMobEntity mob) {
        EliteAbilities.begin(mob, "dash", 45);
        // lunge 42 covers the 40 steps of the dash.
        mob.elite.lunge = 42;
        // The caught set limits damage to once per entity per dash, while being pushed along still
        // happens every tick.
        Set<LivingEntity> caught = new HashSet<>();
        for (int k = 0; k < 40; k++) {
            int tick = k;
            mob.scheduleDelayed(k, () -> {
                if (!mob.isAlive()) return;
                // Forward is re-read from the king's facing every tick, so the dash follows any
                // turn; vertical speed is kept.
                Vec3 f = EliteAbilities.fwd(mob).scale(0.55);
                mob.setDeltaMovement(f.x, mob.getDeltaMovement().y, f.z);
                mob.hurtMarked = true;
                for (LivingEntity e : EliteAbilities.near(mob, mob.position(), 3.0)) {
                    if (caught.add(e)) EliteAbilities.hit(mob, e, 0.8);
                    e.setDeltaMovement(f.x, 0.1, f.z);
                    e.hurtMarked = true;
                }
                // The squish plays at ticks 0, 7, 14, 21, 28 and 35.
                if (tick % 7 == 0) EliteAbilities.sound(mob, SoundEvents.SLIME_SQUISH, 0.8f, 0.9f);
            });
        }
    }

    // --- Ghosts ---

    private static void ghostCharge(CustomMobEntity mob, LivingEntity t) {
        EliteAbilities.begin(mob, "attack_start", 45);
        // Shared by all 12 charge steps, so each entity is hit once per charge.
        Set<LivingEntity> touched = new HashSet<>();
        mob.scheduleDelayed(21, () -> {
            if (!mob.isAlive() || !t.isAlive()) return;
            EliteAbilities.clip(mob, "attack_loop");
            EliteAbilities.sound(mob, SoundEvents.VEX_CHARGE, 1f, 1.1f);
            // Aimed 0.8 above the target's feet so the ghost flies toward its body.
            Vec3 dir = t.position().add(0, 0.8, 0).subtract(mob.position()).normalize();
            // The charge keeps the direction taken toward the target's position at its start.
            for (int k = 0; k < 12; k++) {
                mob.scheduleDelayed(k, () -> {
                    if (!mob.isAlive()) return;
                    // lunge is renewed to 2 every step so hover leaves the charge velocity alone
                    // until shortly after the last step.
                    mob.elite.lunge = 2;
                    mob.setDeltaMovement(dir.scale(0.9));
                    mob.hurtMarked = true;
                    for (LivingEntity e : EliteAbilities.near(mob, mob.position(), 1.6)) {
                        if (!touched.add(e)) continue;
                        EliteAbilities.hit(mob, e, 1.0);
                        // Knockback points from the target toward the ghost.
                        EliteAbilities.launch(e, mob.position().subtract(e.position()).multiply(1, 0, 1), 0.4, 0.1);
                    }
                });
            }
            // attack_end plays at tick 13 of the charge, one tick after the last step.
            mob.scheduleDelayed(13, () -> {
                if (mob.isAlive()) EliteAbilities.clip(mob, "attack_end");
            });
        });
    }

    private static void slenderBlink(CustomMobEntity mob, LivingEntity t) {
        ServerLevel lvl = (ServerLevel) mob.level();
        EliteAbilities.begin(mob, "teleport", 70);
        EliteAbilities.sound(mob, SoundEvents.PHANTOM_SWOOP, 1f, 0.1f);
        // The blink happens at tick 40 of a 70-tick window.
        mob.scheduleDelayed(40, () -> {
            if (!mob.isAlive() || !t.isAlive()) return;
            // directionFromRotation(0, yaw) is the target's horizontal facing, so subtracting 1.6
            // of it lands the blink behind the target.
            Vec3 behind = t.position().subtract(
                    Vec3.directionFromRotation(0, t.getYRot()).scale(1.6));
            Vec3 p = EliteAbilities.ground(lvl, behind.add(0, 0.5, 0));
            lvl.sendParticles(ParticleTypes.WITCH, mob.getX(), mob.getY() + 1, mob.getZ(), 20, 0.4, 0.8, 0.4, 0);
            mob.teleportTo(p.x, p.y, p.z);
            EliteAbilities.face(mob, t);
            EliteAbilities.clip(mob, "apparition");
            lvl.sendParticles(ParticleTypes.WITCH, p.x, p.y + 1, p.z, 20, 0.4, 0.8, 0.4, 0);
            EliteAbilities.sound(mob, SoundEvents.ENDERMAN_TELEPORT, 1f, 0.4f);
        });
        // At tick 62 the follow-up melee fires only if the target is within 3.5 blocks of the new
        // spot.
        mob.scheduleDelayed(62, () -> {
            if (mob.isAlive() && t.isAlive() && mob.distanceTo(t) <= 3.5) {
                mob.elite.busy = 0;
                melee(mob, t);
            }
        });
    }

    // --- Boss ---

    private static void bossMelee(CustomMobEntity mob, int which) {
        ServerLevel lvl = (ServerLevel) mob.level();
        switch (which) {
            case 0 -> {
                EliteAbilities.begin(mob, "attack_peak", 30);
                EliteAbilities.sound(mob, SoundEvents.RAVAGER_ATTACK, 1f, 0.3f);
                mob.scheduleDelayed(21, () -> {
                    // The peak swing lands at tick 21.
                    if (mob.isAlive()) EliteAbilities.swing(mob, 90, 4.5, 1.0, null, 0, 0);
                });
            }
            case 1 -> {
                EliteAbilities.begin(mob, "attack_shovel_circle", 51);
                EliteAbilities.sound(mob, SoundEvents.RAVAGER_ATTACK, 1f, 0.3f);
                // Three sweeps at ticks 17, 22 and 27, each hitting everything within 6.5 at 0.6
                // and knocking it outward; one entity can take all three.
                for (int k : new int[]{17, 22, 27}) {
                    mob.scheduleDelayed(k, () -> {
                        if (!mob.isAlive()) return;
                        EliteAbilities.sound(mob, SoundEvents.PLAYER_ATTACK_SWEEP, 1f, 0.1f);
                        lvl.sendParticles(ParticleTypes.SOUL, mob.getX(), mob.getY() + 1, mob.getZ(),
                                12, 3.0, 0.4, 3.0, 0.05);
                        for (LivingEntity e : EliteAbilities.near(mob, mob.position(), 6.5)) {
                            EliteAbilities.hit(mob, e, 0.6);
                            EliteAbilities.launch(e, e.position().subtract(mob.position()).multiply(1, 0, 1), 0.8, 0.35);
                        }
                    });
                }
            }
            default -> {
                EliteAbilities.begin(mob, "attack_smash", 40);
                // The sound at tick 10 leads the smash itself at tick 23.
                mob.scheduleDelayed(10, () -> EliteAbilities.sound(mob, SoundEvents.RAVAGER_ATTACK, 1f, 0.1f));
                mob.scheduleDelayed(23, () -> {
                    if (!mob.isAlive()) return;
                    // The slam effect is drawn ahead of the boss, but damage is gathered around
                    // its own position with radius 6.5.
                    EliteAbilities.slamFx(mob, EliteAbilities.at(mob, 1.5, 0, 0), 2.5);
                    lvl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, mob.getX(), mob.getY() + 0.2, mob.getZ(),
                            30, 2.5, 0.2, 2.5, 0.02);
                    for (LivingEntity e : EliteAbilities.near(mob, mob.position(), 6.5)) {
                        EliteAbilities.hit(mob, e, 0.75);
                        EliteAbilities.launch(e, Vec3.ZERO, 0, 1.0);
                    }
                });
            }
        }
    }

    private static void bossThrow(CustomMobEntity mob, LivingEntity t) {
        ServerLevel lvl = (ServerLevel) mob.level();
        EliteAbilities.begin(mob, "throw_ghoul", 60);
        EliteAbilities.sound(mob, SoundEvents.CREEPER_DEATH, 1f, 0.1f);
        // Soul particles mark the held ghoul until the throw.
        for (int k = 10; k < 40; k += 3) {
            mob.scheduleDelayed(k, () -> {
                Vec3 p = EliteAbilities.at(mob, 0.8, -1.2, 2.5);
                lvl.sendParticles(ParticleTypes.SOUL, p.x, p.y, p.z, 3, 0.2, 0.2, 0.2, 0.05);
            });
        }
        // The held ghoul is shown from tick 32.
        mob.scheduleDelayed(32, () -> {
            if (mob.isAlive()) mob.setShownParts(HELD_GHOUL);
        });
        mob.scheduleDelayed(49, () -> {
            // Parts are cleared before the alive checks, so the held ghoul is hidden even when the
            // throw is cancelled.
            mob.setShownParts(0);
            if (!mob.isAlive() || !t.isAlive()) return;
            EliteAbilities.sound(mob, SoundEvents.PHANTOM_FLAP, 1f, 0.1f);
            Vec3 from = mob.position().add(0, 3.5, 0);
            Vec3 to = t.position().add(0, 0.5, 0);
            Vec3 dir = to.subtract(from);
            // The lifetime is the flight length over speed, rounded up, plus 2 ticks of slack.
            // Example: 9 blocks gives 10 + 2 = 12.
            double speed = 0.9;
            EliteProjectileEntity.shoot(lvl, mob, "ghoul_projectile", from, dir, speed,
                            (float) (EliteAbilities.atk(mob) * 0.7), (int) Math.ceil(dir.length() / speed) + 2)
                    .onImpact(p -> {
                        lvl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, p.x, p.y + 0.3, p.z,
                                20, 1.0, 0.3, 1.0, 0.02);
                        for (LivingEntity e : EliteAbilities.near(mob, p, 3.0)) {
                            EliteAbilities.hit(mob, e, 0.7);
                            EliteAbilities.launch(e, e.position().subtract(p).multiply(1, 0, 1), 0.6, 0.4);
                        }
                        // Spawn the ghoul at the impact.
                        CustomMobEntity g = PackMobs.summon(mob, CustomMobType.GHOUL_GHOUL, p);
                        if (g != null) {
                            g.elite.busy = 40;
                            EliteAbilities.clip(g, "crash");
                        }
                    });
        });
    }

    private static void bossGraves(CustomMobEntity mob) {
        ServerLevel lvl = (ServerLevel) mob.level();
        EliteAbilities.begin(mob, "summon", 45);
        EliteAbilities.sound(mob, SoundEvents.RAVAGER_CELEBRATE, 1f, 0.6f);
        mob.scheduleDelayed(26, () -> {
            if (!mob.isAlive()) return;
            for (int i = 0; i < 5; i++) {
                // Five graves 72 degrees apart, each turned by up to 0.3 radians at random, 5.5
                // blocks out and snapped to the ground.
                double a = Math.PI * 2 * i / 5 + mob.getRandom().nextDouble() * 0.3;
                Vec3 p = EliteAbilities.ground(lvl,
                        mob.position().add(Math.cos(a) * 5.5, 0.5, Math.sin(a) * 5.5));
                // The yaw makes each tombstone face away from the boss; the later spawn point uses
                // the same yaw, 1.1 blocks further out.
                float yaw = (float) Math.toDegrees(Math.atan2(-(p.x - mob.getX()), p.z - mob.getZ()));
                EliteAbilities.vfx(lvl,
                        mob.getRandom().nextBoolean() ? "elite_ghoul_tombstone" : "elite_ghoul_tombstone2",
                        p, yaw, 90);
                lvl.sendParticles(ParticleTypes.SOUL, p.x, p.y + 0.2, p.z, 10, 0.6, 0.1, 0.6, 0.02);
                // Each grave spawns one random ghoul, ghost or dog 80 ticks after it appears; only
                // a ghoul gets the grave_spawn clip and 20 busy ticks.
                mob.scheduleDelayed(80, () -> {
                    CustomMobType kind = new CustomMobType[]{CustomMobType.GHOUL_GHOUL,
                            CustomMobType.GHOUL_GHOST, CustomMobType.GHOUL_DOG}[mob.getRandom().nextInt(3)];
                    CustomMobEntity m = PackMobs.summon(mob, kind, p.add(
                            Vec3.directionFromRotation(0, yaw).scale(1.1)));
                    if (m != null && kind == CustomMobType.GHOUL_GHOUL) {
                        m.elite.busy = 20;
                        EliteAbilities.clip(m, "grave_spawn");
                    }
                    lvl.playSound(null, p.x, p.y, p.z, SoundEvents.SCULK_SENSOR_BREAK, SoundSource.HOSTILE, 0.5f, 0.1f);
                });
            }
        });
    }

    // =====================================================================
    // Damage and ticking
    // =====================================================================

    static Float onHurt(CustomMobEntity mob, DamageSource src, float amount) {
        // Returns null when the warrior parries; otherwise it returns amount unchanged after
        // running the on-hit reactions.
        EliteAbilities.State s = mob.elite;
        CustomMobType type = mob.getMobType();

        // Parry needs the warrior idle, its parry cooldown expired and a living attacker, then
        // succeeds on 40%.
        if (type == CustomMobType.SKEL_WARRIOR && s.busy <= 0 && s.parryCd <= 0
                && src.getEntity() instanceof LivingEntity && mob.getRandom().nextFloat() < 0.4f) {
            s.parryCd = 25;
            EliteAbilities.begin(mob, "parry", 25);
            EliteAbilities.sound(mob, SoundEvents.SHIELD_BLOCK, 1f, 0.9f);
            Vec3 p = EliteAbilities.at(mob, 0.8, 0, 1.4);
            ((ServerLevel) mob.level()).sendParticles(ParticleTypes.CRIT, p.x, p.y, p.z, 12, 0.3, 0.3, 0.3, 0.3);
            return null;
        }
        // A projectile hit makes the slender blink behind its target at most once every 100 ticks;
        // busy is cleared and the blink cooldown reset to 160 first.
        if (type == CustomMobType.GHOUL_SLENDER && src.getDirectEntity() instanceof Projectile
                && mob.getTarget() != null && s.ready("blink_hit")) {
            s.set("blink_hit", 100);
            s.busy = 0;
            s.set("blink", 160);
            slenderBlink(mob, mob.getTarget());
        }
        if (type == CustomMobType.GHOUL_BOSS) {
            // A projectile from a living shooter has a 30% chance, at most once every 60 ticks, to
            // summon a slender near the shooter with a Gaussian spread of 2.
            if (src.getDirectEntity() instanceof Projectile
                    && src.getEntity() instanceof LivingEntity shooter
                    && s.ready("antibow") && mob.getRandom().nextFloat() < 0.3f) {
                s.set("antibow", 60);
                PackMobs.summon(mob, CustomMobType.GHOUL_SLENDER,
                        shooter.position().add(mob.getRandom().nextGaussian() * 2, 0,
                                mob.getRandom().nextGaussian() * 2));
            }
            CompoundTag data = mob.getPersistentData();
            // Health fraction after this hit. Example: max 200, health 170, amount 20 gives 0.75,
            // so want is 1.
            float after = (mob.getHealth() - amount) / mob.getMaxHealth();
            int stage = data.getInt("graves_stage");
            int want = after <= 0.2f ? 3 : after <= 0.5f ? 2 : after <= 0.8f ? 1 : 0;
            // Stages only rise. A single hit taking the boss from 90% to 15% queues three grave
            // summons at once, and healing never lowers the stage.
            if (want > stage) {
                data.putInt("graves_due", data.getInt("graves_due") + (want - stage));
                data.putInt("graves_stage", want);
            }
        }
        // A hit from a living source summons a common slime on 15%, or 25% below half health,
        // while fewer than 8 exist.
        if (type == CustomMobType.SLIME_KING && src.getEntity() instanceof LivingEntity
                && mob.getRandom().nextFloat() < (mob.getHealth() < mob.getMaxHealth() * 0.5f ? 0.25f : 0.15f)
                && PackMobs.minions(mob, CustomMobType.SLIME_COMMON) < 8) {
            CustomMobEntity m = PackMobs.summon(mob, CustomMobType.SLIME_COMMON,
                    mob.position().add(mob.getRandom().nextGaussian() * 2, 0, mob.getRandom().nextGaussian() * 2));
            if (m != null) {
                // The summoned slime's health is capped at 10 and it is tossed upward with random
                // sideways speed.
                m.setHealth(Math.min(m.getHealth(), 10f));
                m.setDeltaMovement(mob.getRandom().nextGaussian() * 0.3, 0.6, mob.getRandom().nextGaussian() * 0.3);
            }
        }
        // Occasional hit reaction clip.
        if (s.busy <= 0 && s.ready("hitclip") && mob.getRandom().nextFloat() < 0.35f) {
            s.set("hitclip", 20);
            EliteAbilities.clip(mob, "hit");
        }
        return amount;
    }

    static void tick(CustomMobEntity mob) {
        CustomMobType type = mob.getMobType();
        CompoundTag data = mob.getPersistentData();
        // The flag lives in persistent data, so the one-time setup runs once per mob rather than
        // on every tick.
        if (!data.getBoolean("pack2_init")) {
            data.putBoolean("pack2_init", true);
            if (type == CustomMobType.SKEL_LICH_KING) mob.setShownParts(SCYTHE);
            if (type == CustomMobType.SLIME_TRIPLE) mob.setShownParts(3);
            // Flying types lose gravity only when their AI is on; hover then keeps them aloft.
            if (type.flies() && !mob.isNoAi()) mob.setNoGravity(true);
        }
        // Checked every 5 ticks: 40% health or more shows 3, 20–40% shows BODY2 and below 20%
        // shows 0.
        if (type == CustomMobType.SLIME_TRIPLE && mob.tickCount % 5 == 0) {
            float f = mob.getHealth() / mob.getMaxHealth();
            int want = f < 0.2f ? 0 : f < 0.4f ? BODY2 : 3;
            // The particles and sound fire only when the shown value actually changes.
            if (want != mob.getShownParts()) {
                mob.setShownParts(want);
                ((ServerLevel) mob.level()).sendParticles(ParticleTypes.ITEM_SLIME, mob.getX(),
                        mob.getY() + 1.5, mob.getZ(), 20, 0.4, 0.3, 0.4, 0.1);
                EliteAbilities.sound(mob, SoundEvents.SLIME_SQUISH, 1f, 0.8f);
            }
        }
        // Flying mobs hover above the ground and drift toward their target.
        if (type.flies() && !mob.isNoAi()) hover(mob);
    }

    private static void hover(CustomMobEntity mob) {
        if (mob.elite.lunge > 0) return;       // dives fly their own vector
        ServerLevel lvl = (ServerLevel) mob.level();
        LivingEntity t = mob.getTarget();
        // The ground height under the mob sets the hover baseline.
        double groundY = EliteAbilities.ground(lvl, mob.position()).y;
        // Hover above the ground; with a target, stay at least a block above its feet.
        double want = t != null ? Math.max(groundY + 1.2, t.getY() + 1.0) : groundY + 1.8;
        // Climb speed is 10% of the gap, clamped to ±0.15. Example: 3 blocks low gives 0.3,
        // clamped to 0.15.
        double vy = Mth.clamp((want - mob.getY()) * 0.1, -0.15, 0.15);
        Vec3 v = mob.getDeltaMovement();
        // With no steering, horizontal speed decays by 30% each tick.
        double vx = v.x * 0.7, vz = v.z * 0.7;
        // Steering happens only when idle, with a live target more than 2 blocks away and closer
        // than follow range plus 8.
        if (mob.elite.busy <= 0 && t != null && t.isAlive()
                && mob.distanceTo(t) > 2 && mob.distanceTo(t) < mob.getMobType().getFollowRange() + 8) {
            Vec3 d = t.position().subtract(mob.position()).multiply(1, 0, 1);
            if (d.lengthSqr() > 1.0E-4) {
                // Moves at 90% of the type's speed straight at the target horizontally and turns
                // to face it.
                d = d.normalize().scale(mob.getMobType().getSpeed() * 0.9);
                vx = d.x;
                vz = d.z;
                EliteAbilities.face(mob, t);
            }
        }
        mob.setDeltaMovement(vx, vy, vz);
    }

    private static List<CustomMobEntity> allies(CustomMobEntity mob, String prefix, double r) {
        // The search box is the mob's own box grown by r, so it is a cube, not a sphere, and
        // includes the mob itself.
        return mob.level().getEntitiesOfClass(CustomMobEntity.class, mob.getBoundingBox().inflate(r),
                e -> e.isAlive() && e.getMobType().name().startsWith(prefix));
    }

    private static CustomMobEntity hurtAlly(CustomMobEntity mob, String prefix, double r) {
        CustomMobEntity best = null;
        // Only allies below 90% health count; the lowest fraction wins, and null means none
        // qualified.
        float worst = 0.9f;
        for (CustomMobEntity e : allies(mob, prefix, r)) {
            float f = e.getHealth() / e.getMaxHealth();
            if (f < worst) {
                worst = f;
                best = e;
            }
        }
        return best;
    }
}
