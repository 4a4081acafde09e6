// Stand-in for Minecraft (net.minecraft.world.item.ArmorMaterials): holds only what this mod calls.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.Ingredient;

public class ArmorMaterials {
    public static final Holder<ArmorMaterial> LEATHER = make("leather", 1, 2, 3, 1, 15, 0.0f);
    public static final Holder<ArmorMaterial> IRON = make("iron", 2, 5, 6, 2, 9, 0.0f);
    public static final Holder<ArmorMaterial> GOLD = make("gold", 1, 3, 5, 2, 25, 0.0f);
    public static final Holder<ArmorMaterial> DIAMOND = make("diamond", 3, 6, 8, 3, 10, 2.0f);

    /**
     * Direct holders with no equip sound, an empty repair ingredient and BODY set to chest
     * defense, unlike Minecraft's registered materials.
     */
    private static Holder<ArmorMaterial> make(String name, int boots, int legs, int chest, int helmet, int enchantment, float toughness) {
        Map<ArmorItem.Type, Integer> defense = Map.of(ArmorItem.Type.BOOTS, boots, ArmorItem.Type.LEGGINGS, legs,
                ArmorItem.Type.CHESTPLATE, chest, ArmorItem.Type.HELMET, helmet, ArmorItem.Type.BODY, chest);
        return Holder.direct(new ArmorMaterial(defense, enchantment, null, () -> Ingredient.EMPTY,
                List.of(new ArmorMaterial.Layer(ResourceLocation.withDefaultNamespace(name))), toughness, 0.0f));
    }
}
