// Stand-in for Mojang's libraries's com.mojang.serialization.Codec: only what the mod calls.
package com.mojang.serialization;

public class Codec<T> {
}
