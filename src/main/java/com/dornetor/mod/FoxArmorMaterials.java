/*
 * Registers the armor materials of the nine class armors, one per class and tier (iron, gold,
 * diamond, netherite). The four tiers carry the vanilla protection values of their metal; a class
 * only changes the material's id, which names its layer. Durability is set per piece in FoxItems.
 */
package com.dornetor.mod;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Builds every class armor material through one factory, material, which queues a lazy supplier in
 * ARMOR_MATERIALS under the id "<class>_<tier>". Tier holds the shared numbers. The factory
 * spreads them over the armor slots and uses the same id as the material's only texture layer. The
 * holder fields call material while the class initialises, so all 36 entries (9 classes × 4 tiers)
 * are queued before register(bus) attaches the register to the bus. The suppliers themselves run
 * only later, when the registry is filled.
 */
public class FoxArmorMaterials {
    /**
     * Must stay above the holder fields, because static initialisers run in textual order and
     * material() calls register on this field. Every entry ends up as foxdeathmod:<class>_<tier>.
     */
    public static final DeferredRegister<ArmorMaterial> ARMOR_MATERIALS =
            DeferredRegister.create(Registries.ARMOR_MATERIAL, "foxdeathmod");

    /** Paliers : protection (bottes, jambières, plastron, casque), enchantement, son, réparation, robustesse, recul. */
    private enum Tier {
        /**
         * repair is a supplier, so the Ingredient is built only when the material asks for it, not
         * when this enum is initialised.
         */
        IRON(new int[]{2, 5, 6, 2}, 9, SoundEvents.ARMOR_EQUIP_IRON, () -> Ingredient.of(Items.IRON_INGOT), 0f, 0f),
        GOLD(new int[]{1, 3, 5, 2}, 25, SoundEvents.ARMOR_EQUIP_GOLD, () -> Ingredient.of(Items.GOLD_INGOT), 0f, 0f),
        /**
         * DIAMOND and NETHERITE share their defense values. NETHERITE stands apart only through
         * enchantability 15, toughness 3 and knockback resistance 0.1, the only nonzero knockback
         * value here.
         */
        DIAMOND(new int[]{3, 6, 8, 3}, 10, SoundEvents.ARMOR_EQUIP_DIAMOND, () -> Ingredient.of(Items.DIAMOND), 2f, 0f),
        NETHERITE(new int[]{3, 6, 8, 3}, 15, SoundEvents.ARMOR_EQUIP_NETHERITE, () -> Ingredient.of(Items.NETHERITE_INGOT), 3f, 0.1f);

        /**
         * material reads indexes 0 to 3, so each array needs four entries in the order given by
         * the enum comment. The array is shared by every class of the tier, not copied.
         */
        final int[] defense;
        final int enchantment;
        final Holder<SoundEvent> sound;
        final Supplier<Ingredient> repair;
        final float toughness;
        final float knockback;

        Tier(int[] defense, int enchantment, Holder<SoundEvent> sound, Supplier<Ingredient> repair,
             float toughness, float knockback) {
            this.defense = defense;
            this.enchantment = enchantment;
            this.sound = sound;
            this.repair = repair;
            this.toughness = toughness;
            this.knockback = knockback;
        }
    }

