// Stand-in for Minecraft (net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipComponent): holds only what this mod calls.
package net.minecraft.client.gui.screens.inventory.tooltip;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface ClientTooltipComponent {
    /** The client side of a tooltip part, made by the factory registered for its class. */
    static ClientTooltipComponent create(TooltipComponent component) {
        // Only registered factories are asked here, so a bundle tooltip, which the game turns into
        // its own client part, throws in this stub.
        ClientTooltipComponent c = Factories.create(component);
        if (c == null) {
            throw new IllegalArgumentException("Unknown TooltipComponent: " + component.getClass().getName());
        }
        return c;
    }

    int getHeight();

    int getWidth(Font font);

    default void renderImage(Font font, int x, int y, GuiGraphics guiGraphics) {
    }

    /** The factories given through NeoForge's RegisterClientTooltipComponentFactoriesEvent. */
    final class Factories {
        private static final Map<Class<?>, Function<TooltipComponent, ClientTooltipComponent>> FACTORIES = new LinkedHashMap<>();

        private Factories() {
        }

        @SuppressWarnings("unchecked")
        public static <T extends TooltipComponent> void register(Class<T> type,
                Function<? super T, ? extends ClientTooltipComponent> factory) {
            FACTORIES.put(type, c -> factory.apply((T) c));
        }

        static ClientTooltipComponent create(TooltipComponent component) {
            for (Map.Entry<Class<?>, Function<TooltipComponent, ClientTooltipComponent>> e : FACTORIES.entrySet()) {
                if (e.getKey().isInstance(component)) {
                    return e.getValue().apply(component);
                }
            }
            return null;
        }
    }
}
