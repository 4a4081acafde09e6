// Stand-in for the player-animation library (com.zigythebird.playeranim.animation.PlayerAnimationController): holds only what this mod calls.
package com.zigythebird.playeranim.animation;

public class PlayerAnimationController {
}
