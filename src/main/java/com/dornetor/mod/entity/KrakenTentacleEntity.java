/*
 * A ship-anchored tentacle boss part whose state lives in synced entity data, so the client
 * animation controllers and texture follow what the server decides. Each server tick resolves the
 * ship by UUID, pins the tentacle to its local anchor, and moves it RISING → IDLE → SINKING on a
 * shared stateTicks counter. In IDLE a holder tentacle only squeezes the hull; otherwise a
 * cooldown picks either a grab, driven tick by tick by hold() until release(), or a slam whose
 * impact() lands after a fixed delay. Damage and death feed back into this cycle by releasing the
 * held player, forcing SINKING and refreshing the shared health bar.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.ship.ShipDamage;
import com.dornetor.mod.ship.ShipEntity;

import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Tentacule du Kraken, ancré sur un navire.
 *
 * Cycle : SORTIE (2 s) → VEILLE → REDESCENTE (2 s, puis retrait).
 * En veille, il attaque périodiquement :
 *  - SLAM : frappe le pont côté intérieur, endommage le navire et repousse les joueurs proches.
 *  - PRISE : agrippe le joueur le plus proche, le tient au-dessus de l'eau puis le projette.
 * Un tentacule « holder » enserre la coque et l'écrase à intervalle régulier.
 * Sans navire, il redescend.
 */
public class KrakenTentacleEntity extends PathfinderMob implements GeoEntity, SeaSkin {

    /**
     * Values stored in DATA_STATE; RISING and SINKING each last 40 ticks counted by stateTicks,
     * while IDLE lasts until sink() or death.
     */
    public static final int RISING = 0, IDLE = 1, SINKING = 2;

    /**
     * Synced so the client "move" controller can choose rise, idle, wrap or sink without running
     * the server logic.
     */
    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.defineId(KrakenTentacleEntity.class, EntityDataSerializers.INT);
    /**
     * 1 selects the "pourpre" texture; any other value falls back to "abysses".
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(KrakenTentacleEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Boolean> DATA_HOLDER =
            SynchedEntityData.defineId(KrakenTentacleEntity.class, EntityDataSerializers.BOOLEAN);
    /** Tick du dernier « hit » joué : pas plus d'un toutes les 0,6 s. */
    private int hitAnimAt;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Navire auquel le tentacule est ancré. */
    UUID ship;
    /** Poste d'attente, coordonnées LOCALES du navire. */
    Vec3 anchor = Vec3.ZERO;

    /**
     * Reset to 0 on every state change, so IDLE timings such as the squeeze rhythm count from the
     * moment the tentacle finished rising.
     */
    private int stateTicks;
    /**
     * Counts down only on IDLE ticks that reach the attack code, so the first attack comes about
     * 60 ticks after rising ends; later values are 70 to 139 ticks.
     */
    private int cooldown = 60;
    /**
     * -1 means no slam pending; otherwise the number of ticks left before impact() runs.
     */
    private int slamAt = -1;
    /**
     * UUID of the grabbed player; while it is set, hold() replaces all other attack logic.
     */
    private UUID held;
    private int holdTicks;
    /**
     * Damage taken by the tentacle during the current grab; reaching 10 frees the player early.
     */
    private float holdDamage;

