/*
 * Declares every entity type of the mod as a lazy holder on one shared DeferredRegister and wires
 * in the data the game needs before those types can live in a world. Class loading runs the static
 * field initializers and the WildKind block in textual order, which only queues builder suppliers;
 * the suppliers run later, when the entity-type registry is built. register must be called with
 * the mod event bus first, because it attaches that register and the two listeners. Once
 * registration is done, registerAttributes gives each living type its default attribute supplier
 * and registerSeaSpawns sets placement rules for the sea and shore creatures, both reading the
 * types through the holders' get().
 */
package com.dornetor.mod;

import com.dornetor.mod.drakonin.DrakoninBabyEntity;
import com.dornetor.mod.drakonin.DrakoninEggEntity;
import com.dornetor.mod.drakonin.DrakoninEntity;
import com.dornetor.mod.drakonin.DrakoninSpellEntity;
import com.dornetor.mod.entity.AuctionNpcEntity;
import com.dornetor.mod.entity.BabyDeerEntity;
import com.dornetor.mod.entity.BearEntity;
import com.dornetor.mod.entity.BoarEntity;
import com.dornetor.mod.entity.ButterflyEntity;
import com.dornetor.mod.entity.CannonballEntity;
import com.dornetor.mod.entity.DeerEntity;
import com.dornetor.mod.entity.CrateEntity;
import com.dornetor.mod.entity.CrystalGolemEntity;
import com.dornetor.mod.entity.CrystalSpikeEntity;
import com.dornetor.mod.entity.CubeeEntity;
import com.dornetor.mod.entity.CubikEntity;
import com.dornetor.mod.entity.CustomMobEntity;
import com.dornetor.mod.entity.DarkSwarmEntity;
import com.dornetor.mod.entity.DuckEntity;
import com.dornetor.mod.entity.ElvaniaBoatEntity;
import com.dornetor.mod.entity.EntEntity;
import com.dornetor.mod.entity.EntRootsEntity;
import com.dornetor.mod.entity.ForgeAutomatonEntity;
import com.dornetor.mod.entity.ForgeMasterEntity;
import com.dornetor.mod.entity.GoblinEntity;
import com.dornetor.mod.entity.GolemStoneEntity;
import com.dornetor.mod.entity.GreyWolfEntity;
import com.dornetor.mod.entity.GuardianStatueEntity;
import com.dornetor.mod.entity.HabitatEntity;
import com.dornetor.mod.entity.HareEntity;
import com.dornetor.mod.entity.HedgehogEntity;
import com.dornetor.mod.entity.IronOreNodeEntity;
import com.dornetor.mod.entity.KrakenEntity;
import com.dornetor.mod.entity.KrakenTentacleEntity;
import com.dornetor.mod.entity.LevelZombieEntity;
import com.dornetor.mod.entity.LogNodeEntity;
import com.dornetor.mod.entity.MimiqueEntity;
import com.dornetor.mod.entity.MossSentinelEntity;
import com.dornetor.mod.entity.PeacockEntity;
import com.dornetor.mod.entity.RootQueenEntity;
import com.dornetor.mod.entity.SeaCreatureEntity;
import com.dornetor.mod.entity.ShipwrightEntity;
import com.dornetor.mod.entity.ShoreCreatureEntity;
import com.dornetor.mod.entity.SmokeCloudEntity;
import com.dornetor.mod.entity.SongbirdEntity;
import com.dornetor.mod.entity.SpellVfxEntity;
import com.dornetor.mod.entity.SporeToadEntity;
import com.dornetor.mod.entity.SquirrelEntity;
import com.dornetor.mod.entity.SummonCircleEntity;
import com.dornetor.mod.entity.SummonVfxEntity;
import com.dornetor.mod.entity.ThornVineEntity;
import com.dornetor.mod.entity.ThornlingEntity;
import com.dornetor.mod.entity.TierRobes;
import com.dornetor.mod.entity.TrainingDummyEntity;
import com.dornetor.mod.entity.VineLurkerEntity;
import com.dornetor.mod.entity.WildAnimalEntity;
import com.dornetor.mod.entity.WildKind;
import com.dornetor.mod.entity.cuboss.CubossFrostyEntity;
import com.dornetor.mod.entity.cuboss.CubossSlimeEntity;
import com.dornetor.mod.entity.cuboss.CubossVfxEntity;
import com.dornetor.mod.entity.cuboss.FrostPillarEntity;
import com.dornetor.mod.entity.cuboss.FrostyMinions;
import com.dornetor.mod.entity.cuboss.SlimeBulletEntity;
import com.dornetor.mod.entity.cuboss.SlimeMinionEntity;
import com.dornetor.mod.entity.elite.EliteFlyerEntity;
import com.dornetor.mod.entity.elite.EliteProjectileEntity;
import com.dornetor.mod.entity.npc.EstateAgentEntity;
import com.dornetor.mod.entity.npc.FoxNpcEntity;
import com.dornetor.mod.entity.npc.PlayerDoubleEntity;
import com.dornetor.mod.ship.PirateSkeleton;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.WreckBarrelEntity;
import com.dornetor.mod.yokibird.YokibirdBabyEntity;
import com.dornetor.mod.yokibird.YokibirdEggEntity;
import com.dornetor.mod.yokibird.YokibirdEntity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.SpawnPlacementTypes;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent;
import net.neoforged.neoforge.event.entity.RegisterSpawnPlacementsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers all custom entity types of the mod, their attributes and their spawn placements.
 */
public class FoxEntities {

