/*
 * Replaces supported mobs, on the client and only visually, with tumbling textured cuboids once
 * their death animation starts, then simulates and draws those cuboids. A static table maps entity
 * classes to a texture, its pixel size and a list of box-UV cuboids. onClientTick finds newly
 * dying entities, spawns one Gib per cuboid into the shared active list, advances each Gib's
 * physics against block collision shapes, and drops expired Gibs. render, called with a level
 * render stage event, reads the same active list and draws each Gib as six textured quads, grouped
 * by texture. The two public handlers share only the static processed set and active list; nothing
 * else holds state.
 */
package com.dornetor.mod.client.combat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Blaze;
import net.minecraft.world.entity.monster.Bogged;
import net.minecraft.world.entity.monster.CaveSpider;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Drowned;
import net.minecraft.world.entity.monster.ElderGuardian;
import net.minecraft.world.entity.monster.EnderMan;
import net.minecraft.world.entity.monster.Endermite;
import net.minecraft.world.entity.monster.Evoker;
import net.minecraft.world.entity.monster.Ghast;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Illusioner;
import net.minecraft.world.entity.monster.MagmaCube;
import net.minecraft.world.entity.monster.Phantom;
import net.minecraft.world.entity.monster.Pillager;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Spider;
import net.minecraft.world.entity.monster.Stray;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.monster.Vindicator;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.WitherSkeleton;
import net.minecraft.world.entity.monster.Zoglin;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.monster.ZombieVillager;
import net.minecraft.world.entity.monster.ZombifiedPiglin;
import net.minecraft.world.entity.monster.breeze.Breeze;
import net.minecraft.world.entity.monster.hoglin.Hoglin;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.piglin.PiglinBrute;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Débris 3D pixelisés côté client : au moment où une créature prise en charge
 * commence son animation de mort (deathTime == 1), elle est remplacée par
 * plusieurs {@link Gib} — des pavés texturés avec la texture vanilla de
 * l'entité (dépliage box-UV) — qui tombent, rebondissent et disparaissent.
 * Tout est purement visuel.
 */
public final class MobGibsOverlay {

    /**
     * 1 cube de la géométrie box-UV vanilla.
     *   w/h/d  : dimensions en pixels Minecraft
     *   u/v    : origine de dépliage box-UV
     *   mirror : échange les faces EAST/WEST
     *   spawnY : hauteur d'apparition au-dessus des pieds de l'entité
     */
    private record PartSpec(float w, float h, float d, float u, float v, boolean mirror, float spawnY) {}

    /** Texture, taille de texture et liste de cubes d'une espèce. */
    private record MobGibsSpec(ResourceLocation texture, float texWidth, float texHeight, List<PartSpec> parts) {}

    /**
     * Private constructor: the class holds only static state and static methods, so it is never
     * instantiated.
     */
    private MobGibsOverlay() {}

    /**
     * Spawn heights rise from legs (0.4) to head (1.55) so the pieces start roughly where they sat
     * on the body. Skeleton-type specs use this list with a 32 px tall texture, and every UV
     * region here fits it: the legs start at v=16 and use d+h = 4+12 rows, ending at v=32.
     */
    private static final List<PartSpec> HUMANOID_PARTS = List.of(
            // ----- tête -----
            new PartSpec(8f, 8f, 8f, 0, 0, false, 1.55f),
            // ----- corps -----
            new PartSpec(8f, 12f, 4f, 16, 16, false, 1.0f),
            // ----- bras -----
            new PartSpec(4f, 12f, 4f, 40, 16, false, 1.15f),
            new PartSpec(4f, 12f, 4f, 40, 16, true, 1.15f),
            // ----- jambes -----
            new PartSpec(4f, 12f, 4f, 0, 16, false, 0.4f),
            new PartSpec(4f, 12f, 4f, 0, 16, true, 0.4f));

    /**
     * The four legs are identical specs, yet each becomes its own Gib with its own random velocity
     * and spin, so they still scatter apart.
     */
    private static final List<PartSpec> CREEPER_PARTS = List.of(
            // ----- tête -----
            new PartSpec(8f, 8f, 8f, 0, 0, false, 1.5f),
            // ----- corps -----
            new PartSpec(8f, 12f, 4f, 16, 16, false, 1.0f),
            // ----- pattes -----
            new PartSpec(4f, 6f, 4f, 0, 16, false, 0.3f),
            new PartSpec(4f, 6f, 4f, 0, 16, false, 0.3f),
            new PartSpec(4f, 6f, 4f, 0, 16, false, 0.3f),
            new PartSpec(4f, 6f, 4f, 0, 16, false, 0.3f));

    /** Araignée 64x32 : tête, cou, corps et 8 pattes de même UV. */
    private static final List<PartSpec> SPIDER_PARTS = List.of(
            // ----- tête -----
            new PartSpec(8f, 8f, 8f, 32, 4, false, 0.55f),
            // ----- cou -----
            new PartSpec(6f, 6f, 6f, 0, 0, false, 0.5f),
            // ----- corps -----
            new PartSpec(10f, 8f, 12f, 0, 12, false, 0.45f),
            // ----- 8 pattes (même UV, une sur deux en miroir) -----
            new PartSpec(16f, 2f, 2f, 18, 0, false, 0.35f),
            new PartSpec(16f, 2f, 2f, 18, 0, true, 0.35f),
            new PartSpec(16f, 2f, 2f, 18, 0, false, 0.35f),
            new PartSpec(16f, 2f, 2f, 18, 0, true, 0.35f),
            new PartSpec(16f, 2f, 2f, 18, 0, false, 0.35f),
            new PartSpec(16f, 2f, 2f, 18, 0, true, 0.35f),
            new PartSpec(16f, 2f, 2f, 18, 0, false, 0.35f),
            new PartSpec(16f, 2f, 2f, 18, 0, true, 0.35f));

    /** Illageois 64x64 : tête 8x10x8, corps 8x12x6, bras et jambes 4x12x4. */
    private static final List<PartSpec> ILLAGER_PARTS = List.of(
            // ----- tête -----
            new PartSpec(8f, 10f, 8f, 0, 0, false, 1.6f),
            // ----- corps -----
            new PartSpec(8f, 12f, 6f, 16, 20, false, 1.0f),
            // ----- bras -----
            new PartSpec(4f, 12f, 4f, 40, 46, false, 1.15f),
            new PartSpec(4f, 12f, 4f, 40, 46, true, 1.15f),
            // ----- jambes -----
            new PartSpec(4f, 12f, 4f, 0, 22, false, 0.4f),
            new PartSpec(4f, 12f, 4f, 0, 22, true, 0.4f));

