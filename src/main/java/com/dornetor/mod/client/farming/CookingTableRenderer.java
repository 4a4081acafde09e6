/*
 * Draws the cooking table in north-facing model space, rotated about the block centre to its
 * facing, with two layouts chosen per frame: the kitchen (bowls, shelf produce, ladle) or the
 * other station (board and vial). render sets kitchen, liqMin, liqMax and liqHalf first, and
 * liquid, glow and ladle read them, so those helpers only work inside render. While cooking,
 * flying stacks go into the pot one after another as the tinted liquid rises. With a result, the
 * kitchen floats it over the pot and the other station plays a pour timed through the static POURS
 * map.
 */
package com.dornetor.mod.client.farming;

import com.dornetor.mod.FoxItems;
import com.dornetor.mod.client.rarity.GroundItemGlow;
import com.dornetor.mod.farming.CookingRecipes;
import com.dornetor.mod.farming.CookingTableBlock;
import com.dornetor.mod.farming.CookingTableBlockEntity;
import com.dornetor.mod.farming.Station;
import com.dornetor.mod.potion.ElvaniaPotionItem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.registries.DeferredItem;

import org.joml.Matrix4f;

/** Draws the cooking table's contents for both stations: ingredients on the board or
 *  heaped in the bowls, the liquid in the pot, the vial beside it, and, while cooking,
 *  the ingredients arcing into the pot. */
public class CookingTableRenderer implements BlockEntityRenderer<CookingTableBlockEntity> {

    private static final int GOLD = 0xFFF5BF7A;
    private static final ResourceLocation WATER = ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation WATER_FLOW = ResourceLocation.withDefaultNamespace("block/water_flow");

    // Ingredient slots on the board (block pixels), 3 across × 2 deep.
    private static final float[] SLOT_X = {3.8f, 6.5f, 9.2f, 3.8f, 6.5f, 9.2f};
    private static final float[] SLOT_Z = {6.0f, 6.0f, 6.0f, 10.0f, 10.0f, 10.0f};
    private static final float BOARD_Y = 1.021875f;
    /**
     * The pot centre is at x -0.5 in model space, half a block outside the block's own cube.
     */
    private static final float POT_X = -0.5f, POT_Z = 0.5f;
    /**
     * Surface heights for the non-kitchen pot; render copies these or the POT_LIQ values into
     * liqMin and liqMax.
     */
    private static final float LIQUID_MIN = 1.09375f, LIQUID_MAX = 1.375f;

    // Where the potion vial stands beside the pot.
    private static final float VIAL_X = -0.14375f, VIAL_Y = 1.00f, VIAL_Z = 0.5f;
    // Height of the pour stream's upper end.
    private static final float TAP_Y = 1.19375f;
    // Length of the pour animation, in ticks.
    private static final int POUR_TICKS = 40;


    public CookingTableRenderer(BlockEntityRendererProvider.Context ctx) { }

    @Override
    public AABB getRenderBoundingBox(CookingTableBlockEntity be) {
        // Widened by 1.2 sideways because the pot lies at x -0.5 and the facing rotation can put
        // it on any side; 1.0 upward covers the floating result, which peaks at 1.77.
        return new AABB(be.getBlockPos()).inflate(1.2, 1.0, 1.2);
    }

