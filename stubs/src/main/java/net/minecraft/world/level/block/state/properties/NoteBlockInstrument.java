// Stand-in for Minecraft (net.minecraft.world.level.block.state.properties.NoteBlockInstrument): holds only what this mod calls.
package net.minecraft.world.level.block.state.properties;

/**
 * Keeps only each instrument's serialized name, while Minecraft's enum also carries the
 * instrument's sound event.
 */
public enum NoteBlockInstrument implements net.minecraft.util.StringRepresentable {
    HARP("harp"),
    BASEDRUM("basedrum"),
    SNARE("snare"),
    HAT("hat"),
    BASS("bass"),
    FLUTE("flute"),
    BELL("bell"),
    GUITAR("guitar"),
    CHIME("chime"),
    XYLOPHONE("xylophone"),
    IRON_XYLOPHONE("iron_xylophone"),
    COW_BELL("cow_bell"),
    DIDGERIDOO("didgeridoo"),
    BIT("bit"),
    BANJO("banjo"),
    PLING("pling");

    private final String name;

    NoteBlockInstrument(String name) {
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
