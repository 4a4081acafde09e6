// Stand-in for Minecraft (net.minecraft.client.multiplayer.TransferState): holds only what this mod calls.
package net.minecraft.client.multiplayer;

import java.util.Map;

public record TransferState(Map<String, byte[]> cookies) {
}