    @Override
    public void render(CookingTableBlockEntity be, float pt, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return;
        float t = (mc.level.getGameTime() % 24000L) + pt;
        // These coordinates are north-oriented, so rotate around the block centre to
        // follow the placed block's facing.
        pose.pushPose();
        pose.translate(0.5, 0, 0.5);
        // The angle is negated: EAST turns the model by -90° about the centre, SOUTH by -180°.
        pose.mulPose(Axis.YP.rotationDegrees(-modelRotation(be.getBlockState().getValue(CookingTableBlock.FACING))));
        pose.translate(-0.5, 0, -0.5);

        // The kitchen pot has its own liquid levels and a wider surface.
        kitchen = be.station() == Station.COOKING;
        liqMin = kitchen ? POT_LIQ_MIN : LIQUID_MIN;
        liqMax = kitchen ? POT_LIQ_MAX : LIQUID_MAX;
        liqHalf = kitchen ? POT_HALF : 0.1875f;

        // Ingredients: heaped in the bowls in the kitchen, flat on the board otherwise.
        for (int i = 0; i < 6; i++) {
            ItemStack s = be.items().get(i);
            if (!s.isEmpty()) {
                // Board yaws step 37° per slot from -20°, so slot 2 lies at 54°.
                if (kitchen) heap(pose, buffers, s, i, light);
                else flat(pose, buffers, s, SLOT_X[i] / 16f, BOARD_Y, SLOT_Z[i] / 16f, i * 37f - 20f, light);
            }
        }
        if (kitchen) {
            // Decorative produce on the shelf.
            shelf(pose, buffers, new ItemStack(FoxItems.TOMATO.get()), 8.0f, 2.6f, 20f, light);
            shelf(pose, buffers, new ItemStack(FoxItems.CARROT.get()), 8.6f, 4.6f, -35f, light);
        }

        CookingRecipes.Recipe recipe = be.recipe();
        // Without a recipe the liquid falls back to a fixed colour.
        int liquidCol = recipe != null ? recipe.liquid() : 0xFFD9402A;
        if (be.isCooking()) {
            // Clearing the pour start while cooking makes the next result's pour begin from zero.
            if (!kitchen) POURS.remove(be.getBlockPos());
            float p = be.clientProgress(pt);
            float el = be.clientElapsed(pt);
            // Each ingredient takes its turn: it rises from its spot and arcs into the pot.
            int n = 0;
            for (int i = 0; i < 6; i++) {
                ItemStack s = be.flying().get(i);
                if (s.isEmpty()) continue;
                // The n-th non-empty flying stack, counting from 0, starts n × 10 ticks in and
                // flies for 24 ticks: the third starts at 20, so at elapsed 32 its k is 0.5. Empty
                // slots don't advance n.
                float start = n * 10f, k = (el - start) / 24f;
                n++;
                // Landed stacks are no longer drawn; the rising liquid stands for them.
                if (k >= 1f) continue;
                float sx = (kitchen ? BOWL_X[i] : SLOT_X[i]) / 16f;
                float sz = (kitchen ? BOWL_Z[i] : SLOT_Z[i]) / 16f;
                float sy = kitchen ? BOWL_Y[i] / 16f : BOARD_Y;
                if (k <= 0f) {   // waiting — not yet picked up, resting where it was placed
                    if (kitchen) heap(pose, buffers, s, i, light); else flat(pose, buffers, s, sx, BOARD_Y, sz, i * 37f - 20f, light);
                } else {
                    // Smoothstep: k 0.25 gives e 0.15625, and k 0.5 gives 0.5.
                    float e = k * k * (3 - 2 * k);   // ease-in-out
                    if (!kitchen && isVial(s)) {
                        float x = sx + (VIAL_X - sx) * e, z = sz + (VIAL_Z - sz) * e;
                        // Ends at VIAL_Y + 0.16 with yaw 90° and scale 0.36, the pose standing
                        // uses, so the landed vial doesn't jump. The sine lifts the path by up to
                        // 0.3 at k 0.5.
                        float y = sy + (VIAL_Y + 0.16f - sy) * e + 0.3f * (float) Math.sin(Math.PI * k);
                        item(pose, buffers, s, x, y, z, 90f * e, 0.32f + 0.04f * e, light);   // turning to its standing pose
                    } else {
                        float x = sx + (POT_X - sx) * e, z = sz + (POT_Z - sz) * e;
                        // Arcs up to 0.45 above the straight path and lands on liqMax, spinning
                        // 540° and shrinking to 60 % of 0.32. It is drawn at full brightness.
                        float y = sy + (liqMax - sy) * e + 0.45f * (float) Math.sin(Math.PI * k);
                        item(pose, buffers, s, x, y, z, k * 540f, 0.32f * (1 - 0.4f * k), 0xF000F0);
                    }
                }
            }
            // The liquid rises as the ingredients land; the glow brightens with progress.
            float fill = Math.min(1f, el / (n * 10f + 24f));
            // The level carries a ±0.01 ripple.
            liquid(pose, buffers, liqMin + (liqMax - liqMin) * fill + 0.01f * (float) Math.sin(t * 0.8f), liquidCol, light);
            // Alpha goes from 0.15 to 0.45 as p goes from 0 to 1.
            glow(pose, buffers, 0.20f, 0.15f + 0.30f * p, liquidCol);
            if (kitchen) {
                // Stirring: the ladle circles the pot.
                float sweep = t * 7f;
                ladle(pose, buffers, sweep, light);
            }
        } else if (!be.result().isEmpty()) {
            if (kitchen) { // cooked: the pot stays full, the dish waiting above it
                // 0.08 below liqMax, the same level the pour drains from.
                liquid(pose, buffers, liqMax - 0.08f, liquidCol, light);
                // A pulsing spotlight, the result floating above the pot.
                glow(pose, buffers, 0.30f, 0.45f + 0.12f * (float) Math.sin(t / 5f), GOLD);
                // Floats at 1.72 ± 0.05 and spins 3° per tick.
                item(pose, buffers, be.result(), POT_X, 1.72f + 0.05f * (float) Math.sin(t / 8f), POT_Z, t * 3f, 0.42f, 0xF000F0);
            } else {
                // Pouring: the pot drains into the vial, then the finished potion stands alone.
                pour(be, pose, buffers, liquidCol, t, light);
            }
        } else if (!kitchen) {
            // Idle with no result: drop the pour start so a later result replays the pour.
            POURS.remove(be.getBlockPos());
        }

        // When cooking has stopped and a result exists, pour draws the vial itself, so this branch
        // stays out to avoid a second vial.
        if (!kitchen && (be.isCooking() || be.result().isEmpty())) {
            // The vial beside the pot: flying vials show up once they land, otherwise
            // the recipe's vial (or a plain glass bottle).
            ItemStack landed = null;
            boolean flyingVial = false;
            // Flying vials count only while cooking; otherwise the loop condition ends it at once.
            for (int i = 0; i < 6 && be.isCooking(); i++)
                if (isVial(be.flying().get(i))) flyingVial = true;
            if (flyingVial) {
                // Show the last vial that has finished its flight.
                float el = be.clientElapsed(pt);
                int n = 0;
                for (int i = 0; i < 6; i++) {
                    ItemStack s = be.flying().get(i);
                    if (s.isEmpty()) continue;
                    // Uses the same start and duration as the flight loop; a later landed vial
                    // overwrites an earlier one. Until one lands, no vial is drawn.
                    if (isVial(s) && (el - n * 10f) / 24f >= 1f) landed = s;
                    n++;
                }
                if (landed != null) standing(pose, buffers, landed, light);
            } else standing(pose, buffers, recipeVial(be), light);
        }
        // While idle the ladle rests in the pot at a fixed angle.
        if (kitchen && !be.isCooking()) ladle(pose, buffers, 35f, light);
        // Ends the facing rotation; the labels below use unrotated block coordinates.
        pose.popPose();

        // Floating labels over the pot, in block coordinates.
        if (be.isCooking() && recipe != null && StationLabel.near(be.getBlockPos())) {
            // potCenter minus the block position gives a block-local offset, which is used without
            // the facing rotation.
            Vec3 c = be.potCenter().subtract(be.getBlockPos().getX(), be.getBlockPos().getY(), be.getBlockPos().getZ());
            // A count above one is prefixed, so 3 gives "3 × " before the recipe name.
            String what = (be.resultCount() > 1 ? be.resultCount() + " × " : "") + recipe.name();
            StationLabel.draw(pose, buffers, c.x, c.y + 0.52, c.z, what, GOLD, 0.012f);
            StationLabel.draw(pose, buffers, c.x, c.y + 0.36, c.z, StationLabel.clock(be.clientRemaining()), 0xFFFFFFFF, 0.018f);
        }
    }

