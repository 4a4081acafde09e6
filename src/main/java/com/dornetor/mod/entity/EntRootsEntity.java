/*
 * Spawns a short-lived marker entity under a living target. It has no physics and does nothing
 * when hit. For the first WARN ticks it shows ground dust on clients, while the server keeps it on
 * the target. It then erupts with sound and particles, and until LIFE ticks it damages each
 * non-hostile living entity in range once and re-roots it every tick. spawn is the only code that
 * fills owner and targetId, and root is shared by spawn and the eruption loop. Nothing is written
 * to saves, so the roots never outlive an unload.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.potion.FoxEffects;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Chicot de l'Ent : racines qui jaillissent sous la cible après un court
 *  roulement, infligent des dégâts et enracinent (lenteur + pas de saut) à l'entité. */
public class EntRootsEntity extends Entity implements GeoEntity {
    public static final int WARN = 12;   // ticks de roulement avant éruption
    /**
     * With WARN at 12, the eruption phase lasts 72 - 12 = 60 ticks.
     */
    private static final int LIFE = 72;  // durée totale
    private static final double RADIUS = 1.6;
    private static final float DAMAGE = 6.0F;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID owner;
    private int targetId = -1;
    /**
     * Entity ids already damaged. Set.add returns true only for a new id, which limits damage to
     * one hit per entity while rooting still repeats every tick.
     */
    private final Set<Integer> hit = new HashSet<>();

    public EntRootsEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /** Spawn le chicot et enracine immédiatement la cible. */
    public static void spawn(ServerLevel level, EntEntity ent, LivingEntity target) {
        // If create returns null, nothing spawns and the target is not rooted either.
        EntRootsEntity e = FoxEntities.ENT_ROOTS.get().create(level);
        if (e == null) return;
        e.owner = ent.getUUID();
        e.targetId = target.getId();
        // Rooting for 16 ticks outlasts the 12-tick warning, so the target cannot walk away before
        // the eruption.
        root(target, 16);
        Vec3 at = target.position();
        // Flooring y + 0.01 snaps onto the block surface the target stands on. A target at y
        // 63.995 gives 64, and one at 64.2 also gives 64.
        e.moveTo(at.x, Math.floor(at.y + 0.01), at.z, ent.getYRot(), 0.0F);
        level.addFreshEntity(e);
    }

    /** Vrai une fois le roulement terminé. */
    public boolean erupted() {
        // tickCount advances on both client and server, so client dust and server logic change
        // phase on the same tick.
        return tickCount >= WARN;
    }

    @Override protected void defineSynchedData(SynchedEntityData.Builder b) {}

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            if (!erupted()) { // poussière au sol avant l'éruption de racines
                for (int i = 0; i < 3; i++) {
                    double a = random.nextDouble() * Math.PI * 2;
                    double r = random.nextDouble() * RADIUS;
                    level().addParticle(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                            getX() + Math.cos(a) * r, getY() + 0.1, getZ() + Math.sin(a) * r, 0.0, 0.15, 0.0);
                }
            }
            return;
        }
        ServerLevel level = (ServerLevel) level();

        // Checked first, so at tick 72 the entity is removed without running another damage pass.
        if (tickCount >= LIFE) { discard(); return; }
        if (tickCount == WARN) { // éruption : terre s'effondre (grondement) + bruit de bois qui craque
            level.playSound(null, blockPosition(), SoundEvents.ROOTED_DIRT_BREAK, SoundSource.HOSTILE, 1.5F, 0.6F);
            level.playSound(null, blockPosition(), SoundEvents.WOOD_BREAK, SoundSource.HOSTILE, 1.2F, 0.5F);
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.ROOTED_DIRT.defaultBlockState()),
                    getX(), getY() + 0.3, getZ(), 40, 0.8, 0.3, 0.8, 0.15);
        }

        if (!erupted()) { // pendant le roulement : suit la cible
            // The roots follow only while the target is alive and within 3 blocks (squared
            // distance under 9). Otherwise they stay put, so a target that dies or moves far away
            // leaves them behind.
            if (level.getEntity(targetId) instanceof LivingEntity t && t.isAlive() && t.distanceToSqr(this) < 9) {
                setPos(t.getX(), Math.floor(t.getY() + 0.01), t.getZ());
            }
            return;
        }

        // Après l'éruption : blesse une seule fois chaque entité non hostile du rayon
        // (joueurs créatif/spectateur exclus) et la réenracine à chaque tick.
        Entity ownerE = owner == null ? null : level.getEntity(owner);
        // The box adds RADIUS horizontally and 1 block vertically around the entity's own box. The
        // distance check below trims the corners: with RADIUS 1.6, anything more than 2.0 blocks
        // from the centre is skipped.
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(RADIUS, 1.0, RADIUS),
                x -> x.isAlive() && !(x instanceof Enemy)
                        && !(x instanceof Player p && (p.isCreative() || p.isSpectator())))) {
            if (e.position().distanceTo(position()) > RADIUS + 0.4) continue;
            if (hit.add(e.getId()))
                e.hurt(damageSources().mobAttack(ownerE instanceof LivingEntity l ? l : null), DAMAGE);
            // Each pass gives a fresh 10 ticks, so rooting lingers for up to 10 ticks after an
            // entity leaves the radius or the roots are discarded.
            root(e, 10);
        }
    }

    /** Applique un enracinement très prononcé (lenteur + saut bloqué) et arrête
     *  immédiatement le déplacement horizontal et la montée. */
    private static void root(LivingEntity e, int ticks) {
        // Both effects are created as non-ambient with hidden particles. Slowness uses amplifier
        // 9; rooting takes the jump strength to zero.
        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, ticks, 9, false, false));
        e.addEffect(new MobEffectInstance(FoxEffects.ROOTED, ticks, 0, false, false));
        e.setDeltaMovement(0.0, Math.min(0.0, e.getDeltaMovement().y), 0.0); // n'écrase pas une descente
        e.hurtMarked = true; // synchronise cette correction avec le client
    }

    /**
     * Not pickable and refusing all damage, so the roots can be neither targeted nor destroyed.
     * Because shouldBeSaved is false, the save hooks are left empty.
     */
    @Override public boolean isPickable() { return false; }
    @Override public boolean hurt(DamageSource s, float a) { return false; }
    @Override public boolean shouldBeSaved() { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // Plays the spawn animation once, then loops idle, with no blend time.
        c.add(new AnimationController<>(this, "main", 0, state -> state.setAndContinue(
                RawAnimation.begin().thenPlay("animation.drakonin_spell.spawn")
                        .thenLoop("animation.drakonin_spell.idle"))));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
