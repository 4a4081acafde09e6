// Stand-in for Minecraft (net.minecraft.network.chat.MutableComponent): holds only what this mod calls.
package net.minecraft.network.chat;

public class MutableComponent implements net.minecraft.network.chat.Component {
}
