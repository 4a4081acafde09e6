/*
 * Replaces the game's crosshair targeting while the RPG camera is active, casting the ray from the
 * camera position along its look vector rather than from the player's eyes. Blocks are clipped
 * first, entities are then searched only up to that block hit, and each candidate counts only if
 * it lies within the player's reach measured from the eye. The result goes into hitResult and
 * crosshairPickEntity and the vanilla pick is cancelled; if the camera is inactive or the player,
 * level or camera isn't ready, vanilla runs unchanged.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.camera.RpgCameraHandler;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cible le bloc/entité visé depuis la caméra RPG (et non depuis les yeux du
 * joueur), la portée restant mesurée depuis les yeux.
 */
@Mixin(GameRenderer.class)
public abstract class RpgPickMixin {

    @Shadow
    @Final
    private Minecraft minecraft;

    @Shadow
    @Final
    private Camera mainCamera;

    @Inject(method = "pick(F)V", at = @At("HEAD"), cancellable = true)
    private void dornetor$rpgPick(float partialTicks, CallbackInfo ci) {
        if (!RpgCameraHandler.active()) return;
        var p = minecraft.player;
        if (p == null || minecraft.level == null || !mainCamera.isInitialized()) return;

        var start = mainCamera.getPosition();
        var dir = new Vec3(mainCamera.getLookVector());

        var eye = p.getEyePosition(partialTicks);
        double reachB = p.blockInteractionRange();
        double reachE = p.entityInteractionRange();
        // Camera-to-eye distance is added so a target at full reach from the eye is still inside
        // the ray, e.g. camera 4 behind the eye, reaches 4.5 and 3 give 4 + 4.5 + 1 = 9.5.
        double len = start.distanceTo(eye) + Math.max(reachB, reachE) + 1.0;
        var end = start.add(dir.scale(len));

        // Cible le bloc visé depuis la caméra (même origine/direction que la visée).
        var bh = minecraft.level.clip(new ClipContext(start, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, p));
        // On a miss the entity search covers the whole ray; otherwise it stops at the block, so
        // entities behind a wall are never picked.
        double blockDist = bh.getType() == HitResult.Type.MISS ? len : start.distanceTo(bh.getLocation());
        var stop = start.add(dir.scale(blockDist));

        // Entités entre la caméra et le bloc touché (pas au-delà).
        EntityHitResult eh = ProjectileUtil.getEntityHitResult(p, start, stop,
                new AABB(start, stop).inflate(1.0),
                e -> !e.isSpectator() && e.isPickable() && e != p,
                blockDist * blockDist);

        HitResult hit;
        // An entity in reach wins over the block, and reach is checked from the eye, not the
        // camera.
        if (eh != null && eye.distanceTo(eh.getLocation()) <= reachE) {
            hit = eh;
        } else if (bh.getType() != HitResult.Type.MISS && eye.distanceTo(bh.getLocation()) <= reachB) {
            hit = bh;
        } else {
            hit = BlockHitResult.miss(end, Direction.getNearest(dir.x, dir.y, dir.z), BlockPos.containing(end));
        }

        minecraft.hitResult = hit;
        // Cleared to null whenever the chosen hit is not an entity.
        minecraft.crosshairPickEntity = hit instanceof EntityHitResult e ? e.getEntity() : null;
        ci.cancel();
    }
}
