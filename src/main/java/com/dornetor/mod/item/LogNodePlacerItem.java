/*
 * Spawns a log node entity of a fixed size against the clicked face of a block and consumes one
 * item, picking its wood variant at random from the list the item was built with. Every
 * constructor ends up in the varargs one, and the single-variant forms just pass one variant
 * through. Placement follows the face-relative rule: flush on the clicked face's axis, centred on
 * the other axes, and hung below the block when the underside is clicked.
 */
package com.dornetor.mod.item;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.LogNodeEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class LogNodePlacerItem extends Item {

    private final LogNodeEntity.Size    size;
    private final LogNodeEntity.Variant[] variants;

    /**
     * A node made through this constructor is always oak.
     */
    public LogNodePlacerItem(LogNodeEntity.Size size, Properties props) {
        this(LogNodeEntity.Variant.OAK, size, props);
    }

    public LogNodePlacerItem(LogNodeEntity.Variant variant,
                              LogNodeEntity.Size size,
                              Properties props) {
        this(size, props, variant);
    }

    public LogNodePlacerItem(LogNodeEntity.Size size, Properties props,
                              LogNodeEntity.Variant... variants) {
        super(props);
        this.variants = variants;
        this.size     = size;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level      = ctx.getLevel();
        Direction face   = ctx.getClickedFace();
        BlockPos clicked = ctx.getClickedPos().relative(face);

        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            LogNodeEntity log = new LogNodeEntity(FoxEntities.LOG_NODE.get(), level);
            log.setSize(size);
            // Each listed variant is equally likely. The list must hold at least one entry,
            // because nextInt needs a positive bound.
            log.setVariant(variants[level.random.nextInt(variants.length)]);
            log.setFacing(face);

            double x = clicked.getX() + (face.getStepX() != 0
                ? (face.getStepX() > 0 ? 0.0 : 1.0) : 0.5);
            double y = clicked.getY() + (face.getStepY() != 0
                ? (face.getStepY() > 0 ? 0.0 : 1.0) : 0.5);
            double z = clicked.getZ() + (face.getStepZ() != 0
                ? (face.getStepZ() > 0 ? 0.0 : 1.0) : 0.5);

            // The base would otherwise sit at the bottom of the clicked block, so lowering it by
            // the box height keeps the log under the block.
            if (face == Direction.DOWN) y -= log.getBbHeight();

            // A horizontal face turns the log toward the block it rests against, while an up or
            // down face leaves the heading random.
            float yaw = face.getAxis().isHorizontal()
                ? face.getOpposite().toYRot()
                : level.random.nextFloat() * 360f;

            log.moveTo(x, y, z, yaw, 0f);
            serverLevel.addFreshEntity(log);
        }

        ctx.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }
}
