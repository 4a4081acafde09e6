// Stand-in for Minecraft (net.minecraft.world.entity.vehicle.Boat): holds only what this mod calls.
package net.minecraft.world.entity.vehicle;

public class Boat extends net.minecraft.world.entity.vehicle.VehicleEntity {
}
