// Stand-in for Minecraft (net.minecraft.client.gui.screens.ReceivingLevelScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens;

public class ReceivingLevelScreen extends net.minecraft.client.gui.screens.Screen {
    public enum Reason {
        ;
    }
}
