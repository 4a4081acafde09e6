/*
 * An immobile entity that cannot be damaged and stands for one habitat held by SurvieHabitats. Its
 * design id and owner name are synced to clients, where the design chooses the animation.
 * habitatId and the owner UUID stay on the server and are kept in the save data, and bind sets all
 * three owner fields together. The server passes the entity to SurvieHabitats once every 20 ticks
 * and when a player uses it with the main hand.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.server.survie.SurvieHabitats;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/** Habitat : entite ancree au sol, rattachee a un habitat logique de SurvieHabitats.
 *  Son design (plaines, desert...) definit le modele et l'animation. */
public class HabitatEntity extends Entity implements GeoEntity {

    /** Un design = un id, un libelle, une couleur et une plage de hauteur (minY/maxY). */
    public enum Design {
        /**
         * Each constant gives an id, a display label, an RGB colour, then minY and maxY.
         */
        PLAINS     ("plains",      "Plaines",    0x8CD05A, 0.3f, 1.5f),
        DESERT     ("desert",      "Désert",     0xE8C86A, 0.3f, 1.3f),
        FROZEN     ("frozen",      "Banquise",   0x9FD8F5, 0.3f, 1.4f),
        UNDERWATER ("underwater",  "Sous-marin", 0x2D9BD6, 0.3f, 3.0f);

        public final String id;
        public final String label;
        public final int color;      // RGB
        public final float minY;
        public final float maxY;

        Design(String id, String label, int color, float minY, float maxY) {
            this.id = id; this.label = label; this.color = color; this.minY = minY; this.maxY = maxY;
        }

        /** Nom de modele derive de l'id : habitat_<id>. */
        public String model() { return "habitat_" + id; }

        /**
         * Linear search over the constants. An unknown id returns PLAINS, so an unmatched saved
         * value still loads as plains.
         */
        public static Design byId(String id) {
            for (Design d : values()) if (d.id.equals(id)) return d;
            return PLAINS;
        }
    }

    /**
     * Stores the design as its id string; design() decodes it on every read.
     */
    private static final EntityDataAccessor<String> DATA_DESIGN =
            SynchedEntityData.defineId(HabitatEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<String> DATA_OWNER_NAME =
            SynchedEntityData.defineId(HabitatEntity.class, EntityDataSerializers.STRING);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Neither field is synced; only the server and the save data hold them. They stay 0 and null
     * until bind or loading sets them.
     */
    private int habitatId;
    private UUID owner;

    public HabitatEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        // The default "plains" matches PLAINS.id, so design() returns a valid value before any
        // setDesign.
        b.define(DATA_DESIGN, "plains");
        b.define(DATA_OWNER_NAME, "");
    }

    public Design design() { return Design.byId(entityData.get(DATA_DESIGN)); }
    public void setDesign(Design d) { entityData.set(DATA_DESIGN, d.id); }
    public String ownerName() { return entityData.get(DATA_OWNER_NAME); }
    public int habitatId() { return habitatId; }
    public UUID owner() { return owner; }

    /** Rattache l'entite a son habitat logique du registre. */
    public void bind(int habitatId, UUID owner, String ownerName) {
        this.habitatId = habitatId;
        this.owner = owner;
        // Only the name goes into synced data for clients; the id and UUID are set on this
        // instance alone.
        entityData.set(DATA_OWNER_NAME, ownerName);
    }

    @Override
    public void tick() {
        super.tick();
        // Pulse serveur une fois par seconde.
        if (!level().isClientSide && tickCount % 20 == 0) SurvieHabitats.tick(this);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Ignoring the off-hand call stops SurvieHabitats.open from running twice per click.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (player instanceof ServerPlayer sp) SurvieHabitats.open(sp, this);
        // sidedSuccess gives SUCCESS on the client, so the arm swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /**
     * Pickable so the crosshair can land on it for interact, while hurt and isAttackable rule out
     * damage.
     */
    @Override public boolean isPickable() { return true; }
    @Override public boolean hurt(DamageSource source, float amount) { return false; } // ne se detruit pas
    @Override public boolean isAttackable() { return false; }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setDesign(Design.byId(tag.getString("Design")));
        habitatId = tag.getInt("HabitatId");
        // A missing Owner leaves owner null, which matches the save side that omits it when unset.
        owner = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        entityData.set(DATA_OWNER_NAME, tag.getString("OwnerName"));
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putString("Design", design().id);
        tag.putInt("HabitatId", habitatId);
        // Owner is written only when set, so an unbound habitat saves without it.
        if (owner != null) tag.putUUID("Owner", owner);
        tag.putString("OwnerName", ownerName());
    }

    /* ===== GeckoLib ===== */

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Only DESERT loops an idle clip; every other design returns STOP and stays static.
        controllers.add(new AnimationController<>(this, "main", 0,
                state -> design() == Design.DESERT
                        ? state.setAndContinue(RawAnimation.begin().thenLoop("animation.habitat_desert.idle"))
                        : PlayState.STOP)); // autres designs : statiques
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }
}
