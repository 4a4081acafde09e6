/*
 * Draws the block-entity model of each ship part carried by ShipClothBlockEntity, choosing what to
 * draw from the block state. Helm, pulley and cannon are drawn at once, the cannon using aim and
 * roll-out values from CannonAimClient. Masts, sails, bows and flags first search nearby docks for
 * one whose plan holds this exact block, to take that dock's facing and skins. Only the bottom
 * mast of a column draws, and it draws the whole column through RigRenderer; the flag is shown
 * when that foot is the tallest mast's. Off-screen rendering, a long view distance and a tall
 * bounding box keep these multi-block models visible.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.ship.DockFrames;
import com.dornetor.mod.ship.ShipCannonBlock;
import com.dornetor.mod.ship.ShipClothBlockEntity;
import com.dornetor.mod.ship.ShipDockBlockEntity;
import com.dornetor.mod.ship.ShipMastBlock;
import com.dornetor.mod.ship.ShipPlans;
import com.dornetor.mod.ship.ShipRigging;
import com.dornetor.mod.ship.ShipSailBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Rendu des pièces de navire portées par ce BE : barre, poulie, canon,
 * proue, voile, drapeau et mâts. Le gréement est dessiné seulement par le
 * pied d'une colonne de mâts ; drapeau seulement sur le mât le plus haut du
 * navire (repéré via le plan du quai proche).
 */
public class ShipClothRenderer implements BlockEntityRenderer<ShipClothBlockEntity> {

    /**
     * The context is ignored and no state is kept, so one instance serves every block entity.
     */
    public ShipClothRenderer(BlockEntityRendererProvider.Context ctx) {}

    /** Cases d'une voile autour de son bloc : 5 de large, 3 de haut. */
    public static final List<BlockPos> SAIL_CELLS = new ArrayList<>();

    static {
        // Builds 15 offsets, dx from -2 to 2 and dy from -1 to 1 with z at 0, relative to the sail
        // block and ordered x first.
        for (int dx = -2; dx <= 2; dx++)
            for (int dy = -1; dy <= 1; dy++)
                SAIL_CELLS.add(new BlockPos(dx, dy, 0));
    }

