/*
 * A stationary, damage-immune GeckoLib mob that a player opens with a matching key to receive a
 * randomly drawn Cubee. Its style is held as synced entity data and saved to NBT, and it selects
 * the packs to draw from, the displayed name, the required key item and the animation clips. A
 * main-hand click on the server checks the busy window, the Survie API and the key, draws a
 * weighted Cubee, then hands Later.run a timed chain: particles and open animation, the opening
 * sound, a temporary show Cubee plus the grant through SurvieCubees, its removal with the restart
 * animation, and finally the reset of the opening flag. busyUntil, compared against game time,
 * refuses another opening until that chain ends, and animations reach clients through
 * TriggerAnimPacket.
 */
package com.dornetor.mod.entity;

import com.dornetor.mod.FoxEntities;
import com.dornetor.mod.cubees.CubeeTypes;
import com.dornetor.mod.network.TriggerAnimPacket;
import com.dornetor.mod.server.Later;
import com.dornetor.mod.server.survie.SurvieApi;
import com.dornetor.mod.server.survie.SurvieCubees;
import com.dornetor.mod.story.server.StoryServer;

import java.util.Comparator;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.Animation;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.PlayState;
import software.bernie.geckolib.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * Cubik GeckoLib, par style. Un clic avec la clé du même style l'ouvre : un Cubee est tiré
 * dans les packs du style, montré au-dessus du cubik puis donné au joueur. Une seule
 * ouverture à la fois (busyUntil).
 */
public class CubikEntity extends Mob implements GeoEntity {

    /**
     * Each constant pairs a lowercase word used in key names and in byWord, a display title and
     * color, and the packs its draws come from.
     */
    public enum Style {
        WOODEN("bois", "Cubik en bois", ChatFormatting.GOLD,
                CubeeTypes.Pack.STARTER, CubeeTypes.Pack.BIOMES1),
        IRON("fer", "Cubik en fer", ChatFormatting.GRAY,
                CubeeTypes.Pack.BIOMES2),
        GOLDEN("or", "Cubik en or", ChatFormatting.YELLOW,
                CubeeTypes.Pack.CURRETS, CubeeTypes.Pack.DONJON),
        DIAMOND("diamant", "Cubik en diamant", ChatFormatting.AQUA,
                CubeeTypes.Pack.MYTHIQUE);

        public final String word, title;
        public final ChatFormatting color;
        private final CubeeTypes.Pack[] packs;

        Style(String word, String title, ChatFormatting color, CubeeTypes.Pack... packs) {
            this.word = word; this.title = title; this.color = color; this.packs = packs;
        }

        /**
         * GOLDEN gives "cubik_golden", which is then embedded in every animation name for that
         * style.
         */
        public String model() { return "cubik_" + name().toLowerCase(); }

        /** Drops de ce style, rares en premier. */
        public List<CubeeTypes.Type> pool() {
            // Sorted ascending by drop weight, so the smallest weights come first; the list is
            // rebuilt on every call.
            return CubeeTypes.ofPacks(packs).stream()
                    .sorted(Comparator.comparingInt(t -> CubeeTypes.dropWeight(t.id())))
                    .toList();
        }

        /** Chance (%) d'un Cubee dans CE style = son poids de drop vs le total du style. */
        public double chance(CubeeTypes.Type t) {
            // Weights 1, 3 and 6 sum to 10, so the weight-3 type gets 30.0 percent; an empty or
            // all-zero pool gives 0 instead of dividing by zero.
            int sum = pool().stream().mapToInt(x -> CubeeTypes.dropWeight(x.id())).sum();
            return sum == 0 ? 0 : 100.0 * CubeeTypes.dropWeight(t.id()) / sum;
        }

        /** Tirage pondéré par les poids de drop dans le style. */
        public CubeeTypes.Type draw(RandomSource random) {
            List<CubeeTypes.Type> pool = pool();
            int sum = pool.stream().mapToInt(x -> CubeeTypes.dropWeight(x.id())).sum();
            // Math.max keeps nextInt's bound positive when the sum is zero. With sorted weights 1,
            // 3, 6 and r drawn in 0..9, r=0 picks the first type, 1..3 the second, 4..9 the third;
            // for r=2 it goes 2-1=1, then 1-3=-2, so the second is returned.
            int r = random.nextInt(Math.max(1, sum));
            for (CubeeTypes.Type t : pool) { r -= CubeeTypes.dropWeight(t.id()); if (r < 0) return t; }
            // Reached only when no weight brought r below zero, which means all weights are zero;
            // the pool must be non-empty, which mobInteract checks before drawing.
            return pool.get(pool.size() - 1);
        }

