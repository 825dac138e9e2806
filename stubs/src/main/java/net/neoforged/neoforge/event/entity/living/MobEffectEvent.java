// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.MobEffectEvent: only what the mod calls.
package net.neoforged.neoforge.event.entity.living;

public class MobEffectEvent {
    public static class Added {
    }
    public static class Applicable {
    }
    public static class Expired {
    }
    public static class Remove {
    }
}
