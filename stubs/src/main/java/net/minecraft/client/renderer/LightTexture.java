// Stand-in for Minecraft (net.minecraft.client.renderer.LightTexture): holds only what this mod calls.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;
    private boolean lightLayerOn;

    public void turnOnLightLayer() {
        lightLayerOn = true;
    }

    public void turnOffLightLayer() {
        lightLayerOn = false;
    }

    public static int pack(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int block(int packed) {
        return (packed & 0xFFFF) >> 4;
    }

    public static int sky(int packed) {
        return packed >> 20 & 0xF;
    }
}
