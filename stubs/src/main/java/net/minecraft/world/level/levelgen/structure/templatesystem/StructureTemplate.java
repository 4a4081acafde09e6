// Stand-in for Minecraft (net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate): holds only what this mod calls.
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplate {
}
