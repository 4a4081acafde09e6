// Stand-in for DataFixerUpper (com.mojang.datafixers.kinds.K1): marks a type constructor.
package com.mojang.datafixers.kinds;

public interface K1 {
}
