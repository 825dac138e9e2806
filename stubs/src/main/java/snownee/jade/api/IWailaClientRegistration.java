// Stand-in for Jade's API's snownee.jade.api.IWailaClientRegistration: only what the mod calls.
package snownee.jade.api;

import java.util.function.BiConsumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Block;
import snownee.jade.api.ui.IBoxElement;

public interface IWailaClientRegistration {
    void registerEntityComponent(IEntityComponentProvider provider, Class<? extends Entity> entityClass);

    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);

    /** Called with each finished tooltip box before it is shown. */
    void addTooltipCollectedCallback(BiConsumer<IBoxElement, Accessor<?>> callback);
}
