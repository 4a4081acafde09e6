// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings): holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import net.minecraft.world.level.block.Rotation;

/** How a template is placed: here only its rotation about the template's origin. */
public class StructurePlaceSettings {
    private Rotation rotation = Rotation.NONE;

    public StructurePlaceSettings setRotation(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public Rotation getRotation() {
        return rotation;
    }
}
