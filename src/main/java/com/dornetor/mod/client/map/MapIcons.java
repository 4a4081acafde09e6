/*
 * Draws map markers from 32×32 textures in the foxdeathmod icons folder. draw strips an "ile:"
 * prefix, then either blits the named texture centred on (cx, cy) or, for "maison:" names, calls
 * house. house draws the plain maison icon and lays the player's face over it. questIcon turns a
 * quest id into one of two icon names for callers to pass to draw.
 */
package com.dornetor.mod.client.map;

import com.dornetor.mod.client.social.SocialSkins;
import com.dornetor.mod.client.story.QuestJournalState;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.UUID;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.PlayerFaceRenderer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;

/** Icônes de la carte. "ile:xxx" se résout vers le motif "xxx" ;
 *  "maison:uuid:prénom" dessine le motif maison avec la tête du joueur. */
public final class MapIcons {

    private MapIcons() {
    }

    public static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", "textures/gui/icons/map/" + name + ".png");
    }

    /** Repère sur la carte, centré en (cx, cy). Les maisons ajoutent la tête
     *  du joueur au motif. */
    public static void draw(GuiGraphics g, String name, int cx, int cy, int size) {
        // The prefix is removed first, so "ile:maison:…" also reaches the house branch.
        if (name.startsWith("ile:"))
            name = name.substring(4);
        if (name.startsWith("maison:")) {
            house(g, name, cx, cy, size);
            return;
        }
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The whole 32×32 texture is drawn scaled to a size × size square.
        g.blit(tex(name), cx - size / 2, cy - size / 2, size, size, 0, 0, 32, 32, 32, 32);
        RenderSystem.disableBlend();
    }

    private static void house(GuiGraphics g, String name, int cx, int cy, int size) {
        // Plain "maison" has no colon, so this call takes the normal blit path and does not
        // recurse again.
        draw(g, "maison", cx, cy, size);
        // The limit of 3 keeps any colons inside the name: "maison:uuid:A:B" gives the name "A:B".
        String[] parts = name.split(":", 3);
        if (parts.length < 3)
            return;
        try {
            PlayerSkin skin = SocialSkins.get(UUID.fromString(parts[1]), parts[2]);
            // The head is 36% of the icon; at size 16 it is 5.76, large enough to draw but below
            // the 6 needed for the frame.
            float hs = size * 0.36f;
            if (hs < 2.5f) // tête trop petite pour être lisible
                return;
            float left = cx - size / 2, top = cy - size / 2;
            float hx = left + size * 0.486f - hs / 2, hy = top + size * 0.655f - hs / 2;
            g.pose().pushPose();
            g.pose().translate(hx, hy, 0);
            // PlayerFaceRenderer draws the face 8 units wide, so scaling by hs / 8 makes it hs
            // pixels.
            g.pose().scale(hs / 8, hs / 8, 1);
            // cadre sombre derrière la tête, si elle est assez grande
            if (hs >= 6) {
                // The fill spans −1 to 9, a one-unit border around the 8×8 face.
                g.fill(-1, -1, 9, 9, 0xFF14100C);
                g.flush();
            }
            PlayerFaceRenderer.draw(g, skin, 0, 0, 8);
            g.pose().popPose();
        } catch (Exception ignored) {
        }
    }

    /** Icône d'une quête : principale ou secondaire selon sa catégorie. */
    public static String questIcon(String questId) {
        if (questId != null)
            for (QuestJournalState.Quest q : QuestJournalState.quests())
                if (q.id().equals(questId))
                    return "main".equals(q.category()) ? "quete_principale" : "quete_secondaire";
        // A null or unknown id falls back to the secondary icon.
        return "quete_secondaire";
    }
}
