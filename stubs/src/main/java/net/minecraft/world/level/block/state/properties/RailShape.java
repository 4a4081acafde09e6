// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.RailShape): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

/**
 * Minecraft's enum also has isAscending, which this stub leaves out.
 */
public enum RailShape implements net.minecraft.util.StringRepresentable {
    NORTH_SOUTH("north_south"),
    EAST_WEST("east_west"),
    ASCENDING_EAST("ascending_east"),
    ASCENDING_WEST("ascending_west"),
    ASCENDING_NORTH("ascending_north"),
    ASCENDING_SOUTH("ascending_south"),
    SOUTH_EAST("south_east"),
    SOUTH_WEST("south_west"),
    NORTH_WEST("north_west"),
    NORTH_EAST("north_east");

    private final String name;

    RailShape(String name) {
        this.name = name;
    }

    public String getSerializedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
