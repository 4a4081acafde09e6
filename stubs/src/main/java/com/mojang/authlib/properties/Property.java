// Stand-in for Mojang's authlib (com.mojang.authlib.properties.Property): holds only what this mod calls.
package com.mojang.authlib.properties;

public class Property {
}
