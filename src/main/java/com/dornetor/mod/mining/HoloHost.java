/*
 * Contract a holographic controller uses on the screen hosting it: the host reports the current
 * user, the frame to draw, hit-tests and cursor echo in slab coordinates, and accepts keep-alive
 * touches.
 */
package com.dornetor.mod.mining;

import java.util.UUID;

/** Contrat entre le contrôleur holographique et l'écran qui le porte. */
public interface HoloHost {
    UUID panelUser();
    /** Chien de garde : « le joueur est bien là ». */
    void touchPanel();
    /** Ce qu'il faut dessiner. */
    HoloPanel.Frame panelFrame();
    /** L'élément de la dalle sous le point visé. */
    String panelElementAt(double u, double v);
    /** Position du curseur sur la dalle. */
    void echoCursor(double u, double v);
    /** Bord gauche du contenu, en pixels ; 0 par défaut. */
    default double panelLeftPx() { return 0; }
}
