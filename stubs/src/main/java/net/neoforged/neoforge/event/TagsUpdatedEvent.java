// Stand-in for NeoForge's net.neoforged.neoforge.event.TagsUpdatedEvent: only what the mod calls.
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted once tags were (re)loaded. */
public class TagsUpdatedEvent extends Event {
    private final UpdateCause updateCause;

    public TagsUpdatedEvent(UpdateCause updateCause) {
        this.updateCause = updateCause;
    }

    public UpdateCause getUpdateCause() {
        return updateCause;
    }

    public enum UpdateCause {
        /**
         * Only one cause exists here; NeoForge also has CLIENT_PACKET_RECEIVED.
         */
        SERVER_DATA_LOAD
    }
}
