// Stand-in for the player-animation library (com.zigythebird.playeranim.animation.PlayerAnimationController): holds only what this mod calls.
package com.zigythebird.playeranim.animation;

public class PlayerAnimationController {
    protected final net.minecraft.client.player.AbstractClientPlayer player;
    private final AnimationStateHandler stateHandler;
    private final java.util.List<String> requestedAnimations = new java.util.ArrayList<>();
    private com.zigythebird.playeranimcore.enums.PlayState lastState = com.zigythebird.playeranimcore.enums.PlayState.STOP;

    public PlayerAnimationController(net.minecraft.client.player.AbstractClientPlayer player, AnimationStateHandler stateHandler) {
        this.player = player;
        this.stateHandler = stateHandler;
    }

    // Once a frame: the handler decides whether the layer plays.
    public void setupAnim(com.zigythebird.playeranimcore.animation.AnimationData state) {
        lastState = stateHandler.handle(this, state, requestedAnimations::add);
    }

    public boolean isActive() {
        return lastState == com.zigythebird.playeranimcore.enums.PlayState.CONTINUE;
    }

    // Then once per bone: a layer with no animation of its own leaves the bone as it is.
    public com.zigythebird.playeranimcore.bones.PlayerAnimBone get3DTransform(com.zigythebird.playeranimcore.bones.PlayerAnimBone bone) {
        return bone;
    }

    @FunctionalInterface
    public interface AnimationSetter {
        void setAnimation(String animation);
    }

    @FunctionalInterface
    public interface AnimationStateHandler {
        com.zigythebird.playeranimcore.enums.PlayState handle(PlayerAnimationController controller,
                                                            com.zigythebird.playeranimcore.animation.AnimationData state,
                                                            AnimationSetter setter);
    }
}
