// Stand-in for NeoForge's net.neoforged.neoforge.common.EffectCures: only what the mod calls.
package net.neoforged.neoforge.common;

public class EffectCures {
}
