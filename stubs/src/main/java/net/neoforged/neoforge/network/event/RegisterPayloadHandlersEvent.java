// Stand-in for NeoForge's net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent: only what the mod calls.
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Posted on the mod bus for registering payloads. */
public class RegisterPayloadHandlersEvent extends Event {
    // Both sides share one process and one build, so the version is never compared.
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar();
    }
}
