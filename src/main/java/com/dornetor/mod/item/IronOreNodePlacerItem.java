/*
 * Places an iron ore node entity against the face of the block that was clicked, using the ore
 * type and size the item was built with, then uses up one item. The entity is created and added
 * only on the server, but the stack shrinks and SUCCESS is returned on both sides. Both the
 * position and the heading come from the clicked face, so the node sits flush against the block it
 * was placed on.
 */
package com.dornetor.mod.item;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.IronOreNodeEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

public class IronOreNodePlacerItem extends Item {

    private final IronOreNodeEntity.Size size;
    private final IronOreNodeEntity.OreType oreType;

    public IronOreNodePlacerItem(IronOreNodeEntity.OreType oreType,
                                  IronOreNodeEntity.Size size,
                                  Properties props) {
        super(props);
        this.oreType = oreType;
        this.size    = size;
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level     = ctx.getLevel();
        Direction face  = ctx.getClickedFace();
        // The node goes into the block space in front of the clicked face, not into the clicked
        // block itself.
        BlockPos  clicked = ctx.getClickedPos().relative(face);

        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            IronOreNodeEntity ore = new IronOreNodeEntity(
                FoxEntities.IRON_ORE_NODE.get(), level);
            ore.setSize(size);
            ore.setOreType(oreType);
            ore.setFacing(face);

            // On the face's own axis the coordinate snaps to the face shared by the two blocks,
            // and the other axes are centred. For example, clicking the east face of (10,64,5)
            // gives clicked (11,64,5), so x=11.0, y=64.5 and z=5.5.
            double x = clicked.getX() + (face.getStepX() != 0
                ? (face.getStepX() > 0 ? 0.0 : 1.0) : 0.5);
            double y = clicked.getY() + (face.getStepY() != 0
                ? (face.getStepY() > 0 ? 0.0 : 1.0) : 0.5);
            double z = clicked.getZ() + (face.getStepZ() != 0
                ? (face.getStepZ() > 0 ? 0.0 : 1.0) : 0.5);

            // On an underside the base starts at the bottom of the clicked block, so lowering it
            // by the box height makes the node hang below that block instead of overlapping it.
            if (face == Direction.DOWN) {
                y -= ore.getBbHeight();
            }

            // A wall placement turns the node to face back toward the block that supports it,
            // while a floor or ceiling placement gets a random heading.
            float yaw = face.getAxis().isHorizontal()
                ? face.getOpposite().toYRot()
                : level.random.nextFloat() * 360.0F;

            ore.moveTo(x, y, z, yaw, 0.0F);
            serverLevel.addFreshEntity(ore);
        }

        ctx.getItemInHand().shrink(1);
        return InteractionResult.SUCCESS;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx,
                                 List<Component> tips, TooltipFlag flag) {
    }
}
