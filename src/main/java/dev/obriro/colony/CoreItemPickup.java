/*
 * Moves item entities lying near a unit into its container. The tick method throttles the scan to
 * every fifth tick, and collect offers each item to the container, then shrinks or discards the
 * item by the amount the container took.
 */
package dev.obriro.colony;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

public final class CoreItemPickup {
	private CoreItemPickup() {
	}

	/** Collects nearby items every fifth tick, staggered by entity id. */
	public static void tick(Mob unit, SimpleContainer inventory) {
		// floorMod keeps the result from going negative if the sum overflows; a unit with id 3
		// collects at tickCount 2, 7, 12.
		if (Math.floorMod(unit.tickCount + unit.getId(), 5) != 0)
			return;
		collect(unit, inventory);
	}

	public static void collect(Mob unit, SimpleContainer inventory) {
		if (!(unit.level() instanceof ServerLevel level))
			return;

		for (ItemEntity drop : level.getEntitiesOfClass(ItemEntity.class, unit.getBoundingBox().inflate(1.25),
				drop -> drop.isAlive() && !drop.hasPickUpDelay() && !drop.getItem().isEmpty())) {
			ItemStack offer = drop.getItem().copy();
			ItemStack refused = inventory.addItem(offer);
			// Taken from the copy's remainder, e.g. 64 offered and 10 refused gives 54 accepted.
			int accepted = drop.getItem().getCount() - refused.getCount();
			if (accepted <= 0)
				continue;
			unit.take(drop, accepted);
			if (refused.isEmpty())
				drop.discard();
			else
				drop.setItem(refused);
		}
	}
}
