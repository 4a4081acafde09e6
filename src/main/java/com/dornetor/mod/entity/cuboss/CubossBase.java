/*
 * Shared server-side machinery for the mod's boss monsters, with each subclass supplying its
 * model, name, scale, sounds, looping animations and per-tick attack logic through the abstract
 * methods. Every server tick, customServerAiStep refreshes the boss bar, discards a boss left
 * alone outside a dungeon, advances the action counter t, re-selects a target and then hands
 * control to bossTick. Animation state travels to clients as a synced name plus a sequence number,
 * and the GeckoLib controller restarts playback whenever that number changes. Damage, knockback
 * and pushing are locked down, and death runs a scripted 85-tick sequence before removal.
 */
package com.dornetor.mod.entity.cuboss;

import com.dornetor.mod.server.Later;
import com.dornetor.mod.server.survie.SurvieCubees;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Monster;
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

// Base commune des boss : animations GeckoLib, barre de vie, choix de cible,
// protections (pas de recul, invincible pendant l'intro) et utilitaires d'attaque.
public abstract class CubossBase extends Monster implements GeoEntity {

    // Animation courante ("spawn", "idle", "death"...), lue par le contrôleur GeckoLib
    private static final EntityDataAccessor<String> DATA_ANIM =
            SynchedEntityData.defineId(CubossBase.class, EntityDataSerializers.STRING);
    // Incrémenté à chaque changement d'anim pour forcer le re-déclenchement même si le nom est le même.
    private static final EntityDataAccessor<Integer> DATA_SEQ =
            SynchedEntityData.defineId(CubossBase.class, EntityDataSerializers.INT);

    /**
     * One cache per entity instance, returned to GeckoLib by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Created in the constructor and emptied in die, tickDeath and remove, so no player is left
     * holding a bar for a dead or removed boss.
     */
    protected final ServerBossEvent bossBar;

    // t : ticks depuis le début de l'action en cours ; nextAttackAt : géré par bossTick().
    protected int t, nextAttackAt;
    /**
     * Absolute tickCount value; hurt compares tickCount against it, so setting it to tickCount +
     * 40 gives 40 ticks of immunity.
     */
    protected int invincibleUntil;   // invincible jusqu'à ce tick (intro)
    /**
     * Absolute tickCount value checked by pushAway before it shoves anything.
     */
    protected int unblockUntil;      // pas de poussée avant ce tick
    /**
     * Set by hurt to tickCount + 4 and read by updateBossBar.
     */
    protected int flashUntil;        // flash blanc de la barre après chaque coup reçu
    /**
     * Reset to 0 whenever a valid player is within the inflated box, and otherwise incremented
     * once per AI tick.
     */
    protected int aloneTicks;        // ticks sans joueur proche
    /**
     * Starts true, and hurt rejects all non-bypassing damage while it stays true; here it is
     * cleared only for no-AI bosses on load.
     */
    protected boolean spawning = true; // intro en cours
    /**
     * Reassigned by customServerAiStep whenever it becomes null, dead, farther than 30 blocks or a
     * creative/spectator player.
     */
    protected LivingEntity target;

    /**
     * Starts at a value the synced counter (defined as 0) never has, so the controller's first
     * evaluation always forces a reset.
     */
    private int lastSeq = Integer.MIN_VALUE;

    /**
     * bossName() runs here, before the subclass's own field initialisers, so its result must not
     * depend on subclass fields.
     */
    protected CubossBase(EntityType<? extends Monster> type, Level level) {
        super(type, level);
        // Jamais sujet au despawn naturel (on le supprime nous-mêmes s'il reste seul trop longtemps).
        this.setPersistenceRequired();
        // Experience dropped on a player kill, above the ordinary monster default.
        this.xpReward = 50;
        this.bossBar = new ServerBossEvent(Component.literal(bossName()),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.PROGRESS);
    }

