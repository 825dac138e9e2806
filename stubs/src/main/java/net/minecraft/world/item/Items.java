// Stand-in for Minecraft's net.minecraft.world.item.Items: only what the mod calls.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.level.block.Blocks;

/** The vanilla items the mod names, registered under their ids; seeds and crops place their crop block. */
public class Items {
    /**
     * Several items that Minecraft places as blocks are plain Items here and place nothing: the
     * saplings other than oak, the diamond, emerald, gold, iron and quartz blocks, calcite, kelp,
     * tall grass, large fern, and the melon and pumpkin seeds.
     */
    public static final Item ACACIA_SAPLING = register("acacia_sapling", new Item(new Item.Properties()));
    public static final Item AIR = register("air", new Item(new Item.Properties()));
    public static final Item ANDESITE = register("andesite", new BlockItem(Blocks.ANDESITE, new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(food(4, 2.4F)));
    public static final Item ARROW = register("arrow", new Item(new Item.Properties()));
    public static final Item BEEF = register("beef", new Item(food(3, 1.8F)));
    public static final Item BEETROOT_SEEDS = register("beetroot_seeds", new BlockItem(Blocks.BEETROOTS, new Item.Properties()));
    public static final Item BIRCH_SAPLING = register("birch_sapling", new Item(new Item.Properties()));
    public static final Item BONE = register("bone", new Item(new Item.Properties()));
    public static final Item BONE_MEAL = register("bone_meal", new Item(new Item.Properties()));
    public static final Item BOW = register("bow", new Item(durable(384)));
    public static final Item BREAD = register("bread", new Item(food(5, 6.0F)));
    public static final Item BROWN_MUSHROOM = register("brown_mushroom", new BlockItem(Blocks.BROWN_MUSHROOM, new Item.Properties()));
    public static final Item CACTUS = register("cactus", new BlockItem(Blocks.CACTUS, new Item.Properties()));
    public static final Item CALCITE = register("calcite", new Item(new Item.Properties()));
    public static final Item CARROT = register("carrot", new BlockItem(Blocks.CARROTS, food(3, 3.6F)));
    public static final Item CHERRY_SAPLING = register("cherry_sapling", new Item(new Item.Properties()));
    public static final Item CHEST = register("chest", new BlockItem(Blocks.CHEST, new Item.Properties()));
    public static final Item CHICKEN = register("chicken", new Item(food(2, 1.2F)));
    public static final Item COAL = register("coal", new Item(new Item.Properties()));
    public static final Item COARSE_DIRT = register("coarse_dirt", new BlockItem(Blocks.COARSE_DIRT, new Item.Properties()));
    public static final Item COBBLED_DEEPSLATE = register("cobbled_deepslate", new BlockItem(Blocks.COBBLED_DEEPSLATE, new Item.Properties()));
    public static final Item COBBLESTONE = register("cobblestone", new BlockItem(Blocks.COBBLESTONE, new Item.Properties()));
    public static final Item COD = register("cod", new Item(food(2, 0.4F)));
    public static final Item COOKED_BEEF = register("cooked_beef", new Item(food(8, 12.8F)));
    public static final Item COPPER_INGOT = register("copper_ingot", new Item(new Item.Properties()));
    public static final Item DIAMOND = register("diamond", new Item(new Item.Properties()));
    public static final Item DIAMOND_BLOCK = register("diamond_block", new Item(new Item.Properties()));
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(durable(1561)));
    public static final Item DIORITE = register("diorite", new BlockItem(Blocks.DIORITE, new Item.Properties()));
    public static final Item DIRT = register("dirt", new BlockItem(Blocks.DIRT, new Item.Properties()));
    public static final Item EGG = register("egg", new Item(new Item.Properties().stacksTo(16)));
    public static final Item EMERALD = register("emerald", new Item(new Item.Properties()));
    public static final Item EMERALD_BLOCK = register("emerald_block", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16)));
    public static final Item FEATHER = register("feather", new Item(new Item.Properties()));
    public static final Item FERN = register("fern", new BlockItem(Blocks.FERN, new Item.Properties()));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(new Item.Properties()));
    public static final Item GLOWSTONE_DUST = register("glowstone_dust", new Item(new Item.Properties()));
    public static final Item GOLD_BLOCK = register("gold_block", new Item(new Item.Properties()));
    public static final Item GOLD_INGOT = register("gold_ingot", new Item(new Item.Properties()));
    public static final Item GRANITE = register("granite", new BlockItem(Blocks.GRANITE, new Item.Properties()));
    public static final Item GRASS_BLOCK = register("grass_block", new BlockItem(Blocks.GRASS_BLOCK, new Item.Properties()));
    public static final Item GRAVEL = register("gravel", new BlockItem(Blocks.GRAVEL, new Item.Properties()));
    public static final Item GUNPOWDER = register("gunpowder", new Item(new Item.Properties()));
    public static final Item INK_SAC = register("ink_sac", new Item(new Item.Properties()));
    public static final Item IRON_BLOCK = register("iron_block", new Item(new Item.Properties()));
    public static final Item IRON_HELMET = register("iron_helmet", new Item(durable(165)));
    public static final Item IRON_INGOT = register("iron_ingot", new Item(new Item.Properties()));
    public static final Item JUNGLE_SAPLING = register("jungle_sapling", new Item(new Item.Properties()));
    public static final Item KELP = register("kelp", new Item(new Item.Properties()));
    public static final Item LAPIS_LAZULI = register("lapis_lazuli", new Item(new Item.Properties()));
    public static final Item LARGE_FERN = register("large_fern", new Item(new Item.Properties()));
    public static final Item LEATHER = register("leather", new Item(new Item.Properties()));
    public static final Item MELON_SEEDS = register("melon_seeds", new Item(new Item.Properties()));
    public static final Item MELON_SLICE = register("melon_slice", new Item(food(2, 1.2F)));
    public static final Item MILK_BUCKET = register("milk_bucket", new Item(new Item.Properties().stacksTo(1)));
    public static final Item MUTTON = register("mutton", new Item(food(2, 1.2F)));
    public static final Item MYCELIUM = register("mycelium", new BlockItem(Blocks.MYCELIUM, new Item.Properties()));
    public static final Item NETHERITE_INGOT = register("netherite_ingot", new Item(new Item.Properties()));
    public static final Item NETHERITE_SCRAP = register("netherite_scrap", new Item(new Item.Properties()));
    public static final Item NETHERRACK = register("netherrack", new BlockItem(Blocks.NETHERRACK, new Item.Properties()));
    public static final Item OAK_LOG = register("oak_log", new BlockItem(Blocks.OAK_LOG, new Item.Properties()));
    public static final Item OAK_SAPLING = register("oak_sapling", new BlockItem(Blocks.OAK_SAPLING, new Item.Properties()));
    public static final Item OBSIDIAN = register("obsidian", new BlockItem(Blocks.OBSIDIAN, new Item.Properties()));
    public static final Item PODZOL = register("podzol", new BlockItem(Blocks.PODZOL, new Item.Properties()));
    public static final Item PORKCHOP = register("porkchop", new Item(food(3, 1.8F)));
    public static final Item POTATO = register("potato", new BlockItem(Blocks.POTATOES, food(1, 0.6F)));
    public static final Item PUMPKIN = register("pumpkin", new BlockItem(Blocks.PUMPKIN, new Item.Properties()));
    public static final Item PUMPKIN_SEEDS = register("pumpkin_seeds", new Item(new Item.Properties()));
    public static final Item QUARTZ = register("quartz", new Item(new Item.Properties()));
    public static final Item QUARTZ_BLOCK = register("quartz_block", new Item(new Item.Properties()));
    public static final Item RABBIT = register("rabbit", new Item(food(3, 1.8F)));
    public static final Item RABBIT_FOOT = register("rabbit_foot", new Item(new Item.Properties()));
    public static final Item RABBIT_HIDE = register("rabbit_hide", new Item(new Item.Properties()));
    public static final Item RAW_COPPER = register("raw_copper", new Item(new Item.Properties()));
    public static final Item RAW_GOLD = register("raw_gold", new Item(new Item.Properties()));
    public static final Item RAW_IRON = register("raw_iron", new Item(new Item.Properties()));
    public static final Item REDSTONE = register("redstone", new Item(new Item.Properties()));
    public static final Item RED_MUSHROOM = register("red_mushroom", new BlockItem(Blocks.RED_MUSHROOM, new Item.Properties()));
    public static final Item RED_SAND = register("red_sand", new BlockItem(Blocks.RED_SAND, new Item.Properties()));
    public static final Item RED_SANDSTONE = register("red_sandstone", new BlockItem(Blocks.RED_SANDSTONE, new Item.Properties()));
    public static final Item ROOTED_DIRT = register("rooted_dirt", new BlockItem(Blocks.ROOTED_DIRT, new Item.Properties()));
    public static final Item ROTTEN_FLESH = register("rotten_flesh", new Item(food(4, 0.8F)));
    public static final Item SADDLE = register("saddle", new Item(new Item.Properties().stacksTo(1)));
    public static final Item SALMON = register("salmon", new Item(food(2, 0.4F)));
    public static final Item SAND = register("sand", new BlockItem(Blocks.SAND, new Item.Properties()));
    public static final Item SANDSTONE = register("sandstone", new BlockItem(Blocks.SANDSTONE, new Item.Properties()));
    public static final Item SHORT_GRASS = register("short_grass", new BlockItem(Blocks.SHORT_GRASS, new Item.Properties()));
    public static final Item SLIME_BALL = register("slime_ball", new Item(new Item.Properties()));
    public static final Item SPIDER_EYE = register("spider_eye", new Item(food(2, 3.2F)));
    public static final Item SPRUCE_SAPLING = register("spruce_sapling", new Item(new Item.Properties()));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item STONE = register("stone", new BlockItem(Blocks.STONE, new Item.Properties()));
    public static final Item STONE_AXE = register("stone_axe", new Item(tool("axe")));
    public static final Item STONE_PICKAXE = register("stone_pickaxe", new Item(tool("pickaxe")));
    public static final Item STONE_SHOVEL = register("stone_shovel", new Item(tool("shovel")));
    public static final Item STRING = register("string", new Item(new Item.Properties()));
    public static final Item SUGAR = register("sugar", new Item(new Item.Properties()));
    public static final Item SUGAR_CANE = register("sugar_cane", new BlockItem(Blocks.SUGAR_CANE, new Item.Properties()));
    public static final Item TALL_GRASS = register("tall_grass", new Item(new Item.Properties()));
    public static final Item TUFF = register("tuff", new BlockItem(Blocks.TUFF, new Item.Properties()));
    public static final Item VINE = register("vine", new BlockItem(Blocks.VINE, new Item.Properties()));
    public static final Item WHEAT = register("wheat", new Item(new Item.Properties()));
    public static final Item WHEAT_SEEDS = register("wheat_seeds", new BlockItem(Blocks.WHEAT, new Item.Properties()));
    public static final Item WRITTEN_BOOK = register("written_book", new Item(new Item.Properties().stacksTo(16)));

    /**
     * Food carries only nutrition and saturation, so raw chicken, rotten flesh and spider eye lack
     * the hunger or poison effects they have in Minecraft.
     */
    private static Item.Properties food(int nutrition, float saturation) {
        Item.Properties properties = new Item.Properties();
        properties.components.put(DataComponents.FOOD, new FoodProperties(nutrition, saturation));
        return properties;
    }

    /**
     * Bow, sword and helmet get only durability and a stack size of 1 here, with none of the
     * shooting, attack damage or armor their Minecraft classes give.
     */
    private static Item.Properties durable(int durability) {
        Item.Properties properties = new Item.Properties().stacksTo(1);
        properties.maxDamage = durability;
        return properties;
    }

    /** A stone tool, right for the blocks in minecraft:mineable/{kind}. */
    private static Item.Properties tool(String kind) {
        // The tools are plain Items here, so they have no attack damage and no use on blocks, such
        // as the axe stripping logs or the shovel making paths, as they do in Minecraft.
        Item.Properties properties = durable(131);
        properties.mineable = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("mineable/" + kind));
        // Every tool here is a stone one.
        properties.incorrect = TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace("incorrect_for_stone_tool"));
        properties.toolSpeed = 4.0F;
        return properties;
    }

    private static Item register(String id, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(id), item);
    }
}