    /**
     * Shared by every holder in this class and by the WILD loop. Each name queued here becomes
     * foxdeathmod:<name>, and queuing the same name twice fails with a duplicate-registration
     * error, so new entries and WildKind ids must not reuse a name already present. Calling get()
     * on any holder before the entity-type registry is built fails; within this class only the
     * event listeners read them.
     */
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "foxdeathmod");

    /**
     * MISC keeps the type out of the natural spawner's category loop, so it appears only where
     * code spawns it. The string given to build matches the registry name in every entry of this
     * class; keep both in step when renaming. A tracking range of 64 chunks is 1024 blocks
     * nominally, but the server view distance caps the range actually used.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SummonVfxEntity>> SUMMON_VFX =
            ENTITY_TYPES.register("summon_vfx", () -> EntityType.Builder
                    .<SummonVfxEntity>of(SummonVfxEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F).clientTrackingRange(64).build("summon_vfx"));

    /**
     * CREATURE counts toward the passive-animal spawn cap. 0.6 by 0.6 gives a hitbox 0.6 blocks on
     * each side, and with no eyeHeight call the eye sits at the builder default of 0.85 × 0.6 =
     * 0.51.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CubeeEntity>> CUBEE =
            ENTITY_TYPES.register("cubee", () -> EntityType.Builder
                    .<CubeeEntity>of(CubeeEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 0.6F)
                    .clientTrackingRange(48)
                    .build("cubee"));

    /**
     * Uses the same 0.6 by 1.95 box as the vanilla zombie, so it fits through gaps one block wide
     * and two high; the default eye height works out to 0.85 × 1.95 ≈ 1.66.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CustomMobEntity>> CUSTOM_MOB =
            ENTITY_TYPES.register("custom_mob", () -> EntityType.Builder
                    .<CustomMobEntity>of(CustomMobEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(48)
                    .build("custom_mob"));

    /**
     * MISC yet given attributes in registerAttributes: the category only removes it from natural
     * spawning and does not stop it being a living entity. At 2.7 high it needs three clear blocks
     * of headroom.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<AuctionNpcEntity>> AUCTION_NPC =
            ENTITY_TYPES.register("auction_npc", () -> EntityType.Builder
                    .<AuctionNpcEntity>of(AuctionNpcEntity::new, MobCategory.MISC)
                    .sized(1.0F, 2.7F)
                    .clientTrackingRange(48)
                    .build("auction_npc"));

    /**
     * A 1.6-block cube, so it cannot pass a single-block opening. Like the auction entity it is
     * MISC but still receives attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrateEntity>> CRATE =
            ENTITY_TYPES.register("crate", () -> EntityType.Builder
                    .<CrateEntity>of(CrateEntity::new, MobCategory.MISC)
                    .sized(1.6F, 1.6F)
                    .clientTrackingRange(48)
                    .build("crate"));

    /**
     * MONSTER types count toward the hostile spawn cap. The 80-chunk range is 1280 blocks
     * nominally, well beyond normal view distances.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EntEntity>> ENT =
            ENTITY_TYPES.register("ent", () -> EntityType.Builder
                    .<EntEntity>of(EntEntity::new, MobCategory.MONSTER)
                    .sized(1.4F, 3.3F)
                    .clientTrackingRange(80)
                    .build("ent"));

    /**
     * fireImmune makes fire and lava deal it no damage and suppresses the burning overlay. At 4.6
     * high it needs five clear blocks; the 96-chunk range is 1536 blocks nominally, so the view
     * distance is what actually bounds it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RootQueenEntity>> ROOT_QUEEN =
            ENTITY_TYPES.register("root_queen", () -> EntityType.Builder
                    .<RootQueenEntity>of(RootQueenEntity::new, MobCategory.MONSTER)
                    .sized(1.8F, 4.6F)
                    .clientTrackingRange(96)
                    .fireImmune()
                    .build("root_queen"));

    /**
     * Shares its 0.9 by 2.6 box and 64-chunk range with GUARDIAN_STATUE; a change to one is not
     * carried over to the other.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThornVineEntity>> THORN_VINE =
            ENTITY_TYPES.register("thorn_vine", () -> EntityType.Builder
                    .<ThornVineEntity>of(ThornVineEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.6F)
                    .clientTrackingRange(64)
                    .build("thorn_vine"));

    /**
     * 0.7 by 0.8 stays under one block in both directions, so it passes single-block gaps.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ThornlingEntity>> THORNLING =
            ENTITY_TYPES.register("thornling", () -> EntityType.Builder
                    .<ThornlingEntity>of(ThornlingEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 0.8F)
                    .clientTrackingRange(48)
                    .build("thornling"));

    /**
     * Registered as MONSTER, so it shares the hostile spawn cap with the other monsters here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GuardianStatueEntity>> GUARDIAN_STATUE =
            ENTITY_TYPES.register("guardian_statue", () -> EntityType.Builder
                    .<GuardianStatueEntity>of(GuardianStatueEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 2.6F)
                    .clientTrackingRange(64)
                    .build("guardian_statue"));

    public static final DeferredHolder<EntityType<?>, EntityType<DarkSwarmEntity>> DARK_SWARM =
            ENTITY_TYPES.register("dark_swarm", () -> EntityType.Builder
                    .<DarkSwarmEntity>of(DarkSwarmEntity::new, MobCategory.MONSTER)
                    .sized(0.8F, 0.8F)
                    .clientTrackingRange(48)
                    .build("dark_swarm"));

    /**
     * Wider than tall at 1.0 by 0.9, so it fits under a one-block ceiling.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SporeToadEntity>> SPORE_TOAD =
            ENTITY_TYPES.register("spore_toad", () -> EntityType.Builder
                    .<SporeToadEntity>of(SporeToadEntity::new, MobCategory.MONSTER)
                    .sized(1.0F, 0.9F)
                    .clientTrackingRange(48)
                    .build("spore_toad"));

    /**
     * 0.8 by 1.7 fits a one-by-two opening; its default eye height is 0.85 × 1.7 = 1.445.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VineLurkerEntity>> VINE_LURKER =
            ENTITY_TYPES.register("vine_lurker", () -> EntityType.Builder
                    .<VineLurkerEntity>of(VineLurkerEntity::new, MobCategory.MONSTER)
                    .sized(0.8F, 1.7F)
                    .clientTrackingRange(48)
                    .build("vine_lurker"));

    /**
     * fireImmune is called here before clientTrackingRange while ROOT_QUEEN calls it after; the
     * builder setters only record values until build, so their order has no effect.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ForgeAutomatonEntity>> FORGE_AUTOMATON =
            ENTITY_TYPES.register("forge_automaton", () -> EntityType.Builder
                    .<ForgeAutomatonEntity>of(ForgeAutomatonEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 1.6F)
                    .fireImmune()
                    .clientTrackingRange(48)
                    .build("forge_automaton"));

    /**
     * Shares fire immunity with the automaton; at 1.6 wide and 3.0 tall it needs a space two
     * blocks wide and three high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ForgeMasterEntity>> FORGE_MASTER =
            ENTITY_TYPES.register("forge_master", () -> EntityType.Builder
                    .<ForgeMasterEntity>of(ForgeMasterEntity::new, MobCategory.MONSTER)
                    .sized(1.6F, 3.0F)
                    .fireImmune()
                    .clientTrackingRange(64)
                    .build("forge_master"));

    /**
     * updateInterval(1) sends position updates every tick instead of the builder default of every
     * third tick. noSave keeps it out of the chunk data, so it is gone after its chunk unloads or
     * the server restarts. registerAttributes has no entry for it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EntRootsEntity>> ENT_ROOTS =
            ENTITY_TYPES.register("ent_roots", () -> EntityType.Builder
                    .<EntRootsEntity>of(EntRootsEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.0F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .noSave()
                    .build("ent_roots"));

    /**
     * A 6-chunk range is 96 blocks, so clients farther away never see the stone even though it
     * updates every tick. It is not saved with its chunk and has no attributes entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GolemStoneEntity>> GOLEM_STONE =
            ENTITY_TYPES.register("golem_stone", () -> EntityType.Builder
                    .<GolemStoneEntity>of(GolemStoneEntity::new, MobCategory.MISC)
                    .sized(0.45F, 0.45F)
                    .clientTrackingRange(6)
                    .updateInterval(1)
                    .noSave()
                    .build("golem_stone"));

    /**
     * eyeHeight(0.5) overrides the default 0.85 × 0.6 = 0.51. The 3.0 width gives a 3 by 3
     * footprint even though the hull is only 0.6 high, so it needs three blocks of clear width.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ElvaniaBoatEntity>> ELVANIA_BOAT =
            ENTITY_TYPES.register("elvania_boat", () -> EntityType.Builder
                    .<ElvaniaBoatEntity>of(ElvaniaBoatEntity::new, MobCategory.MISC)
                    .sized(3.0F, 0.6F)
                    .eyeHeight(0.5F)
                    .clientTrackingRange(12)
                    .build("elvania_boat"));

    /**
     * eyeHeight(1.62) replaces the default 0.85 × 1.95 ≈ 1.66. The 10-chunk range is 160 blocks,
     * far shorter than most types here.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShipwrightEntity>> SHIPWRIGHT =
            ENTITY_TYPES.register("shipwright", () -> EntityType.Builder
                    .<ShipwrightEntity>of(ShipwrightEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .build("shipwright"));

    /**
     * updateInterval(2) sends position every second tick, between the every-tick projectiles and
     * the default of three. Without noSave, barrels are written out with their chunk; there is no
     * attributes entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<WreckBarrelEntity>> WRECK_BARREL =
            ENTITY_TYPES.register("wreck_barrel", () -> EntityType.Builder
                    .<WreckBarrelEntity>of(WreckBarrelEntity::new, MobCategory.MISC)
                    .sized(0.85F, 0.85F)
                    .clientTrackingRange(8)
                    .updateInterval(2)
                    .build("wreck_barrel"));

    /**
     * A one-block cube updated every tick with a 32-chunk (512-block) range; unlike the spell and
     * projectile types it is saved with its chunk. No attributes are put for it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShipEntity>> SHIP =
            ENTITY_TYPES.register("ship", () -> EntityType.Builder
                    .<ShipEntity>of(ShipEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(32)
                    .updateInterval(1)
                    .build("ship"));

    /**
     * The 1.1 width needs a gap two blocks wide, while 1.7 high fits under a two-block ceiling.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<MossSentinelEntity>> MOSS_SENTINEL =
            ENTITY_TYPES.register("moss_sentinel", () -> EntityType.Builder
                    .<MossSentinelEntity>of(MossSentinelEntity::new, MobCategory.MONSTER)
                    .sized(1.1F, 1.7F)
                    .clientTrackingRange(64)
                    .build("moss_sentinel"));

    /**
     * The egg is MISC and kept out of natural spawning, while the baby and adult are CREATURE; all
     * three still get attributes, so every stage is a living entity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrakoninEggEntity>> DRAKONIN_EGG =
            ENTITY_TYPES.register("drakonin_egg", () -> EntityType.Builder
                    .<DrakoninEggEntity>of(DrakoninEggEntity::new, MobCategory.MISC)
                    .sized(0.7F, 0.8F)
                    .clientTrackingRange(48)
                    .build("drakonin_egg"));

    /**
     * Default eye height is 0.85 × 0.9 ≈ 0.77.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrakoninBabyEntity>> DRAKONIN_BABY =
            ENTITY_TYPES.register("drakonin_baby", () -> EntityType.Builder
                    .<DrakoninBabyEntity>of(DrakoninBabyEntity::new, MobCategory.CREATURE)
                    .sized(0.8F, 0.9F)
                    .clientTrackingRange(64)
                    .build("drakonin_baby"));

    /**
     * The adult is wider than tall at 1.6 by 1.5 and is tracked out to 96 chunks, 1536 blocks
     * nominally.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrakoninEntity>> DRAKONIN =
            ENTITY_TYPES.register("drakonin", () -> EntityType.Builder
                    .<DrakoninEntity>of(DrakoninEntity::new, MobCategory.CREATURE)
                    .sized(1.6F, 1.5F)
                    .clientTrackingRange(96)
                    .build("drakonin"));

    /**
     * Same arrangement as the drakonin types: a MISC egg, CREATURE young and adult, and attributes
     * for all three.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YokibirdEggEntity>> YOKIBIRD_EGG =
            ENTITY_TYPES.register("yokibird_egg", () -> EntityType.Builder
                    .<YokibirdEggEntity>of(YokibirdEggEntity::new, MobCategory.MISC)
                    .sized(0.6F, 0.7F)
                    .clientTrackingRange(48)
                    .build("yokibird_egg"));

    public static final DeferredHolder<EntityType<?>, EntityType<YokibirdBabyEntity>> YOKIBIRD_BABY =
            ENTITY_TYPES.register("yokibird_baby", () -> EntityType.Builder
                    .<YokibirdBabyEntity>of(YokibirdBabyEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 0.9F)
                    .clientTrackingRange(64)
                    .build("yokibird_baby"));

    /**
     * 2.1 high needs three blocks of headroom; its eye height defaults to 0.85 × 2.1 = 1.785.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<YokibirdEntity>> YOKIBIRD =
            ENTITY_TYPES.register("yokibird", () -> EntityType.Builder
                    .<YokibirdEntity>of(YokibirdEntity::new, MobCategory.CREATURE)
                    .sized(1.0F, 2.1F)
                    .clientTrackingRange(96)
                    .build("yokibird"));

    /**
     * Every-tick updates and noSave: the spell is never written to disk, and it has no attributes
     * entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DrakoninSpellEntity>> DRAKONIN_SPELL =
            ENTITY_TYPES.register("drakonin_spell", () -> EntityType.Builder
                    .<DrakoninSpellEntity>of(DrakoninSpellEntity::new, MobCategory.MISC)
                    .sized(1.0F, 1.0F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .noSave()
                    .build("drakonin_spell"));

    /**
     * MISC, so it is kept out of natural spawning, yet it is given attributes from
     * TrainingDummyEntity.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TrainingDummyEntity>> TRAINING_DUMMY =
            ENTITY_TYPES.register("training_dummy", () -> EntityType.Builder
                    .<TrainingDummyEntity>of(TrainingDummyEntity::new, MobCategory.MISC)
                    .sized(0.8F, 2.1F)
                    .clientTrackingRange(64)
                    .build("training_dummy"));

    /**
     * A 3.4-block cube registered as MISC with attributes; it needs a space four blocks wide, deep
     * and high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CubikEntity>> CUBIK =
            ENTITY_TYPES.register("cubik", () -> EntityType.Builder
                    .<CubikEntity>of(CubikEntity::new, MobCategory.MISC)
                    .sized(3.4F, 3.4F)
                    .clientTrackingRange(64)
                    .build("cubik"));

    /**
     * 5.0 by 5.8 gives a 5 by 5 footprint six blocks high. With a 96-chunk range, the server view
     * distance rather than this value bounds who sees it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CubossSlimeEntity>> CUBOSS_SLIME =
            ENTITY_TYPES.register("cuboss_slime", () -> EntityType.Builder
                    .<CubossSlimeEntity>of(CubossSlimeEntity::new, MobCategory.MONSTER)
                    .sized(5.0F, 5.8F)
                    .clientTrackingRange(96)
                    .build("cuboss_slime"));

    /**
     * 0.7 by 0.66 fits through single-block gaps.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SlimeMinionEntity>> SLIME_MINION =
            ENTITY_TYPES.register("slime_minion", () -> EntityType.Builder
                    .<SlimeMinionEntity>of(SlimeMinionEntity::new, MobCategory.MONSTER)
                    .sized(0.7F, 0.66F)
                    .clientTrackingRange(64)
                    .build("slime_minion"));

    /**
     * A 0.4 cube updated every tick and never saved; no attributes entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SlimeBulletEntity>> SLIME_BULLET =
            ENTITY_TYPES.register("slime_bullet", () -> EntityType.Builder
                    .<SlimeBulletEntity>of(SlimeBulletEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .noSave()
                    .build("slime_bullet"));

    /**
     * noSave without updateInterval, so it keeps the builder default of a position update every
     * third tick.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CubossVfxEntity>> CUBOSS_VFX =
            ENTITY_TYPES.register("cuboss_vfx", () -> EntityType.Builder
                    .<CubossVfxEntity>of(CubossVfxEntity::new, MobCategory.MISC)
                    .sized(0.5F, 0.5F)
                    .clientTrackingRange(96)
                    .noSave()
                    .build("cuboss_vfx"));

    /**
     * The 2.4 width needs three clear blocks; the 80-chunk range is 1280 blocks nominally.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrystalGolemEntity>> CRYSTAL_GOLEM =
            ENTITY_TYPES.register("crystal_golem", () -> EntityType.Builder
                    .<CrystalGolemEntity>of(CrystalGolemEntity::new, MobCategory.MONSTER)
                    .sized(2.4F, 3.0F)
                    .clientTrackingRange(80)
                    .build("crystal_golem"));

    /**
     * Every-tick updates and noSave, with no attributes entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CrystalSpikeEntity>> CRYSTAL_SPIKE =
            ENTITY_TYPES.register("crystal_spike", () -> EntityType.Builder
                    .<CrystalSpikeEntity>of(CrystalSpikeEntity::new, MobCategory.MISC)
                    .sized(1.5F, 1.4F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .noSave()
                    .build("crystal_spike"));

    /**
     * MISC, saved with its chunk and without an attributes entry; 3.0 by 1.0 is a 3 by 3 footprint
     * one block high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HabitatEntity>> HABITAT =
            ENTITY_TYPES.register("habitat", () -> EntityType.Builder
                    .<HabitatEntity>of(HabitatEntity::new, MobCategory.MISC)
                    .sized(3.0F, 1.0F)
                    .clientTrackingRange(96)
                    .build("habitat"));

    /**
     * 4.0 by 4.7 needs a four-by-four space five blocks high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CubossFrostyEntity>> CUBOSS_FROSTY =
            ENTITY_TYPES.register("cuboss_frosty", () -> EntityType.Builder
                    .<CubossFrostyEntity>of(CubossFrostyEntity::new, MobCategory.MONSTER)
                    .sized(4.0F, 4.7F)
                    .clientTrackingRange(96)
                    .build("cuboss_frosty"));

    /**
     * MONSTER yet noSave: unlike the other monsters here, these minions are dropped when their
     * chunk unloads. The three FrostyMinions types share this pattern and the 64-chunk range.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostyMinions.Sngome>> FROSTY_SNGOME =
            ENTITY_TYPES.register("frosty_sngome", () -> EntityType.Builder
                    .<FrostyMinions.Sngome>of(FrostyMinions.Sngome::new, MobCategory.MONSTER)
                    .sized(1.2F, 1.2F)
                    .clientTrackingRange(64)
                    .noSave()
                    .build("frosty_sngome"));
    public static final DeferredHolder<EntityType<?>, EntityType<FrostyMinions.SnowBlob>> FROSTY_SNOW_BLOB =
            ENTITY_TYPES.register("frosty_snow_blob", () -> EntityType.Builder
                    .<FrostyMinions.SnowBlob>of(FrostyMinions.SnowBlob::new, MobCategory.MONSTER)
                    .sized(1.2F, 1.0F)
                    .clientTrackingRange(64)
                    .noSave()
                    .build("frosty_snow_blob"));
    public static final DeferredHolder<EntityType<?>, EntityType<FrostyMinions.SnowShard>> FROSTY_SNOW_SHARD =
            ENTITY_TYPES.register("frosty_snow_shard", () -> EntityType.Builder
                    .<FrostyMinions.SnowShard>of(FrostyMinions.SnowShard::new, MobCategory.MONSTER)
                    .sized(0.8F, 0.5F)
                    .clientTrackingRange(64)
                    .noSave()
                    .build("frosty_snow_shard"));

    /**
     * 3.0 by 6.5 is a 3 by 3 column seven blocks tall; it is not saved and has no attributes
     * entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FrostPillarEntity>> FROST_PILLAR =
            ENTITY_TYPES.register("frost_pillar", () -> EntityType.Builder
                    .<FrostPillarEntity>of(FrostPillarEntity::new, MobCategory.MISC)
                    .sized(3.0F, 6.5F)
                    .clientTrackingRange(96)
                    .noSave()
                    .build("frost_pillar"));

    /**
     * Same vanilla zombie box as CUSTOM_MOB.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LevelZombieEntity>> LEVEL_ZOMBIE =
            ENTITY_TYPES.register("level_zombie", () -> EntityType.Builder
                    .<LevelZombieEntity>of(LevelZombieEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.95F)
                    .clientTrackingRange(64)
                    .build("level_zombie"));

    /**
     * 1.7 by 1.9 needs a space two blocks wide and two high.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BearEntity>> BEAR =
            ENTITY_TYPES.register("bear", () -> EntityType.Builder
                    .<BearEntity>of(BearEntity::new, MobCategory.CREATURE)
                    .sized(1.7F, 1.9F).clientTrackingRange(64).build("bear"));
    /**
     * SNOW_HARE copies this 0.5 by 0.6 box and, in registerAttributes, these attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HareEntity>> HARE =
            ENTITY_TYPES.register("hare", () -> EntityType.Builder
                    .<HareEntity>of(HareEntity::new, MobCategory.CREATURE)
                    .sized(0.5F, 0.6F).clientTrackingRange(48).build("hare"));
    /**
     * WHITE_WOLF copies this 0.9 by 1.1 box and these attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GreyWolfEntity>> GREY_WOLF =
            ENTITY_TYPES.register("grey_wolf", () -> EntityType.Builder
                    .<GreyWolfEntity>of(GreyWolfEntity::new, MobCategory.CREATURE)
                    .sized(0.9F, 1.1F).clientTrackingRange(64).build("grey_wolf"));
    /**
     * 1.5 high on a 0.7 footprint; the default eye height is 0.85 × 1.5 = 1.275.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PeacockEntity>> PEACOCK =
            ENTITY_TYPES.register("peacock", () -> EntityType.Builder
                    .<PeacockEntity>of(PeacockEntity::new, MobCategory.CREATURE)
                    .sized(0.7F, 1.5F).clientTrackingRange(64).build("peacock"));
    public static final DeferredHolder<EntityType<?>, EntityType<SquirrelEntity>> SQUIRREL =
            ENTITY_TYPES.register("squirrel", () -> EntityType.Builder
                    .<SquirrelEntity>of(SquirrelEntity::new, MobCategory.CREATURE)
                    .sized(0.45F, 0.5F).clientTrackingRange(48).build("squirrel"));
    public static final DeferredHolder<EntityType<?>, EntityType<SongbirdEntity>> SONGBIRD =
            ENTITY_TYPES.register("songbird", () -> EntityType.Builder
                    .<SongbirdEntity>of(SongbirdEntity::new, MobCategory.CREATURE)
                    .sized(0.3F, 0.4F).clientTrackingRange(48).build("songbird"));
    public static final DeferredHolder<EntityType<?>, EntityType<DuckEntity>> DUCK =
            ENTITY_TYPES.register("duck", () -> EntityType.Builder
                    .<DuckEntity>of(DuckEntity::new, MobCategory.CREATURE)
                    .sized(0.5F, 0.7F).clientTrackingRange(48).build("duck"));
    public static final DeferredHolder<EntityType<?>, EntityType<HedgehogEntity>> HEDGEHOG =
            ENTITY_TYPES.register("hedgehog", () -> EntityType.Builder
                    .<HedgehogEntity>of(HedgehogEntity::new, MobCategory.CREATURE)
                    .sized(0.45F, 0.4F).clientTrackingRange(48).build("hedgehog"));
    /**
     * AMBIENT has its own spawn cap, separate from CREATURE and MONSTER; the 32-chunk range is 512
     * blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ButterflyEntity>> BUTTERFLY =
            ENTITY_TYPES.register("butterfly", () -> EntityType.Builder
                    .<ButterflyEntity>of(ButterflyEntity::new, MobCategory.AMBIENT)
                    .sized(0.4F, 0.3F).clientTrackingRange(32).build("butterfly"));
    /**
     * WARTHOG reuses this 1.1 by 1.0 box and BoarEntity's attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DeerEntity>> DEER =
            ENTITY_TYPES.register("deer", () -> EntityType.Builder
                    .<DeerEntity>of(DeerEntity::new, MobCategory.CREATURE)
                    .sized(0.9F, 1.6F).clientTrackingRange(64).build("deer"));
    public static final DeferredHolder<EntityType<?>, EntityType<BabyDeerEntity>> BABY_DEER =
            ENTITY_TYPES.register("baby_deer", () -> EntityType.Builder
                    .<BabyDeerEntity>of(BabyDeerEntity::new, MobCategory.CREATURE)
                    .sized(0.6F, 0.9F).clientTrackingRange(64).build("baby_deer"));
    public static final DeferredHolder<EntityType<?>, EntityType<BoarEntity>> BOAR =
            ENTITY_TYPES.register("boar", () -> EntityType.Builder
                    .<BoarEntity>of(BoarEntity::new, MobCategory.CREATURE)
                    .sized(1.1F, 1.0F).clientTrackingRange(64).build("boar"));

    /** One entity type per WildKind, all backed by WildAnimalEntity and sized by the kind. */
    public static final Map<WildKind, DeferredHolder<EntityType<?>, EntityType<WildAnimalEntity>>>
            WILD = new EnumMap<>(WildKind.class);
    static {
        // The block must stay below the WILD declaration, because Java rejects reading a static
        // field by simple name before it is declared. values() runs in enum declaration order, so
        // the kinds are queued in that order, between BOAR and ICE_BEAR.
        for (WildKind k : WildKind.values()) {
            // The enhanced-for variable is a fresh, effectively final k on each pass, so each
            // supplier keeps its own kind and reads its width and height only when the registry is
            // built. k.id serves as both registry name and build id, so it must differ from every
            // other name here; a kind with the id "bear" would collide with BEAR.
            WILD.put(k, ENTITY_TYPES.register(k.id, () -> EntityType.Builder
                    .<WildAnimalEntity>of(WildAnimalEntity::new, MobCategory.CREATURE)
                    .sized(k.width, k.height)
                    .clientTrackingRange(64).build(k.id)));
        }
    }

    /**
     * Of the four tier types, this is the only one that gets attributes from its own class; the
     * other three borrow from their base animals.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TierRobes.IceBear>> ICE_BEAR =
            ENTITY_TYPES.register("ice_bear", () -> EntityType.Builder
                    .<TierRobes.IceBear>of(TierRobes.IceBear::new, MobCategory.CREATURE)
                    .sized(1.8F, 2.0F).clientTrackingRange(64).build("ice_bear"));
    /**
     * Same 0.9 by 1.1 box and 64-chunk range as GREY_WOLF.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TierRobes.WhiteWolf>> WHITE_WOLF =
            ENTITY_TYPES.register("white_wolf", () -> EntityType.Builder
                    .<TierRobes.WhiteWolf>of(TierRobes.WhiteWolf::new, MobCategory.CREATURE)
                    .sized(0.9F, 1.1F).clientTrackingRange(64).build("white_wolf"));
    /**
     * Same 0.5 by 0.6 box as HARE, but tracked to 64 chunks instead of 48.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TierRobes.SnowHare>> SNOW_HARE =
            ENTITY_TYPES.register("snow_hare", () -> EntityType.Builder
                    .<TierRobes.SnowHare>of(TierRobes.SnowHare::new, MobCategory.CREATURE)
                    .sized(0.5F, 0.6F).clientTrackingRange(64).build("snow_hare"));
    /**
     * Same 1.1 by 1.0 box and range as BOAR.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TierRobes.Warthog>> WARTHOG =
            ENTITY_TYPES.register("warthog", () -> EntityType.Builder
                    .<TierRobes.Warthog>of(TierRobes.Warthog::new, MobCategory.CREATURE)
                    .sized(1.1F, 1.0F).clientTrackingRange(64).build("warthog"));

    /**
     * 0.6 by 1.2 needs only one block of width but two of headroom.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<GoblinEntity>> GOBLIN =
            ENTITY_TYPES.register("goblin", () -> EntityType.Builder
                    .<GoblinEntity>of(GoblinEntity::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.2F).clientTrackingRange(64).build("goblin"));
    public static final DeferredHolder<EntityType<?>, EntityType<MimiqueEntity>> MIMIQUE =
            ENTITY_TYPES.register("mimique", () -> EntityType.Builder
                    .<MimiqueEntity>of(MimiqueEntity::new, MobCategory.MONSTER)
                    .sized(0.9F, 1.1F).clientTrackingRange(64).build("mimique"));
    /**
     * MISC with attributes. The 3.15 width is just over three blocks, so the footprint always
     * overlaps four block columns along each axis.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<LogNodeEntity>> LOG_NODE =
            ENTITY_TYPES.register("log_node", () -> EntityType.Builder
                    .<LogNodeEntity>of(LogNodeEntity::new, MobCategory.MISC)
                    .sized(3.15F, 0.9F).clientTrackingRange(48).build("log_node"));
    /**
     * 1.8 by 1.5, MISC with attributes, like LOG_NODE.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<IronOreNodeEntity>> IRON_ORE_NODE =
            ENTITY_TYPES.register("iron_ore_node", () -> EntityType.Builder
                    .<IronOreNodeEntity>of(IronOreNodeEntity::new, MobCategory.MISC)
                    .sized(1.8F, 1.5F).clientTrackingRange(48).build("iron_ore_node"));
    /**
     * 5.5 wide, so its footprint overlaps at least six block columns per axis; MISC with
     * attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SummonCircleEntity>> SUMMON_CIRCLE =
            ENTITY_TYPES.register("summon_circle", () -> EntityType.Builder
                    .<SummonCircleEntity>of(SummonCircleEntity::new, MobCategory.MISC)
                    .sized(5.5F, 1.5F).clientTrackingRange(48).build("summon_circle"));
    /**
     * Shares the 1.5 by 2.0 box and 48-chunk range with SPELL_VFX; both receive attributes, unlike
     * SUMMON_VFX and CUBOSS_VFX.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SmokeCloudEntity>> SMOKE_CLOUD =
            ENTITY_TYPES.register("smoke_cloud", () -> EntityType.Builder
                    .<SmokeCloudEntity>of(SmokeCloudEntity::new, MobCategory.MISC)
                    .sized(1.5F, 2.0F).clientTrackingRange(48).build("smoke_cloud"));
    public static final DeferredHolder<EntityType<?>, EntityType<SpellVfxEntity>> SPELL_VFX =
            ENTITY_TYPES.register("spell_vfx", () -> EntityType.Builder
                    .<SpellVfxEntity>of(SpellVfxEntity::new, MobCategory.MISC)
                    .sized(1.5F, 2.0F).clientTrackingRange(48).build("spell_vfx"));
    /**
     * Same pattern as SLIME_BULLET: a 0.4 cube with every-tick updates, not saved and without
     * attributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EliteProjectileEntity>> ELITE_PROJECTILE =
            ENTITY_TYPES.register("elite_projectile", () -> EntityType.Builder
                    .<EliteProjectileEntity>of(EliteProjectileEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(64)
                    .updateInterval(1)
                    .noSave()
                    .build("elite_projectile"));
    public static final DeferredHolder<EntityType<?>, EntityType<EliteFlyerEntity>> ELITE_FLYER =
            ENTITY_TYPES.register("elite_flyer", () -> EntityType.Builder
                    .<EliteFlyerEntity>of(EliteFlyerEntity::new, MobCategory.MONSTER)
                    .sized(0.8F, 0.8F).clientTrackingRange(48).build("elite_flyer"));
    /**
     * Registered as "npc" rather than a name matching the field, so the full id is
     * foxdeathmod:npc. Saved entities carry this id, so renaming it leaves existing ones
     * unresolved on load. eyeHeight 1.62 on a 1.8 body matches the vanilla player instead of the
     * default 1.53.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<FoxNpcEntity>> FOX_NPC =
            ENTITY_TYPES.register("npc", () -> EntityType.Builder
                    .<FoxNpcEntity>of(FoxNpcEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .build("npc"));
    /**
     * Same 0.6 by 1.8 body, 1.62 eye height and 10-chunk (160-block) range as FOX_NPC.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<EstateAgentEntity>> ESTATE_AGENT =
            ENTITY_TYPES.register("estate_agent", () -> EntityType.Builder
                    .<EstateAgentEntity>of(EstateAgentEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .build("estate_agent"));
    /**
     * Matches the two NPC types above in body, eye height and range; attributes come from its own
     * class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlayerDoubleEntity>> PLAYER_DOUBLE =
            ENTITY_TYPES.register("player_double", () -> EntityType.Builder
                    .<PlayerDoubleEntity>of(PlayerDoubleEntity::new, MobCategory.MISC)
                    .sized(0.6F, 1.8F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .build("player_double"));

    /**
     * WATER_AMBIENT has its own spawn cap, apart from WATER_CREATURE. The 5-chunk range is 80
     * blocks, the smallest used in this class. Its placement comes from the first loop in
     * registerSeaSpawns.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.Sardine>> SARDINE =
            ENTITY_TYPES.register("sardine", () -> EntityType.Builder
                    .<SeaCreatureEntity.Sardine>of(SeaCreatureEntity.Sardine::new, MobCategory.WATER_AMBIENT)
                    .sized(0.4F, 0.3F).clientTrackingRange(5).build("sardine"));
    /**
     * WATER_CREATURE, unlike SARDINE, so it counts against a different cap, yet it gets the same
     * surface-water placement.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.Manta>> MANTA =
            ENTITY_TYPES.register("manta", () -> EntityType.Builder
                    .<SeaCreatureEntity.Manta>of(SeaCreatureEntity.Manta::new, MobCategory.WATER_CREATURE)
                    .sized(2.0F, 0.5F).clientTrackingRange(8).build("manta"));
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.Jellyfish>> JELLYFISH =
            ENTITY_TYPES.register("jellyfish", () -> EntityType.Builder
                    .<SeaCreatureEntity.Jellyfish>of(SeaCreatureEntity.Jellyfish::new, MobCategory.WATER_AMBIENT)
                    .sized(0.6F, 0.9F).clientTrackingRange(5).build("jellyfish"));
    /**
     * Its placement comes from the second loop in registerSeaSpawns.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.Shark>> SHARK =
            ENTITY_TYPES.register("shark", () -> EntityType.Builder
                    .<SeaCreatureEntity.Shark>of(SeaCreatureEntity.Shark::new, MobCategory.WATER_CREATURE)
                    .sized(1.4F, 0.9F).clientTrackingRange(8).build("shark"));
    /**
     * WATER_AMBIENT, yet placed by the second loop alongside WATER_CREATURE types: the category
     * decides the cap, and the loop only sets the placement.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.Tuna>> TUNA =
            ENTITY_TYPES.register("tuna", () -> EntityType.Builder
                    .<SeaCreatureEntity.Tuna>of(SeaCreatureEntity.Tuna::new, MobCategory.WATER_AMBIENT)
                    .sized(0.6F, 0.5F).clientTrackingRange(6).build("tuna"));
    /**
     * The only sea type placed on the OCEAN_FLOOR heightmap and checked by its own checkDeep.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.Anglerfish>> ANGLERFISH =
            ENTITY_TYPES.register("anglerfish", () -> EntityType.Builder
                    .<SeaCreatureEntity.Anglerfish>of(SeaCreatureEntity.Anglerfish::new, MobCategory.WATER_AMBIENT)
                    .sized(0.6F, 0.6F).clientTrackingRange(6).build("anglerfish"));
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.SeaTurtle>> SEA_TURTLE =
            ENTITY_TYPES.register("sea_turtle", () -> EntityType.Builder
                    .<SeaCreatureEntity.SeaTurtle>of(SeaCreatureEntity.SeaTurtle::new, MobCategory.WATER_CREATURE)
                    .sized(1.6F, 0.8F).clientTrackingRange(8).build("sea_turtle"));
    /**
     * Shore types are CREATURE and use ON_GROUND placement rather than IN_WATER.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShoreCreatureEntity.Crab>> CRAB =
            ENTITY_TYPES.register("crab", () -> EntityType.Builder
                    .<ShoreCreatureEntity.Crab>of(ShoreCreatureEntity.Crab::new, MobCategory.CREATURE)
                    .sized(0.5F, 0.35F).clientTrackingRange(5).build("crab"));
    public static final DeferredHolder<EntityType<?>, EntityType<ShoreCreatureEntity.HermitCrab>> HERMIT_CRAB =
            ENTITY_TYPES.register("hermit_crab", () -> EntityType.Builder
                    .<ShoreCreatureEntity.HermitCrab>of(ShoreCreatureEntity.HermitCrab::new, MobCategory.CREATURE)
                    .sized(0.35F, 0.4F).clientTrackingRange(5).build("hermit_crab"));
    /**
     * At 0.12 high this is the flattest box in this class.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShoreCreatureEntity.Starfish>> STARFISH =
            ENTITY_TYPES.register("starfish", () -> EntityType.Builder
                    .<ShoreCreatureEntity.Starfish>of(ShoreCreatureEntity.Starfish::new, MobCategory.CREATURE)
                    .sized(0.5F, 0.12F).clientTrackingRange(5).build("starfish"));
    public static final DeferredHolder<EntityType<?>, EntityType<ShoreCreatureEntity.SeaLion>> SEA_LION =
            ENTITY_TYPES.register("sea_lion", () -> EntityType.Builder
                    .<ShoreCreatureEntity.SeaLion>of(ShoreCreatureEntity.SeaLion::new, MobCategory.CREATURE)
                    .sized(1.0F, 0.9F).clientTrackingRange(6).build("sea_lion"));
    /**
     * 3.2 by 2.2 needs water four blocks wide and three deep to move freely.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.Whale>> WHALE =
            ENTITY_TYPES.register("whale", () -> EntityType.Builder
                    .<SeaCreatureEntity.Whale>of(SeaCreatureEntity.Whale::new, MobCategory.WATER_CREATURE)
                    .sized(3.2F, 2.2F).clientTrackingRange(10).build("whale"));
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.Barracuda>> BARRACUDA =
            ENTITY_TYPES.register("barracuda", () -> EntityType.Builder
                    .<SeaCreatureEntity.Barracuda>of(SeaCreatureEntity.Barracuda::new, MobCategory.WATER_CREATURE)
                    .sized(0.6F, 0.4F).clientTrackingRange(6).build("barracuda"));
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.Moray>> MORAY =
            ENTITY_TYPES.register("moray", () -> EntityType.Builder
                    .<SeaCreatureEntity.Moray>of(SeaCreatureEntity.Moray::new, MobCategory.WATER_CREATURE)
                    .sized(0.5F, 0.5F).clientTrackingRange(6).build("moray"));
    public static final DeferredHolder<EntityType<?>, EntityType<SeaCreatureEntity.ElectricEel>> ELECTRIC_EEL =
            ENTITY_TYPES.register("electric_eel", () -> EntityType.Builder
                    .<SeaCreatureEntity.ElectricEel>of(SeaCreatureEntity.ElectricEel::new, MobCategory.WATER_CREATURE)
                    .sized(0.5F, 0.4F).clientTrackingRange(6).build("electric_eel"));
    /**
     * MONSTER unlike the other shore types, so it counts toward the hostile cap, but its placement
     * uses the same generic Mob check, which does not test light level.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<ShoreCreatureEntity.GiantCrab>> GIANT_CRAB =
            ENTITY_TYPES.register("giant_crab", () -> EntityType.Builder
                    .<ShoreCreatureEntity.GiantCrab>of(ShoreCreatureEntity.GiantCrab::new, MobCategory.MONSTER)
                    .sized(2.4F, 1.6F).clientTrackingRange(8).build("giant_crab"));

    /**
     * Updated every tick like the projectiles, but without noSave it is written out with its
     * chunk; no attributes entry.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CannonballEntity>> CANNONBALL =
            ENTITY_TYPES.register("cannonball", () -> EntityType.Builder
                    .<CannonballEntity>of(CannonballEntity::new, MobCategory.MISC)
                    .sized(0.4F, 0.4F)
                    .clientTrackingRange(8)
                    .updateInterval(1)
                    .build("cannonball"));

    /**
     * 0.6 by 1.99 is the vanilla skeleton box, and registerAttributes gives it the vanilla
     * Skeleton attributes to match.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PirateSkeleton>> PIRATE_SKELETON =
            ENTITY_TYPES.register("pirate_skeleton", () -> EntityType.Builder
                    .<PirateSkeleton>of(PirateSkeleton::new, MobCategory.MONSTER)
                    .sized(0.6F, 1.99F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .build("pirate_skeleton"));

    /**
     * MISC with attributes, every-tick updates, noSave and fire immunity. At 4.5 a side it
     * overlaps five block columns per axis; the 10-chunk range is 160 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KrakenEntity>> KRAKEN =
            ENTITY_TYPES.register("kraken", () -> EntityType.Builder
                    .<KrakenEntity>of(KrakenEntity::new, MobCategory.MISC)
                    .sized(4.5F, 4.5F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .noSave()
                    .fireImmune()
                    .build("kraken"));

    /**
     * 10.0 high, the tallest box in this class: ten blocks of clear height.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KrakenTentacleEntity>> KRAKEN_TENTACLE =
            ENTITY_TYPES.register("kraken_tentacle", () -> EntityType.Builder
                    .<KrakenTentacleEntity>of(KrakenTentacleEntity::new, MobCategory.MISC)
                    .sized(1.6F, 10.0F)
                    .clientTrackingRange(10)
                    .updateInterval(1)
                    .noSave()
                    .fireImmune()
                    .build("kraken_tentacle"));

    /**
     * Must be called once, with the mod event bus, while the mod is constructed. The deferred
     * register listens for the registry event there, and a second bus is refused. Both listeners
     * handle mod-bus events, so attaching them to another bus would leave them unfired.
     */
    public static void register(IEventBus eventBus) {
        // Hooks the register into registry building; the queued suppliers run then, in the order
        // they were queued.
        ENTITY_TYPES.register(eventBus);
        // addListener infers the event type from the method's parameter, so each listener receives
        // only its own event.
        eventBus.addListener(FoxEntities::registerAttributes);
        eventBus.addListener(FoxEntities::registerSeaSpawns);
    }

    // Spawn placements for the sea and shore creatures; REPLACE makes these rules override any
    // placement registered earlier for the same type.
    private static void registerSeaSpawns(RegisterSpawnPlacementsEvent e) {
        // The explicit type witness fixes the list's element type so that three differently
        // parameterised types fit one list. WaterAnimal::checkSurfaceWaterAnimalSpawnRules
        // compiles here only because SeaCreatureEntity extends WaterAnimal.
        // MOTION_BLOCKING_NO_LEAVES counts water as blocking, so the column height it gives is the
        // water surface.
        for (EntityType<? extends SeaCreatureEntity> t : List.<EntityType<? extends SeaCreatureEntity>>of(
                SARDINE.get(), MANTA.get(), JELLYFISH.get()))
            e.register(t, SpawnPlacementTypes.IN_WATER,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    WaterAnimal::checkSurfaceWaterAnimalSpawnRules,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Gives the seven larger sea types exactly the rule the previous loop gives the first
        // three; the two lists differ only in their members.
        for (EntityType<? extends SeaCreatureEntity> t : List.<EntityType<? extends SeaCreatureEntity>>of(
                SHARK.get(), TUNA.get(), SEA_TURTLE.get(), WHALE.get(),
                BARRACUDA.get(), MORAY.get(), ELECTRIC_EEL.get()))
            e.register(t, SpawnPlacementTypes.IN_WATER,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    WaterAnimal::checkSurfaceWaterAnimalSpawnRules,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // OCEAN_FLOOR ignores water and gives the top solid block, so the column height is the
        // seabed rather than the surface, and checkDeep replaces the surface-water check.
        e.register(ANGLERFISH.get(), SpawnPlacementTypes.IN_WATER,
                Heightmap.Types.OCEAN_FLOOR,
                SeaCreatureEntity.Anglerfish::checkDeep,
                RegisterSpawnPlacementsEvent.Operation.REPLACE);
        // Shore types stand on blocks, so they use ON_GROUND placement with vanilla's generic
        // Mob::checkMobSpawnRules, which checks the block below the spawn position but not the
        // light level.
        for (EntityType<? extends ShoreCreatureEntity> t : List.<EntityType<? extends ShoreCreatureEntity>>of(
                CRAB.get(), HERMIT_CRAB.get(), STARFISH.get(), SEA_LION.get(), GIANT_CRAB.get()))
            e.register(t, SpawnPlacementTypes.ON_GROUND,
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                    Mob::checkMobSpawnRules,
                    RegisterSpawnPlacementsEvent.Operation.REPLACE);
    }

    /**
     * Each put links a type to the attribute supplier built from its builder, and a living entity
     * type with no entry here would have no default attributes when it is created. The types never
     * put here are the VFX, spell, bullet, projectile, spike, pillar, roots, stone, boat, ship,
     * barrel, habitat and cannonball types. The order of puts has no effect, and get() resolves
     * because this event fires after the registries are built.
     */
    private static void registerAttributes(EntityAttributeCreationEvent event) {
        event.put(CUBEE.get(), CubeeEntity.createAttributes().build());
        event.put(CUSTOM_MOB.get(), CustomMobEntity.createAttributes().build());
        event.put(AUCTION_NPC.get(), AuctionNpcEntity.createAttributes().build());
        // The estate agent and player double take attributes from their own classes even though
        // they share FOX_NPC's body and eye height.
        event.put(ESTATE_AGENT.get(), EstateAgentEntity.createAttributes().build());
        event.put(PLAYER_DOUBLE.get(), PlayerDoubleEntity.createAttributes().build());
        // The shipwright uses the vanilla villager attributes.
        event.put(SHIPWRIGHT.get(), Villager.createAttributes().build());
        event.put(CRATE.get(), CrateEntity.createAttributes().build());
        event.put(LOG_NODE.get(), LogNodeEntity.createAttributes().build());
        event.put(IRON_ORE_NODE.get(), IronOreNodeEntity.createAttributes().build());
        event.put(DRAKONIN_EGG.get(), DrakoninEggEntity.createAttributes().build());
        event.put(DRAKONIN_BABY.get(), DrakoninBabyEntity.createAttributes().build());
        event.put(DRAKONIN.get(), DrakoninEntity.createAttributes().build());
        event.put(YOKIBIRD_EGG.get(), YokibirdEggEntity.createAttributes().build());
        event.put(YOKIBIRD_BABY.get(), YokibirdBabyEntity.createAttributes().build());
        event.put(YOKIBIRD.get(), YokibirdEntity.createAttributes().build());
        event.put(GOBLIN.get(), GoblinEntity.createAttributes().build());
        event.put(MIMIQUE.get(), MimiqueEntity.createAttributes().build());
        event.put(BOAR.get(), BoarEntity.createAttributes().build());
        // Walks WILD in ordinal order and pairs each holder with WildAnimalEntity.attributes for
        // its key, so the stats vary by kind while all kinds share one entity class.
        for (Map.Entry<WildKind, DeferredHolder<EntityType<?>, EntityType<WildAnimalEntity>>> e
                : WILD.entrySet())
            event.put(e.getValue().get(), WildAnimalEntity.attributes(e.getKey()).build());
        event.put(ICE_BEAR.get(), TierRobes.IceBear.createAttributes().build());
        // The other tier variants reuse the attributes of their base animals.
        event.put(WHITE_WOLF.get(), GreyWolfEntity.createAttributes().build());
        event.put(SNOW_HARE.get(), HareEntity.createAttributes().build());
        event.put(WARTHOG.get(), BoarEntity.createAttributes().build());
        event.put(BEAR.get(), BearEntity.createAttributes().build());
        event.put(HARE.get(), HareEntity.createAttributes().build());
        event.put(GREY_WOLF.get(), GreyWolfEntity.createAttributes().build());
        event.put(PEACOCK.get(), PeacockEntity.createAttributes().build());
        event.put(SQUIRREL.get(), SquirrelEntity.createAttributes().build());
        event.put(SONGBIRD.get(), SongbirdEntity.createAttributes().build());
        event.put(DUCK.get(), DuckEntity.createAttributes().build());
        // Each sea and shore subtype builds from its own createAttributes, so stats differ per
        // species even where placements are shared.
        event.put(SARDINE.get(), SeaCreatureEntity.Sardine.createAttributes().build());
        event.put(MANTA.get(), SeaCreatureEntity.Manta.createAttributes().build());
        event.put(JELLYFISH.get(), SeaCreatureEntity.Jellyfish.createAttributes().build());
        event.put(SEA_LION.get(), ShoreCreatureEntity.SeaLion.createAttributes().build());
        event.put(WHALE.get(), SeaCreatureEntity.Whale.createAttributes().build());
        event.put(BARRACUDA.get(), SeaCreatureEntity.Barracuda.createAttributes().build());
        event.put(MORAY.get(), SeaCreatureEntity.Moray.createAttributes().build());
        event.put(ELECTRIC_EEL.get(), SeaCreatureEntity.ElectricEel.createAttributes().build());
        event.put(GIANT_CRAB.get(), ShoreCreatureEntity.GiantCrab.createAttributes().build());
        event.put(KRAKEN.get(), KrakenEntity.createAttributes().build());
        // Vanilla Skeleton.createAttributes, matching the vanilla skeleton box given to this type.
        event.put(PIRATE_SKELETON.get(), Skeleton.createAttributes().build());
        event.put(KRAKEN_TENTACLE.get(), KrakenTentacleEntity.createAttributes().build());
        event.put(SHARK.get(), SeaCreatureEntity.Shark.createAttributes().build());
        event.put(TUNA.get(), SeaCreatureEntity.Tuna.createAttributes().build());
        event.put(ANGLERFISH.get(), SeaCreatureEntity.Anglerfish.createAttributes().build());
        event.put(SEA_TURTLE.get(), SeaCreatureEntity.SeaTurtle.createAttributes().build());
        event.put(CRAB.get(), ShoreCreatureEntity.Crab.createAttributes().build());
        event.put(HERMIT_CRAB.get(), ShoreCreatureEntity.HermitCrab.createAttributes().build());
        event.put(STARFISH.get(), ShoreCreatureEntity.Starfish.createAttributes().build());
        event.put(HEDGEHOG.get(), HedgehogEntity.createAttributes().build());
        event.put(BUTTERFLY.get(), ButterflyEntity.createAttributes().build());
        event.put(DEER.get(), DeerEntity.createAttributes().build());
        event.put(BABY_DEER.get(), BabyDeerEntity.createAttributes().build());
        event.put(LEVEL_ZOMBIE.get(), LevelZombieEntity.createAttributes().build());
        event.put(TRAINING_DUMMY.get(), TrainingDummyEntity.createAttributes().build());
        event.put(CUBIK.get(), CubikEntity.createAttributes().build());
        event.put(CUBOSS_SLIME.get(), CubossSlimeEntity.createAttributes().build());
        event.put(SLIME_MINION.get(), SlimeMinionEntity.createAttributes().build());
        event.put(CUBOSS_FROSTY.get(), CubossFrostyEntity.createAttributes().build());
        event.put(FROSTY_SNGOME.get(), FrostyMinions.Sngome.createAttributes().build());
        event.put(FROSTY_SNOW_BLOB.get(), FrostyMinions.SnowBlob.createAttributes().build());
        event.put(FROSTY_SNOW_SHARD.get(), FrostyMinions.SnowShard.createAttributes().build());
        event.put(ENT.get(), EntEntity.createAttributes().build());
        event.put(ROOT_QUEEN.get(), RootQueenEntity.createAttributes().build());
        event.put(THORN_VINE.get(), ThornVineEntity.createAttributes().build());
        event.put(THORNLING.get(), ThornlingEntity.createAttributes().build());
        event.put(GUARDIAN_STATUE.get(), GuardianStatueEntity.createAttributes().build());
        event.put(DARK_SWARM.get(), DarkSwarmEntity.createAttributes().build());
        event.put(ELITE_FLYER.get(), EliteFlyerEntity.createAttributes().build());
        event.put(SPORE_TOAD.get(), SporeToadEntity.createAttributes().build());
        event.put(FORGE_AUTOMATON.get(), ForgeAutomatonEntity.createAttributes().build());
        event.put(FORGE_MASTER.get(), ForgeMasterEntity.createAttributes().build());
        event.put(VINE_LURKER.get(), VineLurkerEntity.createAttributes().build());
        event.put(CRYSTAL_GOLEM.get(), CrystalGolemEntity.createAttributes().build());
        event.put(MOSS_SENTINEL.get(), MossSentinelEntity.createAttributes().build());
        event.put(SUMMON_CIRCLE.get(), SummonCircleEntity.createAttributes().build());
        event.put(SMOKE_CLOUD.get(), SmokeCloudEntity.createAttributes().build());
        event.put(FOX_NPC.get(), FoxNpcEntity.createAttributes().build());
        event.put(SPELL_VFX.get(), SpellVfxEntity.createAttributes().build());
    }
}
