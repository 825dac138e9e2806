// Stand-in for Minecraft's net.minecraft.world.entity.projectile.AbstractArrow: only what the mod calls.
package net.minecraft.world.entity.projectile;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;

public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private ItemStack pickupItem = ItemStack.EMPTY;
    @Nullable
    private ItemStack firedFromWeapon;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, LivingEntity owner, Level level, ItemStack pickupItem,
                            @Nullable ItemStack firedFromWeapon) {
        this(type, level);
        setPos(owner.getX(), owner.getEyeY() - 0.1, owner.getZ());
        setOwner(owner);
        this.pickupItem = pickupItem.copy();
        this.firedFromWeapon = firedFromWeapon;
    }

    public double getBaseDamage() {
        return baseDamage;
    }

    public void setBaseDamage(double baseDamage) {
        this.baseDamage = baseDamage;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    // Flies under gravity and hurts the first thing it may hit in its way, then is gone; an impact cancelled by
    // ProjectileImpactEvent lets it fly on past that thing.
    @Override
    public void tick() {
        super.tick();
        Vec3 motion = getDeltaMovement();
        AABB swept = getBoundingBox().expandTowards(motion).inflate(0.3);
        for (Entity hit : level().getEntities(this, swept, this::canHitEntity)) {
            if (NeoForge.EVENT_BUS.post(new ProjectileImpactEvent(this, new EntityHitResult(hit, hit.position()))).isCanceled()) continue;
            float damage = (float) Math.ceil(motion.length() * baseDamage);
            hit.hurt(damageSources().arrow(this, getOwner()), damage);
            discard();
            return;
        }
        move(MoverType.SELF, motion);
        setDeltaMovement(motion.scale(0.99).add(0.0, -0.05, 0.0));
        // Here the arrow is gone on landing or after 1200 ticks, unlike Minecraft, where it sticks
        // in the block and can be picked up.
        if (onGround() || tickCount > 1200) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putDouble("damage", baseDamage);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without "damage" sets it to 0 here; Minecraft keeps the value it had.
        baseDamage = tag.getDouble("damage");
    }
}
