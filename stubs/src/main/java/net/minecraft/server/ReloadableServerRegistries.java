// Stand-in for Minecraft (net.minecraft.server.ReloadableServerRegistries): holds only what this mod calls.
package net.minecraft.server;

import java.util.Collection;
import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.storage.loot.LootTable;

/** The data-pack registries (loot tables...), read through the registry of registries. */
public class ReloadableServerRegistries {
    public static class Holder {
        /** The loot table of that id, or the empty table when there is none. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            LootTable t = BuiltInRegistries.LOOT_TABLE.get(key.location());
            return t == null ? LootTable.EMPTY : t;
        }

        /** The ids held by the registry of that key (none when it does not exist). */
        public Collection<ResourceLocation> getKeys(ResourceKey<? extends Registry<?>> registryKey) {
            Registry<?> r = BuiltInRegistries.REGISTRY.get(registryKey.location());
            return r == null ? List.of() : List.copyOf(r.keySet());
        }
    }
}
