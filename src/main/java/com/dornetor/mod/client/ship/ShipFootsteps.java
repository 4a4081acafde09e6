/*
 * Each client tick looks for a ship whose collision says the local player is standing on it, then
 * finds the ship block under the feet in ship-local space. From that block it drives a debounced
 * on-ship flag in ShipDry, a landing sound after a fall, and a step sound every 1.7 units walked.
 * The stride is measured in the ship's frame, so a moving ship does not produce steps by itself.
 * All state is static and carries over between ticks. It is reset when the player is missing or
 * riding, and the stride sample resets when the player changes ship.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.ShipCollisions;
import com.dornetor.mod.ship.ShipDry;
import com.dornetor.mod.ship.ShipEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Plays footsteps and landing sounds from the ship's own floor. The ship block
 * under the local player's feet is resolved from the ship's blocks, and its
 * step/fall sounds are played locally, so only the walker hears them.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ShipFootsteps {
    private ShipFootsteps() {}

    /**
     * Distance built up since the last step sound, in ship-local units.
     */
    private static double walked;
    /**
     * Position at the previous tick in the current frame of reference. Null means there is no
     * sample to take a difference from.
     */
    private static Vec3 last;
    private static ShipEntity lastShip;
    private static boolean wasGround;
    private static int airTicks;

    /**
     * Counts ticks in a row without footing. It starts high so the player counts as off any ship
     * until footing is first found.
     */
    private static int offShip = 99;

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post e) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer p = mc.player;
        // No player, no level, or riding: clear the flag and the stride sample so the next stride
        // starts fresh.
        if (p == null || mc.level == null || p.isPassenger()) {
            ShipDry.localFootOnShip = false;
            last = null;
            return;
        }
        BlockState under = null;
        ShipEntity on = null;
        // Only ships within 48 blocks of the player's box are checked, and the first one with a
        // block underfoot wins.
        for (var s : mc.level.getEntitiesOfClass(ShipEntity.class, p.getBoundingBox().inflate(48))) {
            if (!ShipCollisions.standingOn(s, p, s.getX(), s.getY(), s.getZ(), s.getYRot())) continue;
            var l = s.toLocal(p.position());
            // Adding 0.5 before flooring matches ShipMesh's half-block offset, so local x 2.3
            // gives cell floor(2.8)=2. The 0.2 drop reaches into the block the feet rest on.
            var k = new BlockPos(
                    Mth.floor(l.x + 0.5), Mth.floor(l.y - 0.2), Mth.floor(l.z + 0.5));
            under = s.blocks().get(k);
            // Falls back to one block lower when the cell at the feet is empty.
            if (under == null) under = s.blocks().get(k.below());
            if (under != null) { on = s; break; }
        }
        // Debounced: a few ticks without a ship block underfoot still count as on the ship.
        offShip = under == null && ShipClientHooks.deck() == null ? offShip + 1 : 0;
        // The flag stays true until 8 ticks in a row pass with no block found and no deck from
        // ShipClientHooks.
        ShipDry.localFootOnShip = offShip < 8;
        var now = on != null ? on.toLocal(p.position()) : p.position();
        if (on != lastShip) { last = null; lastShip = on; } // a new frame of reference: no phantom stride
        boolean ground = under != null;
        // Landing on the deck after a fall, over water: the block's fall sound,
        // softened and pitched down, played locally.
        if (ground && !wasGround && airTicks > 3
                && mc.level.getFluidState(p.blockPosition().below()).is(FluidTags.WATER)) {
            var ls = under.getSoundType();
            mc.level.playLocalSound(p.getX(), p.getY(), p.getZ(), ls.getFallSound(),
                    SoundSource.PLAYERS, ls.getVolume() * 0.5f, ls.getPitch() * 0.75f, false);
        }
        airTicks = ground || p.onGround() ? 0 : airTicks + 1;
        wasGround = ground;
        // Off the ship or without a previous sample: record this position and reset the stride,
        // playing nothing.
        if (under == null || last == null) { last = now; walked = 0; return; }
        double dx = now.x - last.x, dz = now.z - last.z;
        last = now;
        // Sneaking plays no step sound, but walked is kept rather than reset.
        if (p.isShiftKeyDown()) return;
        // Without forward or strafe input, position changes don't count toward a step.
        if (p.input == null || (p.input.forwardImpulse == 0 && p.input.leftImpulse == 0)) { walked = 0; return; }
        walked += Math.sqrt(dx * dx + dz * dz);
        if (walked < 1.7) return; // distance per step sound
        walked = 0;
        SoundType t = under.getSoundType();
        mc.level.playLocalSound(p.getX(), p.getY(), p.getZ(), t.getStepSound(),
                SoundSource.PLAYERS, t.getVolume() * 0.15f, t.getPitch(), false);
    }
}
