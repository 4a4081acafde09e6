// Stand-in for DataFixerUpper's codecs (com.mojang.serialization.DynamicOps): holds only what this mod calls.
package com.mojang.serialization;

public interface DynamicOps<T> {
}
