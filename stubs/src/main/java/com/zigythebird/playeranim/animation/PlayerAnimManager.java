// Stand-in for the player-animation library (com.zigythebird.playeranim.animation.PlayerAnimManager): holds only what this mod calls.
package com.zigythebird.playeranim.animation;

public class PlayerAnimManager {
}
