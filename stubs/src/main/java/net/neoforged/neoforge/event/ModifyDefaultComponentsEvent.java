// Stand-in for NeoForge (net.neoforged.neoforge.event.ModifyDefaultComponentsEvent): holds only what this mod calls.
package net.neoforged.neoforge.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.ItemLike;
import net.neoforged.fml.event.IModBusEvent;

/** Records, per item, the changes the mod makes to its default components. */
public class ModifyDefaultComponentsEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    private final Map<ItemLike, DataComponentPatch.Builder> patches = new LinkedHashMap<>();

    public void modify(ItemLike item, Consumer<DataComponentPatch.Builder> patch) {
        patch.accept(patches.computeIfAbsent(item, i -> DataComponentPatch.builder()));
    }

    public Map<ItemLike, DataComponentPatch> getPatches() {
        Map<ItemLike, DataComponentPatch> out = new LinkedHashMap<>();
        patches.forEach((item, b) -> out.put(item, b.build()));
        return out;
    }
}
