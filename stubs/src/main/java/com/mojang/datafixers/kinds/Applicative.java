// Stand-in for DataFixerUpper (com.mojang.datafixers.kinds.Applicative): combines several F values into one.
package com.mojang.datafixers.kinds;

import java.util.List;
import java.util.function.Function;

public interface Applicative<F extends K1, Mu> {
    /** One F value whose content is the function applied to the contents of the parts, in order. */
    <R> App<F, R> combine(List<? extends App<F, ?>> parts, Function<Object[], R> function);
}
