package com.dornetor.mod.client.screen.ui;

/**
 * Shared colors for the panel UI. Values are {@code 0xAARRGGBB} ints;
 * translucent ones are ready to pass straight to
 * {@link net.minecraft.client.gui.GuiGraphics#fill}.
 */
public final class UITheme {
    /**
     * This holds constants only and is never instantiated.
     */
    private UITheme() {}

    // Accent / gold
    public static final int ACCENT       = 0xFFF97316;
    public static final int GOLD         = 0xFFFFD700;

    // Text
    public static final int TEXT_DIM     = 0xFFA0A8B8;
    public static final int TEXT         = 0xFFFFFFFF;

    // Danger
    public static final int DANGER       = 0xFFA04030;

    // Translucent panel fill
    public static final int PANEL_FILL   = 0x70282521;

    // Panel strokes (dark outer / light inner)
    public static final int PANEL_STROKE_OUTER = 0xFF1E1B17;
    /**
     * This is paired with PANEL_STROKE_OUTER: the dark stroke goes outside and the light one
     * inside.
     */
    public static final int PANEL_STROKE_INNER = 0xFF6E6656;

    // Full-screen backdrop
    public static final int SCREEN_BACKDROP = 0xDD070910;
}
