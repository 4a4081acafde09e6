// Stand-in for Minecraft (net.minecraft.world.level.FoliageColor): holds only what this mod calls.
package net.minecraft.world.level;

public class FoliageColor {
    private static int[] pixels = new int[65536];

    public static void init(int[] colorMap) {
        pixels = colorMap;
    }

    public static int get(double temperature, double downfall) {
        int i = (int) ((1.0 - temperature) * 255.0);
        int j = (int) ((1.0 - downfall * temperature) * 255.0);
        int k = j << 8 | i;
        return k >= 0 && k < pixels.length ? pixels[k] : getDefaultColor();
    }

    public static int getBirchColor() {
        return 0x80A755;
    }

    public static int getDefaultColor() {
        return 0x48B518;
    }

    public static int getMangroveColor() {
        return 0x92C648;
    }
}
