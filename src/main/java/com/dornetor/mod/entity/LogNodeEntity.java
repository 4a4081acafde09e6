/*
 * A motionless mob that serves as a wood node: it is felled over several stages and reports
 * progress through the GatherNode methods (stage, stagePoints, stageHp, finish, dropStack,
 * playHit). Stage, hits, size, facing and variant live in synced entity data, so the client and
 * server agree on the model and the hitbox; every change to variant, stage or facing recomputes
 * the dimensions. For lying variants facing UP, the bounding box covers only the segment for the
 * current stage, and lockYaw rebuilds it every tick after snapping the yaw to a right angle. When
 * felled, the node is either discarded or hidden. tick then counts restTicks down and shows the
 * node again when it reaches zero.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.network.TriggerAnimPacket;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Nœud de bûcheronnage : tronc à abattre en plusieurs coups, en taille
 * Petit / Moyen / Grand. Peut réapparaître après un délai de repousse.
 */
public class LogNodeEntity extends Mob implements GeoEntity, NodeMining.GatherNode {
        /**
         * The stages run 0 to 2, which matches the three entries of each lyingLengths array.
         */
        private static final int MAX_STAGE = 2;

        /** Taille du tronc — ajuste le nombre de coups par stade et l'échelle. */
        public enum Size {
                /**
                 * stageHp is hitsPerStage times the variant rank. For example, SMALL OAK needs 2 ×
                 * 1 = 2 per stage and LARGE VOIDWOOD needs 6 × 4 = 24.
                 */
                SMALL(2, 0.7f),
                MEDIUM(4, 1.0f),
                LARGE(6, 1.4f);

                /**
                 * Multiplied by Variant.rank in stageHp. It is not used on its own anywhere else.
                 */
                public final int hitsPerStage;
                /**
                 * Written to the SCALE attribute by setSize and readAdditionalSaveData. It reaches
                 * makeBoundingBox through getScale.
                 */
                public final float scale;

                Size(int hitsPerStage, float scale) {
                        this.hitsPerStage = hitsPerStage;
                        this.scale = scale;
                }
        }