        /**
         * Accepts either the French word or the enum name, ignoring case, so the enum names
         * written to NBT resolve here too; returns null when nothing matches.
         */
        public static Style byWord(String w) {
            for (Style s : values()) {
                if (s.word.equalsIgnoreCase(w) || s.name().equalsIgnoreCase(w)) return s;
            }
            return null;
        }
    }

    private static final SoundEvent OPEN_SOUND = SoundEvent.createVariableRangeEvent(
            ResourceLocation.fromNamespaceAndPath("foxdeathmod", "cubik.common"));

    // Timings (ticks) de l'ouverture.
    private static final int T_START = 3, T_SOUND = 13, T_CUBEE = 83, T_RESTART = 143, T_FREE = 158;

    /**
     * The style travels as its enum name so clients can build the matching idle clip name.
     */
    private static final EntityDataAccessor<String> DATA_STYLE =
            SynchedEntityData.defineId(CubikEntity.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<Boolean> DATA_OPENING =
            SynchedEntityData.defineId(CubikEntity.class, EntityDataSerializers.BOOLEAN);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Absolute game-time tick and not saved, so after a reload it is 0 and the cubik can be opened
     * at once.
     */
    private long busyUntil; // tick de fin de l'ouverture en cours (un seul cubik à la fois)

    public CubikEntity(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        setNoAi(true);            // ne bouge jamais, n'attaque pas
        setPersistenceRequired(); // ne despawn jamais
        setSilent(true);          // idle muet
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, 20)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1) // jamais bougé par le joueur
                .add(Attributes.MOVEMENT_SPEED, 0);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        // Every cubik starts as WOODEN until setStyle or a loaded tag changes it.
        builder.define(DATA_STYLE, Style.WOODEN.name());
        builder.define(DATA_OPENING, false);
    }

    public Style getStyle() {
        try {
            // An unknown stored name falls back to WOODEN instead of throwing.
            return Style.valueOf(entityData.get(DATA_STYLE));
        } catch (IllegalArgumentException e) {
            return Style.WOODEN;
        }
    }

    public boolean isOpening() { return entityData.get(DATA_OPENING); }

    /** Change l'apparence selon le style + applique le nom visible. */
    public void setStyle(Style style) {
        entityData.set(DATA_STYLE, style.name());
        setCustomName(Component.literal(style.title).withStyle(style.color));
        setCustomNameVisible(true);
    }

    // ------------------------------------------------------------------ clés matériau

    public static ResourceLocation keyId(Style s) {
        // DIAMOND gives foxdeathmod:cubik_key_diamond.
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod",
                "cubik_key_" + s.name().toLowerCase());
    }

    public static String keyName(Style s) { return "Clé de Cubik en " + s.word; }

    /** Consomme 1 clé du style dans la main ou l'inventaire du joueur. @return vrai si prise. */
    private static boolean takeKey(ServerPlayer sp, Style s) {
        // An unregistered id resolves to air from the defaulted item registry, so opening is
        // refused when the key item is not registered.
        Item key = BuiltInRegistries.ITEM.get(keyId(s));
        if (key == Items.AIR) return false;
        Inventory inv = sp.getInventory();
        // The held stack is tried first; the later slot scan covers the rest of the inventory.
        if (sp.getMainHandItem().is(key)) { sp.getMainHandItem().shrink(1); return true; }
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (st.is(key)) { st.shrink(1); inv.setChanged(); return true; }
        }
        return false;
    }

    /** Rend 1 clé du style au joueur (inventaire, sinon au sol). */
    private static void refundKey(ServerPlayer sp, Style s) {
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(keyId(s)));
        if (!sp.getInventory().add(stack)) sp.drop(stack, false);
    }

    // ------------------------------------------------------------------ interaction → ouverture

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // Off-hand calls are passed through so one click is handled only once.
        if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        // The client only reports success; all opening logic runs on the server.
        if (level().isClientSide) return InteractionResult.SUCCESS;
        if (player instanceof ServerPlayer sp) {
            long now = level().getGameTime();
            // The busy check comes before the key is taken, so clicking a busy cubik never costs a
            // key.
            if (now < busyUntil) {
                sp.displayClientMessage(Component.literal("Ce Cubik est déjà en train de s'ouvrir")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            if (!SurvieApi.enabled()) {
                sp.displayClientMessage(Component.literal("Cubees indisponibles (API Survie non branchée)")
                        .withStyle(ChatFormatting.RED), true);
                return InteractionResult.CONSUME;
            }
            Style style = getStyle();
            List<CubeeTypes.Type> pool = style.pool();
            // An empty pool returns silently before any key is taken, which also guards draw; in
            // creative mode no key is checked or consumed.
            if (pool.isEmpty()) return InteractionResult.CONSUME;
            // CUBIK VERROUILLÉ : une clé du même matériau est consommée pour l'ouvrir.
            // Mode créatif : pas de clé.
            boolean paid = !sp.getAbilities().instabuild;
            if (paid && !takeKey(sp, style)) {
                sp.displayClientMessage(Component.literal(
                                "Il te faut une " + keyName(style) + " pour l'ouvrir")
                        .withStyle(ChatFormatting.RED), true);
                sp.playNotifySound(SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 0.8f, 1f);
                return InteractionResult.CONSUME;
            }
            // The prize is fixed at click time, before any delayed step runs.
            CubeeTypes.Type won = style.draw(random);
            StoryServer.event(sp, "cubik_ouvert");
            StoryServer.event(sp, "cubik_ouvert_" + style.name().toLowerCase());
            // Clicked at game time 1000, the cubik stays busy until 1158, the same tick the last
            // scheduled step clears the opening flag.
            busyUntil = now + T_FREE;
            entityData.set(DATA_OPENING, true);
            ServerLevel lvl = (ServerLevel) level();
            double cx = getX(), cy = getY() + 1.7, cz = getZ();
            sp.displayClientMessage(Component.literal("Ouverture du " + style.title + " !")
                    .withStyle(ChatFormatting.AQUA), true);
            // le joueur est repoussé du cubik
            Vec3 away = sp.position().subtract(position()).multiply(1, 0, 1);
            // The push uses the horizontal vector from cubik to player and is skipped when the
            // player is almost at its centre, where normalizing has no direction; hurtMarked makes
            // the server send the new velocity to that player.
            if (away.lengthSqr() > 1.0E-4) {
                away = away.normalize().scale(0.45);
                sp.setDeltaMovement(away.x, 0.25, away.z);
                sp.hurtMarked = true;
            }
            // Temps 3 : particules, animation d'ouverture et sons; le son du cubik au temps 13.
            Later.run(T_START, () -> {
                // Each visual step checks isRemoved so a cubik killed mid-sequence stops its
                // effects; the sound step at 13 has no such check.
                if (isRemoved()) return;
                lvl.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, cx, cy, cz, 20, 0.9, 0.9, 0.9, 0.7);
                lvl.sendParticles(ParticleTypes.END_ROD,          cx, cy, cz, 20, 0.9, 0.9, 0.9, 0.7);
                triggerAnimSynced("open_" + style.name().toLowerCase());
                lvl.playSound(null, cx, cy, cz, SoundEvents.SHULKER_BOX_OPEN, SoundSource.BLOCKS, 0.3f, 0.6f);
                lvl.playSound(null, cx, cy, cz, SoundEvents.PLAYER_LEVELUP,   SoundSource.BLOCKS, 0.3f, 1.15f);
            });
            Later.run(T_SOUND, () -> lvl.playSound(null, cx, cy, cz, OPEN_SOUND, SoundSource.BLOCKS, 1f, 1f));
            // A one-element array lets the tick-83 step hand its entity to the tick-143 step,
            // since a lambda cannot reassign a captured local.
            CubeeEntity[] shown = new CubeeEntity[1];
            Later.run(T_CUBEE, () -> {
                if (isRemoved()) return;
                lvl.sendParticles(ParticleTypes.FIREWORK, cx, cy, cz, 10, 0.2, 0.2, 0.2, 0.4);
                CubeeEntity c = new CubeeEntity(FoxEntities.CUBEE.get(), lvl);
                c.setModelId(won.id());
                c.setRarity("common");
                c.setInvulnerable(true);            // l'apparition ne peut pas être tuée
                c.addTag("cubik_show");             // repérée par CubeeSpawnManager.clearAll
                // atan2(-dx, dz) turns the offset to the player into a yaw: a player due south
                // (+z) gives 0 degrees, due east (+x) gives -90.
                float yaw = (float) Math.toDegrees(Math.atan2(-(sp.getX() - cx), sp.getZ() - cz));
                // cy is getY()+1.7, so the show Cubee stands 0.66 blocks above the cubik's base.
                c.moveTo(cx, cy - 1.04, cz, yaw, 0f); // tourné vers le joueur
                c.setYHeadRot(yaw);
                c.setYBodyRot(yaw);
                lvl.addFreshEntity(c);
                shown[0] = c;
                // le joueur a pu se déconnecter entre-temps : pas d'obtention
                if (sp.isRemoved()) return;
                // The show Cubee appears even when the player has left; only the grant is skipped.
                // A null result from give returns the key taken and shows the jammed message,
                // otherwise the won name with a fixed [Commun] label, and the rarity is always
                // "common".
                SurvieCubees.give(sp, won.id(), "common", inst -> {
                        if (inst == null && paid) sp.server.execute(() -> refundKey(sp, style));
                        sp.displayClientMessage(inst == null
                                ? Component.literal("Le Cubik s'est enrayé, réessaie")
                                        .withStyle(ChatFormatting.RED)
                                : Component.literal("Tu as obtenu : ").withStyle(ChatFormatting.GREEN)
                                        .append(Component.literal(won.name()).withStyle(ChatFormatting.WHITE))
                                        .append(Component.literal(" [Commun]").withStyle(ChatFormatting.GRAY)),
                                true);
                });
            });
            // Temps 143 : le Cubee montré disparaît dans les particules et le cubik rejoue
            // l'animation restart.
            Later.run(T_RESTART, () -> {
                // shown[0] stays null if the tick-83 step returned early, so there is nothing to
                // discard.
                CubeeEntity c = shown[0];
                if (c != null) {
                    lvl.sendParticles(ParticleTypes.SNOWFLAKE, c.getX(), c.getY() + 1.0, c.getZ(), 5, 0.3, 0.3, 0.3, 0.02);
                    lvl.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, c.getX(), c.getY() + 1.2, c.getZ(), 5, 0.3, 0.3, 0.3, 0.01);
                    c.discard();
                }
                // The show Cubee is removed even if the cubik is gone, but the restart clip plays
                // only on a living cubik.
                if (!isRemoved()) triggerAnimSynced("restart_" + style.name().toLowerCase());
            });
            // Not guarded by isRemoved; a reload also clears the flag at readAdditionalSaveData.
            Later.run(T_FREE, () -> entityData.set(DATA_OPENING, false));
            return InteractionResult.CONSUME;
        }
        return InteractionResult.PASS;
    }

    /** Rejoue un clip action chez les clients qui voient ce cubik. */
    private void triggerAnimSynced(String anim) {
        // The controller name "action" and the clip name must match those registered in
        // registerControllers, or clients have nothing to play.
        PacketDistributor.sendToPlayersTrackingEntity(this,
                new TriggerAnimPacket(getId(), "action", anim));
    }

    // ------------------------------------------------------------------ immunités

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // protégé contre tout sauf les dégâts bypasses_invulnerability (p.ex. /kill)
        if (source.is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
            // Bypassing damage discards the cubik outright on the server instead of letting it
            // die; all other damage is refused.
            if (!level().isClientSide) discard();
            return true;
        }
        return false;
    }

    @Override
    public void knockback(double strength, double x, double z) {} // ne bouge pas

    @Override
    public boolean isPushable() { return false; }

    @Override
    protected void doPush(Entity entity) { /* les entités ne le poussent pas */ }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    // ------------------------------------------------------------------ nbt

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Saved under the enum name, which byWord accepts on load.
        tag.putString("CubikStyle", getStyle().name());
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // The no-AI and persistence flags are set again after the parent's load.
        setNoAi(true);
        setPersistenceRequired();
        entityData.set(DATA_OPENING, false); // pas d'ouverture fantôme au rechargement
        if (tag.contains("CubikStyle")) {
            // An unrecognised saved value keeps the default WOODEN style, with no custom name
            // applied by this method.
            Style s = Style.byWord(tag.getString("CubikStyle"));
            if (s != null) setStyle(s);
        }
    }

    // ------------------------------------------------------------------ géckolib

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The idle clip name is rebuilt from the current style each time the handler runs, so a
        // style change switches the loop.
        controllers.add(new AnimationController<>(this, "idle", 4, state -> state.setAndContinue(
                RawAnimation.begin().thenLoop("animation." + getStyle().model() + ".idle"))));
        AnimationController<CubikEntity> action = new AnimationController<>(this, "action", 2, state ->
                state.getController().isPlayingTriggeredAnimation() ? PlayState.CONTINUE : PlayState.STOP);
        // Both clips are registered for every style so any name sent by triggerAnimSynced
        // resolves.
        for (Style s : Style.values()) {
            action.triggerableAnim("open_" + s.name().toLowerCase(),
                    RawAnimation.begin().then("animation." + s.model() + ".open_common",
                            Animation.LoopType.PLAY_ONCE));
            action.triggerableAnim("restart_" + s.name().toLowerCase(),
                    RawAnimation.begin().then("animation." + s.model() + ".restart",
                            Animation.LoopType.PLAY_ONCE));
        }
        // receiveTriggeredAnimations lets the action controller accept the triggers that
        // TriggerAnimPacket delivers.
        controllers.add(action.receiveTriggeredAnimations());
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        // Returns the single cache created with the entity.
        return cache;
    }
}
