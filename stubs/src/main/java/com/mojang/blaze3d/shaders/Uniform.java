// Stand-in for Minecraft's renderer (com.mojang.blaze3d.shaders.Uniform): holds only what this mod calls.
package com.mojang.blaze3d.shaders;

public class Uniform extends AbstractUniform {
    private final String name;

    public Uniform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
