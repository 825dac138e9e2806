/*
 * Creates the mod's two simple particle types and registers them under its ids when the particle
 * registry's event fires.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.RegisterEvent;

/** Holds the particle types. The fields stay null until register has run. */
public final class ModParticles {
    public static SimpleParticleType MIASMA_SEED;
    public static SimpleParticleType THORN;

    private ModParticles() {
    }

    public static void register(RegisterEvent event) {
        // Runs only for the particle type registry's event, which also assigns the fields.
        event.register(Registries.PARTICLE_TYPE, helper -> {
            // false: the particles obey the client's particle setting.
            MIASMA_SEED = new SimpleParticleType(false);
            THORN = new SimpleParticleType(false);
            helper.register(ObriRoMod.id("miasma_seed"), MIASMA_SEED);
            helper.register(ObriRoMod.id("thorn"), THORN);
        });
    }
}
