/*
 * Runs a kraken boss fight against one ship entity, with all game logic driven on the server from
 * tick(). start() spawns the head below the ship and stores only the ship's UUID plus a position
 * loc in ship-local coordinates; each tick that position is converted to world space through
 * toWorld. Phases advance OMEN, ARMS, HEAD, LEAVING through setPhase. During HEAD, a sub-state
 * cycle OUT, UP, SURF, DIVE moves the head around the hull, while bites and ink blobs fire on
 * subTicks schedules. Tentacles are separate entities tracked by UUID in arms and feed the boss
 * bar, and the ship geometry (ex, layout) is cached and refreshed periodically.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.loot.Butin;
import com.dornetor.mod.ship.ShipDamage;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.story.StoryNet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Kraken des abysses : des bras surgissent autour du navire, puis la tête
 * remonte pour mordre la coque et cracher de l'encre.
 */
public class KrakenEntity extends PathfinderMob implements GeoEntity, SeaSkin {

    /** Phases du combat. */
    public static final int OMEN = 0;
    /**
     * Phase numbers live in DATA_PHASE so the client can read them; setPhase is the only writer,
     * and it also resets phaseTicks.
     */
    public static final int ARMS = 1;
    public static final int HEAD = 2;
    public static final int LEAVING = 3;

    /**
     * Sub-states of HEAD, held only on the server in sub: OUT swims underwater beside the hull, UP
     * rises, SURF stays exposed and attacks, DIVE sinks and crosses to the other side before UP
     * starts again.
     */
    private static final int OUT = 0, UP = 1, SURF = 2, DIVE = 3;

    /** Phase courante (synchronisée). */
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(KrakenEntity.class, EntityDataSerializers.INT);
    /** 0 = abysses, 1 = pourpre. */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
            SynchedEntityData.defineId(KrakenEntity.class, EntityDataSerializers.INT);
    /** Orientation de la tête : 1 = dans l'axe du navire, 0 = tournée vers la coque. */
    private static final EntityDataAccessor<Float> DATA_FLIP =
            SynchedEntityData.defineId(KrakenEntity.class, EntityDataSerializers.FLOAT);

    /**
     * Per-arm health used only as the bar denominator: four arms give 200, and any total above
     * that is clamped to a full bar.
     */
    private static final int ARM_HP = 50;
    /**
     * Lateral gap added to the hull half-width to place the head; with half-width 3 the head sits
     * at local x = ±10.
     */
    private static final double GAP = 7.0;

    /** Dans la dimension d'introduction, le kraken ne blesse personne. */
    public static boolean harmless(Entity e) {
        // Compares only the path of the dimension id, so a dimension whose path is intro disables
        // bite, spit and splat damage and also the age-based retreat in tick().
        return e.level().dimension().location().getPath().equals("intro");
    }

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    @Override
    public void remove(RemovalReason reason) {
        bar.removeAllPlayers(); // jamais de barre « fantôme »
        super.remove(reason);
    }

    @Override
    public void onRemovedFromLevel() { // le boss peut être retiré d'un autre chemin que remove()
        super.onRemovedFromLevel();
        // Bar viewers exist only on the server, so the client skips this; remove() clears them
        // too.
        if (!level().isClientSide) bar.removeAllPlayers();
    }

    /**
     * Purple ten-notch bar: tick() manages its viewers every 20 ticks, and only refreshBar() sets
     * its progress.
     */
    private final ServerBossEvent bar = new ServerBossEvent(
            Component.literal("Kraken des abysses"), BossEvent.BossBarColor.PURPLE,
            BossEvent.BossBarOverlay.NOTCHED_10);

    /** Le navire attaqué. */
    UUID ship;
    /** Bras invoqués. */
    private final List<UUID> arms = new ArrayList<>();

    /**
     * age counts server ticks since spawn and drives the periodic refreshes and the 4800-tick
     * retreat; phaseTicks restarts on each setPhase; subTicks restarts on each HEAD sub-state
     * change and schedules the attacks.
     */
    private int age;
    private int phaseTicks;
    private int side = 1;          // bord de la tête : +1 ou -1
    /**
     * Replaced by start(); finale() keeps only its z.
     */
    private Vec3 loc = new Vec3(0, -16, 0); // (x, y, z) en repère local du navire
    private int sub = OUT;
    private int subTicks;
    /**
     * Rolled on each surfacing as 480 plus up to 239 ticks, so the head stays up between 24 and
     * about 36 seconds.
     */
    private int surfFor;           // durée en surface (aléa)
    /**
     * Local z where the head resurfaces after a DIVE, picked when the dive begins.
     */
    private double diveZ;
    /**
     * Sway phase that grows by pi/150 per SURF tick, so the z swing repeats every 300 ticks.
     */
    private double sway;
    /**
     * NaN means never sampled: surface() then scans at once and, if it finds no water, falls back
     * to just above the ship.
     */
    private double surfaceY = Double.NaN; // cache : altitude de l'eau là où il nage

    // géométrie du navire (repère local, recalculée périodiquement)
    private int[] ex; // {demi-largeur, zMin, zMax}

    /** Emplacements des bras le long du navire. */
    record Layout(double zFront, double zBack, double zMid, double span, Map<Integer, Integer> wide) {
        /**
         * Looks up the hull half-width at the rounded z in wide, defaulting to 2 when no block
         * reaches that slice, and adds 1.6 so the arm stands outside the planking; sx = -1 with
         * half-width 3 gives -4.6.
         */
        double lx(int sx, double z) { // bord du navire (selon la largeur réelle) + écart de bras
            Integer h = wide.get((int) Math.round(z));
            return sx * ((h == null ? 2 : h) + 1.6);
        }
    }

