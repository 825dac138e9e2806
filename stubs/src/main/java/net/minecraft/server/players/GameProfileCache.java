// Stand-in for Minecraft's net.minecraft.server.players.GameProfileCache: only what the mod calls.
package net.minecraft.server.players;

import com.mojang.authlib.GameProfile;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

/** Profiles of players seen by this server. */
public class GameProfileCache {
    private final Map<UUID, GameProfile> profiles = new HashMap<>();

    /**
     * Kept in memory only, unlike Minecraft's cache, which saves profiles to a file.
     */
    public void add(GameProfile profile) { profiles.put(profile.getId(), profile); }

    public Optional<GameProfile> get(UUID id) { return Optional.ofNullable(profiles.get(id)); }
}
