/*
 * Injects wave code into Sodium's terrain vertex shader and feeds its uniforms. patch() adds GLSL
 * after three anchor lines. patchSodium() keeps the result only if a test compile succeeds, and
 * caches that verdict per source. upload() fills the uniforms on the current program while the
 * patch is active. In the shader, only vertices textured from one of the three water sprites and
 * lying near the top of a block are lowered by a sum of four moving sine waves. Their colour is
 * scaled by a shade taken from the wave slope.
 */
package com.dornetor.mod.client.render;

import com.dornetor.mod.client.reglages.Reglages;
import com.mojang.logging.LogUtils;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

/**
 * L'eau qui bouge : un patch du vertex shader du terrain de Sodium. Le haut
 * des blocs d'eau monte et descend selon la position monde et le temps, avec
 * une légère ombre selon la pente. Le patch n'est gardé que s'il compile.
 */
public final class Vagues {
    private Vagues() {}

    public static final ResourceLocation VSH = ResourceLocation.fromNamespaceAndPath(
            "sodium", "blocks/block_layer_opaque.vsh");

    /**
     * The atlas rectangles of these sprites are how the shader recognises water vertices.
     */
    private static final ResourceLocation STILL = ResourceLocation.withDefaultNamespace("block/water_still");
    private static final ResourceLocation FLOW = ResourceLocation.withDefaultNamespace("block/water_flow");
    private static final ResourceLocation OVER = ResourceLocation.withDefaultNamespace("block/water_overlay");

    /**
     * Mirrors the last patchSodium() verdict. upload() does nothing while it is false.
     */
    private static volatile boolean actif; // shader modifié (patch compilé)
    /**
     * Last source seen, and its verdict: the patched text or null.
     */
    private static String srcIn, srcOut;

    /* Points d'ancrage dans le VSH de Sodium ; s'il en manque un, pas de patch. */

    static String patch(String src) {
        // u_FoxWave already present means the code was injected, and a second pass would duplicate
        // declarations.
        if (src == null || src.contains("u_FoxWave")) {
            return null; // rien à faire (source absente ou déjà patchée)
        }
        // All three anchors must exist, so the source is never patched only in part.
        if (!src.contains(A_UNIF) || !src.contains(A_POS) || !src.contains(A_COL)) {
            return null; // signature Sodium changée → ne surtout pas bricoler
        }
        // Each anchor is kept and the new text goes on the following line. replace() hits every
        // occurrence, so a repeated anchor would be extended each time.
        return src
                .replace(A_UNIF, A_UNIF + "\n" + GLSL)
                .replace(A_POS, A_POS + "\n" + A_POS_ADD)
                .replace(A_COL, A_COL + "\n" + A_COL_ADD);
    }

    /**
     * Matched verbatim, whitespace included.
     */
    private static final String A_UNIF = "uniform vec2 u_TexCoordShrink;";
    private static final String A_POS = "vec3 position = _vert_position + translation;";
    private static final String A_COL = "v_Color = _vert_color * texture(u_LightTex, _vert_tex_light_coord);";
    /**
     * foxShade is declared at the position anchor and read at the colour anchor, so the compile
     * fails unless A_POS comes before A_COL in the source.
     */
    private static final String A_POS_ADD = "    float foxShade = 1.0;\n    position.y += _fox_wave(position, foxShade);";
    private static final String A_COL_ADD = "    v_Color.rgb *= foxShade;";

