// Stand-in for Minecraft (net.minecraft.client.renderer.MultiBufferSource): holds only what this mod calls.
package net.minecraft.client.renderer;

@FunctionalInterface
public interface MultiBufferSource {
    com.mojang.blaze3d.vertex.VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final com.mojang.blaze3d.vertex.ByteBufferBuilder sharedBuffer;
        protected final java.util.SequencedMap<RenderType, com.mojang.blaze3d.vertex.ByteBufferBuilder> fixedBuffers;
        protected final java.util.Map<RenderType, com.mojang.blaze3d.vertex.BufferBuilder> startedBuilders = new java.util.LinkedHashMap<>();

        public BufferSource(com.mojang.blaze3d.vertex.ByteBufferBuilder sharedBuffer,
                            java.util.SequencedMap<RenderType, com.mojang.blaze3d.vertex.ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public com.mojang.blaze3d.vertex.VertexConsumer getBuffer(RenderType type) {
            return startedBuilders.computeIfAbsent(type, t -> new com.mojang.blaze3d.vertex.BufferBuilder(
                    fixedBuffers.getOrDefault(t, sharedBuffer), t.mode(), t.format()));
        }

        public void endBatch() {
            for (RenderType type : new java.util.ArrayList<>(startedBuilders.keySet())) {
                endBatch(type);
            }
        }

        public void endBatch(RenderType type) {
            com.mojang.blaze3d.vertex.BufferBuilder builder = startedBuilders.remove(type);
            if (builder != null) {
                com.mojang.blaze3d.vertex.MeshData mesh = builder.build();
                if (mesh != null) {
                    type.draw(mesh);
                }
            }
        }
    }
}
