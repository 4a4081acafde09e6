/*
 * Renders each rift block as one upright quad drawn with a custom shader, and plays a periodic
 * ambient sound near it. The block entity renderer gathers the facing, a position key, the theme
 * and the travel flag. It then either hands a draw callback to HoloLate or calls draw at once.
 * draw copies the main target's colour into a reusable texture, projects the rift centre to screen
 * pixels and eases an opening fade. It passes all of this to the shader as uniforms. Two static
 * maps keyed by packed block position hold per-rift timing state.
 */
package com.dornetor.mod.client.faille;

import com.dornetor.mod.client.render.HoloLate;
import com.dornetor.mod.faille.FailleBlock;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.RegisterShadersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * Rendu client des failles : quad dessine avec un shader brut, differe via {@link HoloLate} quand c'est possible.
 * Copie les couleurs du main target dans une cible dediee pour que le shader puisse les echantillonner.
 */
public final class RiftFx {
    private RiftFx() {}
    /**
     * Stays null until the registration callback succeeds; draw and beginInside return early while
     * it is null, so a failed load only hides rifts.
     */
    private static ShaderInstance shader;
    /** copie couleur du main target, recreee quand la taille change */
    private static TextureTarget copy;

    public static void registerClient(IEventBus modBus) {
        modBus.addListener(RiftFx::registerShaders);
    }

    private static void registerShaders(RegisterShadersEvent e) {
        try {
            e.registerShader(new ShaderInstance(e.getResourceProvider(),
                    ResourceLocation.fromNamespaceAndPath("foxdeathmod", "faille_rift"),
                    DefaultVertexFormat.POSITION_TEX), s -> shader = s);
        } catch (Exception ex) {
            // Load failures are only printed, and shader stays null.
            System.out.println("[DorneTorMod/Faille] shader faille_rift : " + ex);
        }
    }

    /** couleurs bord / nebuleuse / fond selon le theme (or si la faille mene ailleurs) */
    static float[][] colors(String theme, boolean travel) {
        // Travel rifts ignore the theme. Each row is an RGB triple for edge, nebula and deep
        // background, in the order draw feeds ColEdge, ColNebula and ColDeep.
        if (travel) return new float[][]{{1f, 0.88f, 0.55f}, {0.95f, 0.6f, 0.2f}, {0.07f, 0.04f, 0.02f}}; // bride : gold
        String k = theme == null ? "" : theme.trim().toLowerCase(java.util.Locale.ROOT);
        // Keywords match by substring after trimming and lowercasing, and the first branch wins.
        // For example " Forge Naine " becomes "forge naine" and maps to fonderie. A null or
        // unmatched theme falls to the default palette.
        if (k.contains("fonderie") || k.contains("forge") || k.contains("nain")) k = "fonderie";
        else if (k.contains("gel") || k.contains("glace") || k.contains("givre")) k = "gel";
        else if (k.contains("gobelin")) k = "gobelins";
        else if (k.contains("marais")) k = "marais";
        return switch (k) {
            case "fonderie" -> new float[][]{{1f, 0.72f, 0.32f}, {1f, 0.32f, 0.04f}, {0.10f, 0.02f, 0.00f}}; // incandescent -> braise
            case "gel"      -> new float[][]{{0.72f, 0.92f, 1f}, {0.25f, 0.55f, 1f}, {0.02f, 0.04f, 0.10f}}; // cyan -> bleu polaire
            case "gobelins" -> new float[][]{{0.95f, 1f, 0.45f}, {0.50f, 0.75f, 0.10f}, {0.05f, 0.06f, 0.01f}}; // chartreuse
            case "marais"   -> new float[][]{{0.75f, 1f, 0.40f}, {0.45f, 0.20f, 0.65f}, {0.04f, 0.02f, 0.06f}}; // vert toxique, vapeur violette
            default         -> new float[][]{{0.85f, 0.60f, 1f}, {0.42f, 0.18f, 0.85f}, {0.03f, 0.01f, 0.07f}}; // violet nebula
        };
    }

