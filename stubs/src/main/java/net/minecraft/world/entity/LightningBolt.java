// Stand-in for Minecraft (net.minecraft.world.entity.LightningBolt): holds only what this mod calls.
package net.minecraft.world.entity;

public class LightningBolt extends net.minecraft.world.entity.Entity {
}