    /**
     * The id is the class name plus the lower-cased tier name, so ("mage", Tier.GOLD) gives
     * "mage_gold". The returned holder exists at once, but its value exists only after the lambda
     * has run during registration. Since the id depends only on the pair, each class and tier pair
     * may be registered just once.
     */
    private static DeferredHolder<ArmorMaterial, ArmorMaterial> material(String classe, Tier tier) {
        String name = classe + "_" + tier.name().toLowerCase();
        return ARMOR_MATERIALS.register(name, () -> {
            // A fresh map is built for each material, so no material shares a defense map with
            // another even when they share a tier.
            Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
            defense.put(ArmorItem.Type.BOOTS, tier.defense[0]);
            defense.put(ArmorItem.Type.LEGGINGS, tier.defense[1]);
            defense.put(ArmorItem.Type.CHESTPLATE, tier.defense[2]);
            defense.put(ArmorItem.Type.HELMET, tier.defense[3]);
            // The BODY slot has no entry of its own in the tier arrays, so it reuses the
            // chestplate value: IRON gives 6 and NETHERITE 8.
            defense.put(ArmorItem.Type.BODY, tier.defense[2]);
            // The single layer reuses the registry id, for example foxdeathmod:knight_diamond.
            // This is how one tier looks different per class while its numbers stay the same.
            return new ArmorMaterial(defense, tier.enchantment, tier.sound, tier.repair,
                    List.of(new ArmorMaterial.Layer(ResourceLocation.fromNamespaceAndPath("foxdeathmod", name))),
                    tier.toughness, tier.knockback);
        });
    }

    /**
     * Each field is initialised once, on class load, in the order written here. Call get() on
     * these holders only after the armor material registry has been filled.
     */
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ASSASSIN_IRON = material("assassin", Tier.IRON);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ASSASSIN_GOLD = material("assassin", Tier.GOLD);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ASSASSIN_DIAMOND = material("assassin", Tier.DIAMOND);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ASSASSIN_NETHERITE = material("assassin", Tier.NETHERITE);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> CLERIC_IRON = material("cleric", Tier.IRON);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> CLERIC_GOLD = material("cleric", Tier.GOLD);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> CLERIC_DIAMOND = material("cleric", Tier.DIAMOND);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> CLERIC_NETHERITE = material("cleric", Tier.NETHERITE);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> WARRIOR_IRON = material("warrior", Tier.IRON);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> WARRIOR_GOLD = material("warrior", Tier.GOLD);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> WARRIOR_DIAMOND = material("warrior", Tier.DIAMOND);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> WARRIOR_NETHERITE = material("warrior", Tier.NETHERITE);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MAGE_IRON = material("mage", Tier.IRON);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MAGE_GOLD = material("mage", Tier.GOLD);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MAGE_DIAMOND = material("mage", Tier.DIAMOND);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> MAGE_NETHERITE = material("mage", Tier.NETHERITE);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> PALADIN_IRON = material("paladin", Tier.IRON);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> PALADIN_GOLD = material("paladin", Tier.GOLD);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> PALADIN_DIAMOND = material("paladin", Tier.DIAMOND);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> PALADIN_NETHERITE = material("paladin", Tier.NETHERITE);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARCHER_IRON = material("archer", Tier.IRON);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARCHER_GOLD = material("archer", Tier.GOLD);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARCHER_DIAMOND = material("archer", Tier.DIAMOND);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> ARCHER_NETHERITE = material("archer", Tier.NETHERITE);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> DUELIST_IRON = material("duelist", Tier.IRON);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> DUELIST_GOLD = material("duelist", Tier.GOLD);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> DUELIST_DIAMOND = material("duelist", Tier.DIAMOND);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> DUELIST_NETHERITE = material("duelist", Tier.NETHERITE);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> KNIGHT_IRON = material("knight", Tier.IRON);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> KNIGHT_GOLD = material("knight", Tier.GOLD);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> KNIGHT_DIAMOND = material("knight", Tier.DIAMOND);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> KNIGHT_NETHERITE = material("knight", Tier.NETHERITE);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> BARD_IRON = material("bard", Tier.IRON);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> BARD_GOLD = material("bard", Tier.GOLD);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> BARD_DIAMOND = material("bard", Tier.DIAMOND);
    public static final DeferredHolder<ArmorMaterial, ArmorMaterial> BARD_NETHERITE = material("bard", Tier.NETHERITE);

    /**
     * Calling this method loads the class first, so all the holder fields above have queued their
     * entries before the register is attached to the mod bus. It should therefore be called once,
     * during mod construction.
     */
    public static void register(IEventBus bus) {
        ARMOR_MATERIALS.register(bus);
    }
}