    public static final class Renderer implements BlockEntityRenderer<FailleBlock.Entity> {
		public Renderer(BlockEntityRendererProvider.Context ctx) {
        }

        @Override
        public void render(FailleBlock.Entity be, float pt, PoseStack ps, MultiBufferSource buf, int light, int ov) {
            net.minecraft.world.level.block.state.BlockState bs = be.getBlockState();
            // Falls back to NORTH when the state has no FACING, so the quad still gets an
            // orientation.
            Direction face = bs.hasProperty(FailleBlock.FACING)
                    ? bs.getValue(FailleBlock.FACING) : Direction.NORTH;
            // The packed position keys FIRST_SEEN, HUM and the shader seed, giving each rift its
            // own timing and pattern.
            long key = be.getBlockPos().asLong();
            String theme = be.theme();
            boolean travel = !be.dest().isEmpty();
            // differe dans HoloLate si possible, sinon dessin direct
            if (!HoloLate.defer(ps, (pp, b) -> draw(pp, key, face, theme, travel))) {
                // Drawn here only when HoloLate.defer returns false; the lambda captures plain
                // values, not the block entity.
                draw(ps, key, face, theme, travel);
            }
            // Runs on every rendered frame, whether or not drawing was deferred.
            hum(be, key);
        }

        /** ronronnement de beacon toutes les 80 ticks, entendu a moins de 16 blocs */
	    private static void hum(FailleBlock.Entity be, long key) {
	        Minecraft mc = Minecraft.getInstance();
	        if (mc.level == null || mc.player == null) return;
	        long gt = mc.level.getGameTime();
	        // Only ticks divisible by 80 qualify. Render runs many times per tick, so HUM stores
	        // the tick already used, and the sound plays once per rift per 80 ticks.
	        if (gt % 80 != 0 || Long.valueOf(gt).equals(HUM.get(key))) return;
	        HUM.put(key, gt);
	        // Past 256 entries the whole map is cleared, including the entry just written.
	        if (HUM.size() > 256) HUM.clear();
	        net.minecraft.world.phys.Vec3 c = center(be.getBlockPos());
	        // Comparing squared distance with 16*16 = 256 avoids a square root.
	        if (mc.player.distanceToSqr(c) < 16 * 16) {
	            mc.level.playLocalSound(c.x, c.y, c.z, SoundEvents.BEACON_AMBIENT, SoundSource.BLOCKS, 0.6f, 0.5f, false);
	        }
	    }

	    @Override
        public AABB getRenderBoundingBox(FailleBlock.Entity be) {
            // Starting from the block's own span y..y+1, the box widens 4 blocks on X and Z and
            // reaches from y-3 to y+8.
            return new AABB(be.getBlockPos()).inflate(4, 0, 4).expandTowards(0, 7, 0).expandTowards(0, -3, 0);
        }

        @Override
        public boolean shouldRenderOffScreen(FailleBlock.Entity be) {
            // Keeps the renderer running when the block itself is off screen, since the quad
            // extends well past it.
            return true;
        }

        @Override
        public int getViewDistance() {
            return 96;
        }
    }

    /** instant du premier rendu de chaque faille (animation d'ouverture) */
    private static final java.util.Map<Long, Long> FIRST_SEEN = new java.util.HashMap<>();
    /** dernier tick ou le hum a ete joue, par faille */
    private static final java.util.Map<Long, Long> HUM = new java.util.HashMap<>();
    /**
     * Quad half-width, half-height and centre height in blocks: the quad is 8 wide and 10 tall,
     * spanning from 3 below to 7 above the block's base.
     */
    private static final float QW = 4f, QH = 5f, CY = 2f;

