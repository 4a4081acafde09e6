// Stand-in for DataFixerUpper's codecs (com.mojang.serialization.JsonOps): holds only what this mod calls.
package com.mojang.serialization;

public class JsonOps implements com.mojang.serialization.DynamicOps<com.google.gson.JsonElement> {
}
