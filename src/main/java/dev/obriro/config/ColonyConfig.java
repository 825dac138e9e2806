/*
 * Builds the colony's per-world server config with one shared ModConfigSpec builder. Static
 * initialisers run top to bottom, so each static block pops the previous section and pushes the
 * next, and every field defined in between lands in that section. SPEC is built only after the
 * last pop, so it holds exactly the fields defined above it. Callers read values through get,
 * string, strings, ticks and tenths, which fall back to defaults until the spec is loaded.
 * loaded() refreshes the two derived lists, and baseHealth and applyUnitStats copy unit stats onto
 * living entities.
 */
package dev.obriro.config;

import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreWorkerEntity;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.ModConfigSpec.BooleanValue;
import net.neoforged.neoforge.common.ModConfigSpec.ConfigValue;
import net.neoforged.neoforge.common.ModConfigSpec.DoubleValue;
import net.neoforged.neoforge.common.ModConfigSpec.IntValue;

/**
 * The server config (per world). Seconds, minutes and days are turned into ticks by the callers or
 * by {@link #ticks}; biomass is written whole here and kept in tenths ({@link #tenths}).
 */
public final class ColonyConfig {
    /**
     * There are no instances: every setting and helper is static.
     */
    private ColonyConfig() {
    }

    /**
     * SECONDS is the shared upper bound for second counts, and also for several tick counts. Its
     * ticks() value of 1,000,000 * 20 = 20,000,000 still fits comfortably in an int.
     */
    private static final int SECONDS = 1_000_000;
    /**
     * BIOMASS is the shared upper bound for biomass amounts. Through tenths() the largest value
     * becomes 1,000,000,000 tenths, which is far inside the long that tenths() returns.
     */
    private static final double BIOMASS = 100_000_000.0;
    /**
     * Every define below goes through this one builder, so it must be declared before them. A
     * pending comment() stays on the builder until the next define consumes it.
     */
    private static final ModConfigSpec.Builder B = new ModConfigSpec.Builder();

    static { B.push("arrival"); }
    public static final BooleanValue ARRIVAL_ENABLED = flag("arrival_enabled", true, "Whether the first Core arrives on its own (the gamerule obriRoNaturalArrival must be on too).");
    public static final IntValue ARRIVAL_MAX_DISTANCE = ints("arrival_max_distance", 64, 1, 4096, "How far from the chosen player the meteor may be aimed, in blocks.");
    /**
     * This setting is private: outside code reads it only through arrivalTable(), which serves the
     * copy made in loaded(). The list may be empty, and each element must be a Number from 0 to
     * 100 inclusive. A new element added to the list starts at 100. A string, or a number such as
     * 101, fails the validator.
     */
    private static final ConfigValue<List<? extends Number>> ARRIVAL_TABLE = B.comment("The chance, in percent, that the arrival has come by the end of each period (day 1, night 1, day 2, ...); from the end of the table on it is certain.")
            .defineListAllowEmpty("arrival_table", List.of(10, 28, 50, 75, 100), () -> 100, o -> o instanceof Number n && n.doubleValue() >= 0 && n.doubleValue() <= 100);
    public static final DoubleValue SHAKE_RANGE = num("shake_range", 350.0, 0, 4096, "Past this, the ground no longer shakes. Zero or below: no shake at all.");
    public static final DoubleValue SHAKE_INTENSITY = num("shake_intensity", 5.0, 0, 100, "The strength felt near the strike.");
    public static final DoubleValue WAVE_RANGE = num("wave_range", 48.0, 0, 1024, "Past this, the wave is felt no more. Zero or below: no wave.");
    public static final BooleanValue MESSAGE_CAPSULE = flag("message_capsule", true, "Once per player, a while after they log in, a message capsule falls somewhere nearby.");
    public static final BooleanValue MESSAGE_CAPSULE_GIVE_CONTENTS = flag("message_capsule_give_contents", false, "The capsule's contents go straight to the player instead.");
    /**
     * A null comment makes with() return the bare builder, so no comment is attached to this key.
     * With the default of 60, ticks() gives 1,200 ticks.
     */
    public static final IntValue MESSAGE_CAPSULE_DELAY_SECONDS = ints("message_capsule_delay_seconds", 60, 0, SECONDS, null);
    public static final IntValue MESSAGE_CAPSULE_MIN_DISTANCE = ints("message_capsule_min_distance", 24, 0, 1024, null);
    public static final IntValue MESSAGE_CAPSULE_MAX_DISTANCE = ints("message_capsule_max_distance", 64, 0, 1024, "Never below the minimum distance.");
    public static final IntValue DETECTOR_RANGE = ints("detector_range", 0, 0, 100_000, "How far the Core Detector senses a Core Tree; 0 senses the dimension's nearest.");
    public static final BooleanValue DETECTOR_GIVES_BOOK = flag("detector_gives_book", true, "Hands the handbook to a detector's carrier, once per item.");

    static { B.pop().push("difficulty"); }
    /**
     * This setting is private and read through difficulty(). defineEnum accepts only Setting
     * constants and falls back to NORMAL.
     */
    private static final ModConfigSpec.EnumValue<ColonyDifficulty.Setting> DIFFICULTY = B.comment("Easy, normal, hard: multipliers for heart HP, revival time, smother time, thrall anger, digestion and the thrall cap.")
            .defineEnum("difficulty", ColonyDifficulty.Setting.NORMAL);
    /**
     * By the formula in its comment, with the defaults (base 1.0, per_player 0.5, max 4), three
     * players give 1.0 + 0.5 * 2 = 2.0. Seven players are capped at four, which gives 2.5.
     */
    public static final DoubleValue PLAYERS_SCALE_BASE = num("players_scale_base", 1.0, 0, 100, "The player scale is base + per_player * (players - 1), players capped at max_players.");
    public static final DoubleValue PLAYERS_SCALE_PER_PLAYER = num("players_scale_per_player", 0.5, 0, 100, null);
    public static final IntValue PLAYERS_SCALE_MAX_PLAYERS = ints("players_scale_max_players", 4, 1, 1000, null);
    public static final IntValue RIVAL_COUNTS_AS_PLAYERS = ints("rival_counts_as_players", 1, 0, 1000, "Each loaded rival infection weighs as this many extra players.");

