/*
 * Server-side boss that runs a small state machine from tick(): while action is 0 it counts down a
 * cooldown, then starts a ground slam, a volley of arcing metal globs, or a summon of two
 * automatons, chosen by health thresholds and target distance. A non-zero action advances
 * actionTick and fires its effect on fixed ticks until end() returns to 0 with a randomized
 * cooldown. ChaseGoal reads the same action field to hold the boss still during actions. Globs
 * stay in a list and stepGlob moves them one tick at a time, at the end of every server tick,
 * until they land. Clients play each action's animation when start() sends a packet naming a
 * triggerable animation on the "main" controller.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.faille.FailleBuilder;
import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * LE MAÎTRE-FORGERON — boss.
 *
 * Il fabrique des créatures de feu (automates persistants) et les appelle
 * aux seuils de vie.
 *
 * Le combat est rythmé par des PHASES, lisible à l'avance (anticipations
 * colorées), et enragé sous 33 % de vie.
 */
public class ForgeMasterEntity extends Monster implements GeoEntity {

    /**
     * Base animations picked by the "main" controller in registerControllers; IDLE and WALK loop,
     * DEATH stops on its last frame until the body is removed.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.forge_master.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.forge_master.walk");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.forge_master.death");

    /**
     * Orange dust of size 1.3 that marks danger zones: the slam ring around the boss and each
     * glob's landing circle.
     */
    private static final DustParticleOptions EMBER = new DustParticleOptions(new Vector3f(1.0F, 0.45F, 0.1F), 1.3F);
    /**
     * Id of the fury speed modifier; tick() checks hasModifier with it so the bonus can never
     * stack.
     */
    private static final ResourceLocation FURY = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "forge_master_fury");

    /** Une glob de métal incandescent : vol en arc, anticipée au sol, grosse brûlure. */
    private record Glob(Vec3 from, Vec3 to, int start) {}
    /**
     * Globs in flight, added all at once on throw tick 11 and dropped when stepGlob reports a
     * landing; this list is never written to save data.
     */
    private final List<Glob> globs = new ArrayList<>();

    /**
     * Any value other than 0 makes ChaseGoal stop navigation, so the boss stands still for the
     * whole action.
     */
    private int action; // 0 = chasse, 1 = martèlement, 2 = bombardement, 3 = appel de la forge
    /**
     * actionTick is reset by start() and increased before the switch, so the first tick of an
     * action sees 1; cooldown only counts down while action is 0, and its first value of 40 delays
     * the first action after spawn.
     */
    private int actionTick, cooldown = 40;
    /**
     * One-shot latches: each summon threshold fires once and fury never turns off once set.
     */
    private boolean called66, called33, fury;

    public ForgeMasterEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        this.xpReward = 120;
        // Together with removeWhenFarAway returning false, this keeps the boss from despawning
        // when players leave.
        this.setPersistenceRequired();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Called66", called66);
        tag.putBoolean("Called33", called33);
        tag.putBoolean("Fury", fury);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        called66 = tag.getBoolean("Called66");
        called33 = tag.getBoolean("Called33");
        fury = tag.getBoolean("Fury");
    }

    /**
     * Base stats: the 14 attack damage is the base for both the slam and glob damage, and a step
     * height of 1.5 lets it walk up one-block ledges.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 400.0)
                .add(Attributes.ATTACK_DAMAGE, 14.0)
                .add(Attributes.MOVEMENT_SPEED, 0.22)
                .add(Attributes.ARMOR, 10.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 0.9)
                .add(Attributes.FOLLOW_RANGE, 40.0)
                .add(Attributes.STEP_HEIGHT, 1.5);
    }

    @Override
    protected void registerGoals() {
        // FloatGoal at priority 0 keeps it swimming; ChaseGoal takes MOVE and LOOK at priority 1,
        // so the looser LookAtPlayerGoal at 6 only runs when there is no target.
        this.goalSelector.addGoal(0, new FloatGoal(this));
        this.goalSelector.addGoal(1, new ChaseGoal());
        this.goalSelector.addGoal(6, new LookAtPlayerGoal(this, Player.class, 16.0F));
        // Whoever hurt it is targeted first; otherwise the nearest player is picked, and the false
        // argument means the boss does not have to see that player.
        this.targetSelector.addGoal(1, new HurtByTargetGoal(this));
        this.targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, false));
    }

    /** Poursuit le joueur jusqu'à portée de frappe et attend pendant les actions scriptées. */
    private class ChaseGoal extends Goal {
        ChaseGoal() { this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK)); }

        /**
         * With no canContinueToUse override, the goal also stops once the target dies or is
         * cleared.
         */
        @Override public boolean canUse() { return getTarget() != null && getTarget().isAlive(); }

        @Override
        public void tick() {
            LivingEntity t = getTarget();
            if (t == null) return;
            getLookControl().setLookAt(t, 30.0F, 30.0F);
            // Looking still runs during an action, so the boss keeps turning toward its target;
            // the slam's impact particles use its facing.
            if (action != 0) { getNavigation().stop(); return; }
            // The stop distance of 2.6 sits inside the 4.5 slam trigger range, so chasing always
            // ends where a slam can start.
            if (distanceTo(t) > 2.6) {
                getNavigation().moveTo(t, 1.0);
            } else {
                getNavigation().stop();
            }
        }
    }

    /**
     * Vanilla melee never deals damage; all harm comes from the slam and the globs.
     */
    @Override
    public boolean doHurtTarget(Entity e) { return false; } // pas de mêlée

    private void trigger(String anim) {
        // The name "main" must match the controller added in registerControllers, and anim must
        // match one of its triggerableAnim keys, or clients play nothing.
        PacketDistributor.sendToPlayersTrackingEntity(this, new TriggerAnimPacket(getId(), "main", anim));
    }

    private void start(int newAction, String anim) {
        this.action = newAction;
        this.actionTick = 0;
        trigger(anim);
    }

    @Override
    public void tick() {
        super.tick();
        // Everything below runs on the server only; once the boss is dying this returns early, so
        // globs still in flight stop moving and never land.
        if (!(level() instanceof ServerLevel s) || isDeadOrDying()) return;
        // Fraction of max health, e.g. 130 / 400 = 0.325, which is below both the fury and the
        // second summon thresholds.
        float hp = getHealth() / getMaxHealth();

        // --- Phase de fureur (<33 %) : +35 % de vitesse + feu ---
        if (!fury && hp < 0.33F) {
            fury = true;
            AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null && !speed.hasModifier(FURY)) {
                // ADD_MULTIPLIED_BASE adds 35 % of the base speed: 0.22 + 0.22 × 0.35 = 0.297.
                speed.addPermanentModifier(new AttributeModifier(FURY, 0.35, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
            }
            say(s, "Le Ma\u00eetre-forgeron entre en furie ! Son marteau rougeoie.");
        }
        // Flames above the head every 4 ticks for as long as fury lasts, which is until death.
        if (fury && tickCount % 4 == 0) {
            s.sendParticles(ParticleTypes.FLAME, getX(), getY() + 2.2, getZ(), 2, 0.4, 0.5, 0.4, 0.01);
        }

        LivingEntity t = getTarget();
        if (action == 0) {
            if (cooldown > 0) {
                cooldown--;
            } else if (t != null && t.isAlive()) {
                double dist = distanceTo(t);
                // Phases d'appel déclenchées aux seuils de vie (avant toute autre action)
                if ((!called66 && hp < 0.66F) || (!called33 && hp < 0.33F)) {
                    if (hp < 0.33F) called33 = true;
                    called66 = true;
                    start(3, "summon");
                    playSound(SoundEvents.RAVAGER_ROAR, 2.0F, 0.6F);
                } else if (dist < 4.5) {
                    start(1, "slam");
                    playSound(SoundEvents.ANVIL_PLACE, 1.2F, 0.5F);
                } else if (dist < 20.0 && hasLineOfSight(t)) {
                    start(2, "throw");
                }
            }
        } else {
            actionTick++;
            switch (action) {
                case 1 -> {
                    // Slam timeline: warning ring on ticks 1 to 14 (denser on even ticks), impact
                    // on 15, recovery until 26; fury halves the base cooldown.
                    if (actionTick < 15) ring(s, SLAM_RADIUS, actionTick % 2 == 0);
                    if (actionTick == 15) slam(s);
                    if (actionTick >= 26) end(fury ? 14 : 28);
                }
                case 2 -> {
                    // If the target is gone on tick 11, no globs are thrown, but the action still
                    // ends on tick 18.
                    if (actionTick == 11 && t != null) {
                        // Une glob ciblée sur le joueur + deux en zone autour de lui
                        for (int i = 0; i < 3; i++) {
                            // The first glob lands on the target's feet; the other two land up to
                            // 3 blocks away on each horizontal axis.
                            Vec3 aim = t.position().add(i == 0 ? 0 : (random.nextDouble() - 0.5) * 6, 0, i == 0 ? 0 : (random.nextDouble() - 0.5) * 6);
                            // Every glob starts 2.4 blocks above the boss, and recording tickCount
                            // lets stepGlob time its 24-tick flight.
                            globs.add(new Glob(position().add(0, 2.4, 0), aim, tickCount));
                        }
                        playSound(SoundEvents.BLAZE_SHOOT, 1.4F, 0.6F);
                    }
                    if (actionTick >= 18) end(fury ? 30 : 55);
                }
                case 3 -> {
                    // Summon timeline: automatons appear on tick 21, and the action ends on tick
                    // 30 with the same cooldown in or out of fury.
                    if (actionTick == 21) summon(s);
                    if (actionTick >= 30) end(30);
                }
                // Any action value outside 1 to 3 falls back to idle after a short cooldown.
                default -> end(20);
            }
        }

        // Vol des globs de métal incandescent
        globs.removeIf(g -> stepGlob(s, g));
    }

    /**
     * Adds 0 to 9 random ticks, e.g. a fury slam end(14) gives a cooldown of 14 to 23 ticks.
     */
    private void end(int cd) { action = 0; cooldown = cd + random.nextInt(10); }

    private static final int SLAM = 1, THROW = 2, SUMMON = 3;
    /** Rayon du martèlement — partagé avec l'anticipation et les dégâts. */
    private static final float SLAM_RADIUS = 4.0F;

    /** Anneau de braise pendant la préparation : on voit venir et on s'écarte. */
    private void ring(ServerLevel s, float radius, boolean dense) {
        // Dense rings have 28 evenly spaced points, sparse ones 14; adding tickCount × 0.05 to the
        // angle makes the ring turn slowly, at the radius the slam will hit.
        int n = dense ? 28 : 14;
        for (int i = 0; i < n; i++) {
            double a = i * 2 * Math.PI / n + tickCount * 0.05;
            s.sendParticles(EMBER, getX() + Math.cos(a) * radius, getY() + 0.15, getZ() + Math.sin(a) * radius, 1, 0, 0.02, 0, 0);
        }
    }

    /**
     * Martèlement : onde de feu concentrique + impact au marteau.
     * Dégâts, brûlure 3 s et forte repoussée.
     */
    private void slam(ServerLevel s) {
        // A null player sends the sound to every nearby listener, including the target.
        s.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 2.0F, 0.5F);
        s.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.8F, 0.7F);

        // Point 1.6 blocks ahead along the boss's yaw, where the hammer strikes.
        Vec3 front = Vec3.directionFromRotation(0, getYRot()).scale(1.6);
        s.sendParticles(ParticleTypes.EXPLOSION, getX() + front.x, getY() + 0.3, getZ() + front.z, 2, 0.3, 0.1, 0.3, 0.0);
        // Trois anneaux de flammes qui s'étalent
        for (int i = 0; i < 40; i++) {
            // 40 steps of π/20 cover the full circle; the inner loop draws rings at radius 1.0,
            // 2.5 and 4.0.
            double a = i * Math.PI / 20.0;
            for (float r = 1.0F; r <= SLAM_RADIUS; r += 1.5F) {
                s.sendParticles(ParticleTypes.FLAME, getX() + Math.cos(a) * r, getY() + 0.2, getZ() + Math.sin(a) * r, 1, 0.0, 0.05, 0.0, 0.02);
            }
        }
        s.sendParticles(ParticleTypes.LAVA, getX(), getY() + 0.5, getZ(), 14, 1.5, 0.3, 1.5, 0.0);

        // 14 damage normally and 16.8 in fury; the target's armour still reduces it inside hurt.
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (fury ? 1.2F : 1.0F);
        for (Player p : s.players()) {
            if (p.isCreative() || p.isSpectator()) continue;
            // Every player in the level is checked, with a 0.5-block margin past the warning ring:
            // anyone within 4.5 blocks is hit.
            if (p.distanceTo(this) > SLAM_RADIUS + 0.5) continue;
            p.hurt(s.damageSources().mobAttack(this), dmg);
            p.igniteForSeconds(3);
            // Horizontal push of 1.1 away from the boss, plus a fixed 0.55 upward.
            Vec3 kb = p.position().subtract(position()).normalize().scale(1.1);
            p.push(kb.x, 0.55, kb.z);
            // Marks the player's velocity for syncing, so the server-side push reaches the client.
            p.hurtMarked = true;
        }
    }

    /**
     * Une glob de métal vole en arc vers sa cible en 24 ticks, annoncée au sol par
     * un cercle de braise de rayon 1,8, puis s'écrase : on la voit tomber.
     */
    private boolean stepGlob(ServerLevel s, Glob g) {
        // f goes from 0 to 1 across 24 ticks, e.g. 12 ticks after launch f = 0.5, the top of the
        // arc.
        int flight = 24;
        float f = (float) (tickCount - g.start()) / flight;
        // Cercle de danger au sol (anticipation lisible)
        if ((tickCount & 1) == 0) {
            for (int i = 0; i < 10; i++) {
                double a = i * Math.PI / 5.0;
                s.sendParticles(EMBER, g.to().x + Math.cos(a) * 1.8, g.to().y + 0.1, g.to().z + Math.sin(a) * 1.8, 1, 0, 0, 0, 0);
            }
        }
        // Landing: 14 × 0.6 = 8.4 damage (fury does not raise it) and 4 seconds of fire to each
        // player within 1.9 blocks of the landing point, measured in 3D from the player's feet.
        if (f >= 1.0F) {
            Vec3 at = g.to();
            s.playSound(null, at.x, at.y, at.z, SoundEvents.LAVA_POP, SoundSource.HOSTILE, 1.5F, 0.6F);
            s.sendParticles(ParticleTypes.LAVA, at.x, at.y + 0.2, at.z, 10, 0.6, 0.2, 0.6, 0.0);
            s.sendParticles(ParticleTypes.FLAME, at.x, at.y + 0.2, at.z, 20, 0.8, 0.2, 0.8, 0.03);
            float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * 0.6F;
            for (Player p : s.players()) {
                if (p.isCreative() || p.isSpectator() || p.position().distanceTo(at) > 1.9) continue;
                p.hurt(s.damageSources().mobAttack(this), dmg);
                p.igniteForSeconds(4);
            }
            // Returning true makes removeIf in tick() drop this glob.
            return true; // retirer la glob
        }
        // Position : interpolation + arc de cloche
        Vec3 pos = g.from().lerp(g.to(), f).add(0, Math.sin(Math.PI * f) * (3.0 + g.from().distanceTo(g.to()) * 0.2), 0);
        s.sendParticles(ParticleTypes.FLAME, pos.x, pos.y, pos.z, 3, 0.08, 0.08, 0.08, 0.0);
        s.sendParticles(ParticleTypes.LAVA, pos.x, pos.y, pos.z, 1, 0.05, 0.05, 0.05, 0.0);
        return false;
    }

    /**
     * Appel de la forge : deux automates surgissent de la chaleur autour de lui.
     * Si la case choisie est pleine, l'automate apparaît à ses pieds.
     */
    private void summon(ServerLevel s) {
        s.playSound(null, blockPosition(), SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5F, 0.7F);
        // The first tag starting with "faille_" other than "faille_boss" is copied to each
        // automaton; it is null when there is none.
        String failleTag = getTags().stream().filter(t -> t.startsWith("faille_") && !t.equals("faille_boss")).findFirst().orElse(null);
        // Reads 0 when the key is absent; the scale passed below is max(1, lvl − 2), e.g. level 5
        // gives 3 and level 0 gives 1.
        int lvl = getPersistentData().getInt("elvania_level");
        for (int i = 0; i < 2; i++) {
            ForgeAutomatonEntity a = FoxEntities.FORGE_AUTOMATON.get().create(s);
            // create can return null; that automaton is then skipped, so fewer than two can
            // appear.
            if (a == null) continue;
            double ang = random.nextDouble() * Math.PI * 2;
            // Random point 4 blocks away at the boss's height; only that one block is checked, and
            // a solid block moves the spawn to the boss's own block.
            BlockPos at = BlockPos.containing(getX() + Math.cos(ang) * 4.0, getY(), getZ() + Math.sin(ang) * 4.0);
            if (!s.getBlockState(at).getCollisionShape(s, at).isEmpty()) at = blockPosition();
            a.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, random.nextFloat() * 360, 0);
            // The first automaton always gets variant 0 and the second variant 1.
            a.setVariant(i == 0 ? 0 : 1);
            a.setPersistenceRequired();
            if (failleTag != null) a.addTag(failleTag);
            FailleBuilder.scale(a, Math.max(1, lvl - 2));
            if (getTarget() != null) a.setTarget(getTarget());
            s.addFreshEntity(a);
            s.sendParticles(ParticleTypes.LARGE_SMOKE, a.getX(), a.getY() + 0.8, a.getZ(), 12, 0.3, 0.4, 0.3, 0.02);
            s.sendParticles(ParticleTypes.FLAME, a.getX(), a.getY() + 0.5, a.getZ(), 10, 0.3, 0.4, 0.3, 0.02);
        }
        say(s, "Le Ma\u00eetre-forgeron appelle ses automates !");
    }

    private void say(ServerLevel s, String msg) {
        for (ServerPlayer p : s.players()) {
            // Within 48 blocks; the true flag shows the text above the hotbar, not in chat.
            if (p.distanceTo(this) < 48.0F) {
                p.displayClientMessage(Component.literal(msg).withStyle(ChatFormatting.GOLD), true);
            }
        }
    }

    /** Retrait après 45 ticks d'animation de mort. */
    @Override
    protected void tickDeath() {
        // The body stays for 45 ticks so DEATH can play; event 60 is the vanilla death-smoke
        // signal to clients, sent just before the server removes the entity.
        deathTime++;
        if (deathTime >= 45 && !level().isClientSide()) {
            level().broadcastEntityEvent(this, (byte) 60);
            remove(RemovalReason.KILLED);
        }
    }

    @Override protected SoundEvent getAmbientSound() { return SoundEvents.VINDICATOR_AMBIENT; }
    @Override protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.IRON_GOLEM_HURT; }
    @Override protected SoundEvent getDeathSound() { return SoundEvents.RAVAGER_DEATH; }
    /**
     * Low pitch for the ambient, hurt and death sounds.
     */
    @Override public float getVoicePitch() { return 0.6F; }
    @Override protected void playStepSound(BlockPos pos, BlockState state) { playSound(SoundEvents.IRON_GOLEM_STEP, 0.8F, 0.7F); }
    @Override public boolean removeWhenFarAway(double distance) { return false; }
    @Override public boolean canBeLeashed() { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Transitions between states blend over 3 ticks; the death check comes first so the walk
        // or idle animation cannot override it, and the triggered clips play over this state logic
        // when start() fires them.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            if (isDeadOrDying()) return state.setAndContinue(DEATH);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        })
                .triggerableAnim("slam", RawAnimation.begin().thenPlay("animation.forge_master.slam"))
                .triggerableAnim("throw", RawAnimation.begin().thenPlay("animation.forge_master.throw"))
                .triggerableAnim("summon", RawAnimation.begin().thenPlay("animation.forge_master.summon")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
}
