// Stand-in for Mojang's libraries's com.mojang.brigadier.builder.LiteralArgumentBuilder: only what the mod calls.
package com.mojang.brigadier.builder;

public class LiteralArgumentBuilder<T> {
}
