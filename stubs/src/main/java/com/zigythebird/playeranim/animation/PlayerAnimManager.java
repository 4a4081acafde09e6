// Stand-in for the player-animation library (com.zigythebird.playeranim.animation.PlayerAnimManager): holds only what this mod calls.
package com.zigythebird.playeranim.animation;

public class PlayerAnimManager {
    private final java.util.List<java.util.Map.Entry<Integer, PlayerAnimationController>> layers = new java.util.ArrayList<>();

    public void addAnimLayer(int priority, PlayerAnimationController layer) {
        int i = 0;
        while (i < layers.size() && layers.get(i).getKey() <= priority) {
            i++;
        }
        layers.add(i, java.util.Map.entry(priority, layer));
    }

    public void setupAnim(com.zigythebird.playeranimcore.animation.AnimationData state) {
        for (java.util.Map.Entry<Integer, PlayerAnimationController> e : layers) {
            e.getValue().setupAnim(state);
        }
    }

    // Layers apply in priority order, lowest first, each on what the previous ones left.
    public com.zigythebird.playeranimcore.bones.PlayerAnimBone get3DTransform(com.zigythebird.playeranimcore.bones.PlayerAnimBone bone) {
        for (java.util.Map.Entry<Integer, PlayerAnimationController> e : layers) {
            if (e.getValue().isActive()) {
                bone = e.getValue().get3DTransform(bone);
            }
        }
        return bone;
    }
}
