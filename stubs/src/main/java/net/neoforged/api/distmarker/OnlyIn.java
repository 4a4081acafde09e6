// Stand-in for NeoForge (net.neoforged.api.distmarker.OnlyIn): holds only what this mod calls.
package net.neoforged.api.distmarker;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks code meant for one side only. */
@Retention(RetentionPolicy.CLASS)
public @interface OnlyIn {
    Dist value();
}
