// Stand-in for Jade's API's snownee.jade.api.IServerDataProvider: only what the mod calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/** Writes server-side data for what a player looks at, to be read by a client component. */
public interface IServerDataProvider<T extends Accessor<?>> {
    void appendServerData(CompoundTag data, T accessor);

    ResourceLocation getUid();
}
