// Stand-in for NeoForge's net.neoforged.neoforge.entity.PartEntity: only what the mod calls.
package net.neoforged.neoforge.entity;

import net.minecraft.world.entity.Entity;

/** One hitbox of a multi-part entity; it lives beside its parent and is not saved. */
public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.getType(), parent.level());
        this.parent = parent;
    }

    public T getParent() {
        return parent;
    }
}