    @Override
    public void render(ShipClothBlockEntity be, float partial, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Without a level there are no neighbours or dock block entities to read.
        if (be.getLevel() == null) return;
        if (be.getBlockState().is(FoxBlocks.SHIP_HELM.get())) {
            HelmWheel.render(pose, buffers, light, 0, 0, 0,
                be.getBlockState().getValue(HorizontalDirectionalBlock.FACING), 0f);
            return;
        }
        if (be.getBlockState().is(FoxBlocks.SHIP_PULLEY.get())) {
            ShipParts.pulley(pose, buffers, light, 0, 0, 0,
                be.getBlockState().getValue(HorizontalDirectionalBlock.FACING), 0f, 1f);
            return;
        }
        if (be.getBlockState().is(FoxBlocks.SHIP_CANNON.get())) {
            // The first two values are passed in order as the cannon's two aim arguments.
            float[] aim = CannonAimClient.aimFor(-1, be.getBlockPos());
            Direction cf = be.getBlockState().getValue(HorizontalDirectionalBlock.FACING);
            float roll = CannonAimClient.rollOut(-1, be.getBlockPos());
            // The roll-out shifts the model along the cannon's facing; for EAST and roll 0.3, it
            // moves +0.3 on x.
            pose.translate(cf.getStepX() * roll, 0f, cf.getStepZ() * roll);
            ShipParts.cannon(pose, buffers, light, 0, 0, 0,
                be.getBlockState().getValue(HorizontalDirectionalBlock.FACING),
                aim[0], aim[1], be.getBlockState().getValue(ShipCannonBlock.TIER));
            return;
        }
        boolean mast = ShipMastBlock.is(be.getBlockState());
        // Un mât posé au-dessus d'un autre ne dessine rien : toute la colonne
        // est dessinée par le mât du bas, sinon on voit deux vergues.
        if (mast && ShipMastBlock.is(be.getLevel().getBlockState(be.getBlockPos().below()))) return;
        boolean sail = be.getBlockState().getBlock() instanceof ShipSailBlock;
        boolean bow = be.getBlockState().is(FoxBlocks.SHIP_BOW.get());
        BlockPos pos = be.getBlockPos();
        // Orientation : celle du bloc pour la voile et la proue, sinon SOUTH ;
        // remplacée par celle du quai si le bloc appartient à un plan docké.
        Direction f = (sail || bow)
            ? be.getBlockState().getValue(HorizontalDirectionalBlock.FACING)
            : Direction.SOUTH;
        // The default "classique" design stays when no dock claims the block.
        String design = "classique";
        // Design de drapeau à part ; seul le mât le plus haut du navire
        // porte le drapeau.
        String flagDesign = "classique";
        // It defaults to true, so a mast outside any plan still draws its flag.
        boolean flagHere = true;
        for (BlockPos d : ShipDockRenderer.INFO.keySet()) {
            // 3136 is 56 squared, so docks farther than 56 blocks are skipped without taking a
            // square root.
            if (d.distSqr(pos) > 3136) continue; // candidat proche seulement
            if (!(be.getLevel().getBlockEntity(d) instanceof ShipDockBlockEntity dock)
                || dock.plan() == null) continue;
            ShipPlans.Plan plan = ShipPlans.get(dock.plan());
            if (plan == null) continue;
            // The frame supplies the dock's facing and anchor, which toWorld uses to map
            // plan-local keys to world positions.
            DockFrames.Frame dfr = dock.frame(plan);
            Direction df = dfr.facing();
            BlockPos dd = dfr.dock();
            // Le bloc fait-il partie du plan de ce quai ?
            boolean found = false;
            // A match needs both the same block type and the same world position; the plan is
            // scanned linearly for each candidate dock on every frame.
            for (Map.Entry<BlockPos, BlockState> en : plan.blocks().entrySet()) {
                if (en.getValue().is(be.getBlockState().getBlock())
                    && ShipPlans.toWorld(dd, df, en.getKey()).equals(pos)) { found = true; break; }
            }
            if (!found) continue;
            // The break below means the first matching dock wins; if two docks claim the block,
            // the iteration order of INFO's keys decides.
            f = df;
            // Le design voile vient de la skin du quai, le drapeau à part.
            design = sail ? dock.sail() : bow ? dock.bow() : dock.flag();
            if (mast) {
                // Style du drapeau : skin du quai, seul le mât le plus haut du navire garde son drapeau.
                flagDesign = dock.flag();
                List<ShipRigging.Mast> ms = ShipRigging.masts(plan.blocks());
                if (!ms.isEmpty()) {
                    ShipRigging.Mast tall = ms.get(0);
                    // The strict comparison means that among masts of equal height, the first one
                    // listed keeps the flag.
                    for (ShipRigging.Mast m : ms) if (m.top() > tall.top()) tall = m;
                    // Only the column's foot is compared, which is the mast that actually draws,
                    // matching the early return for stacked masts.
                    flagHere = ShipPlans.toWorld(dd, df, tall.foot()).equals(pos);
                }
            }
            // Un mât dessine son gréement avec le design de voile du quai.
            if (mast) design = dock.sail();
            break;
        }
        // Adding the partial tick to the game time makes the animations move smoothly between
        // ticks.
        float time = be.getLevel().getGameTime() + partial;
        // Proue : chaque proue lit ses propres voisins (pas ceux du quai)
        // pour se raccorder à la coque.
        BlockState bowSkin = null;
        if (bow) {
            // A copy of f is needed because f is reassigned above, and the lambda needs an
            // effectively final value.
            Direction ff = f;
            // Each offset triple reads t[0] toward the clockwise side, t[1] upward and t[2] along
            // the facing.
            bowSkin = BowModels.skinOf(t -> be.getLevel().getBlockState(
                pos.relative(ff, t[2]).relative(ff.getClockWise(), t[0]).above(t[1])));
            // The skin is drawn before the rotation below, so it stays in block-aligned space.
            BowModels.skin(pose, buffers, light, bowSkin);
        }
        pose.pushPose();
        // The model is rotated about the block centre; SOUTH has a yaw of 0, so the default facing
        // adds no rotation.
        pose.translate(0.5, 0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(-f.toYRot()));
        pose.translate(-0.5, 0, -0.5);
        if (mast) {
            // Colonne de mâts + tous les mâts posés dessus, dessinés ici.
            Map<BlockPos, BlockState> col = new HashMap<>();
            // The scan walks up until the first block that is not a mast; keys are relative to the
            // column, so RigRenderer gets local positions.
            for (int dy = 0; ShipMastBlock.is(be.getLevel().getBlockState(pos.above(dy))); dy++)
                col.put(new BlockPos(0, dy, 0), be.getLevel().getBlockState(pos.above(dy)));
            RigRenderer.render(pose, buffers, light, col,
                new RigRenderer.State(0f, 0f, 0.1f, design, flagDesign, time, java.util.Map.of()),
                flagHere);
        } else if (sail && be.getBlockState().getBlock() instanceof ShipSailBlock sb) {
            // The sail is anchored at (0.5, 0.5, 0) and sized by the block's own sailW and sailH.
            SailOverlay.sail(pose, buffers, light, 0.5f, 0.5f, 0, sb.sailW, sb.sailH,
                design, 0f, time);
        } else if (bow) {
            BowModels.render(pose, buffers, light, design, bowSkin);
        } else {
            // Every other cloth block lands here and draws a flag at its origin.
            SailOverlay.flag(pose, buffers, light, BlockPos.ZERO, design, 0.2f, time);
        }
        pose.popPose();
    }

    /**
     * Le gréement/voile/canon est un modèle multi-blocs ancré à UN bloc :
     * rendu même hors champ, jusqu'à la vraie distance de rendu du client,
     * avec une bbox couvrant tout le modèle.
     */
    @Override
    public boolean shouldRenderOffScreen(ShipClothBlockEntity be) {
        // This always returns true, so the model is drawn even when its own block is outside the
        // view.
        return true;
    }

    public int getViewDistance() {
        // The render distance in chunks times 16 gives blocks, with a floor of 64: 2 chunks gives
        // 32, raised to 64, and 12 chunks gives 192.
        return Math.max(64, Minecraft.getInstance().options.getEffectiveRenderDistance() * 16);
    }

    @Override
    public AABB getRenderBoundingBox(ShipClothBlockEntity be) {
        // Gréement complet (mâts + voile), à n'importe quelle orientation.
        return new AABB(be.getBlockPos()).inflate(6, 24, 6);
    }
}
