// Stand-in for Mojang's logging helper (com.mojang.logging.LogUtils): holds only what this mod calls.
package com.mojang.logging;

public class LogUtils {
}
