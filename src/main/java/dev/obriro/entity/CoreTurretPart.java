package dev.obriro.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.entity.PartEntity;

import org.jetbrains.annotations.Nullable;

/** One extra hitbox of a turret's shape; hits on it land on the turret. Never saved. */
public final class CoreTurretPart extends PartEntity<CoreTurretEntity> {
    private boolean carries;

    public CoreTurretPart(CoreTurretEntity turret) {
        super(turret);
        this.noPhysics = true;
    }

    /** Carries {@code box}, given relative to the turret's position, or no box at all when null. */
    public void set(@Nullable AABB box) {
        carries = box != null;
        AABB at = (box != null ? box : new AABB(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)).move(getParent().position());
        setPosRaw((at.minX + at.maxX) / 2.0, at.minY, (at.minZ + at.maxZ) / 2.0);
        setBoundingBox(at);
    }

    @Override
    public boolean isPickable() {
        return carries;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return carries && !isInvulnerableTo(source) && getParent().hurt(source, amount);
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
