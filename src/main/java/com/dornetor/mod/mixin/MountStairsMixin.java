/*
 * Redirects the move call inside handleMoveVehicle. Vehicles other than the two mount types move
 * exactly as before. For those mounts, the target the client asked for is recorded, move runs with
 * collision, and the shortfall is measured. If the shortfall is moderate and the box at the target
 * is clear, the mount is placed there directly, reaching a spot that collision alone stopped. With
 * require = 0, a missing call site leaves vanilla handling.
 */
package com.dornetor.mod.mixin;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Côté serveur, pour un Yokibird ou un Drakonin monté : on note la position visée par le
 * client, on laisse move() s'exécuter, puis on regarde où la monture s'est vraiment
 * retrouvée. Si l'écart reste modéré et qu'il y a de la place, on la place directement
 * à la position visée.
 */
@Mixin(net.minecraft.server.network.ServerGamePacketListenerImpl.class)
public abstract class MountStairsMixin {

    @org.spongepowered.asm.mixin.injection.Redirect(method = "handleMoveVehicle",
        require = 0, at = @org.spongepowered.asm.mixin.injection.At(
            value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;move(Lnet/minecraft/world/entity/MoverType;Lnet/minecraft/world/phys/Vec3;)V"))
    private void dornetor$mountMove(net.minecraft.world.entity.Entity e,
                                    net.minecraft.world.entity.MoverType type, net.minecraft.world.phys.Vec3 v) {
        if (!(e instanceof com.dornetor.mod.yokibird.YokibirdEntity)
                && !(e instanceof com.dornetor.mod.drakonin.DrakoninEntity)) {
            e.move(type, v);
            return;
        }
        // The target must be taken before move, which changes the position.
        double tx = e.getX() + v.x, ty = e.getY() + v.y, tz = e.getZ() + v.z;
        e.move(type, v);
        // How far collision kept the mount from the target on each axis.
        double dx = tx - e.getX(), dy = ty - e.getY(), dz = tz - e.getZ();
        double h = dx * dx + dz * dz;
        // Écart horizontal minime ou trop grand, ou écart vertical trop grand : on ne force rien.
        if (h <= 0.0625 || h > 2.25 || Math.abs(dy) > 1.5) return; // 2.25 = 1.5 bloc
        // The current box is shrunk by 0.0625 on every side, so merely touching neighbouring
        // surfaces does not count as a collision. It is swept along the shortfall at the higher
        // of the two heights: rising first, or moving across first when going down.
        net.minecraft.world.phys.AABB box = e.getBoundingBox().deflate(0.0625);
        net.minecraft.world.phys.AABB first = dy > 0 ? box.expandTowards(0, dy, 0) : box.expandTowards(dx, 0, dz);
        net.minecraft.world.phys.AABB target = dy > 0 ? box.move(0, dy, 0).expandTowards(dx, 0, dz)
                : box.move(dx, 0, dz).expandTowards(0, dy, 0);
        // setPos bypasses collision. If the path is blocked, the position move reached stands.
        if (e.level().noCollision(e, first) && e.level().noCollision(e, target)) e.setPos(tx, ty, tz);
    }
}
