// Stand-in for Minecraft (net.minecraft.world.entity.ai.navigation.PathNavigation): holds only what this mod calls.
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Walks straight toward the goal (no path search): each tick hands the goal to the mob's move control. */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected double speedModifier;
    protected boolean canFloat;
    private Entity targetEntity;
    private double targetX, targetY, targetZ;
    private boolean active;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    /**
     * Always returns true here, even when the spot cannot be reached; Minecraft's moveTo returns
     * false when no path can be made.
     */
    public boolean moveTo(double x, double y, double z, double speed) {
        targetEntity = null;
        targetX = x;
        targetY = y;
        targetZ = z;
        speedModifier = speed;
        active = true;
        return true;
    }

    public boolean moveTo(Entity entity, double speed) {
        moveTo(entity.getX(), entity.getY(), entity.getZ(), speed);
        targetEntity = entity;
        return true;
    }

    /** A straight line of block steps toward the target; it stops before the first block that blocks motion. */
    public Path createPath(BlockPos target, int accuracy) {
        BlockPos start = mob.blockPosition();
        int dx = target.getX() - start.getX(), dy = target.getY() - start.getY(), dz = target.getZ() - start.getZ();
        int steps = Math.max(Math.abs(dx), Math.max(Math.abs(dy), Math.abs(dz)));
        List<Node> nodes = new ArrayList<>();
        nodes.add(new Node(start.getX(), start.getY(), start.getZ()));
        boolean blocked = false;
        for (int i = 1; i <= steps; i++) {
            int x = start.getX() + Math.round((float) dx * i / steps);
            int y = start.getY() + Math.round((float) dy * i / steps);
            int z = start.getZ() + Math.round((float) dz * i / steps);
            if (level.getBlockState(new BlockPos(x, y, z)).blocksMotion()) {
                blocked = true;
                break;
            }
            nodes.add(new Node(x, y, z));
        }
        Node end = nodes.get(nodes.size() - 1);
        boolean reached = !blocked || end.asBlockPos().distManhattan(target) <= accuracy;
        return new Path(nodes, target, reached);
    }

    public void setSpeedModifier(double speed) {
        this.speedModifier = speed;
    }

    /**
     * Only stored here and never read; Minecraft passes it to its node evaluator.
     */
    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean isDone() {
        return !active;
    }

    public void stop() {
        active = false;
        targetEntity = null;
    }

    public void tick() {
        if (!active) {
            return;
        }
        if (targetEntity != null) {
            if (targetEntity.isRemoved()) {
                stop();
                return;
            }
            targetX = targetEntity.getX();
            targetY = targetEntity.getY();
            targetZ = targetEntity.getZ();
        }
        double dx = targetX - mob.getX(), dz = targetZ - mob.getZ();
        double reach = Math.max(mob.getBbWidth(), 0.5);
        if (dx * dx + dz * dz <= reach * reach && Math.abs(targetY - mob.getY()) < 1.0) {
            stop();
            return;
        }
        mob.getMoveControl().setWantedPosition(targetX, targetY, targetZ, speedModifier);
    }
}
