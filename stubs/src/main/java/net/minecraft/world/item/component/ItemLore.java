// Stand-in for Minecraft (net.minecraft.world.item.component/ItemLore): holds only what this mod calls.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    /**
     * Styled lines are plain copies here; Minecraft applies the lore style.
     */
    public ItemLore(List<? extends Component> lines) { this(List.<Component>copyOf(lines), List.<Component>copyOf(lines)); }

    public ItemLore withLineAdded(Component line) {
        List<Component> all = new java.util.ArrayList<>(lines);
        all.add(line);
        return new ItemLore(all);
    }
}