    static { B.pop().push("phases"); }
    /**
     * Phase lengths are doubles, so a fraction such as 0.5 days is accepted. PHASE9_DAYS, by
     * contrast, is an IntValue and takes whole days only.
     */
    public static final DoubleValue PHASE1_DAYS = num("phase1_days", 1.0, 0, 1000, "Days Phase 1 takes.");
    public static final DoubleValue PHASE2_DAYS = num("phase2_days", 1.0, 0, 1000, "Days Phase 2 takes.");
    /**
     * Feed goals are written as whole biomass. tenths() turns the default 50.0 into 500, and a
     * goal of 12.34 into 123.
     */
    public static final DoubleValue PHASE1_FEED_GOAL = num("phase1_feed_goal", 50.0, 0, BIOMASS, "What Phase 1 must be fed, in biomass.");
    public static final DoubleValue PHASE2_FEED_GOAL = num("phase2_feed_goal", 100.0, 0, BIOMASS, "What Phase 2 must be fed, in biomass.");
    public static final DoubleValue PHASE3_FEED_GOAL = num("phase3_feed_goal", 200.0, 0, BIOMASS, "What Phase 3 must be fed before it ends, in biomass.");
    /**
     * Because the per-phase counts add up, the defaults of 2 per phase reach 8 Gardeners once
     * Phase 4 has added its share.
     */
    public static final IntValue PHASE1_WORKERS = ints("phase1_workers", 2, 0, 64, "Gardeners each phase adds; the counts add up.");
    public static final IntValue PHASE2_WORKERS = ints("phase2_workers", 2, 0, 64, null);
    public static final IntValue PHASE3_WORKERS = ints("phase3_workers", 2, 0, 64, null);
    public static final IntValue PHASE4_WORKERS = ints("phase4_workers", 2, 0, 64, null);
    /**
     * With the default of 2, Phase 4 brings the brute total to four: the first two plus these two.
     */
    public static final IntValue PHASE4_BRUTES = ints("phase4_brutes", 2, 0, 64, "Brutes added from Phase 4 on, beyond the first two.");
    public static final IntValue PHASE4_BARGES = ints("phase4_barges", 1, 0, 64, "Barges added from Phase 4 on, beyond the first.");
    /**
     * ticks() turns the default 60 seconds into 1,200 ticks.
     */
    public static final IntValue PHASE3_EXPLORE_AFTER_SECONDS = ints("phase3_explore_after_seconds", 60, 0, SECONDS, "Feeding that made no progress this long counts as stalled.");
    public static final IntValue PHASE3_KEPT_LIVING = ints("phase3_kept_living", 2, 0, 1000, "Items kept in store of each wanted kind that is not food, leaves or forage.");
    public static final IntValue PHASE3_WORMS = ints("phase3_worms", 4, 0, 8, "How many worms there are during phase three.");
    public static final IntValue PHASE4_ROOT_BLOCKS = ints("phase4_root_blocks", 256, 0, 100_000, "Most fuller cells a core grows.");
    public static final DoubleValue PHASE4_SPARE_BIOMASS = num("phase4_spare_biomass", 100.0, 0, BIOMASS, null);
    public static final IntValue PHASE7_SUBCORES = ints("phase7_subcores", 3, 0, 64, "The SubCores Phase 7 asks for.");
    public static final DoubleValue PHASE7_BIOMASS = num("phase7_biomass", 1000.0, 0, BIOMASS, "The biomass Phase 7 asks for.");
    public static final IntValue PHASE8_ASCENDED_TREES = ints("phase8_ascended_trees", 2, 0, 64, "How many joined Ascended Trees Phase 8 starts at.");
    public static final DoubleValue PHASE9_BIOMASS = num("phase9_biomass", 2000.0, 0, BIOMASS, null);
    public static final IntValue PHASE9_GUARDIANS = ints("phase9_guardians", 2, 0, 64, null);
    public static final IntValue PHASE9_TREES = ints("phase9_trees", 2, 0, 64, null);
    public static final IntValue PHASE9_DAYS = ints("phase9_days", 1, 0, 1000, null);
    public static final IntValue PHASE9_ARMY = ints("phase9_army", 20, 0, 1000, "The army's size.");
    public static final IntValue PHASE9_MIASMA_RADIUS = ints("phase9_miasma_radius", 128, 0, 1024, "The whole Miasma's reach.");
    /**
     * ticks() only multiplies by 20, so a minutes setting also needs a factor of 60 from its
     * caller. The default 5 minutes is 5 * 60 * 20 = 6,000 ticks.
     */
    public static final IntValue PHASE9_SILENCE_MINUTES = ints("phase9_silence_minutes", 5, 0, 100_000, null);
    public static final IntValue FLOWER_GAZE_RANGE = ints("flower_gaze_range", 32, 0, 1024, "The flower's gaze range.");
    public static final IntValue BULB_GROW_MINUTES = ints("bulb_grow_minutes", 5, 0, 100_000, null);
    public static final IntValue STRAND_REGROW_MINUTES = ints("strand_regrow_minutes", 5, 0, 100_000, null);
    public static final IntValue STALK_HEIGHT_MIN = ints("stalk_height_min", 20, 1, 256, null);
    public static final IntValue STALK_HEIGHT_MAX = ints("stalk_height_max", 60, 1, 256, null);
    /**
     * Using the formula in its comment with the defaults, a phase-3 rebuild after two earlier
     * rebuilds costs 100 * 3 * 1.5^2 = 675 biomass.
     */
    public static final DoubleValue CORE_REBUILD_BIOMASS_PER_PHASE = num("core_rebuild_biomass_per_phase", 100.0, 0, BIOMASS, "A rebuild costs per_phase * phase * growth^rebuilds_before.");
    /**
     * The minimum of 1 keeps the growth factor from shrinking the cost as rebuilds pile up. At
     * exactly 1, every rebuild in a phase costs the same.
     */
    public static final DoubleValue CORE_REBUILD_GROWTH = num("core_rebuild_growth", 1.5, 1, 100, null);
    public static final IntValue REVIVE_SECONDS = ints("revive_seconds", 120, 0, SECONDS, null);
    public static final BooleanValue COLONY_REBUILDS_WHEN_PASTED = flag("colony_rebuilds_when_pasted", true, "Rebuilds the colony after its core was pasted somewhere.");
    /**
     * The minimum of 1 means baseHealth never receives zero from this setting.
     */
    public static final DoubleValue HEART_HEALTH = num("heart_health", 60.0, 1, 10_000, "The base heart health.");
    public static final BooleanValue HEART_DEATH_RUSH = flag("heart_death_rush", true, null);
    public static final IntValue HEART_DEATH_RUSH_RADIUS = ints("heart_death_rush_radius", 32, 0, 1024, "The rush range around the core, in blocks.");
    public static final IntValue TREE_STAGE_CARCASSES = ints("tree_stage_carcasses", 3, 0, 1000, null);
    public static final DoubleValue TREE_STAGE_BIOMASS = num("tree_stage_biomass", 100.0, 0, BIOMASS, null);
    public static final DoubleValue TREE_STAGE_HEART_FACTOR = num("tree_stage_heart_factor", 1.0, 0, 100, null);
    public static final DoubleValue SUBCORE_TREE_HEIGHT = num("subcore_tree_height", 10.0, 0, 64, null);
    public static final IntValue TREE_MIST_RADIUS = ints("tree_mist_radius", 12, 0, 128, null);
    public static final IntValue TREE_MIST_EDGE = ints("tree_mist_edge", 3, 1, 128, null);

