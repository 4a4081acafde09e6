/*
 * Turns right-clicks on invisible interaction entities into actions on faille blocks.
 * spawnInteraction places an entity that carries a routing tag and the shared faille_interaction
 * marker. onEntityInteract reads those tags back on the server and dispatches to
 * LockDoorBlock.click, FailleBlock.use or NaturalDungeons.click. For door and portal tags the
 * suffix must be the block's packed BlockPos long. An entity whose block is no longer the expected
 * type is discarded.
 */
package com.dornetor.mod.faille;

import com.dornetor.mod.FoxBlocks;
import com.dornetor.mod.dungeon.NaturalDungeons;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/**
 * Interactions de faille portées par des entités {@code minecraft:interaction} : porte à clés,
 * portail de faille et contrôles de donjon (tags {@code donjon_ctl_}). Le clic droit est intercepté
 * et redirigé vers le bloc visé.
 */
public final class FailleInteract {
    /**
     * Door tags are this prefix plus a decimal BlockPos long; any other suffix makes
     * Long.parseLong throw during a click.
     */
    public static final String DOOR_TAG = "faille_door_";
    public static final String PORTAL_TAG = "faille_portal_";

    private FailleInteract() {
    }

    /** Pose une interaction portant {@code tag} et le marqueur commun {@code faille_interaction}. */
    public static Entity spawnInteraction(ServerLevel level, double x, double y, double z,
                                          float width, float height, String tag) {
        // The entity is built from NBT so that size, response flag and tags are all set before it
        // joins the level.
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "minecraft:interaction");
        nbt.putFloat("width", width);
        nbt.putFloat("height", height);
        nbt.putBoolean("response", false);
        ListTag tags = new ListTag();
        tags.add(StringTag.valueOf(tag));
        tags.add(StringTag.valueOf("faille_interaction"));
        nbt.put("Tags", tags);
        // loadEntityRecursive may return null; the callback positions the entity with yaw and
        // pitch 0 before it is added.
        Entity e = EntityType.loadEntityRecursive(nbt, level, en -> {
            en.moveTo(x, y, z, 0f, 0f);
            return en;
        });
        // A null entity is neither added nor hidden from the caller, which must handle the null
        // return.
        if (e != null) level.addFreshEntity(e);
        return e;
    }

    public static void onEntityInteract(PlayerInteractEvent.EntityInteractSpecific e) {
        Entity target = e.getTarget();
        // Entities without the shared marker are left entirely to vanilla handling.
        if (!target.getTags().contains("faille_interaction")) return;

        // The event is cancelled on both sides and for both hands, so vanilla never acts. The real
        // work below runs once, on the server, for the main hand only.
        e.setCanceled(true);
        e.setCancellationResult(InteractionResult.SUCCESS);
        if (e.getLevel().isClientSide || e.getHand() != InteractionHand.MAIN_HAND) return;
        if (!(e.getEntity() instanceof ServerPlayer sp)) return;

        // Every tag is checked, so an entity carrying several routing tags triggers each of them.
        for (String t : target.getTags()) {
            if (t.startsWith(DOOR_TAG)) {
                BlockPos pos = BlockPos.of(Long.parseLong(t.substring(DOOR_TAG.length())));
                BlockState st = e.getLevel().getBlockState(pos);
                if (st.is(FoxBlocks.LOCK_DOOR.get()))
                    LockDoorBlock.click(e.getLevel(), pos, st, sp, sp.getMainHandItem());
                else target.discard(); // porte disparue : on nettoie l'interaction orpheline
            } else if (t.startsWith("donjon_ctl_")) {
                // The whole tag is passed on, and NaturalDungeons decodes it itself.
                NaturalDungeons.click(sp, t);
            } else if (t.startsWith(PORTAL_TAG)) {
                BlockPos pos = BlockPos.of(Long.parseLong(t.substring(PORTAL_TAG.length())));
                BlockState st = e.getLevel().getBlockState(pos);
                // This works like the door branch: if the block is no longer FAILLE, the orphaned
                // interaction is deleted.
                if (st.is(FoxBlocks.FAILLE.get())) FailleBlock.use(sp, pos, st);
                else target.discard();
            }
        }
    }
}
