// Stand-in for DataFixerUpper (com.mojang.datafixers.util.Either): holds only what this mod calls.
package com.mojang.datafixers.util;

public class Either<L, R> {
}
