/*
 * Runs the shop-mode overlay: it switches the player to an over-the-shoulder view from above
 * without pausing, and offers Resume and Quit. enter() saves the player's camera type, pitch and
 * RPG-camera state in static fields, and leave() restores them once and then clears them. These
 * statics live outside any screen instance, so a screen opened again keeps the first saved view.
 * Closing through onClose notifies the server with LeaveShopPacket before the view is restored. A
 * drag anywhere rotates the player, and the two buttons are placed using the same bx/by helpers
 * that the click test uses.
 */
package com.dornetor.mod.client.screen;

import com.dornetor.mod.client.camera.RpgCameraHandler;
import com.dornetor.mod.client.kit.KitGui;
import com.dornetor.mod.client.net.ClientSend;
import com.dornetor.mod.client.screen.widget.WynxusStyle;
import com.dornetor.mod.network.LeaveShopPacket;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;

/**
 * Écran du MODE BOUTIQUE : ne met pas le jeu en pause, passe en vue à la troisième personne
 * et propose « Reprendre » (ferme et remet la vue du joueur) et « Quitter le jeu ».
 */
public final class ShopModeScreen extends Screen {

    private static final int BTN_W = 150;
    private static final int BTN_H = 20;

    /** Caméra/vue du joueur mémorisées à l'entrée, restaurées à la sortie. */
    private static CameraType previousCamera;
    /**
     * Valid only while previousCamera is non-null; leave() reads these fields only in that case.
     */
    private static float previousPitch;
    private static boolean previousRpg;

    public ShopModeScreen() {
        super(Component.literal(""));
    }

    /** Passe en vue à la troisième personne (après avoir mémorisé la vue du joueur). */
    public static void enter() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        // Closes any other open screen first, but keeps an existing shop screen, which is replaced
        // further down.
        if (mc.screen != null && !(mc.screen instanceof ShopModeScreen)) mc.setScreen(null);
        // Saves the view only on the first entry. A second enter() while still in shop mode would
        // otherwise save the third-person view as the player's own.
        if (previousCamera == null) {
            previousCamera = mc.options.getCameraType();
            previousPitch = mc.player.getXRot();
            previousRpg = RpgCameraHandler.active();
        }
        RpgCameraHandler.disable();                                 // coupe la caméra RPG
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        mc.player.setXRot(28.0F);                                   // vue d'en haut
        // The previous-tick pitch is set too, so the camera jumps straight to 28 degrees instead
        // of blending toward it over a frame.
        mc.player.xRotO = 28.0F;
        mc.setScreen(new ShopModeScreen());
    }

    /** Remet la vue du joueur telle qu'elle était, décroche caméra/écran. */
    public static void leave() {
        Minecraft mc = Minecraft.getInstance();
        if (previousCamera != null) {
            mc.options.setCameraType(previousCamera);
            // enableQuiet is called only when the RPG camera was active before entering, so a
            // player who had it off does not get it turned on.
            if (previousRpg) RpgCameraHandler.enableQuiet(); // réactive la caméra RPG d'avant
            if (mc.player != null) {
                mc.player.setXRot(previousPitch);
                mc.player.xRotO = previousPitch;
            }
            // Clearing the saved camera makes a second leave() a no-op for the view, and lets the
            // next enter() save a fresh one.
            previousCamera = null;
            previousRpg = false;
        }
        if (mc.screen instanceof ShopModeScreen) mc.setScreen(null);
    }

    /** Clic maintenu n'importe où = tourner la vue du joueur. */
    @Override
    public boolean mouseDragged(double mx, double my, int button, double dx, double dy) {
        net.minecraft.client.player.LocalPlayer p = Minecraft.getInstance().player;
        if (p == null) return false;
        // Dragging 10 px sideways turns the player 6 degrees. Pitch moves 0.4 degree per pixel and
        // is kept between -15 and 70 degrees.
        p.setYRot(p.getYRot() + (float) dx * 0.6F);
        p.setXRot(net.minecraft.util.Mth.clamp(p.getXRot() + (float) dy * 0.4F, -15.0F, 70.0F));
        // The previous-tick angles are copied so the rotation appears at once, without
        // interpolation lag.
        p.yRotO = p.getYRot();
        p.xRotO = p.getXRot();
        return true;
    }

    private int bx() {
        return (this.width - BTN_W) / 2;
    }

    private int by(int i) {
        // The two buttons sit 25 px apart above the bottom edge: with a height of 240, row 0
        // starts at 186 and row 1 at 211, leaving a 5 px gap between them.
        return this.height - 54 + i * 25;
    }

    private boolean over(int i, double mx, double my) {
        return mx >= bx() && mx < bx() + BTN_W && my >= by(i) && my < by(i) + BTN_H;
    }

    @Override
    public boolean mouseClicked(double mx, double my, int button) {
        // The button tests run before super, so a click on either button never reaches the base
        // screen.
        if (over(0, mx, my)) {
            click();
            onClose();
            return true;
        }
        if (over(1, mx, my)) {
            click();
            quit();
            return true;
        }
        return super.mouseClicked(mx, my, button);
    }

    private static void click() {
        Minecraft.getInstance().getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK, 1.0F));
    }

    /** Sortie = « Reprendre » : envoie au serveur, puis remet la vue du joueur. */
    @Override
    public void onClose() {
        // The server is notified before the view is restored, and leave() closes this screen
        // itself, since it is still the current screen.
        ClientSend.toServer(new LeaveShopPacket());
        leave();
        super.onClose();
    }

    private void quit() {
        Minecraft mc = Minecraft.getInstance();
        // Restores the player's view, disconnects the level, then the client, and then shows the
        // main menu.
        leave();
        if (mc.level != null) mc.level.disconnect();
        mc.disconnect();
        mc.setScreen(new MainMenuScreen());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // PAS de dim : la vue reste nette (les boutons ont leur propre fond).
        Component t1 = WynxusStyle.wyn("TA BOUTIQUE EST OUVERTE");
        Component t2 = WynxusStyle.wyn("Elle vend même après ton départ");
        // The two heading lines sit 84 and 72 px above the bottom edge, just over the buttons,
        // which start 54 px up.
        g.drawString(this.font, t1, (this.width - this.font.width(t1)) / 2, this.height - 84, 0xFFFFAF05, true);
        g.drawString(this.font, t2, (this.width - this.font.width(t2)) / 2, this.height - 72, 0xFFC8C0B0, true);

        Component t3 = WynxusStyle.wyn("Clic maintenu : tourner la vue");
        g.drawString(this.font, t3, (this.width - this.font.width(t3)) / 2, 10, 0xFF9A9286, true);
        // Hover for each button comes from the same over() test that mouseClicked uses, so the
        // highlight always matches the area that responds.
        KitGui.button(g, this.font, bx(), by(0), BTN_W, BTN_H, "Reprendre", 1, over(0, mouseX, mouseY), false);
        KitGui.button(g, this.font, bx(), by(1), BTN_W, BTN_H, "Quitter le jeu", 0, over(1, mouseX, mouseY), false);
        super.render(g, mouseX, mouseY, partialTick);
    }

    /** Pas de fond flou/sombre : la vue reste nette. */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
    }

    /** Ne met PAS le jeu en pause. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