    /**
     * A single 8x8x8 cube, so a slime breaks into one block; its rest value is 8*0.0625/2 = 0.25,
     * which is below the 0.4 spawn height, so the clamp in addGib does not move it.
     */
    private static final List<PartSpec> SLIME_PARTS = List.of(
            new PartSpec(8f, 8f, 8f, 0, 0, false, 0.4f));

    /** Magma cube : une couche 8x1x8 par cube. */
    private static final List<PartSpec> MAGMA_CUBE_PARTS = List.of(
            new PartSpec(8f, 1f, 8f, 0, 0, false, 0.45f),
            new PartSpec(8f, 1f, 8f, 0, 1, false, 0.40f),
            new PartSpec(8f, 1f, 8f, 24, 10, false, 0.35f),
            new PartSpec(8f, 1f, 8f, 24, 19, false, 0.30f),
            new PartSpec(8f, 1f, 8f, 0, 4, false, 0.25f),
            new PartSpec(8f, 1f, 8f, 0, 5, false, 0.20f),
            new PartSpec(8f, 1f, 8f, 0, 6, false, 0.15f),
            new PartSpec(8f, 1f, 8f, 0, 7, false, 0.10f));

    /** Witch 64x128 : tête, corps et jambes. */
    private static final List<PartSpec> WITCH_PARTS = List.of(
            // ----- tête -----
            new PartSpec(8f, 10f, 8f, 0, 0, false, 1.6f),
            // ----- corps -----
            new PartSpec(8f, 12f, 6f, 16, 20, false, 1.0f),
            // ----- jambes -----
            new PartSpec(4f, 12f, 4f, 0, 22, false, 0.4f),
            new PartSpec(4f, 12f, 4f, 0, 22, true, 0.4f));

    /** Villageois zombifié 64x64. */
    private static final List<PartSpec> ZOMBIE_VILLAGER_PARTS = List.of(
            // ----- tête -----
            new PartSpec(8f, 10f, 8f, 0, 0, false, 1.6f),
            // ----- corps -----
            new PartSpec(8f, 12f, 6f, 16, 20, false, 1.0f),
            // ----- bras -----
            new PartSpec(4f, 12f, 4f, 44, 22, false, 1.15f),
            new PartSpec(4f, 12f, 4f, 44, 22, true, 1.15f),
            // ----- jambes -----
            new PartSpec(4f, 12f, 4f, 0, 22, false, 0.4f),
            new PartSpec(4f, 12f, 4f, 0, 22, true, 0.4f));

    /** Enderman 64x32 : tête, torse et 4 membres longs. */
    private static final List<PartSpec> ENDERMAN_PARTS = List.of(
            // ----- tête -----
            new PartSpec(8f, 8f, 8f, 0, 0, false, 2.5f),
            // ----- torse -----
            new PartSpec(8f, 12f, 4f, 32, 16, false, 1.6f),
            // ----- membres -----
            new PartSpec(2f, 30f, 2f, 56, 0, false, 1.9f),
            new PartSpec(2f, 30f, 2f, 56, 0, true, 1.9f),
            new PartSpec(2f, 30f, 2f, 56, 0, false, 0.8f),
            new PartSpec(2f, 30f, 2f, 56, 0, true, 0.8f));

    /** Silverfish 64x32 : segments du corps. */
    private static final List<PartSpec> SILVERFISH_PARTS = List.of(
            new PartSpec(3f, 2f, 2f, 0, 0, false, 0.20f),
            new PartSpec(4f, 3f, 2f, 0, 4, false, 0.20f),
            new PartSpec(6f, 4f, 3f, 0, 9, false, 0.15f),
            new PartSpec(3f, 3f, 3f, 0, 16, false, 0.15f),
            new PartSpec(2f, 2f, 3f, 0, 22, false, 0.15f),
            new PartSpec(2f, 1f, 2f, 11, 0, false, 0.10f),
            new PartSpec(1f, 1f, 2f, 13, 4, false, 0.10f));

    /**
     * Four small segments, all spawned at most 0.15 above the feet; addGib lifts any whose
     * half-thickness would put it below the ground.
     */
    private static final List<PartSpec> ENDERMITE_PARTS = List.of(
            new PartSpec(4f, 3f, 2f, 0, 0, false, 0.15f),
            new PartSpec(6f, 4f, 5f, 0, 5, false, 0.15f),
            new PartSpec(3f, 3f, 1f, 0, 14, false, 0.10f),
            new PartSpec(1f, 2f, 1f, 0, 18, false, 0.10f));

    /** Piglin 64x64 : humanoïde avec une tête de 10 pixels de large. */
    private static final List<PartSpec> PIGLIN_PARTS = List.of(
            new PartSpec(10f, 8f, 8f, 0, 0, false, 1.6f),
            new PartSpec(8f, 12f, 4f, 16, 16, false, 1.0f),
            new PartSpec(4f, 12f, 4f, 40, 16, false, 1.15f),
            new PartSpec(4f, 12f, 4f, 40, 16, true, 1.15f),
            new PartSpec(4f, 12f, 4f, 0, 16, false, 0.4f),
            new PartSpec(4f, 12f, 4f, 0, 16, true, 0.4f));

    /** Hoglin/Zoglin 128x64. */
    private static final List<PartSpec> HOGLIN_PARTS = List.of(
            // ----- corps -----
            new PartSpec(16f, 14f, 26f, 1, 1, false, 1.0f),
            // ----- tête -----
            new PartSpec(14f, 6f, 19f, 61, 1, false, 1.3f),
            // ----- jambes -----
            new PartSpec(6f, 14f, 6f, 66, 42, false, 0.5f),
            new PartSpec(6f, 14f, 6f, 41, 42, false, 0.5f),
            new PartSpec(5f, 11f, 5f, 21, 45, false, 0.4f),
            new PartSpec(5f, 11f, 5f, 0, 45, false, 0.4f));

    /** Shulker 64x64 : coquille supérieure, base et tête. */
    private static final List<PartSpec> SHULKER_PARTS = List.of(
            new PartSpec(16f, 12f, 16f, 0, 0, false, 1.0f),
            new PartSpec(16f, 8f, 16f, 0, 28, false, 0.5f),
            new PartSpec(6f, 6f, 6f, 0, 52, false, 0.7f));

