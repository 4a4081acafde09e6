// Stand-in for Minecraft (net.minecraft.tags.DamageTypeTags): holds only what this mod calls.
package net.minecraft.tags;

public class DamageTypeTags {
}
