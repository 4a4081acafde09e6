// Stand-in for Brigadier (com.mojang.brigadier.Message): a message that can be shown as text.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