    public KrakenTentacleEntity(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
        // Without gravity the tentacle stays where follow() places it each tick instead of falling
        // between updates.
        setNoGravity(true);
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 50.0D)
                .add(Attributes.ARMOR, 2.0D)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0D)
                .add(Attributes.ATTACK_DAMAGE, 6.0D);
    }

    @Override public String model() { return "kraken_tentacle"; }
    @Override public String texture() { return entityData.get(DATA_VARIANT) == 1 ? "pourpre" : "abysses"; }

    public int state() { return entityData.get(DATA_STATE); }
    void variant(int v) { entityData.set(DATA_VARIANT, v); }
    /** Un tentacule « holder » enserre la coque au lieu d'attaquer les joueurs. */
    void holder(boolean h) { entityData.set(DATA_HOLDER, h); }
    public boolean holder() { return entityData.get(DATA_HOLDER); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_STATE, RISING);
        b.define(DATA_VARIANT, 0);
        b.define(DATA_HOLDER, false);
    }

    /** Aucun objectif d'IA : la position suit le navire. */
    @Override
    protected void registerGoals() {}

    @Override public boolean isPushable() { return false; }
    @Override public boolean isPushedByFluid() { return false; }
    @Override public boolean canBeLeashed() { return false; }
    @Override public boolean removeWhenFarAway(double dist) { return false; }
    @Override public boolean shouldShowName() { return false; }
    /** Ne pousse pas les entités voisines : il reste fixé à son ancre. */
    @Override protected void pushEntities() {}

    /**
     * The guard keeps the splash sound and the stateTicks reset from repeating when the ship is
     * still missing on later ticks; release(false) lets a held player see the release message.
     */
    void sink() {
        if (state() == SINKING) return;
        release(false);
        entityData.set(DATA_STATE, SINKING); stateTicks = 0;
        playSound(SoundEvents.GENERIC_SPLASH, 2.0F, 0.5F);
    }

    @Override
    public void tick() {
        super.tick();
        // The client only adds ambient splash particles and returns, so timers, attacks and state
        // changes run on the server alone.
        if (level().isClientSide) {
            if (state() != SINKING && random.nextFloat() < 0.3F)
                level().addParticle(ParticleTypes.SPLASH,
                        getX() + random.nextGaussian() * 0.7, getY() + 1.1,
                        getZ() + random.nextGaussian() * 0.7, 0, 0.2, 0);
            return;
        }
        stateTicks++;
        // Resolved again every tick, so an unloaded or removed ship, or a UUID that is not a
        // ShipEntity, yields null and triggers sink().
        ShipEntity kraken = ship != null && level() instanceof ServerLevel sl
                && sl.getEntity(ship) instanceof ShipEntity s ? s : null;
        // Plus de navire : le tentacule redescend.
        if (kraken == null && state() != SINKING) sink();
        if (kraken != null) follow(kraken);

        if (state() == RISING && stateTicks >= 40) { entityData.set(DATA_STATE, IDLE); stateTicks = 0; }
        if (state() == SINKING) {
            // discard() ends a normal retreat; death instead goes through tickDeath(), which
            // removes the entity with KILLED after its own 40 ticks.
            if (stateTicks >= 40) discard();
            return;
        }
        if (state() != IDLE || kraken == null) return;

        if (holder()) { squeeze(kraken); return; } // enserre la coque

        if (held != null) { hold(kraken); return; } // prise en cours

        // Pre-decrement: slamAt set to 16 reaches 0 on the 16th following tick, and that is when
        // the damage lands in sync with the animation.
        if (slamAt >= 0 && --slamAt == 0) { impact(kraken); slamAt = -1; }

        // The cooldown keeps dropping while a slam is pending, but no new attack starts until
        // slamAt is back to -1.
        if (--cooldown <= 0 && slamAt < 0) {
            cooldown = 70 + random.nextInt(70);
            Player target = pick(kraken);
            // A grab needs a target, a 30% roll, no other tentacle already holding someone and no
            // harmless mode; every other case, even with no player nearby, becomes a slam.
            if (target != null && random.nextFloat() < 0.30F && !KrakenEntity.someoneHeld(this)
                    && !KrakenEntity.harmless(this)) { // une seule prise à la fois
                held = target.getUUID(); holdTicks = 0; holdDamage = 0;
                triggerAnim("action", "grab");
                playSound(SoundEvents.SLIME_SQUISH, 3.0F, 0.4F);
            } else {
                triggerAnim("action", "slam");
                slamAt = 16; // impact 0,8 s après le début de l'animation
            }
        }
    }

    /** L'ancre est en local du navire : la position monde en découle, tournée vers l'axe du navire. */
    private void follow(ShipEntity s) {
        // Placed one block below ship level; c is the point on the ship's centre line at the same
        // local z, used only to aim the tentacle inward.
        Vec3 w = s.toWorld(anchor.x, -1.0, anchor.z); // 1 bloc sous le niveau du navire
        Vec3 c = s.toWorld(0, 0, anchor.z);
        setPos(w.x, w.y, w.z);
        // atan2 gives the world angle toward c, and subtracting 90 maps it to Minecraft yaw: with
        // c straight along +x, atan2 is 0 and the yaw is -90, which faces east.
        float yaw = (float) (Mth.atan2(c.z - w.z, c.x - w.x) * (180F / (float) Math.PI)) - 90f;
        setYRot(yaw);
        yRotO = yBodyRot = yHeadRot = yaw;
    }

    /** Joueur le plus proche du tentacule, dans un rayon de 14 blocs (hors spectateurs et créatifs). */
    private Player pick(ShipEntity s) {
        // The search starts at 196 (14 squared), so only players strictly closer than 14 blocks
        // can win; on equal distances the first player in the list is kept.
        Player best = null; double bd = 14 * 14;
        for (Player p : level().players()) {
            if (p.isSpectator() || p.isCreative()) continue;
            double d = p.distanceToSqr(this);
            if (d < bd) { bd = d; best = p; }
        }
        return best;
    }

    /** Écrase le bordage côté ancre : dégâts au navire, secousse, sons et éclats de bois. */
    private void squeeze(ShipEntity s) {
        // stateTicks counts from the start of IDLE, so crushes happen at ticks 50, 150, 250 and so
        // on.
        if (stateTicks % 100 != 50) return; // un écrasement toutes les 5 s
        ServerLevel sl = (ServerLevel) level();
        // signum points from the anchor side toward the centre line: anchor.x 3 gives -1, so the
        // hit lands at local x 1.8; an anchor at x 0 gives 0 and hits at the anchor itself.
        Vec3 side = new Vec3(-Math.signum(anchor.x), 0, 0); // vers l'intérieur du navire
        Vec3 local = new Vec3(anchor.x + side.x * 1.2, s.damage().deckFloor() + 1.5, anchor.z);
        s.damage().hit(local, ShipDamage.Ammo.NORMAL);
        s.jolt(0.0F, 0.85F); KrakenEntity.shake(s, 0.8F);
        Vec3 w = s.toWorld(local.x, local.y, local.z);
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR, SoundSource.HOSTILE, 1.6F, 0.5F);
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 2.0F, 0.4F);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SPRUCE_PLANKS.defaultBlockState()),
                w.x, w.y, w.z, 20, 0.6, 0.4, 0.6, 0.1);
    }

    /** Impact du slam : dégâts au navire, gerbe d'eau et fumée, son, et chaque joueur touché
     *  dans le rayon est repoussé loin du point d'impact. */
    private void impact(ShipEntity s) {
        Vec3 inward = new Vec3(-Math.signum(anchor.x), 0, 0);
        // Reaches farther inward than the squeeze: anchor.x -3 gives an inward x of +1 and a deck
        // hit at local x 1.5.
        Vec3 local = new Vec3(anchor.x + inward.x * 4.5, s.damage().deckFloor() + 1.2, anchor.z);
        s.damage().hit(local, ShipDamage.Ammo.NORMAL);
        s.jolt(0.0F, 0.6F); KrakenEntity.shake(s, 1.4F);
        Vec3 at = s.toWorld(local.x, local.y + 0.5, local.z);
        ServerLevel sl = (ServerLevel) level();
        sl.sendParticles(ParticleTypes.SPLASH, at.x, at.y, at.z, 60, 2.0, 0.4, 2.0, 0.3);
        sl.sendParticles(ParticleTypes.CLOUD, at.x, at.y, at.z, 12, 1.5, 0.2, 1.5, 0.05);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.HOSTILE, 1.4F, 0.6F);
        for (Player p : level().players()) { // rayon ≈ 3,9 blocs autour de l'impact
            // 15.56 is about 3.94 squared, which compares squared distances without a square root.
            if (p.isSpectator() || p.position().distanceToSqr(at) > 15.559999999999999) continue;
            if (KrakenEntity.harmless(this)) continue;
            // Repoussé seulement si le coup a porté
            if (!p.hurt(damageSources().mobAttack(this), 6.0F)) continue;
            // Knockback stays horizontal, pointing from the impact to the player with a strength
            // of 0.9; the fixed 0.45 upward push is added separately.
            Vec3 k = p.position().subtract(at).multiply(1, 0, 1).normalize().scale(0.9);
            p.push(k.x, 0.45, k.z);
            // hurtMarked makes the server send the new velocity to the client, which moves its own
            // player.
            p.hurtMarked = true;
        }
    }

    private void hold(ShipEntity s) {
        Player p = level().getPlayerByUUID(held);
        // The grab ends quietly if the player logged out, changed dimension or died, because
        // getPlayerByUUID only searches this level.
        if (!(p instanceof ServerPlayer sp) || !p.isAlive()) { release(false); return; }
        holdTicks++;
        if (holdTicks < 8) return; // laisse l'animation de prise se jouer
        // Tenu 8,6 blocs au-dessus du tentacule, décalé vers le navire.
        Vec3 toShip = s.position().subtract(position()).multiply(1, 0, 1).normalize();
        // Rebuilt every tick from the current positions, so the held player keeps up with the
        // moving ship.
        Vec3 at = position().add(0, 8.6, 0).add(toShip.scale(1.6));
        sp.teleportTo(at.x, at.y, at.z);
        sp.fallDistance = 0; // pas de dégâts de chute accumulés pendant la prise
        // Damage ticks fall at holdTicks 20 and 40, so an uninterrupted grab deals two hits of 1.5
        // before the throw at 58.
        if (holdTicks % 20 == 0 && !KrakenEntity.harmless(this)) p.hurt(damageSources().mobAttack(this), 1.5F);
        if (holdTicks >= 58) { // 2,9 s : le joueur est projeté loin du navire
            Vec3 away = toShip.scale(-1.3);
            // release(true) runs before the velocity is set, so a thrown player gets no action-bar
            // message.
            release(true);
            p.setDeltaMovement(away.x, 0.7, away.z);
            p.hurtMarked = true;
            playSound(SoundEvents.PLAYER_ATTACK_SWEEP, 2.0F, 0.5F);
        }
    }

    /** Relâche le joueur tenu ; prévient le joueur seulement s'il n'est pas projeté. */
    private void release(boolean thrown) {
        if (held == null) return;
        Player p = level().getPlayerByUUID(held);
        // The true argument shows the text above the hotbar rather than in chat.
        if (p != null && !thrown) p.displayClientMessage(Component.literal("§bLe tentacule te lâche !"), true);
        held = null;
    }
    public boolean holding() { return held != null; }

    @Override
    public boolean hurt(DamageSource src, float amount) {
        // Insensible à la noyade et à la chute, et invulnérable pendant la redescente.
        if (state() == SINKING || src.is(DamageTypeTags.IS_DROWNING)
                || src.is(DamageTypeTags.IS_FALL)) return false;
        // Les boulets de canon font plus de dégâts.
        if (src.getDirectEntity() instanceof CannonballEntity) amount *= 1.5F;
        boolean ok = super.hurt(src, amount);
        // Animation « hit » côté serveur, limitée pour rester lisible.
        if (ok && !level().isClientSide && tickCount - hitAnimAt > 12
                && slamAt < 0 && held == null) {
            hitAnimAt = tickCount;
            triggerAnim("action", "hit");
        }
        // Damage during a grab adds up: two hits of 6 bring holdDamage to 12 and free the player,
        // and so does one cannonball hit of 8.
        if (ok && held != null && (holdDamage += amount) >= 10) release(false);
        if (ok && level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.SQUID_INK,
                    getX(), getY() + 3 + random.nextFloat() * 4, getZ(), 6, 0.4, 0.6, 0.4, 0.02);
            // The shared health bar is refreshed only when damage actually applied.
            KrakenEntity.updateBar(this);
        }
        return ok;
    }

    @Override
    public void die(DamageSource src) {
        super.die(src);
        if (level().isClientSide) return;
        release(false);
        // Reuses the SINKING state so the client plays the sink animation, and the state check in
        // hurt() makes the body immune while it goes down.
        entityData.set(DATA_STATE, SINKING); stateTicks = 0; // redescente de 2 s
        playSound(SoundEvents.ELDER_GUARDIAN_HURT, 2.0F, 0.5F);
        KrakenEntity.updateBar(this);
    }

    @Override
    protected void tickDeath() {
        // Laisse la redescente se jouer (2 s) avant le retrait.
        if (++deathTime >= 40 && !level().isClientSide) remove(Entity.RemovalReason.KILLED);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        RawAnimation rise = RawAnimation.begin().thenPlayAndHold("animation.kraken_tentacle.rise");
        RawAnimation idle = RawAnimation.begin().thenLoop("animation.kraken_tentacle.idle");
        RawAnimation wrap = RawAnimation.begin().thenLoop("animation.kraken_tentacle.wrap");
        RawAnimation sink = RawAnimation.begin().thenPlayAndHold("animation.kraken_tentacle.sink");

        // Transitions blend over 8 ticks; dying is treated as SINKING so the client shows the
        // descent even before the synced state arrives.
        c.add(new AnimationController<>(this, "move", 8, st -> {
            int s = isDeadOrDying() ? SINKING : state();
            return st.setAndContinue(s == RISING ? rise
                    : s == SINKING ? sink : holder() ? wrap : idle);
        }));
        // Actions ponctuelles : slam (impact), grab (prise), hit (coup reçu).
        c.add(new AnimationController<>(this, "action", 2, st ->
                st.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("slam", RawAnimation.begin().thenPlay("animation.kraken_tentacle.slam"))
                .triggerableAnim("grab", RawAnimation.begin().thenPlay("animation.kraken_tentacle.grab"))
                .triggerableAnim("hit", RawAnimation.begin().thenPlay("animation.kraken_tentacle.hit")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
