/*
 * Runs the slime boss as a state machine: bossTick dispatches on act each server tick, idle picks
 * the next attack from distance and a random roll, and each attack schedules its sounds, warnings,
 * hits and minion bursts at fixed values of t before handing back to IDLE through endAttack. State
 * shared across acts is target, the follow-up flags stompNext and handNext, lastAim, and
 * jumpFrom/jumpTo. Minions come from one helper, and all minions near the boss are discarded on
 * its death.
 */
package com.dornetor.mod.entity.cuboss;

import com.dornetor.mod.FoxEntities;

import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Cuboss Slime boss (model "cuboss_slime", scaled x1.5 in-game).
 * Attacks: stomp, hand slam, spitfire, dissolve/reappear and a closing dash,
 * each timed by the per-act tick counter.
 *
 * Gun tip used for the spitfire bullets:
 *   gun tip = pos + up(1.41) + fwd(6.68) + right(1.64)
 */

public class CubossSlimeEntity extends CubossBase {

    private enum Act { SPAWN, IDLE, STOMP, HAND, SPITFIRE, DISSOLVE, CLOSER }
    /**
     * Starts at SPAWN so the spawn sequence plays before any attack; act is not written to save
     * data.
     */
    private Act act = Act.SPAWN;

    /**
     * Follow-up flags are set at the end of an attack and checked in idle before the random roll.
     * Each is cleared only when its own attack starts, so an out-of-range flag stays set for later
     * idle ticks.
     */
    private boolean stompNext, handNext;
    /**
     * Kept between ticks so spitfire still has an aim point when target becomes null mid-attack.
     */
    private Vec3 lastAim;

    public static final float SCALE = 1.5F;
    /**
     * Stomp damage reaches 6 minus half the body width. Idle allows a stomp follow-up up to 6 * 5
     * = 30 blocks away.
     */
    private static final double STOMP_RADIUS = 6;

    public CubossSlimeEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() { return baseAttributes(); }

    public String modelId() { return "cuboss_slime"; }
    public String bossName() { return "Cuboss Slime"; }
    public float modelScale() { return SCALE; }
    protected String soundPrefix() { return "cuboss_slime"; }
    protected Set<String> restAnims() { return Set.of("idle", "walk", "walk_fast", "pose"); }

    /**
     * Sets the dispatch state and the animation together so the switch in bossTick and the playing
     * animation always match.
     */
    private void go(Act next, String anim) { act = next; setAct(anim); }

    @Override
    protected void endAttack(int cooldown) {
        // Resetting act before the base call makes the next tick dispatch to idle. Every attack
        // exits through here.
        act = Act.IDLE;
        super.endAttack(cooldown);
    }

    protected void bossTick(ServerLevel lvl) {
        switch (act) {
            case SPAWN -> {
                if (t == 1) { play("spawn"); sound("spawn", 4); }
                // Clearing spawning together with the switch to IDLE ends the spawn phase at t
                // 100.
                if (t >= 100) { spawning = false; go(Act.IDLE, "idle"); }
            }
            case IDLE -> idle();
            case STOMP -> stomp(lvl);
            case HAND -> hand(lvl);
            case SPITFIRE -> spitfire(lvl);
            case DISSOLVE -> dissolve(lvl);
            case CLOSER -> closer();
        }
    }

    /**
     * Turns and pushes away every tick, but attacks only once t reaches nextAttackAt while facing
     * the target within 45. Roll bands: under 0.10 stomp, under 0.50 hand or close in (cut at 15),
     * under 0.60 spitfire, under 0.70 dissolve, otherwise close in or hand (cut at 13). For
     * example, roll 0.45 at distance 20 closes in, and roll 0.8 at distance 12 starts hand.
     */
    private void idle() {
        if (target == null) return;
        turnTowards(target, 10);
        pushAway();
        if (t < nextAttackAt || !facing(target, 45)) return;

        double dist = distanceTo(target);

        if (stompNext && dist <= STOMP_RADIUS * 5) { startStomp(); return; }
        if (handNext && dist <= 18) { startHand(); return; }

        double roll = random.nextDouble();
        if (roll < 0.10) {
            startStomp();
        } else if (roll < 0.50) {
            if (dist <= 15) startHand();
            else go(Act.CLOSER, "walk_fast");
        } else if (roll < 0.60) {
            go(Act.SPITFIRE, "slime_spitfire");
        } else if (roll < 0.70) {
            go(Act.DISSOLVE, "dissolve");
        } else {
            if (dist > 13) go(Act.CLOSER, "walk_fast");
            else startHand();
        }
    }

