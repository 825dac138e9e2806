// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: only what the mod calls.
package net.minecraft.world.entity.ai;

// The stand-in's mobs run goals only, so a brain holds no behaviours.
public class Brain<E> {
    public void removeAllBehaviors() {
    }
}
