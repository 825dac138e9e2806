// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer: only what the mod calls.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

/** The player the client plays as, in the game mode the server gave it. */
public class LocalPlayer extends Player {
    public final ClientPacketListener connection;
    /**
     * Minecraft's player looks its mode up from what the server sent rather than keeping this
     * field.
     */
    private GameType gameMode = GameType.SURVIVAL;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.connection = connection;
    }

    /** As the server tells the client its player's game mode. */
    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    @Override
    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }
}
