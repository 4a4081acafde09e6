/*
 * Builds a client-only player entity with the copied player's profile name, skin-part settings and
 * copies of every equipped item. It gets a fresh random UUID and a fixed entity id. Its skin is
 * looked up from the local player on every call rather than from its own profile.
 */
package com.dornetor.mod.client.cine;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.client.resources.DefaultPlayerSkin;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.world.entity.EquipmentSlot;

/**
 * Double client-only d'un joueur : même nom, mêmes réglages de skin et même
 * équipement ; il porte le skin du joueur local et n'affiche pas de nom.
 */
public final class CineDouble extends RemotePlayer {

    /**
     * Every instance receives this same entity id through setId in the constructor.
     */
    static final int ID = -424_242;

    public CineDouble(ClientLevel level, AbstractClientPlayer like) {
        super(level, new GameProfile(UUID.randomUUID(), like.getGameProfile().getName()));
        setId(ID);
        getEntityData().set(DATA_PLAYER_MODE_CUSTOMISATION,
                like.getEntityData().get(DATA_PLAYER_MODE_CUSTOMISATION));
        for (EquipmentSlot s : EquipmentSlot.values()) {
            // Copies are stored, so later changes to the source player's stacks leave the double
            // unchanged.
            setItemSlot(s, like.getItemBySlot(s).copy());
        }
    }

    @Override
    public PlayerSkin getSkin() {
        LocalPlayer p = Minecraft.getInstance().player;
        // Resolved on each call, so it follows the local player's current skin; with no local
        // player it falls back to the default skin derived from the double's random UUID.
        return p != null ? p.getSkin() : DefaultPlayerSkin.get(getUUID());
    }

    @Override
    public boolean shouldShowName() {
        return false;
    }

    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }
}
