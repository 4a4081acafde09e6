// Stand-in for authlib (com.mojang.authlib.minecraft.MinecraftSessionService): looks up full player profiles.
package com.mojang.authlib.minecraft;

import com.mojang.authlib.yggdrasil.ProfileResult;
import java.util.UUID;

public interface MinecraftSessionService {
    /** The profile with its properties (skin...), or null when it is unknown. */
    ProfileResult fetchProfile(UUID profileId, boolean requireSecure);
}
