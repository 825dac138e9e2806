// Stand-in for NeoForge's net.neoforged.fml.event.lifecycle.FMLClientSetupEvent: only what the mod calls.
package net.neoforged.fml.event.lifecycle;

import net.neoforged.bus.api.Event;

/** Posted on the mod bus after registration, on the client only. */
public class FMLClientSetupEvent extends Event {
    /** Setup is posted on the main thread here, so the work runs at once. */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
