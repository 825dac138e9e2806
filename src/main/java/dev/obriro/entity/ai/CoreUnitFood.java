/*
 * Keeps a hurt unit fed. Each tick below half health it eats from its own pack if it is a laborer
 * carrying food; otherwise it picks the first food found in the core's shared storage, walks there
 * and takes one item. Pending trips live in a weak map keyed by mob, so they vanish with the mob
 * and are never saved. Every path that finishes or abandons a trip removes its entry. The boolean
 * from tick tells the caller the unit is busy this tick, and eating heals by the food's nutrition,
 * with sound and particles.
 */
package dev.obriro.entity.ai;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.CoreLaborer;
import dev.obriro.colony.CoreMovement;
import dev.obriro.colony.SharedStorage;
import dev.obriro.colony.UnitMind;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * A hurt unit's food trip: below half health it eats food from its pack, or walks to the storage
 * that holds some, takes one and eats it there. Each bite heals its nutrition. Trips are not saved.
 */
public final class CoreUnitFood {
    /**
     * 600 ticks at 20 per second is 30 seconds, counted from when the trip was found, not from
     * when the walk began.
     */
    private static final int GIVE_UP_TICKS = 600;    // half a minute to reach the food

    /** A trip under way: the food, where it is stored, and when it started. */
    private record Trip(Item food, BlockPos at, long since) {
    }

    /**
     * Weak keys let a removed or unloaded mob drop its trip without any cleanup call.
     */
    private static final Map<Mob, Trip> TRIPS = new WeakHashMap<>();

    private CoreUnitFood() {
    }

    /** Whether the unit is on a food trip now. */
    public static boolean onTrip(Mob unit) {
        return TRIPS.containsKey(unit);
    }

    /** @return true while the unit is busy eating or fetching food this tick. */
    public static boolean tick(Mob unit, CoreBlockEntity core) {
        // A client-side call, or a unit at or above half health (10 of 20 health), clears any trip
        // and does nothing; at 9.5 of 20 it acts.
        if (!(unit.level() instanceof ServerLevel level) || unit.getHealth() >= unit.getMaxHealth() * 0.5F) {
            TRIPS.remove(unit);
            return false;
        }
        // The pack comes first: the first food slot in slot order gives up one item, and any
        // storage trip is dropped.
        if (unit instanceof CoreLaborer laborer) {
            for (int slot = 0; slot < laborer.inventory().getContainerSize(); slot++) {
                if (ColonyBiomass.isFood(laborer.inventory().getItem(slot))) {
                    eat(level, unit, laborer.inventory().removeItem(slot, 1));
                    TRIPS.remove(unit);
                    return true;
                }
            }
        }
        Trip trip = TRIPS.get(unit);
        // Giving up removes the trip, so a unit still hurt on the next call starts a fresh search
        // with a fresh clock.
        if (trip != null && level.getGameTime() - trip.since() > GIVE_UP_TICKS) {
            UnitMind.failed(unit, "Could not get to the food in storage");
            TRIPS.remove(unit);
            return false;
        }
        if (trip == null) {
            // find stamps the current game time, which starts the give-up clock.
            trip = find(level, core);
            if (trip == null) return false;
            TRIPS.put(unit, trip);
        }
        UnitMind.think(unit, "Hurt: fetching food from storage", trip.at());
        // Returning true while walking keeps the caller from handing the unit other work.
        if (!core.storageInReach(unit, trip.at())) {
            CoreMovement.moveToWorkPosition(unit, trip.at());
            return true;
        }
        // The trip ends here whether or not the take succeeds; if the food has gone meanwhile,
        // taken is empty, false is returned, and the next call searches again.
        ItemStack taken = core.takeStoredNear(unit, trip.food(), 1);
        TRIPS.remove(unit);
        if (taken.isEmpty()) return false;
        eat(level, unit, taken);
        return true;
    }

    /** The first stored food and where it lies, or null when storage holds none. */
    @Nullable
    private static Trip find(ServerLevel level, CoreBlockEntity core) {
        // The order of locations and slots decides which food is chosen; the trip keeps the item
        // type and the storage position, not the slot.
        for (SharedStorage.StorageLocation location : SharedStorage.locations(level, core)) {
            for (int slot = 0; slot < location.container().getContainerSize(); slot++) {
                ItemStack stack = location.container().getItem(slot);
                if (ColonyBiomass.isFood(stack)) return new Trip(stack.getItem(), location.pos(), level.getGameTime());
            }
        }
        return null;
    }

    /**
     * The stack has already been taken by the caller, so a stack without a food component is
     * simply lost with no healing.
     */
    private static void eat(ServerLevel level, Mob unit, ItemStack food) {
        FoodProperties properties = food.get(DataComponents.FOOD);
        if (properties == null) return;
        // Heals hit points equal to nutrition: bread's 5 nutrition restores 5 health.
        unit.heal(properties.nutrition());
        // Pitch varies randomly between 0.9 and 1.1.
        unit.playSound(SoundEvents.GENERIC_EAT, 0.8F, 0.9F + unit.getRandom().nextFloat() * 0.2F);
        // Six particles showing the food's own texture burst at eye height.
        level.sendParticles(new ItemParticleOption(ParticleTypes.ITEM, food), unit.getX(), unit.getEyeY(), unit.getZ(),
                6, 0.2, 0.1, 0.2, 0.05);
        UnitMind.think(unit, "Ate " + food.getHoverName().getString(), null);
    }
}
