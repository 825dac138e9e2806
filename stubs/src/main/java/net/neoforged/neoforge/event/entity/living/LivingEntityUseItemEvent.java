// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent: only what the mod calls.
package net.neoforged.neoforge.event.entity.living;

public class LivingEntityUseItemEvent {
    public static class Finish {
    }
    public static class Start {
    }
    public static class Tick {
    }
}
