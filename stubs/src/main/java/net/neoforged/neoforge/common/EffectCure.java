// Stand-in for NeoForge's net.neoforged.neoforge.common.EffectCure: only what the mod calls.
package net.neoforged.neoforge.common;

/** A way an effect can be cured; an effect names the cures it accepts. */
public final class EffectCure {
    EffectCure() {
    }
}
