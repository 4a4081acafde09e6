// Stand-in for the player-animation library (com.zigythebird.playeranim.accessors.IAnimatedPlayer): holds only what this mod calls.
package com.zigythebird.playeranim.accessors;

public interface IAnimatedPlayer {
    com.zigythebird.playeranim.animation.PlayerAnimManager playerAnimLib$getAnimManager();
}