        /**
         * Race du tronc : modèle, bûche rendue, dimensions de hitbox et rang
         * requis pour l'abattre.
         */
        public enum Variant {
                /**
                 * Arguments are model, dropped item, width, height and rank. The ordinal is stored
                 * in synced data and in NBT under "Variant", so reordering or inserting constants
                 * changes which variant a saved entity loads as.
                 */
                OAK("oak_log", () -> Items.OAK_LOG, 1.0f, 0.9f, 1),
                /**
                 * STUMP, BIRCH and PILE are retired, so tick discards any server-side instance of
                 * them.
                 */
                STUMP("oak_log", () -> Items.OAK_LOG, 0.95f, 0.85f, 1),
                BIRCH("oak_log", () -> Items.BIRCH_LOG, 0.75f, 0.65f, 1),
                PILE("oak_log", () -> Items.SPRUCE_LOG, 1.5f, 1.2f, 1),
                MAPLE("maple_fallen", () -> FoxItems.MAPLE_LOG.get(), 1.3f, 0.9f, 1),
                PALM("palm_fallen", () -> FoxItems.PALM_LOG.get(), 1.3f, 0.65f, 3),
                SILVER_FIR("fir_stack", () -> FoxItems.SILVER_FIR_LOG.get(), 1.5f, 1.1f, 2),
                SHADEWOOD("shadewood_twist", () -> FoxItems.SHADEWOOD_LOG.get(), 0.9f, 1.4f, 4),
                VOIDWOOD("voidwood_shard", () -> FoxItems.VOIDWOOD_LOG.get(), 0.8f, 2.0f, 4),
                // Troncs couchés supplémentaires.
                MAPLE_B("maple_fallen_b", () -> FoxItems.MAPLE_LOG.get(), 1.2f, 0.9f, 1),
                MAPLE_C("maple_fallen_c", () -> FoxItems.MAPLE_LOG.get(), 1.5f, 0.9f, 1),
                OAK_FALLEN("oak_fallen", () -> Items.OAK_LOG, 1.3f, 0.9f, 1),
                OAK_FALLEN_B("oak_fallen_b", () -> Items.OAK_LOG, 1.3f, 0.9f, 1),
                OAK_FALLEN_C("oak_fallen_c", () -> Items.OAK_LOG, 1.3f, 0.9f, 1),
                BIRCH_FALLEN("birch_fallen", () -> Items.BIRCH_LOG, 1.3f, 0.9f, 1),
                BIRCH_FALLEN_B("birch_fallen_b", () -> Items.BIRCH_LOG, 1.3f, 0.9f, 1),
                BIRCH_FALLEN_C("birch_fallen_c", () -> Items.BIRCH_LOG, 1.3f, 0.9f, 1),
                DARK_OAK_FALLEN("dark_oak_fallen", () -> Items.DARK_OAK_LOG, 1.3f, 0.9f, 1),
                DARK_OAK_FALLEN_B("dark_oak_fallen_b", () -> Items.DARK_OAK_LOG, 1.3f, 0.9f, 1),
                DARK_OAK_FALLEN_C("dark_oak_fallen_c", () -> Items.DARK_OAK_LOG, 1.3f, 0.9f, 1),
                MANGROVE_FALLEN("mangrove_fallen", () -> Items.MANGROVE_LOG, 1.3f, 0.9f, 1),
                MANGROVE_FALLEN_B("mangrove_fallen_b", () -> Items.MANGROVE_LOG, 1.3f, 0.9f, 1),
                MANGROVE_FALLEN_C("mangrove_fallen_c", () -> Items.MANGROVE_LOG, 1.3f, 0.9f, 1),
                CHERRY_FALLEN("cherry_fallen", () -> Items.CHERRY_LOG, 1.3f, 0.9f, 1),
                CHERRY_FALLEN_B("cherry_fallen_b", () -> Items.CHERRY_LOG, 1.3f, 0.9f, 1),
                CHERRY_FALLEN_C("cherry_fallen_c", () -> Items.CHERRY_LOG, 1.3f, 0.9f, 1),
                SPRUCE_FALLEN("spruce_fallen", () -> Items.SPRUCE_LOG, 1.3f, 0.9f, 2),
                SPRUCE_FALLEN_B("spruce_fallen_b", () -> Items.SPRUCE_LOG, 1.3f, 0.9f, 2),
                SPRUCE_FALLEN_C("spruce_fallen_c", () -> Items.SPRUCE_LOG, 1.3f, 0.9f, 2),
                SILVER_FIR_FALLEN("silver_fir_fallen", () -> FoxItems.SILVER_FIR_LOG.get(), 1.3f, 0.9f, 2),
                SILVER_FIR_FALLEN_B("silver_fir_fallen_b", () -> FoxItems.SILVER_FIR_LOG.get(), 1.3f, 0.9f, 2),
                SILVER_FIR_FALLEN_C("silver_fir_fallen_c", () -> FoxItems.SILVER_FIR_LOG.get(), 1.3f, 0.9f, 2),
                PALM_TRUNK_FALLEN("palm_trunk_fallen", () -> FoxItems.PALM_LOG.get(), 1.3f, 0.9f, 3),
                PALM_TRUNK_FALLEN_B("palm_trunk_fallen_b", () -> FoxItems.PALM_LOG.get(), 1.3f, 0.9f, 3),
                PALM_TRUNK_FALLEN_C("palm_trunk_fallen_c", () -> FoxItems.PALM_LOG.get(), 1.3f, 0.9f, 3),
                JUNGLE_FALLEN("jungle_fallen", () -> Items.JUNGLE_LOG, 1.3f, 0.9f, 3),
                JUNGLE_FALLEN_B("jungle_fallen_b", () -> Items.JUNGLE_LOG, 1.3f, 0.9f, 3),
                JUNGLE_FALLEN_C("jungle_fallen_c", () -> Items.JUNGLE_LOG, 1.3f, 0.9f, 3),
                ACACIA_FALLEN("acacia_fallen", () -> Items.ACACIA_LOG, 1.3f, 0.9f, 3),
                ACACIA_FALLEN_B("acacia_fallen_b", () -> Items.ACACIA_LOG, 1.3f, 0.9f, 3),
                ACACIA_FALLEN_C("acacia_fallen_c", () -> Items.ACACIA_LOG, 1.3f, 0.9f, 3);

