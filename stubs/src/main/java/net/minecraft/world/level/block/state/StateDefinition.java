// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: only what the mod calls.
package net.minecraft.world.level.block.state;

public class StateDefinition {
    public static class Builder {
    }
}
