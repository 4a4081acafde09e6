// Stand-in for Minecraft (net.minecraft.core.registries.BuiltInRegistries): holds only what this mod calls.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class BuiltInRegistries {
    /** The registry of registries, keyed by each registry's id. */
    public static final Registry<Registry<?>> REGISTRY =
            new MappedRegistry<>(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("root")));

    public static final Registry<net.minecraft.world.item.ArmorMaterial> ARMOR_MATERIAL = make(Registries.ARMOR_MATERIAL, null);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);
    public static final Registry<net.minecraft.world.level.block.Block> BLOCK = make(Registries.BLOCK, "air");
    public static final Registry<net.minecraft.world.level.block.entity.BlockEntityType<?>> BLOCK_ENTITY_TYPE = make(Registries.BLOCK_ENTITY_TYPE, null);
    public static final Registry<net.minecraft.world.item.CreativeModeTab> CREATIVE_MODE_TAB = make(Registries.CREATIVE_MODE_TAB, null);
    public static final Registry<net.minecraft.core.component.DataComponentType<?>> DATA_COMPONENT_TYPE = make(Registries.DATA_COMPONENT_TYPE, null);
    public static final Registry<com.mojang.serialization.MapCodec<? extends net.minecraft.world.level.levelgen.DensityFunction>> DENSITY_FUNCTION_TYPE = make(Registries.DENSITY_FUNCTION_TYPE, null);
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig");
    public static final Registry<net.minecraft.world.item.Item> ITEM = make(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.level.storage.loot.functions.LootItemFunctionType<?>> LOOT_FUNCTION_TYPE = make(Registries.LOOT_FUNCTION_TYPE, null);
    public static final Registry<net.minecraft.world.inventory.MenuType<?>> MENU = make(Registries.MENU, null);
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    // Held here too so that lookups by key work in the stand-in (data-driven in the game).
    public static final Registry<net.minecraft.world.level.biome.Biome> BIOME = make(Registries.BIOME, null);
    public static final Registry<net.minecraft.world.item.enchantment.Enchantment> ENCHANTMENT = make(Registries.ENCHANTMENT, null);
    public static final Registry<net.minecraft.world.level.storage.loot.LootTable> LOOT_TABLE = make(Registries.LOOT_TABLE, null);

    /**
     * This only creates each registry and files it under REGISTRY. The game's builder also runs a
     * bootstrap that fills each registry.
     */
    private static <T> Registry<T> make(ResourceKey<Registry<T>> key, String defaultPath) {
        MappedRegistry<T> r = new MappedRegistry<>(key, defaultPath == null ? null : ResourceLocation.withDefaultNamespace(defaultPath));
        Registry.register(REGISTRY, key.location(), r);
        return r;
    }
}
