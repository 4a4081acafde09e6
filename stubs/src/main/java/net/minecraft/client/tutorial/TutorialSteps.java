// Stand-in for Minecraft (net.minecraft.client.tutorial.TutorialSteps): holds only what this mod calls.
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    MOVEMENT,
    NONE;
}
