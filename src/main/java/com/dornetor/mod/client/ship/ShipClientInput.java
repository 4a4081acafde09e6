/*
 * Turns the client's use-key presses and mouse scrolls into ship actions. On a use press, onUse
 * tries pickDamage first when planks are held and pick otherwise. Both cast the player's look ray
 * into each nearby ship's local block space. A hit cancels the vanilla interaction, then either
 * starts cannon aiming locally or sends a "ship.use" message with the ship id and ship-local block
 * coordinates. onScroll acts only when the crosshair is on a dock block entity that has a plan:
 * Ctrl goes to the HUD, Shift goes to the layer view, and the scroll is cancelled.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.client.screen.DockHud;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.entity.KrakenEntity;
import com.dornetor.mod.entity.KrakenTentacleEntity;
import com.dornetor.mod.ship.BailingBucketItem;
import com.dornetor.mod.ship.ShipDockBlockEntity;
import com.dornetor.mod.ship.ShipEntity;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;

/**
 * Client input on a ship:
 *  - Shift + scroll: navigate the layers of a dock plan (client-side only).
 *  - Ctrl + scroll: scroll the dock HUD.
 *  - RMB on a ship block: "use" action sent to the server (cannon: aim).
 *  - RMB with planks: "use" on the nearest breach or crack.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ShipClientInput {

    /**
     * "Use" action on the ship (repair, cannon, bailing bucket).
     * Intercepts the use-item key event and cancels it when a ship block
     * is targeted.
     */
    @SubscribeEvent
    public static void onUse(InputEvent.InteractionKeyMappingTriggered e) {
        if (!e.isUseItem()) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // Riding something or already aiming a cannon skips the whole handler, so vanilla handling
        // runs unchanged.
        if (p == null || p.isPassenger() || CannonAimClient.active()) return;
        // Planks in hand: target the nearest breach or crack to repair.
        if (p.getMainHandItem().is(ItemTags.PLANKS)) {
            // Repair targeting reaches 5.5 blocks, half a block past the 5.0 used for ordinary
            // ship blocks below.
            Hit d = pickDamage(p, 5.5);
            if (d != null) {
                // The event is cancelled before the hand check, so the off-hand event of the same
                // press is swallowed too and does nothing.
                e.setCanceled(true);
                e.setSwingHand(false); // animation+sound on main hand only
                if (e.getHand() != InteractionHand.MAIN_HAND) return;
                JsonObject o = new JsonObject();
                o.addProperty("id", d.ship.getId());
                // These are ship-local coordinates taken from the damage map, meaningful only
                // together with the ship id.
                o.addProperty("x", d.pos.getX());
                o.addProperty("y", d.pos.getY());
                o.addProperty("z", d.pos.getZ());
                StoryClient.send("ship.use", o);
                // no swing while the repair HUD is running
                if (!ShipRepairHud.running()) p.swing(InteractionHand.MAIN_HAND);
                return;
            }
        }
        // Reached when planks are not held or no hole lies within tolerance, so planks still work
        // as a normal ship "use".
        Hit h = pick(p, 5.0);
        if (h == null) return;
        // A kraken or tentacle in front does not block the ship action.
        boolean kraken = mc.hitResult instanceof EntityHitResult eh
            && (eh.getEntity() instanceof KrakenEntity || eh.getEntity() instanceof KrakenTentacleEntity);
        // Worked example with a ship block at 3.0: a mob at 2.5 is under 2.9, so vanilla takes the
        // click; a vanilla hit at 2.95, likely the same surface, is not under it, so the ship
        // action wins.
        if (mc.hitResult != null && mc.hitResult.getType() != HitResult.Type.MISS
            && !kraken
            && mc.hitResult.getLocation().distanceTo(p.getEyePosition()) < h.dist - 0.1) return; // esprit/mob/block devant: on laisse passer
        e.setCanceled(true);
        e.setSwingHand(false); // animation+sound on main hand only
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        // The block map is keyed by ship-local positions, the same keys pick() returns.
        BlockState hitState = h.ship.blocks().get(h.pos);
        // Cannon: right-click = aim.
        if (hitState != null && hitState.is(FoxBlocks.SHIP_CANNON.get())) {
            // Cannon aiming starts on the client only; no "ship.use" message is sent for a cannon
            // here.
            CannonAimClient.start(h.ship, h.pos, hitState);
            return;
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", h.ship.getId());
        o.addProperty("x", h.pos.getX());
        o.addProperty("y", h.pos.getY());
        o.addProperty("z", h.pos.getZ());
        StoryClient.send("ship.use", o);
        // Bailing bucket: local prediction unless on cooldown.
        if (p.getMainHandItem().getItem() instanceof BailingBucketItem bb
            && !p.getCooldowns().isOnCooldown(bb)) {
            // The prediction runs after the message is sent, only for a bucket in the main hand,
            // and gets the bucket's full flag.
            BailClient.local(bb.full);
        }
        // Unlike the repair branch, this swing does not depend on ShipRepairHud.
        p.swing(InteractionHand.MAIN_HAND);
    }

    /**
     * Shift + scroll: moves through the layers of the docked plan (client view).
     * Ctrl + scroll: scrolls the dock HUD.
     */
    @SubscribeEvent
    public static void onScroll(InputEvent.MouseScrollingEvent e) {
        Minecraft mc = Minecraft.getInstance();
        // Any open screen disables both modes, so scrolling inside GUIs is never intercepted.
        if (mc.player == null || mc.level == null || mc.screen != null) return;
        boolean ctrl = Screen.hasControlDown();
        if (!mc.player.isShiftKeyDown() && !ctrl) return;
        if (!(mc.hitResult instanceof BlockHitResult bh)) return;
        if (!(mc.level.getBlockEntity(bh.getBlockPos()) instanceof ShipDockBlockEntity be)
            || be.plan() == null) return;
        // Ctrl is checked first, so Ctrl+Shift scrolls the HUD rather than the layers.
        if (ctrl) {
            // The signs are opposite to the layer branch: scrolling up (positive delta) sends -1
            // to the HUD but +1 to the layer view.
            DockHud.scroll(e.getScrollDeltaY() > 0 ? -1 : 1);
            e.setCanceled(true);
            return;
        }
        ShipDockRenderer.scrollLayer(bh.getBlockPos(), be.plan(),
            e.getScrollDeltaY() > 0 ? 1 : -1);
        e.setCanceled(true); // does not move the hotbar
    }

    /**
     * dist is the parameter t along the look ray, in blocks from the eye; pos is in the ship's
     * local block space.
     */
    record Hit(ShipEntity ship, BlockPos pos, double dist) {}

    /**
     * Repair aim: like pick() but with a tolerance of 1.2 blocks around the
     * ray and ONLY on breaches/cracks. A wall clearly nearer than the hole wins.
     */
    static Hit pickDamage(LocalPlayer p, double reach) {
        Hit best = null;
        // Starting at 1.2 makes this both the cutoff and the running minimum, so the hole closest
        // to the ray wins, not the nearest along it.
        double bestOff = 1.2;
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1f);
        Hit wall = pick(p, reach); // éventuel bloc solide (au-devant l'emporte)
        for (ShipEntity s : p.level().getEntitiesOfClass(
            ShipEntity.class, p.getBoundingBox().inflate(56))) {
            Vec3 le = s.toLocal(eye);
            Vec3 ld = ShipEntity.rotate(look, s.getYRot(), false);
            // Breaches are scanned before cracks, and only a strictly smaller offset replaces
            // best, so a crack at an equal offset never displaces a breach.
            for (Map<BlockPos, Integer> m : List.of(
                s.damage().breaches(), s.damage().cracks())) {
                for (BlockPos b : m.keySet()) {
                    // The hole centre uses x and z unshifted but y + 0.5, matching pick()'s layout
                    // where block k spans k-0.5 to k+0.5 on x and z.
                    Vec3 dv = new Vec3(b.getX(), b.getY() + 0.5, b.getZ()).subtract(le);
                    // t is the hole centre projected onto the ray; holes nearer than 0.2 or beyond
                    // reach are dropped.
                    double t = dv.dot(ld);
                    if (t < 0.2 || t > reach) continue;
                    // off is the perpendicular distance from the hole centre to the ray; for
                    // example, a hole at t = 3 and 1 block to the side gives off = 1, under 1.2,
                    // so it is kept.
                    double off = dv.subtract(ld.scale(t)).length();
                    if (off >= bestOff) continue;
                    // Example with a wall of the same ship at 1.5: a hole at t = 4.0 and Manhattan
                    // distance 5 is skipped because 1.5 < 2.0, while a hole at t = 3.0 is kept
                    // because 1.5 is not < 1.0.
                    if (wall != null && wall.ship == s
                        && wall.dist < t - 2 && wall.pos.distManhattan(b) > 2) {
                        continue; // mur plus près que ce trou (≤2 blocs = côte à côte)
                    }
                    bestOff = off;
                    best = new Hit(s, b, t);
                }
            }
        }
        return best;
    }

    /**
     * Block-precise ray march in ship-local space against the block shapes:
     * returns the nearest ship block under the crosshair, if any.
     */
    static Hit pick(LocalPlayer p, double reach) {
        Hit best = null;
        Vec3 eye = p.getEyePosition();
        Vec3 look = p.getViewVector(1f);
        // Candidate ships in a wide box; the ray is rotated into ship-local space.
        for (ShipEntity s : p.level().getEntitiesOfClass(
            ShipEntity.class, p.getBoundingBox().inflate(56))) {
            Vec3 le = s.toLocal(eye);
            Vec3 ld = ShipEntity.rotate(look, s.getYRot(), false);
            // The ray is sampled every 0.04 blocks, about 126 samples per ship for a reach of 5.0.
            for (double t = 0; t <= reach; t += 0.04) {
                Vec3 q = le.add(ld.scale(t));
                // The +0.5 on x and z follows the local grid, where block k is centred on integer
                // x,z and spans y to y+1; for example, q = (2.6, 1.3, -0.4) gives k = (3, 1, 0).
                BlockPos k = BlockPos.containing(q.x + 0.5, q.y, q.z + 0.5);
                BlockState st = s.blocks().get(k);
                if (st == null) continue;
                boolean in = false;
                // The shape is read at the origin against an empty getter, so it depends on the
                // state alone, then it is shifted by the same half-block offset on x and z.
                for (AABB b : st.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs()) {
                    if (b.move(k.getX() - 0.5, k.getY(), k.getZ() - 0.5).contains(q)) {
                        in = true;
                        break;
                    }
                }
                // A sample in the empty part of a partial block, such as above a slab, keeps the
                // march going.
                if (!in) continue;
                // Along one ship t only grows, so the first hit is its nearest; across ships the
                // smallest t wins.
                if (best == null || t < best.dist) best = new Hit(s, k, t);
                break; // closest block of this ship
            }
        }
        return best;
    }
}
