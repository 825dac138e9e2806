/*
 * Gives a turret one extra hitbox that can be switched on and off. set places the box at the
 * turret's position, and isPickable lets the part be targeted only while a box is carried.
 */
package dev.obriro.entity;

import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** One extra hitbox of a turret's shape; hits on it land on the turret. Never saved. */
public final class CoreTurretPart extends CoreBodyPart<CoreTurretEntity> {
    private boolean carries;

    public CoreTurretPart(CoreTurretEntity turret) {
        super(turret);
    }

    /** Carries {@code box}, given relative to the turret's position, or no box at all when null. */
    public void set(@Nullable AABB box) {
        carries = box != null;
        // A null box becomes a zero-size box at the turret's position, so the part still follows
        // its parent but can never be picked.
        AABB at = (box != null ? box : new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)).move(getParent().position());
        // The part stands at the box's bottom centre; for example, a box from x 1 to 3 puts it at
        // x 2, with y at minY.
        setPosRaw((at.minX + at.maxX) / 2.0, at.minY, (at.minZ + at.maxZ) / 2.0);
        setBoundingBox(at);
    }

    @Override
    public boolean isPickable() {
        return carries;
    }
}