    static { B.pop().push("biomass"); }
    /**
     * In tenths, 0.1 becomes 1. Any biomass value below 0.05 rounds to 0 tenths in tenths(), so
     * such a small setting yields nothing.
     */
    public static final DoubleValue BIOMASS_PER_BLOCK = num("biomass_per_block", 0.1, 0, 1000, "Earned when the colony grows over a block that was not its own.");
    public static final DoubleValue BIOMASS_PER_FOOD = num("biomass_per_food", 1.0, 0, 1000, "Earned per food item consumed.");
    public static final DoubleValue BIOMASS_PER_INFESTED_GROUND = num("biomass_per_infested_ground", 1.0, 0, 1000, "Earned for one block of Infested Ground.");
    public static final DoubleValue FEED_MOB_BIOMASS_MIN = num("feed_mob_biomass_min", 1.0, 0, 10_000, "A fed mob is worth min to max by its hitbox.");
    public static final DoubleValue FEED_MOB_BIOMASS_MAX = num("feed_mob_biomass_max", 10.0, 0, 10_000, null);
    public static final DoubleValue WORM_LEAF_BIOMASS = num("worm_leaf_biomass", 0.1, 0, 1000, "Worm reward for leaves.");
    public static final DoubleValue WORM_BLOCK_BIOMASS = num("worm_block_biomass", 0.1, 0, 1000, "Worm reward for blocks.");
    public static final DoubleValue DIGEST_BASE_PER_MINUTE = num("digest_base_per_minute", 3.0, 0, BIOMASS, null);
    public static final DoubleValue DIGEST_PER_SUBCORE_PER_MINUTE = num("digest_per_subcore_per_minute", 1.0, 0, BIOMASS, null);
    public static final DoubleValue DIGEST_PER_TREE_PER_MINUTE = num("digest_per_tree_per_minute", 1.0, 0, BIOMASS, null);
    public static final DoubleValue DIGEST_PHASE_SCALE = num("digest_phase_scale", 0.25, 0, 100, null);
    /**
     * The default cap of 500 is 5,000 tenths.
     */
    public static final DoubleValue DIGEST_BACKLOG_MAX = num("digest_backlog_max", 500.0, 0, BIOMASS, "How much undigested biomass may pile up: earning past it is not accepted.");
    public static final DoubleValue FAST_ROADS_MARK = num("fast_roads_mark", 50.0, 0, BIOMASS, null);
    public static final DoubleValue MORE_HEALTH_MARK = num("more_health_mark", 100.0, 0, BIOMASS, null);
    public static final DoubleValue HEALING_MARK = num("healing_mark", 200.0, 0, BIOMASS, null);
    public static final DoubleValue QUICK_MIASMA_MARK = num("quick_miasma_mark", 400.0, 0, BIOMASS, null);
    public static final DoubleValue EXTRA_HEALTH = num("extra_health", 10.0, 0, 10_000, null);
    /**
     * This value is already in ticks, so it is read with get(), not ticks(). The minimum of 1
     * keeps the interval from being zero.
     */
    public static final IntValue HEAL_EVERY_TICKS = ints("heal_every_ticks", 40, 1, SECONDS, null);
    public static final DoubleValue HEAL_AMOUNT = num("heal_amount", 1.0, 0, 10_000, null);
    public static final BooleanValue HURT_UNITS_SEEK_VEINS = flag("hurt_units_seek_veins", true, null);
    public static final IntValue HURT_UNIT_SEEK_RANGE = ints("hurt_unit_seek_range", 32, 0, 256, null);
    public static final DoubleValue UNIT_COST = num("unit_cost", 10.0, 0, BIOMASS, "What a new unit costs.");
    public static final DoubleValue STOCKPILE_COST = num("stockpile_cost", 20.0, 0, BIOMASS, "What a stockpile costs.");
    public static final DoubleValue REGROW_COST = num("regrow_cost", 0.5, 0, BIOMASS, "What growing into an empty cell costs.");
    public static final DoubleValue CRAFTER_UPGRADE_AT = num("crafter_upgrade_at", 300.0, 0, BIOMASS, "Biomass the colony must hold before the crafter upgrade is bought.");
    public static final DoubleValue CRAFTER_UPGRADE_COST = num("crafter_upgrade_cost", 100.0, 0, BIOMASS, null);
    public static final DoubleValue UNIT_UPGRADE_COST = num("unit_upgrade_cost", 20.0, 0, BIOMASS, "What each item upgrade costs.");
    public static final DoubleValue TURRET_REBUILD_BIOMASS = num("turret_rebuild_biomass", 30.0, 0, BIOMASS, null);
    public static final BooleanValue FIRST_GARDENER_WITHOUT_XP = flag("first_gardener_without_xp", true, "A colony with no Gardener left may rebuild one without the XP point.");
    public static final IntValue TREELESS_LOGS = ints("treeless_logs", 16, 0, 64, "Oak logs bought once by a colony begun in a treeless biome; 0 turns it off.");
    public static final DoubleValue TREELESS_LOGS_COST = num("treeless_logs_cost", 20.0, 0, BIOMASS, null);
    /**
     * This setting is private and read through treelessBiomes(), which holds the trimmed copy with
     * blank entries dropped. The list validator checks only that each entry is a String, so ids
     * and #tags are not checked here.
     */
    private static final ConfigValue<List<? extends String>> TREELESS_BIOMES = list("treeless_biomes", List.of("minecraft:desert", "#minecraft:is_badlands", "#minecraft:is_ocean", "#minecraft:is_beach", "minecraft:snowy_plains", "minecraft:mushroom_fields"), "Biome ids, or #tags.");

    static { B.pop().push("units"); }
    /**
     * Each pack size is held between 1 and 256 slots.
     */
    public static final IntValue WORKER_PACK = ints("worker_pack", 27, 1, 256, "Pack slots.");
    public static final IntValue BRUTE_PACK = ints("brute_pack", 27, 1, 256, null);
    public static final IntValue BARGE_PACK = ints("barge_pack", 27, 1, 256, null);
    /**
     * The unit stats are private and used only by applyUnitStats. A change reaches a unit only
     * when that method runs for it. Workers have no armor setting, so their armor attribute is
     * never set.
     */
    private static final DoubleValue WORKER_HEALTH = num("worker_health", 10.0, 1, 10_000, null);
    private static final DoubleValue WORKER_DAMAGE = num("worker_damage", 1.0, 0, 1000, null);
    private static final DoubleValue WORKER_SPEED = num("worker_speed", 0.27, 0, 2, null);
    private static final DoubleValue BRUTE_HEALTH = num("brute_health", 45.0, 1, 10_000, null);
    private static final DoubleValue BRUTE_DAMAGE = num("brute_damage", 6.0, 0, 1000, null);
    private static final DoubleValue BRUTE_ARMOR = num("brute_armor", 4.0, 0, 30, null);
    private static final DoubleValue BRUTE_SPEED = num("brute_speed", 0.23, 0, 2, null);
    private static final DoubleValue BARGE_HEALTH = num("barge_health", 22.0, 1, 10_000, null);
    private static final DoubleValue BARGE_DAMAGE = num("barge_damage", 4.0, 0, 1000, null);
    private static final DoubleValue BARGE_ARMOR = num("barge_armor", 2.0, 0, 30, null);
    private static final DoubleValue BARGE_SPEED = num("barge_speed", 0.27, 0, 2, null);
    public static final DoubleValue TURRET_RANGE = num("turret_range", 48.0, 0, 256, "The turret's lookout range.");
    /**
     * Both reload bounds are in ticks already, each at least 1.
     */
    public static final IntValue TURRET_RELOAD_MIN_TICKS = ints("turret_reload_min_ticks", 20, 1, SECONDS, "One bolt's reload is rolled between min and max.");
    public static final IntValue TURRET_RELOAD_MAX_TICKS = ints("turret_reload_max_ticks", 40, 1, SECONDS, null);
    public static final IntValue TURRET_BURST_BOLTS = ints("turret_burst_bolts", 3, 1, 64, "How many bolts a turret fires in one burst.");
    public static final IntValue TURRET_BURST_GAP_TICKS = ints("turret_burst_gap_ticks", 4, 0, 1200, "The ticks between bolts of a burst.");

