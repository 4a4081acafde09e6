// Stand-in for Minecraft (net.minecraft.client.renderer.ShaderInstance): holds only what this mod calls.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    private final String name;
    private final com.mojang.blaze3d.vertex.VertexFormat vertexFormat;
    private final java.util.Map<String, com.mojang.blaze3d.shaders.Uniform> uniforms = new java.util.HashMap<>();
    private final com.mojang.blaze3d.shaders.AbstractUniform dummyUniform = new com.mojang.blaze3d.shaders.AbstractUniform();
    public final com.mojang.blaze3d.shaders.Uniform CHUNK_OFFSET;

    /**
     * The resource provider is ignored and nothing is read, compiled or linked, so no IOException
     * is thrown, unlike the game, which loads the shader program here.
     */
    public ShaderInstance(net.minecraft.server.packs.resources.ResourceManager provider,
                          net.minecraft.resources.ResourceLocation location,
                          com.mojang.blaze3d.vertex.VertexFormat vertexFormat) throws java.io.IOException {
        this(location.toString(), vertexFormat);
    }

    ShaderInstance(String name, com.mojang.blaze3d.vertex.VertexFormat vertexFormat) {
        this.name = name;
        this.vertexFormat = vertexFormat;
        this.CHUNK_OFFSET = getUniform("ChunkOffset");
    }

    public String getName() {
        return name;
    }

    // The stand-in has no shader program to read its uniform list from, so a uniform exists once asked for.
    public com.mojang.blaze3d.shaders.Uniform getUniform(String uniformName) {
        return uniforms.computeIfAbsent(uniformName, com.mojang.blaze3d.shaders.Uniform::new);
    }

    public com.mojang.blaze3d.shaders.AbstractUniform safeGetUniform(String uniformName) {
        com.mojang.blaze3d.shaders.Uniform u = getUniform(uniformName);
        return u != null ? u : dummyUniform;
    }

    @Override
    public void close() {
        uniforms.clear();
    }

    @Override
    public String toString() {
        return name;
    }
}