    /**
     * The weight w is 0 when fract(y) is below 0.05 or at least 0.97, and fades out 1.5 to 3
     * blocks from the given sea Y. The four height terms sum to at most 1 + chop, so hn lies in
     * [−1, 1]. The offset amp·w·0.5·(hn − 1) is then between −amp·w and 0, so the surface only
     * dips. Example: amp 0.12, w 1 and hn −1 give −0.12 block.
     */
    private static final String GLSL = String.join("\n",
            "",
            "// --- foxdeathmod : l'eau qui bouge (client/render/Vagues) ---",
            "uniform vec4 u_FoxWave;       // x = creux max (blocs, 0 = coupe), y = temps (s, boucle 3600), z = Y surface de la mer (< -1000 : toute l'eau), w = tempete",
            "uniform vec3 u_FoxCam;        // camera : x et z modulo 2048, y vrai",
            "uniform vec4 u_FoxWaterStill; // UV (u0, v0, u1, v1) du sprite de l'eau immobile",
            "uniform vec4 u_FoxWaterFlow;  // UV du sprite de l'eau qui coule",
            "uniform vec4 u_FoxWaterOver;  // UV du sprite water_overlay",
            "",
            "bool _fox_in(vec2 uv, vec4 r) {",
            "    return uv.x > r.x && uv.y > r.y && uv.x < r.z && uv.y < r.w;",
            "}",
            "",
            "void _fox_onde(inout vec3 acc, vec2 p, float t, vec2 k, float w, float phi, float a) {",
            "    float th = dot(k, p) + w * t + phi;",
            "    float c = cos(th);",
            "    acc += a * vec3(sin(th), k.x * c, k.y * c);",
            "}",
            "",
            "float _fox_wave(vec3 position, out float shade) {",
            "    shade = 1.0;",
            "    float amp = u_FoxWave.x;",
            "    if (amp <= 0.0) return 0.0;",
            "    vec2 uv = (_vert_tex_diffuse_coord_bias * u_TexCoordShrink) + _vert_tex_diffuse_coord;",
            "    if (!_fox_in(uv, u_FoxWaterStill) && !_fox_in(uv, u_FoxWaterFlow) && !_fox_in(uv, u_FoxWaterOver)) return 0.0;",
            "    float fy = fract(_vert_position.y);",
            "    float w = smoothstep(0.05, 0.85, fy) * (1.0 - step(0.97, fy));",
            "    vec3 wp = position + u_FoxCam;",
            "    if (u_FoxWave.z > -1000.0) w *= 1.0 - smoothstep(1.5, 3.0, abs(wp.y - u_FoxWave.z));",
            "    if (w <= 0.0) return 0.0;",
            "    float t = u_FoxWave.y;",
            "    float storm = clamp(u_FoxWave.w, 0.0, 1.5);",
            "    const float K = 6.2831853 / 2048.0;",
            "    const float W = 6.2831853 / 3600.0;",
            "    vec3 acc = vec3(0.0);",
            "    _fox_onde(acc, wp.xz, t, K * vec2( 117.0,  88.0), W *  750.0, 0.0, 0.40);",
            "    _fox_onde(acc, wp.xz, t, K * vec2( -65.0, 206.0), W * 1000.0, 1.3, 0.25);",
            "    _fox_onde(acc, wp.xz, t, K * vec2(  93.0, -29.0), W *  600.0, 2.1, 0.35);",
            "    float chop = 0.10 + 0.25 * storm;",
            "    _fox_onde(acc, wp.xz, t, K * vec2( 270.0, 276.0), W * 1500.0, 4.2, chop);",
            "    float norm = 1.0 / (1.0 + chop);",
            "    float hn = acc.x * norm;",
            "    vec2 slope = acc.yz * norm;",
            "    float sk = 0.6 + 0.4 * min(storm, 1.0);",
            "    shade = clamp(1.0 + w * sk * (0.07 * hn + 0.35 * dot(slope, vec2(0.6, 0.8))), 0.85, 1.15);",
            "    return amp * w * 0.5 * (hn - 1.0);",
            "}",
            "// --- fin foxdeathmod ---",
            "");

    /** Renvoie le VSH patché s'il compile, sinon {@code null}. Le dernier
     *  verdict est gardé pour la même source, pour ne pas recompiler ni
     *  relogguer à chaque fois. */
    public static String patchSodium(String original) {
        if (original == null) return null;
        // The same source returns the cached verdict without compiling or logging again. A
        // different source replaces the cache.
        if (original.equals(srcIn)) return srcOut;
        String patched = patch(original);
        String out = (patched != null && compiles(patched)) ? patched : null;
        srcIn = original;
        srcOut = out;
        // Reflects only the latest source, so a failed patch also switches the uniform upload off.
        actif = (out != null);
        LogUtils.getLogger().info("[Vagues] shader du terrain de Sodium {}",
                actif ? "modifié (l'eau bouge)" : "laissé tel quel");
        return out;
    }