    /**
     * Dessine le quad de la faille avec le shader, qui echantillonne une copie du main target.
     */
	static void draw(PoseStack ps, long key, Direction face, String theme, boolean travel) {
	        if (shader == null) return;
	        Minecraft mc = Minecraft.getInstance();
	        RenderTarget main = mc.getMainRenderTarget();

	        Matrix4f pose = ps.last().pose();
	        // r is the facing turned clockwise, so the quad lies across the facing; both axes are
	        // horizontal unit steps.
	        Direction rt = face.getClockWise();
	        // axes de la prop : r le long de la faille, n selon sa facade
	        Vector3f r = new Vector3f(rt.getStepX(), 0, rt.getStepZ());
	        Vector3f n = new Vector3f(face.getStepX(), 0, face.getStepZ());
        // The pose maps the centre into view space, where the camera is the origin, so negating it
        // points at the camera.
        Vector3f c = pose.transformPosition(new Vector3f(0.5f, CY, 0.5f), new Vector3f());
        Vector3f dirLoc = new Vector3f(c).negate(); // vers la camera (origine de l'espace vue)

        // centre a l'ecran et pixels par bloc
        Matrix4f proj = RenderSystem.getProjectionMatrix();
        Matrix4f mv = RenderSystem.getModelViewMatrix();
        float[] sc = screen(c, proj, mv, main);
        // Projecting a point one block higher gives the on-screen length of one block.
        float[] su = screen(new Vector3f(c.x, c.y + 1f, c.z), proj, mv, main);
        // A sentinel far off screen stands in when the centre can't be projected.
        float cxS = sc != null ? sc[0] : -99999f, cyS = sc != null ? sc[1] : -99999f;
        // The fallback is 20% of screen height, e.g. 216 pixels on a 1080-pixel target.
        float ppb = (sc != null && su != null) ? (float) Math.hypot(su[0] - sc[0], su[1] - sc[1]) : main.height * 0.2f;
        // Clamped to between 2 and 1.5 times the height, e.g. 2..1620 at 1080.
        ppb = Mth.clamp(ppb, 2f, main.height * 1.5f);

        // apparition depuis le premier rendu (smoothstep sur 1.8s)
        long now = System.currentTimeMillis();
        // Wall-clock time of this key's first draw; later draws reuse it, so the opening plays
        // once per key.
        long fs = FIRST_SEEN.computeIfAbsent(key, k -> now);
        // Clearing past 256 entries restarts the opening for every tracked rift.
        if (FIRST_SEEN.size() > 256) FIRST_SEEN.clear();
        float t = (now - fs) / 1000f;
        float open = Mth.clamp(t / 1.8f, 0f, 1f);
        // Smoothstep easing: t = 0.45 s gives 0.25 linear, eased to 0.15625.
        open = open * open * (3f - 2f * open);

        // copie les couleurs du main target dans une cible dediee (sans depth), echantillonnee par le shader
        float[][] col = colors(theme, travel);
        // Recreated when the main target is resized, destroying the old buffers first.
        if (copy == null || copy.width != main.width || copy.height != main.height) {
            if (copy != null) copy.destroyBuffers();
            copy = new TextureTarget(main.width, main.height, false, Minecraft.ON_OSX);
        }
        // 36008 / 36009 : read / draw framebuffer ; 16384 : color buffer bit ; 9728 : nearest
        GlStateManager._glBindFramebuffer(36008, main.frameBufferId);
        GlStateManager._glBindFramebuffer(36009, copy.frameBufferId);
        GlStateManager._glBlitFrameBuffer(0, 0, main.width, main.height, 0, 0, copy.width, copy.height,
                16384, 9728);
        // Rebinding main for writing is needed so the quad lands in main rather than the copy.
        main.bindWrite(false);

	        RenderSystem.setShader(() -> shader);
        // The shader samples the copy because main is the target being drawn into.
        RenderSystem.setShaderTexture(0, copy.getColorTextureId());
        shader.safeGetUniform("ScreenSize").set(main.width, main.height);
        shader.safeGetUniform("RiftCenter").set(cxS, cyS);
        // Camera direction in rift-local axes: along r, vertical, along the facing.
        shader.safeGetUniform("CamLocal").set(dirLoc.dot(r), dirLoc.y, dirLoc.dot(n));
        shader.safeGetUniform("ColEdge").set(col[0][0], col[0][1], col[0][2]);
        shader.safeGetUniform("ColNebula").set(col[1][0], col[1][1], col[1][2]);
        shader.safeGetUniform("ColDeep").set(col[2][0], col[2][1], col[2][2]);
        // Seconds wrap every hour, keeping the float value small.
        shader.safeGetUniform("Time").set((float) ((System.nanoTime() / 1.0e9) % 3600.0));
        shader.safeGetUniform("Open").set(open);
        shader.safeGetUniform("OpenT").set(t);
        // The result is 0..999 divided by 37, about 0..27. floorMod keeps it non-negative even if
        // the product overflows or the key is negative.
        shader.safeGetUniform("Seed").set((float) Math.floorMod(key * 2654435761L, 1000L) / 37f);
        shader.safeGetUniform("PxPerBlock").set(ppb);
        // Full 0 is the in-world mode; beginInside sets it above zero.
        shader.safeGetUniform("Full").set(0f);

        RenderSystem.enableDepthTest();
        // Depth is tested but not written, so nearer geometry hides the quad without the quad
        // occluding later draws.
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();
        RenderSystem.disableBlend();
        BufferBuilder bb = Tesselator.getInstance().begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_TEX);
		// Corners are offsets along r and y from the centre; UVs carry those offsets, -4..4 by
		// -5..5, not 0..1.
		for (float[] q : new float[][] {{-QW,-QH},{QW,-QH},{QW,QH},{-QW,QH}})
            bb.addVertex(pose, 0.5f + r.x * q[0], CY + q[1], 0.5f + r.z * q[0]).setUv(q[0], q[1]);
        MeshData md = bb.build();
        // No draw happens when build returns null.
        if (md != null) BufferUploader.drawWithShader(md);

