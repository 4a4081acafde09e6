// Stand-in for Minecraft (net.minecraft.client.Camera): holds only what this mod calls.
package net.minecraft.client;

public class Camera {
}
