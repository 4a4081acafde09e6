package com.dornetor.mod.entity;

/**
 * Implemented by mobs that can lie as a corpse and be dressed over a number of hits.
 */
public interface DressableCorpse {

    /** True while the mob is a corpse. */
    boolean isCorpse();

    /** Dress hits remaining. */
    int getDressHitsLeft();

    /** Total dress hits, for progress display. */
    int getDressHitsMax();
}
