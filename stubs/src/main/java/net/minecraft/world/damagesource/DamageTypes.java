// Stand-in for Minecraft's net.minecraft.world.damagesource.DamageTypes: only what the mod calls.
package net.minecraft.world.damagesource;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DamageTypes {
    private static final Map<ResourceKey<DamageType>, DamageType> VANILLA = new LinkedHashMap<>();
    public static final ResourceKey<DamageType> ARROW = key("arrow", "arrow");
    public static final ResourceKey<DamageType> CRAMMING = key("cramming", "cramming");
    public static final ResourceKey<DamageType> DROWN = key("drown", "drown");
    public static final ResourceKey<DamageType> DRY_OUT = key("dry_out", "dryout");
    public static final ResourceKey<DamageType> EXPLOSION = key("explosion", "explosion");
    public static final ResourceKey<DamageType> FALL = key("fall", "fall");
    public static final ResourceKey<DamageType> FELL_OUT_OF_WORLD = key("out_of_world", "outOfWorld");
    public static final ResourceKey<DamageType> FLY_INTO_WALL = key("fly_into_wall", "flyIntoWall");
    public static final ResourceKey<DamageType> GENERIC = key("generic", "generic");
    public static final ResourceKey<DamageType> GENERIC_KILL = key("generic_kill", "genericKill");
    public static final ResourceKey<DamageType> IN_WALL = key("in_wall", "inWall");
    public static final ResourceKey<DamageType> LIGHTNING_BOLT = key("lightning_bolt", "lightningBolt");
    public static final ResourceKey<DamageType> MAGIC = key("magic", "magic");
    public static final ResourceKey<DamageType> MOB_ATTACK = key("mob_attack", "mob");
    public static final ResourceKey<DamageType> ON_FIRE = key("on_fire", "onFire");
    public static final ResourceKey<DamageType> STARVE = key("starve", "starve");
    public static final ResourceKey<DamageType> WITHER = key("wither", "wither");

    private static ResourceKey<DamageType> key(String id, String msgId) {
        ResourceKey<DamageType> key = ResourceKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace(id));
        VANILLA.put(key, new DamageType(msgId));
        return key;
    }

    // Fills a level's damage type registry with the vanilla types above.
    public static void bootstrap(Registry<DamageType> registry) {
        // Only message ids go in, whereas Minecraft's bootstrap also gives each type its scaling,
        // exhaustion and effects.
        VANILLA.forEach((key, type) -> Registry.register(registry, key.location(), type));
    }
}
