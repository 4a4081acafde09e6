package com.dornetor.mod.entity.cuboss;

/**
 * Marker interface for Cuboss allies.
 */
public interface CubossAlly {}
