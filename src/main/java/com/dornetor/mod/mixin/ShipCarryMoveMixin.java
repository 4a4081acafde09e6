package com.dornetor.mod.mixin;

import com.dornetor.mod.ship.ShipCollisions;

import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Quand un joueur est transporté par un navire, on applique directement la
 * position reçue et on la retient comme dernière position valide, avant la
 * validation vanilla du mouvement.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ShipCarryMoveMixin {

    @Shadow public ServerPlayer player;
    @Shadow private double firstGoodX, firstGoodY, firstGoodZ;
    @Shadow private double lastGoodX, lastGoodY, lastGoodZ;
    @Shadow private Vec3 awaitingPositionFromClient;

    // Interception HEAD, optionnelle (require = 0).
    @Inject(method = "handleMovePlayer", at = @At("HEAD"), require = 0)
    private void dornetor$shipCarry(ServerboundMovePlayerPacket packet, CallbackInfo ci) {
        var p = this.player;
        if (p == null || !p.server.isSameThread() || this.awaitingPositionFromClient != null) return;
        if (!packet.hasPosition()) return; // look/onGround seuls : rien à transporter
        if (p.isPassenger() || p.isSleeping() || p.isSpectator() || p.isChangingDimension()) return;

        double x = packet.getX(p.getX());
        double y = packet.getY(p.getY());
        double z = packet.getZ(p.getZ());
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
        // Déplacement hors plage (trop court, trop long ou trop vertical) : logique vanilla.
        double dxJ = x - p.getX(), dyJ = y - p.getY(), dzJ = z - p.getZ();
        double horiz = dxJ * dxJ + dzJ * dzJ;
        if (horiz < 9.0 || horiz > 48.0 * 48.0 || Math.abs(dyJ) > 4.0) return;

        Vec3 dest = new Vec3(x, y, z);
        if (!ShipCollisions.carriedTo(p, dest)) return;

        p.absMoveTo(x, y, z, p.getYRot(), p.getXRot());
        this.lastGoodX = this.firstGoodX = x;
        this.lastGoodY = this.firstGoodY = y;
        this.lastGoodZ = this.firstGoodZ = z;
    }
}
