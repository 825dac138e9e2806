// Stand-in for Minecraft's net.minecraft.server.advancements.AdvancementVisibilityEvaluator: only what the mod calls.
package net.minecraft.server.advancements;

public class AdvancementVisibilityEvaluator {
    public static class Output {
    }
}
