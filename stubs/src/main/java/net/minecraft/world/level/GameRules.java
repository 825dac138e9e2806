// Stand-in for Minecraft's net.minecraft.world.level.GameRules: only what the mod calls.
package net.minecraft.world.level;

public class GameRules {
    public static class BooleanValue {
    }
    public static class Key {
    }
}
