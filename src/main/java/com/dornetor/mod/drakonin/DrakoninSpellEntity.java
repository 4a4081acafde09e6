/*
 * Runs one dragon spell as an invisible, non-colliding entity that deals damage directly to nearby
 * enemies. create syncs the spell's kind and start delay to clients and stores the owner, a
 * velocity and the focus target's id, which it reads from DrakoninSpells.focus, so it must be
 * called inside DrakoninSpells.release. Each tick, clients only draw warning particles while the
 * delay runs. The server waits out the delay, runs the kind's behaviour, and discards the entity
 * once its kind's life has passed. All damage paths go through isEnemy, so the owner, players and
 * dragons are never hit.
 */
package com.dornetor.mod.drakonin;

import com.dornetor.mod.FoxEntities;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ColorParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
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
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Активное заклинание дракона — настоящий снаряд/аура в мире.
 * 7 видов: фаерболы, метеор, гейзер, торнадо, каменные шипы, облако яда,
 * корневые ловушки. Отображается собственной GeckoLib-моделью/анимациями;
 * сам сущ — «ghost», мир он физически не двигает и не блокирует (наносит
 * урон напрямую по AABB врагов).
 */
public class DrakoninSpellEntity extends Entity implements GeoEntity {

    /**
     * life counts ticks after the start delay ends, so the whole lifetime is delay plus life; a
     * FIRE spell with delay 6 exists for 76 ticks.
     */
    public enum Kind {
        //                 модель              анимация       жизнь (тиков)
        FIRE    ("fire",    "idle",           70),
        METEOR  ("meteor",  "inclined_idle",  60),
        GEYSER  ("geyser",  "spawn",          30),
        TORNADO ("tornado", "idle",           60),
        ROCK    ("rock",    "spawn",          30),
        POISON  ("poison",  "idle",           140),
        ROOTS   ("roots",   "spawn",          70);

        public final String model;
        public final String anim;
        public final int life;

        Kind(String model, String anim, int life) {
            this.model = model;
            this.anim = anim;
            this.life = life;
        }
    }

