/*
 * Client side of manning a cannon, held as static state for the one cannon being aimed. A
 * main-hand use on a cannon block calls start. From then on, onClick swallows clicks, turning an
 * attack into fire and a use into stop. onTick checks each tick that the cannon is still there and
 * within reach, turns the player's view into a yaw and pitch relative to the carriage, sends
 * throttled aim messages and refreshes the action bar. Other players' aims arrive through apply,
 * and rollOut and aimFor read them back, together with our own, for drawing.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.client.mining.HoloRenderType;
import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.ship.Cannons;
import com.dornetor.mod.ship.ShipEntity;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Cannon aiming: right click a cannon to take it, the mouse aims, left
 * click fires, sneak or right click lets go. The aim is sent to the server
 * and other players' aim is kept for rendering.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class CannonAimClient {
    /**
     * Record equality over ship id and cell lets keys built separately in apply, rollOut, aimFor
     * and start find the same map entries and compare with aiming.
     */
    private record Key(int ship /* -1 = on land */, net.minecraft.core.BlockPos cell) {}

    /**
     * The cannon currently held; null means not aiming, which is what active reports and what
     * onTick and onClick test first.
     */
    private static Key aiming;
    /**
     * Carriage facing read from the block state in start; with the ship it gives the base yaw that
     * the aim is measured from.
     */
    private static net.minecraft.core.Direction facing = net.minecraft.core.Direction.NORTH;
    /** Our own aim (degrees, relative to the carriage's facing). */
    private static float yaw, pitch;
    /**
     * Last aim sent to the server; 999 lies outside both clamp ranges, so after start the first
     * tick always differs by more than 0.4 and an aim message goes out.
     */
    private static float sentYaw = 999, sentPitch = 999;
    /** Last local shot (3 s cooldown), game time. */
    private static long firedAt = -100000L;
    /**
     * Shift state of the previous tick, so only a new press releases the cannon; start sets it
     * true so a shift held while grabbing does not drop the cannon at once.
     */
    private static boolean sneakWas;

    private CannonAimClient() {}

    public static boolean active() { return aiming != null; }

    /** Other players' aim, kept a few seconds for the rendering. */
    private static final java.util.Map<Key, double[]> OTHERS = new java.util.HashMap<>();

    /**
     * Stores yaw, pitch and the local receive time in milliseconds for the cannon, replacing any
     * earlier entry; that time drives the 4 s use window in rollOut and the fade in aimFor.
     */
    public static void apply(com.dornetor.mod.network.CannonAimPacket p) {
        final Key k = new Key(p.ship(), p.cell());
        if (k.equals(aiming)) return; // ourselves: already rendered from local values
        OTHERS.put(k, new double[] {p.yaw(), p.pitch(), Util.getMillis()});
    }

    /** Smooth 0..1 roll-out per cannon (someone aims → the part emerges).
     *  Mutates a single mutable holder per key. */
    private static final java.util.Map<Key, float[]> ROLL = new java.util.HashMap<>();

    /**
     * Each call moves the stored value 12% of the way toward 1 while the cannon is in use and
     * toward 0 otherwise, so the speed follows how often it is called: from 0, two in-use calls
     * give 0.12 then 0.2256. In use means we hold it or another player's aim arrived under 4 s
     * ago, the same point where aimFor starts fading.
     */
    public static float rollOut(final int ship, final net.minecraft.core.BlockPos cell) {
        final Key k = new Key(ship, cell);
        final boolean used = k.equals(aiming)
                || (OTHERS.get(k) != null && (Util.getMillis() - OTHERS.get(k)[2]) / 1000.0 < 4.0);
        final float[] r = ROLL.computeIfAbsent(k, x -> new float[] {0f});
        r[0] += ((used ? 1f : 0f) - r[0]) * 0.12f;
        // Values under 0.002 snap to 0, and an idle cannon's entry is dropped so the map only
        // holds cannons that are moving or out.
        if (r[0] < 0.002f) {
            r[0] = 0f;
            if (!used) ROLL.remove(k);
        }
        return r[0];
    }

    /**
     * Renderable aim for a cannon: OURS if we are aiming at it, otherwise
     * the last one received from other players (linear fade over the last
     * 2 s, gone at 6 s) rather than snapping to 0.
     */
    public static float[] aimFor(final int ship, final net.minecraft.core.BlockPos cell) {
        final Key k = new Key(ship, cell);
        if (k.equals(aiming)) return new float[] {yaw, pitch};
        final double[] o = OTHERS.get(k);
        if (o == null) return new float[] {0f, 0f};
        final double age = (Util.getMillis() - o[2]) / 1000.0;
        // Stale entries are removed only here, when a renderer asks for them.
        if (age > 6.0) { OTHERS.remove(k); return new float[] {0f, 0f}; }
        // Fade factor: before 4 s the clamp keeps it at 1; at 5 s it is 1 - (5 - 4) / 2 = 0.5; at
        // 6 s it reaches 0, matching the cut-off above.
        final float f = (float) net.minecraft.util.Mth.clamp(1.0 - (age - 4.0) / 2.0, 0.0, 1.0);
        return new float[] {(float) o[0] * f, (float) o[1] * f};
    }

    /**
     * With no ship the key gets id -1 and every later lookup reads the block from the level. The
     * cell is made immutable because it is kept in aiming and hashed and compared later; resetting
     * the sent values forces an aim message on the next tick.
     */
    public static void start(final ShipEntity ship, final net.minecraft.core.BlockPos cell,
                             final net.minecraft.world.level.block.state.BlockState st) {
        aiming = new Key(ship == null ? -1 : ship.getId(), cell.immutable());
        facing = st.getValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING);
        sentPitch = 999;
        sentYaw = 999;
        sneakWas = true;
        Minecraft.getInstance().player.displayClientMessage(
                Component.literal("§6Canon §7— clic gauche : feu · Maj ou clic droit : lâcher"), true);
    }

    /**
     * Only the key is cleared; yaw and pitch keep their last values but are read only while aiming
     * matches a cannon.
     */
    private static void stop() {
        aiming = null;
    }

    /**
     * Looks the entity up by id on every call, returning null for a land cannon or when the id no
     * longer resolves to a ShipEntity.
     */
    private static ShipEntity ship() {
        if (aiming == null || aiming.ship() < 0) return null;
        return Minecraft.getInstance().level.getEntity(aiming.ship()) instanceof ShipEntity s ? s : null;
    }

    /**
     * Aiming stays valid while the cell still holds a cannon, read from the ship's block map or
     * from the level, and the player's eye is within 4.5 blocks of its pivot (20.25 is 4.5
     * squared). For a land cannon ship() is null and is passed to Cannons.pivot as such.
     */
    private static boolean valid(final Minecraft mc) {
        if (aiming == null || mc.level == null || mc.player == null) return false;
        final net.minecraft.world.level.block.state.BlockState st = aiming.ship() >= 0
                ? (ship() == null ? null : ship().blocks().get(aiming.cell()))
                : mc.level.getBlockState(aiming.cell());
        return st != null
                && st.is(com.dornetor.mod.FoxBlocks.SHIP_CANNON.get())
                && Cannons.pivot(ship(), aiming.cell()).distanceToSqr(mc.player.getEyePosition()) <= 20.25;
    }

    // grab / release (swing cancelled so as not to hit anything)
    @SubscribeEvent
    public static void onClick(final InputEvent.InteractionKeyMappingTriggered e) {
        // While aiming, every key trigger except pick block is cancelled without a swing so no
        // block is broken or used; only the main-hand event then acts, attack firing and use
        // releasing.
        final Minecraft mc = Minecraft.getInstance();
        if (aiming != null) {
            if (e.isPickBlock()) return; // do not consume middle-click
            e.setCanceled(true);
            e.setSwingHand(false);
            // A cancelled off-hand trigger stops here, so one click acts once.
            if (e.getHand() != InteractionHand.MAIN_HAND) return;
            if (e.isAttack()) fire();
            else stop();
            return;
        }
        // When not aiming, a main-hand use with the crosshair on a cannon block grabs it as a land
        // cannon and cancels the normal use.
        if (e.isUseItem() && e.getHand() == InteractionHand.MAIN_HAND
                && mc.hitResult instanceof BlockHitResult bh
                && mc.level.getBlockState(bh.getBlockPos()).is(com.dornetor.mod.FoxBlocks.SHIP_CANNON.get())) {
            e.setCanceled(true);
            e.setSwingHand(false);
            start(null, bh.getBlockPos(), mc.level.getBlockState(bh.getBlockPos()));
        }
    }

    private static void fire() {
        final Minecraft mc = Minecraft.getInstance();
        // The cooldown runs on level game time: 60 ticks, 3 s at 20 ticks per second.
        final long now = mc.level.getGameTime();
        if (now - firedAt < 60L) return; // reloading
        // Without ammo in the inventory or off hand, only instabuild (creative) may fire.
        if (count(mc.player) == 0 && !mc.player.getAbilities().instabuild) {
            mc.player.displayClientMessage(Component.literal("§cIl te faut des boulets de canon"), true);
            return;
        }
        // The cooldown starts before the message is sent, so repeated clicks within 3 s send
        // nothing more.
        firedAt = now;
        StoryClient.send("ship.fire", payload());
    }

    /**
     * The id is left out for a land cannon; yaw and pitch are the clamped values relative to the
     * carriage.
     */
    private static JsonObject payload() {
        final JsonObject o = new JsonObject();
        if (aiming.ship() >= 0) o.addProperty("id", aiming.ship());
        o.addProperty("x", aiming.cell().getX());
        o.addProperty("y", aiming.cell().getY());
        o.addProperty("z", aiming.cell().getZ());
        o.addProperty("yaw", yaw);
        o.addProperty("pitch", pitch);
        return o;
    }

    /**
     * Sums the stack sizes of ammo across the main inventory list plus the off hand.
     */
    private static int count(final LocalPlayer p) {
        int n = 0;
        for (ItemStack s : p.getInventory().items) {
            if (Cannons.isAmmo(s)) n += s.getCount();
        }
        if (Cannons.isAmmo(p.getOffhandItem())) n += p.getOffhandItem().getCount();
        return n;
    }

    // aim from the mouse + send to the server + action bar
    @SubscribeEvent
    public static void onTick(final ClientTickEvent.Post e) {
        final Minecraft mc = Minecraft.getInstance();
        // Validity is checked first, then the shift release, and only then the aim is read, so a
        // lost or released cannon never sends an aim.
        if (aiming == null) return;
        if (!valid(mc)) { stop(); return; }
        final boolean sneak = mc.options.keyShift.isDown();
        // Shift pressed while a screen is open does not release.
        if (sneak && !sneakWas && mc.screen == null) { stop(); return; }
        sneakWas = sneak;
        final LocalPlayer p = mc.player;
        final float base = Cannons.baseYaw(ship(), facing);
        // The player's yaw minus the base yaw is wrapped to -180..180 and then clamped to ±40:
        // base 170 and player -170 give -340, which wraps to 20.
        yaw = net.minecraft.util.Mth.clamp(net.minecraft.util.Mth.wrapDegrees(p.getYRot() - base), -40f, 40f);
        // Minecraft's x rotation is positive when looking down, so it is negated to make a
        // positive pitch raise the barrel, then clamped to -15..25.
        pitch = net.minecraft.util.Mth.clamp(-p.getXRot(), -15f, 25f);
        // Sends only when either angle moved more than 0.4° since the last send and only on even
        // ticks, so at most 10 messages per second.
        if ((Math.abs(yaw - sentYaw) > 0.4f || Math.abs(pitch - sentPitch) > 0.4f)
                && mc.level.getGameTime() % 2L == 0L) {
            StoryClient.send("ship.aim", payload());
            sentYaw = yaw;
            sentPitch = pitch;
        }
        // Every 10 ticks the hint is redrawn with the ammo count and reload state; (left + 19) /
        // 20 rounds ticks up to seconds, so 41 ticks show 3 s and 40 show 2 s.
        if (mc.level.getGameTime() % 10L == 0L) {
            final long left = 60L - (mc.level.getGameTime() - firedAt);
            final String reload = left > 0 ? " §7· recharge " + ((left + 19) / 20) + " s" : " §a· prêt";
            p.displayClientMessage(Component.literal(
                    "§6Canon §7— clic gauche : feu · Maj : lâcher · boulets : §f"
                            + count(p) + reload), true);
        }
    }

    @SubscribeEvent
    public static void onRender(final RenderLevelStageEvent e) {
    }

    // predicted shot trajectory: dotted arc ending in a ring at the impact point
    private static void arc(final Minecraft mc, final PoseStack.Pose pose,
                            final MultiBufferSource buffers, final Vec3 cam,
                            Vec3 pos, Vec3 v, final Vec3 right, final Vec3 up) {
        final VertexConsumer vc = buffers.getBuffer(HoloRenderType.PANEL);
        // Simulates up to 120 steps: the point moves by the velocity, then the velocity is scaled
        // by 0.99 and lowered by 0.035.
        for (int i = 0; i < 120; i++) {
            final Vec3 next = pos.add(v);
            v = v.scale(0.99).add(0, -0.035, 0); // drag + gravity
            final BlockPos bp = BlockPos.containing(next);
            final net.minecraft.world.level.block.state.BlockState st = mc.level.getBlockState(bp);
            // The walk stops at the first step landing in fluid, in a block with a collision
            // shape, or below the world's build floor.
            final boolean end = !st.getFluidState().isEmpty()
                    || !st.getCollisionShape(mc.level, bp).isEmpty()
                    || next.y < mc.level.getMinBuildHeight();

            if (end) {
                // The marker sits at the block floor of the hit position plus 1.02 over solid
                // ground or 0.92 in fluid, and like every vertex here it is made relative to the
                // camera.
                Vec3 c = new Vec3(next.x, Math.floor(next.y)
                        + (st.getFluidState().isEmpty() ? 1.02 : 0.92), next.z).subtract(cam);
                // no splash: an orange ring and a small center disc, even on water
                ring(vc, pose, c, 0.9f, 1.15f, 0xE0FE8C01);
                ring(vc, pose, c, 0.0f, 0.18f, 0xE0FFD27A);
                break; // no continuous line along the ground
            }
            // Dot size grows a little with the distance, so as not to be
            // swallowed by the fog; every third dot is brighter.
            final float r = (float) Math.min(0.22, 0.05 + next.distanceTo(cam) * 0.006);
            dot(vc, pose, next.subtract(cam), right, up,
                    r, (i % 3 == 0) ? 0xF0FFD27A : 0xD0FE8C01);
            pos = next;
        }
    }

    /**
     * Builds a square of half-size r spanned by right and up and emits it twice with opposite
     * winding, so it shows from both sides.
     */
    private static void dot(final VertexConsumer vc, final PoseStack.Pose p, final Vec3 c,
                            final Vec3 right, final Vec3 up, final float r, final int argb) {
        final Vec3 a = c.add(right.scale(-r)).add(up.scale(-r));
        final Vec3 b = c.add(right.scale(r)).add(up.scale(-r));
        final Vec3 cc = c.add(right.scale(r)).add(up.scale(r));
        final Vec3 dd = c.add(right.scale(-r)).add(up.scale(r));
        for (final Vec3 q : new Vec3[] {a, b, cc, dd, dd, cc, b, a}) {
            vc.addVertex(p, (float) q.x, (float) q.y, (float) q.z).setColor(argb);
        }
    }

    /** Flat ring around c, drawn on both faces. */
    private static void ring(final VertexConsumer vc, final PoseStack.Pose p, final Vec3 c,
                             final float rIn, final float rOut, final int argb) {
        // 24 segments of 15° each; each adds a horizontal quad between the two radii at c.y and
        // the same quad reversed. With rIn at 0 the inner corners meet at c and the ring becomes a
        // filled disc.
        final int n = 24;
        for (int k = 0; k < n; ++k) {
            final double a0 = 2.0 * Math.PI * k / n, a1 = 2.0 * Math.PI * (k + 1) / n;
            final float x0 = (float) Math.cos(a0), z0 = (float) Math.sin(a0);
            final float x1 = (float) Math.cos(a1), z1 = (float) Math.sin(a1);
            vc.addVertex(p, (float) c.x + x0 * rIn, (float) c.y, (float) c.z + z0 * rIn).setColor(argb);
            vc.addVertex(p, (float) c.x + x1 * rIn, (float) c.y, (float) c.z + z1 * rIn).setColor(argb);
            vc.addVertex(p, (float) c.x + x1 * rOut, (float) c.y, (float) c.z + z1 * rOut).setColor(argb);
            vc.addVertex(p, (float) c.x + x0 * rOut, (float) c.y, (float) c.z + z0 * rOut).setColor(argb);
            // back
            vc.addVertex(p, (float) c.x + x0 * rOut, (float) c.y, (float) c.z + z0 * rOut).setColor(argb);
            vc.addVertex(p, (float) c.x + x1 * rOut, (float) c.y, (float) c.z + z1 * rOut).setColor(argb);
            vc.addVertex(p, (float) c.x + x1 * rIn, (float) c.y, (float) c.z + z1 * rIn).setColor(argb);
            vc.addVertex(p, (float) c.x + x0 * rIn, (float) c.y, (float) c.z + z0 * rIn).setColor(argb);
        }
    }

    private static void line(final VertexConsumer vc, final PoseStack.Pose p, final Vec3 a, final Vec3 b, final int argb) {
        final Vec3 n = b.subtract(a).normalize();
        vc.addVertex(p, (float) a.x, (float) a.y, (float) a.z).setColor(argb).setNormal(p, (float) n.x, (float) n.y, (float) n.z);
        vc.addVertex(p, (float) b.x, (float) b.y, (float) b.z).setColor(argb).setNormal(p, (float) n.x, (float) n.y, (float) n.z);
    }

    /**
     * Draws with the stack's current top pose, so transforms pushed before the call apply to every
     * vertex.
     */
    private static void arcFrom(final Minecraft mc, final Vec3 cam, final Vec3 pos, final Vec3 vel,
                                final Vec3 right, final Vec3 up, final PoseStack stack,
                                final MultiBufferSource buffers) {
        arc(mc, stack.last(), buffers, cam, pos, vel, right, up);
    }
}
