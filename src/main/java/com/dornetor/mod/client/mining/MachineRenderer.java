/*
 * Draws each mining machine block entity with GeckoLib and then adds the extras around it. The
 * model and texture are picked per tier, and a glow pass lights the model while the machine is
 * active. After the model come the holographic panel, the input and output stacks lying at spots
 * taken from MachineSpots, and floating status lines drawn through StationLabel. Spot arrays
 * become block-local vectors through MachineSpots.toLocal for the block's facing. Every item draw
 * pushes and pops the pose stack, so the caller's transform is left as it was. The weaving loom
 * takes its own path and skips the generic items and labels.
 */
package com.dornetor.mod.client.mining;

import com.dornetor.mod.client.farming.StationLabel;
import com.dornetor.mod.mining.HoloPanel;
import com.dornetor.mod.mining.Machine;
import com.dornetor.mod.mining.MachineBlockEntity;
import com.dornetor.mod.mining.MachineSpots;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class MachineRenderer extends GeoBlockRenderer<MachineBlockEntity> {

    private static ResourceLocation rl(String p) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", p);
    }

    /** Model name for this machine: "<id>_t<tier>" when that tier model exists (cached),
     *  otherwise the base model. */
    private static final Map<String, Boolean> HAS = new ConcurrentHashMap<>();
    /**
     * For example, id "crusher" at tier 2 asks for geo/block/crusher_t2.geo.json. If that file is
     * missing, the base "crusher" model is used. Each answer is cached by name and the cache is
     * never cleared in this class, so the resource manager is asked only once per name.
     */
    static String model(MachineBlockEntity be) {
        String id = be.machine().id;
        int t = be.tier();
        if (t <= 1) return id;
        String n = id + "_t" + t;
        return HAS.computeIfAbsent(n, k -> Minecraft.getInstance().getResourceManager()
                .getResource(rl("geo/block/" + k + ".geo.json")).isPresent()) ? n : id;
    }

    public MachineRenderer(BlockEntityRendererProvider.Context ctx) {
        super(new GeoModel<MachineBlockEntity>() {
            // Model and texture share the tier-aware name, so a tier model needs a texture with
            // the same name. Animations always use the base id, so every tier shares one animation
            // file.
            @Override public ResourceLocation getModelResource(MachineBlockEntity be) {
                return rl("geo/block/" + model(be) + ".geo.json");
            }
            @Override public ResourceLocation getTextureResource(MachineBlockEntity be) {
                return rl("textures/block/" + model(be) + ".png");
            }
            @Override public ResourceLocation getAnimationResource(MachineBlockEntity be) {
                return rl("animations/block/" + be.machine().id + ".animation.json");
            }
        });
        addRenderLayer(new GeoRenderLayer<MachineBlockEntity>(this) {
            @Override
            public void render(PoseStack poseStack, MachineBlockEntity be, BakedGeoModel bakedModel,
                               RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                               float partialTick, int packedLight, int packedOverlay) {
                // Glow choice: crusher and blower never glow. An idle arcane infuser glows at
                // alpha 0x80 (half) in the packed ARGB colour. Any other machine glows at full
                // alpha only when active.
                Machine m = be.machine();
                // Crusher and blower have no glow layer.
                if (m == Machine.CRUSHER || m == Machine.BLOWER) return;
                // The arcane infuser keeps a half-transparent glow while idle.
                if (m == Machine.ARCANE_INFUSER && !be.working()) {
                    RenderType g = RenderType.eyes(rl("textures/block/" + model(be) + "_glow.png"));
                    getRenderer().reRender(bakedModel, poseStack, bufferSource, be, g,
                            bufferSource.getBuffer(g), partialTick, packedLight, packedOverlay, 0x80FFFFFF);
                    return;
                }
                // Heated machines count as active from 500 degrees upward, whatever their working
                // flag says. All other machines count as active only while working.
                if (m.heated() ? be.heat() < 500f : !be.working()) return;
                RenderType g = RenderType.eyes(rl("textures/block/" + model(be) + "_glow.png"));
                getRenderer().reRender(bakedModel, poseStack, bufferSource, be, g,
                        bufferSource.getBuffer(g), partialTick, packedLight, packedOverlay, 0xFFFFFFFF);
            }
        });
    }

    /** Rotate the model to the machine's facing. */
    protected void rotateBlock(Direction facing, PoseStack poseStack) {
        // Uses the same facing-to-angle mapping that MachineSpots.toLocal applies to item and
        // label spots, so the model and its overlays turn together.
        poseStack.mulPose(Axis.YP.rotationDegrees(MachineSpots.rotation(facing)));
    }

    /** Wide AABB so the machine and anything floating above it aren't culled
     *  by their origin alone. */
    @Override
    public AABB getRenderBoundingBox(MachineBlockEntity be) {
        // The larger box is only needed while the panel is shown or closing.
        if (be.panelUser() != null || be.panelClosing())
            return new AABB(be.getBlockPos()).inflate(4.0, 5.0, 4.0);
        // The box extends 4 blocks sideways and 5 up and down while the panel is involved, which
        // makes it 9 by 11 by 9 blocks. Otherwise it extends 2.2 and 3.0, giving 5.4 by 7 by 5.4
        // blocks.
        return new AABB(be.getBlockPos()).inflate(2.2, 3.0, 2.2);
    }

    @Override
    public void render(MachineBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        // The model and glow layer are drawn first. Everything below uses the same pose, which is
        // still in block space.
        super.render(be, pt, pose, buffers, light, overlay);
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        // The panel keeps drawing while closing, so its close animation can finish after the user
        // is gone.
        if (be.panelUser() != null || be.panelClosing()) HoloPanelRenderer.render(be, pt, pose, buffers);
        Machine m = be.machine();
        Direction f = be.facing();
        // The weaving loom draws its own stock and label.
        if (m == Machine.WEAVING_LOOM) {
            handsOn(be, pose, buffers, light);
            return;
        }
        // Game time is wrapped at 24000 so the float stays small and the shake's sine keeps its
        // precision. The partial tick keeps the motion smooth between ticks.
        float t = mc.level.getGameTime() % 24000L + pt;
        ItemStack in = MachineBlockEntity.first(be.input);
        ItemStack out = MachineBlockEntity.first(be.output);
        item(pose, buffers, in, MachineSpots.toLocal(f, MachineSpots.INPUT.get(m)), f, t, light, be.working());
        // Multi-input stations show a second, different input stack at its own spot,
        // shaking out of phase with the first.
        if (MachineSpots.INPUT2.containsKey(m)) {
            ItemStack other = ItemStack.EMPTY;
            // Scans the slots in order and stops at the first non-empty stack whose item differs
            // from the first input. If every filled slot holds that same item, the second spot
            // stays empty.
            for (int i = 0; i < be.input.getContainerSize() && other.isEmpty(); i++) {
                ItemStack s = be.input.getItem(i);
                if (!s.isEmpty() && !ItemStack.isSameItem(s, in)) other = s; // skip the first input's item
            }
            // Adding 7 to the time shifts the sine argument by 16.1 radians, so the two stacks
            // don't bob in step.
            item(pose, buffers, other, MachineSpots.toLocal(f, MachineSpots.INPUT2.get(m)), f,
                    t + 7f, light, be.working());
        }
        // Finished output never shakes: its time is 0 and its shake flag is false.
        item(pose, buffers, out, MachineSpots.toLocal(f, MachineSpots.OUT.get(m)), f, 0f, light, false);

        // Labels are drawn only when StationLabel reports the block as near.
        if (!StationLabel.near(be.getBlockPos())) return;
        // Stations with a holographic panel show their info there instead.
        if (HoloPanel.uses(m)) return;
        Vec3 top = MachineSpots.toLocal(f, new float[]{0f, MachineSpots.LABEL_Y.get(m).floatValue(), 0f});
        String line; int col;
        // The main line follows a fixed priority. A working machine shows its activity, a stall
        // shows its status in orange, waiting output shows "Prêt" with the item name in green, and
        // otherwise the station label appears.
        if (be.working()) { line = m == Machine.BLOWER ? "Souffle"
                : m.producer() ? "Produit du courant" : m.verb + "  ·  " + StationLabel.clock(be.remainingTicks());
            col = 0xFFFFFFFF; }
        else if (!be.status().isEmpty()) { line = be.status(); col = 0xFFFFB35C; } // explains stalls
        else if (!out.isEmpty()) { line = "Prêt : " + out.getHoverName().getString(); col = 0xFF6EE7A0; }
        else { line = m.label; col = 0xFFF5BF7A; }
        StationLabel.draw(pose, buffers, top.x, top.y + 0.28, top.z, line, col, 0.014f);
        if (m.heated()) { // heat gauge + how much coal is left
            // fuelOps counts in half-minutes here, shown with integer division, so 7 ops reads as
            // 3 min. The state word checks hot first, then burning fuel (heating), then leftover
            // heat (cooling), and falls back to cold at 0.
            int ops = be.fuelOps();
            String heat = Math.round(be.heat()) + " °C"
                    + (be.hot() ? " · à température" : ops > 0 ? " · chauffe" : be.heat() > 0 ? " · refroidit" : " · froid");
            StationLabel.draw(pose, buffers, top.x, top.y, top.z, heat,
                    be.hot() ? 0xFF6EE7A0 : ops > 0 ? 0xFFFFB35C : 0xFFE08070, 0.011f);
            StationLabel.draw(pose, buffers, top.x, top.y - 0.22, top.z, "Charbon : " + (ops / 2) + " min",
                    ops > 0 ? 0xFFC8C8C8 : 0xFFFFB35C, 0.011f);
        } else if (m.fuel) { // fuel-burning stations: remaining operations
            // The plural "s" is added only above 1, so 0 and 1 both read in the singular.
            int ops = be.fuelOps();
            StationLabel.draw(pose, buffers, top.x, top.y, top.z,
                    "Charbon : " + ops + " opération" + (ops > 1 ? "s" : ""),
                    ops > 0 ? 0xFFC8C8C8 : 0xFFFFB35C, 0.011f);
        } else if (be.isElectric() || m.producer()) {
            StationLabel.draw(pose, buffers, top.x, top.y, top.z,
                    "Courant : " + be.energy() + " FE", be.energy() > 0 ? 0xFF7FD3FF : 0xFFFFB35C, 0.011f);
        } else if (m.needsWater()) {
            StationLabel.draw(pose, buffers, top.x, top.y, top.z,
                    be.water() ? "Plein d'eau" : "Vide : verse un seau d'eau",
                    be.water() ? 0xFF7FB2FF : 0xFFFFB35C, 0.011f);
        } else if (m == Machine.CONVERTER) {
            // Tells you at a glance whether a blower is linked.
            StationLabel.draw(pose, buffers, top.x, top.y, top.z,
                    be.blowerLinked() ? "Soufflerie reliée" : "Pas de soufflerie collée",
                    be.blowerLinked() ? 0xFFC8C8C8 : 0xFFFFB35C, 0.011f);
        }
    }

    /** Item at a spot in the machine's frame, turned to its facing and optionally laid flat. */
    private static void placed(PoseStack pose, MultiBufferSource buffers, ItemStack s, Direction f,
                               float[] at, boolean flat, float scale, int light) {
        // The spot is converted to local space first, then turned to the facing. Lying flat is a
        // 90-degree tilt about X applied after the facing turn, so the item lies in the machine's
        // own frame.
        Minecraft mc = Minecraft.getInstance();
        Vec3 v = MachineSpots.toLocal(f, at);
        pose.pushPose();
        pose.translate(v.x, v.y, v.z);
        pose.mulPose(Axis.YP.rotationDegrees(MachineSpots.rotation(f)));
        if (flat) pose.mulPose(Axis.XP.rotationDegrees(90f));
        pose.scale(scale, scale, scale);
        mc.getItemRenderer().renderStatic(s, ItemDisplayContext.FIXED, light,
                OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
        pose.popPose();
    }

    /** Weaving loom: a row of input items that grows with the stock, stacked output
     *  items, and the station name. */
    private static void handsOn(MachineBlockEntity be, PoseStack pose, MultiBufferSource buffers, int light) {
        Direction f = be.facing();
        be.selectedRecipe();
        int have = be.inCount(), ready = be.outCount();
        // Integer division rounds up, so 5 in stock gives 3 items at x -10.5, -7.5 and -4.5,
        // spaced 3 units apart in spot coordinates.
        ItemStack spool = MachineBlockEntity.first(be.input);
        // One input item per two in stock, up to eight.
        for (int i = 0; i < Math.min(8, (have + 1) / 2); i++)
            placed(pose, buffers, spool, f, new float[]{-10.5f + i * 3.0f, 17.8f, 10.0f}, false, 0.32f, light);
        // Output laid flat, one per two ready, up to four.
        ItemStack cloth = MachineBlockEntity.first(be.output);
        // For example, 3 ready gives 2 cloths at x -6 and -2. Each one sits 0.15 higher than the
        // last, so they look stacked.
        for (int i = 0; i < Math.min(4, (ready + 1) / 2); i++)
            placed(pose, buffers, cloth, f, new float[]{-6.0f + i * 4.0f, 14.9f + i * 0.15f, -8.0f}, true, 0.4f, light);
        // Station name above the loom.
        if (StationLabel.near(be.getBlockPos())) {
            // Only the plain station name in the idle colour is shown. The loom skips the status
            // and fuel lines that other machines draw.
            Vec3 top = MachineSpots.toLocal(f, new float[]{0f, MachineSpots.LABEL_Y.get(be.machine()).floatValue(), 0f});
            StationLabel.draw(pose, buffers, top.x, top.y + 0.28, top.z, be.machine().label,
                    0xFFF5BF7A, 0.012f);
        }
    }

    /** Item stack shown lying at a spot; shakes while the machine works. */
    private static void item(PoseStack pose, MultiBufferSource buffers, ItemStack s, Vec3 at,
                             Direction f, float t, int light, boolean shake) {
        // Empty stacks draw nothing, so the callers can pass slots unchecked.
        if (s.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        // Up to three copies, one more per 16 items.
        int copies = Math.min(3, 1 + s.getCount() / 16);
        for (int i = 0; i < copies; i++) {
            pose.pushPose();
            float j = shake ? 0.012f * (float) Math.sin(t * 2.3f + i) : 0f;
            // Copies are centred on the spot: 3 copies sit at -0.09, 0 and +0.09 blocks, each
            // rising 0.025. The per-copy phase i keeps them from shaking in unison.
            pose.translate(at.x + (i - (copies - 1) / 2.0f) * 0.09, at.y + 0.02 + i * 0.025 + j, at.z);
            // Each copy is turned 25 degrees more than the one before, so the stack looks loosely
            // piled.
            pose.mulPose(Axis.YP.rotationDegrees(MachineSpots.rotation(f) + i * 25f));
            pose.mulPose(Axis.XP.rotationDegrees(90f));
            pose.scale(0.42f, 0.42f, 0.42f);
            mc.getItemRenderer().renderStatic(s, ItemDisplayContext.FIXED, light,
                    OverlayTexture.NO_OVERLAY, pose, buffers, mc.level, 0);
            pose.popPose();
        }
    }

}
