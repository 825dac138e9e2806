// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: only what the mod calls.
package net.minecraft.world.level.gameevent;

public class GameEvent {
}
