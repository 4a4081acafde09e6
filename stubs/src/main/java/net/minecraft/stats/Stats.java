// Stand-in for Minecraft (net.minecraft.stats.Stats): holds only what this mod calls.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;

public class Stats {
    public static final StatType<ResourceLocation> CUSTOM = new StatType<>("custom");
    public static final StatType<net.minecraft.world.item.Item> ITEM_PICKED_UP = new StatType<>("picked_up");
    /**
     * Only ids here: unlike Minecraft, nothing registers them or puts them in CUSTOM, so
     * CUSTOM.contains gives false until CUSTOM.get asks for one.
     */
    public static final ResourceLocation ANIMALS_BRED = ResourceLocation.withDefaultNamespace("animals_bred");
    public static final ResourceLocation CROUCH_ONE_CM = ResourceLocation.withDefaultNamespace("crouch_one_cm");
    public static final ResourceLocation DEATHS = ResourceLocation.withDefaultNamespace("deaths");
    public static final ResourceLocation FISH_CAUGHT = ResourceLocation.withDefaultNamespace("fish_caught");
    public static final ResourceLocation JUMP = ResourceLocation.withDefaultNamespace("jump");
    public static final ResourceLocation MOB_KILLS = ResourceLocation.withDefaultNamespace("mob_kills");
    public static final ResourceLocation PLAY_TIME = ResourceLocation.withDefaultNamespace("play_time");
    public static final ResourceLocation SPRINT_ONE_CM = ResourceLocation.withDefaultNamespace("sprint_one_cm");
    public static final ResourceLocation SWIM_ONE_CM = ResourceLocation.withDefaultNamespace("swim_one_cm");
    public static final ResourceLocation WALK_ONE_CM = ResourceLocation.withDefaultNamespace("walk_one_cm");
    public static final ResourceLocation WALK_UNDER_WATER_ONE_CM = ResourceLocation.withDefaultNamespace("walk_under_water_one_cm");
}
