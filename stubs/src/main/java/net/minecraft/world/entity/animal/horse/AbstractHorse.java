// Stand-in for Minecraft (net.minecraft.world.entity.animal.horse.AbstractHorse): holds only what this mod calls.
package net.minecraft.world.entity.animal.horse;

public abstract class AbstractHorse extends net.minecraft.world.entity.animal.Animal {
}
