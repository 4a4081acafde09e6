// Stand-in for NeoForge (net.neoforged.neoforge.client.event.RegisterClientTooltipComponentFactoriesEvent): holds only what this mod calls.
package net.neoforged.neoforge.client.event;

import java.util.function.Function;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.neoforged.fml.event.IModBusEvent;

/** Registers, per tooltip data class, the factory ClientTooltipComponent.create uses to draw it. */
public class RegisterClientTooltipComponentFactoriesEvent extends net.neoforged.bus.api.Event implements IModBusEvent {
    public <T extends TooltipComponent> void register(Class<T> type,
            Function<? super T, ? extends ClientTooltipComponent> factory) {
        ClientTooltipComponent.Factories.register(type, factory);
    }
}
