/*
 * Two checks for keeping the colony from littering: litterLeftOut judges a death's drops by what
 * killed the body, and wormDropsHere forbids loot inside the Dome of any loaded Core.
 */
package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.Collection;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Keeps the colony from littering: its kills leave no drops, and its worms drop no loot inside a
 * Dome.
 */
public final class ColonyLitter {
    private ColonyLitter() {
    }

    /**
     * Whether a death's drops are left out: a body other than a player, killed by one of the
     * colony's bodies or its thralls.
     */
    public static boolean litterLeftOut(LivingEntity dead, DamageSource source, Collection<ItemEntity> drops) {
        // Players always keep their drops, an empty drop list has nothing to leave out, and deaths
        // outside a server level are never judged.
        if (dead instanceof Player || drops.isEmpty() || !(dead.level() instanceof ServerLevel)) return false;
        // The killer is the source's entity; it counts when it is CoreLinked or a thrall, and a
        // death with no entity behind it keeps its drops.
        return source.getEntity() instanceof CoreLinked || source.getEntity() != null && ColonyThralls.is(source.getEntity());
    }

    /** Whether a worm's loot may drop here: anywhere outside the Dome of a loaded Core. */
    public static boolean wormDropsHere(ServerLevel level, BlockPos pos) {
        // One loaded Core whose Dome holds the position is enough to forbid the drop; Cores in
        // unloaded chunks are not checked.
        for (CoreBlockEntity core : LoadedCoreIndex.loaded(level)) {
            if (ColonyCarcasses.insideTheDome(core.seat(), pos)) return false;
        }
        return true;
    }
}
