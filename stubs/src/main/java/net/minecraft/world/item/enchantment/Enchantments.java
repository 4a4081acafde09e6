// Stand-in for Minecraft (net.minecraft.world.item.enchantment.Enchantments): holds only what this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Enchantments {
    public static final ResourceKey<Enchantment> EFFICIENCY = register("efficiency", 5);
    public static final ResourceKey<Enchantment> FORTUNE = register("fortune", 3);
    public static final ResourceKey<Enchantment> MENDING = register("mending", 1);
    public static final ResourceKey<Enchantment> SILK_TOUCH = register("silk_touch", 1);
    public static final ResourceKey<Enchantment> UNBREAKING = register("unbreaking", 3);

    /** The game loads these from its data; the stand-in puts them in the enchantment registry itself. */
    private static ResourceKey<Enchantment> register(String name, int maxLevel) {
        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, ResourceLocation.withDefaultNamespace(name));
        if (!BuiltInRegistries.ENCHANTMENT.containsKey(key.location())) {
            // Each gets an empty effect set, so hasEffect is false for it, while several of
            // Minecraft's, such as mending, carry effect components.
            Registry.register(BuiltInRegistries.ENCHANTMENT, key,
                    new Enchantment(Component.translatable("enchantment.minecraft." + name), maxLevel, Set.of()));
        }
        return key;
    }
}
