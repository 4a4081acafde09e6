// Stand-in for authlib (com.mojang.authlib.properties.Property): holds only what this mod calls.
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) { this(name, value, null); }

    public boolean hasSignature() { return signature != null; }
}
