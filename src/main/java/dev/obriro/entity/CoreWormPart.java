/*
 * One cube hitbox of a worm's body, which the worm moves through place. Its size is fixed at
 * construction, and it can always be targeted.
 */
package dev.obriro.entity;

import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;

/** One segment of a worm's body: it carries the hitbox, and hits on it land on the worm. Never saved. */
public final class CoreWormPart extends CoreBodyPart<CoreWormEntity> {
    private final EntityDimensions size;

    /** Segment {@code index} from the head, with a cube hitbox of side {@code size}. */
    public CoreWormPart(CoreWormEntity worm, int index, float size) {
        super(worm);
        this.size = EntityDimensions.scalable(size, size);
        // refreshDimensions reads getDimensions, so size must be assigned first; otherwise the
        // cube size would not be used.
        refreshDimensions();
    }

    /** Moves the segment to {@code at}; a fresh placing also drops the previous position, so it jumps there. */
    public void place(Vec3 at, boolean fresh) {
        // Keeping the old position before moving lets the step be interpolated. A fresh place
        // copies the new position into the old one instead, so the segment is not drawn sliding
        // from its last spot.
        if (!fresh) setOldPosAndRot();
        setPos(at);
        if (fresh) setOldPosAndRot();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return size;
    }

    @Override
    public boolean isPickable() {
        return true;
    }
}
