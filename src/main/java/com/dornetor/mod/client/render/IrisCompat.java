/*
 * Looks up the Iris API by reflection on the first query and caches the instance and two method
 * handles. Both queries answer false when Iris is absent, the lookup failed, or the call throws.
 */
package com.dornetor.mod.client.render;

/**
 * Détection d'Iris par réflexion : sans Iris, tout répond {@code false}.
 */
public final class IrisCompat {
    private IrisCompat() {}

    private static Object api;
    private static java.lang.reflect.Method inUse;
    private static java.lang.reflect.Method shadow;
    private static boolean looked;

    /**
     * looked is set before the attempt, so a failed lookup is never retried. api stays null, and
     * both queries return false from then on.
     */
    private static boolean load() {
        if (!looked) {
            looked = true;
            try {
                Class<?> c = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                api = c.getMethod("getInstance").invoke(null);
                inUse = api.getClass().getMethod("isShaderPackInUse");
                shadow = api.getClass().getMethod("isRenderingShadowPass");
            } catch (Throwable t) {
                api = null;
            }
        }
        return api != null;
    }

    /** Un pack de shaders est actif. */
    public static boolean shaderPackInUse() {
        if (!load()) return false;
        try {
            return (boolean) inUse.invoke(api);
        } catch (Throwable t) {
            return false;
        }
    }

    /** On est dans la passe d'ombre du pack. */
    public static boolean shadowPass() {
        if (!load()) return false;
        try {
            return (boolean) shadow.invoke(api);
        } catch (Throwable t) {
            return false;
        }
    }
}