                /**
                 * Also returned as questId. Variants that share a model string, such as the four
                 * "oak_log" ones, therefore report the same quest id.
                 */
                public final String model;
                /**
                 * A Supplier, so the item is only looked up when dropStack runs.
                 */
                public final Supplier<Item> drop;
                /**
                 * width and height are used only for variants that are not lying. Lying ones take
                 * a fixed cube plus the box from makeBoundingBox.
                 */
                public final float width;
                public final float height;
                /**
                 * The rank needed to fell the node. It also scales stageHp.
                 */
                public final int rank;

                /**
                 * Longueurs (en pixels) du tronc couché à chaque stade ; null
                 * pour un tronc qui n'est pas couché.
                 */
                public float[] lyingLengths() {
                        // Each call returns a fresh array, indexed by stage, whose segments shrink
                        // from stage 0 to stage 2. The plain, _B and _C groups differ only in
                        // length. The variants without a lying model (OAK, STUMP, BIRCH, PILE,
                        // PALM, SILVER_FIR, SHADEWOOD, VOIDWOOD) fall to null.
                        return switch (this) {
                                case MAPLE, OAK_FALLEN, BIRCH_FALLEN, DARK_OAK_FALLEN, MANGROVE_FALLEN, CHERRY_FALLEN,
                                                 SPRUCE_FALLEN, SILVER_FIR_FALLEN, PALM_TRUNK_FALLEN, JUNGLE_FALLEN, ACACIA_FALLEN ->
                                        new float[]{40, 28, 16};
                                case MAPLE_B, OAK_FALLEN_B, BIRCH_FALLEN_B, DARK_OAK_FALLEN_B, MANGROVE_FALLEN_B, CHERRY_FALLEN_B,
                                                 SPRUCE_FALLEN_B, SILVER_FIR_FALLEN_B, PALM_TRUNK_FALLEN_B, JUNGLE_FALLEN_B, ACACIA_FALLEN_B ->
                                        new float[]{32, 22, 12};
                                case MAPLE_C, OAK_FALLEN_C, BIRCH_FALLEN_C, DARK_OAK_FALLEN_C, MANGROVE_FALLEN_C, CHERRY_FALLEN_C,
                                                 SPRUCE_FALLEN_C, SILVER_FIR_FALLEN_C, PALM_TRUNK_FALLEN_C, JUNGLE_FALLEN_C, ACACIA_FALLEN_C ->
                                        new float[]{48, 34, 18};
                                default -> null;
                        };
                }

                /**
                 * Every lying check in the class goes through this null test.
                 */
                public boolean lying() {
                        return lyingLengths() != null;
                }

                /** Anciennes variantes, retirées du monde au prochain tick serveur. */
                public boolean retired() {
                        return this == STUMP || this == BIRCH || this == PILE;
                }

                Variant(String model, Supplier<Item> drop, float width, float height, int rank) {
                        this.model = model;
                        this.drop = drop;
                        this.width = width;
                        this.height = height;
                        this.rank = rank;
                }
        }

        /**
         * GeckoLib keeps this entity's animation state in this cache, which
         * getAnimatableInstanceCache returns.
         */
        private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

