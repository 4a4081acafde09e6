/*
 * Replaces the terrain-loading screen shown on a dimension change with a layered pale veil drawn
 * over the GUI. start() records the time and the departure dimension. While the transition is
 * active, onScreenOpening cancels the loading screen. Each GUI frame, render() latches when the
 * dimension has changed, sets a fade time once the player's chunk is loaded, fades out, and resets
 * start to 0. All state is static and shared, and start == 0 means idle.
 */
package com.dornetor.mod.client.portal;

/**
 * Transition entre les mondes : l'écran de chargement du terrain est annulé et
 * on dessine à la place un voile clair par couches, qui monte puis s'efface une
 * fois le monde d'arrivée chargé.
 */
public final class PortalTransition {

    private static final long RISE_MS = 220;
    private static final long FADE_MS = 900;
    private static final long TIMEOUT_MS = 6000;

    private static long start = 0;
    private static long readyAt = 0;
    private static net.minecraft.resources.ResourceKey<net.minecraft.world.level.Level> from;
    private static boolean changed;

    private PortalTransition() {}

    public static void start() {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        start = System.currentTimeMillis();
        readyAt = 0;
        changed = false;
        from = mc.level != null ? mc.level.dimension() : null;
    }

    private static boolean active() {
        // The window lasts 6900 ms: the 6000 ms timeout plus the 900 ms fade, so a timed-out fade
        // can still finish.
        return start > 0 && System.currentTimeMillis() - start < TIMEOUT_MS + FADE_MS;
    }

    /** Annule l'écran de chargement du terrain pendant la transition. */
    public static void onScreenOpening(net.neoforged.neoforge.client.event.ScreenEvent.Opening e) {
        if (active() && e.getNewScreen() instanceof net.minecraft.client.gui.screens.ReceivingLevelScreen) {
            e.setCanceled(true);
        }
    }

    public static void render(net.neoforged.neoforge.client.event.RenderGuiEvent.Post e) {
        if (!active()) { start = 0; return; }
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        long now = System.currentTimeMillis();

        // The change is latched, so a later dimension check cannot undo it.
        if (mc.level != null && from != null && !mc.level.dimension().equals(from)) changed = true;
        if (readyAt == 0 && changed && mc.player != null
                && mc.level.hasChunkAt(mc.player.blockPosition())) {
            // The 250 ms wait holds the veil opaque briefly after the chunk under the player
            // exists.
            readyAt = now + 250;
        }
        // If arrival is never detected, the fade starts at 6000 ms and ends near 6900 ms, inside
        // the active window.
        if (readyAt == 0 && now - start > TIMEOUT_MS) readyAt = now;

        float a;
        // The veil rises linearly: at 110 ms, a = 0.5. It then stays at 1 until readyAt, then
        // drops to 0 over 900 ms.
        if (now - start < RISE_MS) a = (now - start) / (float) RISE_MS;
        else if (readyAt != 0 && now >= readyAt) a = 1f - (now - readyAt) / (float) FADE_MS;
        else a = 1f;
        if (a <= 0f) { start = 0; return; }
        // Smoothstep: 0.25 becomes 0.15625, and 0.5 stays 0.5.
        a = a * a * (3 - 2 * a);

        net.minecraft.client.gui.GuiGraphics g = e.getGuiGraphics();
        int w = g.guiWidth();
        int h = g.guiHeight();
        int layers = 6;
        // Six nested rectangles, each inset by i/14 of the screen. At a = 1, layer 0 gets alpha
        // 140 and layer 5 gets 89, because it is scaled by 0.35.
        for (int i = 0; i < layers; i++) {
            float k = a * (0.55f + 0.09f * i);
            int alpha = Math.min(255, (int) (k * 255f * (i == 0 ? 1f : 0.35f)));
            int ix = w * i / (layers * 2 + 2);
            int iy = h * i / (layers * 2 + 2);
            g.fill(ix, iy, w - ix, h - iy, (alpha << 24) | 0xF4FFE8);
        }
    }
}
