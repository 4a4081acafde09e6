// Stand-in for Minecraft (net.minecraft.util.FormattedCharSequence): holds only what this mod calls.
package net.minecraft.util;

public interface FormattedCharSequence {
}
