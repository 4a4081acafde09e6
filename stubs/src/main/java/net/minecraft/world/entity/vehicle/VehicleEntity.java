// Stand-in for Minecraft (net.minecraft.world.entity.vehicle.VehicleEntity): holds only what this mod calls.
package net.minecraft.world.entity.vehicle;

public abstract class VehicleEntity extends net.minecraft.world.entity.Entity {
}
