// Stand-in for Minecraft (net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider): holds only what this mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRendererProvider<T extends net.minecraft.world.level.block.entity.BlockEntity> {
    public static class Context {
    }
}