    /**
     * Cherche la partie la plus basse du pont, sur les tranches où la coque
     * a toute sa largeur, pour y placer les bras.
     */
    private static Layout layout(ShipEntity s, int[] ex) {
        // half keeps the largest |x| per z for blocks up to y 6, wide the same up to y 10, and
        // deck the highest block y per z found inside the hull.
        Map<Integer, Integer> half = new HashMap<>();  // emprise réelle de la coque
        Map<Integer, Integer> deck = new HashMap<>();  // pont porteur
        Map<Integer, Integer> wide = new HashMap<>();  // emprise jusqu'à y = 10
        for (BlockPos o : s.blocks().keySet()) {
            if (o.getY() <= 6) half.merge(o.getZ(), Math.abs(o.getX()), Math::max);
            if (o.getY() <= 10) wide.merge(o.getZ(), Math.abs(o.getX()), Math::max);
        }
        for (BlockPos o : s.blocks().keySet()) { // le pont, hors bordages
            int ax = Math.abs(o.getX());
            // Only columns from |x| = 1 up to two short of the hull half-width count, so the
            // centre line and the outer planking are ignored; max(1, …) keeps one column eligible
            // on narrow slices.
            if (o.getY() <= 16 && ax >= 1 && ax <= Math.max(1, half.getOrDefault(o.getZ(), 0) - 2)) {
                deck.merge(o.getZ(), o.getY(), Math::max);
            }
        }
        // Hauteur de pont lissée par médiane glissante sur cinq tranches.
        int n = ex[2] - ex[1] + 1;
        // Each slice takes the median of the deck heights found in z-2..z+2, so heights {4, 4, 9}
        // give 4 and a lone tall feature is ignored; a slice with no heights gets 99, which cannot
        // lower minDeck below its starting value.
        int[] smooth = new int[n];
        for (int i = 0; i < n; i++) {
            List<Integer> w = new ArrayList<>();
            for (int k = -2; k <= 2; k++) {
                Integer v = deck.get(ex[1] + i + k);
                if (v != null) w.add(v);
            }
            w.sort(null);
            smooth[i] = w.isEmpty() ? 99 : w.get(w.size() / 2);
        }
        // A slice counts as full width when its hull is within one block of the widest; minDeck
        // becomes the lowest smoothed deck among those slices.
        int minHalf = Math.max(1, ex[0] - 1);
        int minDeck = 99; // plancher minimal des tranches pleines
        for (int i = 0; i < n; i++) {
            if (half.getOrDefault(ex[1] + i, 0) >= minHalf) minDeck = Math.min(minDeck, smooth[i]);
        }
        List<Integer> low = new ArrayList<>(); // tranches pleines au plancher à +1 près (du plus grand z au plus petit)
        // Walking i downward fills low in descending z, so low.get(0) is the highest-z low slice
        // and the last element the lowest-z one.
        for (int i = n - 1; i >= 0; i--) {
            if (half.getOrDefault(ex[1] + i, 0) >= minHalf && smooth[i] <= minDeck + 1) {
                low.add(ex[1] + i);
            }
        }
        // Reached when no full-width slice has deck data; arms then sit at 62 and 38 percent of
        // the hull length, and span is 40 percent of it.
        if (low.isEmpty()) { // repli : répartition sur la longueur de la coque
            double len = ex[2] - ex[1];
            return new Layout(ex[1] + len * 0.62, ex[1] + len * 0.38, ex[1] + len * 0.5, len * 0.4, wide);
        }
        // bras avant et arrière répartis sur la tranche basse
        int front = low.get(0), back = low.get(low.size() - 1);
        // With front = 10 and back = -4: span is 14, zFront = round(7.2) = 7, zBack = round(0.48)
        // = 0, and zMid is 3.
        int span = front - back;
        double zFront = Math.round(front - span * 0.20);
        // If front equals back, span is 0 and both slots round to front, so the next line pushes
        // zBack two blocks lower.
        double zBack = Math.round(front - span * 0.68);
        if (zFront - zBack < 2) zBack = zFront - 2; // toujours deux bras distincts
        return new Layout(zFront, zBack, (front + back) / 2.0, span, wide);
    }