        /**
         * Stage is synced so the client can shrink the lying hitbox through onSyncedDataUpdated.
         */
        private static final EntityDataAccessor<Integer> DATA_STAGE =
                        SynchedEntityData.defineId(LogNodeEntity.class, EntityDataSerializers.INT);
        private static final EntityDataAccessor<Integer> DATA_HITS_IN_STAGE =
                        SynchedEntityData.defineId(LogNodeEntity.class, EntityDataSerializers.INT);
        /**
         * Stored as a Size ordinal and clamped when read in getSize.
         */
        private static final EntityDataAccessor<Integer> DATA_SIZE =
                        SynchedEntityData.defineId(LogNodeEntity.class, EntityDataSerializers.INT);
        /**
         * Only UP turns on the segment box in makeBoundingBox and the yaw snapping in lockYaw. Any
         * other direction uses the plain dimensions.
         */
        private static final EntityDataAccessor<net.minecraft.core.Direction> DATA_FACING =
                        SynchedEntityData.defineId(LogNodeEntity.class, EntityDataSerializers.DIRECTION);
        /** Index de la race : recale la hitbox dès sa synchro. */
        private static final EntityDataAccessor<Integer> DATA_VARIANT =
                        SynchedEntityData.defineId(LogNodeEntity.class, EntityDataSerializers.INT);

        private static final float SECTION = 14f;

        /**
         * A Java field, so it stays false until the constructor body runs after super(). Calls to
         * makeBoundingBox made from inside the Mob constructor take the default path.
         */
        private boolean built;
        /** 0 = ne repousse pas. */
        private int regrowMinutes;
        /** Ticks de repos restants avant que le tronc ne réapparaisse. */
        private int restTicks;

        /**
         * No AI and persistence required: the node never moves on its own or despawns, which the
         * empty checkDespawn also ensures.
         */
        public LogNodeEntity(EntityType<? extends Mob> type, Level level) {
                super(type, level);
                this.setNoAi(true);
                this.setInvulnerable(false);
                this.setPersistenceRequired();
                // Pendant la construction de Mob, makeBoundingBox garde la boîte par défaut.
                this.built = true;
        }

        /** Ne disparaît jamais de lui-même. */
        @Override
        public void checkDespawn() {}

        /**
         * Health is 100, but hurt never applies damage. SCALE starts at 1 and setSize overwrites
         * it.
         */
        public static AttributeSupplier.Builder createAttributes() {
                return Mob.createMobAttributes()
                                .add(Attributes.MAX_HEALTH, 100.0D)
                                .add(Attributes.MOVEMENT_SPEED, 0.0D)
                                .add(Attributes.SCALE, 1.0D);
        }

        @Override
        protected void registerGoals() {
                // Statique : aucun comportement.
        }

        /**
         * Defaults: stage 0, no hits, MEDIUM, facing UP and OAK. A node that is never configured
         * is therefore a standing oak trunk.
         */
        @Override
        protected void defineSynchedData(SynchedEntityData.Builder builder) {
                super.defineSynchedData(builder);
                builder.define(DATA_STAGE, 0);
                builder.define(DATA_HITS_IN_STAGE, 0);
                builder.define(DATA_SIZE, Size.MEDIUM.ordinal());
                builder.define(DATA_FACING, net.minecraft.core.Direction.UP);
                builder.define(DATA_VARIANT, Variant.OAK.ordinal());
        }

        /** La race choisit le modèle ET la hitbox (getDefaultDimensions). */
        public void setVariant(Variant variant) {
                // On the server refreshDimensions is called here directly. Clients pick up the
                // change through onSyncedDataUpdated.
                this.entityData.set(DATA_VARIANT, variant.ordinal());
                refreshDimensions();
        }

