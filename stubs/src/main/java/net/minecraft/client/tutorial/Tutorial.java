// Stand-in for Minecraft (net.minecraft.client.tutorial.Tutorial): holds only what this mod calls.
package net.minecraft.client.tutorial;

import net.minecraft.client.Minecraft;

public class Tutorial {
    private final Minecraft minecraft;

    public Tutorial(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setStep(TutorialSteps step) {
        minecraft.options.tutorialStep = step;
    }
}
