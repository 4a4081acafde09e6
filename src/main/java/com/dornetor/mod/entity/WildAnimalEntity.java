/*
 * Runs the server-side behaviour, combat, flight, theft, skinning loot and animations of every
 * wild species, all chosen from the WildKind resolved from the entity's registry name.
 * registerGoals wires vanilla goals by behaviour, while tick layers hand-written logic on top:
 * giving up on targets, the hit that lands some ticks after startAttack, and tickFlight for
 * flyers. Most timers (pendingHit, angryTicks, flightTicks, stealCooldown, fleeTicks) are plain
 * fields that only the server ticks down. Only the flying flag is synced to clients, and the
 * animation controllers read it. Triggered animations reach clients as packets sent by trigger.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.AvoidEntityGoal;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LeapAtTargetGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/**
 * Un animal sauvage : dépeçage et animations de GameAnimalEntity, avec le
 * comportement propre à chaque espèce : paisible qui fuit, chasseur, vol, voleur...
 */
public class WildAnimalEntity extends GameAnimalEntity {

    /**
     * Delay between startAttack and the hit. Because tick fires on the decrement from 0 to -1, the
     * value 7 lands the blow on the eighth decrement.
     */
    private static final int ATTACK_HIT_TICK = 7;
    /** Ticks de poursuite avant d'abandonner la cible. */
    private static final int GIVE_UP_TICKS = 300;
    /** Vrai tant que l'oiseau vole (synchronisé au client). */
    private static final EntityDataAccessor<Boolean> DATA_FLYING =
            SynchedEntityData.defineId(WildAnimalEntity.class, EntityDataSerializers.BOOLEAN);

    /**
     * Cached species. It has no initializer, so a value resolved while the superclass constructor
     * runs registerGoals is not wiped when this class's fields are initialised.
     */
    private WildKind kind;

    /**
     * -1 means no hit is pending; a value of 0 or more counts down to the delayed hit.
     */
    private int pendingHit = -1;
    /**
     * Ticks spent with a target. It is reset by every hit taken and compared with GIVE_UP_TICKS.
     */
    private int angryTicks;
    private int flightTicks;     // ticks restants de vol
    private int stealCooldown;   // avant qu'un singe puisse revoler
    private int fleeTicks;       // ticks restants de cavale d'un voleur
    /**
     * Makes the call animation play once per target rather than on every tick.
     */
    private boolean calledOnTarget;
    /**
     * Unit horizontal heading of the current flight, set in takeOff and ZERO before the first
     * flight.
     */
    private net.minecraft.world.phys.Vec3 flightDir = net.minecraft.world.phys.Vec3.ZERO;
    /**
     * One item taken from a player. It is returned through dressLoot and kept across saves.
     */
    private ItemStack stolen = ItemStack.EMPTY;

    public WildAnimalEntity(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }


    /**
     * Looks up the species by the registry path of the entity type. A null result is retried on
     * every call, and callers treat it as an unknown species with no AI and default values.
     */
    public WildKind kind() {
        if (kind == null) {
            kind = WildKind.byId(BuiltInRegistries.ENTITY_TYPE.getKey(getType()).getPath());
        }
        return kind;
    }

