/*
 * Client-side bridge to an optional skills mod, reached only through reflection on one class name,
 * so nothing from that mod is linked at compile time. openSkills asks that class for its singleton
 * and opens its screen. onClientSetup runs at startup and clears that mod's open key when it
 * collides with the spellbook key. Every failure to find the class, method or field ends quietly,
 * returning false or doing nothing.
 */
package com.dornetor.mod.client.survie;

import com.dornetor.mod.client.KeyBindings;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.Optional;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Pont cote client vers le mod Puffish Skills (soft-dependency).
 *
 * Tout passe par reflection : si le JAR Skills est absent du runtime, chaque
 * methode se degrade en NO-OP sans exception (pas de classe Puffish chargee).
 */
public final class PuffishBridge {
    private static final String CLIENT_MOD = "net.puffish.skillsmod.client.SkillsClientMod";

    private PuffishBridge() {}

    /** Ouvre l'arbre de competences. Vrai si Skills est present ET l'ecran a ete ouvert. */
    public static boolean openSkills() {
        try {
            // When the mod is absent this throws ClassNotFoundException, and if the class cannot
            // link it throws NoClassDefFoundError; both are caught below.
            Class<?> c = Class.forName(CLIENT_MOD);
            Object inst = c.getMethod("getInstance").invoke(null);
            if (inst == null) return false;
            c.getMethod("openScreen", Optional.class).invoke(inst, Optional.empty());
            return true;
        } catch (ReflectiveOperationException | LinkageError e) {
            return false; // Skills absent
        }
    }

    /**
     * Au demarrage, si le raccourci "Open Skills" de Skills occupe la meme touche que notre
     * Grimoire, le delie pour liberer cette touche. Tout reflectif ; no-op si Skills absent.
     */
    public static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork defers the body to the main client thread, where key mappings and options
        // are touched.
        event.enqueueWork(() -> {
            try {
                Class<?> c = Class.forName(CLIENT_MOD);
                KeyMapping km = (KeyMapping) c.getField("OPEN_KEY_BINDING").get(null); // champ static
                if (km == null || !km.getKey().equals(KeyBindings.OPEN_SPELLBOOK.getKey())) return; // pas de conflit
                km.setKey(InputConstants.UNKNOWN);
                // Rebuilds the key lookup so the old key no longer triggers the cleared mapping;
                // the save then keeps the change across restarts.
                KeyMapping.resetMapping();
                Minecraft.getInstance().options.save(); // persiste dans options.txt
            } catch (ReflectiveOperationException | LinkageError ignored) {
                // Skills absent : rien a deplacer
            }
        });
    }
}
