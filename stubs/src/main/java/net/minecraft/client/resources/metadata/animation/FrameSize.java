// Stand-in for Minecraft (net.minecraft.client.resources.metadata.animation.FrameSize): holds only what this mod calls.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}
