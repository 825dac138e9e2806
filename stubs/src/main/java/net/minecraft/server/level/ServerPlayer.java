// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: only what the mod calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.network.chat.Component;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    private final PlayerAdvancements advancements;
    private GameType gameType = GameType.SURVIVAL;
    public ServerGamePacketListenerImpl connection;

    public ServerPlayer(ServerLevel level, GameProfile profile, PlayerAdvancements advancements) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.advancements = advancements;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    public boolean setGameMode(GameType gameType) {
        // Only the game type and abilities change here, unlike Minecraft, which also sets mayfly
        // and tells the client.
        if (this.gameType == gameType) return false;
        this.gameType = gameType;
        boolean creative = gameType == GameType.CREATIVE;
        boolean spectator = gameType == GameType.SPECTATOR;
        getAbilities().instabuild = creative;
        getAbilities().invulnerable = creative || spectator;
        getAbilities().flying = spectator || creative && getAbilities().flying;
        return true;
    }

    @Override
    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        // Only swaps the level here, unlike Minecraft, which moves the player across dimensions
        // with packets.
        if (level != level()) setLevel(level);
        moveTo(x, y, z, yRot, xRot);
    }

    // Chat goes to standard output, one line each, with whom it went to.
    @Override
    public void sendSystemMessage(Component message) {
        System.out.println("[to " + getGameProfile().getName() + "] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        System.out.println("[to " + getGameProfile().getName() + (actionBar ? ", action bar] " : "] ") + message.getString());
    }
}
