// Stand-in for Minecraft's net.minecraft.world.entity.ai.control.LookControl: only what the mod calls.
package net.minecraft.world.entity.ai.control;

public class LookControl {
}
