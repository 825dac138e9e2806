// Stand-in for Minecraft's net.minecraft.world.phys.shapes.EntityCollisionContext: only what the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    public EntityCollisionContext(Entity entity) { this.entity = entity; }

    // Null when no entity asks.
    public Entity getEntity() { return entity; }
}
