// Stand-in for Mojang's libraries's com.mojang.brigadier.arguments.IntegerArgumentType: only what the mod calls.
package com.mojang.brigadier.arguments;

public class IntegerArgumentType {
}
