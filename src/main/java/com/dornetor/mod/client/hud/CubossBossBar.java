/*
 * Takes over boss bar drawing for two exact boss names and leaves every other bar to the default
 * renderer. onBossBar looks up the frame geometry for the name, cancels the default bar and
 * reserves stacking space. It then draws the rail, the progress fill and the frame texture at 75%
 * size.
 */
package com.dornetor.mod.client.hud;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.BossEvent;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;

/**
 * Replaces the vanilla boss bar of the two cuboss names with a custom one:
 * a textured frame drawn over a dark rail holding the boss progress (white
 * while the boss bar color is white, red with a lighter top edge otherwise).
 *
 * The stacking increment matches the drawn height, so boss bars below never
 * overlap.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class CubossBossBar {
    private CubossBossBar() {}

    /** One boss name's frame + bar geometry (pixels of its texture). */
    private record Frame(ResourceLocation tex, int w, int top, int h,
                         int railX, int railY, int railW, int railH) {}

    private static Frame frame(String file, int top, int h) {
        return new Frame(ResourceLocation.fromNamespaceAndPath(
                "foxdeathmod", "textures/gui/bossbar/" + file + ".png"), 223, top, h, 36, 19, 178, 6);
    }

    /**
     * Frame + rail geometry per boss name. `top` is the first texture row
     * drawn and `h` the number of rows drawn from there.
     */
    private static final Map<String, Frame> FRAMES = Map.of(
            "Cuboss Slime", frame("cuboss_slime", 7, 37),
            "Cuboss Frosty", frame("cuboss_frosty", 2, 42));

    @SubscribeEvent
    public static void onBossBar(CustomizeGuiOverlayEvent.BossEventProgress e) {
        BossEvent boss = e.getBossEvent();
        // The match is on the name's exact plain text; any other name leaves the default bar
        // untouched.
        Frame f = FRAMES.get(boss.getName().getString());
        if (f == null) return;
        final int W = f.w, TOP = f.top, H = f.h;
        final int RAIL_X = f.railX, RAIL_Y = f.railY, RAIL_W = f.railW, RAIL_H = f.railH;
        final float s = 0.75f;   // shown at 75%

        e.setCanceled(true);
        // The increment is the scaled frame height plus 2: the slime frame gives round(27.75) + 2
        // = 30 and the frosty frame round(31.5) + 2 = 34.
        e.setIncrement(Math.round(H * s) + 2);

        GuiGraphics g = e.getGuiGraphics();
        g.pose().pushPose();
        // Centred on the scaled frame width and raised 10 px, but never above row 1.
        g.pose().translate(
                Minecraft.getInstance().getWindow().getGuiScaledWidth() / 2f - W * s / 2f,
                Math.max(1, e.getY() - 10),
                0f);
        g.pose().scale(s, s, 1f);

        int x = 0, y = 0;
        // Rail (dark) + the progress fill.
        g.fill(x + RAIL_X, y + RAIL_Y - TOP, x + RAIL_X + RAIL_W, y + RAIL_Y - TOP + RAIL_H, 0xFF2B2F36);
        // Progress 0.5 fills round(178 * 0.5) = 89 px of the rail.
        int w = Math.round(RAIL_W * boss.getProgress());
        boolean flash = boss.getColor() == BossEvent.BossBarColor.WHITE;
        g.fill(x + RAIL_X, y + RAIL_Y - TOP, x + RAIL_X + w, y + RAIL_Y - TOP + RAIL_H,
                flash ? 0xFFFFFFFF : 0xFFD83B3B);
        if (!flash) g.fill(x + RAIL_X, y + RAIL_Y - TOP, x + RAIL_X + w, y + RAIL_Y - TOP + 2, 0xFFF06A6A); // lighter top edge
        // Flushing here sends the fills out before the frame texture is drawn over them.
        g.flush();
        // Frame on top.
        g.blit(f.tex, x, y, 0, TOP, W, H, 256, 256);

        g.pose().popPose();
    }
}
