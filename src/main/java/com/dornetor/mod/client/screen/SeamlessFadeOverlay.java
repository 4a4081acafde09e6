package com.dornetor.mod.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

/**
 * Seamless-transition visual layer, painted from the render-gui Post event.
 *
 * <b>Zoning</b>: each transition zone is a street (X range) facing one boundary Z.
 * The fade ramps up as the player approaches the boundary, and HOLDS at full
 * opacity across a {@link #PLATEAU_BLOCKS}-block plateau past the Z threshold,
 * then fades back out.
 *
 * <ul>
 *   <li>{@link #FIGHT_Z}: X ∈ [{@link #FIGHT_X_MIN},{@link #FIGHT_X_MAX}].</li>
 *   <li>{@link #OUTPOST_Z}: X ∈ [{@link #OUTPOST_X_MIN},{@link #OUTPOST_X_MAX}].</li>
 * </ul>
 * Once the fade is (nearly) full it arms {@link SeamlessTransitionClientState}.
 */
public final class SeamlessFadeOverlay {

    /** Fade window length before a threshold (blocks). */
    private static final double FADE_BLOCKS = 5.0;

    /**
     * Blocks past the threshold that keep the fade at full before it fades back out.
     */
    private static final double PLATEAU_BLOCKS = 5.0;

    /** Boundary Z of the fight-zone street. */
    private static final double FIGHT_Z = -2296.0;
    private static final double FIGHT_X_MIN = 491.0, FIGHT_X_MAX = 800.0;
    /** +1 → approach side is Z above {@link #FIGHT_Z}, past the gate is Z below it. */
    private static final double FIGHT_DIR = 1.0;

    /** Boundary Z of the outpost street. */
    private static final double OUTPOST_Z = 587.0;
    private static final double OUTPOST_X_MIN = -468.0, OUTPOST_X_MAX = -380.0;
    /** -1 → approach side is Z below {@link #OUTPOST_Z}, past the gate is Z above it. */
    private static final double OUTPOST_DIR = -1.0;

    private SeamlessFadeOverlay() {}

    /**
     * Coverage 0..1 for a player at ({@code x},{@code z}) against one boundary.
     * Outside the X range (with a one-block margin) the coverage is 0. Past the
     * threshold the coverage HOLDS at 1 for {@code plateau} blocks, then falls
     * back to 0 over {@code fade} blocks.
     */
    private static double proximity(double x, double z, double xMin, double xMax,
                                    double boundaryZ, double dir, double fade, double plateau) {
        // The one-block margin on each side of the X range keeps the fade from popping off at a
        // street edge.
        if (x < xMin - 1 || x > xMax + 1) return 0;
        double approach = (z - boundaryZ) * dir;   // >0: on the approach side; <0: past the gate
        double t;
        if (approach >= 0) {
            // Example: 2 blocks before the boundary gives t = 1 - 2/5 = 0.6.
            t = 1 - approach / fade;               // approaching the boundary
        } else {
            double past = -approach;               // beyond the gate
            // Example: 7 blocks past gives 1 - (7-5)/5 = 0.6; from 10 blocks past it is 0.
            t = past <= plateau ? 1 : 1 - (past - plateau) / fade;
        }
        return Math.max(0, Math.min(1, t));
    }

    /** Paints the fade overlay over everything else on the HUD layer. */
    public static void render(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Skipped whenever any screen is open, so the fade never covers menus and cannot arm from
        // behind them.
        if (mc.player == null || mc.screen != null) return;

        double x = mc.player.getX(), z = mc.player.getZ();
        double t = Math.max(
                proximity(x, z, FIGHT_X_MIN, FIGHT_X_MAX, FIGHT_Z, FIGHT_DIR, FADE_BLOCKS, PLATEAU_BLOCKS),
                proximity(x, z, OUTPOST_X_MIN, OUTPOST_X_MAX, OUTPOST_Z, OUTPOST_DIR, FADE_BLOCKS, PLATEAU_BLOCKS));
        // Arm only once the screen is (nearly) fully covered.
        if (t >= 0.99) SeamlessTransitionClientState.arm();
        if (t <= 0) return;

        // Example: t 0.6 gives round(153) as alpha over black.
        int alpha = (int) Math.round(t * 255.0) << 24;
        GuiGraphics g = event.getGuiGraphics();
        // No text here — just blacken the screen.
        g.fill(0, 0, mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight(),
                alpha);
    }
}