    public static AttributeSupplier.Builder attributes(WildKind kind) {
        // Follow range is fixed at 24, the same as the give-up distance in tick. Step height is
        // 1.0 for kinds taller than 1.2 and 0.6 for the rest.
        AttributeSupplier.Builder a = Animal.createMobAttributes()
                .add(Attributes.MAX_HEALTH, kind.health)
                .add(Attributes.MOVEMENT_SPEED, kind.speed)
                .add(Attributes.FOLLOW_RANGE, 24.0)
                // les grandes bêtes franchissent un bloc entier
                .add(Attributes.STEP_HEIGHT, kind.height > 1.2f ? 1.0 : 0.6);
        // Kinds with zero damage get no attack attributes at all, so they must not be given a
        // melee behaviour.
        if (kind.damage > 0) {
            a.add(Attributes.ATTACK_DAMAGE, kind.damage)
                    .add(Attributes.ATTACK_KNOCKBACK, kind.big ? 1.2 : 0.4);
        }
        if (kind.big) {
            // Big kinds resist 60% of knockback; the mammoth ignores it entirely.
            a.add(Attributes.KNOCKBACK_RESISTANCE, kind == WildKind.MAMMOTH ? 1.0 : 0.6);
        }
        return a;
    }


    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Starts grounded. Only tickFlight on the server changes it, and clients receive the
        // value.
        builder.define(DATA_FLYING, false);
    }

    /** Vrai tant qu'un oiseau est en vol (animation fly). */
    public boolean isFlying() {
        return entityData.get(DATA_FLYING);
    }

    // ── IA
    private boolean scaredBy(Player player) {
        // Crouching, creative and spectator players never count as threats, for fleeing, aggro,
        // theft or take-off alike.
        return !player.isCrouching() && !player.isCreative() && !player.isSpectator();
    }

    @Override
    protected void registerGoals() {
        // registerGoals is called while the Mob constructor runs, so this is usually where kind is
        // first resolved.
        WildKind kind = kind();
        if (kind == null) {
            return; // espèce inconnue : pas d'IA
        }
        // Lower priority numbers win. Swimming comes first, and each behaviour fills slots 1 to 3
        // below the stroll and look goals.
        goalSelector.addGoal(0, new FloatGoal(this));
        switch (kind.behavior) {
            case GRAZER -> {
                goalSelector.addGoal(1, new PanicGoal(this, 2.0));
                // Grazers walk at 1.4 and sprint at 2.0 away from any player within the species'
                // flee distance who counts as a threat.
                goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, (float) kind.fleeDistance(),
                        1.4, 2.0, e -> e instanceof Player p && scaredBy(p)));
            }
            case CHARGER, HUNTER -> {
                if (kind.leaps()) {
                    goalSelector.addGoal(2, new LeapAtTargetGoal(this, 0.4f));
                }
                // The hunter chases at 1.5 and the charger at 1.6. The true flag keeps the chase
                // going even when the target is out of sight.
                goalSelector.addGoal(3, new net.minecraft.world.entity.ai.goal.MeleeAttackGoal(
                        this, kind.behavior == WildKind.Behavior.HUNTER ? 1.5 : 1.6, true) {
                    @Override
                    protected void checkAndPerformAttack(LivingEntity target) {
                        // on ne frappe que si la proie est littéralement à portée
                        if (isTimeToAttack() && mob.isWithinMeleeAttackRange(target)
                                && mob.getSensing().hasLineOfSight(target)) {
                            // No damage is dealt here. startAttack only plays the animation and
                            // sound and arms pendingHit, and tick lands the hit later if the
                            // target is still close.
                            resetAttackCooldown();
                            startAttack();
                        }
                    }
                });
                // Being hit makes the mob retaliate and alerts mobs of the same type nearby.
                targetSelector.addGoal(1, new HurtByTargetGoal(this).setAlertOthers());
                // portée d'aggro selon le jour ou la nuit
                targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class,
                        10, true, false, p -> {
                    // The range is read at check time, so it follows day and night changes. A
                    // range of 0 disables aggro, and for example a range of 8 accepts players
                    // under 64 squared blocks away.
                    double range = kind().aggroRange(level().isNight());
                    return range > 0 && p.distanceToSqr(this) < range * range && scaredBy((Player) p);
                }));
            }
            case THIEF -> {
                // Thieves flee at 1.5 to 1.9 from any player within 16 blocks only while fleeTicks
                // is positive, that is, after a theft or a hit.
                goalSelector.addGoal(1, new PanicGoal(this, 1.8));
                // cavale : fuit le joueur tant que fleeTicks > 0
                goalSelector.addGoal(2, new AvoidEntityGoal<>(this, Player.class, 16.0F, 1.5, 1.9,
                        p -> fleeTicks > 0));
                // Sneaking sits below panic and fleeing, so a frightened or fleeing thief never
                // approaches.
                goalSelector.addGoal(3, new SneakToPlayerGoal());
            }
            default -> {
            } // FLYER : vol géré dans tickFlight
        }
        // Le vol est géré à la main dans tickFlight.
        goalSelector.addGoal(6, new net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal(this, 0.9) {
            @Override
            public boolean canUse() {
                // While flightTicks is positive, tickFlight sets the velocity directly, and a
                // stroll path would fight it.
                return flightTicks <= 0 && super.canUse(); // jamais déambuler en plein vol
            }
        });
        goalSelector.addGoal(7, new net.minecraft.world.entity.ai.goal.LookAtPlayerGoal(this, Player.class, 8.0F));
        goalSelector.addGoal(8, new net.minecraft.world.entity.ai.goal.RandomLookAroundGoal(this));
    }

    /** s'approche d'un joueur pour lui voler un objet */
    private class SneakToPlayerGoal extends net.minecraft.world.entity.ai.goal.Goal {
        private Player target;

        SneakToPlayerGoal() {
            // Takes movement and looking, so lower-priority goals using those flags cannot run at
            // the same time.
            setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean canUse() {
            if (!stolen.isEmpty() || stealCooldown > 0 || fleeTicks > 0) {
                return false; // tient déjà un objet, vient de faucher, ou cavale déjà
            }
            // The nearest player within 10 blocks is picked, even one who does not scare the
            // animal. Such a player makes canUse return false.
            target = level().getNearestPlayer(WildAnimalEntity.this, 10.0);
            return target != null && scaredBy(target);
        }

        @Override
        public boolean canContinueToUse() {
            // The chase ends once the item is held, a theft was attempted, or the player is more
            // than 14 blocks away (196 = 14 squared). A starting range of 10 leaves a margin
            // before giving up.
            return target != null && target.isAlive() && stolen.isEmpty() && stealCooldown <= 0
                    && distanceToSqr(target) < 196;
        }

        @Override
        public void tick() {
            getLookControl().setLookAt(target, 30.0F, 30.0F);
            getNavigation().moveTo(target, 1.3);
            // 3.24 is 1.8 squared.
            if (distanceToSqr(target) < 3.24) { // moins de 1.8 bloc : opportunité
                steal(target);
            }
        }
    }

    private void steal(Player player) {
        // piocher dans la réserve principale (slots 9..35), JAMAIS la hotbar ni l'armure
        List<Integer> candidates = new ArrayList<>();
        // Indices 9 to 35 of items are the main inventory above the hotbar (0 to 8). Armour and
        // offhand are held outside this list.
        for (int i = 9; i < 36; i++) {
            if (!player.getInventory().items.get(i).isEmpty()) {
                candidates.add(i);
            }
        }
        // Set before the empty check, so even an attempt on a player with nothing to take waits
        // 400 ticks.
        stealCooldown = 400; // 20s avant un nouveau coup, réussi ou non
        if (candidates.isEmpty()) {
            return;
        }
        // Only one item is taken from a random non-empty slot. split(1) shrinks the player's own
        // stack by one and returns that item.
        int slot = candidates.get(random.nextInt(candidates.size()));
        ItemStack picked = player.getInventory().items.get(slot);
        stolen = picked.split(1);
        // Opens the flee window that enables the avoid goal in registerGoals and blocks any new
        // sneak.
        fleeTicks = 600; // 30s de cavale réelle
        trigger("attack");
        playSound(SoundEvents.FOX_EAT, 1.0f, 1.6f); // couinement du voleur
        // The message goes to the action bar, the overlay flag being true, and only for server
        // players.
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) { // prévient le joueur
            sp.displayClientMessage(Component.literal("Un singe t'a volé : ")
                    .withStyle(ChatFormatting.YELLOW)
                    .append(stolen.getHoverName().copy().withStyle(ChatFormatting.GOLD))
                    .append(Component.literal(" ! Attrape-le.").withStyle(ChatFormatting.YELLOW)), true);
        }
    }

    // ── combat & comportements
    private void trigger(String controller) {
        // déclenche l'animation chez tous les joueurs qui suivent l'entité
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersTrackingEntity(
                this, new TriggerAnimPacket(getId(), "action", controller));
    }

    /**
     * Lynx and jaguar hiss at a low pitch. Other kinds use their ambient sound, if they have one,
     * louder and at their voice pitch.
     */
    private void startAttack() {
        trigger("attack");
        if (kind() == WildKind.LYNX || kind() == WildKind.JAGUAR) {
            playSound(SoundEvents.CAT_HISS, 1.0f, 0.7f); // le chat sauvage crache
        } else if (getAmbientSound() != null) {
            playSound(getAmbientSound(), 1.2f, getVoicePitch());
        }
        // Only arms the delayed hit. Starting a new attack before it lands restarts the countdown.
        pendingHit = ATTACK_HIT_TICK;
    }

    @Override
    public void tick() {
        super.tick();
        // All logic below runs on the server only, and never for a corpse.
        if (level().isClientSide || isCorpse()) return; // corps immobile, jamais d'IA
        WildKind kind = kind();
        if (kind == null || isNoAi()) return;

        // Theft and flee timers count down once per tick, 20 per second, so 400 is 20 s and 600 is
        // 30 s.
        if (stealCooldown > 0) stealCooldown--;
        if (fleeTicks > 0) fleeTicks--;

        LivingEntity target = getTarget();
        if (target != null) {
            // The call plays once when a target is first acquired, and only for kinds that
            // registered a call animation.
            if (!calledOnTarget && kind.hasCall()) {
                trigger("call"); // cri en lançant l'attaque
                calledOnTarget = true;
            }
            angryTicks++;
            // abandon : poursuite trop longue, trop loin, ou proie protégée (créa)
            if (angryTicks > GIVE_UP_TICKS || distanceToSqr(target) > 24 * 24
                    || !target.isAlive()
                    || target instanceof Player p && (p.isCreative() || p.isSpectator())) {
                // Clearing the last attacker too stops the hurt-by goal from picking the same
                // target straight back up.
                setTarget(null);
                setLastHurtByMob(null);
                angryTicks = 0;
                calledOnTarget = false;
            }
        } else {
            angryTicks = 0;
            calledOnTarget = false;
            // With no target, a 1 in 900 roll per tick gives a call about every 45 s on average.
            if (kind.hasCall() && random.nextInt(900) == 0) {
                trigger("call"); // appel de routine, sans proie
            }
        }

        // A hit fires only on the tick the countdown passes 0 and only if the target is still in
        // reach. With a width of 1.0, reach is under 3.2 blocks (10.24 squared); otherwise the hit
        // is dropped.
        if (pendingHit >= 0 && --pendingHit < 0 && target != null
                && distanceToSqr(target) < (2.2 + getBbWidth()) * (2.2 + getBbWidth())) {
            if (doHurtTarget(target)) {
                // -------------- - KNOCKBACK -------------- -
                net.minecraft.world.phys.Vec3 push = target.position().subtract(position())
                        .multiply(1, 0, 1).normalize().scale(kind.big ? 0.9 : 0.4);
                // The push is horizontal, away from the attacker, 0.9 with 0.45 lift for big kinds
                // and 0.4 with 0.2 otherwise. hurtMarked makes the new velocity reach the client.
                target.push(push.x, kind.big ? 0.45 : 0.2, push.z);
                target.hurtMarked = true;

                // -------------- - EFFETS -------------- -
                if (kind == WildKind.COBRA) {
                    target.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.POISON, 120, 0), this); // 6s de poison
                }
            }
        }

        // Runs after the target logic, so flight velocity is set last each tick.
        if (kind.behavior == WildKind.Behavior.FLYER) {
            tickFlight(kind);
        }
    }

    /** Déclenche un vol, opposé à la menace s'il y en a (jamais vers elle). */
    private void takeOff(net.minecraft.world.phys.Vec3 threat) {
        // Flies horizontally away from the threat. With no threat it picks a random heading with
        // components in -0.5 to 0.5.
        net.minecraft.world.phys.Vec3 away = (threat == null)
                ? new net.minecraft.world.phys.Vec3(random.nextDouble() - 0.5, 0, random.nextDouble() - 0.5)
                : position().subtract(threat).multiply(1, 0, 1);
        // A threat standing exactly on the bird would give a zero vector that cannot be
        // normalised, so +X is used instead.
        if (away.lengthSqr() < 1.0E-4) {
            away = new net.minecraft.world.phys.Vec3(1, 0, 0);
        }
        flightDir = away.normalize();
        // 50 to 99 ticks of powered flight.
        flightTicks = 50 + random.nextInt(50); // ~2.5 à 5 s de vol, JAMAIS permanent
        // Stops pathing so navigation does not steer against the manual velocity.
        getNavigation().stop();
        playSound(SoundEvents.PARROT_FLY, 0.8f, kind() == WildKind.SNOWY_OWL ? 0.6f : 1.0f);
    }

    private void tickFlight(WildKind kind) {
        // A bird in water that is not already flying takes off at once in a random direction.
        if (isInWater() && flightTicks <= 0) {
            takeOff(null); // se noyer jamais
        }
        // Stays true while airborne after the timer ends, so the fly animation covers the glide
        // down.
        entityData.set(DATA_FLYING, flightTicks > 0 || (!onGround() && !isInWater()));

        // New take-offs are checked only when the bird is grounded and not already flying. A
        // scaring player in flee range triggers one away from them; otherwise there is a 1 in 1200
        // chance per tick, about once a minute.
        if (flightTicks <= 0 && onGround()) {
            Player near = level().getNearestPlayer(getX(), getY(), getZ(), kind.fleeDistance(),
                    e -> e instanceof Player p && scaredBy(p));
            if (near != null) {
                takeOff(near.position());
            } else if (random.nextInt(1200) == 0) {
                takeOff(null); // envol de routine, rare
            }
        }

        if (flightTicks > 0) {
            flightTicks--;
            // poussée verticale très modérée : la gravité (0.08) redescend ensuite doucement.
            // À la fin, plus aucun entretien vertical : la bête plane puis atterrit.
            double up = flightTicks > 30 ? 0.14 : 0.02;
            if (horizontalCollision) {
                up = 0.3; // mur/rocher devant : passer au-dessus EN DOUCEUR
            }
            // léger dandinement sur le cap, jamais de corkscrew
            net.minecraft.world.phys.Vec3 perp = new net.minecraft.world.phys.Vec3(-flightDir.z, 0, flightDir.x);
            perp = perp.scale(Math.sin(tickCount * 0.3) * 0.05);
            net.minecraft.world.phys.Vec3 v = flightDir.scale(0.34).add(perp);
            // transition lissée vers la cible : jamais de tête-à-queue sec
            setDeltaMovement(getDeltaMovement().scale(0.6).add(v.x * 0.4, up, v.z * 0.4));
            // Converts the heading to yaw in degrees with the -90 offset. A heading of (0,0,1)
            // gives atan2 = 90°, so yaw 0.
            setYRot((float) (Mth.atan2(flightDir.z, flightDir.x) * 57.295776F) - 90);
            // Body and head follow the heading so the model does not lag behind the flight
            // direction.
            yBodyRot = getYRot();
            yHeadRot = getYRot();
        }
    }

    @Override
    public void aiStep() {
        super.aiStep();
        // DÉCÉLÉRATION en chute (branche, bord de falaise) : plané, jamais le sol en bloc
        WildKind kind = kind();
        if (kind != null && kind.behavior == WildKind.Behavior.FLYER) {
            net.minecraft.world.phys.Vec3 v = getDeltaMovement();
            // Runs after vanilla movement. Each airborne tick keeps 60% of the downward speed,
            // whether flying or not, so flyers glide instead of dropping.
            if (!onGround() && v.y < 0) {
                setDeltaMovement(v.multiply(1, 0.6, 1));
            }
        }
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        WildKind kind = kind();
        // Flyers never take fall damage. An unknown species also reports none, since a null kind
        // short-circuits to false.
        return kind != null && kind.behavior != WildKind.Behavior.FLYER
                && super.causeFallDamage(fallDistance, multiplier, source);
    }

    // frappé, l'animal alerte ses congénères dans un rayon de 12 blocs
    @Override
    public boolean hurt(net.minecraft.world.damagesource.DamageSource source, float amount) {
        boolean hit = super.hurt(source, amount);
        // Only a hit that landed on a live animal on the server reacts. A corpse being skinned
        // does not.
        if (hit && !isCorpse() && !level().isClientSide && kind() != null) {
            angryTicks = 0; // chaque coup relance le compteur d'abandon
            Entity attacker = source.getEntity();
            switch (kind().behavior) {
                case GRAZER, THIEF -> {
                    if (attacker instanceof LivingEntity living) { // l'attaquant devient la menace
                        // Same-species living animals within 12 blocks of this one's box get the
                        // attacker as their last hurt-by mob, as if they had been hit themselves.
                        for (WildAnimalEntity friend : level().getEntitiesOfClass(
                                WildAnimalEntity.class,
                                getBoundingBox().inflate(12),
                                f -> f != this && f.kind() == kind() && !f.isCorpse())) {
                            friend.setLastHurtByMob(living);
                        }
                    }
                    // Takes the larger value, so a hit never shortens a longer flee, such as the
                    // 600 after a theft.
                    fleeTicks = Math.max(fleeTicks, 200); // 10s de cavale
                }
                // Flees away from the attacker's position. Damage with no source entity gives a
                // random heading.
                case FLYER -> takeOff(attacker != null ? attacker.position() : null);
                default -> {
                    // CHARGER / HUNTER : la cible passée est suffisante
                }
            }
        }
        return hit;
    }

    // ── Dépeçage
    @Override
    protected int dressHits(boolean baby) {
        // Babies are skinned in one hit, unknown kinds in two, and others use the species value.
        return baby ? 1 : (kind() == null ? 2 : kind().dressHits);
    }

    /** Ce qui tombe du dépeçage : l'objet volé est rendu avec le reste. */
    @Override
    protected ItemStack[] dressLoot() {
        WildKind kind = kind();
        List<ItemStack> loot = new ArrayList<>();
        // A copy is added first, so a thief's loot always returns the item, even for an unknown
        // kind.
        if (!stolen.isEmpty()) {
            loot.add(stolen.copy());
        }
        if (kind == null) return loot.toArray(ItemStack[]::new);

        if (kind.meat != null) {
            // Babies give one piece of meat. Adults give a uniform amount from meatMin to meatMax
            // inclusive, so 2 to 4 is 2 + nextInt(3).
            int amount = isBaby() ? 1 : (kind.meatMin
                    + random.nextInt(kind.meatMax - kind.meatMin + 1));
            loot.add(new ItemStack(kind.meat, amount));
        }
        if (!isBaby()) {
            // 1 or 2 hides, plus one for big kinds, so 1 to 3.
            int hides = 1 + random.nextInt(2) + (kind.big ? 1 : 0);
            switch (kind.hide) {
                // Fur hide is tier 2 for species of tier 2 or more, otherwise tier 1. Scaly hide
                // is always tier 3.
                case FUR -> loot.add(new ItemStack(kind.tier >= 2
                        ? FoxItems.RAW_HIDE_T2.get() : FoxItems.RAW_HIDE_T1.get(), hides));
                case SCALY -> loot.add(new ItemStack(FoxItems.RAW_SCALED_HIDE_T3.get(), hides));
                default -> {
                }
            }
            // Species extras come on top of meat and hide, and only for adults.
            switch (kind) {
                case PHEASANT -> loot.add(new ItemStack(Items.FEATHER, 2 + random.nextInt(3)));
                case TOUCAN, SNOWY_OWL -> loot.add(new ItemStack(Items.FEATHER, 1 + random.nextInt(3)));
                case MAMMOTH -> loot.add(new ItemStack(Items.BONE, 2 + random.nextInt(3)));
                case BUFFALO, AUROCHS, WALRUS -> loot.add(new ItemStack(Items.BONE, 1 + random.nextInt(2)));
                default -> {
                }
            }
        }
        return loot.toArray(ItemStack[]::new);
    }

    @Override
    protected EntityDimensions corpseSize() {
        WildKind kind = kind();
        // The corpse lies wider and flatter than the living animal. For width 1.4 and height 1.6
        // it is 1.68 by 0.64, never under 0.5 by 0.25.
        return kind == null ? EntityDimensions.scalable(1.0f, 0.5f)
                : EntityDimensions.scalable(Math.max(0.5f, kind.width * 1.2f),
                Math.max(0.25f, kind.height * 0.4f));
    }

    // ── Persistance
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Only the stolen item is saved here. The timers and flight state are fields of this class
        // that are not written, so they restart after a reload.
        if (!stolen.isEmpty()) {
            tag.put("Stolen", stolen.save(registryAccess()));
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Stolen")) {
            // Read only when the key exists, so an older save with no theft keeps the empty
            // default.
            stolen = ItemStack.parseOptional(registryAccess(), tag.getCompound("Stolen"));
        }
    }

    // ── Son
    @Override
    protected net.minecraft.sounds.SoundEvent getAmbientSound() {
        // un cadavre reste muet
        return isCorpse() || kind() == null ? null : kind().ambient;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getHurtSound(DamageSource source) {
        return kind() == null ? null : kind().hurt;
    }

    @Override
    protected net.minecraft.sounds.SoundEvent getDeathSound() {
        return kind() == null ? null : kind().death;
    }

    @Override
    public float getVoicePitch() {
        // Base pitch, raised by 1.4 for babies, plus a jitter of ±0.05. A base of 1.0 gives a baby
        // 1.35 to 1.45.
        return (kind() == null ? 1.0f : kind().pitch) * (isBaby() ? 1.4f : 1.0f)
                + (random.nextFloat() - 0.5f) * 0.1f;
    }

    @Override
    public int getAmbientSoundInterval() {
        // Fixed for every species.
        return 240; // intervalle entre deux sons d'ambiance
    }

    // ── Animations 
    @Override
    public void registerControllers(software.bernie.geckolib.animation.AnimatableManager.ControllerRegistrar controllers) {
        // An unknown species falls back to the aurochs animations, so the controllers always have
        // names to resolve.
        String id = kind() == null ? "aurochs" : kind().id;

        software.bernie.geckolib.animation.RawAnimation idle = software.bernie.geckolib.animation.RawAnimation.begin()
                .thenLoop("animation." + id + ".idle");
        software.bernie.geckolib.animation.RawAnimation walk = software.bernie.geckolib.animation.RawAnimation.begin()
                .thenLoop("animation." + id + ".walk");
        software.bernie.geckolib.animation.RawAnimation run = software.bernie.geckolib.animation.RawAnimation.begin()
                .thenLoop("animation." + id + ".run");
        software.bernie.geckolib.animation.RawAnimation fly = software.bernie.geckolib.animation.RawAnimation.begin()
                .thenLoop("animation." + id + ".fly");
        // .hold : la mort se joue puis reste figée sur la dernière image
        software.bernie.geckolib.animation.RawAnimation death = software.bernie.geckolib.animation.RawAnimation.begin()
                .thenPlayAndHold("animation." + id + ".death");

        // Blends over 4 ticks. Priority runs corpse, then flight, then idle, then gait.
        controllers.add(new software.bernie.geckolib.animation.AnimationController<>(this, "move", 4, state -> {
            if (isCorpse()) {
                return state.setAndContinue(death);
            }
            if (isFlying()) {
                return state.setAndContinue(fly);
            }
            if (!state.isMoving()) {
                return state.setAndContinue(idle);
            }
            // course vs marche : seuil sur la vitesse horizontale réelle
            boolean fast = getDeltaMovement().horizontalDistanceSqr() > 0.0225;
            return state.setAndContinue(fast ? run : walk);
        }));

        // animations déclenchées par trigger()
        software.bernie.geckolib.animation.AnimationController<WildAnimalEntity> action =
                new software.bernie.geckolib.animation.AnimationController<>(this, "action", 0,
                        state -> state.getController().isPlayingTriggeredAnimation()
                                ? software.bernie.geckolib.animation.PlayState.CONTINUE
                                : software.bernie.geckolib.animation.PlayState.STOP);
        action.triggerableAnim("attack", software.bernie.geckolib.animation.RawAnimation.begin()
                .thenPlay("animation." + id + ".attack"));
        // The call animation is registered only for kinds with a call, the same check tick makes
        // before sending "call".
        if (kind() != null && kind().hasCall()) {
            action.triggerableAnim("call", software.bernie.geckolib.animation.RawAnimation.begin()
                    .thenPlay("animation." + id + ".call"));
        }
        // Lets this controller accept the triggers sent by trigger through TriggerAnimPacket.
        controllers.add(action.receiveTriggeredAnimations());
    }
}
