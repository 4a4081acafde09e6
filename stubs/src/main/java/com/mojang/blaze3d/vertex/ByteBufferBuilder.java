// Stand-in for Minecraft's Blaze3D renderer (com.mojang.blaze3d.vertex.ByteBufferBuilder): holds only what this mod calls.
package com.mojang.blaze3d.vertex;

public class ByteBufferBuilder implements AutoCloseable {
    private final int capacity;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.capacity = capacity;
    }

    public int capacity() {
        return capacity;
    }

    @Override
    public void close() {
        closed = true;
    }
}
