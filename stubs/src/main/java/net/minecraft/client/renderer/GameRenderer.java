// Stand-in for Minecraft (net.minecraft.client.renderer.GameRenderer): holds only what this mod calls.
package net.minecraft.client.renderer;

/**
 * Acts as the game's renderer without drawing the world: shader getters build placeholders on
 * request, and each frame only places the camera, posts some of the level stages, draws block
 * entities through their renderers and records where text drawn in the world lands on the gui.
 */
public class GameRenderer {
    private static final java.util.Map<String, ShaderInstance> SHADERS = new java.util.concurrent.ConcurrentHashMap<>();
    private final LightTexture lightTexture = new LightTexture();
    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();
    /**
     * Fixed at 256 blocks here; Minecraft updates it each frame from the effective render distance
     * in chunks times 16.
     */
    private float renderDistance = 256f;
    private boolean renderHand = true;
    private boolean renderBlockOutline = true;

    private static ShaderInstance shader(String name, com.mojang.blaze3d.vertex.VertexFormat format) {
        // Made on first request and cached by name, never loaded from resources; Minecraft's
        // getters return shaders built when resources load.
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

    /** A perspective projection of that vertical field of view (degrees) over the window. */
    public org.joml.Matrix4f getProjectionMatrix(double fov) {
        com.mojang.blaze3d.platform.Window w = net.minecraft.client.Minecraft.getInstance().getWindow();
        return new org.joml.Matrix4f().perspective((float) Math.toRadians(fov), (float) w.getWidth() / w.getHeight(),
                0.05F, getDepthFar());
    }

    /**
     * Draws the world as the camera sees it. Nothing is drawn here, but the camera is placed at the
     * viewing entity's eye and the stages that mods draw in are posted in the game's order, each with
     * the camera's view matrix (its rotation) and the perspective projection.
     */
    public void renderLevel(net.minecraft.client.DeltaTracker delta) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.Entity viewer = mc.getCameraEntity();
        if (mc.level == null || viewer == null) return;
        // Unlike Minecraft's renderLevel, this one neither updates the light texture nor picks the
        // crosshair target first.
        float partialTick = delta.getGameTimeDeltaPartialTick(true);
        // Passes false for the mirrored flag, so the front third-person view is not mirrored as it
        // is in Minecraft.
        mainCamera.setup(mc.level, viewer, !mc.options.getCameraType().isFirstPerson(), false, partialTick);
        org.joml.Matrix4f projection = getProjectionMatrix(mc.options.fov().get());
        org.joml.Quaternionf turn = mainCamera.rotation().conjugate(new org.joml.Quaternionf());
        org.joml.Matrix4f view = new org.joml.Matrix4f().rotation(turn);
        java.util.List<net.minecraft.client.gui.Font.WorldText> drawn = new java.util.ArrayList<>();
        mc.font.keepWorldText(drawn);
        try {
            postStages(delta, turn, view, projection);
        } finally {
            mc.font.keepWorldText(null);
        }
        // The text drawn in the world, where it lands on the gui (the part in front of the camera and on screen).
        worldText.clear();
        int guiW = mc.getWindow().getGuiScaledWidth(), guiH = mc.getWindow().getGuiScaledHeight();
        for (net.minecraft.client.gui.Font.WorldText t : drawn) {
            org.joml.Vector4f v = projection.transform(new org.joml.Vector4f(t.at()));
            if (v.w <= 0.01f) continue;
            int x = Math.round((v.x / v.w * 0.5f + 0.5f) * guiW), y = Math.round((0.5f - v.y / v.w * 0.5f) * guiH);
            if (x >= 0 && y >= 0 && x < guiW && y < guiH) worldText.add(new net.minecraft.client.gui.GuiGraphics.DrawnText(t.text(), x, y, 0));
        }
    }

    private final java.util.List<net.minecraft.client.gui.GuiGraphics.DrawnText> worldText = new java.util.ArrayList<>();

    /** The text the last frame drew in the world, at its gui position, in drawing order. */
    public java.util.List<net.minecraft.client.gui.GuiGraphics.DrawnText> worldText() {
        return worldText;
    }

