package com.dornetor.mod.entity;

/**
 * Contrat des <b>vies marines</b> (poissons, requin, baleine, tortue…) : fournit le modèle
 * GeckoLib et la texture de l'instance, la texture dépendant de la variante.
 */
public interface SeaSkin {

    /** Nom du modèle GeckoLib. */
    String model();

    /** Texture active pour l'instance courante (dépend de la variante). */
    String texture();
}
