// Stand-in for the player-animation library (com.zigythebird.playeranimcore.animation.AnimationData): holds only what this mod calls.
package com.zigythebird.playeranimcore.animation;

public class AnimationData {
    private final float partialTick;

    public AnimationData(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getPartialTick() {
        return partialTick;
    }
}
