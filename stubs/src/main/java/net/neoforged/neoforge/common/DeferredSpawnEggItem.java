// Stand-in for NeoForge's net.neoforged.neoforge.common.DeferredSpawnEggItem: only what the mod calls.
package net.neoforged.neoforge.common;

import java.util.function.Supplier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.SpawnEggItem;

/** A spawn egg made before its entity type is registered; the type is taken from its supplier when the egg is used. */
public class DeferredSpawnEggItem extends SpawnEggItem {
    private final Supplier<? extends EntityType<? extends Mob>> type;

    public DeferredSpawnEggItem(Supplier<? extends EntityType<? extends Mob>> type, int backgroundColor,
            int highlightColor, Item.Properties properties) {
        super(null, backgroundColor, highlightColor, properties);
        // Unlike NeoForge's, this stub never adds the egg to the spawn-egg lookup by entity type.
        this.type = type;
    }

    @Override
    protected EntityType<?> getDefaultType() {
        return type.get();
    }
}