    /**
     * The kind is synced as its ordinal, so reordering the enum constants changes which kind every
     * existing value maps to.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND = SynchedEntityData.defineId(DrakoninSpellEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_DELAY = SynchedEntityData.defineId(DrakoninSpellEntity.class, EntityDataSerializers.INT);

    /**
     * Returns null without spawning if the entity type fails to create. The focus id is taken from
     * the static field, which is set only while DrakoninSpells.release runs. The yaw faces the
     * velocity; a zero velocity gives yaw 0.
     */
    public static DrakoninSpellEntity create(ServerLevel level, Kind kind, Player owner, Vec3 pos, Vec3 velocity, int delay) {
        DrakoninSpellEntity e = FoxEntities.DRAKONIN_SPELL.get().create(level);
        if (e == null) return null;
        e.entityData.set(DATA_KIND, kind.ordinal());
        e.entityData.set(DATA_DELAY, delay);
        e.owner = owner.getUUID();
        e.focusId = DrakoninSpells.focus == null ? -1 : DrakoninSpells.focus.getId();
        e.velocity = velocity;
        e.moveTo(pos.x, pos.y, pos.z, (float) Math.toDegrees(Math.atan2(-velocity.x, velocity.z)), 0f);
        level.addFreshEntity(e);
        return e;
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private UUID owner;
    private int focusId = -1;
    private Vec3 velocity = Vec3.ZERO;
    /**
     * Ids of entities this spell has already hit; only TORNADO uses it, to hit each enemy once per
     * spell.
     */
    private final Set<Integer> hitOnce = new HashSet<>();

    public DrakoninSpellEntity(EntityType<?> type, Level level) {
        super(type, level);
        // The entity passes through blocks; in this class, position changes come only from moveTo
        // in create and setPos in tick.
        this.noPhysics = true;
    }

    public Kind kind() {
        // floorMod maps any synced int into range, so a stray -1 would read as ROOTS rather than
        // throwing.
        return Kind.values()[Math.floorMod(this.entityData.get(DATA_KIND), Kind.values().length)];
    }

    public boolean isShown() {
        return this.tickCount >= this.entityData.get(DATA_DELAY);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(DATA_KIND, 0);
        b.define(DATA_DELAY, 0);
    }

    @Override
    public void tick() {
        super.tick();
        int delay = this.entityData.get(DATA_DELAY);
        // t is the number of ticks since the delay ended; it is negative while the spell is still
        // waiting.
        int t = this.tickCount - delay;
        if (this.level().isClientSide) {
            // Clients never run damage logic; they only show the pre-strike warning until the
            // delay ends.
            if (t < 0) warning(this.level(), this.position(), kind());
            return;
        }
        ServerLevel level = (ServerLevel) this.level();
        // This check comes before the delay check, but life is positive, so a waiting spell (t <
        // 0) is never discarded early. For example, GEYSER with delay 10 fires at tickCount 14 and
        // is removed at tickCount 40.
        if (t >= kind().life) { discard(); return; }
        if (t < 0) return;

        // owner is null when the player is not in this level, and then only Enemy mobs count as
        // targets.
        Player owner = this.owner == null ? null : level.getPlayerByUUID(this.owner);
        switch (kind()) {
            case FIRE -> {
                // Over a life of 70 ticks, this fires at t = 10, 32 and 54, so each fire sphere
                // shoots three bolts.
                if (t % 22 == 10) {
                    // The focus target is preferred while it is alive, an enemy and within 24
                    // blocks of the spell. Otherwise the nearest enemy within 16 blocks of the
                    // owner, not of the spell, is used.
                    LivingEntity target = level.getEntity(this.focusId) instanceof LivingEntity f
                        && isEnemy(f, owner) && f.distanceToSqr(this) < 24 * 24 ? f : nearestEnemy(level, owner, 16);
                    if (target != null) fireBolt(level, owner, target);
                }
                if (this.random.nextFloat() < 0.4f)
                    level.sendParticles(ParticleTypes.FLAME, getX(), getY() + 0.8, getZ(), 1, 0.3, 0.3, 0.3, 0.01);
            }
            case METEOR -> {
                Vec3 next = position().add(velocity);
                level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 1.0, getZ(), 1, 0.2, 0.2, 0.2, 0.01);
                level.sendParticles(ParticleTypes.REVERSE_PORTAL, getX(), getY() + 1.0, getZ(), 3, 0.3, 0.3, 0.3, 0.02);
                // Collision is tested on the box already moved by velocity, so the meteor bursts
                // before it would enter terrain rather than after.
                boolean hitGround = !level.noCollision(this, getBoundingBox().move(velocity));
                boolean hitMob = !level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(0.8), e -> isEnemy(e, owner)).isEmpty();
                if (hitGround || hitMob) {
                    blast(level, owner, 5.0, 12f, 0.6, ParticleTypes.REVERSE_PORTAL, false);
                    level.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 0.5, getZ(), 3, 1.0, 0.3, 1.0, 0.0);
                    level.playSound(null, blockPosition(), SoundEvents.EVOKER_CAST_SPELL, SoundSource.HOSTILE, 1.2f, 0.4f);
                    level.playSound(null, blockPosition(), SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 0.6f, 1.4f);
                    discard();
                    return;
                }
                // Moves only when nothing was hit; a meteor that hits nothing within its 60-tick
                // life is simply discarded by the life check.
                setPos(next);
            }
            case GEYSER -> {
                if (t == 4) {
                    blast(level, owner, 2.5, 8f, 1.3, ParticleTypes.SPLASH, false);
                    level.sendParticles(ParticleTypes.BUBBLE_COLUMN_UP, getX(), getY() + 0.5, getZ(), 30, 0.5, 1.5, 0.5, 0.2);
                    level.playSound(null, blockPosition(), SoundEvents.AMBIENT_UNDERWATER_EXIT, SoundSource.HOSTILE, 1f, 1f);
                }
            }
            case TORNADO -> {
                setPos(position().add(velocity));
                level.sendParticles(ParticleTypes.CLOUD, getX(), getY() + 0.5, getZ(), 2, 0.6, 0.6, 0.6, 0.02);
                // The tornado moves before it searches, so the hit area follows its new position
                // each tick.
                for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, getBoundingBox().inflate(2.5), e -> isEnemy(e, owner))) {
                    if (hitOnce.add(e.getId())) {
                        e.hurt(damageSources().indirectMagic(this, owner), 10f);
                        e.setDeltaMovement(e.getDeltaMovement().add(0, 1.4, 0));
                        // hurtMarked flags the changed motion to be sent to the client, so the
                        // launch is seen at once.
                        e.hurtMarked = true;
                    }
                }
            }
            case ROCK -> {
                if (t == 6) {
                    blast(level, owner, 2.2, 10f, 0.7, ParticleTypes.LAVA, true);
                    level.playSound(null, blockPosition(), SoundEvents.ENDER_DRAGON_SHOOT, SoundSource.HOSTILE, 0.7f, 0.3f);
                }
            }
            case POISON -> {
                // Pulses at t = 0, 10, …, 130, fourteen in all; the 40-tick effects outlast each
                // 10-tick gap, so enemies stay slowed and poisoned while inside.
                if (t % 10 == 0) {
                    for (LivingEntity e : enemies(level, owner, 2.8)) {
                        e.hurt(damageSources().indirectMagic(this, owner), 1f);
                        e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 2));
                        e.addEffect(new MobEffectInstance(MobEffects.POISON, 40, 0));
                    }
                }
                if (this.random.nextFloat() < 0.5f)
                    level.sendParticles(ColorParticleOption.create(ParticleTypes.ENTITY_EFFECT, 0xFF6FBF3A), getX(), getY() + 0.4, getZ(), 1, 1.2, 0.3, 1.2, 0.0);
            }
            case ROOTS -> {
                for (LivingEntity e : enemies(level, owner, 2.2)) {
                    // Reapplied every tick with a short duration, so the root ends about 15 ticks
                    // after an enemy leaves. The two false flags hide the effect's particles.
                    e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 6, false, false));
                    // Clears horizontal motion and keeps vertical motion at or below zero, so a
                    // rooted enemy cannot walk or jump out.
                    e.setDeltaMovement(0, Math.min(0, e.getDeltaMovement().y), 0);
                    if (t % 10 == 0) e.hurt(damageSources().indirectMagic(this, owner), 2f);
                }
            }
        }
    }

    /** hitscan «фаербол»: луч от заклинания к цели с искрами на пути + урон и поджог цели. */
    private void fireBolt(ServerLevel level, Player owner, LivingEntity target) {
        Vec3 start = position().add(0, 0.8, 0);
        Vec3 end = target.position().add(0, target.getBbHeight() / 2, 0);
        Vec3 delta = end.subtract(start);
        // About three particles per block of distance; a target 8 blocks away gives 24 steps and
        // 25 particles, including both ends.
        int steps = (int) (delta.length() * 3);
        for (int i = 0; i <= steps; i++) {
            Vec3 point = start.add(delta.scale(i / (double) steps));
            level.sendParticles(ParticleTypes.FLAME, point.x, point.y, point.z, 1, 0.03, 0.03, 0.03, 0);
        }
        target.hurt(damageSources().indirectMagic(this, owner), 10f);
        target.igniteForSeconds(5f);
        // The spell-minus-target vector is passed as the hit direction, so the target is pushed
        // away from the spell.
        target.knockback(0.6, start.x - end.x, start.z - end.z);
        level.sendParticles(ParticleTypes.FLAME, end.x, end.y, end.z, 20, 0.3, 0.3, 0.3, 0.08);
        level.playSound(null, target.blockPosition(), SoundEvents.FIRECHARGE_USE, SoundSource.HOSTILE, 0.8f, 1.2f);
    }

    /**
     * Shared burst used by METEOR, GEYSER and ROCK. It damages every enemy in the enemies box,
     * pushes them outward and up, and can set them on fire.
     */
    private void blast(ServerLevel level, Player owner, double radius, float dmg, double up, ParticleOptions particle, boolean ignite) {
        for (LivingEntity e : enemies(level, owner, radius)) {
            e.hurt(damageSources().indirectMagic(this, owner), dmg);
            Vec3 away = e.position().subtract(position()).multiply(1, 0, 1);
            // The outward push is flattened to a fixed 0.4; an enemy 3 blocks east gets (0.4, 0,
            // 0). Enemies within 0.01 of the centre horizontally get only the upward push, which
            // avoids normalizing a zero vector.
            away = away.lengthSqr() < 1.0E-4 ? Vec3.ZERO : away.normalize().scale(0.4);
            e.setDeltaMovement(e.getDeltaMovement().add(away.x, up, away.z));
            e.hurtMarked = true;
            if (ignite) e.igniteForSeconds(5f);
        }
        level.sendParticles(particle, getX(), getY() + 0.5, getZ(), 40, radius / 2, 0.5, radius / 2, 0.1);
    }

    private List<LivingEntity> enemies(ServerLevel level, Player owner, double r) {
        // The search is a box around the spell, r wide on each side but only 2 high, so reach into
        // the corners is up to r·√2 horizontally.
        return level.getEntitiesOfClass(LivingEntity.class, new AABB(position(), position()).inflate(r, 2, r), e -> isEnemy(e, owner));
    }

    /**
     * Searches around the owner, not the spell. The strict distance check drops enemies in the box
     * corners beyond r, and ties keep the first one found.
     */
    private static LivingEntity nearestEnemy(ServerLevel level, Player owner, double r) {
        if (owner == null) return null;
        LivingEntity best = null;
        double bestDist = r * r;
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, owner.getBoundingBox().inflate(r), x -> isEnemy(x, owner))) {
            double dist = e.distanceToSqr(owner);
            if (dist < bestDist) { bestDist = dist; best = e; }
        }
        return best;
    }

    /**
     * Dead entities, players, armor stands, the dragon's own entities and tamed animals are never
     * enemies. Monsters always are, and any other mob counts only while it targets the owner, so
     * with a null owner only monsters qualify.
     */
    public static boolean isEnemy(LivingEntity e, Player owner) {
        if (!e.isAlive() || e instanceof Player || e instanceof ArmorStand) return false;
        if (e instanceof DrakoninEntity || e instanceof DrakoninBabyEntity || e instanceof DrakoninEggEntity) return false;
        if (e instanceof TamableAnimal tamable && tamable.isTame()) return false;
        if (e instanceof Enemy) return true;
        return owner != null && e instanceof Mob mob && mob.getTarget() == owner;
    }

    /** дым/искры вокруг точки прицела до её срабатывания — «сейчас вот тут рванёт». */
    private static void warning(Level level, Vec3 p, Kind k) {
        // Skips about half of all ticks, so the warning shows as a sparse scatter of particles.
        if (level.random.nextFloat() > 0.5f) return;
        ParticleOptions particle = k == Kind.GEYSER ? ParticleTypes.SPLASH
            : k == Kind.ROCK ? ParticleTypes.SMALL_FLAME : ParticleTypes.SMOKE;
        double angle = level.random.nextDouble() * Math.PI * 2;
        double radius = 1.2;
        // One particle at a random point on a 1.2-block circle around the spot, drifting slightly
        // upward.
        level.addParticle(particle, p.x + Math.cos(angle) * radius, p.y + 0.1, p.z + Math.sin(angle) * radius, 0, 0.05, 0);
    }

    @Override public boolean isPickable() { return false; }
    /**
     * Spells cannot be struck or damaged.
     */
    @Override public boolean hurt(DamageSource source, float amount) { return false; }
    @Override protected void readAdditionalSaveData(CompoundTag tag) { }
    @Override protected void addAdditionalSaveData(CompoundTag tag) { }
    /**
     * Spells are never written to disk, so any spell still active disappears when its chunk
     * unloads.
     */
    @Override public boolean shouldBeSaved() { return false; }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "main", 0, state -> {
            Kind k = kind();
            // GEYSER plays its spawn animation once and holds the last frame. ROCK and ROOTS play
            // spawn and then loop idle. Every other kind loops the animation named in its Kind
            // entry.
            RawAnimation anim = switch (k) {
                case GEYSER -> RawAnimation.begin().thenPlayAndHold("animation.drakonin_spell.spawn");
                case ROCK, ROOTS -> RawAnimation.begin().thenPlay("animation.drakonin_spell.spawn").thenLoop("animation.drakonin_spell.idle");
                default -> RawAnimation.begin().thenLoop("animation." + "drakonin_spell." + k.anim);
            };
            return state.setAndContinue(anim);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
