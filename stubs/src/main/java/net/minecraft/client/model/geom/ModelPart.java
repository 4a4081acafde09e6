// Stand-in for Minecraft (net.minecraft.client.model.geom.ModelPart): holds only what this mod calls.
package net.minecraft.client.model.geom;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1f;
    public float yScale = 1f;
    public float zScale = 1f;
    public boolean visible = true;
    public boolean skipDraw;
    private final java.util.List<Cube> cubes;
    private final java.util.Map<String, ModelPart> children;

    public ModelPart(java.util.List<Cube> cubes, java.util.Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1f;
        yScale = 1f;
        zScale = 1f;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public ModelPart getChild(String name) {
        ModelPart part = children.get(name);
        if (part == null) {
            throw new java.util.NoSuchElementException("Can't find part " + name);
        }
        return part;
    }

    public void setPos(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(float xRot, float yRot, float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public void render(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                       int light, int overlay) {
        render(pose, consumer, light, overlay, -1);
    }

    public void render(com.mojang.blaze3d.vertex.PoseStack pose, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                       int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) {
            for (Cube cube : cubes) {
                cube.compile(pose.last(), consumer, light, overlay, color);
            }
        }
        for (ModelPart child : children.values()) {
            child.render(pose, consumer, light, overlay, color);
        }
        pose.popPose();
    }

    public void translateAndRotate(com.mojang.blaze3d.vertex.PoseStack pose) {
        pose.translate(x / 16f, y / 16f, z / 16f);
        if (xRot != 0f || yRot != 0f || zRot != 0f) {
            pose.mulPose(new org.joml.Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1f || yScale != 1f || zScale != 1f) {
            pose.scale(xScale, yScale, zScale);
        }
    }

    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        private final float u0;
        private final float v0;
        private final float u1;
        private final float v1;
        private final boolean mirror;

        public Cube(int texU, int texV, float x, float y, float z, float w, float h, float d, float growX,
                    float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            this.minX = x - growX;
            this.minY = y - growY;
            this.minZ = z - growZ;
            this.maxX = x + w + growX;
            this.maxY = y + h + growY;
            this.maxZ = z + d + growZ;
            this.u0 = texU / texWidth;
            this.v0 = texV / texHeight;
            this.u1 = (texU + 2 * (d + w)) / texWidth;
            this.v1 = (texV + d + h) / texHeight;
            this.mirror = mirror;
        }

        // Six faces, four corners each; the UV of each face spans the cube's texture box.
        public void compile(com.mojang.blaze3d.vertex.PoseStack.Pose pose, com.mojang.blaze3d.vertex.VertexConsumer consumer,
                            int light, int overlay, int color) {
            float x0 = minX / 16f, y0 = minY / 16f, z0 = minZ / 16f;
            float x1 = maxX / 16f, y1 = maxY / 16f, z1 = maxZ / 16f;
            // The game's cube maps each face to its own area of the texture box, so a texture laid
            // out for the game shows differently on these faces.
            float[][][] faces = {
                    {{x0, y0, z0}, {x1, y0, z0}, {x1, y0, z1}, {x0, y0, z1}, {0, -1, 0}},
                    {{x0, y1, z1}, {x1, y1, z1}, {x1, y1, z0}, {x0, y1, z0}, {0, 1, 0}},
                    {{x1, y0, z0}, {x0, y0, z0}, {x0, y1, z0}, {x1, y1, z0}, {0, 0, -1}},
                    {{x0, y0, z1}, {x1, y0, z1}, {x1, y1, z1}, {x0, y1, z1}, {0, 0, 1}},
                    {{x0, y0, z0}, {x0, y0, z1}, {x0, y1, z1}, {x0, y1, z0}, {-1, 0, 0}},
                    {{x1, y0, z1}, {x1, y0, z0}, {x1, y1, z0}, {x1, y1, z1}, {1, 0, 0}}};
            float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
            for (float[][] f : faces) {
                // Mirroring here only flips the normal's x; the game's cube also swaps the box's x
                // bounds and reverses each face's corners and UVs.
                float nx = mirror ? -f[4][0] : f[4][0];
                for (int i = 0; i < 4; i++) {
                    consumer.addVertex(pose, f[i][0], f[i][1], f[i][2]).setColor(color).setUv(uv[i][0], uv[i][1])
                            .setOverlay(overlay).setLight(light).setNormal(pose, nx, f[4][1], f[4][2]);
                }
            }
        }
    }
}
