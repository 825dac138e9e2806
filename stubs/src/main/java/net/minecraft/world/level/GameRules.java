// Stand-in for Minecraft's net.minecraft.world.level.GameRules: only what the mod calls.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import javax.annotation.Nullable;
import net.minecraft.server.MinecraftServer;

/** A server's rule values; each rule key knows how to make its default value. */
public class GameRules {
    private static final Map<String, Key<?>> BY_NAME = new HashMap<>();
    public static final Key<BooleanValue> RULE_DOMOBLOOT = register("doMobLoot", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOBLOCKDROPS = register("doTileDrops", Category.DROPS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DAYLIGHT = register("doDaylightCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DOMOBSPAWNING = register("doMobSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_WEATHER_CYCLE = register("doWeatherCycle", Category.UPDATES, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_FORGIVE_DEAD_PLAYERS = register("forgiveDeadPlayers", Category.MOBS, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_UNIVERSAL_ANGER = register("universalAnger", Category.MOBS, BooleanValue.create(false));
    public static final Key<BooleanValue> RULE_DO_PATROL_SPAWNING = register("doPatrolSpawning", Category.SPAWNING, BooleanValue.create(true));
    public static final Key<BooleanValue> RULE_DO_TRADER_SPAWNING = register("doTraderSpawning", Category.SPAWNING, BooleanValue.create(true));

    private final Map<Key<?>, Object> values = new HashMap<>();

    public static <T> Key<T> register(String id, Category category, Type<T> type) {
        Key<T> key = new Key<>(type);
        // A repeated id silently replaces the earlier key and the category is dropped, while
        // Minecraft throws on a duplicate registration.
        BY_NAME.put(id, key);
        return key;
    }

    /** The rule registered under that name, for the gamerule command. */
    @Nullable
    public static Key<?> byName(String id) { return BY_NAME.get(id); }

    @SuppressWarnings("unchecked")
    public <T> T getRule(Key<T> key) { return (T) values.computeIfAbsent(key, k -> key.type.maker.get()); }

    public boolean getBoolean(Key<BooleanValue> key) { return getRule(key).get(); }

    public enum Category { PLAYER, MOBS, SPAWNING, DROPS, UPDATES, CHAT, MISC }

    public static final class Key<T> {
        private final Type<T> type;

        Key(Type<T> type) { this.type = type; }
    }

    public static final class Type<T> {
        private final Supplier<T> maker;

        Type(Supplier<T> maker) { this.maker = maker; }
    }

    public static class BooleanValue {
        private boolean value;

        BooleanValue(boolean value) { this.value = value; }

        public static Type<BooleanValue> create(boolean value) { return new Type<>(() -> new BooleanValue(value)); }

        public boolean get() { return value; }

        /**
         * The server argument is ignored, so no change callback runs, unlike Minecraft, which
         * calls the rule's change hook with it.
         */
        public void set(boolean value, MinecraftServer server) { this.value = value; }
    }
}
