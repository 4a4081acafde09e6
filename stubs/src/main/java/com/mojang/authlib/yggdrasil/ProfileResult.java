// Stand-in for Mojang's authlib (com.mojang.authlib.yggdrasil.ProfileResult): holds only what this mod calls.
package com.mojang.authlib.yggdrasil;

public class ProfileResult {
}
