// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: only what the mod calls.
package net.neoforged.neoforge.fluids;

/** A fluid's kind; the mod only receives it in fluid hooks. */
public class FluidType {
}
