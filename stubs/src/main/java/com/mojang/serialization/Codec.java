// Stand-in for DataFixerUpper's codecs (com.mojang.serialization.Codec): holds only what this mod calls.
package com.mojang.serialization;

public interface Codec<A> {
}
