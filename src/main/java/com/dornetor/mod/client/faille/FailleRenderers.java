/*
 * GeckoLib renderers for the Faille blocks: a lock door, a pendulum and a spike trap. Each
 * renderer builds its own GeoModel that picks resources under the foxdeathmod namespace and sets
 * bones by hand every frame from the block entity's state. The pendulum and the spikes both read
 * the shared static clock now(), so every trap of either kind is driven by one smoothed timeline
 * in ticks. The lock door and the pendulum turn the pose by the angle from FailleRotation; the
 * spikes are never turned.
 */
package com.dornetor.mod.client.faille;

import com.dornetor.mod.faille.FailleBlock;
import com.dornetor.mod.faille.FailleRotation;
import com.dornetor.mod.faille.LockDoorBlock;
import com.dornetor.mod.faille.LockDoorBlockEntity;
import com.dornetor.mod.faille.PendulumTrapBlock;
import com.dornetor.mod.faille.SpikeTrapBlock;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoBlockRenderer;

/**
 * Rendus GeckoLib des blocs de Faille : porte à serrures, pendule et piques.
 */
public final class FailleRenderers {
    private FailleRenderers() {}

    private static ResourceLocation rl(String path) {
        return ResourceLocation.fromNamespaceAndPath("foxdeathmod", path);
    }

    // un seul schéma de chemins : geo/block/<name>.geo.json + textures/block/<name>.png
    // + animations/block/<name>.animation.json
    private static <T extends GeoAnimatable> GeoModel<T> model(String name) {
        return new GeoModel<>() {
            @Override
            public ResourceLocation getModelResource(T animatable) {
                return rl("geo/block/" + name + ".geo.json");
            }

            @Override
            public ResourceLocation getTextureResource(T animatable) {
                // la faille prend la texture de son thème ; un id invalide retombe sur "ruines"
                if (animatable instanceof FailleBlock.Entity fe) {
                    // The theme is used in the path only when it matches [a-z0-9_]+; any other
                    // value, including an empty theme, falls back to faille_ruines.png.
                    return rl("textures/block/faille_" + (fe.theme().matches("[a-z0-9_]+") ? fe.theme() : "ruines") + ".png");
                }
                return rl("textures/block/" + name + ".png");
            }

            @Override
            public ResourceLocation getAnimationResource(T animatable) {
                return rl("animations/block/" + name + ".animation.json");
            }
        };
    }

    // Horloge client calée sur le temps de jeu (gameTime + partialTick) : le décalage avec l'horloge
    // réelle est lissé progressivement, et recalé d'un coup seulement s'il dérive de plus de 10 ticks.
    private static double offset = Double.NaN;
    /**
     * nanoTime of the last smoothing step, so the offset is nudged at most once every 5 ms.
     */
    private static long lastFix;
    /**
     * Returns a continuous time in ticks. nanoTime is divided by 50 ms to give real ticks, and the
     * running offset to gameTime + partialTick is added. Example: if the measured offset differs
     * from the stored one by 2 ticks, each step moves it by 0.06. A gap above 10 ticks, such as
     * after a pause or a jump in game time, makes it snap at once. With no level it returns 0.
     */
    private static double now(float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0;
        long ns = System.nanoTime();
        double real = ns / 50_000_000.0;
        double target = mc.level.getGameTime() + partialTick;
        double off = target - real;
        if (Double.isNaN(offset) || Math.abs(off - offset) > 10) offset = off;
        else if (ns - lastFix > 5_000_000L) { offset += (off - offset) * 0.03; lastFix = ns; }
        return real + offset;
    }

    /**
     * Porte à serrures : le modèle dépend de SIZE (1 = petit, 2 = grand), la texture du style.
     */
    public static class LockDoor extends GeoBlockRenderer<LockDoorBlockEntity> {
        public LockDoor() {
            super(new GeoModel<>() {
                @Override public ResourceLocation getModelResource(LockDoorBlockEntity be) {
                    // SIZE 1 selects _small and 2 selects _large; any other value uses the plain
                    // lock_door model.
                    int size = be.getBlockState().getValue(LockDoorBlock.SIZE);
                    return rl("geo/block/lock_door" + (size == 1 ? "_small" : size == 2 ? "_large" : "") + ".geo.json");
                }
                @Override public ResourceLocation getTextureResource(LockDoorBlockEntity be) {
                return rl("textures/block/lock_door_" + be.style() + ".png"); }
                @Override public ResourceLocation getAnimationResource(LockDoorBlockEntity be) {
                    return rl("animations/block/lock_door.animation.json"); }

                // serrures et clés visibles selon les clés requises et insérées ; clés masquées une fois ouverte
                @Override public void setCustomAnimations(LockDoorBlockEntity be, long instanceId,
                        AnimationState<LockDoorBlockEntity> state) {
                    // A boss door needs 0 keys, so all locks and keys are hidden for it.
                    boolean boss = be.getBlockState().getValue(LockDoorBlock.BOSS);
                    int need = boss ? 0 : be.keysNeeded();
                    int in = be.keysIn();
                    // Handles bone slots 0..2 only; bones missing from the model are skipped.
                    // Example: need=2 and in=1 leaves lock0 and lock1 shown, lock2 hidden, key0
                    // shown, and key1 and key2 hidden.
                    for (int i = 0; i < 3; i++) {
                        GeoBone lock = getAnimationProcessor().getBone("lock" + i);
                        GeoBone key = getAnimationProcessor().getBone("key" + i);
                        if (lock != null) lock.setHidden(i >= need);
                        // Once the door is both unlocked and open, every key is hidden, whatever
                        // keysIn says.
                        boolean hide = i >= need || i >= in || (be.unlocked() && be.isOpen());
                        // variante "b" de la clé, si le modèle la porte, quand keyBack(i)
                        GeoBone keyB = getAnimationProcessor().getBone("key" + i + "b");
                        // When keyBack(i) holds and the model has the b bone, the plain key is
                        // hidden and the b variant is shown in its place.
                        if (key != null) key.setHidden(hide || (be.keyBack(i) && keyB != null));
                        if (keyB != null) keyB.setHidden(hide || !be.keyBack(i));
                    }
                    // porte de boss non solide : barreaux visibles, battants masqués
                    boolean caged = boss && !be.solid();
                    GeoBone bars = getAnimationProcessor().getBone("bars");
                    if (bars != null) bars.setHidden(!caged);
                    GeoBone dl = getAnimationProcessor().getBone("door_left");
                    GeoBone dr = getAnimationProcessor().getBone("door_right");
                    if (dl != null) dl.setHidden(caged);
                    if (dr != null) dr.setHidden(caged);
                }
            });
        }
        @Override protected void rotateBlock(Direction facing, PoseStack pose) {
            pose.mulPose(Axis.YP.rotationDegrees(FailleRotation.of(facing)));
        }
        // la géométrie déborde largement de la case : boîte élargie pour éviter le culling
        @Override public AABB getRenderBoundingBox(LockDoorBlockEntity be) {
            // The box reaches 3.5 blocks on each side horizontally and 6 blocks upward from the
            // block's base.
            return new AABB(be.getBlockPos()).inflate(3.5, 0, 3.5).expandTowards(0, 6, 0);
        }
    }

