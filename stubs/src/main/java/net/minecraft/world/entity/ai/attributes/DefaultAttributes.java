// Stand-in for Minecraft (net.minecraft.world.entity.ai.attributes.DefaultAttributes): holds only what this mod calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;
import java.util.List;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.LivingEntity;

/**
 * Types listed together share one generic monster or mob supplier, not each type's own values as
 * in the game, where a cow, say, has its own health and speed.
 */
public class DefaultAttributes {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    static {
        SUPPLIERS.put(EntityType.PLAYER, Player.createAttributes().build());
        SUPPLIERS.put(EntityType.ARMOR_STAND, LivingEntity.createLivingAttributes().build());
        SUPPLIERS.put(EntityType.VILLAGER, Villager.createAttributes().build());
        AttributeSupplier zombie = Zombie.createAttributes().build();
        AttributeSupplier skeleton = AbstractSkeleton.createAttributes().build();
        AttributeSupplier monster = Monster.createMonsterAttributes().build();
        AttributeSupplier animal = Mob.createMobAttributes().build();
        for (EntityType<?> t : List.of(EntityType.ZOMBIE, EntityType.HUSK)) {
            SUPPLIERS.put(t, zombie);
        }
        for (EntityType<?> t : List.of(EntityType.SKELETON, EntityType.STRAY, EntityType.BOGGED)) {
            SUPPLIERS.put(t, skeleton);
        }
        for (EntityType<?> t : List.of(EntityType.CAVE_SPIDER, EntityType.CREEPER, EntityType.ENDERMAN, EntityType.EVOKER,
                EntityType.HOGLIN, EntityType.PILLAGER, EntityType.RAVAGER, EntityType.SILVERFISH, EntityType.SPIDER,
                EntityType.VINDICATOR, EntityType.WITCH)) {
            SUPPLIERS.put(t, monster);
        }
        for (EntityType<?> t : List.of(EntityType.ARMADILLO, EntityType.CAMEL, EntityType.CHICKEN, EntityType.COW,
                EntityType.DONKEY, EntityType.FOX, EntityType.GOAT, EntityType.HORSE, EntityType.LLAMA, EntityType.MOOSHROOM,
                EntityType.MULE, EntityType.PIG, EntityType.POLAR_BEAR, EntityType.RABBIT, EntityType.SHEEP, EntityType.TURTLE,
                EntityType.WOLF)) {
            SUPPLIERS.put(t, animal);
        }
    }

    /** Records a type's attributes; the loader calls it for each EntityAttributeCreationEvent entry. */
    public static void put(EntityType<? extends LivingEntity> type, AttributeSupplier supplier) {
        SUPPLIERS.put(type, supplier);
    }

    public static AttributeSupplier getSupplier(EntityType<?> type) {
        AttributeSupplier s = SUPPLIERS.get(type);
        // An unlisted type gets fresh living-entity defaults; the game's lookup answers null.
        return s != null ? s : LivingEntity.createLivingAttributes().build();
    }

    public static boolean hasSupplier(EntityType<?> type) {
        return SUPPLIERS.containsKey(type);
    }
}