    private void postStages(net.minecraft.client.DeltaTracker delta, org.joml.Quaternionf turn, org.joml.Matrix4f view,
            org.joml.Matrix4f projection) {
        // Only four stages are posted; Minecraft also posts the solid, cutout, entity,
        // block-entity, tripwire and weather stages.
        for (var stage : java.util.List.of(net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY,
                net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS,
                net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_PARTICLES,
                net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_LEVEL)) {
            // The block entities are drawn with their renderers before the translucent blocks.
            if (stage == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)
                renderBlockEntities(delta.getGameTimeDeltaPartialTick(false), turn);
            com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
            pose.mulPose(turn);
            net.neoforged.neoforge.common.NeoForge.EVENT_BUS.post(new net.neoforged.neoforge.client.event.RenderLevelStageEvent(
                    stage, pose, new org.joml.Matrix4f(view), new org.joml.Matrix4f(projection), delta, mainCamera));
        }
    }

    /** Each block entity of the client's world within its renderer's view distance, drawn by that renderer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void renderBlockEntities(float partialTick, org.joml.Quaternionf turn) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.phys.Vec3 cam = mainCamera.getPosition();
        for (net.minecraft.world.level.block.entity.BlockEntity be : new java.util.ArrayList<>(mc.level.blockEntities().values())) {
            net.minecraft.client.renderer.blockentity.BlockEntityRenderer r = mc.getBlockEntityRenderDispatcher().getRenderer(be);
            // The view-distance test is applied directly, so a renderer's own shouldRender
            // override and frustum culling take no part here.
            if (r == null || !net.minecraft.world.phys.Vec3.atCenterOf(be.getBlockPos()).closerThan(cam, r.getViewDistance())) continue;
            com.mojang.blaze3d.vertex.PoseStack pose = new com.mojang.blaze3d.vertex.PoseStack();
            pose.mulPose(turn);
            pose.translate(be.getBlockPos().getX() - cam.x, be.getBlockPos().getY() - cam.y, be.getBlockPos().getZ() - cam.z);
            r.render(be, partialTick, pose, mc.renderBuffers().bufferSource(), LevelRenderer.getLightColor(mc.level, be.getBlockPos()),
                    net.minecraft.client.renderer.texture.OverlayTexture.NO_OVERLAY);
        }
    }

    /**
     * What the player looks at, picked from the client's world as each tick does: the block within
     * its block reach or the entity within its entity reach, whichever is nearer; else a miss at the
     * end of the reach. Kept in Minecraft.hitResult (and crosshairPickEntity for an entity).
     */
    public void pick(float partialTick) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.Entity viewer = mc.getCameraEntity();
        if (viewer == null || mc.level == null || mc.player == null) return;
        double blockReach = mc.player.blockInteractionRange();
        double entityReach = mc.player.entityInteractionRange();
        double reach = Math.max(blockReach, entityReach);
        net.minecraft.world.phys.Vec3 eye = viewer.getEyePosition(partialTick);
        net.minecraft.world.phys.Vec3 look = viewer.getViewVector(partialTick);
        net.minecraft.world.phys.HitResult block = viewer.pick(reach, partialTick, false);
        double far = block.getType() == net.minecraft.world.phys.HitResult.Type.MISS ? reach * reach
                : block.getLocation().distanceToSqr(eye);
        net.minecraft.world.phys.Vec3 ray = look.scale(Math.sqrt(far));
        net.minecraft.world.phys.EntityHitResult entity = net.minecraft.world.entity.projectile.ProjectileUtil.getEntityHitResult(
                viewer, eye, eye.add(ray), viewer.getBoundingBox().expandTowards(ray).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable(), far);
        net.minecraft.world.phys.HitResult hit = entity != null && entity.getLocation().distanceToSqr(eye) < far
                ? inReach(entity, eye, entityReach) : inReach(block, eye, blockReach);
        mc.hitResult = hit;
        mc.crosshairPickEntity = hit instanceof net.minecraft.world.phys.EntityHitResult e ? e.getEntity() : null;
    }

    /** The hit if it lies within reach of the eye, else a miss where it lies. */
    private static net.minecraft.world.phys.HitResult inReach(net.minecraft.world.phys.HitResult hit,
            net.minecraft.world.phys.Vec3 eye, double reach) {
        net.minecraft.world.phys.Vec3 at = hit.getLocation();
        if (at.closerThan(eye, reach)) return hit;
        return net.minecraft.world.phys.BlockHitResult.miss(at,
                net.minecraft.core.Direction.getNearest(at.x - eye.x, at.y - eye.y, at.z - eye.z),
                net.minecraft.core.BlockPos.containing(at));
    }
}
