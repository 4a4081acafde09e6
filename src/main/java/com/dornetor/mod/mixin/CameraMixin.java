/*
 * Takes over the camera after vanilla setup has placed it. Eight TAIL callbacks on setup each ask
 * one client feature whether it is active. When it is, that feature computes a position and
 * rotation that replace vanilla's, and the detached flag decides whether the player model is
 * drawn. The shoulder offset is the exception: it shifts the position the earlier callbacks left
 * rather than replacing it. The callbacks share the same camera each frame, so if two features are
 * active at once, the later callback's values overwrite the earlier one's. Each rotation array is
 * a two-slot out-parameter that the feature fills with yaw in slot 0 and pitch in slot 1.
 */
package com.dornetor.mod.mixin;

import com.dornetor.mod.client.camera.RpgCameraHandler;
import com.dornetor.mod.client.cartes.TableCartes3D;
import com.dornetor.mod.client.cubees.AltarView;
import com.dornetor.mod.client.intro.ReveilFx;
import com.dornetor.mod.client.parcel.AgencyViewScreen;
import com.dornetor.mod.client.parcel.ParcelViewScreen;
import com.dornetor.mod.client.reglages.ReglagesScreen;
import com.dornetor.mod.client.screen.ContainerCamera;
import com.dornetor.mod.client.ship.CaptainView;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class CameraMixin {

    /**
     * The camera's detached flag. Setting it true makes vanilla render the camera entity as in
     * third person, and false hides it.
     */
    @Shadow private boolean detached;

    @Shadow protected abstract void setPosition(Vec3 pos);
    @Shadow protected abstract void setRotation(float yRot, float xRot);
    /**
     * Offsets along the camera's current facing axes, so its result depends on the rotation
     * already set.
     */
    @Shadow protected abstract void move(float forward, float right, float up);

    /** Vue de la table des cubées : caméra orbitale sur l’autel. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void foxdeathmod$altarView(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                                       float partialTicks, CallbackInfo ci) {
        // Returns before touching anything, so vanilla's camera stands whenever the altar view is
        // off.
        if (!AltarView.cameraActive()) return;
        Camera self = (Camera) (Object) this;
        float[] rot = new float[2];
        // The vanilla position and angles are handed over so AltarView can start from them. The
        // partial tick lets it interpolate between ticks.
        Vec3 pos = AltarView.camera(self.getPosition(), self.getYRot(), self.getXRot(), partialTicks, rot);
        this.setPosition(pos);
        this.setRotation(rot[0], rot[1]);
        this.detached = true;
    }

    /** Caméra orbitale du menu des réglages, en vue à la 3e personne. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void foxdeathmod$reglagesView(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                                          float partialTicks, CallbackInfo ci) {
        if (!ReglagesScreen.orbitActive()) return;
        float[] rot = new float[2];
        // Unlike the altar view, this orbit ignores the vanilla camera and depends only on the
        // partial tick.
        Vec3 pos = ReglagesScreen.orbit(partialTicks, rot);
        this.setPosition(pos);
        this.setRotation(rot[0], rot[1]);
        this.detached = true;                  // Minecraft dessine le joueur (caméra “détachée” = à la 3e personne)
    }

    /** Caméra de l'intro (écran de réveil). */
    @Inject(method = "setup", at = @At("TAIL"))
    private void foxdeathmod$reveilView(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                                        float partialTicks, CallbackInfo ci) {
        if (!ReveilFx.cameraActive()) return;
        float[] rot = new float[2];
        // Also independent of where vanilla placed the camera.
        Vec3 pos = ReveilFx.camera(partialTicks, rot);
        this.setPosition(pos);
        this.setRotation(rot[0], rot[1]);
        this.detached = false;               // le joueur n'est pas dessiné
    }

    /** Vue de la table de cartes : caméra orbitale autour du plateau. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void foxdeathmod$cartesView(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                                        float partialTicks, CallbackInfo ci) {
        if (!TableCartes3D.cameraActive()) return;
        Camera self = (Camera) (Object) this;
        float[] rot = new float[2];
        // Builds on vanilla's position and angles like the altar view, but receives no partial
        // tick.
        Vec3 pos = TableCartes3D.camera(self.getPosition(), self.getYRot(), self.getXRot(), rot);
        this.setPosition(pos);
        this.setRotation(rot[0], rot[1]);
        this.detached = false;               // le joueur n'est pas dessiné
    }

    /** Caméra dégagée du capitaine. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void foxdeathmod$captainView(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                                         float partialTicks, CallbackInfo ci) {
        if (!CaptainView.active()) return;
        Camera self = (Camera) (Object) this;
        // Yaw and pitch are read first because the position is computed from them.
        float yaw = CaptainView.yaw();
        float pitch = CaptainView.pitch();
        Vec3 pos = CaptainView.position(partialTicks, yaw, pitch);
        if (pos == null) return;               // pas de position : on laisse la caméra vanilla
        // The same angles given to position() are applied, so the view direction and the placement
        // stay consistent.
        this.setRotation(yaw, pitch);
        this.setPosition(pos);
        this.detached = true;                  // on se voit sur le pont
    }

    /** Vue de la parcelle. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void foxdeathmod$parcelView(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                                        float partialTicks, CallbackInfo ci) {
        if (!ParcelViewScreen.cameraActive()) return;
        float[] rot = new float[2];
        // Only the out-array is passed, so the position depends neither on vanilla's camera nor on
        // the partial tick.
        Vec3 pos = ParcelViewScreen.camera(rot);
        this.setPosition(pos);
        this.setRotation(rot[0], rot[1]);
        this.detached = true;                  // on se voit dans la pièce
    }

    /** Vue de l'agence. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void foxdeathmod$agencyView(BlockGetter level, Entity entity, boolean detached, boolean thirdPersonReverse,
                                        float partialTicks, CallbackInfo ci) {
        if (!AgencyViewScreen.cameraActive()) return;
        float[] rot = new float[2];
        Vec3 pos = AgencyViewScreen.camera(rot, partialTicks);
        if (pos == null) return;               // pas de position : caméra par défaut
        this.setPosition(pos);
        this.setRotation(rot[0], rot[1]);
        this.detached = true;                  // on se voit dans la salle
    }

    /** Caméra orbitale autour de la boîte sur l'établi. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void foxdeathmod$containerView(BlockGetter level, Entity entity, boolean detached,
                                           boolean thirdPersonReverse, float partialTicks, CallbackInfo ci) {
        if (!ContainerCamera.cameraActive()) return;
        Camera self = (Camera) (Object) this;
        float[] rot = new float[2];
        // Starts from the vanilla pose, like the altar and card-table views.
        Vec3 pos = ContainerCamera.camera(self.getPosition(), self.getYRot(), self.getXRot(), rot);
        this.setPosition(pos);
        this.setRotation(rot[0], rot[1]);
        this.detached = true;                  // le joueur est dessiné
    }

    /** Vue RPG : caméra décalée sur l'épaule, seulement en 3e personne arrière. */
    @Inject(method = "setup", at = @At("TAIL"))
    private void foxdeathmod$rpgShoulderOffset(BlockGetter level, Entity entity, boolean detached,
                                               boolean thirdPersonReverse, float partialTicks, CallbackInfo ci) {
        if (!RpgCameraHandler.isEnabled()) {
            return;
        }
        // Front third person and first person keep vanilla placement.
        if (Minecraft.getInstance().options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            return;
        }
        // Pulls the camera 1.2 back along its view and shifts it by 0.5 and 0.55 along its other
        // two axes. This is relative to wherever earlier callbacks left it.
        this.move(-1.2F, 0.5F, 0.55F);
    }
}
