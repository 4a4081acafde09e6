package com.dornetor.mod.mixin;

import com.dornetor.mod.ship.ShipCollisions;
import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Réplique la « retenue au bord » de {@code maybeBackOffFromEdge} (accroupissement,
 * évite la chute) en tenant compte aussi de la surface du NAVIRE, que le monde ne
 * connaît pas. On y réduit l'axe qui sortirait du pont.
 */
@Mixin(Player.class)
public abstract class ShipSneakMixin {

    @Inject(method = "maybeBackOffFromEdge", at = @At("HEAD"), cancellable = true)
    private void dornetor$shipEdge(Vec3 move, MoverType type, CallbackInfoReturnable<Vec3> cir) {
        Player self = (Player) (Object) this;
        // Loin de tout navire : on laisse la vanilla.
        if (!ShipCollisions.nearShip(self)) return;

        // En vol / montée / flux non-joueur / pas au sol-surface : mouvement inchangé.
        if (self.getAbilities().flying || move.y > 0
                || (type != MoverType.SELF && type != MoverType.PLAYER)
                || !isStayingOnGroundSurface()) {
            cir.setReturnValue(move);
            return;
        }

        // En l'air sans navire sous les pieds : pas de retenue, mouvement inchangé.
        if (!self.onGround() && !ShipCollisions.shipSolid(self, self.getBoundingBox().move(0, -self.maxUpStep() - 0.5, 0))) {
            cir.setReturnValue(move);
            // Diag (rate-limité) : en l'air, la retenue ne s'applique pas.
            if (self.level().isClientSide && (move.x != 0 || move.z != 0) && ++dornetor$logTick % 5 == 0)
                LogUtils.getLogger().info("[accroupi-navire] EN L'AIR (pas protégé) demande=({}, {}) y={}",
                        String.format("%.3f", move.x), String.format("%.3f", move.z), String.format("%.2f", self.getY()));
            return;
        }
        double step = -self.maxUpStep();
        double dx = move.x;
        double dz = move.z;
        AABB box = self.getBoundingBox();

        // Réduction par AXE indépendant (comme vanilla), mais « vide » = ni monde
        // ni navire. On grignote le X et le Z séparément.
        while (dx != 0 && empty(self, box.move(dx, step, 0))) dx = shrink(dx);
        while (dz != 0 && empty(self, box.move(0, step, dz))) dz = shrink(dz);

        // Si après les deux axes on resterait en l'air, on grignote les deux ensemble.
        while (dx != 0 && dz != 0 && empty(self, box.move(dx, step, dz))) {
            dx = shrink(dx);
            dz = shrink(dz);
        }
        cir.setReturnValue(new Vec3(dx, move.y, dz));

        // Diag (rate-limité) : y a-t-il un sol (monde OU navire) à -maxUpStep sous le
        // joueur, et quel mouvement a été gardé ?
        if (self.level().isClientSide && (move.x != 0 || move.z != 0) && ++dornetor$logTick % 10 == 0) {
            LogUtils.getLogger().info("[accroupi-navire] sol={} dessous-monde={} dessous-navire={} demande=({}, {}) garde=({}, {}) y={}",
                    self.onGround(),
                    !self.level().noCollision(self, box.move(0, step, 0)),
                    ShipCollisions.shipSolid(self, box.move(0, step, 0)),
                    String.format("%.3f", move.x), String.format("%.3f", move.z),
                    String.format("%.3f", dx), String.format("%.3f", dz),
                    String.format("%.2f", self.getY()));
        }
    }

    @Shadow
    protected abstract boolean isStayingOnGroundSurface();

    // Compteur pour limiter la fréquence des logs de diagnostic.
    private static int dornetor$logTick;

    /** Rien sous ce segment (ni monde ni navire). */
    private static boolean empty(Player p, AABB b) {
        return p.level().noCollision(p, b) && !ShipCollisions.shipSolidBoth(p, b);
    }

    /** Grignote un pas (0,05) vers zéro, sans dépasser 0. */
    private static double shrink(double d) {
        if (d < 0.05 && d >= -0.05) return 0;
        return d > 0 ? d - 0.05 : d + 0.05;
    }
}
