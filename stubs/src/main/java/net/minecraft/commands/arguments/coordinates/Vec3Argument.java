// Stand-in for Minecraft (net.minecraft.commands.arguments.coordinates.Vec3Argument): holds only what this mod calls.
package net.minecraft.commands.arguments.coordinates;

public class Vec3Argument {
}
