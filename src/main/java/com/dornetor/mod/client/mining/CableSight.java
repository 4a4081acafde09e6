/*
 * Runs after each client tick and shows cable effects while Ctrl is held and no screen is open,
 * acting only every third player tick. Every ninth tick it also sends the position of an aimed
 * cable or machine block to the server with StoryClient.send("power.probe"). On each active pass
 * it scans the block states around the player and spawns particles on cables based on their
 * POWERED value and connections. It only reads client block states and changes nothing in the
 * world.
 */
package com.dornetor.mod.client.mining;

import com.dornetor.mod.client.story.StoryClient;
import com.dornetor.mod.mining.CableBlock;
import com.dornetor.mod.mining.MachineBlock;
import com.google.gson.JsonObject;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Effets CLIENT des câbles et des machines, tant que Ctrl est maintenu :
 *   • sonde : le câble ou la machine visé est envoyé au serveur
 *     ("power.probe") ;
 *   • particules sur les câbles proches : étincelles sur les câbles
 *     alimentés, fumée rare sur les câbles éteints.
 */
public final class CableSight {

    /**
     * Horizontal half-width of the scan box; with ±4 vertically it covers 21 × 9 × 21 = 3969
     * positions per active pass.
     */
    private static final int R = 10;

    private CableSight() {
    }

    public static void onClientTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null || mc.screen != null) return;
        // Every third tick gates all the work, including the Ctrl check.
        if (mc.player.tickCount % 3 != 0) return;

        // Actif seulement avec Ctrl (gauche ou droit) maintenu.
        long win = mc.getWindow().getWindow();
        if (!InputConstants.isKeyDown(win, InputConstants.KEY_LCONTROL)
                && !InputConstants.isKeyDown(win, InputConstants.KEY_RCONTROL)) return;

        // (1) Sonde : demande au serveur l'état du câble ou de la machine visé.
        if (mc.player.tickCount % 9 == 0
                && mc.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK) {
            // The probe fires when tickCount is a multiple of 9, which is also a multiple of 3 and
            // so passes the earlier gate. That makes one probe every 9 ticks while a matching
            // block is aimed at.
            BlockState aim = mc.level.getBlockState(hit.getBlockPos());
            if (aim.getBlock() instanceof CableBlock || aim.getBlock() instanceof MachineBlock) {
                // The payload carries only the integer block coordinates of the aimed block.
                JsonObject payload = new JsonObject();
                payload.addProperty("x", hit.getBlockPos().getX());
                payload.addProperty("y", hit.getBlockPos().getY());
                payload.addProperty("z", hit.getBlockPos().getZ());
                StoryClient.send("power.probe", payload);
            }
        }

        // (2) Particules sur les câbles à ±R blocs horizontalement, ±4 verticalement.
        BlockPos c = mc.player.blockPosition();
        RandomSource rnd = mc.level.random;
        // betweenClosed yields a reused mutable position, so p must not be stored past one
        // iteration.
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-R, -4, -R), c.offset(R, 4, R))) {
            BlockState st = mc.level.getBlockState(p);
            if (!(st.getBlock() instanceof CableBlock)) continue;
            boolean on = st.getValue(CableBlock.POWERED);
            if (!on) {
                // câble éteint : fumée rare
                if (rnd.nextFloat() < 0.08f) {
                    // Each unpowered cable in range has an 8% chance of smoke per pass, spawned
                    // 0.7 above its base.
                    mc.level.addParticle(ParticleTypes.SMOKE, p.getX() + 0.5, p.getY() + 0.7, p.getZ() + 0.5,
                            0, 0.01, 0);
                }
                continue;
            }
            double x = p.getX() + 0.5, y = p.getY() + 0.5, z = p.getZ() + 0.5;
            // Si le câble est connecté dans une direction tirée au hasard,
            // l'étincelle est décalée le long de cette branche (0 à 0.5 bloc).
            Direction d = Direction.values()[rnd.nextInt(6)];
            // One of the six directions is drawn, and the spark moves only if the cable state's
            // connection property for it is true. The state must carry all six PipeBlock direction
            // properties, or getValue throws.
            if (st.getValue(PipeBlock.PROPERTY_BY_DIRECTION.get(d))) {
                // The offset runs from 0 up to 0.5 toward the connected side. For example, UP with
                // t 0.3 puts y at p.getY() + 0.8.
                double t = rnd.nextDouble() * 0.5;
                x += d.getStepX() * t;
                y += d.getStepY() * t;
                z += d.getStepZ() * t;
            }
            // The spark at 60% and the wax-off particle at 15% are rolled independently, so a pass
            // may show both, either or neither.
            if (rnd.nextFloat() < 0.6f) {
                mc.level.addParticle(ParticleTypes.ELECTRIC_SPARK, x, y, z, 0, 0, 0);
            }
            if (rnd.nextFloat() < 0.15f) {
                mc.level.addParticle(ParticleTypes.WAX_OFF, x, y + 0.1, z, 0, 0, 0);
            }
        }
    }
}
