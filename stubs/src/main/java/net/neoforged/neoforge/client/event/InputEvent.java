// Stand-in for NeoForge's net.neoforged.neoforge.client.event.InputEvent: only what the mod calls.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.Event;

/** The player's input, as the client handles it. */
public abstract class InputEvent extends Event {
    /** An attack, use or pick-block key was pressed, before the client acts on it. */
    public static class InteractionKeyMappingTriggered extends InputEvent {
        private final KeyMapping keyMapping;

        public InteractionKeyMappingTriggered(KeyMapping keyMapping) {
            this.keyMapping = keyMapping;
        }

        public boolean isAttack() {
            return keyMapping == Minecraft.getInstance().options.keyAttack;
        }
    }
}
