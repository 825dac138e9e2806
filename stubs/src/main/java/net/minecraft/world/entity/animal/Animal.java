// Stand-in for Minecraft's net.minecraft.world.entity.animal.Animal: only what the mod calls.
package net.minecraft.world.entity.animal;

import javax.annotation.Nullable;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Animal extends AgeableMob {
    private int inLove;

    protected Animal(EntityType<? extends Animal> type, Level level) {
        super(type, level);
    }

    /**
     * Abstract in Minecraft; here no stack is food.
     */
    public boolean isFood(ItemStack stack) {
        return false;
    }

    /**
     * The player is ignored here; Minecraft also records who caused the love.
     */
    public void setInLove(@Nullable Player player) {
        inLove = 600;
    }

    public void setInLoveTime(int ticks) {
        inLove = ticks;
    }

    @Override
    public void aiStep() {
        super.aiStep();
        if (inLove > 0) inLove--;
    }

    public boolean canFallInLove() {
        return inLove <= 0;
    }

    public boolean isInLove() {
        return inLove > 0;
    }

    public boolean canMate(Animal other) {
        return other != this && other.getClass() == getClass() && isInLove() && other.isInLove();
    }
}
