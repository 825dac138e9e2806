// Stand-in for NeoForge's net.neoforged.neoforge.common.EffectCures: only what the mod calls.
package net.neoforged.neoforge.common;

public final class EffectCures {
    // Milk is what the host cures with by default; the mod's effects leave it out of their set.
    public static final EffectCure MILK = new EffectCure();
    public static final EffectCure PROTECTED_BY_TOTEM = new EffectCure();

    private EffectCures() {
    }
}
