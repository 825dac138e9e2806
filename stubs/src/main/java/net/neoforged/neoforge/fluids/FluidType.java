// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidType: only what the mod calls.
package net.neoforged.neoforge.fluids;

public class FluidType {
}
