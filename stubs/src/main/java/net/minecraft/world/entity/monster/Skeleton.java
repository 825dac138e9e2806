// Stand-in for Minecraft's net.minecraft.world.entity.monster.Skeleton: only what the mod calls.
package net.minecraft.world.entity.monster;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FleeSunGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.RangedBowAttackGoal;
import net.minecraft.world.entity.ai.goal.RestrictSunGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Skeleton extends Monster implements RangedAttackMob {
    private final RangedBowAttackGoal<Skeleton> bowGoal = new RangedBowAttackGoal<>(this, 1.0, 20, 15.0F);
    private final MeleeAttackGoal meleeGoal = new MeleeAttackGoal(this, 1.2, false);
    private boolean freezeConverting;

    public Skeleton(EntityType<? extends Skeleton> type, Level level) {
        super(type, level);
        reassessWeaponGoal();
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.createMonsterAttributes().add(Attributes.MOVEMENT_SPEED, 0.25);
    }

    @Override
    public void aiStep() {
        if (isAlive() && isSunBurnTick() && getItemBySlot(EquipmentSlot.HEAD).isEmpty()) igniteForSeconds(8.0F);
        super.aiStep();
    }

    @Override
    protected void registerGoals() {
        goalSelector.addGoal(2, new RestrictSunGoal(this));
        goalSelector.addGoal(3, new FleeSunGoal(this, 1.0));
        goalSelector.addGoal(5, new RandomStrollGoal(this, 1.0));
        targetSelector.addGoal(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, null));
    }

    public void setFreezeConverting(boolean freezeConverting) {
        this.freezeConverting = freezeConverting;
    }

    // The stand-in has no powder snow, so a skeleton never turns into a stray.
    protected void doFreezeConversion() {
    }

    public void reassessWeaponGoal() {
        if (level().isClientSide) return;
        goalSelector.removeGoal(meleeGoal);
        goalSelector.removeGoal(bowGoal);
        // Only the main hand is checked and the draw interval stays 20; Minecraft also accepts a
        // bow in the off hand and slows to 40 ticks off hard difficulty.
        goalSelector.addGoal(4, getMainHandItem().is(Items.BOW) ? bowGoal : meleeGoal);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        super.setItemSlot(slot, stack);
        reassessWeaponGoal();
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        reassessWeaponGoal();
    }

    // Looses an arrow from the bow straight at the target's middle.
    @Override
    public void performRangedAttack(LivingEntity target, float pull) {
        AbstractArrow arrow = getArrow(new ItemStack(Items.ARROW), pull, getMainHandItem());
        // No arc or spread here; Minecraft aims at a third of the target's height, adds a fifth of
        // the horizontal distance and scatters by difficulty.
        arrow.shoot(target.getX() - getX(), target.getY() + target.getBbHeight() * 0.5 - arrow.getY(), target.getZ() - getZ(), 1.6F, 0.0F);
        level().addFreshEntity(arrow);
    }

    protected AbstractArrow getArrow(ItemStack arrow, float velocity, @Nullable ItemStack bow) {
        return new Arrow(level(), this, arrow.copyWithCount(1), bow);
    }
}
