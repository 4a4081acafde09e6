// Stand-in for Minecraft (net.minecraft.client.gui.screens.achievement.StatsScreen): holds only what this mod calls.
package net.minecraft.client.gui.screens.achievement;

public class StatsScreen extends net.minecraft.client.gui.screens.Screen {
}
