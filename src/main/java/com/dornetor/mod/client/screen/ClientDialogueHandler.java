/*
 * Opens the dialogue screen on the client from a received open packet, replacing whatever screen
 * is currently shown.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.network.DialogueOpenPacket;

import net.minecraft.client.Minecraft;

public final class ClientDialogueHandler {

    private ClientDialogueHandler() {}

    public static void open(DialogueOpenPacket packet) {
        Minecraft.getInstance().setScreen(new DialogueScreen(packet));
    }
}
