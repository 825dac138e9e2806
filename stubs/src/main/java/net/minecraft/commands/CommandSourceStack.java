// Stand-in for Minecraft's net.minecraft.commands.CommandSourceStack: only what the mod calls.
package net.minecraft.commands;

import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

// Who runs a command: feedback goes to standard output as "[to NAME] text".
public class CommandSourceStack {
    private final String name;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final MinecraftServer server;
    private final Entity entity;
    private final boolean silent;

    public CommandSourceStack(String name, Vec3 position, ServerLevel level, int permission, MinecraftServer server,
            Entity entity, boolean silent) {
        this.name = name;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.server = server;
        this.entity = entity;
        this.silent = silent;
    }

    public CommandSourceStack withPermission(int level) {
        return new CommandSourceStack(name, position, this.level, level, server, entity, silent);
    }

    public CommandSourceStack withSuppressedOutput() {
        return new CommandSourceStack(name, position, level, permission, server, entity, true);
    }

    public boolean hasPermission(int level) { return permission >= level; }
    public Vec3 getPosition() { return position; }
    public ServerLevel getLevel() { return level; }
    public MinecraftServer getServer() { return server; }
    public ServerPlayer getPlayer() { return entity instanceof ServerPlayer player ? player : null; }

    /**
     * The broadcast flag is ignored here; Minecraft may also relay the message to operators when
     * it is true.
     */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (!silent) System.out.println("[to " + name + "] " + message.get().getString());
    }

    public void sendFailure(Component message) {
        if (!silent) System.out.println("[to " + name + "] " + message.getString());
    }
}
