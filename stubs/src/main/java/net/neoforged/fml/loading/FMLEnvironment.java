// Stand-in for NeoForge's net.neoforged.fml.loading.FMLEnvironment: only what the mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** The side this process runs; the start sets CLIENT when it runs a client too. */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
