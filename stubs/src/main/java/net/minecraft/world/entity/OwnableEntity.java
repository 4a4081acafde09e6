// Stand-in for Minecraft (net.minecraft.world.entity.OwnableEntity): holds only what this mod calls.
package net.minecraft.world.entity;

import java.util.UUID;

public interface OwnableEntity {
    UUID getOwnerUUID();

    LivingEntity getOwner();
}
