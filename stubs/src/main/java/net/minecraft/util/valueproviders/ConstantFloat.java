// Stand-in for Minecraft (net.minecraft.util.valueproviders.ConstantFloat): holds only what this mod calls.
package net.minecraft.util.valueproviders;

public class ConstantFloat {
}
