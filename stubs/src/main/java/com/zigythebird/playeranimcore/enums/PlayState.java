// Stand-in for the player-animation library (com.zigythebird.playeranimcore.enums.PlayState): holds only what this mod calls.
package com.zigythebird.playeranimcore.enums;

public enum PlayState {
    CONTINUE, STOP;
}
