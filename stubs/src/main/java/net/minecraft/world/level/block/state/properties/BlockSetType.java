// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.BlockSetType): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

/** A family of doors, trapdoors, buttons and plates sharing their sounds and rules. */
public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType IRON = new BlockSetType("iron", false);
    public static final BlockSetType STONE = new BlockSetType("stone", true);
    public static final BlockSetType OAK = new BlockSetType("oak", true);
    public static final BlockSetType SPRUCE = new BlockSetType("spruce", true);
    public static final BlockSetType BIRCH = new BlockSetType("birch", true);
    public static final BlockSetType DARK_OAK = new BlockSetType("dark_oak", true);
}
