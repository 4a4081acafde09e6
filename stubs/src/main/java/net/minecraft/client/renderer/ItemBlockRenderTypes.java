// Stand-in for Minecraft (net.minecraft.client.renderer.ItemBlockRenderTypes): holds only what this mod calls.
package net.minecraft.client.renderer;

public class ItemBlockRenderTypes {
    private static final java.util.Map<net.minecraft.world.level.material.Fluid, RenderType> TYPE_BY_FLUID = new java.util.HashMap<>();

    public static RenderType getRenderLayer(net.minecraft.world.level.material.FluidState fluidState) {
        RenderType type = TYPE_BY_FLUID.get(fluidState.getType());
        return type != null ? type : RenderType.solid();
    }

    public static void setRenderLayer(net.minecraft.world.level.material.Fluid fluid, RenderType type) {
        TYPE_BY_FLUID.put(fluid, type);
    }
}
