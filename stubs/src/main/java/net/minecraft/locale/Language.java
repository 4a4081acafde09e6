// Stand-in for Minecraft (net.minecraft.locale.Language): holds only what this mod calls.
package net.minecraft.locale;

public class Language {
}
