// Stand-in for Mojang's com.mojang.brigadier.arguments.ArgumentType: reads one word of a command as a T.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Brigadier's parse reads a StringReader.
     */
    T parse(String word) throws CommandSyntaxException;
}
