// Stand-in for DataFixerUpper (com.mojang.datafixers.kinds.App): a value of kind F holding an A.
package com.mojang.datafixers.kinds;

public interface App<F extends K1, A> {
}
