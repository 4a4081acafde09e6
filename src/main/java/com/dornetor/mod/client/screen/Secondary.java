package com.dornetor.mod.client.screen;

/**
 * Libellé et action d'un bouton secondaire du menu principal.
 */
record Secondary(String label, Runnable action) {
}
