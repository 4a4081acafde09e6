// Stand-in for Minecraft (net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket): holds only what this mod calls.
package net.minecraft.network.protocol.game;

/** Title timing in ticks. */
public class ClientboundSetTitlesAnimationPacket implements net.minecraft.network.protocol.Packet<ClientGamePacketListener> {
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    public ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) {
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }

    public int getFadeIn() {
        return fadeIn;
    }

    public int getStay() {
        return stay;
    }

    public int getFadeOut() {
        return fadeOut;
    }

    @Override
    public String toString() {
        return "title times: in " + fadeIn + ", stay " + stay + ", out " + fadeOut;
    }
}
