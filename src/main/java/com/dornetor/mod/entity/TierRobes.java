/*
 * Cold-climate variants of existing animals, as nested subclasses that keep their parent's
 * behaviour and change only stats, loot, hide item, display name or offspring. Each variant
 * overrides a hook of its parent, such as dressLoot or hide, to yield tier-2 raw hide. The outer
 * class only groups them.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.FoxItems;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

/** Variantes de froid des animaux : reskins avec butin de cuir T2. */
public final class TierRobes {

    /**
     * Not instantiable; it only holds the nested classes.
     */
    private TierRobes() {
    }

    /** Ours blanc : l'ours brun en plus coriace et plus fort. */
    public static class IceBear extends BearEntity {
        public IceBear(EntityType<? extends Animal> type, Level level) {
            super(type, level);
        }

        public static AttributeSupplier.Builder createAttributes() {
            // Starts from the bear's attributes and overrides health to 70 and attack damage to
            // 11.
            return BearEntity.createAttributes()
                    .add(Attributes.MAX_HEALTH, 70.0)
                    .add(Attributes.ATTACK_DAMAGE, 11.0);
        }

        @Override
        protected ItemStack[] dressLoot() {
            // A baby yields a single beef and no hide.
            if (isBaby()) return new ItemStack[]{new ItemStack(Items.BEEF, 1)};
            // An adult yields 3 to 5 beef, since nextInt(3) is 0 to 2, and 2 to 3 tier-2 hides.
            return new ItemStack[]{
                    new ItemStack(Items.BEEF, 3 + random.nextInt(3)),
                    new ItemStack(FoxItems.RAW_HIDE_T2.get(), 2 + random.nextInt(2))};
        }
    }

    /** Loup blanc : le loup gris en blanc. */
    public static class WhiteWolf extends GreyWolfEntity {
        public WhiteWolf(EntityType<? extends Animal> type, Level level) {
            super(type, level);
        }

        @Override
        protected ItemStack[] dressLoot() {
            // Yields 1 to 2 tier-2 hides and 1 to 2 bones, with the same loot for babies and
            // adults.
            return new ItemStack[]{
                    new ItemStack(FoxItems.RAW_HIDE_T2.get(), 1 + random.nextInt(2)),
                    new ItemStack(Items.BONE, 1 + random.nextInt(2))};
        }
    }

    /** Lièvre des neiges : le lièvre blanc. */
    public static class SnowHare extends HareEntity {
        public SnowHare(EntityType<? extends Animal> type, Level level) {
            super(type, level);
        }

        @Override
        protected ItemStack[] dressLoot() {
            // Fixed quantities: one rabbit and one tier-2 hide.
            return new ItemStack[]{
                    new ItemStack(Items.RABBIT, 1),
                    new ItemStack(FoxItems.RAW_HIDE_T2.get(), 1)};
        }
    }

    /** Phacochère : le sanglier du froid — cuir T2, nom propre, variante tirée au
     *  hasard à la naissance. */
    public static class Warthog extends BoarEntity {
        public Warthog(EntityType<? extends Animal> type, Level level) {
            super(type, level);
        }

        @Override
        protected Item hide() {
            // Replaces the boar's hide item with the tier-2 hide.
            return FoxItems.RAW_HIDE_T2.get();
        }

        @Override
        protected Component getTypeName() {
            // Babies get one name regardless of sex; adults are named by isMale.
            return Component.literal(isBaby() ? "Petit phacochère"
                    : (isMale() ? "Phacochère" : "Phacochère femelle"));
        }

        @Override
        public AgeableMob getBreedOffspring(ServerLevel level, AgeableMob mate) {
            // create can return null, in which case null is returned; otherwise the variant is 0
            // or 1 at random, whatever the parents' variants.
            Warthog baby = FoxEntities.WARTHOG.get().create(level);
            if (baby != null) baby.setVariant(random.nextBoolean() ? 0 : 1);
            return baby;
        }
    }
}