    static { B.pop().push("colony"); }
    /**
     * Both bounds are in seconds. With the defaults, ticks() gives 600 and 1,200 ticks.
     */
    public static final IntValue ANGER_CALM_MIN_SECONDS = ints("anger_calm_min_seconds", 30, 0, SECONDS, "How long anger lasts, rolled between min and max.");
    public static final IntValue ANGER_CALM_MAX_SECONDS = ints("anger_calm_max_seconds", 60, 0, SECONDS, null);
    public static final BooleanValue ANGER_WHEN_HIT = flag("anger_when_hit", true, "Hitting a unit angers the colony.");
    public static final BooleanValue ANGER_WHEN_MINED = flag("anger_when_mined", true, "Mining the colony angers it.");
    public static final IntValue MOB_GRUDGE_SECONDS = ints("mob_grudge_seconds", 30, 0, SECONDS, "How long a mob's grudge lasts.");
    /**
     * With the default of 3 and the 16-block and 30-second settings that follow, this fills the
     * nearby vein-anger rule; a value of 0 switches it off.
     */
    public static final IntValue VEIN_ANGER_NEARBY = ints("vein_anger_nearby", 3, 0, 10_000, "Vein count at which nearby units turn on the player; 0 = off.");
    public static final IntValue VEIN_ANGER_NEARBY_BLOCKS = ints("vein_anger_nearby_blocks", 16, 0, 256, null);
    public static final IntValue VEIN_ANGER_NEARBY_SECONDS = ints("vein_anger_nearby_seconds", 30, 0, SECONDS, null);
    public static final IntValue VEIN_ANGER_COLONY = ints("vein_anger_colony", 10, 0, 10_000, "Vein count at which the whole colony turns on the player; 0 = off.");
    public static final IntValue VEIN_ANGER_FADE_MINUTES = ints("vein_anger_fade_minutes", 5, 0, 100_000, "Minutes for one counted vein to fade; 0 = counts never fade.");
    public static final DoubleValue SIGHT_RANGE = num("sight_range", 48.0, 0, 256, null);
    public static final BooleanValue UNITS_NEED_LINE_OF_SIGHT = flag("units_need_line_of_sight", true, null);
    public static final IntValue LOSE_SIGHT_SECONDS = ints("lose_sight_seconds", 10, 0, SECONDS, null);
    public static final IntValue GIVE_UP_UNREACHABLE_SECONDS = ints("give_up_unreachable_seconds", 15, 0, SECONDS, null);
    public static final DoubleValue EARLY_FIGHT_RADIUS = num("early_fight_radius", 16.0, 0, 256, "Early-phase new-fight radius, in blocks.");
    public static final DoubleValue PHASE3_DEFENSE_RADIUS = num("phase3_defense_radius", 24.0, 0, 256, "AWAKENING self-defence radius, in blocks.");
    public static final DoubleValue PHASE4_HUNT_RADIUS = num("phase4_hunt_radius", 48.0, 0, 256, "REVELATION+ acquisition radius, in blocks.");
    /**
     * With the default of 8, a player 20 blocks away ranks like a non-player 12 blocks away.
     */
    public static final DoubleValue PLAYER_PRIORITY_BLOCKS = num("player_priority_blocks", 8.0, 0, 256, "How many blocks closer a player counts than a non-player at the same distance.");
    public static final BooleanValue OWN_ARROWS_FLY_THROUGH = flag("own_arrows_fly_through", true, null);
    public static final BooleanValue BREACH_ANY_VEIN = flag("breach_any_vein", false, "Any vein the colony grew counts as its flesh, not only SubCore cords.");
    public static final IntValue BREACH_SQUAD_BRUTES = ints("breach_squad_brutes", 2, 0, 64, "Brutes sent per call.");
    public static final IntValue BREACH_SQUAD_BARGES = ints("breach_squad_barges", 1, 0, 64, "Barges sent per call.");
    public static final IntValue BREACH_CALL_RANGE = ints("breach_call_range", 64, 0, 1024, "How far from the spot units are called from.");
    public static final IntValue BREACH_GUARD_SECONDS = ints("breach_guard_seconds", 30, 0, SECONDS, "How long a squad stays after the last disturbance.");
    public static final BooleanValue SEVERED_DRAWS_UNITS = flag("severed_draws_units", true, "Cut-off carcasses draw units.");
    public static final IntValue SEVERED_CALL_RANGE = ints("severed_call_range", 64, 0, 1024, "How far from a carcass units are called from.");
    public static final IntValue CARRY_LET_GO_SECONDS = ints("carry_let_go_seconds", 30, 0, SECONDS, null);
    public static final IntValue CARRY_WAY_SECONDS = ints("carry_way_seconds", 10, 0, SECONDS, null);
    public static final IntValue FEED_HUNTERS = ints("feed_hunters", 2, 0, 64, null);
    public static final IntValue GUARDIAN_CATCHERS = ints("guardian_catchers", 2, 0, 64, "How many bodies of ours catch mobs for the Guardians.");
    public static final BooleanValue HUNT_FOR_THRALLS = flag("hunt_for_thralls", true, null);
    public static final BooleanValue PUT_OUT_TIED_MOBS = flag("put_out_tied_mobs", true, null);
    public static final IntValue FIRE_SQUAD_BRUTES = ints("fire_squad_brutes", 1, 0, 64, null);
    public static final IntValue FIRE_SQUAD_BARGES = ints("fire_squad_barges", 0, 0, 64, null);
    public static final IntValue FIRE_SQUAD_WORKERS = ints("fire_squad_workers", 2, 0, 64, null);
    public static final IntValue FIRE_SQUAD_CALL_RANGE = ints("fire_squad_call_range", 64, 0, 1024, null);
    public static final IntValue FIRE_SQUAD_LINGER_SECONDS = ints("fire_squad_linger_seconds", 30, 0, SECONDS, null);
    public static final IntValue FIRE_LAVA_MARGIN = ints("fire_lava_margin", 2, 0, 16, "0 turns every lava check off.");
    public static final IntValue VEIN_SMOTHER_SECONDS = ints("vein_smother_seconds", 10, 0, SECONDS, null);
    public static final DoubleValue VEIN_SMOTHER_BIOMASS = num("vein_smother_biomass", 1.0, 0, BIOMASS, null);
    public static final BooleanValue COVER_LAVA = flag("cover_lava", true, null);
    public static final IntValue LAVA_COVER_REACH = ints("lava_cover_reach", 16, 0, 256, null);
    public static final IntValue LAVA_TRIES_PER_LOOK = ints("lava_tries_per_look", 4, 1, 1024, null);
    public static final IntValue LAVA_UNREACHED_AGAIN_MINUTES = ints("lava_unreached_again_minutes", 20, 0, 100_000, null);
    public static final IntValue MAKE_WAY_GIVE_UP_SECONDS = ints("make_way_give_up_seconds", 30, 0, SECONDS, "How long a unit may get no closer to its goal after pushing on before giving up its job.");
    public static final IntValue STEP_DEATH_LEAVE_RADIUS = ints("step_death_leave_radius", 4, 0, 64, null);
    public static final IntValue GROVE_SPOTS = ints("grove_spots", 8, 0, 64, null);
    public static final IntValue DOME_DROP_BLOCKS = ints("dome_drop_blocks", 3, 1, 64, null);

    static { B.pop().push("growth"); }
    /**
     * Both this and the dome interval settings are in ticks, with a minimum of 1, so a step always
     * takes at least one tick.
     */
    public static final IntValue TENDRIL_STEP_TICKS = ints("tendril_step_ticks", 40, 1, SECONDS, "Tendril ticks per reach/root step.");
    public static final IntValue TENDRIL_DISC_RADIUS = ints("tendril_disc_radius", 4, 0, 64, "Radius of the disc around the seat.");
    public static final IntValue TENDRIL_ARM_REACH = ints("tendril_arm_reach", 16, 0, 256, "Reach of the four arms, always beyond the disc.");
    public static final IntValue TENDRIL_REGROW_SECONDS = ints("tendril_regrow_seconds", 300, 0, SECONDS, "How long a broken block stays broken before the colony mends it.");
    public static final IntValue ROOT_DEPTH = ints("root_depth", 16, 0, 256, "Taproot depth in blocks below the core.");
    public static final IntValue ROOT_TOP_RADIUS = ints("root_top_radius", 3, 0, 32, "Maximum taproot layer radius.");
    public static final DoubleValue ROOT_LEAN = num("root_lean", 2.0, 0, 64, "Taproot lean at full depth, in blocks.");
    public static final IntValue VEIN_SIDE_DEPTH = ints("vein_side_depth", 2, 0, 64, "Blocks down each exposed side of a grown column.");
    public static final IntValue VEIN_FILL_FACES = ints("vein_fill_faces", 4, 0, 6, null);
    public static final BooleanValue VEINS_BY_KIND = flag("veins_by_kind", true, "Appetites pick the vein kind, or everything grows plain veins.");
    public static final IntValue VEIN_FIRE_BURN_LIVING = ints("vein_fire_burn_living", 5, 0, 300, null);
    public static final IntValue VEIN_FIRE_BURN_DEAD = ints("vein_fire_burn_dead", 60, 0, 300, null);
    public static final IntValue VEIN_FIRE_IGNITE_LIVING = ints("vein_fire_ignite_living", 5, 0, 300, null);
    public static final IntValue VEIN_FIRE_IGNITE_DEAD = ints("vein_fire_ignite_dead", 30, 0, 300, null);
    /**
     * Shares and chances, such as this one and the vine grapple chances, are bounded to 0..1. The
     * default 0.25 drops a quarter of the loot.
     */
    public static final DoubleValue LEAF_DROP_SHARE = num("leaf_drop_share", 0.25, 0, 1, "The share of a drained leaf's loot that drops.");
    public static final BooleanValue OTHER_DIMENSION_GROUND = flag("other_dimension_ground", true, "In other dimensions: any full solid block that is not wood, leaves or this mod's is ground.");
    public static final IntValue DOME_WALL_TICKS = ints("dome_wall_ticks", 10, 1, SECONDS, "Interval between two grown wall blocks, in ticks.");
    public static final IntValue DOME_HOLLOW_LAYER_TICKS = ints("dome_hollow_layer_ticks", 20, 1, SECONDS, null);
    public static final IntValue DOME_REGROW_SECONDS = ints("dome_regrow_seconds", 60, 0, SECONDS, null);

