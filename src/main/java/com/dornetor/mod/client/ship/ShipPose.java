/*
 * Client-side arm posing for players at a ship's helm or on its ropes. Every fourth game tick,
 * onTick rebuilds ROPERS from each rendered ship's rope-user ids. apply reads ROPERS, together
 * with whether the entity is steering, and overwrites the arm and sleeve rotations. The helm pose
 * takes priority over the rope pose. For rope users, prev keeps one deploy snapshot per ship in
 * LAST, so the pull only animates while the ship's deploy value is changing.
 */
package com.dornetor.mod.client.ship;

import com.dornetor.mod.ship.ShipEntity;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Arm poses for players steering a ship at the helm or working one of its ropes.
 */
@EventBusSubscriber(modid = "foxdeathmod", value = Dist.CLIENT)
public final class ShipPose {

    private ShipPose() {}

    /**
     * Maps an entity id to the ship listing it as a rope user. When two ships list the same id,
     * whichever comes later in entitiesForRendering wins.
     */
    private static final Map<Integer, ShipEntity> ROPERS = new HashMap<>();

    @SubscribeEvent
    public static void onTick(ClientTickEvent.Post event) {
        var mc = Minecraft.getInstance();
        // The map is rebuilt only on game ticks divisible by 4, so it can lag by up to three
        // ticks. While no level is loaded it is left as it was, not cleared.
        if (mc.level == null || mc.level.getGameTime() % 4L != 0L) {
            return;
        }
        ROPERS.clear();
        for (var en : mc.level.entitiesForRendering()) {
            if (en instanceof ShipEntity ship) {
                for (int id : ship.ropeUsers().keySet()) {
                    ROPERS.put(id, ship);
                }
            }
        }
    }

    public static void apply(PlayerModel<?> model, LivingEntity entity, float age) {
        // True only for the ship's controlling passenger, not for other riders.
        boolean helm = entity.getVehicle() instanceof ShipEntity s && s.getControllingPassenger() == entity;
        ShipEntity rope = ROPERS.get(entity.getId());
        if (!helm && rope == null) {
            return;
        }
        // helmsman holds the wheel and leans with its angle; rope users reach forward
        if (helm) {
            // Leans by 15% of the wheel angle in radians, clamped to ±0.35. For example, 90° gives
            // 0.236, while 180° gives 0.471, which clamps to 0.35.
            float turn = Mth.clamp(HelmWheel.angle((ShipEntity) entity.getVehicle()) * Mth.DEG_TO_RAD * 0.15f,
                -0.35f, 0.35f);
            model.rightArm.xRot = -1.05f + turn;
            model.leftArm.xRot = -1.05f - turn;
            model.rightArm.yRot = -0.28f;
            model.leftArm.yRot = 0.28f;
        } else {
            // arms pull alternately while the ship's deploy value is changing
            boolean shake = Math.abs(rope.deploy() - prev(rope)) > 0.001f;
            // While deploy is changing, the arms swing opposite ways with amplitude 0.35 rad.
            // Otherwise they hold still.
            float pull = shake ? Mth.sin(age * 0.6f) * 0.35f : 0f;
            model.rightArm.xRot = -0.95f + pull;
            model.leftArm.xRot = -0.95f - pull;
            model.rightArm.yRot = -0.22f;
            model.leftArm.yRot = 0.22f;
        }
        model.rightArm.zRot = 0f;
        model.leftArm.zRot = 0f;
        // The sleeves copy the final arm rotations so the outer layer does not lag behind the
        // arms.
        model.rightSleeve.copyFrom(model.rightArm);
        model.leftSleeve.copyFrom(model.leftArm);
    }

    // per ship: latest deploy value, the tick it was read on, and the value from the tick before
    private static final Map<ShipEntity, float[]> LAST = new WeakHashMap<>();

    private static float prev(ShipEntity ship) {
        // Per ship: [0] the latest deploy read, [1] the tickCount it was read on, and [2] the read
        // before that. The weak keys let removed ships drop out of the map.
        float[] state = LAST.computeIfAbsent(ship, s -> new float[] { s.deploy(), s.tickCount, s.deploy() });
        // Shifts the snapshot at most once per ship tick, so repeated calls within the same tick
        // return the same earlier value.
        if (state[1] != ship.tickCount) {
            state[2] = state[0];
            state[0] = ship.deploy();
            state[1] = ship.tickCount;
        }
        return state[2];
    }
}
