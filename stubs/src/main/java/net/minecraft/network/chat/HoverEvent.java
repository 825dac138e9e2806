// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: only what the mod calls.
package net.minecraft.network.chat;

public class HoverEvent {
    private final Action<?> action;
    private final Object value;

    public <T> HoverEvent(Action<T> action, T value) {
        this.action = action;
        this.value = value;
    }

    public static final class Action<T> {
        /**
         * Only SHOW_TEXT exists here; Minecraft has more.
         */
        public static final Action<Component> SHOW_TEXT = new Action<>();
    }
}
