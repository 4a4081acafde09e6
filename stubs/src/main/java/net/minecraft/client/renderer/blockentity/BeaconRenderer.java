// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.BeaconRenderer): holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public class BeaconRenderer implements net.minecraft.client.renderer.blockentity.BlockEntityRenderer<net.minecraft.world.level.block.entity.BlockEntity> {
}