    static { B.pop().push("guardians"); }
    public static final IntValue GUARDIAN_CAP = ints("guardian_cap", 4, 0, 64, null);
    /**
     * Each of the four Guardian levels has its own health and chrysalis setting; nothing here
     * derives one level from another.
     */
    public static final DoubleValue GUARDIAN_HEALTH_1 = num("guardian_health_1", 40.0, 1, 10_000, "Health per Guardian level.");
    public static final DoubleValue GUARDIAN_HEALTH_2 = num("guardian_health_2", 60.0, 1, 10_000, null);
    public static final DoubleValue GUARDIAN_HEALTH_3 = num("guardian_health_3", 80.0, 1, 10_000, null);
    public static final DoubleValue GUARDIAN_HEALTH_4 = num("guardian_health_4", 120.0, 1, 10_000, null);
    public static final IntValue GUARDIAN_CHRYSALIS_SECONDS_1 = ints("guardian_chrysalis_seconds_1", 60, 0, SECONDS, "Time in the chrysalis per level.");
    public static final IntValue GUARDIAN_CHRYSALIS_SECONDS_2 = ints("guardian_chrysalis_seconds_2", 90, 0, SECONDS, null);
    public static final IntValue GUARDIAN_CHRYSALIS_SECONDS_3 = ints("guardian_chrysalis_seconds_3", 120, 0, SECONDS, null);
    public static final IntValue GUARDIAN_CHRYSALIS_SECONDS_4 = ints("guardian_chrysalis_seconds_4", 180, 0, SECONDS, null);
    public static final DoubleValue GUARDIAN_SPEED = num("guardian_speed", 0.3, 0, 2, null);
    public static final DoubleValue GUARDIAN_BITE_DAMAGE = num("guardian_bite_damage", 6.0, 0, 1000, null);
    public static final DoubleValue GUARDIAN_LET_GO_DAMAGE = num("guardian_let_go_damage", 4.0, 0, 1000, null);
    public static final IntValue GUARDIAN_FIGHT_RANGE = ints("guardian_fight_range", 16, 0, 256, null);
    public static final DoubleValue GUARDIAN_AMBUSH_RADIUS = num("guardian_ambush_radius", 6.0, 0, 64, null);
    public static final DoubleValue GUARDIAN_AMBUSH_CLOSE = num("guardian_ambush_close", 2.0, 0, 64, null);
    public static final IntValue GUARDIAN_AMBUSH_FACING_DEGREES = ints("guardian_ambush_facing_degrees", 60, 0, 180, null);
    public static final IntValue GUARDIAN_LOOK_SECONDS = ints("guardian_look_seconds", 5, 0, SECONDS, null);
    /**
     * The meal cap may go up to 64.
     */
    public static final IntValue GUARDIAN_MAX_MOBS = ints("guardian_max_mobs", 20, 0, 64, "Meals a feeding Guardian takes at most; its level needs 6 for II, 11 for III, 16 for IV.");
    public static final DoubleValue GUARDIAN_MOB_BIOMASS = num("guardian_mob_biomass", 5.0, 0, BIOMASS, null);
    public static final IntValue GUARDIAN_FEED_RANGE = ints("guardian_feed_range", 32, 0, 256, null);
    public static final IntValue GUARDIAN_FEED_SECONDS = ints("guardian_feed_seconds", 300, 0, SECONDS, "How long a new Guardian feeds, its climb out of its growth included.");
    /**
     * With the default of 1, at least two trees must be joined before one may be eaten.
     */
    public static final IntValue GUARDIAN_TREE_FLOOR = ints("guardian_tree_floor", 1, 0, 64, "A tree may be eaten only while more than this many trees are joined.");
    public static final IntValue GUARDIAN_HOME_RING_MIN = ints("guardian_home_ring_min", 12, 0, 256, null);
    public static final IntValue GUARDIAN_HOME_RING_MAX = ints("guardian_home_ring_max", 24, 0, 256, null);
    public static final IntValue GUARDIAN_WEB_RING_MIN = ints("guardian_web_ring_min", 8, 0, 256, null);
    public static final IntValue GUARDIAN_WEB_RING_MAX = ints("guardian_web_ring_max", 20, 0, 256, null);
    public static final IntValue GUARDIAN_COCOON_SECONDS = ints("guardian_cocoon_seconds", 30, 0, SECONDS, "How long a pinned body hangs before the cocoon kills it.");
    public static final IntValue GUARDIAN_LID_RESPIN_SECONDS = ints("guardian_lid_respin_seconds", 60, 0, SECONDS, null);
    public static final IntValue GUARDIAN_GROWTH_SECONDS = ints("guardian_growth_seconds", 60, 0, SECONDS, null);
    public static final DoubleValue GUARDIAN_HEAL_AMOUNT = num("guardian_heal_amount", 4.0, 0, 10_000, null);
    public static final IntValue GUARDIAN_HEAL_RANGE = ints("guardian_heal_range", 16, 0, 256, null);
    public static final IntValue GUARDIAN_SPIT_SECONDS = ints("guardian_spit_seconds", 3, 0, SECONDS, null);
    public static final IntValue GUARDIAN_REST_WHOLE_SECONDS = ints("guardian_rest_whole_seconds", 60, 0, SECONDS, "How long everything near the rest tree must stay whole before the guardian moves on.");
    public static final IntValue GUARDIAN_REVIVE_SECONDS = ints("guardian_revive_seconds", 60, 0, SECONDS, "Down window: how long Gardeners have to begin reviving it.");
    public static final IntValue GUARDIAN_REVIVE_GARDENERS = ints("guardian_revive_gardeners", 2, 0, 64, null);
    public static final IntValue GUARDIAN_REVIVE_CALL_RANGE = ints("guardian_revive_call_range", 64, 0, 1024, null);
    public static final DoubleValue GUARDIAN_REVIVE_BIOMASS = num("guardian_revive_biomass", 20.0, 0, BIOMASS, null);
    public static final IntValue GUARDIAN_REVIVE_TEND_SECONDS = ints("guardian_revive_tend_seconds", 10, 0, SECONDS, "How long Gardeners must tend it.");
    public static final IntValue GUARDIAN_REVIVE_CHRYSALIS_SECONDS = ints("guardian_revive_chrysalis_seconds", 30, 0, SECONDS, "How long it stays back in its chrysalis after tending.");
    public static final IntValue GUARDIAN_REVIVE_HEAL_SECONDS = ints("guardian_revive_heal_seconds", 30, 0, SECONDS, null);
    public static final IntValue SAP_WEB_CAP = ints("sap_web_cap", 4, 0, 64, null);
    public static final IntValue SAP_WEB_SPACING = ints("sap_web_spacing", 6, 0, 64, null);
    public static final IntValue SAP_WEB_REGEN_SECONDS = ints("sap_web_regen_seconds", 120, 0, SECONDS, null);
    public static final IntValue SAP_WEB_SQUAD_SECONDS = ints("sap_web_squad_seconds", 60, 0, SECONDS, "How long a Web must wait before it may send another squad.");
    public static final IntValue WEB_SHOWN_SECONDS = ints("web_shown_seconds", 10, 0, SECONDS, null);