    public KrakenEntity(EntityType<? extends PathfinderMob> type, Level level) {
        // No gravity, because tick() sets the position every server tick from loc; persistence
        // keeps the boss loaded; xpReward is zero because die() awards 400 experience itself.
        super(type, level);
        setNoGravity(true);
        setPersistenceRequired();
        xpReward = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // The 160 health only matters in HEAD, because hurt() refuses all damage until the head is
        // exposed.
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 160.0)
                .add(Attributes.ARMOR, 4.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    @Override public String model() { return "kraken_head"; }
    /**
     * The variant rolled in start() picks the texture here and is also copied to each tentacle in
     * spawnArm.
     */
    @Override public String texture() { return entityData.get(DATA_VARIANT) == 1 ? "pourpre" : "abysses"; }

    public int phase() { return entityData.get(DATA_PHASE); }

    /** Orientation interpolée pour le rendu : 0 = tournée vers la coque, 1 = dans l'axe du navire. */
    public float flip(float pt) { return Mth.lerp(pt, flipO, entityData.get(DATA_FLIP)); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        b.define(DATA_PHASE, OMEN);
        b.define(DATA_VARIANT, 0);
        b.define(DATA_FLIP, 1f);
    }

    /**
     * No AI goals: all movement and attacks come from tick() and tickHead().
     */
    @Override protected void registerGoals() { }
    @Override public boolean isPushable() { return false; }
    @Override public boolean isPushedByFluid() { return false; }
    @Override public boolean removeWhenFarAway(double d) { return false; } // un boss ne part pas
    @Override protected void pushEntities() { }
    /** Boîte de rendu élargie à la taille du modèle. */
    @Override public AABB getBoundingBoxForCulling() { return getBoundingBox().inflate(4, 6, 4); }

    /** Fait surgir le kraken sous le navire. */
    public static KrakenEntity start(ServerLevel level, ShipEntity s) {
        // Returns null if the type cannot create an instance. Otherwise the head starts 16 blocks
        // below the hull centre in ship space, with a random side and a variant of 0 or 1; ship
        // and ex are set before addFreshEntity, so the first tick already has them.
        KrakenEntity k = FoxEntities.KRAKEN.get().create(level);
        if (k == null) return null;
        k.ship = s.getUUID();
        k.side = level.random.nextBoolean() ? 1 : -1;
        k.entityData.set(DATA_VARIANT, level.random.nextInt(2));
        k.ex = extent(s);
        k.loc = new Vec3(0, -16, (k.ex[1] + k.ex[2]) / 2.0);
        Vec3 w = s.toWorld(k.loc.x, k.loc.y, k.loc.z);
        k.moveTo(w.x, w.y, w.z, 0, 0);
        level.addFreshEntity(k);
        return k;
    }

    /** Fait remonter la tête directement à côté du navire. */
    public void finale() {
        // Ignored once the head is out or leaving. Unlike the ARMS timeout, it skips OUT and goes
        // straight to UP, starting six blocks down beside the hull at the current z and already
        // turned toward it; the default extent only serves if no tick has computed ex yet.
        if (phase() == HEAD || phase() == LEAVING) return;
        setPhase(HEAD);
        int[] e = ex != null ? ex : new int[]{3, -6, 6};
        loc = new Vec3(side * (e[0] + GAP), -6, loc.z); // à côté du navire : il va monter
        entityData.set(DATA_FLIP, 0f);                  // tourne la tête vers la coque
        sub = UP;
        subTicks = 0;
        triggerAnim("action", "roar");
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 4f, 0.45f);
        level().playSound(null, getX(), getY(), getZ(), SoundEvents.ELDER_GUARDIAN_AMBIENT,
                SoundSource.HOSTILE, 4f, 0.4f);
    }

    private ShipEntity ship() {
        // Resolves the ship by UUID on the server only; it returns null on the client, when the
        // UUID resolves to nothing, or when it resolves to a non-ship, and tick() treats null as a
        // reason to vanish.
        return ship != null && level() instanceof ServerLevel sl
                && sl.getEntity(ship) instanceof ShipEntity s ? s : null;
    }

    private List<KrakenTentacleEntity> liveArms() {
        // Keeps tentacles that resolve, are alive and whose state() is not 2; UUIDs that fail stay
        // in arms, so the list only grows.
        List<KrakenTentacleEntity> l = new ArrayList<>();
        if (!(level() instanceof ServerLevel sl)) return l;
        for (UUID u : arms) {
            if (sl.getEntity(u) instanceof KrakenTentacleEntity t && t.isAlive() && t.state() != 2) l.add(t);
        }
        return l;
    }

    /** Un autre tentacule tient-il déjà une prise ? */
    static boolean someoneHeld(KrakenTentacleEntity asking) {
        // Scans every tentacle within 48 blocks of the asking one, whichever kraken it belongs to.
        for (KrakenTentacleEntity t : asking.level().getEntitiesOfClass(KrakenTentacleEntity.class,
                asking.getBoundingBox().inflate(48))) {
            if (t != asking && t.holding()) return true;
        }
        return false;
    }

    /** Met à jour la barre des krakens proches du tentacule. */
    static void updateBar(KrakenTentacleEntity t) {
        // Every kraken head within 64 blocks of the tentacle recomputes its bar; this is how
        // tentacle damage reaches the bar.
        for (KrakenEntity k : t.level().getEntitiesOfClass(KrakenEntity.class,
                t.getBoundingBox().inflate(64))) {
            k.refreshBar();
        }
    }

    /** Barre = PV cumulés des bras ; la tête, une fois sortie, a ses PV. */
    private void refreshBar() {
        // Once the head is out, the bar tracks head health; before that it shows live arm health
        // over 200, so arms at 50, 30 and dead give 0.4.
        if (phase() == HEAD || phase() == LEAVING) {
            bar.setProgress(Mth.clamp(getHealth() / getMaxHealth(), 0f, 1f));
            return;
        }
        float hp = 0f;
        for (KrakenTentacleEntity t : liveArms()) hp += t.getHealth();
        bar.setProgress(Mth.clamp(hp / (ARM_HP * 4), 0f, 1f));
    }

    /** Fait trembler le navire chez les joueurs proches. */
    static void shake(ShipEntity s, float power) {
        // Only players within the ship radius plus 4 receive the story packet, with power written
        // into a small JSON object such as {"p":2.2}.
        if (!(s.level() instanceof ServerLevel sl)) return;
        double r = s.radius() + 4;
        for (ServerPlayer p : sl.players()) {
            if (p.distanceToSqr(s) < r * r) {
                StoryNet.send(p, "ship.shake", "{\"p\":" + power + "}");
            }
        }
    }

    private static int[] extent(ShipEntity s) {
        // Returns {half-width, zMin, zMax} of hull blocks at local y 6 or below; starting values
        // 1, 0, 0 keep the half-width at least 1 and the z range always containing 0.
        int hw = 1, z0 = 0, z1 = 0;
        for (BlockPos o : s.blocks().keySet()) {
            if (o.getY() > 6) continue; // la coque, pas les superstructures
            hw = Math.max(hw, Math.abs(o.getX()));
            z0 = Math.min(z0, o.getZ());
            z1 = Math.max(z1, o.getZ());
        }
        return new int[]{hw, z0, z1};
    }

    private void spawnArm(ShipEntity s, double lx, double lz) { spawnArm(s, lx, lz, false); }

