// Stand-in for Minecraft (net.minecraft.client.renderer.CubeMap): holds only what this mod calls.
package net.minecraft.client.renderer;

public class CubeMap {
    private final net.minecraft.resources.ResourceLocation[] images = new net.minecraft.resources.ResourceLocation[6];

    public CubeMap(net.minecraft.resources.ResourceLocation base) {
        for (int i = 0; i < 6; i++) {
            images[i] = base.withPath(base.getPath() + "_" + i + ".png");
        }
    }
}
