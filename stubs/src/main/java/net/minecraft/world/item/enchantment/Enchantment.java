// Stand-in for Minecraft (net.minecraft.world.item.enchantment/Enchantment): holds only what this mod calls.
package net.minecraft.world.item.enchantment;

import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;

public class Enchantment {
    private final Component description;
    private final int maxLevel;
    private final Set<DataComponentType<?>> effects;

    public Enchantment(Component description, int maxLevel, Set<DataComponentType<?>> effects) {
        this.description = description;
        this.maxLevel = maxLevel;
        this.effects = effects;
    }

    public Component description() { return description; }

    public int getMaxLevel() { return maxLevel; }

    /** Whether this enchantment carries the given effect component. */
    public boolean hasEffect(DataComponentType<?> type) { return effects.contains(type); }

    /**
     * No colour is applied here, while Minecraft styles the name grey, or red for a curse.
     */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        Component name = enchantment.value().description();
        if (level == 1 && enchantment.value().getMaxLevel() == 1) return name;
        return Component.empty().append(name).append(" ").append(Component.translatable("enchantment.level." + level));
    }
}
