// Stand-in for NeoForge's net.neoforged.neoforge.event.entity.player.PlayerEvent: only what the mod calls.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public abstract class PlayerEvent extends LivingEvent {
    protected PlayerEvent(Player player) {
        super(player);
    }

    @Override
    public Player getEntity() {
        return (Player) super.getEntity();
    }

    /** Posted as a player's mining speed on a block is worked out; cancelling stops the mining. */
    public static class BreakSpeed extends PlayerEvent implements ICancellableEvent {
        private final BlockState state;

        public BreakSpeed(Player player, BlockState state) {
            super(player);
            this.state = state;
        }

        public BlockState getState() {
            return state;
        }
    }

    public static class PlayerLoggedInEvent extends PlayerEvent {
        public PlayerLoggedInEvent(Player player) {
            super(player);
        }
    }

    public static class PlayerLoggedOutEvent extends PlayerEvent {
        public PlayerLoggedOutEvent(Player player) {
            super(player);
        }
    }
}
