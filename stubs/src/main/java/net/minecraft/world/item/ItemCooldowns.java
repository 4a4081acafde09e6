// Stand-in for Minecraft (net.minecraft.world.item/ItemCooldowns): holds only what this mod calls.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    /** Start and end tick of each item's cooldown. */
    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0f) > 0.0f; }

    public float getCooldownPercent(Item item, float partialTick) {
        int[] c = cooldowns.get(item);
        if (c == null) return 0.0f;
        float total = c[1] - c[0];
        float left = c[1] - (tickCount + partialTick);
        return Math.max(0.0f, Math.min(1.0f, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }

    /**
     * Zero or negative ticks clear the cooldown here, unlike Minecraft, which stores the entry
     * anyway and calls its start hook.
     */
    public void addCooldown(Item item, int ticks) {
        if (ticks <= 0) cooldowns.remove(item);
        else cooldowns.put(item, new int[] {tickCount, tickCount + ticks});
    }

    public void removeCooldown(Item item) { cooldowns.remove(item); }
}
