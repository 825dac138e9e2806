// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingDamageEvent: only what the mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingDamageEvent {
    public static class Pre {
    }
}