    // ===== Ground Stomp =====
    private void startStomp() {
        stompNext = false;
        target = pickTarget(true);
        go(Act.STOMP, "stomp");
    }

    private Vec3 jumpFrom, jumpTo;

    private void stomp(ServerLevel lvl) {
        if (t == 3) sound("stomp_1", 3);

        if (t == 27) {
            // These windows are counted in tickCount, not t: 45 and 49 ticks from t 27.
            invincibleUntil = tickCount + 45;
            unblockUntil = tickCount + 49;
        }

        // circle locked at jump destination
        if (t == 48) {
            jumpFrom = position();
            // The destination keeps the boss's own Y. With no target, the boss lands where it
            // stands.
            jumpTo = target != null ? new Vec3(target.getX(), getY(), target.getZ()) : position();
            CubossVfxEntity.spawn(lvl, "warning_circle", "appear",
                    jumpTo, getYRot(), 12.0F, 25);
            warningNotes(lvl, jumpTo);
        }
        // boss moves onto the circle over 24 ticks, keeping its height
        if (t > 48 && t <= 72 && jumpTo != null) {
            // f runs from 1/24 at t 49 to 1 at t 72; at t 60 the boss is halfway (f = 0.5).
            // Zeroing velocity stops physics from drifting it off the line.
            double f = (t - 48) / 24.0;
            Vec3 p = jumpFrom.lerp(jumpTo, f);
            setPos(p.x, jumpFrom.y, p.z);
            setDeltaMovement(Vec3.ZERO);
        }

        if (t == 69) sound("stomp_2", 3);
        if (t == 72) {
            lvl.playSound(null, getX(), getY(), getZ(), SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.BLOCKS, 3, 0.8F);
            // lands directly on the warning circle's position
            if (jumpTo != null) setPos(jumpTo.x, jumpFrom.y, jumpTo.z);
            // Twenty independent 7.5% rolls give 1.5 minions on average.
            for (LivingEntity e : around(STOMP_RADIUS - getBbWidth() / 2f)) hit(e, damage());
            minions(lvl, position(), 20, 0.075);
            if (random.nextFloat() < 0.33F) stompNext = true;
        }
        // Cooldown 20 is passed to endAttack after the landing recovery.
        if (t >= 93) endAttack(20);
    }

    // ===== Fist Smash =====
    private void startHand() {
        handNext = false;
        target = pickTarget(false);
        go(Act.HAND, "slime_hand");
    }

    private void hand(ServerLevel lvl) {
        if (t == 3) sound("hand", 3);
        // rectangle locked at the body, oriented toward the target
        if (t == 13) {
            // Facing the target first makes the rectangle spawn with the same yaw the slam uses at
            // t 33.
            if (target != null) faceNow(target);
            CubossVfxEntity.spawn(lvl, "warning_rectangle", "appear",
                    position(), getYRot(), 8.25F, 21);
            warningNotes(lvl, position());
        }
        if (t == 33) {
            Vec3 f = forward();
            Vec3 slam = position().add(f.scale(7.5));
            lvl.playSound(null, slam.x, slam.y, slam.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.BLOCKS, 2, 1.2F);
            // The hit zone is a band of half-width 4 around the 16-block segment ahead of the
            // body. Candidates come from around(17) and are filtered by their distance to that
            // segment.
            Vec3 a = position(), b = position().add(f.scale(16));
            for (LivingEntity e : around(17))
                if (distToSegment(e.position(), a, b) <= 4) hit(e, damage());
        }
        // Minions appear at the slam point, two ticks after the hit.
        if (t == 35) minions(lvl, position().add(forward().scale(7.5)), 20, 0.075);
        if (t >= 68) {
            if (random.nextFloat() < 0.5F) handNext = true;
            endAttack(20);
        }
    }

    // ===== Muzzle Spitfire =====
    private void spitfire(ServerLevel lvl) {
        if (t == 3) sound("spitfire", 3);
        // Re-aims every tick at the target's mid-height, so the shots track it.
        if (target != null) { turnTowards(target, 15); lastAim = target.position().add(0, target.getBbHeight() * 0.5, 0); }
        // From t 35 to 92 inclusive, two bullets per tick: 58 ticks give 116 bullets. The two
        // bullets of a tick differ only in the last argument.
        if (t >= 35 && t <= 92) {
            Vec3 tip = gunTip();
            Vec3 aim = lastAim != null ? lastAim : position().add(forward().scale(20));
            for (int i = 0; i < 2; i++) {
                SlimeBulletEntity.shoot(lvl, this, tip, aim, i == 0 ? 0.75 : 0.9);
            }
        }
        if (t >= 103) endAttack(20);
    }