    private static boolean compiles(String patched) {
        // GL calls need the render thread. Elsewhere the check answers false, so the patch is
        // refused.
        if (!com.mojang.blaze3d.systems.RenderSystem.isOnRenderThread()) {
            return false; // pas de contexte GL → on laisse le shader tel quel
        }
        try {
            Class<?> parser = Class.forName("net.caffeinemc.mods.sodium.client.gl.shader.ShaderParser");
            // Runs the text through Sodium's ShaderParser.parseShader, reached by reflection, and
            // compiles the lines it returns.
            java.util.List<String> lines = new java.util.ArrayList<>((java.util.List<String>)
                    parser.getMethod("parseShader", String.class).invoke(null, patched));
            // Inserted after the first line, which stays first, and before any code that tests
            // these defines.
            lines.addAll(1, java.util.List.of("#define USE_FOG", "#define USE_FOG_SMOOTH", "#define USE_VERTEX_COMPRESSION"));
            int shader = org.lwjgl.opengl.GL20C.glCreateShader(org.lwjgl.opengl.GL20C.GL_VERTEX_SHADER);
            try {
                org.lwjgl.opengl.GL20C.glShaderSource(shader, String.join("\n", lines));
                org.lwjgl.opengl.GL20C.glCompileShader(shader);
                // Status 1 is GL_TRUE.
                boolean ok = org.lwjgl.opengl.GL20C.glGetShaderi(shader, org.lwjgl.opengl.GL20C.GL_COMPILE_STATUS) == 1;
                if (!ok) LogUtils.getLogger().warn("[Vagues] shader refusé : {}",
                        org.lwjgl.opengl.GL20C.glGetShaderInfoLog(shader));
                return ok;
            } finally {
                // The test shader is deleted whatever the outcome, since only its status is
                // needed.
                org.lwjgl.opengl.GL20C.glDeleteShader(shader);
            }
        } catch (Throwable t) {
            LogUtils.getLogger().warn("[Vagues] vérification du shader impossible : {}", t.toString());
            return false; // doute = on ne touche à rien
        }
    }

    /** Écrit les uniforms des vagues dans le programme courant s'il s'agit
     *  du terrain patché. */
    public static void upload() {
        if (!actif) {
            return;
        }
        // Only a program that has u_FoxWave counts as the patched terrain. Any other program gives
        // −1 and returns.
        int prog = org.lwjgl.opengl.GL11C.glGetInteger(org.lwjgl.opengl.GL20C.GL_CURRENT_PROGRAM);
        int waveLoc = prog == 0 ? -1 : org.lwjgl.opengl.GL20C.glGetUniformLocation(prog, "u_FoxWave");
        if (waveLoc < 0) {
            return; // pas le terrain patché
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            // Amplitude 0 makes the shader return before any wave work.
            org.lwjgl.opengl.GL20C.glUniform4f(waveLoc, 0, 0, 0, 0); // hors monde : vagues coupées
            return;
        }
        float storm = 0.0f;
        float amp = 0.0f;
        // With the setting off or a shader pack active, amp stays 0 and the shader skips the
        // waves.
        if (Reglages.vagues && !IrisCompat.shaderPackInUse()) { // pas de vagues sous un pack de shaders
            storm = Math.min(1.5f, com.dornetor.mod.client.catastrophe.CatastropheVfx.stormHere());
            // Amplitude runs from 0.12 in calm to 0.45 at storm 1. Storm up to 1.5 no longer
            // raises amp, but still raises chop in the shader.
            amp = 0.12f + 0.33f * Math.min(1.0f, storm);
        }
        // Seconds looping every 72000 ticks, i.e. 3600 s. This matches W = 2π/3600, and every
        // frequency is a whole multiple of W, so the wrap is seamless.
        float t = (float) ((mc.level.getGameTime() % 72000 + mc.getTimer().getGameTimeDeltaPartialTick(false)) / 20.0);
        net.minecraft.world.phys.Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        // Sea level − 1 + 0.8889 is sent as the surface Y, around which the shader keeps the
        // waves.
        org.lwjgl.opengl.GL20C.glUniform4f(waveLoc, amp, t, mc.level.getSeaLevel() - 1 + 0.8889f, storm);
        // X and z are sent modulo 2048, which keeps the values small. Wave vectors are whole
        // multiples of 2π/2048, so the pattern matches across the wrap.
        org.lwjgl.opengl.GL20C.glUniform3f(org.lwjgl.opengl.GL20C.glGetUniformLocation(prog, "u_FoxCam"),
                (float) net.minecraft.util.Mth.positiveModulo(cam.x, 2048.0), (float) cam.y,
                (float) net.minecraft.util.Mth.positiveModulo(cam.z, 2048.0));
        // Rectangles are read on every upload, so they follow atlas rebuilds.
        TextureAtlas atlas = mc.getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
        rect(prog, "u_FoxWaterStill", atlas.getSprite(STILL));
        rect(prog, "u_FoxWaterFlow", atlas.getSprite(FLOW));
        rect(prog, "u_FoxWaterOver", atlas.getSprite(OVER));
    }

    /**
     * A missing uniform gives location −1, which glUniform ignores.
     */
    private static void rect(int program, String name, TextureAtlasSprite sprite) {
        org.lwjgl.opengl.GL20C.glUniform4f(org.lwjgl.opengl.GL20C.glGetUniformLocation(program, name),
                sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1());
    }

}