    /** Ravager 128x128 : tête, corps, ventre et 4 jambes. */
    private static final List<PartSpec> RAVAGER_PARTS = List.of(
            // ----- tête -----
            new PartSpec(10f, 10f, 18f, 68, 73, false, 1.7f),
            // ----- corps -----
            new PartSpec(16f, 20f, 16f, 0, 0, false, 1.9f),
            // ----- ventre -----
            new PartSpec(14f, 16f, 20f, 0, 55, false, 1.1f),
            // ----- jambes -----
            new PartSpec(8f, 37f, 8f, 96, 0, false, 0.6f),
            new PartSpec(8f, 37f, 8f, 96, 0, true, 0.6f),
            new PartSpec(8f, 37f, 8f, 64, 0, false, 0.6f),
            new PartSpec(8f, 37f, 8f, 64, 0, true, 0.6f));

    /** Ghast 64x32 : corps 16³ et 9 tentacules 2x11x2. */
    private static final List<PartSpec> GHAST_PARTS = List.of(
            new PartSpec(16f, 16f, 16f, 0, 0, false, 2.0f),
            new PartSpec(2f, 11f, 2f, 0, 0, false, 0.3f),
            new PartSpec(2f, 11f, 2f, 0, 0, false, 0.3f),
            new PartSpec(2f, 11f, 2f, 0, 0, false, 0.3f),
            new PartSpec(2f, 11f, 2f, 0, 0, false, 0.3f),
            new PartSpec(2f, 11f, 2f, 0, 0, false, 0.3f),
            new PartSpec(2f, 11f, 2f, 0, 0, false, 0.3f),
            new PartSpec(2f, 11f, 2f, 0, 0, false, 0.3f),
            new PartSpec(2f, 11f, 2f, 0, 0, false, 0.3f),
            new PartSpec(2f, 11f, 2f, 0, 0, false, 0.3f));

    /** Blaze 64x32 : tête 8³ et 12 baguettes 2x8x2 sur 3 hauteurs. */
    private static final List<PartSpec> BLAZE_PARTS = List.of(
            new PartSpec(8f, 8f, 8f, 0, 0, false, 1.0f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 0.4f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 0.4f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 0.4f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 0.4f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 0.8f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 0.8f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 0.8f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 0.8f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 1.3f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 1.3f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 1.3f),
            new PartSpec(2f, 8f, 2f, 0, 16, false, 1.3f));

    /** Phantom 64x64. */
    private static final List<PartSpec> PHANTOM_PARTS = List.of(
            new PartSpec(7f, 3f, 5f, 0, 0, false, 0.8f),
            new PartSpec(5f, 3f, 9f, 0, 8, false, 0.8f),
            new PartSpec(6f, 2f, 9f, 23, 12, false, 0.8f),
            new PartSpec(6f, 2f, 9f, 23, 12, true, 0.8f),
            new PartSpec(3f, 2f, 6f, 3, 20, false, 0.7f));

    /** Vex 32x32. */
    private static final List<PartSpec> VEX_PARTS = List.of(
            new PartSpec(5f, 5f, 5f, 0, 0, false, 1.0f),
            new PartSpec(3f, 4f, 2f, 0, 10, false, 0.8f),
            new PartSpec(2f, 4f, 2f, 23, 0, false, 0.8f),
            new PartSpec(2f, 4f, 2f, 23, 6, true, 0.8f));

    /** Gardien / gardien aîné 64x64. */
    private static final List<PartSpec> GUARDIAN_PARTS = List.of(
            new PartSpec(12f, 12f, 16f, 0, 0, false, 0.5f),
            new PartSpec(4f, 4f, 8f, 40, 0, false, 0.4f),
            new PartSpec(3f, 3f, 7f, 0, 54, false, 0.4f),
            new PartSpec(2f, 2f, 6f, 41, 32, false, 0.4f),
            new PartSpec(2f, 9f, 2f, 0, 0, false, 0.7f),
            new PartSpec(2f, 9f, 2f, 0, 0, false, 0.7f),
            new PartSpec(2f, 9f, 2f, 0, 0, false, 0.7f),
            new PartSpec(2f, 9f, 2f, 0, 0, false, 0.7f));

    /** Wither 64x64 : épaules, colonne, côtes et trois têtes. */
    private static final List<PartSpec> WITHER_PARTS = List.of(
            new PartSpec(20f, 3f, 3f, 0, 16, false, 1.5f),
            new PartSpec(3f, 10f, 3f, 0, 22, false, 1.3f),
            new PartSpec(3f, 6f, 3f, 12, 22, false, 1.0f),
            new PartSpec(8f, 8f, 8f, 0, 0, false, 2.0f),
            new PartSpec(6f, 6f, 6f, 32, 0, false, 1.8f),
            new PartSpec(6f, 6f, 6f, 32, 0, false, 1.8f));

    /** Warden 128x128. */
    private static final List<PartSpec> WARDEN_PARTS = List.of(
            new PartSpec(18f, 21f, 11f, 0, 0, false, 1.3f),
            new PartSpec(16f, 16f, 10f, 0, 32, false, 2.2f),
            new PartSpec(8f, 28f, 8f, 44, 50, false, 1.5f),
            new PartSpec(8f, 28f, 8f, 0, 58, false, 1.5f),
            new PartSpec(6f, 13f, 6f, 76, 48, false, 0.6f),
            new PartSpec(6f, 13f, 6f, 76, 76, false, 0.6f));

    /** Breeze 32x32 : tête et 3 baguettes. */
    private static final List<PartSpec> BREEZE_PARTS = List.of(
            new PartSpec(8f, 8f, 8f, 0, 0, false, 1.2f),
            new PartSpec(2f, 8f, 2f, 0, 17, false, 0.8f),
            new PartSpec(2f, 8f, 2f, 0, 17, false, 0.8f),
            new PartSpec(2f, 8f, 2f, 0, 17, false, 0.8f));

    /**
     * Filled once by the static block below and only read afterwards. Keys are exact runtime
     * classes; specFor falls back to an isInstance scan for classes missing from the map.
     */
    private static final Map<Class<? extends LivingEntity>, MobGibsSpec> SPEC_BY_CLASS = new HashMap<>();

