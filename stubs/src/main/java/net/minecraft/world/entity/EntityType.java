// Stand-in for Minecraft (net.minecraft.world.entity.EntityType): holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.Optional;
import java.util.function.Function;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.Chicken;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.Bogged;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootTable;

public class EntityType<T extends Entity> {
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = vanilla("area_effect_cloud", AreaEffectCloud::new, MobCategory.MISC, 6.0F, 0.5F);
    public static final EntityType<Animal> ARMADILLO = vanilla("armadillo", EntityType::animal, MobCategory.CREATURE, 0.7F, 0.65F);
    public static final EntityType<ArmorStand> ARMOR_STAND = vanilla("armor_stand", ArmorStand::new, MobCategory.MISC, 0.5F, 1.975F);
    public static final EntityType<Arrow> ARROW = vanilla("arrow", Arrow::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<Boat> BOAT = vanilla("boat", Boat::new, MobCategory.MISC, 1.375F, 0.5625F);
    public static final EntityType<Bogged> BOGGED = vanilla("bogged", Bogged::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<AbstractHorse> CAMEL = vanilla("camel", EntityType::horse, MobCategory.CREATURE, 1.7F, 2.375F);
    public static final EntityType<CaveSpider> CAVE_SPIDER = vanilla("cave_spider", CaveSpider::new, MobCategory.MONSTER, 0.7F, 0.5F);
    public static final EntityType<Chicken> CHICKEN = vanilla("chicken", Chicken::new, MobCategory.CREATURE, 0.4F, 0.7F);
    public static final EntityType<Animal> COW = vanilla("cow", EntityType::animal, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<Creeper> CREEPER = vanilla("creeper", Creeper::new, MobCategory.MONSTER, 0.6F, 1.7F);
    public static final EntityType<AbstractHorse> DONKEY = vanilla("donkey", EntityType::horse, MobCategory.CREATURE, 1.3964844F, 1.5F);
    public static final EntityType<EnderMan> ENDERMAN = vanilla("enderman", EnderMan::new, MobCategory.MONSTER, 0.6F, 2.9F);
    public static final EntityType<Evoker> EVOKER = vanilla("evoker", Evoker::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<ExperienceOrb> EXPERIENCE_ORB = vanilla("experience_orb", ExperienceOrb::new, MobCategory.MISC, 0.5F, 0.5F);
    public static final EntityType<net.minecraft.world.entity.projectile.FishingHook> FISHING_BOBBER = vanilla("fishing_bobber", net.minecraft.world.entity.projectile.FishingHook::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Animal> FOX = vanilla("fox", EntityType::animal, MobCategory.CREATURE, 0.6F, 0.7F);
    public static final EntityType<Animal> GOAT = vanilla("goat", EntityType::animal, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Hoglin> HOGLIN = vanilla("hoglin", Hoglin::new, MobCategory.MONSTER, 1.3964844F, 1.4F);
    public static final EntityType<AbstractHorse> HORSE = vanilla("horse", EntityType::horse, MobCategory.CREATURE, 1.3964844F, 1.6F);
    public static final EntityType<Husk> HUSK = vanilla("husk", Husk::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Interaction> INTERACTION = vanilla("interaction", Interaction::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<ItemEntity> ITEM = vanilla("item", ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F);
    public static final EntityType<Display.ItemDisplay> ITEM_DISPLAY = vanilla("item_display", Display.ItemDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = vanilla("lightning_bolt", LightningBolt::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<AbstractHorse> LLAMA = vanilla("llama", EntityType::horse, MobCategory.CREATURE, 0.9F, 1.87F);
    public static final EntityType<Animal> MOOSHROOM = vanilla("mooshroom", EntityType::animal, MobCategory.CREATURE, 0.9F, 1.4F);
    public static final EntityType<AbstractHorse> MULE = vanilla("mule", EntityType::horse, MobCategory.CREATURE, 1.3964844F, 1.6F);
    public static final EntityType<Animal> PIG = vanilla("pig", EntityType::animal, MobCategory.CREATURE, 0.9F, 0.9F);
    public static final EntityType<Pillager> PILLAGER = vanilla("pillager", Pillager::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Player> PLAYER = vanilla("player", (type, level) -> null, MobCategory.MISC, 0.6F, 1.8F, 1.62F);
    public static final EntityType<Animal> POLAR_BEAR = vanilla("polar_bear", EntityType::animal, MobCategory.CREATURE, 1.4F, 1.4F);
    public static final EntityType<Animal> RABBIT = vanilla("rabbit", EntityType::animal, MobCategory.CREATURE, 0.4F, 0.5F);
    public static final EntityType<Ravager> RAVAGER = vanilla("ravager", Ravager::new, MobCategory.MONSTER, 1.95F, 2.2F);
    public static final EntityType<Animal> SHEEP = vanilla("sheep", EntityType::animal, MobCategory.CREATURE, 0.9F, 1.3F);
    public static final EntityType<Silverfish> SILVERFISH = vanilla("silverfish", Silverfish::new, MobCategory.MONSTER, 0.4F, 0.3F);
    public static final EntityType<Skeleton> SKELETON = vanilla("skeleton", Skeleton::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<Spider> SPIDER = vanilla("spider", Spider::new, MobCategory.MONSTER, 1.4F, 0.9F);
    public static final EntityType<Stray> STRAY = vanilla("stray", Stray::new, MobCategory.MONSTER, 0.6F, 1.99F);
    public static final EntityType<Display.TextDisplay> TEXT_DISPLAY = vanilla("text_display", Display.TextDisplay::new, MobCategory.MISC, 0.0F, 0.0F);
    public static final EntityType<Animal> TURTLE = vanilla("turtle", EntityType::animal, MobCategory.CREATURE, 1.2F, 0.4F);
    public static final EntityType<Villager> VILLAGER = vanilla("villager", Villager::new, MobCategory.MISC, 0.6F, 1.95F);
    public static final EntityType<Vindicator> VINDICATOR = vanilla("vindicator", Vindicator::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Witch> WITCH = vanilla("witch", Witch::new, MobCategory.MONSTER, 0.6F, 1.95F);
    public static final EntityType<Animal> WOLF = vanilla("wolf", EntityType::animal, MobCategory.CREATURE, 0.6F, 0.85F);
    public static final EntityType<Zombie> ZOMBIE = vanilla("zombie", Zombie::new, MobCategory.MONSTER, 0.6F, 1.95F);

    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;
    private final boolean fireImmune;
    private final boolean canSerialize;
    private final int clientTrackingRange;
    private final int updateInterval;
    private final String builtId;

    private EntityType(EntityFactory<T> factory, MobCategory category, EntityDimensions dimensions, boolean fireImmune,
            boolean canSerialize, int clientTrackingRange, int updateInterval, String builtId) {
        this.factory = factory;
        this.category = category;
        this.dimensions = dimensions;
        this.fireImmune = fireImmune;
        this.canSerialize = canSerialize;
        this.clientTrackingRange = clientTrackingRange;
        this.updateInterval = updateInterval;
        this.builtId = builtId;
    }

    /** Builds a vanilla type and registers it under minecraft:id, as the game does at start. */
    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, MobCategory category,
            float width, float height) {
        return vanilla(id, factory, category, width, height, height * 0.85F);
    }

    /** The same, with the eyes at the given height above the feet. */
    private static <T extends Entity> EntityType<T> vanilla(String id, EntityFactory<T> factory, MobCategory category,
            float width, float height, float eyeHeight) {
        // Only size and eye height are set here, so every type keeps the builder defaults: saved,
        // not fire immune, tracking range 5 and update interval 3. Minecraft sets these per type;
        // for instance, the player and the lightning bolt are not saved, and the area effect cloud
        // is fire immune.
        EntityType<T> type = Builder.of(factory, category).sized(width, height).eyeHeight(eyeHeight).build(id);
        BuiltInRegistries.ENTITY_TYPE.register(ResourceKey.create(net.minecraft.core.registries.Registries.ENTITY_TYPE,
                ResourceLocation.withDefaultNamespace(id)), type);
        return type;
    }

    /**
     * Armadillo, cow, fox, goat, mooshroom, pig, polar bear, rabbit, sheep, turtle and wolf all
     * get this bare Animal subclass with no behaviour of its own, where Minecraft builds each
     * type's own mob class.
     */
    private static Animal animal(EntityType<Animal> type, Level level) {
        return new Animal(type, level) {
        };
    }

    /**
     * Camel, donkey, horse, llama and mule all get this bare horse subclass here, where Minecraft
     * gives each of them its own class.
     */
    private static AbstractHorse horse(EntityType<AbstractHorse> type, Level level) {
        return new AbstractHorse(type, level) {
        };
    }

    public static ResourceLocation getKey(EntityType<?> type) {
        // A type missing from the registry gives minecraft:<its built id> here. Minecraft's entity
        // type registry is a defaulted one, so there such a type gives the default key
        // minecraft:pig.
        return BuiltInRegistries.ENTITY_TYPE.getResourceKey(type).map(ResourceKey::location)
                .orElseGet(() -> ResourceLocation.withDefaultNamespace(type.builtId));
    }

    public static Optional<EntityType<?>> byString(String id) {
        ResourceLocation loc = ResourceLocation.tryParse(id);
        return loc == null ? Optional.empty() : BuiltInRegistries.ENTITY_TYPE.getOptional(loc);
    }

    public static Optional<Entity> create(CompoundTag tag, Level level) {
        return byString(tag.getString("id")).map(type -> type.create(level)).map(entity -> {
            entity.load(tag);
            return entity;
        });
    }

    public static Entity loadEntityRecursive(CompoundTag tag, Level level, Function<Entity, Entity> onLoad) {
        Entity entity = create(tag, level).map(onLoad).orElse(null);
        if (entity != null && tag.contains("Passengers")) {
            ListTag list = tag.getList("Passengers", 10);
            for (int i = 0; i < list.size(); i++) {
                Entity passenger = loadEntityRecursive(list.getCompound(i), level, onLoad);
                if (passenger != null) {
                    passenger.startRiding(entity, true);
                }
            }
        }
        return entity;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public T spawn(ServerLevel level, BlockPos pos, MobSpawnType reason) {
        T entity = create(level);
        if (entity == null) {
            return null;
        }
        // The yaw is drawn from 0 to 360 and not wrapped, where Minecraft wraps it into -180 to
        // 180. NeoForge's spawn also runs finalizeSpawn through FinalizeSpawnEvent, which this
        // stub skips by calling finalizeSpawn directly.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
        if (entity instanceof Mob mob) {
            mob.yHeadRot = mob.getYRot();
            mob.yBodyRot = mob.getYRot();
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), reason, null);
        }
        level.addFreshEntity(entity);
        return entity;
    }

    String getKeyString() {
        return getKey(this).toString();
    }

    /** Whether the registry entry of this type carries the tag. */
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return BuiltInRegistries.ENTITY_TYPE.getResourceKey(this)
                .flatMap(key -> BuiltInRegistries.ENTITY_TYPE.getHolder(key.location()))
                .map(holder -> holder.is(tag)).orElse(false);
    }

    public String toShortString() {
        return getKey(this).getPath();
    }

    public boolean trackDeltas() {
        return this != PLAYER;
    }

    public MobCategory getCategory() {
        return category;
    }

    public EntityDimensions getDimensions() {
        return dimensions;
    }

    public float getWidth() {
        return dimensions.width();
    }

    public float getHeight() {
        return dimensions.height();
    }

    public boolean fireImmune() {
        return fireImmune;
    }

    public boolean canSerialize() {
        return canSerialize;
    }

    public int clientTrackingRange() {
        return clientTrackingRange;
    }

    public int updateInterval() {
        return updateInterval;
    }

    public String getDescriptionId() {
        ResourceLocation key = getKey(this);
        return "entity." + key.getNamespace() + "." + key.getPath().replace('/', '.');
    }

    public Component getDescription() {
        return Component.translatable(getDescriptionId());
    }

    public ResourceKey<LootTable> getDefaultLootTable() {
        ResourceLocation key = getKey(this);
        return ResourceKey.create(net.minecraft.core.registries.Registries.LOOT_TABLE,
                ResourceLocation.fromNamespaceAndPath(key.getNamespace(), "entities/" + key.getPath()));
    }

    @Override
    public String toString() {
        return getKeyString();
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private final MobCategory category;
        private EntityDimensions dimensions = EntityDimensions.scalable(0.6F, 1.8F);
        private boolean fireImmune;
        private boolean serialize = true;
        private int clientTrackingRange = 5;
        private int updateInterval = 3;

        private Builder(EntityFactory<T> factory, MobCategory category) {
            this.factory = factory;
            this.category = category;
        }

        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory, category);
        }

        public Builder<T> sized(float width, float height) {
            this.dimensions = EntityDimensions.scalable(width, height);
            return this;
        }

        public Builder<T> eyeHeight(float eyeHeight) {
            this.dimensions = dimensions.withEyeHeight(eyeHeight);
            return this;
        }

        public Builder<T> fireImmune() {
            this.fireImmune = true;
            return this;
        }

        public Builder<T> noSave() {
            this.serialize = false;
            return this;
        }

        public Builder<T> clientTrackingRange(int range) {
            this.clientTrackingRange = range;
            return this;
        }

        public Builder<T> updateInterval(int interval) {
            this.updateInterval = interval;
            return this;
        }

        public EntityType<T> build(String id) {
            return new EntityType<>(factory, category, dimensions, fireImmune, serialize, clientTrackingRange,
                    updateInterval, id);
        }
    }
}
