// Stand-in for Minecraft's net.minecraft.core.HolderLookup: only what the mod calls.
package net.minecraft.core;

public interface HolderLookup {
    /**
     * Provider declares no methods in this stub, unlike Minecraft's, which offers registry lookups
     * such as lookupOrThrow.
     */
    interface Provider {
    }
}
