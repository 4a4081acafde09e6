// Stand-in for Minecraft (net.minecraft.world.item.context.BlockPlaceContext): holds only what this mod calls.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    private final boolean replaceClicked;

    public BlockPlaceContext(UseOnContext context) {
        super(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
        this.relativePos = context.getClickedPos().relative(context.getClickedFace());
        this.replaceClicked = context.getLevel().getBlockState(context.getClickedPos()).canBeReplaced();
    }

    /** Where the block goes: the clicked block when it can be replaced, else the one beside it. */
    @Override public BlockPos getClickedPos() { return replaceClicked ? super.getClickedPos() : relativePos; }

    public boolean canPlace() { return replaceClicked || getLevel().getBlockState(relativePos).canBeReplaced(); }

    public boolean replacingClickedOnBlock() { return replaceClicked; }

    /** The six directions, nearest to where the player looks first; when placing beside a block, its face's opposite leads. */
    public Direction[] getNearestLookingDirections() {
        Vec3 look = getPlayer() == null ? new Vec3(0, -1, 0) : getPlayer().getLookAngle();
        Direction[] dirs = Direction.values().clone();
        Arrays.sort(dirs, Comparator.comparingDouble((Direction d) ->
                -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        if (replaceClicked) return dirs;
        Direction front = getClickedFace().getOpposite();
        Direction[] out = new Direction[dirs.length];
        out[0] = front;
        int i = 1;
        for (Direction d : dirs) if (d != front) out[i++] = d;
        return out;
    }
}
