// Stand-in for Minecraft (net.minecraft.client.resources.language.I18n): holds only what this mod calls.
package net.minecraft.client.resources.language;

public class I18n {
}
