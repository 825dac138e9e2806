// Stand-in for Minecraft's net.minecraft.sounds.SoundEvents: only what the mod calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final Holder<SoundEvent> ARMOR_EQUIP_LEATHER = registerForHolder("armor_equip_leather");
    public static final Holder<SoundEvent> NOTE_BLOCK_PLING = registerForHolder("note_block_pling");
    public static final SoundEvent ANVIL_LAND = register("anvil_land");
    public static final SoundEvent BARREL_CLOSE = register("barrel_close");
    public static final SoundEvent BARREL_OPEN = register("barrel_open");
    public static final SoundEvent BEACON_ACTIVATE = register("beacon_activate");
    public static final SoundEvent BEACON_DEACTIVATE = register("beacon_deactivate");
    public static final SoundEvent CAVE_VINES_BREAK = register("cave_vines_break");
    public static final SoundEvent CAVE_VINES_HIT = register("cave_vines_hit");
    public static final SoundEvent CAVE_VINES_PLACE = register("cave_vines_place");
    public static final SoundEvent CHEST_CLOSE = register("chest_close");
    public static final SoundEvent CHEST_LOCKED = register("chest_locked");
    public static final SoundEvent CHEST_OPEN = register("chest_open");
    public static final SoundEvent CHORUS_FLOWER_GROW = register("chorus_flower_grow");
    public static final SoundEvent FROGLIGHT_PLACE = register("froglight_place");
    public static final SoundEvent GENERIC_BIG_FALL = register("generic_big_fall");
    public static final SoundEvent GENERIC_EAT = register("generic_eat");
    public static final SoundEvent GENERIC_SMALL_FALL = register("generic_small_fall");
    public static final SoundEvent GRASS_PLACE = register("grass_place");
    public static final SoundEvent HONEY_BLOCK_PLACE = register("honey_block_place");
    public static final SoundEvent HONEY_BLOCK_SLIDE = register("honey_block_slide");
    public static final SoundEvent ITEM_BREAK = register("item_break");
    public static final SoundEvent LAVA_POP = register("lava_pop");
    public static final SoundEvent LEASH_KNOT_BREAK = register("leash_knot_break");
    public static final SoundEvent LEASH_KNOT_PLACE = register("leash_knot_place");
    public static final SoundEvent LLAMA_SPIT = register("llama_spit");
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("player_attack_crit");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("player_attack_sweep");
    public static final SoundEvent RAVAGER_ROAR = register("ravager_roar");
    public static final SoundEvent ROOTED_DIRT_BREAK = register("rooted_dirt_break");
    public static final SoundEvent ROOTS_BREAK = register("roots_break");
    public static final SoundEvent SCULK_BLOCK_BREAK = register("sculk_block_break");
    public static final SoundEvent SCULK_BLOCK_HIT = register("sculk_block_hit");
    public static final SoundEvent SCULK_BLOCK_SPREAD = register("sculk_block_spread");
    public static final SoundEvent SCULK_SHRIEKER_BREAK = register("sculk_shrieker_break");
    public static final SoundEvent SCULK_SHRIEKER_SHRIEK = register("sculk_shrieker_shriek");
    public static final SoundEvent SHEEP_SHEAR = register("sheep_shear");
    public static final SoundEvent SHULKER_BULLET_HIT = register("shulker_bullet_hit");
    public static final SoundEvent SHULKER_BULLET_HURT = register("shulker_bullet_hurt");
    public static final SoundEvent SHULKER_CLOSE = register("shulker_close");
    public static final SoundEvent SHULKER_OPEN = register("shulker_open");
    public static final SoundEvent SHULKER_SHOOT = register("shulker_shoot");
    public static final SoundEvent SKELETON_SHOOT = register("skeleton_shoot");
    public static final SoundEvent SLIME_BLOCK_BREAK = register("slime_block_break");
    public static final SoundEvent SLIME_BLOCK_PLACE = register("slime_block_place");
    public static final SoundEvent SLIME_DEATH = register("slime_death");
    public static final SoundEvent SLIME_SQUISH = register("slime_squish");
    public static final SoundEvent SLIME_SQUISH_SMALL = register("slime_squish_small");
    public static final SoundEvent SNIFFER_EGG_HATCH = register("sniffer_egg_hatch");
    public static final SoundEvent SOUL_SAND_BREAK = register("soul_sand_break");
    public static final SoundEvent SPIDER_AMBIENT = register("spider_ambient");
    public static final SoundEvent SPIDER_DEATH = register("spider_death");
    public static final SoundEvent SPIDER_HURT = register("spider_hurt");
    public static final SoundEvent SPIDER_STEP = register("spider_step");
    public static final SoundEvent STEM_PLACE = register("stem_place");
    public static final SoundEvent THORNS_HIT = register("thorns_hit");
    public static final SoundEvent TURTLE_EGG_BREAK = register("turtle_egg_break");
    public static final SoundEvent TURTLE_EGG_CRACK = register("turtle_egg_crack");
    public static final SoundEvent VINE_PLACE = register("vine_place");
    public static final SoundEvent WARDEN_HEARTBEAT = register("warden_heartbeat");
    public static final SoundEvent WARDEN_SONIC_CHARGE = register("warden_sonic_charge");
    public static final SoundEvent WART_BLOCK_BREAK = register("wart_block_break");
    public static final SoundEvent WART_BLOCK_PLACE = register("wart_block_place");
    public static final SoundEvent WOOL_BREAK = register("wool_break");
    public static final SoundEvent ZOMBIE_VILLAGER_CONVERTED = register("zombie_villager_converted");

    private static SoundEvent register(String path) {
        return registerForHolder(path).value();
    }

    /**
     * The id here is the field name in lower case, such as anvil_land, whereas Minecraft registers
     * dotted ids such as block.anvil.land, so an event's location from this stub differs from the
     * game's.
     */
    private static Holder.Reference<SoundEvent> registerForHolder(String path) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(path);
        return Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT, id, SoundEvent.createVariableRangeEvent(id));
    }
}
