// Stand-in for Minecraft (net.minecraft.client.renderer.RenderType): holds only what this mod calls.
package net.minecraft.client.renderer;

public abstract class RenderType extends RenderStateShard {
    private static final java.util.Map<String, RenderType> CACHE = new java.util.concurrent.ConcurrentHashMap<>();
    private final com.mojang.blaze3d.vertex.VertexFormat format;
    private final com.mojang.blaze3d.vertex.VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                      com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                      boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static CompositeRenderType create(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                                             com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize,
                                             boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public com.mojang.blaze3d.vertex.VertexFormat format() {
        return format;
    }

    public com.mojang.blaze3d.vertex.VertexFormat.Mode mode() {
        return mode;
    }

    public void draw(com.mojang.blaze3d.vertex.MeshData mesh) {
        setupRenderState();
        com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(mesh);
        clearRenderState();
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }

    private static RenderType cached(String key, java.util.function.Supplier<RenderType> make) {
        return CACHE.computeIfAbsent(key, k -> make.get());
    }

    private static RenderType block(String name, ShaderStateShard shader, TransparencyStateShard transparency) {
        return cached(name, () -> create(name, com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 4194304, true, transparency != NO_TRANSPARENCY,
                CompositeState.builder().setLightmapState(LIGHTMAP).setShaderState(shader)
                        .setTextureState(new TextureStateShard(net.minecraft.client.renderer.texture.TextureAtlas.LOCATION_BLOCKS, false, true))
                        .setTransparencyState(transparency).createCompositeState(true)));
    }

    private static RenderType entity(String name, net.minecraft.resources.ResourceLocation texture,
                                     TransparencyStateShard transparency, CullStateShard cull,
                                     WriteMaskStateShard writeMask) {
        String key = name + ":" + texture;
        return cached(key, () -> create(name, com.mojang.blaze3d.vertex.DefaultVertexFormat.BLOCK,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 1536, true, transparency != NO_TRANSPARENCY,
                CompositeState.builder().setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(transparency).setCullState(cull).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).setWriteMaskState(writeMask).createCompositeState(true)));
    }

    public static RenderType solid() {
        return block("solid", RENDERTYPE_SOLID_SHADER, NO_TRANSPARENCY);
    }

    public static RenderType cutout() {
        return block("cutout", RENDERTYPE_CUTOUT_MIPPED_SHADER, NO_TRANSPARENCY);
    }

    public static RenderType translucent() {
        return block("translucent", RENDERTYPE_TRANSLUCENT_SHADER, TRANSLUCENT_TRANSPARENCY);
    }

