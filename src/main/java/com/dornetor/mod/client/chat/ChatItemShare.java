/*
 * Implements item picking for chat. start saves the typed chat text and opens the player inventory
 * with picking set. A click on a filled slot of the player's own inventory records a [name] marker
 * with its slot, then reopens the chat with the saved text plus that marker. Closing the inventory
 * instead reopens the chat with the saved text alone. PENDING is shared state that encode consumes
 * and clears on send.
 */
package com.dornetor.mod.client.chat;

import com.dornetor.mod.mixin.ChatScreenAccessor;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.world.inventory.Slot;
import net.neoforged.neoforge.client.event.ScreenEvent;

/** Partager un objet : depuis le chat, ton inventaire s'ouvre en mode « pointage » et
 *  remplace l'écran. Un clic sur un objet insère son nom entre crochets et rouvre le chat
 *  avec ce qui était déjà tapé. À l'envoi, {@link #encode} transforme les marqueurs en token
 *  unicode (⟦i<slot>⟧). */
public final class ChatItemShare {

    private ChatItemShare() {}

    private record Pending(String shown, int slot) {}

    private static final List<Pending> PENDING = new ArrayList<>();
    private static boolean picking, finishing;
    private static String saved = "";

    public static void start(ChatScreen screen) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        saved = ((ChatScreenAccessor) screen).foxdeathmod$input().getValue();
        picking = true;
        mc.setScreen(new InventoryScreen(mc.player));
    }

    public static boolean picking() { return picking; }

    /** Clic sur un slot : insère LE NOM de l'item et rouvre le chat. */
    public static void onMouse(ScreenEvent.MouseButtonPressed.Pre e) {
        // Any container screen counts, but only filled slots backed by the player's own inventory
        // are accepted.
        if (!picking || !(e.getScreen() instanceof AbstractContainerScreen<?> acs)) return;
        Minecraft mc = Minecraft.getInstance();
        Slot s = acs.getSlotUnderMouse();
        if (s == null || mc.player == null || s.container != mc.player.getInventory() || !s.hasItem()) return;
        // Cancelled so the click does not also pick up or move the item.
        e.setCanceled(true);
        String name = ChatFormatting.stripFormatting(s.getItem().getHoverName().getString());
        String shown = "[" + name + "]";
        // Retient le marqueur et son slot pour l'encoder à l'envoi.
        PENDING.add(new Pending(shown, s.getContainerSlot()));
        // A space goes before the marker only when the saved text is non-empty and lacks a
        // trailing space: "hi" becomes "hi [Sword] ", while "" becomes "[Sword] ".
        String text = !saved.isEmpty() && !saved.endsWith(" ") ? saved + " " + shown + " " : saved + shown + " ";
        picking = false;
        // With picking already false and finishing set, onClosing ignores the inventory close
        // caused by opening the chat below.
        finishing = true;
        mc.setScreen(new ChatScreen(text));
        finishing = false;
    }

    /** Fermeture de l'inventaire pendant le pointage : on rouvre le chat avec le texte déjà tapé. */
    public static void onClosing(ScreenEvent.Closing e) {
        if (!picking && e.getScreen() instanceof ChatScreen) PENDING.clear();
        if (!picking || finishing || !(e.getScreen() instanceof AbstractContainerScreen)) return;
        picking = false;
        String text = saved;
        Minecraft mc = Minecraft.getInstance();
        // Captured into a local, so the deferred task reopens the chat with the text as it is now.
        mc.execute(() -> mc.setScreen(new ChatScreen(text)));
    }

    public static void onRender(ScreenEvent.Render.Post e) {
        if (!picking || !(e.getScreen() instanceof AbstractContainerScreen)) return;
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = e.getGuiGraphics();
        String t = "Clique sur l'objet à montrer dans le chat  ·  Échap pour revenir";
        // The banner is the text width plus 10 pixels of padding per side, centred horizontally
        // and placed 8 pixels from the top.
        int w = mc.font.width(t) + 20, x = (e.getScreen().width - w) / 2, y = 8;
        g.pose().pushPose();
        g.pose().translate(0, 0, 400); // par-dessus les tooltips/slots vanilla
        g.fill(x, y, x + w, y + 16, 0xE00E131E);
        g.fill(x, y + 15, x + w, y + 16, 0xFFF5BF7A);
        g.drawString(mc.font, t, x + 10, y + 4, 0xFFFFE9C2, false);
        g.pose().popPose();
    }

    /** À l'envoi : remplace chaque marqueur [Nom] en attente par son token unicode ⟦i<slot>⟧. */
    public static String encode(String msg) {
        for (Pending p : PENDING) {
            // Only the first occurrence of each marker is replaced, and a marker deleted from the
            // text is dropped. Example: "[Sword] hi" with slot 3 becomes "⟦i3⟧ hi".
            int i = msg.indexOf(p.shown());
            if (i >= 0) msg = msg.substring(0, i) + "⟦i" + p.slot() + "⟧" + msg.substring(i + p.shown().length());
        }
        // Cleared on every send, so markers never carry over to the next message.
        PENDING.clear();
        return msg;
    }
}
