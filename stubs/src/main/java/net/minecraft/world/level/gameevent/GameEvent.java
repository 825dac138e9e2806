// Stand-in for Minecraft's net.minecraft.world.level.gameevent.GameEvent: only what the mod calls.
package net.minecraft.world.level.gameevent;

/** A vibration kind; the stand-in has no listeners for them. */
public class GameEvent {
    public static final GameEvent ENTITY_DAMAGE = new GameEvent();
    public static final GameEvent ENTITY_DIE = new GameEvent();
}