    /**
     * Pendule : angle calculé depuis l'horloge de jeu et la position du bloc.
     */
    public static class Pendulum extends GeoBlockRenderer<PendulumTrapBlock.Entity> {
        public Pendulum() {
            super(new GeoModel<>() {
                @Override public ResourceLocation getModelResource(PendulumTrapBlock.Entity be) {
                    return rl("geo/block/pendulum_trap.geo.json"); }
                @Override public ResourceLocation getTextureResource(PendulumTrapBlock.Entity be) {
                    return rl("textures/block/pendulum_trap.png"); }
                @Override public ResourceLocation getAnimationResource(PendulumTrapBlock.Entity be) {
                    return rl("animations/block/pendulum_trap.animation.json"); }

                @Override public void setCustomAnimations(PendulumTrapBlock.Entity be, long instanceId,
                        AnimationState<PendulumTrapBlock.Entity> state) {
                    GeoBone arm = getAnimationProcessor().getBone("arm");
                    if (arm == null) return;
                    // The angle depends only on the position and the shared clock, so pendulums
                    // keep in step with each other and with the same computation elsewhere.
                    arm.setRotX((float) PendulumTrapBlock.angle(be.getBlockPos(), now(state.getPartialTick())));
                }
            });
        }
        @Override protected void rotateBlock(Direction facing, PoseStack pose) {
            pose.mulPose(Axis.YP.rotationDegrees(FailleRotation.of(facing)));
        }
        // boîte couvrant l'arc de balancement du bras
        @Override public AABB getRenderBoundingBox(PendulumTrapBlock.Entity be) {
            // The box spans 3.2 blocks on each side, 3.5 blocks below the block and 1 block above
            // it.
            return new AABB(be.getBlockPos()).inflate(3.2, 0, 3.2).expandTowards(0, -3.5, 0).expandTowards(0, 1, 0);
        }
    }

    /** Piques : un seul os, posY suit la hauteur (0..1) donnée par SpikeTrapBlock.height. */
    public static class Spikes extends GeoBlockRenderer<SpikeTrapBlock.Entity> {
        public Spikes() {
            super(new GeoModel<>() {
                @Override public ResourceLocation getModelResource(SpikeTrapBlock.Entity be) {
                    return rl("geo/block/spike_trap.geo.json"); }
                @Override public ResourceLocation getTextureResource(SpikeTrapBlock.Entity be) {
                    return rl("textures/block/spike_trap.png"); }
                @Override public ResourceLocation getAnimationResource(SpikeTrapBlock.Entity be) {
                    return rl("animations/block/spike_trap.animation.json"); }

                @Override public void setCustomAnimations(SpikeTrapBlock.Entity be, long instanceId,
                        AnimationState<SpikeTrapBlock.Entity> state) {
                    GeoBone spikes = getAnimationProcessor().getBone("spikes");
                    if (spikes == null) return;
                    double h = SpikeTrapBlock.height(be.getBlockPos(), now(state.getPartialTick()),
                            be.getBlockState().getValue(SpikeTrapBlock.PATTERN));
                    // Maps h to a bone offset: h=0 gives -13 (fully sunk), h=0.5 gives -6.5 and
                    // h=1 gives 0 (fully out).
                    spikes.setPosY((float) (-13 + 13 * h));
                }
            });
        }
        // les piques ne sont pas orientées
        @Override protected void rotateBlock(Direction facing, PoseStack pose) {}
        // les piques sortent au-dessus de la case
        @Override public AABB getRenderBoundingBox(SpikeTrapBlock.Entity be) {
            return new AABB(be.getBlockPos()).expandTowards(0, 1.2, 0);
        }
    }
}
