// Stand-in for Minecraft (net.minecraft.client.CameraType): holds only what this mod calls.
package net.minecraft.client;

public enum CameraType {
    ;
}
