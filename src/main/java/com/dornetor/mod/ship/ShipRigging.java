/*
 * Models a ship's rigging. Masts are found by scanning the ship's block map for vertical columns
 * of mast blocks. Players are bound to the mast nearest the pulley they click, and their input
 * changes that mast's sail deploy fraction, which is stored on the ship. takePulley and release
 * write to the ship's rope-user map, sail reads that map to find the mast a player controls, and
 * tick clears entries whose holder is gone or too far away. Masts are rescanned from ship.blocks()
 * on every call and matched to pulleys by Z distance only.
 */
package com.dornetor.mod.ship;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Gréement d'un navire : mâts (scannés dans la structure), voiles repliables, cordages
 * et drapeau.
 */
public final class ShipRigging {
    /** Vitesse de dépliage/repliage de la voile : fraction / tick (~1 s à plein). */
    private static final float STEP = 0.05F;
    /** Distance (blocs) au-delà de laquelle un cordage est lâché. */
    private static final double KEEP = 6.0;

    private ShipRigging() {
    }

    /** Mât détecté dans la structure : pied, sommet, taille, vergue. */
    public record Mast(BlockPos foot, int top, ShipMastBlock.Size size) {
        /**
         * Sits 1.5 below the top mast block: with top = 10 the yard is at 8.5 in ship-local Y.
         * sailCenter hangs the sail from this line.
         */
        public float yard() {
            return top - 2.5F + 1.0F;
        }
    }

