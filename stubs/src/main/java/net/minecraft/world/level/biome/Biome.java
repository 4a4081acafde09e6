// Stand-in for Minecraft (net.minecraft.world.level.biome.Biome): holds only what this mod calls.
package net.minecraft.world.level.biome;

/** A biome's climate, colours and generation features. */
public class Biome {
    private final float baseTemperature;
    private final boolean hasPrecipitation;
    private final int foliageColor;
    private final int grassColor;
    private final int waterColor;
    private final BiomeGenerationSettings generationSettings;

    public Biome(float baseTemperature, boolean hasPrecipitation, int foliageColor, int grassColor, int waterColor, BiomeGenerationSettings generationSettings) {
        this.baseTemperature = baseTemperature;
        this.hasPrecipitation = hasPrecipitation;
        this.foliageColor = foliageColor;
        this.grassColor = grassColor;
        this.waterColor = waterColor;
        this.generationSettings = generationSettings;
    }

    /** Plains: the level's biome when nothing else was set. */
    public Biome() {
        this(0.8F, true, 0x77AB2F, 0x91BD59, 0x3F76E4, new BiomeGenerationSettings(java.util.List.of()));
    }

    public float getBaseTemperature() {
        return baseTemperature;
    }

    public boolean hasPrecipitation() {
        return hasPrecipitation;
    }

    public int getFoliageColor() {
        return foliageColor;
    }

    /**
     * The x and z arguments are ignored and the stored colour is returned. In Minecraft, the grass
     * colour modifier of some biomes, such as swamp, makes the colour vary with position.
     */
    public int getGrassColor(double x, double z) {
        return grassColor;
    }

    public int getWaterColor() {
        return waterColor;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }
}
