// Stand-in for Minecraft (net.minecraft.client.renderer.PanoramaRenderer): holds only what this mod calls.
package net.minecraft.client.renderer;

public class PanoramaRenderer {
    private final CubeMap cubeMap;
    private float spin;
    private float bob;

    public PanoramaRenderer(CubeMap cubeMap) {
        this.cubeMap = cubeMap;
    }

    public void render(net.minecraft.client.gui.GuiGraphics graphics, int width, int height, float alpha, float partialTick) {
        spin = (spin + partialTick * 0.1f) % 360f;
        bob = (bob + partialTick * 0.001f) % ((float) Math.PI * 2f);
    }
}
