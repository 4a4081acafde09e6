/*
 * Manages a toggleable RPG view that forces the back third-person camera and remembers the
 * previous camera type so it can be restored. The enabled flag alone is not enough: active() also
 * requires the camera to still be THIRD_PERSON_BACK, and tick() clears the flag once the camera
 * has been changed some other way. disable() only clears the flag and leaves the camera as it is.
 */
package com.dornetor.mod.client.camera;

import com.dornetor.mod.client.KeyBindings;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class RpgCameraHandler {

    private RpgCameraHandler() {}

    private static boolean enabled = false;
    private static CameraType before = CameraType.FIRST_PERSON;

    public static boolean isEnabled() { return enabled; }

    public static boolean active() {
        return enabled && Minecraft.getInstance().options.getCameraType() == CameraType.THIRD_PERSON_BACK;
    }

    public static void toggle() {
        Minecraft mc = Minecraft.getInstance();
        enabled = !enabled;
        if (enabled) {
            before = mc.options.getCameraType();
            mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
        } else {
            // A remembered back view is swapped for FIRST_PERSON, so turning the view off never
            // leaves the player in the back view.
            mc.options.setCameraType(before == CameraType.THIRD_PERSON_BACK
                    ? CameraType.FIRST_PERSON : before);
        }
        if (mc.player != null) {
            mc.player.displayClientMessage(Component.literal(enabled
                    ? "§6Vue RPG §7— " + KeyBindings.CAPTAIN_VIEW.getTranslatedKeyMessage().getString() + " pour revenir"
                    : "§7Vue normale"), true);
        }
    }

    public static void disable() {
        enabled = false;
    }

    /** Active la vue RPG sans message ni bascule : on retiendra juste quoi rétablir à la désactivation. */
    public static void enableQuiet() {
        Minecraft mc = Minecraft.getInstance();
        // Only captured when not yet enabled, so repeated quiet calls keep the first remembered
        // camera instead of overwriting it with the back view.
        if (!enabled) before = mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK
                ? CameraType.FIRST_PERSON : mc.options.getCameraType();
        enabled = true;
        mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
    }

    public static final float EXTRA_BACK = -1.2f;
    public static final float EXTRA_UP = 0.5f;
    // Décalage latéral vers la gauche.
    public static final float EXTRA_LEFT = 0.55f;

    /** Garde-fou : si on a quitté le 3e personne autrement (autre vue cyclée), on coupe la vue RPG. */
    public static void tick() {
        if (enabled && Minecraft.getInstance().options.getCameraType() != CameraType.THIRD_PERSON_BACK) {
            enabled = false;
        }
    }
}
