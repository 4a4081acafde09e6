// Stand-in for Minecraft (net.minecraft.util.thread.ReentrantBlockableEventLoop): holds only what this mod calls.
package net.minecraft.util.thread;

public class ReentrantBlockableEventLoop<R> {
}