    static {
        // texWidth and texHeight are the texture size in pixels; quad divides every UV by them, so
        // a wrong size shifts every face onto the wrong texels.
        SPEC_BY_CLASS.put(Zombie.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png"),
                64, 64, HUMANOID_PARTS));
        SPEC_BY_CLASS.put(Husk.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/zombie/husk.png"),
                64, 64, HUMANOID_PARTS));
        SPEC_BY_CLASS.put(Drowned.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/zombie/drowned.png"),
                64, 64, HUMANOID_PARTS));
        // Same parts as the zombie but with a 32 px tall texture: a leg UV of v=16 normalises to
        // 16/32 = 0.5 here instead of 16/64 = 0.25.
        SPEC_BY_CLASS.put(Skeleton.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/skeleton/skeleton.png"),
                64, 32, HUMANOID_PARTS));
        SPEC_BY_CLASS.put(Stray.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/skeleton/stray.png"),
                64, 32, HUMANOID_PARTS));
        SPEC_BY_CLASS.put(WitherSkeleton.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/skeleton/wither_skeleton.png"),
                64, 32, HUMANOID_PARTS));
        SPEC_BY_CLASS.put(Creeper.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/creeper/creeper.png"),
                64, 32, CREEPER_PARTS));
        // Spider and cave spider share SPIDER_PARTS, so both break into pieces of identical size;
        // only the texture differs, since no entity scale is applied anywhere.
        SPEC_BY_CLASS.put(Spider.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/spider/spider.png"),
                64, 32, SPIDER_PARTS));
        SPEC_BY_CLASS.put(CaveSpider.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/spider/cave_spider.png"),
                64, 32, SPIDER_PARTS));
        SPEC_BY_CLASS.put(Vindicator.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/illager/vindicator.png"),
                64, 64, ILLAGER_PARTS));
        SPEC_BY_CLASS.put(Evoker.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/illager/evoker.png"),
                64, 64, ILLAGER_PARTS));
        SPEC_BY_CLASS.put(Pillager.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/illager/pillager.png"),
                64, 64, ILLAGER_PARTS));
        SPEC_BY_CLASS.put(Illusioner.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/illager/illusioner.png"),
                64, 64, ILLAGER_PARTS));

        // ----- Slimes (64x32) -----
        SPEC_BY_CLASS.put(Slime.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/slime/slime.png"),
                64, 32, SLIME_PARTS));
        // Eight 8x1x8 slabs with spawn heights stepping down by 0.05, from 0.45 to 0.10, so they
        // start as a loose stack before flying apart.
        SPEC_BY_CLASS.put(MagmaCube.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/slime/magmacube.png"),
                64, 32, MAGMA_CUBE_PARTS));

        // ----- Witch (64x128) -----
        SPEC_BY_CLASS.put(Witch.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/witch.png"),
                64, 128, WITCH_PARTS));

        // ----- Villageois zombifié (64x64) -----
        SPEC_BY_CLASS.put(ZombieVillager.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/zombie_villager/zombie_villager.png"),
                64, 64, ZOMBIE_VILLAGER_PARTS));

        // ----- Enderman (64x32) -----
        SPEC_BY_CLASS.put(EnderMan.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/enderman/enderman.png"),
                64, 32, ENDERMAN_PARTS));

        // ----- Silverfish / Endermite (64x32) -----
        SPEC_BY_CLASS.put(Silverfish.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/silverfish.png"),
                64, 32, SILVERFISH_PARTS));
        SPEC_BY_CLASS.put(Endermite.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/endermite.png"),
                64, 32, ENDERMITE_PARTS));

        // ----- Piglin + brute + zombifié (64x64) -----
        SPEC_BY_CLASS.put(Piglin.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/piglin/piglin.png"),
                64, 64, PIGLIN_PARTS));
        // The brute and the zombified piglin reuse PIGLIN_PARTS, so only the texture tells them
        // apart.
        SPEC_BY_CLASS.put(PiglinBrute.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/piglin/piglin_brute.png"),
                64, 64, PIGLIN_PARTS));
        SPEC_BY_CLASS.put(ZombifiedPiglin.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/piglin/zombified_piglin.png"),
                64, 64, PIGLIN_PARTS));

        // ----- Hoglin + Zoglin (128x64) -----
        SPEC_BY_CLASS.put(Hoglin.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/hoglin/hoglin.png"),
                128, 64, HOGLIN_PARTS));
        // Zoglin gets the hoglin geometry with its own 128x64 texture.
        SPEC_BY_CLASS.put(Zoglin.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/hoglin/zoglin.png"),
                128, 64, HOGLIN_PARTS));

        // ----- Shulker (64x64) -----
        SPEC_BY_CLASS.put(Shulker.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/shulker/shulker.png"),
                64, 64, SHULKER_PARTS));

        // ----- Ravager (128x128) -----
        SPEC_BY_CLASS.put(Ravager.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/illager/ravager.png"),
                128, 128, RAVAGER_PARTS));

        // ----- Ghast (64x32) -----
        SPEC_BY_CLASS.put(Ghast.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/ghast/ghast.png"),
                64, 32, GHAST_PARTS));

        // ----- Blaze (64x32) -----
        SPEC_BY_CLASS.put(Blaze.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/blaze.png"),
                64, 32, BLAZE_PARTS));

        // ----- Phantom (64x64) -----
        SPEC_BY_CLASS.put(Phantom.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/phantom.png"),
                64, 64, PHANTOM_PARTS));

        // ----- Vex (32x32) -----
        SPEC_BY_CLASS.put(Vex.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/illager/vex.png"),
                32, 32, VEX_PARTS));

        // ----- Bogged (même schéma 64x32 que le squelette/stray) -----
        SPEC_BY_CLASS.put(Bogged.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/skeleton/bogged.png"),
                64, 32, HUMANOID_PARTS));

        // ----- Gardiens / gardien aîné (64x64) -----
        SPEC_BY_CLASS.put(Guardian.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/guardian.png"),
                64, 64, GUARDIAN_PARTS));
        // The elder guardian uses the same cuboids as the guardian, so its pieces are the same
        // size despite the different texture.
        SPEC_BY_CLASS.put(ElderGuardian.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/guardian_elder.png"),
                64, 64, GUARDIAN_PARTS));

        // ----- Wither (64x64) -----
        SPEC_BY_CLASS.put(WitherBoss.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/wither/wither.png"),
                64, 64, WITHER_PARTS));

        // ----- Warden (128x128) -----
        SPEC_BY_CLASS.put(Warden.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/warden/warden.png"),
                128, 128, WARDEN_PARTS));

        // ----- Breeze (32x32) -----
        SPEC_BY_CLASS.put(Breeze.class, new MobGibsSpec(
                ResourceLocation.withDefaultNamespace("textures/entity/breeze/breeze.png"),
                32, 32, BREEZE_PARTS));
    }

    /** Délai entre l'immobilisation au sol et la disparition d'un Gib. */
    private static final long REST_MS = 2500L;
    /** Durée de vie maximale d'un Gib. */
    private static final long MAX_LIFE_MS = 9000L;
    /**
     * Subtracted from vy once per client tick in air; from rest, a Gib needs 40 ticks to reach
     * MAX_FALL (0.03 × 40 = 1.2).
     */
    private static final float GRAVITY = 0.03f;       // bloc/tick^2

    /**
     * Clamp on downward speed in blocks per tick, which also bounds the sub-step count in step to
     * ceil(1.2 / 0.25) = 5.
     */
    private static final double MAX_FALL = 1.2;       // vitesse de chute maximale

    /**
     * Turns PartSpec pixel sizes into blocks: an 8 px head becomes 0.5 block wide, 0.25 each side
     * of its centre.
     */
    private static final float SCALE = 0.0625f;        // 1 px Minecraft = 1/16 de bloc

    /** Identifiants des entités déjà transformées en Gibs. */
    private static final Set<Integer> processed = new HashSet<>();
    /**
     * Shared by the tick simulation and the renderer. A CopyOnWriteArrayList makes every loop walk
     * a snapshot, so removeIf or add during an iteration never throws
     * ConcurrentModificationException; each add or remove copies the backing array.
     */
    private static final List<Gib> active = new CopyOnWriteArrayList<>();

    // =========================================================================
    // GESTION DES SPEC PAR CLASSE D'ENTITÉ.
    // =========================================================================

    /** true si une spécification de Gibs existe pour cette espèce. */
    public static boolean isSupported(Entity entity) {
        // Uses the same lookup as the tick, so an entity reported as supported here is exactly one
        // that onClientTick would turn into Gibs.
        return specFor(entity) != null;
    }

    /**
     * Returns the spec for the entity's exact class, else the spec of any registered class it is
     * an instance of, else null.
     */
    private static MobGibsSpec specFor(Entity entity) {
        // Fast path: a direct hash lookup on the runtime class covers every class registered in
        // the static block.
        MobGibsSpec exact = SPEC_BY_CLASS.get(entity.getClass());
        if (exact != null) return exact;
        // Sous-classes : repli sur la première classe enregistrée dont l'entité est une instance.
        for (Map.Entry<Class<? extends LivingEntity>, MobGibsSpec> e : SPEC_BY_CLASS.entrySet()) {
            // If an entity is an instance of several registered classes, for example a subclass of
            // both a registered class and its registered parent, the winner depends on HashMap
            // iteration order, not on which class is more specific.
            if (e.getKey().isInstance(entity)) return e.getValue();
        }
        return null;
    }

    // =========================================================================
    // UN GIB : UN PAVÉ SOUMIS À LA PHYSIQUE DU MONDE.
    // =========================================================================

    private static final class Gib {
        /**
         * Mutable state of one flying cuboid. Instances are created only by addGib, changed only
         * by step, read by render, and belong to the active list until removeIf drops them.
         */
        double x, y, z;        // centre
        double groundY;        // sol d'origine de la créature
        double vx, vy, vz;     // en blocs / tick
        /**
         * Current orientation in radians, applied as X, then Y, then Z rotations at render time.
         */
        float rotX, rotY, rotZ;
        /**
         * Angular speed in radians per tick. It is not applied while the Gib is grounded, because
         * step returns before the rotation update.
         */
        float rotVX, rotVY, rotVZ;
        /** Partie de créature que ce cube représente. */
        PartSpec part;
        /**
         * Copied from the spec at spawn so render can group and draw Gibs without looking the spec
         * up again.
         */
        ResourceLocation texture;
        float texWidth, texHeight;
        /**
         * Wall-clock time in milliseconds from System.currentTimeMillis; lifetimes use it, while
         * physics advances per tick.
         */
        long spawnMs;
        long landedMs;         // 0 tant que pas au repos
        double rest;           // demi-épaisseur minimale : hauteur du centre au-dessus du sol
        boolean grounded;
    }

    // =========================================================================
    // SIMULATION.
    // =========================================================================

    public static void onClientTick(ClientTickEvent.Post event) {
        // Runs once per client tick, after the tick. Spawning comes first so that newly created
        // Gibs also get their first physics step in the same tick.
        Minecraft mc = Minecraft.getInstance();
        // With no level loaded, the remembered entity ids are cleared, so ids reused in the next
        // world are handled again. Active Gibs are kept and expire through the wall-clock checks
        // once a level is back.
        if (mc.level == null) {
            processed.clear();
            return;
        }

        // 1. Les créatures qui viennent de mourir deviennent des Gibs.
        for (Entity e : mc.level.entitiesForRendering()) {
            // Only living entities have deathTime; other rendered entities are skipped before the
            // spec lookup.
            if (!(e instanceof LivingEntity living)) {
                continue;
            }
            MobGibsSpec spec = specFor(living);
            if (spec == null) continue;
            // deathTime is 1 only on the first tick of the death animation, so each corpse is
            // caught at the start rather than on every tick of its animation.
            if (living.deathTime != 1) continue;
            // Set.add returns false for an id already seen, which guarantees one burst of Gibs per
            // entity id even if the same id shows deathTime 1 again.
            if (!processed.add(living.getId())) {
                continue;
            }
            spawnGibs(living, spec);
        }

        // 2. Physique des Gibs actifs.
        Level level = mc.level;
        // A single timestamp for the whole tick keeps landing times and the expiry tests below
        // consistent with each other.
        long now = System.currentTimeMillis();
        for (Gib g : active) {
            // Iterates a snapshot; Gibs added during this tick were already added above, so they
            // are stepped too.
            step(level, g, now);
        }

        // 3. Retrait des Gibs trop vieux, tombés dans le vide ou au repos depuis trop longtemps.
        double voidY = level.getMinBuildHeight() - 8;
        // A Gib goes after 9000 ms in total, once it is 8 blocks below the world's minimum build
        // height, or 2500 ms after its first landing. landedMs is never reset, so a Gib that
        // starts falling again still disappears on the first landing's schedule.
        active.removeIf(g -> (now - g.spawnMs) > MAX_LIFE_MS
                || g.y < voidY
                || (g.landedMs > 0 && now - g.landedMs > REST_MS));
    }

    /**
     * Advances one Gib by one tick: support check, gravity and drag, spin, then movement in
     * sub-steps with collision, bounce or landing.
     */
    private static void step(Level level, Gib g, long now) {
        // Grounded Gibs cost one block query per tick and do not move or spin.
        if (g.grounded) {
            // Posé : reste immobile tant qu'un sol est encore sous lui.
            if (Double.isNaN(floorAt(level, g.x, g.y - g.rest - 0.03, g.z))) {
                g.grounded = false;
            } else {
                return;
            }
        }

        // Only the block at the Gib's centre is tested for water, so a Gib partly in water counts
        // as dry until its centre enters it.
        boolean water = level.getFluidState(BlockPos.containing(g.x, g.y, g.z)).is(FluidTags.WATER);
        if (water) {
            // In water gravity drops to 0.009 per tick and all three speeds lose 18% per tick, so
            // sinking stays slow; in air only horizontal speed is damped, by 1%.
            g.vy -= GRAVITY * 0.3;
            g.vx *= 0.82;
            g.vy *= 0.82;
            g.vz *= 0.82;
        } else {
            g.vy -= GRAVITY;
            g.vx *= 0.99;
            g.vz *= 0.99;
        }
        // Caps falling speed only; upward speed is never capped here.
        if (g.vy < -MAX_FALL) g.vy = -MAX_FALL;

        // Angles keep growing without wrapping; rotation() handles any angle value.
        g.rotX += g.rotVX;
        g.rotY += g.rotVY;
        g.rotZ += g.rotVZ;

        // Déplacement en sous-pas d'au plus 0,25 bloc pour ne pas traverser les blocs.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(g.vy), Math.hypot(g.vx, g.vz)) / 0.25));
        // Sub-step count = ceil(largest of |vy| and horizontal speed / 0.25), at least 1. Example:
        // vy = -1.2 gives ceil(4.8) = 5 sub-steps of 0.24; vy = 0.15 with a horizontal speed of
        // 0.1 gives 1.
        for (int i = 0; i < steps; i++) {
            // Axes are resolved one at a time, X, then Z, then Y, each tested only at the centre
            // point (plus rest vertically), so a blocked axis does not stop movement on the
            // others.
            double nx = g.x + g.vx / steps;
            // Hitting a wall leaves x unchanged and reverses vx at 30%: 0.1 becomes -0.03.
            if (solid(level, nx, g.y, g.z)) g.vx *= -0.3; else g.x = nx;
            double nz = g.z + g.vz / steps;
            if (solid(level, g.x, g.y, nz)) g.vz *= -0.3; else g.z = nz;
            double ny = g.y + g.vy / steps;
            if (g.vy > 0) {                      // cogner un plafond ?
                // The ceiling test uses the point rest above the new centre. On a hit, vy is
                // zeroed and y stays put, so gravity takes over on the next tick.
                if (solid(level, g.x, ny + g.rest, g.z)) g.vy = 0; else g.y = ny;
            } else {                             // tomber sur le sol ?
                // Collision uses rest, the smallest half-extent, as a spherical-ish radius.
                // Orientation is ignored, so a long leg can visibly sink into the floor while its
                // centre sits rest above it.
                double bottom = g.y - g.rest;
                double top = floorAt(level, g.x, ny - g.rest, g.z);
                // Lands when the new bottom falls inside a collision box and the current bottom is
                // not more than 0.02 below that box's top. Example: bottom 64.01 moving to 63.9
                // inside a full block topped at 64 → 64.01 ≥ 63.98, so it lands at y = 64 + rest.
                // A Gib already deep inside a box keeps falling.
                if (!Double.isNaN(top) && !(bottom < top - 0.02)) {
                    g.y = top + g.rest;          // posé sur le dessus
                    // Bounces only when it hits faster than 0.22 downward and is not in water: vy
                    // -0.5 becomes +0.15, with horizontal speed and spin halved or cut to 60%.
                    // Slower impacts, or any impact in water, settle it.
                    if (g.vy < -0.22 && !water) {
                        // Rebond amorti.
                        g.vy = -g.vy * 0.3;
                        g.vx *= 0.5;
                        g.vz *= 0.5;
                        g.rotVX *= 0.6f;
                        g.rotVY *= 0.6f;
                        g.rotVZ *= 0.6f;
                    } else {
                        // Atterrissage : immobilisation.
                        g.grounded = true;
                        // Spin is cut to 15% rather than zeroed, but it only matters if the Gib
                        // later loses support, since grounded Gibs skip the rotation update.
                        g.vx = g.vy = g.vz = 0;
                        g.rotVX *= 0.15f;
                        g.rotVY *= 0.15f;
                        g.rotVZ *= 0.15f;
                        // Only the first landing sets landedMs; later landings after a drop keep
                        // the original timestamp.
                        if (g.landedMs == 0) g.landedMs = now;
                    }
                    // Stops the remaining sub-steps for this tick after landing or bouncing, so a
                    // bounce cannot be applied twice in one tick.
                    break;
                } else {
                    // No surface below the new bottom, or the Gib was already more than 0.02
                    // inside it: it moves freely.
                    g.y = ny;
                }
            }
        }
    }

    /**
     * Hauteur du dessus de la boîte de collision contenant (x, y, z), ou NaN
     * s'il n'y en a pas.
     */
    private static double floorAt(Level level, double x, double y, double z) {
        // Only the single block containing the point is examined; boxes of a neighbouring block
        // that reach into this cell are not seen.
        BlockPos pos = BlockPos.containing(x, y, z);
        BlockState state = level.getBlockState(pos);
        // Air has no collision, so the shape lookup is skipped.
        if (state.isAir()) return Double.NaN;
        VoxelShape shape = state.getCollisionShape(level, pos);
        // Blocks with an empty collision shape count as open space, so Gibs fall through them.
        if (shape.isEmpty()) return Double.NaN;
        // Les boîtes sont relatives au bloc.
        double lx = x - pos.getX(), ly = y - pos.getY(), lz = z - pos.getZ();
        // Box bounds are inclusive on every side. The first box that contains the point gives the
        // result: pos.getY() + box.maxY, so a point inside a bottom slab at y=70 returns 70.5.
        for (AABB box : shape.toAabbs()) {
            if (lx >= box.minX && lx <= box.maxX
                    && lz >= box.minZ && lz <= box.maxZ
                    && ly >= box.minY && ly <= box.maxY) {
                return pos.getY() + box.maxY;
            }
        }
        return Double.NaN;
    }

    /** true si (x, y, z) se trouve dans une boîte de collision. */
    private static boolean solid(Level level, double x, double y, double z) {
        // A point counts as solid when floorAt finds a box around it, so walls and ceilings use
        // the same per-block box test as floors.
        return !Double.isNaN(floorAt(level, x, y, z));
    }

    // =========================================================================
    // SPAWN : 1 CORPS → N PAVÉS.
    // =========================================================================

    private static void spawnGibs(LivingEntity entity, MobGibsSpec spec) {
        // Spawn heights are measured from the entity's position, which is also passed to addGib as
        // the ground level for its clamp.
        double bx = entity.getX();
        double by = entity.getY();           // sol = pieds de l'entité
        double bz = entity.getZ();
        // One Gib per PartSpec, all on the same x/z column and differing only in height, so any
        // spread comes from the random velocities.
        for (PartSpec part : spec.parts()) {
            addGib(bx, by + part.spawnY(), bz, part, by, spec);
        }
    }

    /** Crée un Gib avec une vitesse et une rotation aléatoires. */
    private static void addGib(double x, double y, double z, PartSpec part, double groundY, MobGibsSpec spec) {
        Gib g = new Gib();
        // Half of the smallest side in blocks: a 16x2x2 spider leg gives 2 × 0.0625 / 2 = 0.0625;
        // an 8x8x8 head gives 0.25.
        g.rest = (Math.min(part.w(), Math.min(part.h(), part.d())) * SCALE) / 2;
        g.x = x;
        // Example: a 16x16x16 ghast body has rest 0.5, so a spawn height below 0.5 would be raised
        // to groundY + 0.5 and its bottom would not start inside the ground.
        g.y = Math.max(y, groundY + g.rest);   // jamais sous le sol d'origine
        g.z = z;
        g.groundY = groundY;
        // Uniform random heading with horizontal speed between 0.06 and 0.14 blocks per tick.
        double angle = Math.random() * Math.PI * 2;
        double speed = 0.06 + Math.random() * 0.08;
        g.vx = Math.cos(angle) * speed;
        g.vz = Math.sin(angle) * speed;
        // Always thrown upward at 0.12 to 0.20 per tick; at gravity 0.03 that rises for about 4 to
        // 7 ticks before falling.
        g.vy = 0.12 + Math.random() * 0.08;
        // Random start orientation on all three axes, so identical parts such as the blaze rods do
        // not line up.
        g.rotX = (float) (Math.random() * Math.PI * 2);
        g.rotY = (float) (Math.random() * Math.PI * 2);
        g.rotZ = (float) (Math.random() * Math.PI * 2);
        // Spin between -0.3 and +0.3 radians per tick on each axis.
        g.rotVX = (float) ((Math.random() - 0.5) * 0.6);
        g.rotVY = (float) ((Math.random() - 0.5) * 0.6);
        g.rotVZ = (float) ((Math.random() - 0.5) * 0.6);
        g.part = part;
        g.texture = spec.texture();
        g.texWidth = spec.texWidth();
        g.texHeight = spec.texHeight();
        // Read by the MAX_LIFE_MS check in onClientTick.
        g.spawnMs = System.currentTimeMillis();
        // Appending copies the CopyOnWriteArrayList's backing array; a renderer iterating at the
        // same time keeps its older snapshot.
        active.add(g);
    }

    // =========================================================================
    // RENDU.
    // =========================================================================

    public static void render(RenderLevelStageEvent event) {
        // Gibs are drawn once per frame, only at the stage after particles; every other stage
        // event returns at once.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        // Skips the light layer toggling and buffer work when there is nothing to draw.
        if (active.isEmpty()) return;
        try {
            Minecraft mc = Minecraft.getInstance();
            // Gib positions are world coordinates; subtracting the camera position below puts them
            // in the camera-relative space of the event's pose stack.
            Vec3 camPos = event.getCamera().getPosition();
            PoseStack pose = event.getPoseStack();
            // The client's shared immediate buffer source; each RenderType used here is flushed
            // explicitly with endBatch.
            MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

            // Éclairage des faces avec la lumière du monde.
            mc.gameRenderer.lightTexture().turnOnLightLayer();

            // Un RenderType par texture utilisée.
            Set<ResourceLocation> texturesUsed = new HashSet<>();
            // Distinct textures in use; a spawn burst uses one texture, so this is usually a small
            // set.
            for (Gib g : active) texturesUsed.add(g.texture);

            // One pass over all Gibs per texture, so the work grows with textures × Gibs, in
            // exchange for a single RenderType and flush per texture.
            for (ResourceLocation texture : texturesUsed) {
                // Cutout drops transparent texels, and no culling keeps both sides of each quad
                // visible whatever its facing after rotation.
                RenderType type = RenderType.entityCutoutNoCull(texture);
                VertexConsumer buf = buffers.getBuffer(type);
                for (Gib g : active) {
                    if (!g.texture.equals(texture)) continue;
                    // Each Gib's translation and rotations are pushed and popped so they do not
                    // carry over to the next Gib.
                    pose.pushPose();
                    pose.translate(g.x - camPos.x, g.y - camPos.y, g.z - camPos.z);
                    // Rotations compose onto the pose in X, Y, Z order around the Gib centre,
                    // since the cuboid's vertices are centred on the origin.
                    pose.mulPose(Axis.XP.rotation(g.rotX));
                    pose.mulPose(Axis.YP.rotation(g.rotY));
                    pose.mulPose(Axis.ZP.rotation(g.rotZ));
                    // One packed light value, taken at the block containing the Gib centre, lights
                    // the whole cuboid.
                    int light = LevelRenderer.getLightColor(mc.level, BlockPos.containing(g.x, g.y, g.z));
                    // pose.last().pose() is the full camera-relative transform for this Gib;
                    // addTexturedBox applies it to every vertex.
                    addTexturedBox(buf, pose.last().pose(), g.part, g.texWidth, g.texHeight, light);
                    pose.popPose();
                }
                // Draws this texture's vertices before the next texture's buffer is requested.
                buffers.endBatch(type);
            }
            mc.gameRenderer.lightTexture().turnOffLightLayer();
        } catch (Throwable t) {
            // Exceptions are printed rather than rethrown, so a rendering failure skips the rest
            // of that frame's Gibs without propagating out of the event.
            System.out.println("[DorneTorMod/MobGibsOverlay] render() a levé une exception :");
            t.printStackTrace();
        }
    }

    /**
     * Pavé centré sur l'origine, texturé selon le dépliage box-UV standard
     * (haut, bas, est, sud, ouest, nord). Avec mirror, les faces EAST et WEST
     * échangent leurs UV horizontaux.
     */
    private static void addTexturedBox(VertexConsumer buf, Matrix4f mat, PartSpec part,
                                       float texWidth, float texHeight, int light) {
        // Everything is in texture pixels until the SCALE conversion below and the division by the
        // texture size in quad.
        float w = part.w(), h = part.h(), d = part.d();   // en pixels
        float u = part.u(), v = part.v();
        // Half extents in blocks: a 4x12x4 arm gives 0.125, 0.375, 0.125.
        float hw = w * SCALE / 2, hh = h * SCALE / 2, hd = d * SCALE / 2;
        // Zones UV de chaque face dans le dépliage box-UV
        float topU0 = u + d, topV0 = v,         topU1 = topU0 + w, topV1 = topV0 + d;
        // Box-UV layout from origin (u, v): top row of height d holds top then bottom; next row of
        // height h holds east, south, west, north. For an 8x8x8 head at (0,0): top 8–16, bottom
        // 16–24 on v 0–8; east 0–8, south 8–16, west 16–24, north 24–32 on v 8–16.
        float botU0 = u + d + w, botV0 = v,     botU1 = botU0 + w, botV1 = botV0 + d;
        float eastU0 = u, eastV0 = v + d,       eastU1 = eastU0 + d, eastV1 = eastV0 + h;
        float southU0 = u + d, southV0 = v + d, southU1 = southU0 + w, southV1 = southV0 + h;
        float westU0 = u + d + w, westV0 = v + d, westU1 = westU0 + d, westV1 = westV0 + h;
        float northU0 = u + d + w + d, northV0 = v + d, northU1 = northU0 + w, northV1 = northV0 + h;
        // Only the U ranges of the side faces are swapped; the same texels stay on the same rows.
        // For a 4x12x4 arm at u=40: east 40–44 and west 48–52 trade places, so a pair of limbs
        // built from one UV region can face outward on both sides.
        if (part.mirror()) {       // miroir : EAST ↔ WEST
            float t = eastU0; eastU0 = westU0; westU0 = t;
                  t = eastU1; eastU1 = westU1; westU1 = t;
        }
        // EAST (x+)
        quad(buf, mat, hw, -hh, -hd,  hw, -hh, hd,  hw, hh, hd,  hw, hh, -hd,
                eastU0, eastV0, eastU1, eastV1,  1, 0, 0, texWidth, texHeight, light);
        // WEST (x−)
        quad(buf, mat, -hw, -hh, hd,  -hw, -hh, -hd,  -hw, hh, -hd,  -hw, hh, hd,
                westU0, westV0, westU1, westV1,  -1, 0, 0, texWidth, texHeight, light);
        // SOUTH (z+)
        quad(buf, mat, -hw, -hh, hd,  hw, -hh, hd,  hw, hh, hd,  -hw, hh, hd,
                southU0, southV0, southU1, southV1,  0, 0, 1, texWidth, texHeight, light);
        // NORTH (z−)
        quad(buf, mat, hw, -hh, -hd,  -hw, -hh, -hd,  -hw, hh, -hd,  hw, hh, -hd,
                northU0, northV0, northU1, northV1,  0, 0, -1, texWidth, texHeight, light);
        // UP (y+)
        quad(buf, mat, -hw, hh, -hd,  hw, hh, -hd,  hw, hh, hd,  -hw, hh, hd,
                topU0, topV0, topU1, topV1,  0, 1, 0, texWidth, texHeight, light);
        // DOWN (y−)
        quad(buf, mat, -hw, -hh, hd,  hw, -hh, hd,  hw, -hh, -hd,  -hw, -hh, -hd,
                botU0, botV0, botU1, botV1,  0, -1, 0, texWidth, texHeight, light);
    }

    /** Un quad texturé. Sommets : (x0,y0) BAS-G, (x1,y1) BAS-D, (x2,y2) HAUT-D,
     *  (x3,y3) HAUT-G. UV en pixels, convertis en coordonnées normalisées. */
    private static void quad(VertexConsumer buf, Matrix4f mat,
            float x0, float y0, float z0, float x1, float y1, float z1,
            float x2, float y2, float z2, float x3, float y3, float z3,
            float u0, float v0, float u1, float v1,
            float nx, float ny, float nz, float texWidth, float texHeight, int light) {
        // Normalises pixel UVs by the texture size: u 8 on a 64 px texture becomes 0.125, and v 16
        // on a 32 px tall texture becomes 0.5.
        float pu0 = u0 / texWidth, pv0 = v0 / texHeight;
        float pu1 = u1 / texWidth, pv1 = v1 / texHeight;
        // The face normal is turned by the same transform as the vertices.
        Vector3f n = mat.transformDirection(new Vector3f(nx, ny, nz)).normalize();
        nx = n.x();
        ny = n.y();
        nz = n.z();

        // Bottom corners take v1 and top corners v0 because texture v grows downward, so the image
        // shows upright on each side face. Every vertex supplies position, colour, UV, overlay,
        // light and normal, in that order, for the entity vertex format.
        buf.addVertex(mat, x0, y0, z0)
                .setColor(255, 255, 255, 255)
                .setUv(pu0, pv1)                                   // BAS-G
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nx, ny, nz);
        // Opaque white colour leaves the texture untinted, and NO_OVERLAY leaves out the hurt or
        // flash overlay tint.
        buf.addVertex(mat, x1, y1, z1)
                .setColor(255, 255, 255, 255)
                .setUv(pu1, pv1)                                   // BAS-D
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nx, ny, nz);
        // Top-right corner: U from u1 and V from v0, the top edge of the face region.
        buf.addVertex(mat, x2, y2, z2)
                .setColor(255, 255, 255, 255)
                .setUv(pu1, pv0)                                   // HAUT-D
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nx, ny, nz);
        // Fourth corner closes the quad; the normal repeats the face direction so lighting treats
        // the whole face as flat.
        buf.addVertex(mat, x3, y3, z3)
                .setColor(255, 255, 255, 255)
                .setUv(pu0, pv0)                                   // HAUT-G
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light).setNormal(nx, ny, nz);
    }
}
