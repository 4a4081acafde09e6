/*
 * Defines a stationary, unpushable mob that acts as an ore vein mined hit by hit through the
 * NodeMining.GatherNode contract. Mining code reads stage(), stagePoints() and stageHp(), writes
 * back the synced stage and points, calls playHit() on each hit and calls finish() when extraction
 * ends. Size, ore type, facing, model, stage and points live in synced entity data so clients
 * render the same state, and all of them are written to NBT and read back from it. finish() either
 * discards the vein or hides it for regrowMinutes, and tick() counts restTicks down on the server
 * until the vein shows again. Hit animations reach clients through a TriggerAnimPacket sent to
 * every player.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.TriggerAnimPacket;
import com.dornetor.mod.sound.ModSounds;

import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

public class IronOreNodeEntity extends Mob implements GeoEntity, NodeMining.GatherNode {
    /**
     * Reported to the mining code through maxStage(); setStage itself does not clamp to it.
     */
    private static final int MAX_STAGE = 2;

    /**
     * Size sets how many hits each stage takes before the rank multiplier in stageHp(), and the
     * SCALE attribute applied in setSize and on load. Sizes are stored by ordinal, so reordering
     * the constants changes nodes that are already saved or synced.
     */
    public enum Size {
        SMALL(2, 0.7f), MEDIUM(4, 1.0f), LARGE(6, 1.4f);
        public final int hitsPerStage;
        public final float scale;
        Size(int h, float s) { hitsPerStage = h; scale = s; }
    }

    /**
     * Each ore type derives four texture locations from the last segment of its block path and
     * supplies its drop lazily. Ordinal order matters: it is what gets synced and saved, and
     * questId() treats every constant after DEEPSLATE_EMERALD as a mod ore, so new vanilla types
     * go before that constant and new mod types after it.
     */
    public enum OreType {
        // --- Niveau 1 ---
        IRON("block/iron_ore", Items.RAW_IRON),
        GOLD("block/gold_ore", Items.RAW_GOLD),
        COPPER("block/copper_ore", Items.RAW_COPPER),
        COAL("block/coal_ore", Items.COAL),
        REDSTONE("block/redstone_ore", Items.REDSTONE),
        LAPIS("block/lapis_ore", Items.LAPIS_LAZULI),
        DIAMOND("block/diamond_ore", Items.DIAMOND),
        EMERALD("block/emerald_ore", Items.EMERALD),

        // --- Niveau 1: Deepslate ---
        DEEPSLATE_IRON("block/deepslate_iron_ore", Items.RAW_IRON),
        DEEPSLATE_GOLD("block/deepslate_gold_ore", Items.RAW_GOLD),
        DEEPSLATE_COPPER("block/deepslate_copper_ore", Items.RAW_COPPER),
        DEEPSLATE_COAL("block/deepslate_coal_ore", Items.COAL),
        DEEPSLATE_REDSTONE("block/deepslate_redstone_ore", Items.REDSTONE),
        DEEPSLATE_LAPIS("block/deepslate_lapis_ore", Items.LAPIS_LAZULI),
        DEEPSLATE_DIAMOND("block/deepslate_diamond_ore", Items.DIAMOND),
        DEEPSLATE_EMERALD("block/deepslate_emerald_ore", Items.EMERALD),

        // --- Minerais du mod ---
        TIN("block/tin_ore", () -> FoxItems.RAW_TIN.get()),
        DEEPSLATE_TIN("block/deepslate_tin_ore", () -> FoxItems.RAW_TIN.get()),
        SILVER("block/silver_ore", () -> FoxItems.RAW_SILVER.get()),
        DEEPSLATE_SILVER("block/deepslate_silver_ore", () -> FoxItems.RAW_SILVER.get()),
        COBALT("block/cobalt_ore", () -> FoxItems.RAW_COBALT.get()),
        DEEPSLATE_COBALT("block/deepslate_cobalt_ore", () -> FoxItems.RAW_COBALT.get()),
        INFERNITE("block/infernite_ore", () -> FoxItems.RAW_INFERNITE.get()),
        ETHERITE("block/etherite_ore", () -> FoxItems.RAW_ETHERITE.get()),
        MANGANESE("block/manganese_ore", () -> FoxItems.RAW_MANGANESE.get()),
        DEEPSLATE_MANGANESE("block/deepslate_manganese_ore", () -> FoxItems.RAW_MANGANESE.get());

        public final ResourceLocation texture, glowTexture;
        public final ResourceLocation geodeTexture, geodeGlowTexture;
        private final java.util.function.Supplier<Item> drop;

        /** The item this node yields when mined. */
        public Item drop() { return drop.get(); }

        /** Miner rank required to extract this node (1 … 4). */
        public int requiredRank() {
            // Stripping the DEEPSLATE_ prefix gives each deepslate variant its base ore's rank,
            // e.g. DEEPSLATE_COBALT becomes COBALT and gets 3; any name not listed falls through
            // to 4.
            return switch (name().replace("DEEPSLATE_", "")) {
                case "IRON", "GOLD", "COPPER", "COAL", "REDSTONE", "LAPIS", "DIAMOND", "EMERALD" -> 1;
                case "TIN", "MANGANESE" -> 2;
                case "SILVER", "COBALT" -> 3;
                default -> 4; // INFERNITE, ETHERITE
            };
        }

        /**
         * Vanilla items are wrapped in a constant supplier so both kinds of entry share the main
         * constructor.
         */
        OreType(String vanillaBlockTexturePath, Item drop) {
            this(vanillaBlockTexturePath, () -> drop);
        }

        OreType(String vanillaBlockTexturePath, java.util.function.Supplier<Item> drop) {
            // Takes the text after the last slash, e.g. "block/deepslate_tin_ore" gives
            // "deepslate_tin_ore", which names the entity, geode and geode glow textures under
            // textures/entity/ore and the glow texture under textures/block.
            String name = vanillaBlockTexturePath.substring(vanillaBlockTexturePath.lastIndexOf('/') + 1);
            this.texture = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/ore/" + name + ".png");
            this.geodeTexture = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/ore/geode_" + name + ".png");
            this.geodeGlowTexture = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/entity/ore/geode_" + name + "_glow.png");
            this.glowTexture = ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/block/" + name + "_glow.png");
            this.drop = drop;
        }
    }

    // Cache d'animation GeckoLib
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Clients read these synced keys for rendering and animation, and the server changes them as
     * the node is mined. The integer keys hold enum ordinals, which are clamped when read.
     */
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_STAGE = SynchedEntityData.defineId(IronOreNodeEntity.class, EntityDataSerializers.INT);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_HITS_IN_STAGE = SynchedEntityData.defineId(IronOreNodeEntity.class, EntityDataSerializers.INT);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_SIZE = SynchedEntityData.defineId(IronOreNodeEntity.class, EntityDataSerializers.INT);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_ORE_TYPE = SynchedEntityData.defineId(IronOreNodeEntity.class, EntityDataSerializers.INT);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Direction> DATA_FACING = SynchedEntityData.defineId(IronOreNodeEntity.class, EntityDataSerializers.DIRECTION);
    private static final net.minecraft.network.syncher.EntityDataAccessor<Integer> DATA_MODEL = SynchedEntityData.defineId(IronOreNodeEntity.class, EntityDataSerializers.INT);

    /**
     * regrowMinutes is the cooldown applied by finish(), where 0 means the vein is removed, and
     * restTicks counts down while the vein is hidden. Both are kept on the server and persisted in
     * NBT but are not synced.
     */
    private int regrowMinutes;
    private int restTicks;

    /**
     * Disabling AI and requiring persistence keep the node in place, and checkDespawn is emptied
     * below so the node never despawns.
     */
    public IronOreNodeEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        this.setNoAi(true);
        this.setInvulnerable(false);
        this.setPersistenceRequired();
    }

    // On évite que le minerai disparaisse s'il est en inactivité
    @Override
    public void checkDespawn() {}

    /**
     * Zero movement speed matches the disabled AI; health is defined, but hurt() never applies
     * damage.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 100.0)
                .add(Attributes.MOVEMENT_SPEED, 0.0)
                .add(Attributes.SCALE, 1.0);
    }

    @Override
    protected void registerGoals() {}

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_STAGE, 0);
        builder.define(DATA_HITS_IN_STAGE, 0);
        builder.define(DATA_SIZE, Size.MEDIUM.ordinal());
        builder.define(DATA_FACING, Direction.UP);
        builder.define(DATA_ORE_TYPE, OreType.IRON.ordinal());
        builder.define(DATA_MODEL, 0);
    }

    public int getStage() { return this.entityData.get(DATA_STAGE); }
    public Direction getFacing() { return this.entityData.get(DATA_FACING); }

    /**
     * Writes the ordinal for clients and sets the SCALE attribute at once, e.g. LARGE gives a
     * scale of 1.4.
     */
    public void setSize(Size size) {
        this.entityData.set(DATA_SIZE, size.ordinal());
        this.getAttribute(Attributes.SCALE).setBaseValue(size.scale);
    }
    /**
     * Out-of-range ordinals, as from a bad save, are clamped into the enum instead of throwing,
     * e.g. 9 maps to LARGE and -1 to SMALL.
     */
    private Size getSize() {
        int ord = this.entityData.get(DATA_SIZE);
        Size[] v = Size.values(); return v[Math.max(0, Math.min(v.length - 1, ord))];
    }

    public void setFacing(Direction facing) { this.entityData.set(DATA_FACING, facing); }

    /** The model is pinned to form 0; the argument is ignored. */
    public void setModel(int model) {
        this.entityData.set(DATA_MODEL, 0);
        this.refreshDimensions();
    }
    public int getModel() { return this.entityData.get(DATA_MODEL); }

    public void setOreType(OreType oreType) { this.entityData.set(DATA_ORE_TYPE, oreType.ordinal()); }
    public OreType getOreType() {
        int ord = this.entityData.get(DATA_ORE_TYPE);
        OreType[] v = OreType.values(); return v[Math.max(0, Math.min(v.length - 1, ord))];
    }

    @Override public boolean isPushable() { return false; }
    /**
     * Invisible nodes, meaning resting ones, lose collision, so players can walk through a hidden
     * vein.
     */
    @Override public boolean canBeCollidedWith() { return !this.isInvisible(); }

    @Override
    protected net.minecraft.world.entity.EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        // The box depends on the synced model; form 0 gives a box 1.4 wide and 1.2 tall.
        return this.getModel() == 1
                ? net.minecraft.world.entity.EntityDimensions.fixed(1.2F, 1.1F)
                : net.minecraft.world.entity.EntityDimensions.fixed(1.4F, 1.2F);
    }

    @Override
    public void onSyncedDataUpdated(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Clients receive the model change through sync, so dimensions are refreshed there as well
        // as where setModel runs.
        if (DATA_MODEL.equals(key)) this.refreshDimensions();
    }

    // Empêche l'entité de pousser le joueur
    @Override protected void doPush(Entity entity) {}
    @Override public void push(double x, double y, double z) {}

    /**
     * Ordinary damage is ignored and reported as not applied, so mining has to go through the
     * GatherNode path. Only damage tagged as bypassing invulnerability removes the node, and only
     * on the server.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            if (!level().isClientSide) this.discard();
            return true;
        }
        return false;
    }

    /**
     * Raw ordinals are saved rather than names, so the enum order must stay stable for existing
     * worlds to load correctly.
     */
    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putInt("RegrowMinutes", regrowMinutes);
        tag.putInt("RestTicks", restTicks);
        tag.putInt("Stage", this.entityData.get(DATA_STAGE));
        tag.putInt("HitsInStage", this.entityData.get(DATA_HITS_IN_STAGE));
        tag.putInt("NodeSize", this.entityData.get(DATA_SIZE));
        tag.putInt("OreType", this.entityData.get(DATA_ORE_TYPE));
        tag.putInt("NodeModel", this.entityData.get(DATA_MODEL));
        tag.putString("Facing", getFacing().getName());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // Missing keys read as 0, so a partial tag loads as stage 0 with no regrow, SMALL size and
        // IRON ore.
        regrowMinutes = tag.getInt("RegrowMinutes");
        restTicks = tag.getInt("RestTicks");
        this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
        this.entityData.set(DATA_HITS_IN_STAGE, tag.getInt("HitsInStage"));
        this.entityData.set(DATA_SIZE, tag.getInt("NodeSize"));
        this.entityData.set(DATA_ORE_TYPE, tag.getInt("OreType"));
        this.entityData.set(DATA_MODEL, 0); // the saved model is ignored, always form 0
        this.refreshDimensions();
        // An unknown or missing facing name gives null from byName, and the node falls back to UP.
        Direction f = Direction.byName(tag.getString("Facing"));
        this.entityData.set(DATA_FACING, f != null ? f : Direction.UP);
        // Reapplies the scale so that it matches the restored size ordinal.
        this.getAttribute(Attributes.SCALE).setBaseValue(getSize().scale);
    }

    @Nullable
    @Override
    protected SoundEvent getHurtSound(DamageSource source) { return SoundEvents.STONE_HIT; }
    @Nullable
    @Override
    protected SoundEvent getDeathSound() { return SoundEvents.STONE_BREAK; }

    // --- Configuration GeckoLib ---

    /** One-shot {@code hit} clip, triggered on each pickaxe hit. */
    private static final RawAnimation ANIM_HIT = RawAnimation.begin()
            .then("animation.iron_ore.hit", Animation.LoopType.PLAY_ONCE);

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The base animation is empty, so the model stays still until a hit is triggered, and the
        // 5-tick transition eases into and out of the hit clip. The controller and trigger names
        // here must match what playHit broadcasts.
        controllers.add(new AnimationController<>(this, "controller", 5,
                state -> state.setAndContinue(RawAnimation.begin()))
                .triggerableAnim("hit", ANIM_HIT)
                .receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // --- Synchronisation des animations ---

    private void broadcastTriggerAnim(String controllerName, String animName) {
        // Sends the packet to every player on the server, not only to those near this entity,
        // carrying the entity id with the controller and animation names.
        TriggerAnimPacket pkt = new TriggerAnimPacket(this.getId(), controllerName, animName);
        PacketDistributor.sendToAllPlayers(pkt);
    }

    /* ── NodeMining.GatherNode ── */
    @Override public int stage() { return this.entityData.get(DATA_STAGE); }
    @Override public int maxStage() { return MAX_STAGE; }
    @Override public int stagePoints() { return this.entityData.get(DATA_HITS_IN_STAGE); }
    @Override public void setStagePoints(int points) { this.entityData.set(DATA_HITS_IN_STAGE, points); }
    @Override public void setStage(int stage) { this.entityData.set(DATA_STAGE, stage); }
    /** Per-stage HP scales with {@link OreType#requiredRank()}. */
    @Override public int requiredRank() { return getOreType().requiredRank(); }
    /**
     * Hits per stage times rank, e.g. a LARGE cobalt vein needs 6 × 3 = 18 points per stage and a
     * SMALL iron vein 2 × 1 = 2.
     */
    @Override public int stageHp() { return getSize().hitsPerStage * requiredRank(); }
    /** Veins extract only with a pickaxe. */
    @Override public boolean needsPickaxe() { return true; }
    @Override public ItemStack dropStack(int count) {
        return new ItemStack(getOreType().drop(), count);
    }
    @Override public String questId() {
        // Ordinals after DEEPSLATE_EMERALD get the mod namespace, e.g. DEEPSLATE_TIN gives
        // foxdeathmod:deepslate_tin_ore and COAL gives minecraft:coal_ore.
        int vanillaCutoff = OreType.DEEPSLATE_EMERALD.ordinal();
        String ns = getOreType().ordinal() > vanillaCutoff ? "foxdeathmod:" : "minecraft:";
        return ns + getOreType().name().toLowerCase(java.util.Locale.ROOT) + "_ore";
    }
    @Override public void playHit() {
        // The pitch is randomised between 0.92 and 1.08 so that repeated hits do not sound
        // identical.
        this.playSound(ModSounds.NODE_PICKAXE, 1f, 0.92f + this.level().random.nextFloat() * 0.16f);
        broadcastTriggerAnim("controller", "hit");
    }
    /** Extraction complete: a regrowing vein hides for the cooldown then reappears
     *  fresh at stage 0; one with no regrow time is gone for good. */
    @Override public void finish() {
        // Otherwise the entity stays in the world, hidden, with stage and points reset; e.g. 5
        // regrow minutes give 6000 rest ticks.
        if (regrowMinutes <= 0) { this.discard(); return; }
        restTicks = regrowMinutes * 1200; // minutes → ticks (20 t/s × 60 s)
        this.setInvisible(true);
        this.setStage(0);
        this.setStagePoints(0);
    }

    /**
     * Negative values become 0, which makes finish() discard the vein.
     */
    public void setRegrowMinutes(int minutes) { regrowMinutes = Math.max(0, minutes); }
    public int regrowMinutes() { return regrowMinutes; }

    @Override
        public void tick() {
    super.tick();
                // Only the server counts down. The decrement runs only while restTicks is
                // positive, so the reveal fires once when it reaches 0 and then stays idle.
                // Invisibility is a synced flag, so clients show the vein again and it regains
                // collision and picking.
                if (!this.level().isClientSide && restTicks > 0 && --restTicks == 0) {
                this.setInvisible(false);
                if (this.level() instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, this.getX(),
                        this.getY() + 0.5, this.getZ(), 12, 0.4, 0.3, 0.4, 0.0);
                }
        }

    /**
     * Hidden veins cannot be targeted, so a resting node cannot be hit.
     */
    @Override public boolean isPickable() { return !isInvisible() && super.isPickable(); }
}
