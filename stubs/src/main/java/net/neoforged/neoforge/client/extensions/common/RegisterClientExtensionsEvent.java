// Stand-in for NeoForge (net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.extensions.common;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.event.IModBusEvent;

/** Records the client extensions of each item. */
public class RegisterClientExtensionsEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    private final Map<ItemLike, IClientItemExtensions> items = new LinkedHashMap<>();

    public void registerItem(IClientItemExtensions extensions, ItemLike... items) {
        for (ItemLike i : items) this.items.put(i, extensions);
    }

    public Map<ItemLike, IClientItemExtensions> getItems() {
        return items;
    }
}
