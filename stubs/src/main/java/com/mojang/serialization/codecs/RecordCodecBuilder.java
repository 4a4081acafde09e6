// Stand-in for DataFixerUpper's codecs (com.mojang.serialization.codecs.RecordCodecBuilder): holds only what this mod calls.
package com.mojang.serialization.codecs;

public class RecordCodecBuilder<O, F> {
}