    private void spawnArm(ShipEntity s, double lx, double lz, boolean holder) {
        // Returns quietly if no tentacle can be created. The anchor is stored at local y 0 while
        // the entity starts one block lower, and its UUID goes into arms so liveArms, refreshBar
        // and leaveNow can find it.
        KrakenTentacleEntity t = FoxEntities.KRAKEN_TENTACLE.get().create(level());
        if (t == null) return;
        t.holder(holder);
        // ancre en repère local du navire
        t.ship = s.getUUID();
        t.anchor = new Vec3(lx, 0, lz);
        t.variant(entityData.get(DATA_VARIANT));
        Vec3 w = s.toWorld(lx, -1, lz);
        t.moveTo(w.x, w.y, w.z, 0, 0);
        level().addFreshEntity(t);
        arms.add(t.getUUID());
        level().playSound(null, w.x, w.y, w.z, SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 3f, 0.4f);
    }

    /** Fait repousser un bras du côté opposé à la tête. */
    private void regrow(ShipEntity s) {
        // Uses the cached layout, building it if tick() has not, and places the new arm at the
        // front or back slot on the side opposite the head.
        Layout l = layout != null ? layout : (this.layout = layout(s, ex));
        double z = random.nextBoolean() ? l.zFront() : l.zBack();
        spawnArm(s, l.lx(-side, z), z);
    }
    private Layout layout; // mis en cache avec la géométrie
    private float flipO;

    /** Ticks prévus pour la morsure et le crachat (-1 : aucun). */
    private int biteAt = -1, spitAt = -1;

