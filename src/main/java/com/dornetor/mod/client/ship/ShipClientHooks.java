/*
 * Keeps the local player riding the ship deck they stand on, and tells the server which ship that
 * is. Each client tick searches ships within 32 blocks, moves the player horizontally by the
 * ship's motion and turn since the last tick, updates the deck and attached fields, and sends the
 * player's deck-local position. Each render frame then turns the player by the change in the
 * ship's interpolated yaw, so rotation is followed smoothly between ticks. The Pre tick handler
 * advances the collision clock before any Post work of the same tick. All state lives in static
 * fields written by the tick handler and read by the frame handler and deck().
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.network.ShipDeckPackets;
import com.dornetor.mod.ship.ShipCollisions;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.ShipGlitchLog;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderFrameEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Client : fait suivre au joueur la translation et la rotation du pont sur
 * lequel il se tient, et signale au serveur sur quel navire il se trouve.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ShipClientHooks {
    private ShipClientHooks() {
    }

    /** Dernier navire auquel le joueur est accroché (gardé pendant un saut). */
    private static ShipEntity attached;
    /** Navire sous le joueur ce tick (null = libre). */
    private static ShipEntity deck;
    /** Navire dont le yaw a été suivi à la frame précédente. */
    private static ShipEntity yawShip;
    /** Ticks consécutifs hors du pont depuis le dernier signalement. */
    private static int offDeck;
    /** Yaw du pont déjà appliqué au joueur (suit l'interpolation du navire). */
    private static float yawApplied;

    /** Le navire dont le PONT porte le joueur ce tick (null = à l'eau/libre). */
    public static ShipEntity deck() {
        // The value set by the last Post tick; it is null while the player is a passenger.
        return deck;
    }

    /**
     * Fait tourner le joueur avec le navire à chaque frame, selon le yaw
     * interpolé du navire, pour éviter les à-coups entre deux ticks.
     */
    @SubscribeEvent
    public static void onFrame(RenderFrameEvent.Pre e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        ShipEntity ship = deck;
        // Clearing yawShip makes the next boarding start from a fresh baseline, instead of
        // applying every turn the ship made in the meantime.
        if (p == null || ship == null || p.isPassenger() || ship.isRemoved()) {
            yawShip = null;
            return;
        }
        // partial tick du monde pour suivre au rythme du rendu
        float pt = e.getPartialTick().getGameTimeDeltaPartialTick(true);
        // rotLerp blends the previous and current tick yaw by the partial tick, taking the short
        // way around the circle.
        float cur = Mth.rotLerp(pt, ship.yRotO, ship.getYRot());
        if (yawShip == ship) {
            // wrapDegrees keeps the delta in −180..180: for yawApplied 179 and cur −179, the delta
            // is 2, not −358.
            float d = Mth.wrapDegrees(cur - yawApplied);
            // Les sauts de 30° ou plus ne sont pas suivis.
            if (d != 0.0f && Math.abs(d) < 30.0f) {
                // yRot, tête et corps, avec leurs valeurs précédentes.
                p.setYRot(p.getYRot() + d);
                // The previous-tick values are shifted too, so the player's own render
                // interpolation keeps its spacing and does not replay the turn.
                p.yRotO += d;
                p.setYHeadRot(p.getYHeadRot() + d);
                p.yHeadRotO += d;
                p.yBodyRot += d;
                p.yBodyRotO += d;
            }
        }
        // The baseline advances even when a jump of 30° or more was skipped, so that jump is
        // absorbed rather than applied on the next frame.
        yawShip = ship;
        yawApplied = cur;
    }

    /**
     * The two calls below run before the null and pause check, so they run on every tick.
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        ShipDamageClient.deckPickup();
        ShipDeckRiders.tick();
        LocalPlayer p = mc.player;
        if (p == null || mc.isPaused()) {
            return;
        }
        if (p.isPassenger()) { // passager : jamais collé au pont
            attached = null;
            // Passing a null player makes report send the exit at once, without the 6-tick grace.
            report(null, null);
            return;
        }
        ShipEntity on = null;
        // The first ship that qualifies wins, because of the break below.
        for (ShipEntity ship : p.level().getEntitiesOfClass(ShipEntity.class,
                p.getBoundingBox().inflate(32.0))) {
            // The previous-tick pose is used because the player's position still matches where the
            // deck was before this tick's ship move.
            boolean stand = ShipCollisions.standingOn(ship, p,
                    ship.xo, ship.yo, ship.zo, ship.yRotO);
            // En l'air au-dessus du pont du navire déjà accroché : on y reste
            // attaché, avec une marge plus large hors du sol.
            boolean air = !stand && ship == attached
                    && ShipCollisions.overDeck(ship, p, ship.xo, ship.yo, ship.zo,
                            ship.yRotO, p.onGround() ? 2.0 : 6.0);
            if (stand || air) {
                on = ship;
                // The rebase is skipped when the ship has neither moved horizontally nor turned.
                // Vertical ship motion is not compared here.
                if (ship.getX() != ship.xo || ship.getZ() != ship.zo
                        || ship.getYRot() != ship.yRotO) {
                    // Rebase dans le repère du navire au tick précédent puis
                    // retour monde au tick courant : le joueur suit la
                    // translation ET la rotation.
                    Vec3 l = ShipEntity.toLocal(ship.xo, ship.yo, ship.zo,
                            ship.yRotO, p.position());
                    Vec3 w = ShipEntity.toWorld(ship.getX(), ship.getY(), ship.getZ(),
                            ship.getYRot(), l.x, l.y, l.z);
                    // Only X and Z are replaced, and Y is left to the player's own physics.
                    p.setPos(w.x, p.getY(), w.z);
                }
                break;
            }
        }
        // Accrochage mis à jour sur le pont, au sol ou dans l'eau ; en vol,
        // l'accrochage précédent est conservé.
        if (on != null || p.onGround() || p.isInWater()) {
            attached = on;
        }
        deck = on;
        report(on, p);
        ShipGlitchLog.afterTick(on, p);
    }

    /** Navire déclaré au serveur (-1 = libre), pour le signalement de sortie. */
    private static int sentShip = -1;

    /**
     * While on a deck, a packet with the local position is sent on every tick.
     */
    private static void report(ShipEntity ship, LocalPlayer p) {
        if (Minecraft.getInstance().getConnection() == null) {
            return; // pas de connexion
        }
        if (ship == null) {
            // La sortie n'est signalée qu'après 6 ticks hors du pont, ou tout
            // de suite si le joueur a disparu ou est passager.
            if (sentShip >= 0 && (++offDeck >= 6 || p == null || p.isPassenger())) {
                PacketDistributor.sendToServer(new ShipDeckPackets.Up(-1, 0.0f, 0.0f, 0.0f));
                sentShip = -1;
            }
            return;
        }
        offDeck = 0;
        // The coordinates are relative to the ship's current pose, after this tick's rebase.
        Vec3 l = ship.toLocal(p.position());
        PacketDistributor.sendToServer(new ShipDeckPackets.Up(
                ship.getId(), (float) l.x, (float) l.y, (float) l.z));
        sentShip = ship.getId();
    }

    /**
     * Pre runs before the Post handler within the same tick, so collision checks made there
     * already see the advanced clock.
     */
    @SubscribeEvent
    public static void onClientTickPre(ClientTickEvent.Pre e) {
        // Horloge client des collisions, avancée au début de chaque tick.
        ShipCollisions.clientTick++;
    }
}
