// Stand-in for DataFixerUpper (com.mojang.datafixers.util.Pair): holds only what this mod calls.
package com.mojang.datafixers.util;

public class Pair<F, S> {
}
