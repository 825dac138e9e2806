// Stand-in for Minecraft's net.minecraft.network.chat.ComponentUtils: only what the mod calls.
package net.minecraft.network.chat;

public final class ComponentUtils {
    private ComponentUtils() {}

    public static MutableComponent wrapInSquareBrackets(Component inner) {
        // Uses literal brackets; Minecraft wraps the text in the translatable key
        // chat.square_brackets.
        return Component.literal("[").append(inner).append("]");
    }
}