        /**
         * Tronc couché : petit cube fixe (0.875 bloc), la boîte réelle vient de
         * makeBoundingBox. Sinon : dimensions de la race.
         */
        @Override
        protected EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
                // 0.875 blocks is 14 pixels, the same width (2 × 7) and height (14) that
                // makeBoundingBox uses for the lying segment.
                Variant v = getVariant();
                return v.lying()
                                ? EntityDimensions.fixed(0.875f, 0.875f)
                                : EntityDimensions.fixed(v.width, v.height);
        }

        /** Recale la hitbox quand la race, le stade ou l'orientation changent. */
        @Override
        public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
                super.onSyncedDataUpdated(key);
                // Stage is included because the lying box length depends on it, and facing because
                // only UP uses the segment box.
                if (DATA_VARIANT.equals(key) || DATA_STAGE.equals(key) || DATA_FACING.equals(key)) {
                        refreshDimensions();
                }
        }

        /** Solide tant qu'il est visible. */
        @Override
        public boolean canBeCollidedWith() {
                // While hidden during regrowth, other entities pass through the node.
                return !isInvisible();
        }

        /** Tronc couché à plat : boîte couvrant le segment du stade courant. */
        @Override
        protected AABB makeBoundingBox() {
                // Guard for calls made during construction, before built is set.
                if (!this.built) {
                        return super.makeBoundingBox();
                }
                // Standing variants, or lying ones not facing UP, keep the box built from
                // getDefaultDimensions.
                float[] len = getVariant().lyingLengths();
                if (len == null || getFacing() != net.minecraft.core.Direction.UP) {
                        return super.makeBoundingBox();
                }
                // Converts model pixels to blocks and applies the size scale. MEDIUM gives 1/16,
                // LARGE gives 1.4/16.
                double s = getScale() / 16.0;
                // Centre du segment courant le long de l'axe du tronc (x).
                double x0 = -len[0] / 2.0;
                // Stages past the last index reuse the shortest segment.
                double segLen = len[Math.min(getStage(), len.length - 1)];
                double centre = (x0 + segLen / 2.0) * s;
                double hl = segLen / 2.0 * s;       // demi-longueur
                double hw = 7.0 * s;                // demi-largeur
                double h = 14.0 * s;                // hauteur
                // L'AABB reste alignée sur les axes : on suit l'axe dominant du yaw.
                double rad = Math.toRadians(this.getYRot());
                double cs = Math.cos(rad), sn = Math.sin(rad);
                // (cos, sin) of the yaw is the trunk axis in the X/Z plane. The segment centre is
                // moved along it from the entity position.
                double cx = this.getX() + cs * centre, cz = this.getZ() + sn * centre;
                // The long half-extent goes on whichever world axis the trunk mostly follows, and
                // a tie at 45° goes to X. lockYaw keeps lying trunks at multiples of 90°, so the
                // box is exact for them.
                double ex = Math.abs(cs) >= Math.abs(sn) ? hl : hw;
                double ez = Math.abs(cs) >= Math.abs(sn) ? hw : hl;
                // The box rises from the entity's feet to 14 pixels times the scale.
                return new AABB(cx - ex, this.getY(), cz - ez, cx + ex, this.getY() + h, cz + ez);
        }

        /**
         * Retire les anciennes variantes, fige l'orientation et fait
         * réapparaître le tronc à la fin du repos.
         */
        @Override
        public void tick() {
                super.tick();
                // The early return skips lockYaw and regrowth for a retired node that has just
                // been discarded.
                if (!this.level().isClientSide && getVariant().retired()) {
                        discard();
                        return;
                }
                // Runs on both sides. Only the server snaps the yaw, but both sides rebuild the
                // box.
                lockYaw();
                // Repousse : un tronc abattu réapparaît après le temps de régénération.
                if (!this.level().isClientSide && restTicks > 0 && --restTicks == 0) {
                        // The invisible flag is synced entity state, so clients see the node
                        // return. canBeCollidedWith and isPickable turn back on with it.
                        setInvisible(false);
                        if (this.level() instanceof ServerLevel sl) {
                                // 12 particles spread ±0.4 horizontally and ±0.3 vertically around
                                // half a block above the base.
                                sl.sendParticles(net.minecraft.core.particles.ParticleTypes.HAPPY_VILLAGER,
                                                this.getX(), this.getY() + 0.5D, this.getZ(), 12, 0.4D, 0.3D, 0.4D, 0.0D);
                        }
                }
        }

        /**
         * Hidden nodes cannot be targeted, so they cannot be hit while regrowing.
         */
        @Override
        public boolean isPickable() {
                // Invisible pendant la repousse : non ciblable.
                return !this.isInvisible() && super.isPickable();
        }

        /**
         * Un tronc couché à plat garde un yaw multiple de 90° ; corps et tête
         * suivent toujours ce yaw.
         */
        private void lockYaw() {
                if (!this.level().isClientSide && getVariant().lying() && getFacing() == net.minecraft.core.Direction.UP) {
                        // Rounds to the nearest quarter turn. Example: 100° gives 90°; 225° gives
                        // round(2.5) = 3, so 270°, stored wrapped as -90°.
                        float yaw = Math.round(this.getYRot() / 90f) * 90f;
                        // Écriture seulement si le yaw a changé.
                        if (Math.abs(net.minecraft.util.Mth.wrapDegrees(yaw - this.getYRot())) > 0.01f) {
                                this.setYRot(net.minecraft.util.Mth.wrapDegrees(yaw));
                        }
                }

                // The current and previous-tick head, body and yaw values are all set equal, so
                // rendering has no rotation to interpolate between ticks.
                float frozen = this.getYRot();
                this.yHeadRotO = frozen;
                this.yHeadRot = frozen;
                this.yBodyRotO = frozen;
                this.yBodyRot = frozen;
                this.yRotO = this.getYRot();

                // Recale la boîte sur le yaw courant, côté client comme serveur.
                if (getVariant().lying()) {
                        // Set every tick because the box depends on the yaw, the stage and the
                        // scale. Clients rebuild it from their synced copy.
                        this.setBoundingBox(this.makeBoundingBox());
                }
        }

        /**
         * Together with the empty doPush, the node neither is pushed nor pushes others.
         */
        @Override
        public boolean isPushable() {
                return false;
        }

        @Override
        protected void doPush(Entity entity) {
                // Ne pousse pas les autres entités.
        }

        public Variant getVariant() {
                Variant[] values = Variant.values();
                // Clamps a bad ordinal: a negative one gives OAK and one past the end gives the
                // last constant.
                return values[Math.max(0, Math.min(values.length - 1, this.entityData.get(DATA_VARIANT)))];
        }

        /**
         * Same value as stage().
         */
        public int getStage() {
                return this.entityData.get(DATA_STAGE);
        }

        protected net.minecraft.network.chat.Component getTypeName() {
                // A switch expression over the enum with no default must be exhaustive. Adding a
                // Variant without a name here is a compile error.
                return net.minecraft.network.chat.Component.literal(switch (getVariant()) {
                        case OAK -> "Tronc de chêne";
                        case STUMP -> "Souche de chêne";
                        case BIRCH -> "Bouleau couché";
                        case PILE -> "Tas de bûches d'épicéa";
                        case MAPLE, MAPLE_B, MAPLE_C -> "Érable abattu";
                        case OAK_FALLEN, OAK_FALLEN_B, OAK_FALLEN_C -> "Chêne abattu";
                        case BIRCH_FALLEN, BIRCH_FALLEN_B, BIRCH_FALLEN_C -> "Bouleau abattu";
                        case DARK_OAK_FALLEN, DARK_OAK_FALLEN_B, DARK_OAK_FALLEN_C -> "Chêne noir abattu";
                        case MANGROVE_FALLEN, MANGROVE_FALLEN_B, MANGROVE_FALLEN_C -> "Palétuvier abattu";
                        case CHERRY_FALLEN, CHERRY_FALLEN_B, CHERRY_FALLEN_C -> "Cerisier abattu";
                        case SPRUCE_FALLEN, SPRUCE_FALLEN_B, SPRUCE_FALLEN_C -> "Épicéa abattu";
                        case SILVER_FIR_FALLEN, SILVER_FIR_FALLEN_B, SILVER_FIR_FALLEN_C -> "Sapin argenté abattu";
                        case PALM_TRUNK_FALLEN, PALM_TRUNK_FALLEN_B, PALM_TRUNK_FALLEN_C -> "Palmier abattu";
                        case JUNGLE_FALLEN, JUNGLE_FALLEN_B, JUNGLE_FALLEN_C -> "Acajou abattu";
                        case ACACIA_FALLEN, ACACIA_FALLEN_B, ACACIA_FALLEN_C -> "Acacia abattu";
                        case PALM -> "Palmier tombé";
                        case SILVER_FIR -> "Chantier de sapin argenté";
                        case SHADEWOOD -> "Souche d'ombrier";
                        case VOIDWOOD -> "Tronc fracturé de vidal";
                });
        }

        public net.minecraft.core.Direction getFacing() {
                return this.entityData.get(DATA_FACING);
        }

        /**
         * Sets both the synced ordinal and the SCALE attribute, and only the ordinal is written to
         * NBT. readAdditionalSaveData rebuilds the attribute from it.
         */
        public void setSize(Size size) {
                this.entityData.set(DATA_SIZE, size.ordinal());
                this.getAttribute(Attributes.SCALE).setBaseValue(size.scale);
        }

        /**
         * Clamped like getVariant, so an out-of-range NBT value still gives a valid size.
         */
        private Size getSize() {
                int i = this.entityData.get(DATA_SIZE);
                Size[] values = Size.values();
                return values[Math.max(0, Math.min(values.length - 1, i))];
        }

        public void setFacing(net.minecraft.core.Direction facing) {
                this.entityData.set(DATA_FACING, facing);
        }

        /** Seul un dégât qui ignore l'invulnérabilité retire le tronc. */
        @Override
        public boolean hurt(DamageSource source, float amount) {
                // Any damage with this tag discards the node on the server. All other damage
                // returns false and changes nothing, so health never drops.
                if (source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                        if (!this.level().isClientSide) this.discard();
                        return true;
                }
                return false;
        }

        @Override
        public void addAdditionalSaveData(CompoundTag tag) {
                super.addAdditionalSaveData(tag);
                // The stage, hits, size and variant are written as raw ints, with size and variant
                // as ordinals. Facing is written by name.
                tag.putInt("RegrowMinutes", regrowMinutes);
                tag.putInt("RestTicks", restTicks);
                tag.putInt("Stage", this.entityData.get(DATA_STAGE));
                tag.putInt("HitsInStage", this.entityData.get(DATA_HITS_IN_STAGE));
                tag.putInt("NodeSize", this.entityData.get(DATA_SIZE));
                tag.putString("Facing", getFacing().getName());
                tag.putInt("Variant", this.entityData.get(DATA_VARIANT));
        }

        @Override
        public void readAdditionalSaveData(CompoundTag tag) {
                super.readAdditionalSaveData(tag);
                // A missing int key reads as 0. A node with no tags therefore loads as SMALL and
                // OAK, not the MEDIUM default from defineSynchedData.
                regrowMinutes = tag.getInt("RegrowMinutes");
                restTicks = tag.getInt("RestTicks");
                this.entityData.set(DATA_STAGE, tag.getInt("Stage"));
                this.entityData.set(DATA_HITS_IN_STAGE, tag.getInt("HitsInStage"));
                this.entityData.set(DATA_SIZE, tag.getInt("NodeSize"));
                // A missing or unknown name makes byName return null, so the facing falls back to
                // UP.
                net.minecraft.core.Direction facing = net.minecraft.core.Direction.byName(tag.getString("Facing"));
                this.entityData.set(DATA_FACING, facing != null ? facing : net.minecraft.core.Direction.UP);
                this.entityData.set(DATA_VARIANT, tag.getInt("Variant"));
                // Called after every field is set, so the box reflects the loaded variant, stage
                // and facing. The scale comes next through the clamped size.
                refreshDimensions();
                this.getAttribute(Attributes.SCALE).setBaseValue(getSize().scale);
        }

        @Override
        @Nullable
        protected SoundEvent getHurtSound(DamageSource source) {
                return SoundEvents.WOOD_HIT;
        }

        @Override
        @Nullable
        protected SoundEvent getDeathSound() {
                return SoundEvents.WOOD_BREAK;
        }

        @Override
        public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
                // The idle state plays an empty animation with 5-tick transitions. The "hit"
                // trigger name must match the one playHit passes to broadcastTriggerAnim.
                controllers.add(new AnimationController<>(this, "controller", 5,
                                state -> state.setAndContinue(RawAnimation.begin()))
                                .triggerableAnim("hit", RawAnimation.begin().then("animation.oak_log.hit", Animation.LoopType.PLAY_ONCE))
                                .receiveTriggeredAnimations());
        }

        @Override
        public AnimatableInstanceCache getAnimatableInstanceCache() {
                return this.cache;
        }

        /**
         * Sends the entity id with the controller and animation names to every player on the
         * server, wherever they are.
         */
        private void broadcastTriggerAnim(String controllerName, String animName) {
                TriggerAnimPacket packet = new TriggerAnimPacket(this.getId(), controllerName, animName);
                PacketDistributor.sendToAllPlayers(packet);
        }

        @Override
        public int stage() {
                return this.entityData.get(DATA_STAGE);
        }

        @Override
        public int maxStage() {
                return MAX_STAGE;
        }

        @Override
        public int stagePoints() {
                return this.entityData.get(DATA_HITS_IN_STAGE);
        }

        @Override
        public void setStagePoints(int points) {
                this.entityData.set(DATA_HITS_IN_STAGE, points);
        }

        @Override
        public void setStage(int stage) {
                // On a lying trunk this resizes the box, through onSyncedDataUpdated on clients
                // and through lockYaw's per-tick rebuild on the server.
                this.entityData.set(DATA_STAGE, stage);
        }

        @Override
        public int requiredRank() {
                return getVariant().rank;
        }

        @Override
        public int stageHp() {
                // The points needed per stage. For example, MEDIUM PALM needs 4 × 3 = 12.
                return getSize().hitsPerStage * requiredRank();
        }

        @Override
        public boolean needsPickaxe() {
                return false;
        }

        @Override
        public net.minecraft.world.item.ItemStack dropStack(int n) {
                // n is used as the stack count as given.
                return new net.minecraft.world.item.ItemStack(getVariant().drop.get(), n);
        }

        @Override
        public String questId() {
                return getVariant().model;
        }

        @Override
        public void playHit() {
                // The pitches are randomised within 0.82–0.94 and 0.70–0.80. Then the "hit"
                // animation goes to all players.
                this.playSound(net.minecraft.sounds.SoundEvents.WOOD_BREAK, 1.0F,
                                0.82F + this.level().random.nextFloat() * 0.12F);
                this.playSound(net.minecraft.sounds.SoundEvents.WOOD_HIT, 0.8F,
                                0.7F + this.level().random.nextFloat() * 0.1F);
                broadcastTriggerAnim("controller", "hit");
        }

        /**
         * Tronc abattu : retiré s'il ne repousse pas, sinon caché et remis au
         * premier stade jusqu'à la fin du repos.
         */
        @Override
        public void finish() {
                // With no regrowth configured, the node is removed for good.
                if (regrowMinutes <= 0) {
                        this.discard();
                        return;
                }
                // 1200 ticks is one minute at 20 ticks per second. For example, 3 minutes gives
                // 3600 ticks for tick to count down.
                restTicks = regrowMinutes * 1200;
                this.setInvisible(true);
                // Resetting to stage 0 makes the node reappear whole, with the full-length lying
                // box.
                setStage(0);
                setStagePoints(0);
        }

        public void setRegrowMinutes(int minutes) {
                // Negative values are clamped to 0, which means the node does not regrow.
                this.regrowMinutes = Math.max(0, minutes);
        }

        public int regrowMinutes() {
                return regrowMinutes;
        }
}