    public static AttributeSupplier.Builder baseAttributes() {
        // Attributs communs aux boss. Les sous-classes partent de ce builder pour y ajouter leurs spécificités.
        return Monster.createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, 200.0)
                .add(Attributes.ATTACK_DAMAGE, 5.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)      // pas de déplacement via l'IA vanilla
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0) // immunisé au recul
                .add(Attributes.FOLLOW_RANGE, 100.0);
    }

    // --- contrat spécifique à chaque boss ---
    public abstract String modelId();          // identifiant du modèle (clés d'animation)
    /**
     * Used for the bar title (fixed at construction) and for the victory message in die.
     */
    public abstract String bossName();         // barre de vie + messages
    /**
     * Multiplies the pushAway radius and the death explosion spread.
     */
    public abstract float modelScale();        // échelle du modèle (poussée, particules)
    protected abstract String soundPrefix();   // préfixe des clés de sons
    /**
     * Names in this set loop in the controller; all others play once and hold their last frame.
     */
    protected abstract Set<String> restAnims();// anims en boucle qui ne "finissent" pas
    protected abstract void bossTick(ServerLevel lvl); // IA propre au boss
    protected abstract void onBossDeath(ServerLevel lvl);

    // --- synced data / animation ---

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // Every boss begins on "spawn", which is also what clients show before any play call
        // arrives.
        b.define(DATA_ANIM, "spawn");
        b.define(DATA_SEQ, 0);
    }

    /**
     * Reads the synced value, so it gives the same answer on client and server.
     */
    public String anim() {
        return entityData.get(DATA_ANIM);
    }

    public boolean restAnim() {
        return restAnims().contains(anim());
    }

    // Joue une animation (play = enchaîne, setAct = repart à t=0). DATA_SEQ s'incrémente pour
    // forcer l'animation à redémarrer même si le nom ne change pas.
    protected void play(String anim) {
        // The name is set before the counter is bumped, so when the controller sees the new
        // sequence the new name is already in place.
        entityData.set(DATA_ANIM, anim);
        entityData.set(DATA_SEQ, entityData.get(DATA_SEQ) + 1);
    }

    // Une nouvelle action commence : compteur remis à 0.
    protected void setAct(String anim) {
        t = 0;
        play(anim);
    }

    /**
     * Stores the cooldown in nextAttackAt and returns to idle with t reset, leaving bossTick to
     * read both.
     */
    protected void endAttack(int cooldown) {
        t = 0;
        nextAttackAt = cooldown;
        play("idle");
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The third argument is the transition length in ticks used when blending between
        // animations.
        controllers.add(new AnimationController<>(this, "main", 3, state -> {
            int seq = entityData.get(DATA_SEQ);
            // A changed sequence number means play was called again, so even a repeat of the same
            // name (say two "slam" calls in a row) restarts from frame zero.
            if (seq != lastSeq) {
                lastSeq = seq;
                state.getController().forceAnimationReset();
            }
            // A no-AI boss is displayed idling whatever the synced name says.
            String a = isNoAi() ? "idle" : anim(); // sans IA : idle en boucle
            // Builds the key from model id and animation, e.g. model "cube" with "idle" gives
            // "animation.cube.idle".
            String name = "animation." + modelId() + "." + a;
            RawAnimation raw = (isNoAi() || restAnims().contains(a))
                    ? RawAnimation.begin().thenLoop(name)
                    : RawAnimation.begin().thenPlayAndHold(name);
            return state.setAndContinue(raw);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    /**
     * Left empty so no vanilla goals are registered; all behaviour comes from customServerAiStep
     * and bossTick.
     */
    protected void registerGoals() {
        // Pas de goals vanilla : toute l'IA passe par customServerAiStep.
    }

    // --- boucle serveur ---

    @Override
    protected void customServerAiStep() {
        // Dead or no-AI bosses skip the whole loop, including bar updates and target selection.
        if (isNoAi() || isDeadOrDying()) return;
        ServerLevel lvl = (ServerLevel) level();
        updateBossBar(lvl);

        // Boss hors donjon sans joueur à proximité → on nettoie au bout de 30 s.
        boolean someone = !lvl.getEntitiesOfClass(Player.class, getBoundingBox().inflate(40),
                p -> p.isAlive() && valid(p)).isEmpty();
        // The check uses a 40-block inflated box, wider than the 30-block targeting range.
        aloneTicks = someone ? 0 : aloneTicks + 1;
        // Triggers on the 601st consecutive lonely tick, about 30 seconds at 20 ticks per second;
        // any tag beginning "donjon_boss_" exempts the boss. discard goes through the remove
        // override, which clears the bar.
        if (aloneTicks > 600 && getTags().stream().noneMatch(t -> t.startsWith("donjon_boss_"))) {
            discard();
            return;
        }

        // Incremented before bossTick, so the first tick after setAct sees t == 1.
        t++;
        // Cible perdue, morte, trop loin ou invalide : on en choisit une autre.
        if (target == null || !target.isAlive() || target.distanceToSqr(this) > 900 || !valid(target)) {
            // 900 is 30 squared, matching playersInRange; when nobody is in range the target
            // becomes null and bossTick must cope with that.
            target = pickTarget(false);
        }

        bossTick(lvl);
    }

    // --- helpers ---

    protected static SoundEvent soundEvent(String name) {
        // Every key is resolved in the "foxdeathmod" namespace.
        return SoundEvent.createVariableRangeEvent(ResourceLocation.fromNamespaceAndPath("foxdeathmod", name));
    }

    /**
     * The key is soundPrefix() + "." + name, so prefix "boss" with "roar" looks up
     * "foxdeathmod:boss.roar"; the null player argument lets every nearby client hear it.
     */
    protected void sound(String name, float volume) {
        level().playSound(null, getX(), getY(), getZ(), soundEvent(soundPrefix() + "." + name),
                SoundSource.HOSTILE, volume, 1f);
    }

    protected float damage() {
        return (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
    }

    /**
     * Non-players always pass; players fail only in creative or spectator mode.
     */
    protected static boolean valid(LivingEntity e) {
        return !(e instanceof Player p) || (!p.isCreative() && !p.isSpectator());
    }

    // Tous les joueurs valides encore dans la portée de réaction, du plus proche au plus loin.
    protected List<Player> playersInRange() {
        // The box pre-filters cheaply, then the squared-distance test trims its corners to a
        // 30-block sphere around the boss.
        List<Player> ps = new ArrayList<>(level().getEntitiesOfClass(Player.class, getBoundingBox().inflate(30),
                p -> p.isAlive() && valid(p) && p.distanceToSqr(this) <= 900));
        ps.sort((a, b) -> Double.compare(a.distanceToSqr(this), b.distanceToSqr(this)));
        return ps;
    }

    protected LivingEntity pickTarget(boolean random) {
        List<Player> ps = playersInRange();
        // Returns null when nobody qualifies.
        if (ps.isEmpty()) return null;
        // random picks uniformly among players in range; otherwise the nearest player, index 0
        // after sorting.
        return random ? ps.get(this.random.nextInt(ps.size())) : ps.get(0);
    }

    protected List<LivingEntity> around(double r) {
        // Adds half the hitbox width, so with width 4 and r = 3 the test radius from the centre is
        // 5.
        return around(position(), r + getBbWidth() / 2); // portée mesurée depuis le bord du boss
    }

    protected List<LivingEntity> around(Vec3 at, double r) {
        // The box reaches 6 blocks up and down, but the final test is horizontal only, so it
        // selects a vertical cylinder of radius r; other bosses, allies and creative/spectator
        // players are excluded.
        return level().getEntitiesOfClass(LivingEntity.class,
                new AABB(at, at).inflate(r, 6, r),
                e -> e != this && e.isAlive() && !(e instanceof CubossBase) && !(e instanceof CubossAlly)
                        && valid(e)
                        && e.position().subtract(at).multiply(1, 0, 1).lengthSqr() <= r * r);
    }

    // Invulnérabilité d'impact remise à zéro pour que chaque coup compte.
    protected void hit(LivingEntity e, float dmg) {
        hit(e, dmg, 1.0, 0.6);
    }

    protected void hit(LivingEntity e, float dmg, double horizontal, double up) {
        // Clearing the invulnerability window lets several hits in consecutive ticks all deal
        // damage.
        e.invulnerableTime = 0;
        e.hurt(damageSources().mobAttack(this), dmg);
        // The push runs after hurt, so its velocity overwrites any movement applied during hurt.
        push(e, horizontal, up);
    }

    // Recul horizontal depuis le boss (vers l'avant si la cible est superposée au boss).
    protected void push(LivingEntity e, double horizontal, double up) {
        Vec3 d = e.position().subtract(position()).multiply(1, 0, 1);
        // A horizontal offset under 0.01 blocks cannot be normalised reliably, so the boss's
        // facing direction is used instead.
        d = d.lengthSqr() < 0.0001 ? forward() : d.normalize();
        e.setDeltaMovement(d.x * horizontal, up, d.z * horizontal);
        // Marks the entity so the new velocity is sent to its client.
        e.hurtMarked = true;
    }

    // Gamme montante au didgeridoo qui annonce une attaque, une note tous les 2 ticks.
    protected void warningNotes(ServerLevel lvl, Vec3 at) {
        float[] pitch = {1f, 1.059f, 1.122f, 1.189f, 1.26f, 1.335f, 1.414f, 1.587f, 1.782f, 1.888f, 2f};
        for (int i = 0; i < pitch.length; i++) {
            float p = pitch[i];
            // Note i is scheduled through Later.run with delay i * 2, so the eleven notes span 0
            // to 20.
            Later.run(i * 2, () -> lvl.playSound(null, at.x, at.y, at.z,
                    SoundEvents.NOTE_BLOCK_DIDGERIDOO.value(), SoundSource.HOSTILE, 1.5f, p));
        }
    }

    /**
     * Yaw 0 gives (0, 0, 1) and yaw 90 gives (-1, 0, 0), matching Minecraft's facing convention.
     */
    protected Vec3 forward() {
        float r = getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.sin(r), 0, Mth.cos(r));
    }

    /**
     * Perpendicular to forward(); at yaw 0 it returns (-1, 0, 0).
     */
    protected Vec3 right() {
        float r = getYRot() * Mth.DEG_TO_RAD;
        return new Vec3(-Mth.cos(r), 0, -Mth.sin(r));
    }

    protected float yawTo(LivingEntity e) {
        // Inverse of forward(): a target due +Z gives 0 and one due +X gives -90, so forward() of
        // the result points at the target.
        return (float) Math.toDegrees(Math.atan2(-(e.getX() - getX()), e.getZ() - getZ()));
    }

    // Rotation instantanée vers la cible.
    protected void faceNow(LivingEntity e) {
        setYRot(yawTo(e));
        yBodyRot = yHeadRot = getYRot();
    }

    // Pivote vers la cible d'au plus maxStep degrés par appel.
    protected void turnTowards(LivingEntity e, float maxStep) {
        float want = yawTo(e);
        // wrapDegrees takes the short way round: at yaw 170 wanting -170 the difference is 20,
        // clamped to a step of 10, giving 180 instead of a 340-degree swing.
        float yaw = getYRot() + Mth.clamp(Mth.wrapDegrees(want - getYRot()), -maxStep, maxStep);
        setYRot(yaw);
        yHeadRot = yaw;
        yBodyRot = yaw;
    }

    // Vrai si la cible est dans le cône devant (demi-angle en degrés).
    protected boolean facing(LivingEntity e, float degrees) {
        // degrees is a half-angle, so 45 accepts targets up to 45 degrees either side of straight
        // ahead.
        return Math.abs(Mth.wrapDegrees(yawTo(e) - getYRot())) <= degrees;
    }

    protected static double distToSegment(Vec3 p, Vec3 a, Vec3 b) {
        Vec3 ab = b.subtract(a);
        Vec3 ap = p.subtract(a);
        // Projects p onto a→b and clamps to the segment; with a = (0,0,0), b = (10,0,0), p =
        // (5,0,3) the result is t = 0.5 and distance 3, while p = (-4,0,3) clamps to a and gives
        // 5.
        double t = Mth.clamp(ap.dot(ab) / ab.lengthSqr(), 0, 1);
        Vec3 c = a.add(ab.scale(t));
        // Only x and z are compared, so height differences never count.
        return Math.hypot(p.x - c.x, p.z - c.z);
    }

    // Repousse doucement les entités entrées dans le corps du boss, tous les 10 ticks,
    // sauf avant unblockUntil.
    protected void pushAway() {
        if (t % 10 != 0 || tickCount < unblockUntil) return;
        // around adds half the width back, so the effective radius from the centre is exactly 2.25
        // × modelScale, e.g. 4.5 blocks at scale 2.
        for (LivingEntity e : around(2.25 * modelScale() - getBbWidth() / 2))
            push(e, 0.4, 0.1);
    }

    private void updateBossBar(ServerLevel lvl) {
        // A fraction in [0, 1]; 150 of 200 health shows 0.75.
        bossBar.setProgress(getHealth() / getMaxHealth());
        // Flash blanc pendant ~0.2 s après chaque coup encaissé, puis retour au rouge.
        bossBar.setColor(tickCount < flashUntil ? BossEvent.BossBarColor.WHITE : BossEvent.BossBarColor.RED);
        // Colour and progress update every tick, but the viewer list is rebuilt only every 10
        // ticks.
        if (tickCount % 10 != 0) return;
        // The set is copied so players can be removed while it is iterated.
        for (ServerPlayer p : new ArrayList<>(bossBar.getPlayers())) {
            // A different object for the same UUID means the player reconnected, so the stale
            // entry is dropped; players in another level or beyond 40 blocks are dropped too.
            ServerPlayer cur = lvl.getServer().getPlayerList().getPlayer(p.getUUID());
            if (cur != p || cur.level() != lvl || cur.distanceToSqr(this) > 1600)
                bossBar.removePlayer(p);
        }
        // Adds any player in this level within 40 blocks (1600 squared) who is not yet a viewer.
        for (ServerPlayer p : lvl.players()) {
            if (p.distanceToSqr(this) <= 1600 && !bossBar.getPlayers().contains(p))
                bossBar.addPlayer(p);
        }
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Damage tagged as bypassing invulnerability is checked first, so it lands even during the
        // intro or on a no-AI boss.
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY))
            return super.hurt(source, amount); // vide / commandes : seule échappatoire
        if (isNoAi() || spawning || tickCount < invincibleUntil)
            return false;
        // Boss et alliés ne se blessent pas entre eux.
        if (source.getEntity() instanceof CubossAlly || source.getEntity() instanceof CubossBase) return false;
        boolean r = super.hurt(source, amount);
        // Flashes only when the hit was accepted.
        if (r) flashUntil = tickCount + 4; // 4 ticks (0.2 s)
        return r;
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // Aucun recul.
    }

    @Override
    public boolean isPushable() {
        // Jamais déplacé par les collisions.
        return false;
    }

    // --- mort ---

    @Override
    public void die(DamageSource source) {
        // Vanilla death handling runs first; the death animation, sound and message follow.
        super.die(source);
        bossBar.removeAllPlayers();
        if (level() instanceof ServerLevel lvl) {
            play("death");
            lvl.playSound(null, getX(), getY(), getZ(), SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                    SoundSource.MASTER, 2.0f, 0.9f);
            // The message reaches every player in a 50-block box, including creative and spectator
            // players.
            for (Player p : lvl.getEntitiesOfClass(Player.class, getBoundingBox().inflate(50))) {
                p.sendSystemMessage(Component.literal("Tu as vaincu le " + bossName() + " !")
                        .withStyle(s -> s.withColor(0x8CD05A)));
            }
            // The subclass hook runs before the reward call to SurvieCubees.cubossReward.
            onBossDeath(lvl);
            // Récompense de victoire.
            SurvieCubees.cubossReward(lvl, position());
        }
    }

    /**
     * Replaces the inherited death timer, so the corpse stays for 85 ticks instead of the vanilla
     * duration.
     */
    protected void tickDeath() {
        deathTime++;
        if (level() instanceof ServerLevel lvl && deathTime % 4 == 0) {
            float s = modelScale();
            // Two explosion particles every fourth tick, with spread proportional to modelScale.
            lvl.sendParticles(ParticleTypes.EXPLOSION, getX(), getY() + 3, getZ(), 2,
                    s * 2, s * 3, s * 2, 0);
        }
        // Removal happens only on the server; clients wait for the entity to be removed through
        // the normal sync.
        if (deathTime >= 85 && !level().isClientSide) {
            dropLoot();
            bossBar.removeAllPlayers();
            remove(Entity.RemovalReason.KILLED);
        }
    }

    protected void dropLoot() {
        // Rien par défaut ; les sous-classes peuvent surcharger.
    }

    @Override
    public void remove(Entity.RemovalReason reason) {
        // Clearing here covers every removal path, including discard by the alone check.
        bossBar.removeAllPlayers();
        super.remove(reason);
    }

    @Override
    public boolean removeWhenFarAway(double d) {
        // Together with setPersistenceRequired, the boss never despawns by distance; only the
        // alone check removes it.
        return false;
    }

    // Boss sans IA rechargé : pas d'intro, directement en idle.
    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        // super loads the NoAI flag first, so isNoAi() reflects the saved state when tested.
        super.readAdditionalSaveData(tag);
        if (isNoAi()) {
            // Clearing spawning is what makes a reloaded no-AI boss damageable, since no intro
            // will ever finish.
            spawning = false;
            play("idle");
        }
    }

    // --- sons : silencieux par défaut ---

    @Override
    protected SoundEvent getAmbientSound() {
        // Returning null disables these vanilla sounds; subclasses play their own through sound().
        return null;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return null;
    }
}
