// Stand-in for authlib (com.mojang.authlib.yggdrasil.ProfileResult): holds only what this mod calls.
package com.mojang.authlib.yggdrasil;

import com.mojang.authlib.GameProfile;

public record ProfileResult(GameProfile profile) {
}
