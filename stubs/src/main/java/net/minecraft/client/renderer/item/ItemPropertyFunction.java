// Stand-in for Minecraft's renderer (net.minecraft.client.renderer.item.ItemPropertyFunction): holds only what this mod calls.
package net.minecraft.client.renderer.item;

@FunctionalInterface
public interface ItemPropertyFunction {
    float call(net.minecraft.world.item.ItemStack stack, net.minecraft.client.multiplayer.ClientLevel level,
               net.minecraft.world.entity.LivingEntity entity, int seed);
}
