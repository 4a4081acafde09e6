// Stand-in for the player-animation library (com.zigythebird.playeranimcore.bones.PlayerAnimBone): holds only what this mod calls.
package com.zigythebird.playeranimcore.bones;

public class PlayerAnimBone {
    private final String name;
    public float rotX;
    public float rotY;
    public float rotZ;

    public PlayerAnimBone(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
