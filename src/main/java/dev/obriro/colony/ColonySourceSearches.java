/*
 * Caches, per unit kind and item, the latest answer to a source search so that other units of the
 * colony can reuse it. get hands back an answer younger than KEPT_TICKS, and put overwrites the
 * answer under the same key. A cached position is taken as it stands, while noneFor decides
 * whether a cached empty answer may stand for a given unit's own search.
 */
package dev.obriro.colony;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import org.jetbrains.annotations.Nullable;

/**
 * The colony's units share their source searches: the last answer to "where is a gatherable X"
 * for each kind of unit, "none" included, kept for 10 s.
 */
public final class ColonySourceSearches {
    /**
     * 200 ticks is 10 s at 20 ticks a second; get and noneFor both accept only ages strictly below
     * it.
     */
    private static final long KEPT_TICKS = 200L;

    /** One search: what it found (null for none), whether the searcher had nothing set aside, who and when. */
    public record Found(@Nullable BlockPos pos, boolean clean, UUID by, long at) {
        /**
         * A shared "none" holds for this unit if the search excluded nothing, was its own, or the
         * unit's own last search found none too.
         */
        public boolean noneFor(Mob unit, @Nullable Long ownNoneAt, long now) {
            // Example: a search that set something aside (clean false), made by another unit, when
            // this unit has no empty result of its own (ownNoneAt null), gives false, so the unit
            // searches for itself.
            return pos == null && now - at < KEPT_TICKS && (clean || by.equals(unit.getUUID()) || ownNoneAt != null);
        }
    }

    private record Key(String kind, Item item) {}

    private final Map<Key, Found> found = new HashMap<>();

    @Nullable
    public Found get(String kind, Mob unit, Item item, long now) {
        Found last = found.get(new Key(kind, item));
        // Stored at 1000, it is returned at 1199 and gives null at 1200; an old entry stays in the
        // map until the same key is put again.
        return last == null || now - last.at() >= KEPT_TICKS ? null : last;
    }

    public void put(String kind, Mob unit, Item item, @Nullable BlockPos pos, boolean clean, long now) {
        found.put(new Key(kind, item), new Found(pos == null ? null : pos.immutable(), clean, unit.getUUID(), now));
    }
}
