// Stand-in for Jade's API's snownee.jade.api.Accessor: only what the mod calls.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** What the player looks at, with the data the server sent for it. */
public interface Accessor<T> {
    Level getLevel();

    Player getPlayer();

    CompoundTag getServerData();

    boolean isServerConnected();

    ItemStack getPickedResult();
}