        // Restores the usual cull, depth-write and blend state for later rendering.
        RenderSystem.enableCull();
        RenderSystem.depthMask(true);
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Prepare le shader pour la vue depuis l'interieur de la faille ; false si le shader n'est pas pret.
     */
	static boolean beginInside(float[][] col, float camX, float camY, float camZ, float seed, float alpha) {
        // A missing Full uniform counts as not ready, like a missing shader.
        if (shader == null || shader.getUniform("Full") == null) return false;
        // Only binds the shader and sets uniforms; ScreenSize, RiftCenter and PxPerBlock keep
        // whatever draw last set.
        RenderSystem.setShader(() -> shader);
        // The lower clamp keeps Full above 0, the value draw uses for in-world mode.
        shader.safeGetUniform("Full").set(Mth.clamp(alpha, 0.001f, 1f));
        shader.safeGetUniform("CamLocal").set(camX, camY, camZ);
        shader.safeGetUniform("ColEdge").set(col[0][0], col[0][1], col[0][2]);
        shader.safeGetUniform("ColNebula").set(col[1][0], col[1][1], col[1][2]);
        shader.safeGetUniform("ColDeep").set(col[2][0], col[2][1], col[2][2]);
        shader.safeGetUniform("Time").set((float) ((System.nanoTime() / 1.0e9) % 3600.0));
        shader.safeGetUniform("Open").set(1f); // pleinement ouverte
        // 10 s is well past the 1.8 s opening ramp.
        shader.safeGetUniform("OpenT").set(10f);
        shader.safeGetUniform("Seed").set(seed);
        return true;
    }

    /**
     * Applies mv then proj and maps NDC to pixels from the bottom-left; NDC x 0 lands at width/2.
     * Returns null when clip w is at most 0.05.
     */
    private static float[] screen(Vector3f w, Matrix4f proj, Matrix4f mv, RenderTarget main) {
        Vector4f c = new Vector4f(w.x, w.y, w.z, 1f);
        mv.transform(c);
        proj.transform(c);
        if (c.w <= 0.05f) return null;
        return new float[]{(c.x / c.w * 0.5f + 0.5f) * main.width, (c.y / c.w * 0.5f + 0.5f) * main.height};
    }

	/**
	 * World position of the quad centre, half a block in and CY blocks up; hum uses it for
	 * distance and sound position.
	 */
	public static Vec3 center(BlockPos pos) {
        return new Vec3(pos.getX() + 0.5, pos.getY() + CY, pos.getZ() + 0.5);
    }
}
