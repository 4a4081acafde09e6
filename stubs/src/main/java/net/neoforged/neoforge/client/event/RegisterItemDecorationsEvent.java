// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterItemDecorationsEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.IItemDecorator;

/** Records the decorators drawn over each item's slot icon. */
public class RegisterItemDecorationsEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    private final Map<ItemLike, List<IItemDecorator>> decorators = new LinkedHashMap<>();

    public void register(ItemLike item, IItemDecorator decorator) {
        decorators.computeIfAbsent(item, i -> new ArrayList<>()).add(decorator);
    }

    public Map<ItemLike, List<IItemDecorator>> getDecorators() {
        return decorators;
    }
}
