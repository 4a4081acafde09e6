// Stand-in for Mojang's authlib (com.mojang.authlib.GameProfile): holds only what this mod calls.
package com.mojang.authlib;

public class GameProfile {
}
