// Stand-in for Minecraft (net.minecraft.network.chat.contents.TranslatableContents): holds only what this mod calls.
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
