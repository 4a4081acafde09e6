// Stand-in for the player-animation library (com.zigythebird.playeranimcore.bones.PlayerAnimBone): holds only what this mod calls.
package com.zigythebird.playeranimcore.bones;

public class PlayerAnimBone {
}