    // ===== Spill-Out =====
    private void dissolve(ServerLevel lvl) {
        // Invincibility lasts 220 ticks of tickCount from t 3, which covers the reappear at t 163.
        if (t == 3) { sound("dissolve", 2); invincibleUntil = tickCount + 160 + 60; }
        // From t 15 to 60 in steps of 5 there are 10 calls with chance 1.0, so exactly 10 minions
        // spawn 2 blocks above the body.
        if (t >= 15 && t <= 60 && t % 5 == 0) {
            minions(lvl, position().add(0, 2, 0), 1, 1.0);
        }
        // reappear 4-8 blocks behind the target
        if (t == 163) {
            LivingEntity tg = target != null ? target : pickTarget(false);
            if (tg != null) {
                // Uses the target's horizontal look direction, falling back to +Z when the look is
                // almost vertical. Subtracting it places the boss behind the target. For example,
                // look (1,0,0) with d2 = 6 puts the boss 6 blocks toward -X from the target, at
                // its own Y.
                Vec3 look = tg.getLookAngle().multiply(1, 0, 1);
                look = look.lengthSqr() < 1e-4 ? new Vec3(0, 0, 1) : look.normalize();
                double d2 = 4 + random.nextDouble() * 4;
                teleportTo(tg.getX() - look.x * d2, getY(), tg.getZ() - look.z * d2);
                faceNow(tg);
            }
            // Plays even when no target was found, leaving the boss in place.
            play("reappear");
            sound("reappear", 6);
        }
        if (t >= 187) endAttack(20);
    }

    // ===== Closer Situation =====
    private void closer() {
        // With no target to chase, the dash ends at once with cooldown 5.
        if (target == null) { endAttack(5); return; }
        turnTowards(target, 20);
        if (t % 5 == 1) level().playSound(null, getX(), getY(), getZ(), SoundEvents.SLIME_BLOCK_STEP, SoundSource.HOSTILE, 1, 1);
        Vec3 dir = target.position().subtract(position()).multiply(1, 0, 1);
        // Moves 0.35 horizontally per tick only while farther than 6 blocks, keeping vertical
        // velocity so gravity still applies.
        if (dir.length() > 6) {
            dir = dir.normalize().scale(0.35);
            setDeltaMovement(dir.x, getDeltaMovement().y, dir.z);
        }
        // Stops after 19 ticks whatever the distance. If the boss ended within 15 blocks, the next
        // idle tick starts hand, since its range is 18.
        if (t >= 19) {
            setDeltaMovement(0, getDeltaMovement().y, 0);
            endAttack(0);
            if (distanceTo(target) <= 15) handNext = true;
        }
    }

    // ===== Minion spawner (shared by Stomp/Hand/Spill-Out) =====
    private void minions(ServerLevel lvl, Vec3 at, int rolls, double chance) {
        // Each roll is independent, so the expected count is rolls * chance. A minion gets a
        // variant from 0 to 3 and a random yaw, then is launched 0.6 up and 0.5 sideways in a
        // random direction.
        for (int i = 0; i < rolls; i++) {
            if (random.nextDouble() < chance) {
                SlimeMinionEntity m = new SlimeMinionEntity(FoxEntities.SLIME_MINION.get(), lvl);
                m.setVariant(random.nextInt(4));
                m.moveTo(at.x, at.y + 0.5, at.z, random.nextFloat() * 360, 0);
                double ang = random.nextDouble() * Math.PI * 2;
                m.setDeltaMovement(Math.cos(ang) * 0.5, 0.6, Math.sin(ang) * 0.5);
                lvl.addFreshEntity(m);
            }
        }
    }

    private Vec3 gunTip() { return position().add(0, 1.41, 0).add(forward().scale(6.68)).add(right().scale(1.64)); }

    protected void onBossDeath(ServerLevel lvl) {
        sound("dead", 3);
        // Discards every SlimeMinionEntity within 60 blocks of the bounding box, whichever boss
        // spawned it.
        for (SlimeMinionEntity m : lvl.getEntitiesOfClass(SlimeMinionEntity.class,
                getBoundingBox().inflate(60))) m.discard();
    }

    protected void dropLoot() {
        // Drops 4 to 7 slime balls.
        spawnAtLocation(new ItemStack(Items.SLIME_BALL, 4 + random.nextInt(4)));
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Since act is not saved, a reloaded boss restarts at SPAWN unless it has no AI, in which
        // case it goes straight to IDLE.
        if (isNoAi()) act = Act.IDLE;
    }
}
