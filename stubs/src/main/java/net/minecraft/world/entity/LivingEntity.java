// Stand-in for Minecraft (net.minecraft.world.entity.LivingEntity): holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private java.util.List<net.minecraft.world.entity.item.ItemEntity> capturedDrops;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private boolean dead;
    public int deathTime;
    public int hurtTime;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();
    private LivingEntity lastHurtByMob;
    private int lastHurtByMobTimestamp;
    private LivingEntity lastHurtMob;
    private int lastHurtMobTimestamp;
    protected float lastHurt;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private ItemStack useItem = ItemStack.EMPTY;
    private int useItemRemaining;
    private boolean sprinting;
    private float speed;
    public boolean swinging;
    public int swingTime;
    public float attackAnim;
    public float oAttackAnim;
    public InteractionHand swingingArm;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        AttributeSupplier supplier = DefaultAttributes.getSupplier(type);
        this.attributes = new AttributeMap(supplier);
        this.health = getMaxHealth();
        this.yHeadRot = getYRot();
        this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SCALE).add(Attributes.STEP_HEIGHT).add(Attributes.JUMP_STRENGTH);
    }

    // ---- attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    public float getScale() {
        return attributes.hasAttribute(Attributes.SCALE) ? (float) getAttributeValue(Attributes.SCALE) : 1.0F;
    }

    @Override
    public float maxUpStep() {
        return attributes.hasAttribute(Attributes.STEP_HEIGHT) ? (float) getAttributeValue(Attributes.STEP_HEIGHT) : 0.6F;
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return getDefaultDimensions(pose).scale(getScale());
    }

    public boolean isBaby() {
        return false;
    }

    // ---- health

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        return attributes.hasAttribute(Attributes.MAX_HEALTH) ? (float) getAttributeValue(Attributes.MAX_HEALTH) : 20.0F;
    }

    public float getAbsorptionAmount() {
        return absorption;
    }

    public void setAbsorptionAmount(float amount) {
        this.absorption = Math.max(0.0F, amount);
    }

    public void heal(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return;
        }
        amount = event.getAmount();
        if (amount > 0.0F && getHealth() > 0.0F) {
            setHealth(getHealth() + amount);
        }
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    public boolean isInvertedHealAndHarm() {
        return false;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide || isDeadOrDying()) {
            return false;
        }
        LivingIncomingDamageEvent incoming = new LivingIncomingDamageEvent(this, source, amount);
        if (NeoForge.EVENT_BUS.post(incoming).isCanceled()) {
            return false;
        }
        amount = incoming.getAmount();
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) {
                return false;
            }
            float extra = amount - lastHurt;
            lastHurt = amount;
            amount = extra;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtTime = 10;
        }
        actuallyHurt(source, amount);
        if (source.getEntity() instanceof LivingEntity attacker) {
            setLastHurtByMob(attacker);
            attacker.setLastHurtMob(this);
            knockback(0.4, attacker.getX() - getX(), attacker.getZ() - getZ());
        }
        markHurt();
        if (isDeadOrDying()) {
            die(source);
        }
        return true;
    }

    protected void actuallyHurt(DamageSource source, float amount) {
        LivingDamageEvent.Pre pre = new LivingDamageEvent.Pre(this, source, amount);
        NeoForge.EVENT_BUS.post(pre);
        float damage = pre.getNewDamage();
        if (damage <= 0.0F) {
            return;
        }
        // Damage reaches absorption and health here with no armour, resistance or enchantment
        // reduction, where Minecraft lowers it by those first.
        float absorbed = Math.min(absorption, damage);
        setAbsorptionAmount(absorption - absorbed);
        setHealth(getHealth() - (damage - absorbed));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source, amount, damage));
    }

    public void die(DamageSource source) {
        if (isRemoved() || dead) {
            return;
        }
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            return;
        }
        dead = true;
        if (level() instanceof ServerLevel server) {
            capturedDrops = new java.util.ArrayList<>();
            dropAllDeathLoot(server, source);
            java.util.List<net.minecraft.world.entity.item.ItemEntity> drops = capturedDrops;
            capturedDrops = null;
            if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) {
                for (net.minecraft.world.entity.item.ItemEntity item : drops) {
                    server.addFreshEntity(item);
                }
            }
        }
        setPose(Pose.DYING);
    }

    public void kill() {
        hurt(damageSources().genericKill(), Float.MAX_VALUE);
        // When the hurt did not bring health to zero, for example because an event cancelled it,
        // this stub forces zero health and a death anyway. Minecraft's kill stops after the hurt.
        if (!isDeadOrDying()) {
            setHealth(0.0F);
            die(damageSources().genericKill());
        }
    }

    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        // This stub drops only the custom death loot, with no loot table, equipment or experience.
        // It also treats the hit as recent whenever the last attacker is a player, where Minecraft
        // asks whether a player hit the entity within a time window.
        dropCustomDeathLoot(level, source, lastHurtByMob instanceof Player);
    }

    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
    }

    protected void tickDeath() {
        deathTime++;
        // The body is removed here on the client as well, where Minecraft removes it only on the
        // server.
        if (deathTime >= 20 && !isRemoved()) {
            remove(RemovalReason.KILLED);
        }
    }

    public LivingEntity getLastHurtByMob() {
        return lastHurtByMob;
    }

    public void setLastHurtByMob(LivingEntity mob) {
        this.lastHurtByMob = mob;
        this.lastHurtByMobTimestamp = tickCount;
    }

    public int getLastHurtByMobTimestamp() {
        return lastHurtByMobTimestamp;
    }

    public LivingEntity getLastHurtMob() {
        return lastHurtMob;
    }

    public void setLastHurtMob(Entity mob) {
        this.lastHurtMob = mob instanceof LivingEntity le ? le : null;
        this.lastHurtMobTimestamp = tickCount;
    }

    public int getLastHurtMobTimestamp() {
        return lastHurtMobTimestamp;
    }

    public int getExperienceReward(ServerLevel level, Entity killer) {
        return 0;
    }

    public ResourceKey<LootTable> getLootTable() {
        return getType().getDefaultLootTable();
    }

    public long getLootTableSeed() {
        return 0L;
    }

    public void knockback(double strength, double x, double z) {
        // No LivingKnockBackEvent is posted here, so listeners can't change or cancel the push as
        // they can in NeoForge.
        if (attributes.hasAttribute(Attributes.KNOCKBACK_RESISTANCE)) {
            strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        }
        if (strength <= 0.0) {
            return;
        }
        hasImpulse = true;
        double len = Math.sqrt(x * x + z * z);
        if (len < 1.0E-5) {
            return;
        }
        Vec3 m = getDeltaMovement();
        double kx = x / len * strength, kz = z / len * strength;
        setDeltaMovement(m.x / 2.0 - kx, onGround() ? Math.min(0.4, m.y / 2.0 + strength) : m.y, m.z / 2.0 - kz);
    }

    public boolean canAttack(LivingEntity target) {
        // Peaceful difficulty does not stop an attack on a player here, unlike in Minecraft.
        return !(target instanceof Player p && (p.isCreative() || p.isSpectator()));
    }

    public boolean hasLineOfSight(Entity other) {
        // This stub checks only that both entities share a level, where Minecraft casts a ray and
        // is blocked by solid blocks.
        return other.level() == level();
    }

    public ItemStack eat(Level level, ItemStack food) {
        if (food.getFoodProperties(this) != null) {
            food.consume(1, this);
        }
        return food;
    }

    public boolean isSleeping() {
        return getPose() == Pose.SLEEPING;
    }

    /** The pickup animation hook: the item entity was taken by this entity. */
    public void take(Entity entity, int amount) {
        // This stub discards an emptied item entity itself. Minecraft's take only sends the pickup
        // animation, and the item entity removes itself.
        if (!entity.isRemoved() && entity instanceof net.minecraft.world.entity.item.ItemEntity item
                && item.getItem().isEmpty()) {
            entity.discard();
        }
    }

    public boolean isSprinting() {
        return sprinting;
    }

    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    // ---- effects

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** Asks MobEffectEvent.Applicable, then adds the effect or merges it into the one already there. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectEvent.Applicable check = new MobEffectEvent.Applicable(this, effect);
        NeoForge.EVENT_BUS.post(check);
        if (check.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) {
            return false;
        }
        MobEffect key = effect.getEffect().value();
        MobEffectInstance old = activeEffects.get(key);
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, effect));
        if (old == null) {
            activeEffects.put(key, effect);
            key.addAttributeModifiers(getAttributes(), effect.getAmplifier());
            return true;
        }
        key.removeAttributeModifiers(getAttributes());
        boolean changed = old.update(effect);
        key.addAttributeModifiers(getAttributes(), old.getAmplifier());
        return changed;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect.value());
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect.value());
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance inst = activeEffects.get(effect.value());
        if (inst == null || NeoForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, inst)).isCanceled()) {
            return false;
        }
        activeEffects.remove(effect.value());
        effect.value().removeAttributeModifiers(getAttributes());
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = false;
        for (MobEffectInstance inst : List.copyOf(activeEffects.values())) {
            any |= removeEffect(inst.getEffect());
        }
        return any;
    }

    /** Puts the effect in place as given, asking nobody (the client takes what its server sends). */
    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        // This stub puts the effect in without its attribute modifiers, where Minecraft first
        // checks that the entity can be affected and then applies them.
        activeEffects.put(effect.getEffect().value(), effect);
    }

    /** Takes the effect out, telling nobody (the client, as its server says). */
    public MobEffectInstance removeEffectNoUpdate(Holder<MobEffect> effect) {
        return activeEffects.remove(effect.value());
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    /** Counts every effect down one tick and takes out the ones that ran out (MobEffectEvent.Expired). */
    protected void tickEffects() {
        for (MobEffectInstance inst : List.copyOf(activeEffects.values())) {
            if (!inst.tick(this, () -> {})) {
                NeoForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, inst));
                activeEffects.remove(inst.getEffect().value());
                inst.getEffect().value().removeAttributeModifiers(getAttributes());
            }
        }
    }

    // ---- equipment

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        ItemStack old = getItemBySlot(slot);
        equipment.put(slot, stack);
        onEquipItem(slot, old, stack);
    }

    public void onEquipItem(EquipmentSlot slot, ItemStack oldItem, ItemStack newItem) {
    }

    /**
     * Once a tick, as the game does: for each slot whose item changed since the last tick, the old
     * item's attribute modifiers for that slot leave the holder and the new item's come on.
     */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
            ItemStack now = getItemBySlot(slot);
            if (ItemStack.matches(last, now)) {
                continue;
            }
            // No LivingEquipmentChangeEvent is posted and nothing is sent to clients here, where
            // NeoForge's game does both for each changed slot.
            forEachModifier(last, slot, (attribute, modifier) -> {
                AttributeInstance inst = attributes.getInstance(attribute);
                if (inst != null) inst.removeModifier(modifier.id());
            });
            forEachModifier(now, slot, (attribute, modifier) -> {
                AttributeInstance inst = attributes.getInstance(attribute);
                if (inst != null) inst.addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
        }
    }

    private static void forEachModifier(ItemStack stack, EquipmentSlot slot,
            java.util.function.BiConsumer<Holder<Attribute>, net.minecraft.world.entity.ai.attributes.AttributeModifier> out) {
        if (stack.isEmpty()) {
            return;
        }
        for (net.minecraft.world.item.component.ItemAttributeModifiers.Entry e : stack.getOrDefault(
                net.minecraft.core.component.DataComponents.ATTRIBUTE_MODIFIERS,
                net.minecraft.world.item.component.ItemAttributeModifiers.EMPTY).modifiers()) {
            if (e.slot().test(slot)) {
                out.accept(e.attribute(), e.modifier());
            }
        }
    }

    public static EquipmentSlot getSlotForHand(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        EquipmentSlot slot = stack.getEquipmentSlot();
        return slot != null ? slot : EquipmentSlot.MAINHAND;
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(getSlotForHand(hand));
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(getSlotForHand(hand), stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public void swing(InteractionHand hand) {
        swing(hand, false);
    }

    /** Advances the arm swing: six ticks from start to end, attackAnim going from 0 to 1. */
    protected void updateSwingTime() {
        if (swinging) {
            if (++swingTime >= 6) {
                swingTime = 0;
                swinging = false;
            }
        } else {
            swingTime = 0;
        }
        // The swing always lasts six ticks here, where Minecraft lengthens or shortens it with
        // mining fatigue and haste.
        attackAnim = swingTime / 6.0F;
    }

    public void swing(InteractionHand hand, boolean updateSelf) {
        swinging = true;
        swingingArm = hand;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (!stack.isEmpty() && !isUsingItem()) {
            LivingEntityUseItemEvent.Start start = new LivingEntityUseItemEvent.Start(this, stack, stack.getUseDuration(this));
            if (NeoForge.EVENT_BUS.post(start).isCanceled() || start.getDuration() < 0) {
                return;
            }
            useItem = stack;
            usedHand = hand;
            useItemRemaining = start.getDuration();
        }
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public void releaseUsingItem() {
        // No LivingEntityUseItemEvent.Stop is posted before the release, so listeners can't cancel
        // it as they can in NeoForge.
        if (!useItem.isEmpty()) {
            useItem.releaseUsing(level(), this, useItemRemaining);
        }
        stopUsingItem();
    }

    /** The use ran its full time: the item finishes (a potion is drunk) and what it gives back takes the hand. */
    protected void completeUsingItem() {
        if (!useItem.isEmpty()) {
            ItemStack before = useItem.copy();
            ItemStack result = useItem.getItem().finishUsingItem(useItem, level(), this);
            LivingEntityUseItemEvent.Finish finish = new LivingEntityUseItemEvent.Finish(this, before, useItemRemaining, result);
            result = NeoForge.EVENT_BUS.post(finish).getResultStack();
            if (result != useItem) setItemInHand(usedHand, result);
        }
        stopUsingItem();
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() {
        return useItem;
    }

    public InteractionHand getUsedItemHand() {
        return usedHand;
    }

    public int getTicksUsingItem() {
        return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0;
    }

    // ---- rotation

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float rot) {
        this.yHeadRot = rot;
    }

    @Override
    public void setYBodyRot(float rot) {
        this.yBodyRot = rot;
    }

    // ---- sounds

    protected SoundEvent getHurtSound(DamageSource source) {
        return null;
    }

    protected SoundEvent getDeathSound() {
        return null;
    }

    protected float getSoundVolume() {
        return 1.0F;
    }

    public float getVoicePitch() {
        // The pitch has no random spread here, where Minecraft adds a small random offset around
        // 1.0 or 1.5.
        return isBaby() ? 1.5F : 1.0F;
    }

    protected void playStepSound(BlockPos pos, BlockState state) {
    }

    // ---- ticking and movement

    @Override
    public void tick() {
        super.tick();
        yBodyRotO = yBodyRot;
        yHeadRotO = yHeadRot;
        if (hurtTime > 0) {
            hurtTime--;
        }
        if (!level().isClientSide) {
            tickEffects();
        }
        detectEquipmentUpdates();
        // No LivingEntityUseItemEvent.Tick is posted on each tick of use here, so listeners can't
        // change the remaining time as they can in NeoForge.
        if (isUsingItem() && --useItemRemaining <= 0) {
            completeUsingItem();
        }
        aiStep();
        if (isDeadOrDying()) {
            tickDeath();
        }
    }

    public void aiStep() {
        if (isDeadOrDying()) {
            xxa = zza = 0.0F;
        }
        if (jumping && onGround()) {
            jumpFromGround();
        }
        travel(new Vec3(xxa, yya, zza));
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    /** The jump strength attribute plus the jump boost effect's share. */
    protected float getJumpPower() {
        return (float) getAttributeValue(Attributes.JUMP_STRENGTH) + getJumpBoostPower();
    }

    /** 0.1 per level of jump boost (amplifier + 1), nothing without it. */
    public float getJumpBoostPower() {
        return hasEffect(MobEffects.JUMP) ? 0.1F * (getEffect(MobEffects.JUMP).getAmplifier() + 1.0F) : 0.0F;
    }

    /** Leaves the ground at the jump power; no jump when that power is nothing. */
    protected void jumpFromGround() {
        float power = getJumpPower();
        if (power > 1.0E-5F) {
            // Sprinting adds no forward push, and no LivingJumpEvent is posted here. Minecraft
            // also keeps a higher upward speed if one is already there.
            setDeltaMovement(getDeltaMovement().x, power, getDeltaMovement().z);
        }
    }

    public void travel(Vec3 input) {
        double oldX = getX(), oldZ = getZ();
        if (isControlledByLocalInstance()) {
            moveRelative(onGround() ? (getSpeed() > 0 ? getSpeed() : 0.1F) : 0.02F, input);
            move(MoverType.SELF, getDeltaMovement());
            Vec3 m = getDeltaMovement();
            double gravity = isNoGravity() || onGround() ? 0.0 : 0.08;
            // Ground friction is fixed at 0.546 here, which is 0.6 times 0.91, where Minecraft
            // reads the block below. Water, lava and flying get no handling of their own.
            double friction = onGround() ? 0.546 : 0.91;
            setDeltaMovement(m.x * friction, (m.y - gravity) * 0.98, m.z * friction);
        }
        double dx = getX() - oldX, dz = getZ() - oldZ;
        updateWalkAnimation((float) Math.sqrt(dx * dx + dz * dz));
    }

    protected void updateWalkAnimation(float movement) {
        walkAnimation.update(Math.min(movement * 4.0F, 1.0F), 0.4F);
    }

    protected void tickRidden(Player player, Vec3 input) {
    }

    protected Vec3 getRiddenInput(Player player, Vec3 input) {
        return input;
    }

    protected float getRiddenSpeed(Player player) {
        return getSpeed();
    }

    /** While dying, items spawned at the entity are held back for LivingDropsEvent. */
    @Override
    public net.minecraft.world.entity.item.ItemEntity spawnAtLocation(ItemStack stack, float yOffset) {
        if (capturedDrops == null) {
            return super.spawnAtLocation(stack, yOffset);
        }
        if (stack.isEmpty()) {
            return null;
        }
        net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(level(), getX(),
                getY() + yOffset, getZ(), stack);
        item.setDefaultPickUpDelay();
        capturedDrops.add(item);
        return item;
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        LivingFallEvent event = new LivingFallEvent(this, distance, multiplier);
        if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
            return false;
        }
        distance = event.getDistance();
        multiplier = event.getDamageMultiplier();
        // The safe distance is fixed at 3 blocks here, and the safe fall distance and fall damage
        // multiplier attributes go unread, unlike in Minecraft. For example, a fall of 5 with
        // multiplier 1 gives ceil(2) = 2 damage.
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage > 0) {
            hurt(source, damage);
            return true;
        }
        return false;
    }

    public boolean canDrownInFluidType(net.neoforged.neoforge.fluids.FluidType type) {
        return true;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator();
    }

    protected void doPush(Entity entity) {
        entity.push(this);
    }

    /**
     * This does nothing in the stub, where Minecraft's version pushes away the entities touching
     * this one.
     */
    protected void pushEntities() {
    }

    @Override
    public void teleportTo(double x, double y, double z) {
        super.teleportTo(x, y, z);
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Only health, absorption and death time are saved here, where Minecraft also saves
        // attributes, active effects, hurt time and more.
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        tag.putShort("DeathTime", (short) deathTime);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) {
            setHealth(tag.getFloat("Health"));
        }
        absorption = tag.getFloat("AbsorptionAmount");
        deathTime = tag.getShort("DeathTime");
    }
}
