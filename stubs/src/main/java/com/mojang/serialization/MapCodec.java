// Stand-in for Mojang's libraries's com.mojang.serialization.MapCodec: only what the mod calls.
package com.mojang.serialization;

public class MapCodec<T> {
}