    public static RenderType entitySolid(net.minecraft.resources.ResourceLocation texture) {
        return entity("entity_solid", texture, NO_TRANSPARENCY, CULL, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityCutout(net.minecraft.resources.ResourceLocation texture) {
        return entity("entity_cutout", texture, NO_TRANSPARENCY, CULL, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityCutoutNoCull(net.minecraft.resources.ResourceLocation texture) {
        return entity("entity_cutout_no_cull", texture, NO_TRANSPARENCY, NO_CULL, COLOR_DEPTH_WRITE);
    }

    public static RenderType entityTranslucent(net.minecraft.resources.ResourceLocation texture) {
        return entity("entity_translucent", texture, TRANSLUCENT_TRANSPARENCY, NO_CULL, COLOR_DEPTH_WRITE);
    }

    public static RenderType eyes(net.minecraft.resources.ResourceLocation texture) {
        return entity("eyes", texture, TRANSLUCENT_TRANSPARENCY, CULL, COLOR_WRITE);
    }

    public static RenderType crumbling(net.minecraft.resources.ResourceLocation texture) {
        return entity("crumbling", texture, TRANSLUCENT_TRANSPARENCY, CULL, COLOR_WRITE);
    }

    public static RenderType beaconBeam(net.minecraft.resources.ResourceLocation texture, boolean translucent) {
        return entity("beacon_beam", texture, translucent ? TRANSLUCENT_TRANSPARENCY : NO_TRANSPARENCY, CULL,
                translucent ? COLOR_WRITE : COLOR_DEPTH_WRITE);
    }

    private static RenderType colored(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                                      com.mojang.blaze3d.vertex.VertexFormat.Mode mode, ShaderStateShard shader,
                                      TransparencyStateShard transparency, LayeringStateShard layering,
                                      CullStateShard cull) {
        return cached(name, () -> create(name, format, mode, 1536, false, false,
                CompositeState.builder().setShaderState(shader).setTransparencyState(transparency)
                        .setLayeringState(layering).setCullState(cull).createCompositeState(false)));
    }

    public static RenderType text(net.minecraft.resources.ResourceLocation texture) {
        return cached("text:" + texture, () -> create("text", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR_TEX_LIGHTMAP,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, 786432, false, false,
                CompositeState.builder().setShaderState(RENDERTYPE_TEXT_SHADER)
                        .setTextureState(new TextureStateShard(texture, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP)
                        .createCompositeState(false)));
    }

    public static RenderType leash() {
        return cached("leash", () -> create("leash", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR_LIGHTMAP,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.TRIANGLE_STRIP, 1536, false, false,
                CompositeState.builder().setShaderState(new ShaderStateShard(GameRenderer::getRendertypeLeashShader))
                        .setTextureState(NO_TEXTURE).setCullState(NO_CULL).setLightmapState(LIGHTMAP)
                        .createCompositeState(false)));
    }

    public static RenderType lines() {
        return cached("lines", () -> create("lines", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR_NORMAL,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.LINES, 1536, false, false,
                CompositeState.builder().setShaderState(RENDERTYPE_LINES_SHADER).setLineState(DEFAULT_LINE)
                        .setLayeringState(VIEW_OFFSET_Z_LAYERING).setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                        .setWriteMaskState(COLOR_DEPTH_WRITE).setCullState(NO_CULL).createCompositeState(false)));
    }

    public static RenderType debugQuads() {
        return colored("debug_quads", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, POSITION_COLOR_SHADER, TRANSLUCENT_TRANSPARENCY,
                NO_LAYERING, NO_CULL);
    }

    public static RenderType gui() {
        return colored("gui", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, POSITION_COLOR_SHADER, TRANSLUCENT_TRANSPARENCY,
                NO_LAYERING, CULL);
    }

    public static RenderType textBackground() {
        return colored("text_background", com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_COLOR_LIGHTMAP,
                com.mojang.blaze3d.vertex.VertexFormat.Mode.QUADS, RENDERTYPE_TEXT_BACKGROUND_SHADER,
                TRANSLUCENT_TRANSPARENCY, NO_LAYERING, CULL);
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, com.mojang.blaze3d.vertex.VertexFormat format,
                            com.mojang.blaze3d.vertex.VertexFormat.Mode mode, int bufferSize, boolean affectsCrumbling,
                            boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        final ShaderStateShard shaderState;
        final TransparencyStateShard transparencyState;
        final DepthTestStateShard depthTestState;
        final CullStateShard cullState;
        final LightmapStateShard lightmapState;
        final OverlayStateShard overlayState;
        final LayeringStateShard layeringState;
        final WriteMaskStateShard writeMaskState;
        final LineStateShard lineState;
        final boolean outline;
        final java.util.List<RenderStateShard> states;

        private CompositeState(CompositeStateBuilder b, boolean outline) {
            this.textureState = b.textureState;
            this.shaderState = b.shaderState;
            this.transparencyState = b.transparencyState;
            this.depthTestState = b.depthTestState;
            this.cullState = b.cullState;
            this.lightmapState = b.lightmapState;
            this.overlayState = b.overlayState;
            this.layeringState = b.layeringState;
            this.writeMaskState = b.writeMaskState;
            this.lineState = b.lineState;
            this.outline = outline;
            this.states = java.util.List.of(textureState, shaderState, transparencyState, depthTestState, cullState,
                    lightmapState, overlayState, layeringState, writeMaskState, lineState);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState[" + states + ", outline=" + outline + "]";
        }
    }

    public static class CompositeStateBuilder {
        private EmptyTextureStateShard textureState = NO_TEXTURE;
        private ShaderStateShard shaderState = new ShaderStateShard();
        private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
        private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
        private CullStateShard cullState = CULL;
        private LightmapStateShard lightmapState = NO_LIGHTMAP;
        private OverlayStateShard overlayState = new OverlayStateShard(false);
        private LayeringStateShard layeringState = NO_LAYERING;
        private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
        private LineStateShard lineState = DEFAULT_LINE;

        public CompositeStateBuilder setTextureState(EmptyTextureStateShard state) {
            textureState = state;
            return this;
        }

        public CompositeStateBuilder setShaderState(ShaderStateShard state) {
            shaderState = state;
            return this;
        }

        public CompositeStateBuilder setTransparencyState(TransparencyStateShard state) {
            transparencyState = state;
            return this;
        }

        public CompositeStateBuilder setDepthTestState(DepthTestStateShard state) {
            depthTestState = state;
            return this;
        }

        public CompositeStateBuilder setCullState(CullStateShard state) {
            cullState = state;
            return this;
        }

        public CompositeStateBuilder setLightmapState(LightmapStateShard state) {
            lightmapState = state;
            return this;
        }

        public CompositeStateBuilder setOverlayState(OverlayStateShard state) {
            overlayState = state;
            return this;
        }

        public CompositeStateBuilder setLayeringState(LayeringStateShard state) {
            layeringState = state;
            return this;
        }

        public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard state) {
            writeMaskState = state;
            return this;
        }

        public CompositeStateBuilder setLineState(LineStateShard state) {
            lineState = state;
            return this;
        }

        public CompositeState createCompositeState(boolean outline) {
            return new CompositeState(this, outline);
        }
    }
}
