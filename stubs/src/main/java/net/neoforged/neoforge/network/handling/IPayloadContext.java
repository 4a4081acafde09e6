// Stand-in for NeoForge (net.neoforged.neoforge.network.handling.IPayloadContext): holds only what this mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows: the player on this side, and the main thread to move work to. */
public interface IPayloadContext {
    /** The sender on the server side; the client's own player on the client side. */
    Player player();

    CompletableFuture<Void> enqueueWork(Runnable task);
}
