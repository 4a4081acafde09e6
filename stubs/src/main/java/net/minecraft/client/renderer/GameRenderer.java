// Stand-in for Minecraft (net.minecraft.client.renderer.GameRenderer): holds only what this mod calls.
package net.minecraft.client.renderer;

public class GameRenderer {
    private static final java.util.Map<String, ShaderInstance> SHADERS = new java.util.concurrent.ConcurrentHashMap<>();
    private final LightTexture lightTexture = new LightTexture();
    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();
    private float renderDistance = 256f;
    private boolean renderHand = true;
    private boolean renderBlockOutline = true;

    private static ShaderInstance shader(String name, com.mojang.blaze3d.vertex.VertexFormat format) {
        return SHADERS.computeIfAbsent(name, n -> new ShaderInstance(n, format));
    }

    public static ShaderInstance getPositionColorShader() {
        return shader("position_color", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR);
    }

    public static ShaderInstance getPositionTexShader() {
        return shader("position_tex", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX);
    }

    public static ShaderInstance getPositionTexColorShader() {
        return shader("position_tex_color", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR);
    }

    public static ShaderInstance getPositionColorTexLightmapShader() {
        return shader("position_color_tex_lightmap", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
    }

    public static ShaderInstance getRendertypeSolidShader() {
        return shader("rendertype_solid", com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK);
    }

    public static ShaderInstance getRendertypeCutoutMippedShader() {
        return shader("rendertype_cutout_mipped", com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK);
    }

    public static ShaderInstance getRendertypeTranslucentShader() {
        return shader("rendertype_translucent", com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK);
    }

    public static ShaderInstance getRendertypeLinesShader() {
        return shader("rendertype_lines", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR_NORMAL);
    }

    public static ShaderInstance getRendertypeLeashShader() {
        return shader("rendertype_leash", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR_LIGHTMAP);
    }

    public static ShaderInstance getRendertypeTextShader() {
        return shader("rendertype_text", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP);
    }

    public static ShaderInstance getRendertypeTextBackgroundShader() {
        return shader("rendertype_text_background", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR_LIGHTMAP);
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public net.minecraft.client.Camera getMainCamera() {
        return mainCamera;
    }

    public float getDepthFar() {
        return renderDistance * 4f;
    }

    public void setRenderHand(boolean renderHand) {
        this.renderHand = renderHand;
    }

    public void setRenderBlockOutline(boolean renderBlockOutline) {
        this.renderBlockOutline = renderBlockOutline;
    }
}
