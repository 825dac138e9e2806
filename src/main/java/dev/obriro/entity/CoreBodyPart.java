/*
 * Passes damage from a hitbox on to the entity it belongs to, and makes the hitbox count as that
 * entity in identity checks. It keeps no synced or saved data of its own.
 */
package dev.obriro.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.entity.PartEntity;

/** A hitbox of a bigger body: hits on it land on the body while it is pickable. Never saved. */
abstract class CoreBodyPart<T extends Entity> extends PartEntity<T> {
    CoreBodyPart(T body) {
        super(body);
        // The part moves without colliding with blocks.
        this.noPhysics = true;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The parent is only hurt while the part is pickable and not immune to the source; the
        // result is whether the parent took the hit.
        return isPickable() && !isInvulnerableTo(source) && getParent().hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        // An identity check against either the part or its parent matches, so a hit on the part
        // counts as a hit on the body.
        return this == entity || getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

    /**
     * No data is synced or stored for the part, so these hooks stay empty.
     */
    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
