/*
 * Single-method callback that receives a player UUID, an integer cubee id and a triangle index.
 */
package com.dornetor.mod.bridge;

import java.util.UUID;

public interface CubeeEquipListener {
    void onEquip(UUID player, int cubeeId, int triangleIndex);
}
