// Stand-in for Minecraft (net.minecraft.client.multiplayer.resolver.ServerAddress): holds only what this mod calls.
package net.minecraft.client.multiplayer.resolver;

public record ServerAddress(String host, int port) {
    /** "host", "host:port", "[ipv6]" or "[ipv6]:port"; the port defaults to 25565. */
    public static ServerAddress parseString(String value) {
        String s = value.trim();
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            String rest = s.substring(end + 1);
            return new ServerAddress(s.substring(1, end), rest.startsWith(":") ? Integer.parseInt(rest.substring(1)) : 25565);
        }
        int colon = s.indexOf(':');
        if (colon >= 0 && colon == s.lastIndexOf(':')) {
            return new ServerAddress(s.substring(0, colon), Integer.parseInt(s.substring(colon + 1)));
        }
        return new ServerAddress(s, 25565);
    }
}