    static { B.pop().push("creatures"); }
    public static final BooleanValue TREE_SPAWNS = flag("tree_spawns", true, null);
    public static final IntValue TREE_SPAWN_CAP = ints("tree_spawn_cap", 8, 0, 1000, null);
    public static final IntValue TREE_SPAWN_COLONY_CAP = ints("tree_spawn_colony_cap", 24, 0, 1000, null);
    public static final IntValue TREE_SPAWN_SECONDS = ints("tree_spawn_seconds", 30, 0, SECONDS, null);
    public static final IntValue THRALL_SECONDS = ints("thrall_seconds", 300, 0, SECONDS, null);
    /**
     * A value of 0 allows no thralls at all.
     */
    public static final IntValue THRALL_MAX_ALIVE = ints("thrall_max_alive", 8, 0, 1000, "0 = none.");
    public static final IntValue THRALL_CARCASS_MAX = ints("thrall_carcass_max", 8, 0, 1000, "How many carcasses a colony may hold.");
    public static final DoubleValue THRALL_LEAST_DAMAGE = num("thrall_least_damage", 1.0, 0, 1000, null);
    public static final IntValue THRALL_SEEK_PLAYER_RANGE = ints("thrall_seek_player_range", 32, 0, 256, "How far a thrall notices a player, in blocks; 0 never seeks players.");
    public static final DoubleValue THRALL_SIGHT = num("thrall_sight", 32.0, 0, 256, null);
    public static final DoubleValue THRALL_SPEED = num("thrall_speed", 1.0, 0, 10, null);
    public static final IntValue WORM_COUNT = ints("worm_count", 2, 0, 8, "How many worms the colony runs outside phase three.");
    public static final IntValue WORM_REGROW_SECONDS = ints("worm_regrow_seconds", 300, 0, SECONDS, "How long a worm is gone before it grows back.");
    public static final DoubleValue WORM_SPEED = num("worm_speed", 4.0, 0, 100, "Blocks per second.");
    /**
     * The minimum length of 0.5 keeps a worm from being zero blocks long.
     */
    public static final DoubleValue WORM_LENGTH = num("worm_length", 5.0, 0.5, 64, "Total length, in blocks.");
    public static final IntValue WORM_STEP_REACH = ints("worm_step_reach", 2, 1, 16, "How far aside and up or down a single step may reach.");
    public static final IntValue WORM_LAVA_MARGIN = ints("worm_lava_margin", 2, 0, 16, "How far from lava it keeps. 0 checks only the cell above.");
    public static final BooleanValue WORM_CLIMB_DOWN = flag("worm_climb_down", true, "It may climb down a face into a drop.");
    public static final IntValue WORM_CLIMB_MAX = ints("worm_climb_max", 8, 0, 256, "The deepest drop it will climb down.");
    public static final IntValue WORM_DIG_DEPTH = ints("worm_dig_depth", 10, 0, 256, "How far below home it may dig.");
    /**
     * The size is bounded to 0.05 through 4 blocks.
     */
    public static final DoubleValue MITE_SIZE = num("mite_size", 0.5, 0.05, 4, "The Mite's model/collision size in blocks.");
    public static final DoubleValue MITE_SPEED = num("mite_speed", 0.2, 0, 4, "Cruise speed in blocks per tick.");
    public static final DoubleValue MITE_SEARCH_RANGE = num("mite_search_range", 16.0, 0, 256, "How far around itself a Mite hunts.");
    public static final DoubleValue MITE_CORE_RANGE = num("mite_core_range", 16.0, 0, 256, "A Mite leaves a creature alone when it stands this close to the Core or a Sub-Core.");
    public static final DoubleValue MITE_CARCASS_RANGE = num("mite_carcass_range", 8.0, 0, 256, "A Mite leaves a creature alone this close to a taken or infected one, or to a carcass of the Core.");
    public static final IntValue MITE_CAVE_DEPTH = ints("mite_cave_depth", 8, 0, 512, "A body is in a cave when more than this lies between it and the surface.");
    public static final IntValue MITE_LIFETIME_SECONDS = ints("mite_lifetime_seconds", 120, 0, SECONDS, null);
    public static final IntValue MITE_NO_WAY_TRIES = ints("mite_no_way_tries", 3, 1, 1000, null);
    public static final IntValue MITE_NO_WAY_LONG_SECONDS = ints("mite_no_way_long_seconds", 60, 0, SECONDS, null);
    public static final IntValue VINE_CAP = ints("vine_cap", 4, 0, 1000, null);
    /**
     * Unlike the other biomass costs, this one is an IntValue, so it holds whole biomass only and
     * cannot go through tenths(), which takes a DoubleValue.
     */
    public static final IntValue VINE_BIOMASS_COST = ints("vine_biomass_cost", 20, 0, 1_000_000, null);
    public static final IntValue VINE_GROW_SECONDS = ints("vine_grow_seconds", 30, 0, SECONDS, null);
    public static final IntValue VINE_UPGRADE_TREES = ints("vine_upgrade_trees", 3, 0, 64, "How many joined Ascended Trees the colony needs before its Wrapping Vines are upgraded.");
    public static final DoubleValue VINE_WHIP_REACH = num("vine_whip_reach", 5.0, 0, 64, null);
    public static final DoubleValue VINE_WHIP_DAMAGE = num("vine_whip_damage", 4.0, 0, 1000, null);
    public static final DoubleValue VINE_WHIP_PULL = num("vine_whip_pull", 0.6, 0, 10, null);
    public static final DoubleValue VINE_GRAPPLE_REACH = num("vine_grapple_reach", 3.0, 0, 64, null);
    public static final DoubleValue VINE_GRAPPLE_CHANCE = num("vine_grapple_chance", 0.25, 0, 1, null);
    public static final DoubleValue VINE_UPGRADED_GRAPPLE_CHANCE = num("vine_upgraded_grapple_chance", 0.5, 0, 1, null);
    public static final DoubleValue VINE_GRAPPLE_DAMAGE = num("vine_grapple_damage", 1.0, 0, 1000, null);
    public static final IntValue VINE_GRAPPLE_DAMAGE_AFTER_SECONDS = ints("vine_grapple_damage_after_seconds", 5, 0, SECONDS, null);
    public static final IntValue VINE_ATTACK_COOLDOWN_SECONDS = ints("vine_attack_cooldown_seconds", 2, 0, SECONDS, null);
    public static final DoubleValue VINE_SPIN_PUSH = num("vine_spin_push", 1.0, 0, 10, null);
    public static final DoubleValue VINE_SPEED = num("vine_speed", 0.1, 0, 4, "Blocks per tick.");
    public static final IntValue VINE_SPACING = ints("vine_spacing", 6, 0, 64, null);
    public static final IntValue VINE_SEARCH_CELLS = ints("vine_search_cells", 2048, 1, 1_000_000, null);
    public static final IntValue VINE_MOVE_LOOK_SECONDS = ints("vine_move_look_seconds", 30, 0, SECONDS, null);
    public static final IntValue VINE_MOVE_GAIN = ints("vine_move_gain", 4, 0, 256, "A vine moves only to a cell at least this many blocks farther from the core.");
    public static final IntValue VINE_COCOON_SECONDS = ints("vine_cocoon_seconds", 30, 0, SECONDS, null);
    public static final DoubleValue VINE_HOLD_LOOK_DEGREES = num("vine_hold_look_degrees", 60.0, 0, 180, null);
    public static final IntValue VINE_HOLD_FOR_GUARDIAN_SECONDS = ints("vine_hold_for_guardian_seconds", 30, 0, SECONDS, null);
    public static final IntValue VINE_STRUGGLE_HITS = ints("vine_struggle_hits", 10, 1, 1000, null);
    public static final IntValue VINE_STRUGGLE_SECONDS = ints("vine_struggle_seconds", 5, 0, SECONDS, null);