    private void bite(ServerLevel sl, ShipEntity s) {
        // The bite point lies on the hull edge on the head's side, with z clamped one block inside
        // each end; two NORMAL hits, the second 0.6 higher, damage the ship.
        double lz = Mth.clamp(loc.z, ex[1] + 1, ex[2] - 1);
        Vec3 local = new Vec3(side * ex[0], 0.4, lz);
        s.damage().hit(local, ShipDamage.Ammo.NORMAL);
        s.damage().hit(local.add(0, 0.6, 0), ShipDamage.Ammo.NORMAL);
        s.jolt(0, 0.4f);
        shake(s, 2.2f);
        Vec3 w = s.toWorld(local.x, local.y + 1, local.z);
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.EVOKER_FANGS_ATTACK, SoundSource.HOSTILE, 3f, 0.5f);
        sl.playSound(null, w.x, w.y, w.z, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.HOSTILE, 2f, 0.6f);
        sl.sendParticles(ParticleTypes.SPLASH, w.x, w.y, w.z, 80, 1.5, 0.5, 1.5, 0.4);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.SPRUCE_PLANKS.defaultBlockState()),
                w.x, w.y + 1, w.z, 40, 1, 0.6, 1, 0.15);
        // Players within 5 blocks of the bite point take 8 damage unless harmless; only when hurt
        // succeeds are they pushed 0.8 horizontally away and 0.4 up, and hurtMarked makes the
        // server send that velocity.
        for (Player p : level().players()) {
            if (p.isSpectator() || p.position().distanceToSqr(w) > 25) continue;
            if (!harmless(this) && p.hurt(damageSources().mobAttack(this), 8f)) {
                Vec3 k = p.position().subtract(w).multiply(1, 0, 1).normalize().scale(0.8);
                p.push(k.x, 0.4, k.z);
                p.hurtMarked = true;
            }
        }
    }

    /* ---------- jet d'encre ---------- */

    private static final class Blob {
        /**
         * Ink projectile simulated on the server with no entity of its own; tickBlobs steps,
         * renders and removes it.
         */
        Vec3 pos, vel;
        int life;
        Blob(Vec3 p, Vec3 v) { pos = p; vel = v; }
    }

    private final List<Blob> blobs = new ArrayList<>();
    /**
     * Downward change applied to each blob's vertical velocity per tick.
     */
    private static final double INK_G = 0.035;
    private static final DustParticleOptions INK_DUST =
            new DustParticleOptions(new Vector3f(0.10f, 0.06f, 0.16f), 2.2f);

    /** Bouche : devant la tête, à hauteur du museau. */
    private Vec3 mouth() {
        // Point 1.9 blocks ahead along the current yaw and 0.8 up; tick() sets the yaw before the
        // switch, so spit uses this tick's facing.
        Vec3 look = Vec3.directionFromRotation(0, getYRot());
        return position().add(look.scale(1.9)).add(0, 0.8, 0);
    }

    /** Jet d'encre balistique vers un joueur. */
    private void spit(ServerLevel sl, Player target) {
        // Flight time is horizontal distance over 0.75, clamped to 10..40 ticks. For a target 15
        // blocks away and 3 below, t = 20 and vy = -3/20 + 0.5 * 0.035 * 20 = 0.2, so the blob
        // rises before falling.
        Vec3 from = mouth();
        Vec3 to = target.position().add(0, 1.0, 0);
        Vec3 d = to.subtract(from);
        double t = Mth.clamp(d.horizontalDistance() / 0.75, 10, 40); // ticks de vol
        // vitesse initiale qui atteint la cible au bout de t, compensation de gravité comprise
        Vec3 v = new Vec3(d.x / t, d.y / t + 0.5 * INK_G * t, d.z / t);
        // Only recorded here; movement and impact happen in tickBlobs on later ticks.
        blobs.add(new Blob(from, v));
        sl.playSound(null, from.x, from.y, from.z, SoundEvents.LLAMA_SPIT, SoundSource.HOSTILE, 3f, 0.45f);
        sl.playSound(null, from.x, from.y, from.z, SoundEvents.SQUID_SQUIRT, SoundSource.HOSTILE, 3f, 0.5f);
        sl.sendParticles(ParticleTypes.SQUID_INK, from.x, from.y, from.z, 20, 0.4, 0.3, 0.4, 0.08);
    }

    private void tickBlobs(ServerLevel sl) {
        // Each tick moves the blob by its velocity and only then applies gravity. A blob ends
        // after 60 ticks, on entering a player's box grown by 0.6, or, while falling, inside a
        // colliding block or a source fluid; the iterator removes it before splat.
        Iterator<Blob> it = blobs.iterator();
        while (it.hasNext()) {
            Blob b = it.next();
            b.life++;
            b.pos = b.pos.add(b.vel);
            b.vel = b.vel.add(0, -INK_G, 0);
            sl.sendParticles(INK_DUST, b.pos.x, b.pos.y, b.pos.z, 4, 0.18, 0.18, 0.18, 0);
            sl.sendParticles(ParticleTypes.SQUID_INK, b.pos.x, b.pos.y, b.pos.z, 2, 0.1, 0.1, 0.1, 0.01);
            boolean hit = b.life > 60;
            for (Player p : level().players()) {
                if (!p.isSpectator() && p.getBoundingBox().inflate(0.6).contains(b.pos)) hit = true;
            }
            BlockPos bp = BlockPos.containing(b.pos);
            // Block and water tests apply only while descending, so a blob leaving the mouth near
            // the waterline is not stopped on its way up.
            if (!hit && b.vel.y < 0 && (!sl.getBlockState(bp).getCollisionShape(sl, bp).isEmpty()
                    || sl.getFluidState(bp).isSource())) hit = true;
            if (!hit) continue;
            it.remove();
            splat(sl, b.pos);
        }
    }

    /**
     * Particles and sound play even in harmless mode; otherwise players whose chest point is
     * within 2.4 blocks (5.76 squared) take 5 damage, 50 ticks of blindness and 70 ticks of
     * slowness II.
     */
    private void splat(ServerLevel sl, Vec3 at) {
        sl.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 40, 1, 0.6, 1, 0.06);
        sl.sendParticles(INK_DUST, at.x, at.y, at.z, 30, 1.1, 0.5, 1.1, 0);
        sl.playSound(null, at.x, at.y, at.z, SoundEvents.SLIME_SQUISH, SoundSource.HOSTILE, 2f, 0.5f);
        if (harmless(this)) return;
        for (Player p : level().players()) {
            if (p.isSpectator() || p.position().add(0, 1, 0).distanceToSqr(at) > 5.76) continue;
            p.hurt(damageSources().mobAttack(this), 5f);
            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 50, 0));
            p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 70, 1));
            p.displayClientMessage(Component.literal("§8Tu es couvert d'encre !"), true);
        }
    }

    /** Message aux joueurs proches du navire. */
    private void say(ShipEntity s, String msg) {
        // Sent to the action bar of players within 64 blocks of the ship.
        for (Player p : level().players()) {
            if (p.distanceToSqr(s) < 64 * 64) p.displayClientMessage(Component.literal(msg), true);
        }
    }

    private void setPhase(int p) {
        entityData.set(DATA_PHASE, p);
        phaseTicks = 0;
        refreshBar();
    }

    /** Attaquable seulement quand la tête est en surface. */
    private boolean exposed() { return phase() == HEAD && sub == SURF; }

    /** Altitude de l'eau là où il nage. */
    private double surface(ShipEntity s) {
        // Returns the cached altitude except when age is a multiple of 20 or nothing is cached.
        // The scan runs from four above the ship down to just above eight below it and stops at
        // the first fluid, adding its fluid height; a scan that finds nothing keeps the previous
        // value.
        if (!Double.isNaN(surfaceY) && age % 20 != 0) return surfaceY;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        int x = Mth.floor(getX()), z = Mth.floor(getZ());
        for (int y = Mth.floor(s.getY()) + 4; y > s.getY() - 8; y--) {
            m.set(x, y, z);
            FluidState f = level().getFluidState(m);
            if (!f.isEmpty()) { surfaceY = y + f.getHeight(level(), m); return surfaceY; }
        }
        if (Double.isNaN(surfaceY)) surfaceY = s.getY() + 0.9; // repli : juste au-dessus du navire
        return surfaceY;
    }

    /**
     * Avance lissée vers un point cible (x, y, z locaux) : la vitesse
     * retombe en approchant.
     * Retourne vrai une fois arrivé (ou presque).
     */
    private boolean moveTo(Vec3 target, double speed) {
        // The step is the smaller of speed and 15 percent of the remaining distance plus 0.03, so
        // movement slows near the goal: with speed 0.3 it moves 0.3 at 4 blocks and 0.18 at 1
        // block. It snaps when the step covers the distance, and it reports arrival within 0.6
        // without snapping.
        Vec3 d = target.subtract(loc);
        double len = d.length();
        double v = Math.min(speed, len * 0.15 + 0.03);
        if (len <= v) { loc = target; return true; }
        loc = loc.add(d.scale(v / len));
        return len < 0.6;
    }

    /** Pivote la tête progressivement vers l'orientation voulue. */
    private void flipTo(float want) {
        // Moves the synced orientation by at most 0.035 per call, so a full turn from 1 to 0 takes
        // 29 ticks; OUT waits until it reaches 0.01.
        float f = entityData.get(DATA_FLIP);
        if (f != want) entityData.set(DATA_FLIP, f + Mth.clamp(want - f, -0.035f, 0.035f));
    }

    /* ---------- cycle ---------- */

    @Override
    public void tick() {
        // Read before super.tick so that flip() can interpolate from the previous synced value to
        // the current one.
        flipO = entityData.get(DATA_FLIP);
        super.tick();
        // The client only adds splash particles while the head faces the hull; everything else
        // runs on the server.
        if (level().isClientSide) {
            // éclaboussures autour de la tête tournée vers la coque
            if (phase() == HEAD && flipO < 0.1f && random.nextFloat() < 0.5f) {
                level().addParticle(ParticleTypes.SPLASH,
                        getX() + random.nextGaussian() * 2, getY() + 0.4, getZ() + random.nextGaussian() * 2, 0, 0.2, 0);
            }
            return;
        }
        ServerLevel sl = (ServerLevel) level();
        ShipEntity s = ship();
        // Counters rise before any check, so phaseTicks is 1 on the first tick of a phase, which
        // the OMEN intro relies on.
        age++;
        phaseTicks++;
        subTicks++;
        // A dead head only sinks (tickDeath): no more cycle, attacks or arms.
        if (isDeadOrDying()) return;

        if (s == null) { // navire introuvable : il disparaît avec ses bras
            leaveNow();
            return;
        }
        // Extent is refreshed every 100 ticks, but layout is built only once, so the arm slots
        // keep the first hull shape while the head's offset follows later changes.
        if (ex == null || age % 100 == 0) ex = extent(s);
        if (layout == null) layout = layout(s, ex);
        // Every 20 ticks, bar viewers become the players within 72 blocks of the ship, and if no
        // non-spectator is within 48 the kraken leaves without a message.
        if (age % 20 == 0) {
            // la barre n'est montrée qu'aux joueurs proches du navire
            for (ServerPlayer p : sl.players()) {
                if (p.distanceToSqr(s) < 72 * 72) bar.addPlayer(p);
                else bar.removePlayer(p);
            }
            boolean anyone = false; // reste tant qu'un joueur est près du navire
            for (Player p : level().players()) if (!p.isSpectator() && p.distanceToSqr(s) < 48 * 48) anyone = true;
            if (!anyone && phase() != LEAVING) leave(s, "");
        }

        // géométrie courante, en repère local du navire
        double mid = (ex[1] + ex[2]) / 2.0;
        // Water height in ship-local y, 0.2 below the surface; it is the target for UP and SURF.
        double surfLocal = surface(s) - s.getY() - 0.2; // altitude locale de l'eau

        // tickHead updates loc first, then loc goes to world space, so the head follows the ship
        // as it moves and turns.
        tickHead(sl, s, mid, surfLocal);
        // dans l'axe : cap du navire ; sinon tournée vers l'axe du navire
        Vec3 w = s.toWorld(loc.x, loc.y, loc.z);
        setPos(w.x, w.y, w.z);
        float yaw;
        // When flip is above 0.5 the head takes the ship's yaw; otherwise it faces the point on
        // the ship's centre line at its own z, and atan2 in degrees minus 90 turns that direction
        // into Minecraft yaw.
        if (entityData.get(DATA_FLIP) > 0.5f) yaw = s.getYRot();
        else {
            Vec3 c = s.toWorld(0, 0, loc.z);
            yaw = (float) (Mth.atan2(c.z - w.z, c.x - w.x) * (180f / (float) Math.PI)) - 90f;
        }
        // Old and current yaw fields get the same value, so clients show no interpolated turn
        // between ticks.
        setYRot(yaw); yRotO = yaw; yBodyRot = yaw; yHeadRot = yaw;

        // Blobs keep flying in every phase, LEAVING included, until they hit or expire.
        tickBlobs(sl);

        switch (phase()) {
            case OMEN -> {
                // The message, sound and 80-tick darkness run once, because phaseTicks is 1 on
                // entry; ink follows every 4 ticks, and at 60 ticks four arms rise at the front
                // and back slots on both sides.
                if (phaseTicks == 1) {
                    say(s, "§3Les eaux s'assombrissent… quelque chose remue sous la coque.");
                    sl.playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.ELDER_GUARDIAN_CURSE,
                            SoundSource.HOSTILE, 3f, 0.5f);
                    for (Player p : level().players()) {
                        if (p.distanceToSqr(s) < 32 * 32) p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0));
                    }
                }
                if (phaseTicks % 4 == 0) ink(sl, s, 30);
                if (phaseTicks >= 60) {
                    sl.playSound(null, s.getX(), s.getY(), s.getZ(), SoundEvents.WARDEN_EMERGE,
                            SoundSource.HOSTILE, 3f, 0.6f);
                    shake(s, 1.5f);
                    for (int sx : new int[]{-1, 1}) {
                        spawnArm(s, layout.lx(sx, layout.zFront()), layout.zFront(), false);
                        spawnArm(s, layout.lx(sx, layout.zBack()), layout.zBack(), false);
                    }
                    say(s, "§cLE KRAKEN ! Tranchez ses tentacules !");
                    setPhase(ARMS);
                }
            }
            case ARMS -> {
                // The 20-tick grace keeps the phase from ending before any arm is found; after
                // 2400 ticks it ends regardless. sub resets to OUT so the head first swims out
                // beside the hull.
                if ((phaseTicks > 20 && liveArms().isEmpty()) || phaseTicks > 2400) {
                    say(s, "§cLa tête du kraken sort de sous la coque ! Préparez les canons !");
                    sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ELDER_GUARDIAN_AMBIENT,
                            SoundSource.HOSTILE, 4f, 0.4f);
                    setPhase(HEAD);
                    sub = OUT;
                    subTicks = 0;
                }
            }
            case HEAD -> {
                // Attacks run only in SURF, with subTicks restarted at surfacing. In each 200-tick
                // cycle the bite starts at 60 and lands at 71; spits are armed at 30, 120, 210 and
                // so on, firing 9 ticks later. At 660 the bite is armed first on the same tick, so
                // biteAt 671 blocks that spit.
                if (!exposed()) break; // encore sous l'eau
                // morsure toutes les 10 s
                if (subTicks % 200 == 60) {
                    triggerAnim("action", "bite");
                    biteAt = subTicks + 11; // ~0,55 s de mâchoire armée
                }
                if (subTicks == biteAt) bite(sl, s);
                // crachat d'encre sur un joueur au hasard (~4,5 s)
                if (subTicks % 90 == 30 && biteAt < subTicks) {
                    triggerAnim("action", "roar");
                    spitAt = subTicks + 9;
                }
                if (subTicks == spitAt) {
                    // The target is chosen when the spit fires, not when it is armed; in harmless
                    // mode no blob is launched.
                    Player t = target(s);
                    if (t != null && !harmless(this)) spit(sl, t);
                }
                // At 150 in each cycle: a roar, 120 ink particles, 60 ticks of blindness within 18
                // blocks, and a new arm if fewer than two live.
                if (subTicks % 200 == 150) {
                    triggerAnim("action", "roar");
                    sl.playSound(null, getX(), getY(), getZ(), SoundEvents.RAVAGER_ROAR,
                            SoundSource.HOSTILE, 4f, 0.5f);
                    ink(sl, s, 120);
                    for (Player p : level().players()) {
                        if (!p.isSpectator() && p.distanceToSqr(this) < 18 * 18) {
                            p.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, 60, 0));
                        }
                    }
                    if (liveArms().size() < 2) regrow(s);
                }
            }
            case LEAVING -> {
                // After 60 ticks, by which point tickHead has been sinking the head, the head is
                // discarded and its bar cleared.
                if (phaseTicks >= 60) {
                    bar.removeAllPlayers();
                    discard();
                }
            }
            default -> { }
        }

        // combat trop long : il se lasse et repart
        if (age > 4800 && phase() != LEAVING && !harmless(this)) {
            leave(s, "§3Le kraken se lasse et retourne aux abysses…");
        }
    }

    /** Déplacement local de la tête selon la phase et le sous-état courants. */
    private void tickHead(ServerLevel sl, ShipEntity s, double mid, double surfLocal) {
        // off is the head's lateral station on the current side; OMEN and ARMS hold the head 0.7
        // below the hull centre, in line with the ship.
        double off = side * (ex[0] + GAP);
        switch (phase()) {
            case OMEN -> {
                flipTo(1);
                moveTo(new Vec3(0, -0.7, mid), 0.3);
            }
            case ARMS -> {
                flipTo(1);
                moveTo(new Vec3(0, -0.7, mid), 0.15); // juste sous la coque
            }
            case HEAD -> {
                switch (sub) {
                    // Swims to nine below the layout midpoint beside the hull, and moves on to UP
                    // only once it has both arrived and turned to face the hull.
                    case OUT -> {
                        flipTo(0);
                        boolean there = moveTo(new Vec3(off, -9, layout.zMid()), 0.22);
                        if (there && entityData.get(DATA_FLIP) <= 0.01f) { sub = UP; subTicks = 0; }
                    }
                    case UP -> {
                        flipTo(0);
                        // Surfacing clears biteAt and spitAt so no attack armed during the last
                        // surfacing fires, rolls a new surfFor and plays the breach effects.
                        if (moveTo(new Vec3(off, surfLocal, loc.z), 0.16)) {
                            sub = SURF; subTicks = 0; biteAt = -1; spitAt = -1;
                            surfFor = 480 + random.nextInt(240);
                            Vec3 w = s.toWorld(loc.x, surfLocal + 0.5, loc.z);
                            sl.sendParticles(ParticleTypes.SPLASH, w.x, w.y, w.z, 160, 2.2, 0.6, 2.2, 0.6);
                            sl.sendParticles(ParticleTypes.BUBBLE_POP, w.x, w.y, w.z, 40, 2, 0.3, 2, 0.1);
                            sl.playSound(null, w.x, w.y, w.z, SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 4f, 0.5f);
                            sl.playSound(null, w.x, w.y, w.z, SoundEvents.RAVAGER_ROAR, SoundSource.HOSTILE, 4f, 0.45f);
                            triggerAnim("action", "roar");
                            refreshBar();
                        }
                    }
                    case SURF -> {
                        // z swings around zMid with an amplitude of 40 percent of span but at
                        // least 1.5 (5.6 for span 14); x wobbles by 0.8 at 2.3 times that rate,
                        // and y bobs 0.15 with age.
                        sway += Math.PI / 150;
                        double amp = Math.max(1.5, layout.span() * 0.4);
                        moveTo(new Vec3(off + Math.sin(sway * 2.3) * 0.8,
                                surfLocal + Math.sin(age * 0.07) * 0.15,
                                layout.zMid() + Math.sin(sway) * amp), 0.09);
                        // Dives only after surfFor has passed and any pending bite or spit is 10
                        // or 5 ticks behind; diveZ lands within 30 percent of span on either side
                        // of zMid.
                        if (subTicks >= surfFor && subTicks > biteAt + 10 && subTicks > spitAt + 5) {
                            sub = DIVE; subTicks = 0;
                            // replonge et ressort de l'autre côté (zone aléatoire)
                            diveZ = layout.zMid() + (random.nextFloat() - 0.5) * layout.span() * 0.6;
                            say(s, "§3Le kraken plonge… il va ressurgir de l'autre côté !");
                            Vec3 w = s.toWorld(loc.x, surfLocal, loc.z);
                            sl.sendParticles(ParticleTypes.SPLASH, w.x, w.y, w.z, 100, 2, 0.5, 2, 0.4);
                            sl.playSound(null, w.x, w.y, w.z, SoundEvents.GENERIC_SPLASH, SoundSource.HOSTILE, 3f, 0.4f);
                        }
                    }
                    case DIVE -> {
                        // The head first sinks straight to -10 while still on its starting side;
                        // once below -9.5, or when the sign of x no longer matches, it crosses
                        // under the hull to the opposite station at diveZ, flips side and rises
                        // again.
                        if (loc.y > -9.5 && Math.signum(loc.x) == side) { // descend d'abord de ce côté
                            moveTo(new Vec3(loc.x, -10, loc.z), 0.2);
                        } else if (moveTo(new Vec3(-off, -10, diveZ), 0.3)) {
                            side = -side;
                            sub = UP;
                            subTicks = 0;
                        }
                    }
                }
            }
            case LEAVING -> moveTo(new Vec3(loc.x, -18, loc.z), 0.25); // replonge verticalement
            default -> { }
        }
    }

    /** Joueur au hasard à portée du navire et de la tête. */
    private Player target(ShipEntity s) {
        // Picks uniformly among non-spectator, non-creative players within 24 blocks of the ship
        // and 30 of the head; null when there are none.
        List<Player> l = new ArrayList<>();
        for (Player p : level().players()) {
            if (!p.isSpectator() && !p.isCreative() && p.distanceToSqr(s) < 24 * 24 && p.distanceToSqr(this) < 30 * 30) l.add(p);
        }
        return l.isEmpty() ? null : l.get(random.nextInt(l.size()));
    }

    /** Nuage d'encre autour de la coque. */
    private void ink(ServerLevel sl, ShipEntity s, int n) {
        // Places particles on an ellipse around the hull, centred on its middle at local y 0.6,
        // with x radius r from half-width + 2 to + 8 and z radius r plus half the hull length.
        for (int i = 0; i < n; i++) {
            double a = random.nextDouble() * Math.PI * 2;
            double r = ex[0] + 2 + random.nextDouble() * 6;
            Vec3 p = s.toWorld(Math.cos(a) * r, 0.6, (ex[1] + ex[2]) / 2.0 + Math.sin(a) * (r + (ex[2] - ex[1]) / 2.0));
            sl.sendParticles(ParticleTypes.SQUID_INK, p.x, p.y, p.z, 1, 0.3, 0.1, 0.3, 0.01);
        }
    }

    /** Repart vers les abysses (avec un dernier mot pour le navire). */
    private void leave(ShipEntity s, String msg) {
        // An empty message skips the announcement; live arms are told to sink rather than being
        // discarded, and the head discards itself 60 ticks later in the LEAVING case.
        if (s != null && !msg.isEmpty()) say(s, msg);
        for (KrakenTentacleEntity t : liveArms()) t.sink();
        setPhase(LEAVING);
    }

    private void leaveNow() {
        // Discards every recorded arm that still resolves, alive or not, and then the head, with
        // no sinking delay; tick() uses this when the ship cannot be found.
        if (level() instanceof ServerLevel sl) {
            for (UUID u : arms) if (sl.getEntity(u) instanceof KrakenTentacleEntity t) t.discard();
        }
        bar.removeAllPlayers();
        discard();
    }

    @Override
    public boolean hurt(DamageSource src, float amount) {
        // All damage is refused unless the head is surfaced in HEAD, drowning is ignored, and hits
        // whose direct entity is a CannonballEntity count 1.5 times, so 10 becomes 15.
        if (!exposed()) return false; // immunité totale sous l'eau
        if (src.is(DamageTypeTags.IS_DROWNING)) return false;
        if (src.getDirectEntity() instanceof CannonballEntity) amount *= 1.5f; // boulets de canon : dégâts majorés
        boolean ok = super.hurt(src, amount);
        if (ok) {
            refreshBar();
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.SQUID_INK, getX(), getY() + 3, getZ(), 10, 1, 1, 1, 0.03);
            }
        }
        return ok;
    }

    @Override
    public void die(DamageSource src) {
        // After super.die, the server makes the arms sink, drops pending blobs without splatting
        // and clears the bar; loot and 400 experience appear six blocks up at the hull centre only
        // if the ship still resolves.
        super.die(src);
        if (!(level() instanceof ServerLevel sl)) return;
        ShipEntity s = ship();
        for (KrakenTentacleEntity t : liveArms()) t.sink();
        blobs.clear();
        bar.removeAllPlayers();
        sl.playSound(null, getX(), getY(), getZ(), SoundEvents.ELDER_GUARDIAN_DEATH,
                SoundSource.HOSTILE, 4f, 0.5f);
        if (s != null) {
            say(s, "§6Le kraken est vaincu ! Son trésor remonte sur le pont.");
            // butin du kraken, lâché sur le pont
            Vec3 deck = s.toWorld(0, 6, (extent(s)[1] + extent(s)[2]) / 2.0);
            // Each stack from Butin.roll becomes an item entity with a small random horizontal
            // spread and an upward speed of 0.3.
            List<ItemStack> loot = new ArrayList<>(Butin.roll(sl, Butin.KRAKEN, deck, null));
            for (ItemStack it : loot) {
                ItemEntity ie = new ItemEntity(sl, deck.x, deck.y, deck.z, it);
                ie.setDeltaMovement(random.nextGaussian() * 0.1, 0.3, random.nextGaussian() * 0.1);
                sl.addFreshEntity(ie);
            }
            ExperienceOrb.award(sl, deck, 400);
        }
    }

    @Override
    protected void tickDeath() { // il replonge lentement
        // Sinks 0.12 per tick and is removed after 50 ticks, about six blocks down; remove() then
        // clears the bar once more.
        setPos(getX(), getY() - 0.12, getZ());
        if (++deathTime >= 50 && !level().isClientSide) remove(Entity.RemovalReason.KILLED);
    }

    /* ---------- animations ---------- */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar c) {
        // move always loops idle; action plays only the roar or bite clips fired through
        // triggerAnim and stops when neither is playing.
        RawAnimation idle = RawAnimation.begin().thenLoop("animation.kraken_head.idle");
        c.add(new AnimationController<>(this, "move", 6, st -> st.setAndContinue(idle)));
        c.add(new AnimationController<>(this, "action", 3,
                st -> st.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP)
                .triggerableAnim("roar", RawAnimation.begin().thenPlay("animation.kraken_head.roar"))
                .triggerableAnim("bite", RawAnimation.begin().thenPlay("animation.kraken_head.bite")));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
