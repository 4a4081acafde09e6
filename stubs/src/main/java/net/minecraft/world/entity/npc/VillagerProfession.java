// Stand-in for Minecraft (net.minecraft.world.entity.npc.VillagerProfession): holds only what this mod calls.
package net.minecraft.world.entity.npc;

/**
 * Name only; the game's profession also has job sites.
 */
public class VillagerProfession {
    public static final VillagerProfession NONE = new VillagerProfession("none");
    public static final VillagerProfession FISHERMAN = new VillagerProfession("fisherman");

    private final String name;

    public VillagerProfession(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