    static { B.pop().push("miasma"); }
    public static final IntValue GROWTH_GRACE_SECONDS = ints("growth_grace_seconds", 30, 0, SECONDS, "Seconds of breathing miasma before The Core Must Grow is given.");
    public static final IntValue GROWTH_GRACE_REWARDED_SECONDS = ints("growth_grace_rewarded_seconds", 10, 0, SECONDS, "The grace used while a colony's biomass has quick miasma.");
    public static final IntValue GROWTH_SECONDS = ints("growth_seconds", 60, 0, SECONDS, "How long the effect lasts when first given.");
    public static final IntValue GROWTH_RENEW_EVERY_SECONDS = ints("growth_renew_every_seconds", 5, 1, SECONDS, "Seconds between renewals after the grace.");
    public static final IntValue GROWTH_RENEW_ADD_SECONDS = ints("growth_renew_add_seconds", 5, 0, SECONDS, "Added to the effect at each renewal.");
    public static final IntValue GROWTH_SEEDED_SECONDS = ints("growth_seeded_seconds", 30, 0, SECONDS, "After the effect is first given, the growth damage starts.");
    public static final DoubleValue GROWTH_DAMAGE = num("growth_damage", 1.0, 0, 1000, "Damage dealt every second to a rooted body.");
    public static final DoubleValue INFECTION_DAMAGE = num("infection_damage", 20.0, 0, 1000, "Total damage of a Mite's whole infection.");
    public static final IntValue INFECTION_SECONDS = ints("infection_seconds", 10, 1, SECONDS, null);
    public static final BooleanValue PLEASANT_SMELL = flag("pleasant_smell", true, null);
    public static final IntValue PLEASANT_SMELL_REACH = ints("pleasant_smell_reach", 16, 0, 256, null);
    public static final IntValue PLEASANT_SMELL_FOOD = ints("pleasant_smell_food", 1, 0, 64, null);
    public static final IntValue PLEASANT_SMELL_SECONDS = ints("pleasant_smell_seconds", 3, 0, SECONDS, null);
    /**
     * One filter day is 1,200 seconds, so the default 3 days is 3,600 seconds, or 72,000 ticks.
     */
    public static final IntValue GAS_MASK_FILTER_DAYS = ints("gas_mask_filter_days", 3, 0, 10_000, "A filter's life in days of 1200 seconds.");
    public static final IntValue GAS_MASK_FILTER_DAYS_SPORE = ints("gas_mask_filter_days_spore", 3, 0, 10_000, "Used instead while the Spore mod is loaded.");
    public static final IntValue GAS_MASK_MITE_DAYS = ints("gas_mask_mite_days", 1, 0, 10_000, "Filter days a Mite stopped by the mask wears off.");
    public static final BooleanValue CREATE_DIVING_GEAR = flag("create_diving_gear", true, null);
    /**
     * Both rates have a minimum of 1, so the work is never throttled to nothing.
     */
    public static final IntValue MIASMA_BIOME_SECTIONS_PER_TICK = ints("miasma_biome_sections_per_tick", 4, 1, 1024, null);
    public static final IntValue MIASMA_BIOME_RESENDS_PER_SECOND = ints("miasma_biome_resends_per_second", 4, 1, 1024, null);

    static { B.pop().push("looks"); }
    public static final BooleanValue GLOW_PODS = flag("glow_pods", true, null);
    public static final BooleanValue MIASMA_SHIFT = flag("miasma_shift", true, "The miasma's fog and colour shift.");
    public static final BooleanValue MIASMA_BIOME = flag("miasma_biome", true, "The miasma paints the Miasma biome.");

    static { B.pop().push("weather"); }
    public static final BooleanValue RAIN_CONDENSES_MIASMA = flag("rain_condenses_miasma", true, null);
    public static final BooleanValue SNOW_SLOWS_WORMS = flag("snow_slows_worms", true, null);
    public static final BooleanValue MIASMA_COLOURS_IN_RAIN = flag("miasma_colours_in_rain", false, null);

    static { B.pop().push("rivals"); }
    /**
     * The rival lists default to empty and are read raw through strings(). Unlike the treeless
     * biomes, their entries are not trimmed and blanks are not dropped.
     */
    public static final ConfigValue<List<? extends String>> RIVAL_INFECTION_MODS = list("rival_infection_mods", List.of(), "Mod ids of rival infections.");
    public static final ConfigValue<List<? extends String>> RIVAL_CREATURE_TAGS = list("rival_creature_tags", List.of(), "Entity type tags of rival creatures.");
    public static final ConfigValue<List<? extends String>> RIVAL_GROWTH_TAGS = list("rival_growth_tags", List.of(), "Block tags of rival growth.");
    public static final ConfigValue<List<? extends String>> RIVAL_GROWTH_SPARED = list("rival_growth_spared", List.of(), "Blocks never counted as growth by their mod.");
    public static final BooleanValue RIVAL_GROWTH_BY_MOD = flag("rival_growth_by_mod", true, null);
    public static final IntValue RIVAL_REACH_BEYOND_LAND = ints("rival_reach_beyond_land", 20, 0, 1024, null);
    /**
     * These second counts are doubles, and ticks() accepts only an IntValue, so callers must scale
     * them to ticks themselves. By its comment, zero or below skips the ring.
     */
    public static final DoubleValue RIVAL_CLEAR_SECONDS_NEAR = num("rival_clear_seconds_near", 5.0, 0, SECONDS, "Zero or below skips that ring.");
    public static final DoubleValue RIVAL_CLEAR_SECONDS_EDGE = num("rival_clear_seconds_edge", 30.0, 0, SECONDS, null);
    public static final BooleanValue RIVAL_VEIN_CONVERSION_FAILS = flag("rival_vein_conversion_fails", true, null);
    /**
     * This is defined directly on the builder, without a comment and without a range.
     */
    public static final ConfigValue<String> SPORE_MOD_ID = B.define("spore_mod_id", "spore");
    public static final ConfigValue<List<? extends String>> SPORE_MOB_NAMESPACES = list("spore_mob_namespaces", List.of("spore"), null);
    public static final ConfigValue<List<? extends String>> SPORE_MOB_TAGS = list("spore_mob_tags", List.of(), null);
    public static final ConfigValue<List<? extends String>> SPORE_IGNORED_MOBS = list("spore_ignored_mobs", List.of(), null);
    public static final ConfigValue<List<? extends String>> SPORE_TENDRIL_MOBS = list("spore_tendril_mobs", List.of(), null);
    public static final ConfigValue<List<? extends String>> SPORE_WALL_BLOCKS = list("spore_wall_blocks", List.of(), "Blocks no route may pass through.");
    public static final ConfigValue<List<? extends String>> SPORE_DANGER_BLOCKS = list("spore_danger_blocks", List.of(), "Dangerous ground worth walking around.");
    public static final ConfigValue<List<? extends String>> SPORE_BAD_BLOCKS = list("spore_bad_blocks", List.of(), "Ground that costs extra to cross.");
    public static final ConfigValue<List<? extends String>> SPORE_GROWTH_BLOCKS = list("spore_growth_blocks", List.of(), null);
    public static final ConfigValue<List<? extends String>> SPORE_RECLAIM_BLOCKS = list("spore_reclaim_blocks", List.of(), null);
    public static final ConfigValue<List<? extends String>> SPORE_ALWAYS_TARGETED_ADD = list("spore_always_targeted_add", List.of(), null);
    public static final ConfigValue<String> SPORE_GAS_MASKS_SETTING = B.define("spore_gas_masks_setting", "");
    public static final ConfigValue<String> SPORE_INFECTION_EFFECT = B.define("spore_infection_effect", "");
    public static final ConfigValue<String> SPORE_MARKER_EFFECT = B.define("spore_marker_effect", "");
    public static final ConfigValue<String> SPORE_INFECTION_DAMAGE = B.define("spore_infection_damage", "spore:mycelium_overtake");
    public static final DoubleValue SPORE_DANGER_COST = num("spore_danger_cost", 8.0, 0, 1000, null);
    public static final DoubleValue SPORE_BAD_COST = num("spore_bad_cost", 2.0, 0, 1000, null);
    public static final DoubleValue SPORE_NEAR_COST = num("spore_near_cost", 1.0, 0, 1000, null);
    public static final DoubleValue SPORE_CLOUD_COST = num("spore_cloud_cost", 8.0, 0, 1000, "Zero turns cloud avoidance off.");
    public static final BooleanValue SPORE_LEARN = flag("spore_learn", true, null);
    public static final BooleanValue SPORE_FIRST_MARK = flag("spore_first_mark", true, null);
    public static final BooleanValue MIASMA_BLOCKS_SPORE_INFECTION = flag("miasma_blocks_spore_infection", true, null);
    public static final DoubleValue SPORE_RETREAT_SHARE = num("spore_retreat_share", 0.5, 0, 1, null);
    public static final DoubleValue SPORE_HOME_RADIUS = num("spore_home_radius", 6.0, 0, 256, null);
    public static final DoubleValue SPORE_MARKED_CORE_KEEP_AWAY = num("spore_marked_core_keep_away", 24.0, 0, 256, null);
    public static final DoubleValue SPORE_MARKED_REGROUP_RANGE = num("spore_marked_regroup_range", 32.0, 0, 256, null);
    public static final DoubleValue SPORE_STEP_OUT_SECONDS = num("spore_step_out_seconds", 3.0, 0, SECONDS, null);
    public static final DoubleValue SPORE_STEP_OUT_GIVE_UP_SECONDS = num("spore_step_out_give_up_seconds", 10.0, 0, SECONDS, null);
    public static final IntValue SPORE_STEP_OUT_ROUTES_PER_LOOK = ints("spore_step_out_routes_per_look", 4, 0, 64, null);
    public static final DoubleValue SPORE_STRUGGLE_SECONDS = num("spore_struggle_seconds", 3.0, 0, SECONDS, "Zero turns struggling off.");
    public static final IntValue SPORE_OVERGROW_PER_SECOND = ints("spore_overgrow_per_second", 8, 0, 10_000, null);
    public static final DoubleValue SPORE_WHIP_REACH = num("spore_whip_reach", 4.0, 0, 64, null);

