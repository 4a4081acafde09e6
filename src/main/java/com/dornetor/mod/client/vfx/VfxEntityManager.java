package com.dornetor.mod.client.vfx;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.entity.SummonVfxEntity;
import com.dornetor.mod.network.EntityVfxPacket;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.Entity;

import org.slf4j.Logger;

/**
 * Point d'entrée central pour spawner un {@link SummonVfxEntity} côté client
 * à partir d'un {@link EntityVfxPacket}.
 *
 * <p>L'entité est construite à la main et ajoutée uniquement au monde client.
 * Ses champs ({@code modelId}, {@code animName}, {@code followEntityId}, ...) sont
 * renseignés et sa position placée sur l'ancre (si elle existe déjà) <b>avant</b>
 * {@link ClientLevel#addEntity}.
 */
public final class VfxEntityManager {

    private static final Logger LOG = LogUtils.getLogger();

    private VfxEntityManager() {}

    /**
     * Builds a purely client-side entity. The server never knows of it, so its lifetime is handled
     * entirely by the entity's own tick.
     */
    public static void spawn(EntityVfxPacket msg) {
        LOG.info("[VfxEntityManager] Packet reçu : {}", msg);

        ClientLevel level = Minecraft.getInstance().level;
        // No world means no connection or a loading screen, so the packet is dropped.
        if (level == null) { LOG.warn("[VfxEntityManager] level == null, abandon"); return; }

        SummonVfxEntity entity = new SummonVfxEntity(FoxEntities.SUMMON_VFX.get(), level);
        entity.modelId        = msg.modelId();
        entity.animName       = msg.animName();
        entity.loop           = msg.loop();
        entity.followEntityId = msg.followEntityId();
        entity.followYOffset  = msg.followYOffset();
        entity.maxAgeTicks    = msg.maxAgeTicks();
        // The animation is started after modelId, animName and loop are set, since it depends on
        // them.
        entity.playVfxAnim();

        // The anchor may not have reached the client yet. In that case the entity spawns at its
        // default position and tick() retries the follow.
        Entity anchor = level.getEntity(msg.followEntityId());
        if (anchor != null) {
            // Position uses the same offset as the follow logic, for example anchor Y 64.0 plus
            // offset 1.5 gives 65.5.
            entity.setPos(anchor.getX(), anchor.getY() + msg.followYOffset(), anchor.getZ());
            entity.setYRot(anchor.getYRot());
            LOG.info("[VfxEntityManager] Ancre {} trouvée immédiatement, position=({}, {}, {})",
                    msg.followEntityId(), anchor.getX(), anchor.getY() + msg.followYOffset(), anchor.getZ());
        } else {
            LOG.warn("[VfxEntityManager] Ancre {} INTROUVABLE au moment du spawn (position par défaut, tick() réessaiera)", msg.followEntityId());
        }

        // Added last so the first client frame already sees the final fields and position.
        level.addEntity(entity);
        LOG.info("[VfxEntityManager] addEntity({}) fait (id client={}, alive={}, retrouvable={})",
                msg.modelId(), entity.getId(), entity.isAlive(), level.getEntity(entity.getId()) != null);
    }
}