    /** Mâts d'un contenu : chaque colonne continue de mâts, du pied au sommet. */
    public static List<Mast> masts(Map<BlockPos, BlockState> blocks) {
        List<Mast> out = new ArrayList<>();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            if (!(e.getValue().getBlock() instanceof ShipMastBlock mb)) continue;
            // A mast block with another mast block under it is skipped, so each column is counted
            // once, from its lowest block.
            if (ShipMastBlock.is(blocks.get(e.getKey().below()))) continue; // seul le pied compte
            int top = e.getKey().getY();
            // Climbs while the block above is a mast: blocks at y = 3, 4 and 5 give foot y = 3 and
            // top 5. The size comes from the foot block only.
            while (ShipMastBlock.is(
                    blocks.get(new BlockPos(e.getKey().getX(), top + 1, e.getKey().getZ())))) top++;
            out.add(new Mast(e.getKey(), top, mb.size));
        }
        return out;
    }

    /** Le mât le plus proche en Z d'un bloc. */
    public static Mast nearest(List<Mast> masts, BlockPos ref) {
        // Returns null for a null ref or an empty list. The strict < keeps the first of equally
        // distant masts, so ties follow the map's iteration order; X is ignored.
        if (ref == null) return null;
        Mast best = null;
        for (Mast m : masts)
            if (best == null || Math.abs(m.foot().getZ() - ref.getZ())
                    < Math.abs(best.foot().getZ() - ref.getZ())) best = m;
        return best;
    }

    // ── Cordages ───────────────────────────────────────────────────────────

    /** Tenir un cordage (ou le relâcher si c'est déjà le sien). */
    static void takePulley(ShipEntity ship, ServerPlayer p, BlockPos pulley) {
        List<Mast> masts = masts(ship.blocks());
        if (masts.isEmpty()) return; // aucun mât : rien à tenir
        // A player who already holds any rope releases it, whichever pulley they clicked.
        if (ship.holdsRope(p.getId())) {
            release(ship, p);
            return;
        }
        // Un seul marin par voile.
        Mast mine = nearest(masts, pulley);
        // Another holder on the same mast blocks this player only if they resolve to a live
        // ServerPlayer in this level; otherwise their entry is cleared as stale.
        for (Map.Entry<Integer, BlockPos> en : ship.ropeUsers().entrySet()) {
            int uid = en.getKey();
            if (uid == p.getId()) continue;
            if (nearest(masts, en.getValue()) != mine) continue;
            if (ship.level().getEntity(uid) instanceof ServerPlayer other) {
                p.displayClientMessage(Component.literal("§7"
                        + other.getGameProfile().getName() + " tient déjà les cordages de cette voile"), true);
                return;
            }
            ship.setRope(uid, null); // fantôme
        }
        ship.setRope(p.getId(), pulley);
        ship.level().playSound(null, p.blockPosition(), SoundEvents.LEASH_KNOT_PLACE, SoundSource.PLAYERS, 0.8F, 0.9F);
        p.displayClientMessage(Component.literal("§6Cordages : §fS descendre la voile, Z la remonter, Maj lâcher"), true);
    }

    static void release(ShipEntity ship, ServerPlayer p) {
        if (p == null) return;
        ship.setRope(p.getId(), null);
        ship.level().playSound(null, p.blockPosition(), SoundEvents.LEASH_KNOT_BREAK, SoundSource.PLAYERS, 0.6F, 1.1F);
    }

    /** Tirer un cordage : signe de dir → déplier/replier la voile du mât tenu ; release → lâcher. */
    static void sail(ShipEntity ship, ServerPlayer p, int dir, boolean release) {
        if (!ship.holdsRope(p.getId())) return;
        if (release) {
            release(ship, p);
            return;
        }
        // The mast is re-resolved from the stored pulley on each call, so it follows changes to
        // the ship's blocks.
        Mast mast = nearest(masts(ship.blocks()), ship.ropePulley(p.getId()));
        if (mast == null) return;
        float before = ship.deploy(mast.foot());
        // Only the sign of dir counts: dir = 3 and dir = 1 both add 0.05, and dir = 0 adds
        // nothing. From 0.98 with dir > 0 the sum 1.03 is clamped to 1.0; going from 0 to 1 takes
        // 20 calls.
        float after = Mth.clamp(before + STEP * Math.signum(dir), 0F, 1F);
        // At either limit nothing is written and no sound plays.
        if (after == before) return;
        ship.setDeploy(mast.foot(), after);
        if (ship.tickCount % 4 == 0)
            ship.level().playSound(null, p.blockPosition(), SoundEvents.WOOL_PLACE, SoundSource.PLAYERS,
                    0.35F, dir > 0 ? 1.2F : 0.8F);
    }

    /** Cordages lâchés tout seuls : marin absent ou trop loin de son cordage. */
    static void tick(ShipEntity ship) {
        // Runs only every 10th ship tick.
        if (ship.tickCount % 10 != 0) return;
        for (Map.Entry<Integer, BlockPos> e : ship.ropeUsers().entrySet()) {
            BlockPos pl = e.getValue();
            // The pulley is converted to world space before measuring, so the 6-block limit
            // follows the moving ship; a missing or non-player entity also fails.
            boolean ok = ship.level().getEntity(e.getKey()) instanceof ServerPlayer sp
                    && sp.position().distanceTo(ship.toWorld(pl.getX(), pl.getY(), pl.getZ())) <= KEEP;
            if (!ok) ship.setRope(e.getKey(), null);
        }
    }

    // ── Drapeau ────────────────────────────────────────────────────────────

    /** Hisser/baisser le drapeau via sa roue, posée juste au-dessus du pied d'un mât. */
    static boolean flagWheel(ShipEntity ship, ServerPlayer p, BlockPos wheel) {
        // The wheel must be exactly one block above a mast's foot. Returning false lets the caller
        // treat the click another way.
        for (Mast m : masts(ship.blocks())) {
            if (!m.foot().above().equals(wheel)) continue;
            // Toggled before the sound and message so both reflect the new state.
            ship.setFlagUp(!ship.flagUp());
            ship.level().playSound(null, p.blockPosition(), SoundEvents.CHAIN_PLACE, SoundSource.PLAYERS,
                    0.7F, ship.flagUp() ? 1.2F : 0.8F);
            p.displayClientMessage(Component.literal(ship.flagUp() ? "§6Drapeau hissé" : "§7Drapeau descendu"), true);
            return true;
        }
        return false;
    }

    /** Centre monde d'une voile. */
    public static Vec3 sailCenter(ShipEntity ship, Mast mast) {
        // Deploy is floored at 0.3 so a furled sail keeps some height. With sailH 6, deploy 0.5
        // and top 10: h = 3, yard 8.5, centre Y 7; Z is offset by half a block, X is not.
        float h = mast.size().sailH * Math.max(0.3F, ship.deploy(mast.foot()));
        float yCenter = mast.yard() - h / 2F;
        return ship.toWorld(mast.foot().getX(), yCenter, mast.foot().getZ() + 0.5);
    }
}