    static { B.pop().push("chunks"); }
    /**
     * This is the last section; the static block after it pops without pushing anything, closing
     * the section stack before SPEC is built.
     */
    public static final BooleanValue COLONY_RUNS_UNWATCHED = flag("colony_runs_unwatched", true, null);
    public static final IntValue CORE_CHUNK_RADIUS = ints("core_chunk_radius", 4, 0, 32, null);
    public static final BooleanValue CORE_ENTITIES_LOAD_CHUNKS = flag("core_entities_load_chunks", true, null);
    public static final IntValue CORE_ENTITY_CHUNK_CAP = ints("core_entity_chunk_cap", 40, 0, 10_000, null);

    static { B.pop(); }
    /**
     * Build must follow every define and the final pop. A setting defined after this line would
     * not be part of SPEC.
     */
    public static final ModConfigSpec SPEC = B.build();

    /** Derived on each load. */
    private static volatile List<? extends Number> arrivalTable = ARRIVAL_TABLE.getDefault();
    private static volatile List<? extends String> treelessBiomes = TREELESS_BIOMES.getDefault();

    /**
     * On each load of this spec, both derived lists are rebuilt and swapped in whole, never edited
     * in place. For example, the entries "minecraft:desert ", " " and "#minecraft:is_ocean" become
     * "minecraft:desert" and "#minecraft:is_ocean".
     */
    public static void loaded(ModConfig config) {
        // The identity check ignores load events for any other config, which would carry a
        // different spec.
        if (config.getSpec() != SPEC) return;
        // List.copyOf gives an unmodifiable copy. Later changes to the config's own list do not
        // reach readers until the next load.
        arrivalTable = List.copyOf(ARRIVAL_TABLE.get());
        treelessBiomes = TREELESS_BIOMES.get().stream().map(String::trim).filter(s -> !s.isEmpty()).toList();
    }

    // Before a world has loaded the config, values read as their defaults.
    private static <T> T value(ConfigValue<T> value) {
        return SPEC.isLoaded() ? value.get() : value.getDefault();
    }

    /**
     * Each typed get unboxes what value() returns, so it yields the loaded value, or the default
     * before a load.
     */
    public static boolean get(BooleanValue value) {
        return value(value);
    }

    public static int get(IntValue value) {
        return value(value);
    }

    public static double get(DoubleValue value) {
        return value(value);
    }

    public static String string(ConfigValue<String> value) {
        return value(value);
    }

    public static List<? extends String> strings(ConfigValue<List<? extends String>> value) {
        return value(value);
    }

    /** Seconds to ticks. */
    public static int ticks(IntValue seconds) {
        // A second count times 20 ticks: the default revive time of 120 seconds is 2,400 ticks.
        return get(seconds) * 20;
    }

    /** Biomass to tenths. */
    public static long tenths(DoubleValue biomass) {
        // Math.round rounds halves up, so 0.25 biomass becomes 2.5 and then 3 tenths, while 50.0
        // becomes 500.
        return Math.round(get(biomass) * 10.0);
    }

    public static ColonyDifficulty.Setting difficulty() {
        return value(DIFFICULTY);
    }

    /**
     * The list returned is whatever loaded() last stored. That is an unmodifiable copy after a
     * load, or the spec default before one.
     */
    public static List<? extends Number> arrivalTable() {
        return arrivalTable;
    }

    /**
     * Entries here are already trimmed and non-blank after a load. Before a load, this returns the
     * default list as written.
     */
    public static List<? extends String> treelessBiomes() {
        return treelessBiomes;
    }

    /** Sets the base max health; a body at full health stays full, and none is left above the max. */
    public static void baseHealth(LivingEntity body, double health) {
        // A body without a max-health attribute is left as it is.
        AttributeInstance max = body.getAttribute(Attributes.MAX_HEALTH);
        // Returning when the base already matches keeps repeated calls, such as one on every join,
        // from touching current health.
        if (max == null || max.getBaseValue() == health) return;
        // Fullness must be measured before the base changes, because getMaxHealth reflects the new
        // base afterwards.
        boolean full = body.getHealth() >= body.getMaxHealth();
        max.setBaseValue(health);
        // Worked cases: a body at 20/20 raised to a base of 30 becomes 30/30; one at 15/20 raised
        // to 30 stays at 15/30; one at 25/30 lowered to 10 is cut to 10/10.
        if (full || body.getHealth() > body.getMaxHealth()) body.setHealth(body.getMaxHealth());
    }

    /** The [units] stats, applied to a Worker, Brute or Barge as it joins a level. */
    public static void applyUnitStats(Entity entity) {
        // The first matching type wins, and any other entity is left unchanged. Workers pass null
        // for armor because they have no armor setting.
        if (entity instanceof CoreWorkerEntity body) stats(body, WORKER_HEALTH, WORKER_DAMAGE, null, WORKER_SPEED);
        else if (entity instanceof CoreBruteEntity body) stats(body, BRUTE_HEALTH, BRUTE_DAMAGE, BRUTE_ARMOR, BRUTE_SPEED);
        else if (entity instanceof CoreBargeEntity body) stats(body, BARGE_HEALTH, BARGE_DAMAGE, BARGE_ARMOR, BARGE_SPEED);
    }

    /**
     * Health goes first through baseHealth, so the full-health and clamping rules apply. Damage
     * and speed follow, and armor is set only when a setting was given.
     */
    private static void stats(LivingEntity body, DoubleValue health, DoubleValue damage, DoubleValue armor, DoubleValue speed) {
        baseHealth(body, get(health));
        base(body.getAttribute(Attributes.ATTACK_DAMAGE), damage);
        base(body.getAttribute(Attributes.MOVEMENT_SPEED), speed);
        if (armor != null) base(body.getAttribute(Attributes.ARMOR), armor);
    }

    /**
     * An attribute the entity lacks arrives as null and is skipped, not set.
     */
    private static void base(AttributeInstance attribute, DoubleValue value) {
        if (attribute != null) attribute.setBaseValue(get(value));
    }

    /**
     * flag, ints, num and list all go through with(), so each attaches a comment only when one is
     * given. ints and num also make the spec enforce min and max.
     */
    private static BooleanValue flag(String key, boolean value, String comment) {
        return with(comment).define(key, value);
    }

    private static IntValue ints(String key, int value, int min, int max, String comment) {
        return with(comment).defineInRange(key, value, min, max);
    }

    private static DoubleValue num(String key, double value, double min, double max, String comment) {
        return with(comment).defineInRange(key, value, min, max);
    }

    /**
     * The validator accepts any String, blank ones included. Only the treeless biome list is
     * cleaned afterwards, in loaded().
     */
    private static ConfigValue<List<? extends String>> list(String key, List<String> value, String comment) {
        return with(comment).defineListAllowEmpty(key, value, () -> "", o -> o instanceof String);
    }

    /**
     * A null comment leaves the builder as it is, so no comment is attached to the next define.
     * B.comment returns the same builder with the comment pending for that define.
     */
    private static ModConfigSpec.Builder with(String comment) {
        return comment == null ? B : B.comment(comment);
    }
}