    // When each table started pouring (client game time).
    private static final Map<BlockPos, Long> POURS = new HashMap<>();

    /** The pot drains while a stream runs into the vial beside it; once done, the
     *  finished potion stands alone. */
    private void pour(CookingTableBlockEntity be, PoseStack pose, MultiBufferSource buffers, int color, float t, int light) {
        // Raw game time rather than the wrapped t, so start and now stay on one scale.
        long now = Minecraft.getInstance().level.getGameTime();
        // The first frame with a result records the start; immutable() keeps the key fixed if the
        // position object is mutable.
        long start = POURS.computeIfAbsent(be.getBlockPos().immutable(), k -> now);
        // k runs from 0 to 1 over POUR_TICKS, including the frame's partial tick: 20 ticks in
        // gives 0.5.
        float k = Math.min(1f, (now - start + Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false)) / (float) POUR_TICKS);
        if (k < 1f) {
            // The liquid sinks from its finished level to the bottom.
            liquid(pose, buffers, (liqMax - 0.08f) - (liqMax - 0.08f - liqMin) * k, color, light);
            standing(pose, buffers, recipeVial(be), light);
            // The stream grows down over the first ticks and stops just before the end.
            float bottom = 1.06f, reach = Math.min(1f, k * POUR_TICKS / 6f);
            // The stream stops at k 0.92, about 36.8 ticks, leaving the last ticks of draining
            // without it.
            if (k < 0.92f) stream(pose, buffers, VIAL_X, VIAL_Z, TAP_Y, TAP_Y - (TAP_Y - bottom) * reach, color, t);
        } else standing(pose, buffers, be.result(), light);   // the brewed potion alone
    }

    /** Whether the stack is a flask, a glass bottle or a potion. */
    private static boolean isVial(ItemStack s) {
        if (s.isEmpty()) return false;
        // The mod's flasks are checked first, then glass bottles, vanilla potions and any
        // ElvaniaPotionItem.
        for (DeferredItem<Item> f : FoxItems.FLASKS.values())
            if (s.is(f.get())) return true;
        return s.is(Items.GLASS_BOTTLE)
                || s.is(Items.POTION)
                || s.getItem() instanceof ElvaniaPotionItem;
    }

    private static final ItemStack EMPTY_VIAL = new ItemStack(Items.GLASS_BOTTLE);

    /** The first vial among the current recipe's ingredients, otherwise an empty
     *  glass bottle. */
    private static ItemStack recipeVial(CookingTableBlockEntity be) {
        CookingRecipes.Recipe r = be.recipe();
        // Scans ingredients in recipe order, building a fresh stack for each check.
        if (r != null) for (CookingRecipes.Ingredient ing : r.ingredients()) {
            ItemStack st = new ItemStack(ing.item().get());
            if (isVial(st)) return st;
        }
        return EMPTY_VIAL;
    }

    /** A vial standing beside the pot. */
    private static void standing(PoseStack pose, MultiBufferSource buffers, ItemStack stack, int light) {
        pose.pushPose();
        // The same pose the flying vial ends in.
        pose.translate(VIAL_X, VIAL_Y + 0.16f, VIAL_Z);
        pose.mulPose(Axis.YP.rotationDegrees(90f));
        pose.scale(0.36f, 0.36f, 0.36f);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, Minecraft.getInstance().level, 0);
        pose.popPose();
    }

    /** The stream: a thin ribbon of the brew from y0 down to y1, the water flow sprite
     *  tinted to its colour, full bright. */
    private static void stream(PoseStack pose, MultiBufferSource buffers, float x, float z, float y0, float y1, int color, float t) {
        TextureAtlasSprite sp = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(WATER_FLOW);
        // A translucent type, unlike the solid liquid, so the alpha of 230 lets the stream show
        // through.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityTranslucent(InventoryMenu.BLOCK_ATLAS));
        Matrix4f m = pose.last().pose();
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF;
        float w = 0.0375f;   // half-width of the ribbon
        // The sprite's length follows the drop, so it isn't stretched.
        float len = Math.max(0.05f, (y0 - y1) * 2f);
        // Only the central strip from 0.45 to 0.55 of the sprite spans the thin ribbon.
        float u0 = sp.getU(0.45f), u1 = sp.getU(0.55f);
        float v0 = sp.getV(0f), v1 = sp.getV(Math.min(1f, len));
        for (int d = 0; d < 2; d++) {   // two crossed faces
            // Face 0 spans x and face 1 spans z, crossing at (x, z).
            float dx = d == 0 ? w : 0f, dz = d == 0 ? 0f : w;
            float[][] q = {{x - dx, y0, z - dz}, {x - dx, y1, z - dz}, {x + dx, y1, z + dz}, {x + dx, y0, z + dz}};
            float[][] uv = {{u0, v0}, {u0, v1}, {u1, v1}, {u1, v0}};
            for (int side = 0; side < 2; side++)
                for (int n = 0; n < 4; n++) {
                    // Each face is emitted twice, the second time in reverse order, so it is
                    // visible from either side.
                    int i = side == 0 ? n : 3 - n;   // reversed winding for the far side
                    vc.addVertex(m, q[i][0], q[i][1], q[i][2])
                            .setColor(r, g, b, 230).setUv(uv[i][0], uv[i][1])
                            .setOverlay(OverlayTexture.NO_OVERLAY).setLight(0xF000F0)
                            .setNormal(pose.last(), 0, 1, 0);
                }
        }
    }

    private static float modelRotation(Direction facing) {
        // Any other facing, NORTH included, gives 0°.
        return switch (facing) { case EAST -> 90f; case SOUTH -> 180f; case WEST -> 270f; default -> 0f; };
    }

    /** A flat-lying item (block-model space, top faces up). */
    private static void flat(PoseStack pose, MultiBufferSource buffers, ItemStack stack, float x, float y, float z, float yaw, int light) {
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        // Tipped 90° about X after the yaw so the item lies face-up on the board.
        pose.mulPose(Axis.XP.rotationDegrees(90f));
        pose.scale(0.30f, 0.30f, 0.30f);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, Minecraft.getInstance().level, 0);
        pose.popPose();
    }

    /**
     * An upright item with a yaw and a uniform scale. The light is passed through, so callers
     * choose full brightness for flying stacks and the result.
     */
    private static void item(PoseStack pose, MultiBufferSource buffers, ItemStack stack, float x, float y, float z, float yaw, float scale, int light) {
        pose.pushPose();
        pose.translate(x, y, z);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.scale(scale, scale, scale);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, light, OverlayTexture.NO_OVERLAY,
                pose, buffers, Minecraft.getInstance().level, 0);
        pose.popPose();
    }

    /** The liquid surface, the water sprite tinted to the recipe colour, lit at least
     *  to a fixed minimum. */
    private void liquid(PoseStack pose, MultiBufferSource buffers, float y, int color, int light) {
        TextureAtlasSprite sp = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(WATER);
        // A solid type and a single upward quad, so the surface is opaque and seen only from
        // above.
        VertexConsumer vc = buffers.getBuffer(RenderType.entitySolid(InventoryMenu.BLOCK_ATLAS));
        Matrix4f m = pose.last().pose();
        float h = liqHalf; // the pot's half-side
        float x0 = POT_X - h, x1 = POT_X + h, z0 = POT_Z - h, z1 = POT_Z + h;
        float u0 = sp.getU(0.3125f), u1 = sp.getU(0.6875f), v0 = sp.getV(0.3125f), v1 = sp.getV(0.6875f); // centre of the still texture
        // Block and sky light are each raised to at least 0xA0 so the surface is never darker than
        // 0xA000A0; alpha is always 0xFF.
        int r = (color >> 16) & 0xFF, g = (color >> 8) & 0xFF, b = color & 0xFF, a = 0xFF,
                lit = Math.max(light & 0xFFFF, 0xA0) | (Math.max(light >>> 16, 0xA0) << 16);
        vc.addVertex(m, x0, y, z0).setColor(r, g, b, a).setUv(u0, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lit).setNormal(pose.last(), 0, 1, 0);
        vc.addVertex(m, x0, y, z1).setColor(r, g, b, a).setUv(u0, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lit).setNormal(pose.last(), 0, 1, 0);
        vc.addVertex(m, x1, y, z1).setColor(r, g, b, a).setUv(u1, v1).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lit).setNormal(pose.last(), 0, 1, 0);
        vc.addVertex(m, x1, y, z0).setColor(r, g, b, a).setUv(u1, v0).setOverlay(OverlayTexture.NO_OVERLAY).setLight(lit).setNormal(pose.last(), 0, 1, 0);
    }

    private void glow(PoseStack pose, MultiBufferSource buffers, float radius, float alpha, int color) {
        pose.pushPose();
        // 0.04 above liqMax, which is higher than the surface ever gets (liqMax + 0.01 with the
        // ripple).
        pose.translate(POT_X, liqMax + 0.04f, POT_Z);
        GroundItemGlow.disc(buffers.getBuffer(GroundItemGlow.glowType(GroundItemGlow.GLOW_TEX)),
                pose.last().pose(), radius, color, alpha);
        pose.popPose();
    }

    // Per-slot rest spots in the bowls (pixels): a little scattered heap rather than a grid.
    private static final float[] BOWL_X = {5.0f, 7.8f, 6.4f, 4.7f, 8.1f, 6.2f};
    private static final float[] BOWL_Z = {8.2f, 8.4f, 10.9f, 11.2f, 11.0f, 9.4f};
    /**
     * Heights rise from 15.9 to 16.9 pixels for later slots, building the heap upward.
     */
    private static final float[] BOWL_Y = {15.9f, 15.9f, 15.95f, 16.4f, 16.5f, 16.9f};
    // The kitchen pot's liquid levels and half-side.
    private static final float POT_LIQ_MIN = 1.04375f;
    private static final float POT_LIQ_MAX = 1.26875f;
    private static final float POT_HALF = 0.246875f;
    private static final ItemStack LADLE = new ItemStack(Items.WOODEN_SHOVEL);

    // The current layout's extents, set per render (kitchen vs alchemy pot).
    private boolean kitchen;
    private float liqMin, liqMax, liqHalf;

    /** One ingredient resting in the bowls, at its slot's spot. */
    private static void heap(PoseStack pose, MultiBufferSource buffers, ItemStack stack, int i, int light) {
        pose.pushPose();
        pose.translate(BOWL_X[i] / 16f, BOWL_Y[i] / 16f, BOWL_Z[i] / 16f);
        // Yaw steps 67° per slot, so slot 1 sits at 82°.
        pose.mulPose(Axis.YP.rotationDegrees(i * 67f + 15f));      // scattered, not regular
        // The tilt is 65°, 75° or 85° by i % 3.
        pose.mulPose(Axis.XP.rotationDegrees(65f + (i % 3) * 10f)); // standing at varied angles
        pose.scale(0.30f, 0.30f, 0.30f);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                light, OverlayTexture.NO_OVERLAY, pose, buffers, Minecraft.getInstance().level, 0);
        pose.popPose();
    }

    /** A decorative item lying flat on the kitchen shelf, at (x, z) in block pixels. */
    private static void shelf(PoseStack pose, MultiBufferSource buffers, ItemStack stack, float x, float z, float yaw, int light) {
        pose.pushPose();
        // A fixed shelf height in blocks; x and z arrive in pixels.
        pose.translate(x / 16f, 0.446875f, z / 16f);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.mulPose(Axis.XP.rotationDegrees(90f));   // lying flat
        pose.scale(0.28f, 0.28f, 0.28f);
        Minecraft.getInstance().getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED,
                light, OverlayTexture.NO_OVERLAY, pose, buffers, Minecraft.getInstance().level, 0);
        pose.popPose();
    }

    /** The ladle in the pot, turned deg degrees around its centre; a wooden shovel
     *  drawn blade-down. */
    private void ladle(PoseStack pose, MultiBufferSource buffers, float deg, int light) {
        pose.pushPose();
        pose.translate(POT_X, liqMax, POT_Z);      // the pot's centre, at the liquid's top
        pose.mulPose(Axis.YP.rotationDegrees(deg));
        // Applied after the yaw, so as deg changes the ladle circles the centre at 0.035 blocks.
        pose.translate(0.035f, 0, 0);              // slightly off centre
        // A slight lean, then the shovel turned blade-down.
        pose.mulPose(Axis.ZP.rotationDegrees(-12f));
        // The two Z turns add up to 123°; the translate after them moves along the turned axes.
        pose.mulPose(Axis.ZP.rotationDegrees(135f));
        pose.translate(-0.12f, -0.12f, 0);
        pose.scale(0.55f, 0.55f, 0.55f);
        Minecraft.getInstance().getItemRenderer().renderStatic(LADLE, ItemDisplayContext.FIXED,
                light, OverlayTexture.NO_OVERLAY, pose, buffers, Minecraft.getInstance().level, 0);
        pose.popPose();
    }
}
