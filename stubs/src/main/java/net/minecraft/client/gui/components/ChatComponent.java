// Stand-in for Minecraft's net.minecraft.client.gui.components.ChatComponent: only what the mod calls.
package net.minecraft.client.gui.components;

/** The chat box; chat lines are printed by the server here, so it holds none. */
public class ChatComponent {
    /**
     * Empties nothing here, unlike Minecraft's.
     */
    public void clearMessages(boolean clearSentHistory) {
    }
}
