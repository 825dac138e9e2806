package dev.obriro.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.entity.PartEntity;

/** One segment of a worm's body: it carries the hitbox, and hits on it land on the worm. Never saved. */
public final class CoreWormPart extends PartEntity<CoreWormEntity> {
    private final EntityDimensions size;

    /** Segment {@code index} from the head, with a cube hitbox of side {@code size}. */
    public CoreWormPart(CoreWormEntity worm, int index, float size) {
        super(worm);
        this.size = EntityDimensions.scalable(size, size);
        this.noPhysics = true;
        refreshDimensions();
    }

    /** Moves the segment to {@code at}; a fresh placing also drops the previous position, so it jumps there. */
    public void place(Vec3 at, boolean fresh) {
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

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return !isInvulnerableTo(source) && getParent().hurt(source, amount);
    }

    @Override
    public boolean is(Entity entity) {
        return this == entity || getParent() == entity;
    }

    @Override
    public boolean shouldBeSaved() {
        return false;
    }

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
