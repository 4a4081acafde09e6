/*
 * Resolves a player ship that has finished sinking, on the server only. Each non-empty hold
 * container becomes a floating barrel entity near the wreck, and the ship's storage map is
 * emptied. The ship's damage is then reset, and it is either re-moored at its dock, handed to
 * DockRegistry when that accepts it, or discarded. Every outcome reports through tell, and the
 * same message goes to the owner and to nearby players.
 */
package com.dornetor.mod.ship;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.phys.Vec3;

/** L'épave d'un navire joueur coulé. */
final class ShipWreck {

    private ShipWreck() {}

    static void finish(ShipEntity ship) {
        // On the client side the method does nothing, so all of the wreck handling happens once,
        // on the server.
        if (!(ship.level() instanceof ServerLevel sl)) return;
        ShipMusic.stopAll(ship);
        // ── les tonneaux de la cale remontent en surface : le butin ne se noie pas ──
        ship.deck().toHold();
        // Estimated sea surface, 5.4 above the ship's Y. Barrels spawn below it, between 2.5 and
        // 3.7 under this height.
        double sea = ship.getY() + 5.4;
        int n = 0;
        for (var en : ship.storages.entrySet()) {
            SimpleContainer c = en.getValue();
            if (c.isEmpty()) continue;
            // Only the container's local x and z are mapped to world space, because the barrel
            // height comes from sea rather than from the hull.
            var w = ship.toWorld(en.getKey().getX(), 0, en.getKey().getZ());
            // n counts only non-empty containers and staggers their heights in a cycle of three:
            // n=0 spawns at sea-2.5, n=1 at sea-3.1, n=2 at sea-3.7, and n=3 returns to sea-2.5.
            net.minecraft.world.entity.Entity e = WreckBarrelEntity.of(sl,
                    new net.minecraft.world.phys.Vec3(w.x, sea - 2.5 - (n++ % 3) * 0.6, w.z), c);
            sl.addFreshEntity(e);
        }
        // The French plural is built from n. For n=1 the text reads "tonneau … remonte", and for
        // n=3 it reads "tonneaux … remontent".
        if (n > 0) tell(sl, ship, ship.dock,
                "§6" + n + " tonneau" + (n > 1 ? "x" : "") + " de la cale remonte" + (n > 1 ? "nt" : "")
                        + " à la surface §7(" + (int) ship.getX() + ", " + (int) ship.getZ()
                        + ") — clic droit pour récupérer leur contenu");
        // The barrels now hold the containers, so the ship keeps no inventory in any of the
        // branches below.
        ship.storages.clear();      // le contenu remonte en surface : rien n'est perdu
        // ── le navire se RÉPARE tout seul à son poste ──
        ship.damage().reset();
        BlockPos dock = ship.dock;
        // Takes this branch only when the dock position still holds a dock block entity with a
        // plan id.
        if (dock != null && sl.getBlockEntity(dock) instanceof ShipDockBlockEntity be
                && be.plan() != null) {
            ShipPlans.Plan plan = ShipPlans.get(be.plan());
            DockFrames.Frame fr = be.frame(plan);
            // A null result from placeMoored is treated as success: the repaired ship now waits at
            // its post, and finish returns early.
            if (plan != null && ShipDockBlock.placeMoored(sl, fr.dock(), fr.facing(),
                    be, plan, ship) == null) {
                tell(sl, ship, dock,
                        "§6Ton navire a coulé §7— il t'attend, réparé, à son poste ("
                                + dock.getX() + ", " + dock.getZ() + ")");
                return;                  // remis à quai à son poste
            }
            // Les canons reviennent au poste, seulement si ce poste détient encore ce navire.
            int guns = ship.getUUID().equals(be.ship) ? be.refundCannons(ship) : 0;
            if (guns > 0) tell(sl, ship, dock,
                    "§6" + guns + (guns > 1 ? " canons sont revenus"
                            : " canon est revenu") + " dans la réserve du poste");
            // Unlinks the dock from the sunk ship and calls changed() so the block entity records
            // the cleared link.
            if (ship.getUUID().equals(be.ship)) { // le poste oublie ce navire
                be.ship = null;
                be.changed();
            }
        } else if (dock != null
                && DockRegistry.keptShipLost(sl, dock, ship)) {
            // Poste retiré mais gardé en registre : le navire y sera remonté quand le poste sera reposé.
            tell(sl, ship, dock,
                    "§6Ton navire a coulé §7— son poste a été retiré : il y sera remonté dès que le poste sera reposé");
            // The registry now keeps the ship for a later rebuild, so the live entity is removed.
            ship.discard();
            return;
        }
        // ── aucun poste n'a pu accueillir le navire réparé ──
        tell(sl, ship, dock,
                "§cTon navire a coulé §7— son poste n'a pas pu l'accueillir : "
                        + "clique « Construire » au poste, il s'y remontera tout seul");
        // Reached when there is no dock, placement failed, or the registry declined the ship. The
        // entity is then removed.
        ship.discard();
    }

    /** Message d'épave au propriétaire et aux joueurs proches du navire, dans ce monde. */
    private static void tell(ServerLevel sl, ShipEntity ship, BlockPos dock, String msg) {
        // Recipients are the owner anywhere in this level, plus any player within radius + 16
        // blocks. Distances are compared squared: with a radius of 10 the limit is 26 blocks, so
        // distanceToSqr must be under 676.
        for (ServerPlayer p : sl.players())
            if ((ship.owner != null && ship.owner.equals(p.getUUID()))
                    || p.distanceToSqr(ship) < (ship.radius() + 16f) * (ship.radius() + 16f))
                p.displayClientMessage(Component.literal(msg), false);
    }
}
