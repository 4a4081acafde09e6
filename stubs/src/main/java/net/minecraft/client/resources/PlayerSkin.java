// Stand-in for Minecraft (net.minecraft.client.resources.PlayerSkin): holds only what this mod calls.
package net.minecraft.client.resources;

public class PlayerSkin {
    public enum Model {
        ;
    }
}
