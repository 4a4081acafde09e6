// Stand-in for Minecraft (net.minecraft.core.particles.ItemParticleOption): holds only what this mod calls.
package net.minecraft.core.particles;

import net.minecraft.world.item.ItemStack;

public class ItemParticleOption implements net.minecraft.core.particles.ParticleOptions {
    private final ParticleType<ItemParticleOption> type;
    private final ItemStack item;

    public ItemParticleOption(ParticleType<ItemParticleOption> type, ItemStack item) {
        // Unlike Minecraft, which throws for an empty stack here, this stub accepts any item.
        this.type = type;
        this.item = item;
    }

    @Override public ParticleType<ItemParticleOption> getType() { return type; }
    public ItemStack getItem() { return item; }
}
