/*
 * Holds the capsule's three item slots and a smoke counter. smokeFor sets the counter, and
 * serverTick spends it one tick at a time, sending a puff of particles on every fourth value. Both
 * the items and the counter are saved and loaded, and createMenu builds a MessageCapsuleMenu over
 * this container.
 */
package dev.obriro.block.entity;

import dev.obriro.registry.ModBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** The capsule's three slots, and the smoke of a fresh crash. */
public final class MessageCapsuleBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOTS = 3;

    /**
     * There are always exactly SLOTS entries; empty slots hold ItemStack.EMPTY, never null.
     */
    private NonNullList<ItemStack> items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
    /** Ticks of smoke still to come. */
    private int smoke;

    public MessageCapsuleBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.MESSAGE_CAPSULE, pos, state);
    }

    /** Smokes for this many ticks. */
    public void smokeFor(int ticks) {
        // A new call replaces any smoke still left rather than adding to it.
        smoke = ticks;
        setChanged();
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, MessageCapsuleBlockEntity capsule) {
        // An idle capsule returns before touching anything, so it is not marked changed every
        // tick.
        if (capsule.smoke <= 0 || !(level instanceof ServerLevel server)) return;
        capsule.smoke--;
        // The entity is marked changed each tick so the saved count follows the countdown. For
        // smokeFor(20) the counter goes 19 down to 0, and puffs come at 16, 12, 8, 4 and 0: five
        // puffs in all.
        capsule.setChanged();
        // A puff every fourth tick.
        if (capsule.smoke % 4 == 0)
            server.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, pos.getX() + 0.5, pos.getY() + 0.8,
                    pos.getZ() + 0.5, 1, 0.15, 0.05, 0.15, 0.01);
    }

    @Override
    protected Component getDefaultName() {
        // This translation key gives the menu's title.
        return Component.translatable("container.core_colony.message_capsule");
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    @Override
    protected void setItems(NonNullList<ItemStack> items) {
        this.items = items;
    }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new MessageCapsuleMenu(id, inventory, this);
    }

    @Override
    public int getContainerSize() {
        return SLOTS;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ContainerHelper.saveAllItems(tag, items, registries);
        // Saving the counter lets a crash keep smoking after a reload; a tag without the key reads
        // back as 0, which means no smoke.
        tag.putInt("Smoke", smoke);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A fresh list is made first because loadAllItems only fills the slots present in the tag;
        // otherwise stale stacks would survive in the slots it skips.
        items = NonNullList.withSize(SLOTS, ItemStack.EMPTY);
        ContainerHelper.loadAllItems(tag, items, registries);
        smoke = tag.getInt("Smoke");
    }
}
