// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.systems.RenderSystem): holds only what this mod calls.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    private static final float[] shaderColor = {1f, 1f, 1f, 1f};
    private static final org.joml.Matrix4fStack modelViewStack = new org.joml.Matrix4fStack(16);
    private static final org.joml.Matrix4f modelViewMatrix = new org.joml.Matrix4f();
    private static org.joml.Matrix4f projectionMatrix = new org.joml.Matrix4f();
    private static org.joml.Matrix4f savedProjectionMatrix = new org.joml.Matrix4f();
    private static com.mojang.blaze3d.vertex.VertexSorting sorting = com.mojang.blaze3d.vertex.VertexSorting.DISTANCE_TO_ORIGIN;
    private static com.mojang.blaze3d.vertex.VertexSorting savedSorting = sorting;
    private static final java.util.Map<Integer, Object> shaderTextures = new java.util.HashMap<>();
    private static java.util.function.Supplier<net.minecraft.client.renderer.ShaderInstance> shader;
    private static boolean blend;
    private static boolean depthTest;
    private static boolean cull = true;
    private static boolean depthMask = true;
    private static int depthFunc = 515;
    private static int boundTexture;
    private static float fogStart;
    /**
     * The render thread is whichever thread first loads this class, while Minecraft records it
     * when the renderer is set up.
     */
    private static final Thread renderThread = Thread.currentThread();

    public static void setShaderColor(float r, float g, float b, float a) {
        shaderColor[0] = r;
        shaderColor[1] = g;
        shaderColor[2] = b;
        shaderColor[3] = a;
    }

    /**
     * This and the other switches below only record a flag here, while Minecraft's also change
     * OpenGL state.
     */
    public static void enableBlend() {
        blend = true;
    }

    public static void disableBlend() {
        blend = false;
    }

    /**
     * Does nothing here, where Minecraft sets OpenGL's blend factors; both blend-function methods
     * below ignore their factors the same way.
     */
    public static void defaultBlendFunc() {
    }

    public static void blendFunc(com.mojang.blaze3d.platform.GlStateManager.SourceFactor src,
                                 com.mojang.blaze3d.platform.GlStateManager.DestFactor dst) {
    }

    public static void blendFuncSeparate(com.mojang.blaze3d.platform.GlStateManager.SourceFactor src,
                                         com.mojang.blaze3d.platform.GlStateManager.DestFactor dst,
                                         com.mojang.blaze3d.platform.GlStateManager.SourceFactor srcAlpha,
                                         com.mojang.blaze3d.platform.GlStateManager.DestFactor dstAlpha) {
    }

    public static void enableDepthTest() {
        depthTest = true;
    }

    public static void disableDepthTest() {
        depthTest = false;
    }

    public static void depthMask(boolean mask) {
        depthMask = mask;
    }

    public static void depthFunc(int func) {
        depthFunc = func;
    }

    public static void enableCull() {
        cull = true;
    }

    public static void disableCull() {
        cull = false;
    }

    /**
     * Clears nothing, while Minecraft clears the given OpenGL buffers.
     */
    public static void clear(int mask, boolean onOsx) {
    }

    public static void bindTexture(int id) {
        boundTexture = id;
    }

    /**
     * Ignores its arguments, where Minecraft sets an OpenGL texture parameter.
     */
    public static void texParameter(int target, int name, int value) {
    }

    public static void setShader(java.util.function.Supplier<net.minecraft.client.renderer.ShaderInstance> supplier) {
        shader = supplier;
    }

    public static void setShaderTexture(int unit, int textureId) {
        shaderTextures.put(unit, textureId);
    }

    public static void setShaderTexture(int unit, net.minecraft.resources.ResourceLocation texture) {
        shaderTextures.put(unit, texture);
    }

    public static void setShaderFogStart(float start) {
        fogStart = start;
    }

    public static float getShaderFogStart() {
        return fogStart;
    }

    public static org.joml.Matrix4fStack getModelViewStack() {
        return modelViewStack;
    }

    public static void applyModelViewMatrix() {
        modelViewMatrix.set(modelViewStack);
    }

    public static org.joml.Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static org.joml.Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static com.mojang.blaze3d.vertex.VertexSorting getVertexSorting() {
        return sorting;
    }

    public static void setProjectionMatrix(org.joml.Matrix4f matrix, com.mojang.blaze3d.vertex.VertexSorting sort) {
        projectionMatrix = new org.joml.Matrix4f(matrix);
        sorting = sort;
    }

    public static void backupProjectionMatrix() {
        savedProjectionMatrix = projectionMatrix;
        savedSorting = sorting;
    }

    public static void restoreProjectionMatrix() {
        projectionMatrix = savedProjectionMatrix;
        sorting = savedSorting;
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }
}
