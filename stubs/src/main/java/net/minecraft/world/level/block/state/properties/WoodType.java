// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.WoodType): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

/** A kind of wood, with the block set its doors and buttons use. */
public record WoodType(String name, BlockSetType setType) {
    public static final WoodType OAK = new WoodType("oak", BlockSetType.OAK);
    public static final WoodType SPRUCE = new WoodType("spruce", BlockSetType.SPRUCE);
    public static final WoodType BIRCH = new WoodType("birch", BlockSetType.BIRCH);
    public static final WoodType DARK_OAK = new WoodType("dark_oak", BlockSetType.DARK_OAK);
}
