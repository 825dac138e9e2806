// Stand-in for Minecraft's net.minecraft.network.chat.ClickEvent: only what the mod calls.
package net.minecraft.network.chat;

public record ClickEvent(Action action, String value) {
    public enum Action {
        /**
         * Only this action exists here; Minecraft has several.
         */
        SUGGEST_COMMAND
    }
}
