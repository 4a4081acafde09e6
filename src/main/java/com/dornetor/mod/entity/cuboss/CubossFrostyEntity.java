/*
 * Drives a frost-themed boss as a state machine in which each server tick runs the handler for the
 * current attack, keyed on the per-attack tick counter t. While idle, the boss picks a ready
 * attack by weighted random choice, records when that attack may be used again, and hands off to
 * its handler; every handler calls endAttack once its last tick is reached, which returns the boss
 * to IDLE. Attacks spawn frost pillars, particles and minions (snow blobs, shards and sngomes)
 * through one shared spawn helper. On death, the minions and pillars near the boss are cleared.
 */
package com.dornetor.mod.entity.cuboss;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxParticles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class CubossFrostyEntity extends CubossBase {

    public static final float SCALE = 1.5f;

    private enum Act { SPAWN, IDLE, PILLAR, SMASH, BREATH, SUMMON, SNEEZE }

    /**
     * Ticks from the start of an attack until it may be picked again, so the attack's own run time
     * is included: SMASH ends at t 43, which leaves about 60 idle ticks before it is ready again.
     */
    private static final Map<Act, Integer> COOLDOWN = Map.of(
            Act.PILLAR, 153,
            Act.BREATH, 213,
            Act.SMASH, 103,
            Act.SUMMON, 178,
            Act.SNEEZE, 253);

    /**
     * Relative odds in the weighted draw: SMASH is three times as likely as any other attack when
     * all are ready.
     */
    private static final Map<Act, Integer> WEIGHT = Map.of(
            Act.PILLAR, 1,
            Act.BREATH, 1,
            Act.SMASH, 3,
            Act.SUMMON, 1,
            Act.SNEEZE, 1);

    private Act act = Act.SPAWN;
    /**
     * Per-attack tickCount at which the attack becomes ready; a missing key counts as 0, so every
     * attack is ready the first time.
     */
    private final Map<Act, Integer> readyAt = new EnumMap<>(Act.class);

    /**
     * Players chosen at t 18 of a pillar attack, kept across ticks so that the later waves follow
     * the same players.
     */
    private final List<Player> pillarTargets = new ArrayList<>();

    public CubossFrostyEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return baseAttributes();
    }

    @Override public String modelId() { return "cuboss_frosty"; }
    @Override public String bossName() { return "Cuboss Frosty"; }
    @Override public float modelScale() { return SCALE; }
    @Override protected String soundPrefix() { return "cuboss_frosty"; }
    @Override protected Set<String> restAnims() { return Set.of("idle", "walk"); }

    /**
     * Starting at tickCount 1000, PILLAR becomes ready again at 1153.
     */
    private void go(Act next, String anim) {
        act = next;
        readyAt.put(next, tickCount + COOLDOWN.get(next));
        setAct(anim);
    }

    @Override
    protected void endAttack(int cooldown) {
        // Set before the super call so the next bossTick runs idle().
        act = Act.IDLE;
        super.endAttack(cooldown);
    }

    @Override
    protected void bossTick(ServerLevel lvl) {
        switch (act) {
            case SPAWN -> {
                if (t == 1) {
                    play("spawn");
                    sound("frost_spawn", 4f);
                }
                // The spawn animation holds the boss for 100 ticks before its first idle tick.
                if (t >= 100) {
                    spawning = false;
                    endAttack(0);
                }
            }
            case IDLE -> idle();
            case PILLAR -> pillar(lvl);
            case SMASH -> smash(lvl);
            case BREATH -> breath(lvl);
            case SUMMON -> summon(lvl);
            case SNEEZE -> sneeze(lvl);
        }
    }

    private boolean ready(Act kind) {
        // Compares against tickCount, not t, because t is only tracked within an attack and cannot
        // measure a cooldown.
        return tickCount >= readyAt.getOrDefault(kind, 0);
    }

    private void idle() {
        if (target == null) return;
        turnTowards(target, 10f);
        pushAway();
        // Attacks start only after the delay passed to endAttack and while the target is within 45
        // degrees of facing, so the boss turns first and then strikes.
        if (t < nextAttackAt || !facing(target, 45f)) return;
        double d = distanceTo(target);
        List<Act> pool = new ArrayList<>();
        if (ready(Act.PILLAR)) pool.add(Act.PILLAR);
        // Range limits mean a far target may leave only PILLAR in the pool.
        if (ready(Act.BREATH) && d <= 20) pool.add(Act.BREATH);
        if (ready(Act.SMASH) && d <= 22) pool.add(Act.SMASH);
        if (ready(Act.SUMMON) && d <= 25) pool.add(Act.SUMMON);
        if (ready(Act.SNEEZE) && d <= 25) pool.add(Act.SNEEZE);
        if (pool.isEmpty()) return;
        // weighted random choice among the ready attacks
        int sum = pool.stream().mapToInt(WEIGHT::get).sum();
        // Example: with a pool of PILLAR, SMASH and SNEEZE, the sum is 5; r = 4 drops to 3, then
        // 0, then -1, so SNEEZE is picked, while r from 1 to 3 picks SMASH. Because r is below the
        // sum, the loop always picks something; the last element is only a fallback.
        int r = random.nextInt(sum);
        Act pick = pool.get(pool.size() - 1);
        for (Act option : pool) {
            r -= WEIGHT.get(option);
            if (r < 0) {
                pick = option;
                break;
            }
        }
        switch (pick) {
            case PILLAR -> go(Act.PILLAR, "pillar");
            case SMASH -> go(Act.SMASH, "smash");
            case BREATH -> {
                List<Player> ps = playersInRange();
                // Breath retargets to the last player in the range list, if there is one.
                if (!ps.isEmpty()) target = ps.get(ps.size() - 1);
                go(Act.BREATH, "frost_breath");
            }
            case SUMMON -> go(Act.SUMMON, "summon");
            case SNEEZE -> go(Act.SNEEZE, "sneeze");
            default -> { }
        }
    }

    private void pillar(ServerLevel lvl) {
        if (t == 3) sound("frost_skill_1", 3f);
        if (t == 18) {
            for (int i = 0; i < 5; i++) {
                // triangle(0, 10) gives offsets of up to 10 blocks either way, clustered near the
                // boss; any point within 5 blocks of the boss is dropped, so fewer than five
                // pillars may appear.
                Vec3 p = position().add(random.triangle(0, 10), 0, random.triangle(0, 10));
                if (p.distanceTo(position()) > 5) FrostPillarEntity.spawn(lvl, p);
            }
            pillarTargets.clear();
            List<Player> ps = new ArrayList<>(playersInRange());
            Collections.shuffle(ps, new Random(random.nextLong()));
            // Up to three random players are chosen; shuffle takes a seed drawn from the entity's
            // random source.
            pillarTargets.addAll(ps.subList(0, Math.min(3, ps.size())));
            for (Player p : pillarTargets) FrostPillarEntity.spawn(lvl, p.position());
        }
        if (t == 33 || t == 48 || t == 63) {
            for (Player p : pillarTargets) {
                // Dead targets are skipped, but they stay in the list until the next pillar
                // attack.
                if (!p.isAlive()) continue;
                for (int i = 0; i < 2; i++) {
                    Vec3 at = p.position().add(random.triangle(0, 8), 0, random.triangle(0, 8));
                    if (at.distanceTo(position()) > 5) FrostPillarEntity.spawn(lvl, at);
                }
            }
        }
        if (t >= 93) endAttack(20);
    }

    private void smash(ServerLevel lvl) {
        if (t == 3) {
            if (target != null) faceNow(target);
            CubossVfxEntity.spawn(lvl, "warning_rectangle", "appear", position(), getYRot(), 8.25f, 20);
            warningNotes(lvl, position());
            sound("frost_skill_2", 3f);
        }
        if (t == 23) {
            // Particles are spawned with count 0, so the given x, y and z act as a velocity for
            // each particle rather than a spread.
            Vec3 o = position().add(0, 1.75, 0);
            for (int i = 0; i < 24; i++) {
                Vec3 v = forward().scale(0.8 + random.nextDouble() * 0.6).add(right().scale(random.triangle(0, 0.35)));
                lvl.sendParticles(FoxParticles.FROST_BREATH.get(), o.x, o.y, o.z, 0, v.x, random.triangle(0, 0.05), v.z, 1.0);
            }
        }
        // For 12 ticks the boss moves 1.25 blocks per tick, 15 blocks in all, shattering pillars
        // within 6 blocks and hitting everything within 4.25 blocks.
        if (t >= 23 && t < 35) {
            for (FrostPillarEntity p : lvl.getEntitiesOfClass(FrostPillarEntity.class, getBoundingBox().inflate(6))) p.destroy();
            move(MoverType.SELF, forward().scale(1.25));
            for (LivingEntity e : around(4.25)) {
                // Knockback is applied only when the hit landed, so targets that are invulnerable
                // or on hurt cooldown are not pushed.
                if (e.hurt(damageSources().mobAttack(this), damage() * 0.5f)) push(e, 2.0, 0.5);
            }
        }
        if (t >= 43) endAttack(20);
    }

    private void breath(ServerLevel lvl) {
        if (t == 3) sound("frost_skill_3", 3f);
        // Tracking stops at t 92, which freezes the boss for the recovery ticks up to 113.
        if (target != null && t <= 92) turnTowards(target, 15f);
        if (t >= 33 && t <= 92) {
            Vec3 mouth = position().add(0, 1.6, 0).add(forward().scale(2.2));
            // Without a target, the breath aims 20 blocks straight ahead.
            Vec3 aim = target != null ? target.position().add(0, 1.0, 0) : mouth.add(forward().scale(20));
            Vec3 dir = aim.subtract(mouth).normalize();
            for (int i = 0; i < 6; i++) {
                double sp = 0.9 + random.nextDouble() * 0.6;
                Vec3 v = dir.scale(sp).add(random.triangle(0, 0.12), random.triangle(0, 0.06), random.triangle(0, 0.12));
                lvl.sendParticles(FoxParticles.FROST_BREATH.get(), mouth.x, mouth.y, mouth.z, 0, v.x, v.y, v.z, 1.0);
            }
            Vec3 v = dir.scale(0.7).add(random.triangle(0, 0.2), random.triangle(0, 0.1), random.triangle(0, 0.2));
            lvl.sendParticles(FoxParticles.FROST_SNOWFLAKE.get(), mouth.x, mouth.y, mouth.z, 0, v.x, v.y, v.z, 1.0);
            if (t % 3 == 0) {
                // hit everything within 2.5 blocks of the breath line
                Vec3 end = mouth.add(dir.scale(22));
                // The radius reaches the far end of the line plus the tube width; the segment test
                // then narrows the hits to a 2.5-block tube.
                for (LivingEntity e : around(Math.max(end.distanceTo(position()), mouth.distanceTo(position())) + 2.5)) {
                    if (distToSegment(e.position(), mouth, end) > 2.5) continue;
                    // Clearing invulnerableTime lets each three-tick hit land despite the hurt
                    // cooldown; ticks 33 to 90 give 20 hits at 5% each, which adds up to one full
                    // damage() over the breath.
                    e.invulnerableTime = 0;
                    e.hurt(damageSources().mobAttack(this), damage() * 0.05f);
                    // Both effects last 30 ticks at amplifier 1 and are refreshed every 3 ticks,
                    // so they persist while the target stays in the beam.
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 30, 1));
                    e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, 30, 1));
                }
            }
        }
        if (t >= 113) endAttack(20);
    }

    private void summon(ServerLevel lvl) {
        if (t == 3) {
            if (target != null) faceNow(target);
            sound("frost_skill_5", 3f);
        }
        if (t == 27 || t == 47 || t == 67) {
            // The first and third sngomes appear 5 blocks to the left of the boss and the second 4
            // blocks ahead; each wave also throws one shard from the left-hand spot.
            Vec3 sngome = t == 47
                    ? position().add(forward().scale(4))
                    : position().add(forward()).add(right().scale(-5));
            spawnMinion(lvl, new FrostyMinions.Sngome(FoxEntities.FROSTY_SNGOME.get(), lvl), sngome, Vec3.ZERO);
            spawnShard(lvl, position().add(forward()).add(right().scale(-5)));
        }
        if (t >= 78) endAttack(20);
    }

    private void sneeze(ServerLevel lvl) {
        if (t == 3) {
            sound("frost_skill_4", 3f);
            if (target != null) faceNow(target);
        }
        // The boss re-faces the target just before the sneeze fires, so a target that moved during
        // wind-up is still hit.
        if (t == 32 && target != null) faceNow(target);
        if (t == 33) {
            Vec3 at = position().add(forward().scale(2)).add(0, 1, 0);
            // Gives 5 to 8 blobs and then 1 or 2 shards, all launched from 2 blocks ahead and 1
            // block up.
            int blobs = 5 + random.nextInt(4);
            for (int i = 0; i < blobs; i++) {
                Vec3 v = forward().scale(0.6 + random.nextDouble() * 1.2)
                        .add(right().scale(random.triangle(0, 0.9)))
                        .add(0, 0.5 + random.nextDouble() * 0.5, 0);
                spawnMinion(lvl, new FrostyMinions.SnowBlob(FoxEntities.FROSTY_SNOW_BLOB.get(), lvl), at, v);
            }
            int n = 1 + random.nextInt(2);
            for (int i = 0; i < n; i++) spawnShard(lvl, at);
        }
        if (t >= 53) endAttack(20);
    }

    private void spawnShard(ServerLevel lvl, Vec3 at) {
        Vec3 v = forward().scale(0.8 + random.nextDouble() * 0.7)
                .add(right().scale(random.triangle(0, 0.5)))
                .add(0, 0.5 + random.nextDouble() * 0.5, 0);
        // Shards start 1.5 blocks above the given point and fly forward at 0.8 to 1.5 blocks per
        // tick with an upward kick.
        spawnMinion(lvl, new FrostyMinions.SnowShard(FoxEntities.FROSTY_SNOW_SHARD.get(), lvl), at.add(0, 1.5, 0), v);
    }

    private void spawnMinion(ServerLevel lvl, CubossMinion m, Vec3 at, Vec3 velocity) {
        // Minions take the boss's yaw, so they face the same way it does.
        m.moveTo(at.x, at.y, at.z, getYRot(), 0);
        m.setDeltaMovement(velocity);
        lvl.addFreshEntity(m);
    }

    @Override
    protected void onBossDeath(ServerLevel lvl) {
        sound("frost_death", 3f);
        // A 60-block sweep removes every minion, including those of other bosses in range.
        for (CubossMinion m : lvl.getEntitiesOfClass(CubossMinion.class, getBoundingBox().inflate(60))) m.discard();
        for (FrostPillarEntity p : lvl.getEntitiesOfClass(FrostPillarEntity.class, getBoundingBox().inflate(60))) p.destroy();
    }

    @Override
    protected void dropLoot() {
        // Drops 8 to 15 snowballs.
        spawnAtLocation(new ItemStack(Items.SNOWBALL, 8 + random.nextInt(8)));
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // act is not read from the tag here; a loaded boss with NoAI skips its spawn sequence, and
        // any other loaded boss restarts from SPAWN.
        if (isNoAi()) act = Act.IDLE;
    }
}
