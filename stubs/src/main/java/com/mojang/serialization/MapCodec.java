// Stand-in for DataFixerUpper's codecs (com.mojang.serialization.MapCodec): holds only what this mod calls.
package com.mojang.serialization;

public class MapCodec<A> {
}
