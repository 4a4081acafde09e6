/*
 * Finds, on the client, the ship that reports it holds this player's sail rope. While the rope is
 * held, this code cancels all movement input. It also turns the view toward the nearest sail for
 * the first 12 ticks, and turns key presses into ship.sail messages. onTick updates holding, and
 * onInput reads it in the same client, so input is frozen from the first tick a hold is seen until
 * a poll no longer finds one.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.ship.ShipEntity;
import com.dornetor.mod.ship.ShipRigging;
import com.google.gson.JsonObject;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.Input;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.MovementInputUpdateEvent;

/**
 * Côté client de la corde des voiles. Tant qu'un navire indique que le joueur tient sa
 * corde, les entrées de déplacement sont gelées ; avancer/reculer envoient un réglage
 * de voile ({@code ship.sail}) et le front montant de l'accroupissement lâche la corde.
 * Pendant les premiers ticks, la vue se tourne vers la voile du mât le plus proche.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ShipRopeClient {
    private ShipRopeClient() {}

    /** Navire dont on tient la corde, ou {@code null}. */
    private static ShipEntity holding;
    /**
     * The previous tick's sneak key, so a release is sent only on a new press.
     */
    private static boolean sneakWas;
    /**
     * Ticks since the hold began; it is reset to 0 whenever no hold is seen.
     */
    private static int heldFor;

    /** Navire dont on tient la corde, ou {@code null}. */
    public static ShipEntity holding() {
        return holding;
    }

    /** Repère le navire qui nous tient (sondage léger, ~4×/s). */
    private static ShipEntity find(Minecraft mc) {
        if (mc.level == null || mc.player == null) return null;
        int id = mc.player.getId();
        for (Entity e : mc.level.entitiesForRendering())
            if (e instanceof ShipEntity s && s.holdsRope(id)) return s;
        return null;
    }

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Sondage tous les 5 ticks, ou à chaque tick tant qu'on tient la corde.
        if (mc.level != null && mc.level.getGameTime() % 5 == 0 || holding != null)
            holding = find(mc);
        ShipEntity ship = holding;
        // sneakWas is still updated while not holding, so a sneak key already held when the rope
        // is picked up does not count as a new press and release it at once.
        if (ship == null || p == null) { sneakWas = mc.options.keyShift.isDown(); heldFor = 0; return; }
        boolean sneak = mc.options.keyShift.isDown();
        heldFor++;
        // Pendant les 12 premiers ticks (~0,6 s), on vise la voile du mât le plus proche
        // de la poulie de la corde ; ensuite la vue est rendue au joueur.
        List<ShipRigging.Mast> masts = ShipRigging.masts(ship.blocks());
        // heldFor is 1 on the first held tick, so the view is aimed during ticks 1 to 12.
        ShipRigging.Mast wanted = heldFor > 12 ? null
            : ShipRigging.nearest(masts, ship.ropePulley(p.getId()));
        if (wanted != null) {
            // Rotation douce : 25 % de l'écart par tick.
            Vec3 t = ShipRigging.sailCenter(ship, wanted).subtract(p.getEyePosition());
            // atan2(-x, z) gives Minecraft's yaw, where 0 faces +Z. Pitch is negated because
            // looking up is negative.
            float yaw = (float) Math.toDegrees(Math.atan2(-t.x, t.z));
            float pitch = (float) -Math.toDegrees(Math.atan2(t.y, Math.hypot(t.x, t.z)));
            // wrapDegrees takes the shorter way round. For example, current -170° and target 170°
            // gives a gap of -20°, so this tick turns -5°.
            p.setYRot(p.getYRot() + Mth.wrapDegrees(yaw - p.getYRot()) * 0.25f);
            p.setXRot(p.getXRot() + (pitch - p.getXRot()) * 0.25f);
            // Setting the head to the body yaw makes the model face the same way the view turns.
            p.setYHeadRot(p.getYRot());
        }

        // Aucune commande tant que le jeu est en pause ou qu'un écran est ouvert.
        if (mc.isPaused() || mc.screen != null) return;

        // Front montant de l'accroupissement : lâcher la corde.
        if (sneak && !sneakWas) {
            send(ship, 0, true);
        }
        // Continu (10×/s) tant qu'avancer ou reculer est maintenu.
        else if (mc.level.getGameTime() % 2 == 0) {
            int d = (mc.options.keyDown.isDown() ? 1 : 0) - (mc.options.keyUp.isDown() ? 1 : 0);
            if (d != 0) send(ship, d, false);
        }
        sneakWas = sneak;
    }

    /** Immobilise TOUT quand on tient la corde : direction, saut, descente, touches. */
    @SubscribeEvent
    public static void onInput(MovementInputUpdateEvent e) {
        // Uses the holding value set by the last onTick.
        if (holding == null) return;
        Input in = e.getInput();
        in.forwardImpulse = 0f;
        in.leftImpulse = 0f;
        in.shiftKeyDown = false;
        in.jumping = false;
        in.right = in.left = in.down = in.up = false;
    }

    private static void send(ShipEntity ship, int d, boolean release) {
        JsonObject o = new JsonObject();
        o.addProperty("id", ship.getId());
        // A release message carries no d.
        if (release) o.addProperty("release", true);
        else o.addProperty("d", d);
        StoryClient.send("ship.sail", o);
    }

}
