/*
 * Creates and registers the mod's blocks, block items, standalone items, gas-mask armor material
 * and creative tab from one RegisterEvent handler. Each object is stored in a public static field
 * or list. The block callback fills the Block fields. The item callback then wraps those blocks in
 * BlockItems, so it depends on the block registry having been processed first. The creative tab
 * gets its contents from tabStacks. The remaining helpers build "dead" vein stacks by setting a
 * block-state component and a translated name, and the matching predicates recognise those stacks
 * again.
 */
package dev.obriro.registry;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.CoreCobblestoneBlock;
import dev.obriro.block.CoreCrafterBlock;
import dev.obriro.block.CoreMeshBlock;
import dev.obriro.block.CoreSaplingBlock;
import dev.obriro.block.CoreShellBlock;
import dev.obriro.block.DrainedLogBlock;
import dev.obriro.block.GuardianGrowthBlock;
import dev.obriro.block.InfectedCarcassBlock;
import dev.obriro.block.InfestedChestBlock;
import dev.obriro.block.InfestedGroundBlock;
import dev.obriro.block.LargeSapWebBlock;
import dev.obriro.block.LargeSapWebHubBlock;
import dev.obriro.block.LightPodBlock;
import dev.obriro.block.MessageCapsuleBlock;
import dev.obriro.block.SapWebBlock;
import dev.obriro.block.SilkLidBlock;
import dev.obriro.block.StalkBarkBlock;
import dev.obriro.block.StalkBlock;
import dev.obriro.block.SubCoreEggBlock;
import dev.obriro.block.VeinStrandBlock;
import dev.obriro.colony.ColonyCoreSaplings;
import dev.obriro.colony.ColonyFossilCore;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.item.ColonyLensItem;
import dev.obriro.item.ColonyPartItem;
import dev.obriro.item.CoreDetectorItem;
import dev.obriro.item.DeadSubCoreEggItem;
import dev.obriro.item.FieldGuideItem;
import dev.obriro.item.GasMaskItem;
import dev.obriro.item.WashableItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Registers the mod's blocks, items, armor material and creative tab.
 */
public final class ModBlocks {

    /**
     * The non-final static fields stay null until register has run the callback for their
     * registry, so reading them earlier, for example from a class initialiser, yields null.
     */
    public static Block CORE;
    public static Block CORE_SHELL;
    public static Block CORE_MESH;
    public static Block CORE_COBBLESTONE;
    public static Block CORE_CRAFTER;
    public static Block INFESTED_GROUND;
    public static Item INFESTED_GROUND_ITEM;
    /** One infested-ground block per {@link ColonyVeins.Kind}. */
    public static final List<Block> VEIN_KINDS = new ArrayList<>();
    /**
     * Filled in ColonyVeins.Kind.values() order during item registration, so index i lines up with
     * VEIN_KINDS index i because both loops walk the same enum order.
     */
    public static final List<Item> VEIN_KIND_ITEMS = new ArrayList<>();
    public static Block INFESTED_GROUND_STAIRS;
    public static Item INFESTED_GROUND_STAIRS_ITEM;
    /** Light level of living infested ground. */
    public static final int INFESTED_GROUND_LIGHT = 3;
    public static Block OBSERVATORY_BLOCK;
    public static Block INFESTED_CHEST;
    /** One sapling block per {@link ColonyCoreSaplings#KINDS} entry, in the same order. */
    public static final List<Block> CORE_SAPLINGS = new ArrayList<>();
    public static Block CORE_COBBLESTONE_STAIRS;
    public static Block GLOW_POD;
    /**
     * Used as the glow pod's emission for every state; the light pod uses the same level 12
     * written as a literal, so changing this constant leaves the light pod unchanged.
     */
    public static final int GLOW_POD_LIGHT = 12;
    public static Block LIGHT_POD;
    public static Item LIGHT_POD_ITEM;
    public static Block SUB_CORE_EGG;
    public static Item SUB_CORE_EGG_ITEM;
    public static Block INFECTED_CARCASS;
    public static Item INFECTED_CARCASS_ITEM;
    /**
     * SAP_WEB gets its own item, while LARGE_SAP_WEB gets none here; the large web's item places
     * LARGE_SAP_WEB_HUB instead.
     */
    public static Block SAP_WEB;
    public static Block LARGE_SAP_WEB;
    public static Block LARGE_SAP_WEB_HUB;
    public static Item SAP_WEB_ITEM;
    public static Item LARGE_SAP_WEB_ITEM;
    public static Block SILK_LID;
    public static Block GUARDIAN_GROWTH;
    public static Item GUARDIAN_GROWTH_ITEM;
    public static Block DRAINED_LOG;
    public static Item DRAINED_LOG_ITEM;
    /**
     * Applied to every carcass state, regardless of block state.
     */
    public static final int INFECTED_CARCASS_LIGHT = 5;
    /**
     * Parallel to CORE_SAPLINGS: entry i is the item for sapling block i, built in the same index
     * loop.
     */
    public static final List<Item> CORE_SAPLING_ITEMS = new ArrayList<>();
    public static Item CORE_ITEM;
    public static Item CORE_SHELL_ITEM;
    public static Item CORE_MESH_ITEM;
    public static Item CORE_COBBLESTONE_ITEM;
    public static Item CORE_CRAFTER_ITEM;
    public static Item OBSERVATORY_BLOCK_ITEM;
    public static Item INFESTED_CHEST_ITEM;
    public static Item GLOW_POD_ITEM;
    public static Item CORE_COBBLESTONE_STAIRS_ITEM;
    public static Item COLONY_LENS;
    public static Item CORE_DETECTOR;
    public static Item FIELD_GUIDE;
    public static Item DEAD_SUB_CORE_EGG;
    public static Item GAS_MASK;
    /** The gas mask without a filter. */
    public static Item EMPTY_GAS_MASK;
    public static Item GAS_MASK_FILTER;
    /** A used filter; washing turns it into {@link #WET_USED_GAS_MASK_FILTER}. */
    public static Item USED_GAS_MASK_FILTER;
    public static Item WET_USED_GAS_MASK_FILTER;
    public static Block MESSAGE_CAPSULE;
    public static Item MESSAGE_CAPSULE_ITEM;
    public static Block VEIN_STRAND;
    public static Block STALK_CORE;
    public static Block STALK_BARK;
    public static Block BUD;
    public static Item VEIN_STRAND_ITEM;
    public static Item STALK_CORE_ITEM;
    public static Item STALK_BARK_ITEM;
    public static Item BUD_ITEM;
    /** Light level of a living bud. */
    public static final int BUD_LIGHT = 6;

    /**
     * Built and registered in the creative-tab callback; its icon and contents are supplied
     * lazily, so they read the item fields only when the game asks for them.
     */
    public static CreativeModeTab ITEM_GROUP;

    /**
     * The class only holds static state, so it is never instantiated.
     */
    private ModBlocks() {}

    /**
     * Queues one callback per registry key; NeoForge invokes each callback only when the event
     * fires for that registry, so the four lambdas run at separate times. Inside a callback the
     * order matters where one entry copies another, as the stairs copy their base blocks and the
     * sapling items reuse the sapling list.
     */
    public static void register(RegisterEvent event) {
        event.register(Registries.BLOCK, helper -> {
            // Light follows the STAGE property: its value indexes CoreBlock.LIGHT, so that array
            // needs an entry for every stage value or the lookup throws. Hardness 6 and blast
            // resistance 12 replace deepslate's copied values.
            CORE = block(helper, "core", new CoreBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE)
                    .strength(6.0F, 12.0F)
                    .requiresCorrectToolForDrops()
                    .lightLevel(s -> CoreBlock.LIGHT[s.getValue(CoreBlock.STAGE)])));
            CORE_SHELL = block(helper, "core_shell",
                    new CoreShellBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)));
            // noOcclusion lets neighbouring faces render through the mesh; only the break time is
            // halved from obsidian's, e.g. a base hardness of 50 gives 25, while blast resistance
            // stays obsidian's.
            CORE_MESH = block(helper, "core_mesh", new CoreMeshBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                    .noOcclusion()
                    .destroyTime(Blocks.OBSIDIAN.defaultDestroyTime() / 2f)));
            CORE_COBBLESTONE = block(helper, "core_cobblestone", new CoreCobblestoneBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.COBBLED_DEEPSLATE)));
            // Copies the smithing table, then sets hardness 5 and blast resistance 12, and drops
            // nothing unless broken with the correct tool.
            CORE_CRAFTER = block(helper, "core_crafter", new CoreCrafterBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SMITHING_TABLE)
                    .strength(5.0F, 12.0F)
                    .requiresCorrectToolForDrops()));
            // noLootTable means breaking it yields no loot, and ignitedByLava lets nearby lava set
            // it alight. Light is 0 once DEAD is true and INFESTED_GROUND_LIGHT (3) otherwise.
            INFESTED_GROUND = block(helper, "infested_ground", new InfestedGroundBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.SCULK)
                    .noLootTable()
                    .ignitedByLava()
                    .lightLevel(s -> s.getValue(InfestedGroundBlock.DEAD) ? 0 : INFESTED_GROUND_LIGHT)));
            // Cleared first so that running the callback again rebuilds the list instead of
            // appending a second set of blocks.
            VEIN_KINDS.clear();
            for (ColonyVeins.Kind kind : ColonyVeins.Kind.values()) {
                // Each kind registers under its own id, so ids must be distinct across kinds and
                // from every other path used here. Each block's properties come from
                // veinProperties rather than from INFESTED_GROUND.
                VEIN_KINDS.add(block(helper, kind.id, new InfestedGroundBlock(veinProperties(kind))));
            }
            OBSERVATORY_BLOCK = block(helper, "observatory_block", new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.COBBLESTONE)));
            INFESTED_CHEST = block(helper, "infested_chest", new InfestedChestBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.CHEST)
                    .mapColor(MapColor.COLOR_PURPLE)));
            // A decorative light block: it glows at GLOW_POD_LIGHT in every state, drops nothing
            // and takes half of obsidian's break time.
            GLOW_POD = block(helper, "glow_pod",
                    new Block(BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                            .noLootTable()
                            .destroyTime(Blocks.OBSIDIAN.defaultDestroyTime() / 2f)
                            .sound(SoundType.FROGLIGHT)
                            .mapColor(MapColor.COLOR_MAGENTA)
                            .lightLevel(s -> GLOW_POD_LIGHT)));
            // With no collision and PushReaction.DESTROY, entities pass through it and a piston
            // pushing it breaks it; strength 0.2 sets both hardness and blast resistance to 0.2.
            LIGHT_POD = block(helper, "light_pod",
                    new LightPodBlock(BlockBehaviour.Properties.of()
                            .noLootTable()
                            .strength(0.2f)
                            .noCollission()
                            .noOcclusion()
                            .sound(SoundType.FROGLIGHT)
                            .mapColor(MapColor.COLOR_LIGHT_GREEN)
                            .pushReaction(PushReaction.DESTROY)
                            .lightLevel(s -> 12)));
            // Must follow CORE_COBBLESTONE, because the stair takes that block's default state as
            // its base and copies its properties.
            CORE_COBBLESTONE_STAIRS = block(
                    helper,
                    "core_cobblestone_stairs",
                    new StairBlock(CORE_COBBLESTONE.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(CORE_COBBLESTONE)));
            // Copying INFESTED_GROUND also copies its light function, which reads
            // InfestedGroundBlock.DEAD. Stair states lack that property and getValue would throw,
            // so the light is replaced with a constant INFESTED_GROUND_LIGHT.
            INFESTED_GROUND_STAIRS = block(helper, "infested_ground_stairs", new StairBlock(INFESTED_GROUND.defaultBlockState(), BlockBehaviour.Properties.ofFullCopy(INFESTED_GROUND)
                    .noLootTable()
                    .lightLevel(s -> INFESTED_GROUND_LIGHT)));
            // Light is looked up in SubCoreEggBlock.LIGHT by the CRACK value, so that array must
            // cover every CRACK value; noOcclusion lets faces behind the egg render.
            SUB_CORE_EGG = block(helper, "sub_core_egg", new SubCoreEggBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.DEEPSLATE)
                    .strength(6.0f, 12.0f)
                    .noLootTable()
                    .noOcclusion()
                    .mapColor(MapColor.COLOR_BLACK)
                    .lightLevel(s -> SubCoreEggBlock.LIGHT[s.getValue(SubCoreEggBlock.CRACK)])));
            // Obsidian hardness, but only stone's blast resistance.
            INFECTED_CARCASS = block(helper, "infected_carcass", new InfectedCarcassBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                    .explosionResistance(Blocks.STONE.getExplosionResistance())
                    .noLootTable()
                    .pushReaction(PushReaction.BLOCK)
                    .sound(SoundType.MUD)
                    .mapColor(MapColor.COLOR_PURPLE)
                    .lightLevel(s -> INFECTED_CARCASS_LIGHT)));
            SAP_WEB = block(helper, "sap_web", new SapWebBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.COBWEB)
                    .noLootTable()
                    .mapColor(MapColor.COLOR_GREEN), false));
            // MapColor.NONE keeps the large web off maps, and noOcclusion lets blocks behind it
            // render.
            LARGE_SAP_WEB = block(helper, "large_sap_web", new LargeSapWebBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.COBWEB)
                    .noLootTable()
                    .noOcclusion()
                    .mapColor(MapColor.NONE)));
            // Same properties as LARGE_SAP_WEB, but built as a separate instance of a different
            // class.
            LARGE_SAP_WEB_HUB = block(helper, "large_sap_web_hub", new LargeSapWebHubBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.COBWEB)
                    .noLootTable()
                    .noOcclusion()
                    .mapColor(MapColor.NONE)));
            // The map colour follows the ground the lid lies on.
            SILK_LID = block(helper, "silk_lid", new SilkLidBlock(BlockBehaviour.Properties.of()
                    .strength(0.6f)
                    .noLootTable()
                    .sound(SoundType.GRASS)
                    .mapColor(s -> s.getValue(SilkLidBlock.GROUND).map)));
            // PushReaction.BLOCK stops pistons from moving it, and it glows at a constant level 3
            // with no loot.
            GUARDIAN_GROWTH = block(helper, "guardian_growth", new GuardianGrowthBlock(BlockBehaviour.Properties.of()
                    .strength(1.5f)
                    .noLootTable()
                    .sound(SoundType.SLIME_BLOCK)
                    .mapColor(MapColor.COLOR_PURPLE)
                    .pushReaction(PushReaction.BLOCK)
                    .lightLevel(s -> 3)));
            DRAINED_LOG = block(helper, "drained_log", new DrainedLogBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_LOG)
                    .mapColor(MapColor.TERRACOTTA_LIGHT_GRAY)));
            // Because requiresCorrectToolForDrops is set, a capsule broken without the proper tool
            // drops nothing; it glows at a constant 3.
            MESSAGE_CAPSULE = block(
                    helper,
                    "message_capsule",
                    new MessageCapsuleBlock(BlockBehaviour.Properties.of()
                            .strength(3.0F, 6.0F)
                            .requiresCorrectToolForDrops()
                            .noOcclusion()
                            .sound(SoundType.NETHERITE_BLOCK)
                            .mapColor(MapColor.COLOR_BLACK)
                            .lightLevel(s -> 3)));
            // Like the light pod it has no collision and breaks when pushed, but it has vine
            // sounds, no loot and light 3.
            VEIN_STRAND = block(
                    helper,
                    "vein_strand",
                    new VeinStrandBlock(BlockBehaviour.Properties.of()
                            .strength(0.4F)
                            .noCollission()
                            .noOcclusion()
                            .noLootTable()
                            .sound(SoundType.VINE)
                            .mapColor(MapColor.COLOR_PURPLE)
                            .pushReaction(PushReaction.DESTROY)
                            .lightLevel(s -> 3)));
            // STALK_CORE and BUD share the StalkBlock class but are separate instances. This one
            // sets no light function of its own, so it keeps the emission copied from obsidian.
            STALK_CORE = block(helper, "stalk_core", new StalkBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                    .noLootTable()
                    .sound(SoundType.STEM)
                    .mapColor(MapColor.TERRACOTTA_GREEN)));
            // Light reads StalkBlock.DEAD: 0 when dead, 3 otherwise.
            STALK_BARK = block(
                    helper,
                    "stalk_bark",
                    new StalkBarkBlock(BlockBehaviour.Properties.of()
                            .strength(3.0F, 6.0F)
                            .noLootTable()
                            .sound(SoundType.STEM)
                            .mapColor(MapColor.TERRACOTTA_GREEN)
                            .pushReaction(PushReaction.BLOCK)
                            .lightLevel(s -> s.getValue(StalkBlock.DEAD) ? 0 : 3)));
            // Glows at BUD_LIGHT (6) while alive and at 0 once DEAD is true.
            BUD = block(helper, "bud", new StalkBlock(BlockBehaviour.Properties.ofFullCopy(Blocks.OBSIDIAN)
                    .noLootTable()
                    .sound(SoundType.WART_BLOCK)
                    .mapColor(MapColor.TERRACOTTA_GREEN)
                    .lightLevel(s -> s.getValue(StalkBlock.DEAD) ? 0 : BUD_LIGHT)));
            // Cleared for the same reason as VEIN_KINDS; the loop keeps KINDS order, which
            // CORE_SAPLING_ITEMS later relies on.
            CORE_SAPLINGS.clear();
            for (ColonyCoreSaplings.Kind kind : ColonyCoreSaplings.KINDS) {
                // The path is built from the kind's name, e.g. a kind named x gives
                // core_x_sapling. The item loop rebuilds the same string, so both must stay in
                // step. Each sapling gets kind.tree() and the oak sapling's properties.
                CORE_SAPLINGS.add(block(helper, "core_" + kind.name() + "_sapling", new CoreSaplingBlock(kind.tree(), BlockBehaviour.Properties.ofFullCopy(Blocks.OAK_SAPLING))));
            }
        });
        // Every blockItem call here reads a Block field that the block callback set earlier.
        event.register(Registries.ITEM, helper -> {
            CORE_ITEM = blockItem(helper, "core", CORE);
            CORE_SHELL_ITEM = blockItem(helper, "core_shell", CORE_SHELL);
            CORE_MESH_ITEM = blockItem(helper, "core_mesh", CORE_MESH);
            CORE_COBBLESTONE_ITEM = blockItem(helper, "core_cobblestone", CORE_COBBLESTONE);
            CORE_CRAFTER_ITEM = blockItem(helper, "core_crafter", CORE_CRAFTER);
            OBSERVATORY_BLOCK_ITEM = blockItem(helper, "observatory_block", OBSERVATORY_BLOCK);
            INFESTED_CHEST_ITEM = blockItem(helper, "infested_chest", INFESTED_CHEST);
            GLOW_POD_ITEM = blockItem(helper, "glow_pod", GLOW_POD);
            LIGHT_POD_ITEM = blockItem(helper, "light_pod", LIGHT_POD);
            CORE_COBBLESTONE_STAIRS_ITEM = blockItem(helper, "core_cobblestone_stairs", CORE_COBBLESTONE_STAIRS);
            INFESTED_GROUND_ITEM = blockItem(helper, "infested_ground", INFESTED_GROUND);
            // Cleared before refilling. Each kind uses kind.block() rather than indexing
            // VEIN_KINDS, and reuses the kind.id path the block was registered under.
            VEIN_KIND_ITEMS.clear();
            for (ColonyVeins.Kind kind : ColonyVeins.Kind.values()) {
                VEIN_KIND_ITEMS.add(blockItem(helper, kind.id, kind.block()));
            }
            INFESTED_GROUND_STAIRS_ITEM = blockItem(helper, "infested_ground_stairs", INFESTED_GROUND_STAIRS);
            SUB_CORE_EGG_ITEM = blockItem(helper, "sub_core_egg", SUB_CORE_EGG);
            INFECTED_CARCASS_ITEM = blockItem(helper, "infected_carcass", INFECTED_CARCASS);
            SAP_WEB_ITEM = blockItem(helper, "sap_web", SAP_WEB);
            // The large web's item places its hub block.
            LARGE_SAP_WEB_ITEM = blockItem(helper, "large_sap_web", LARGE_SAP_WEB_HUB);
            GUARDIAN_GROWTH_ITEM = blockItem(helper, "guardian_growth", GUARDIAN_GROWTH);
            DRAINED_LOG_ITEM = blockItem(helper, "drained_log", DRAINED_LOG);
            VEIN_STRAND_ITEM = blockItem(helper, "vein_strand", VEIN_STRAND);
            STALK_CORE_ITEM = blockItem(helper, "stalk_core", STALK_CORE);
            STALK_BARK_ITEM = blockItem(helper, "stalk_bark", STALK_BARK);
            BUD_ITEM = blockItem(helper, "bud", BUD);
            CORE_SAPLING_ITEMS.clear();
            // The loop is bounded by CORE_SAPLINGS.size() but reads KINDS.get(i) for the name, so
            // KINDS must still have at least as many entries, in the same order, as when the
            // blocks were registered.
            for (int i = 0; i < CORE_SAPLINGS.size(); i++) {
                CORE_SAPLING_ITEMS.add(blockItem(
                        helper,
                        "core_" + ColonyCoreSaplings.KINDS.get(i).name() + "_sapling",
                        CORE_SAPLINGS.get(i)));
            }
            // The lens, the detector, the guide and both masks stack to 1, the dead egg stacks to
            // 16, and the part items use the default stack size.
            COLONY_LENS = new ColonyLensItem(new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("colony_lens"), COLONY_LENS);
            CORE_DETECTOR = new CoreDetectorItem(new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("core_detector"), CORE_DETECTOR);
            FIELD_GUIDE = new FieldGuideItem(new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("field_guide"), FIELD_GUIDE);
            DEAD_SUB_CORE_EGG = new DeadSubCoreEggItem(new Item.Properties().stacksTo(16));
            helper.register(ObriRoMod.id("dead_sub_core_egg"), DEAD_SUB_CORE_EGG);
            GAS_MASK = new GasMaskItem(true, new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("gas_mask"), GAS_MASK);
            EMPTY_GAS_MASK = new GasMaskItem(false, new Item.Properties().stacksTo(1));
            helper.register(ObriRoMod.id("empty_gas_mask"), EMPTY_GAS_MASK);
            GAS_MASK_FILTER = part(helper, "gas_mask_filter");
            // The wet filter is registered afterwards, so it is looked up lazily.
            USED_GAS_MASK_FILTER = new WashableItem(() -> WET_USED_GAS_MASK_FILTER, new Item.Properties());
            helper.register(ObriRoMod.id("used_gas_mask_filter"), USED_GAS_MASK_FILTER);
            WET_USED_GAS_MASK_FILTER = part(helper, "wet_used_gas_mask_filter");
            // Registered last among the items, but still from the MESSAGE_CAPSULE field the block
            // callback set.
            MESSAGE_CAPSULE_ITEM = blockItem(helper, "message_capsule", MESSAGE_CAPSULE);
        });
        // The material uses the same gas_mask path as the mask item, but in its own registry, so
        // the two ids do not clash.
        event.register(Registries.ARMOR_MATERIAL, helper -> helper.register(ObriRoMod.id("gas_mask"), GasMaskItem.material()));
        event.register(Registries.CREATIVE_MODE_TAB, helper -> {
            // The icon supplier and displayItems run when the tab is shown, not here. displayItems
            // calls tabStacks when the contents are built, so they reflect the fields at that
            // moment.
            ITEM_GROUP = CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.core_colony"))
                    .icon(() -> new ItemStack(CORE_ITEM))
                    .displayItems((parameters, output) -> tabStacks().forEach(output::accept))
                    .build();
            helper.register(ObriRoMod.id("main"), ITEM_GROUP);
        });
    }

    /**
     * The entries of {@link #ITEM_GROUP}, in tab order.
     */
    public static List<ItemStack> tabStacks() {
        // Builds a fresh list on each call. Entries that are not plain stacks, namely the dead
        // variants, books and the note, come from helper methods.
        List<ItemStack> stacks = new ArrayList<>();
        for (Item i : new Item[] {CORE_ITEM, CORE_SHELL_ITEM, CORE_MESH_ITEM, GLOW_POD_ITEM, LIGHT_POD_ITEM, INFESTED_GROUND_ITEM}) {
            stacks.add(new ItemStack(i));
        }
        // The dead infested ground directly follows the live one.
        stacks.add(greyInfestedGround());
        // Each vein is followed by its dead form.
        for (Item i : VEIN_KIND_ITEMS) {
            stacks.add(new ItemStack(i));
            stacks.add(greyVein(i));
        }
        for (Item i : new Item[] {
            INFESTED_GROUND_STAIRS_ITEM, CORE_CRAFTER_ITEM, INFESTED_CHEST_ITEM, SUB_CORE_EGG_ITEM
        }) {
            stacks.add(new ItemStack(i));
        }
        // Saplings appear in CORE_SAPLING_ITEMS order, which is KINDS order.
        CORE_SAPLING_ITEMS.forEach(i -> stacks.add(new ItemStack(i)));
        stacks.add(new ItemStack(DRAINED_LOG_ITEM));
        stacks.add(new ItemStack(SAP_WEB_ITEM));
        stacks.add(new ItemStack(LARGE_SAP_WEB_ITEM));
        stacks.add(new ItemStack(GUARDIAN_GROWTH_ITEM));
        for (Item i : new Item[] {
            VEIN_STRAND_ITEM, STALK_CORE_ITEM, STALK_BARK_ITEM, BUD_ITEM
        }) {
            stacks.add(new ItemStack(i));
        }
        stacks.add(new ItemStack(COLONY_LENS));
        stacks.add(new ItemStack(CORE_DETECTOR));
        // CoreDetectorItem.book, MessageCapsule.note and ColonyFossilCore.book supply ready-made
        // stacks, placed among the plain items.
        stacks.add(CoreDetectorItem.book());
        stacks.add(new ItemStack(FIELD_GUIDE));
        stacks.add(MessageCapsule.note());
        stacks.add(new ItemStack(MESSAGE_CAPSULE_ITEM));
        stacks.add(ColonyFossilCore.book());
        stacks.add(new ItemStack(DEAD_SUB_CORE_EGG));
        for (Item part : new Item[] {GAS_MASK, EMPTY_GAS_MASK, GAS_MASK_FILTER, USED_GAS_MASK_FILTER, WET_USED_GAS_MASK_FILTER}) {
            stacks.add(new ItemStack(part));
        }
        // Adds one stack per spawn egg, in the order ModEntities.spawnEggs returns them.
        ModEntities.spawnEggs().forEach(egg -> stacks.add(new ItemStack(egg)));
        stacks.add(new ItemStack(CORE_COBBLESTONE_ITEM));
        stacks.add(new ItemStack(CORE_COBBLESTONE_STAIRS_ITEM));
        return stacks;
    }

    /** A stack of infested ground in its dead state. */
    public static ItemStack greyInfestedGround() {
        // Reuses greyVein, so with the path infested_ground registered above the stack gets
        // DEAD=true and the name key block.core_colony.infested_ground_dead.
        return greyVein(INFESTED_GROUND_ITEM);
    }

    /** Whether the stack is dead infested ground. */
    public static boolean greyInfestedGround(ItemStack stack) {
        // Both checks must pass. Because greyVein also requires veinItem, this is true only if
        // ColonyVeins.is accepts infested ground's default state.
        return stack.is(INFESTED_GROUND_ITEM) && greyVein(stack);
    }

    /** A stack of the given vein in its dead state, with the matching "_dead" name. */
    public static ItemStack greyVein(Item vein) {
        // The item's registry path is read below, so the item must already be registered for the
        // name key to be right.
        ItemStack stack = new ItemStack(vein);
        // The BLOCK_STATE component makes the placed block start with DEAD=true, so it emits no
        // light.
        stack.set(DataComponents.BLOCK_STATE, BlockItemStateProperties.EMPTY.with(InfestedGroundBlock.DEAD, true));
        // ITEM_NAME overrides the displayed name with a translation key; e.g. a vein whose path is
        // p gets block.core_colony.p_dead.
        stack.set(
                DataComponents.ITEM_NAME,
                Component.translatable("block.core_colony."
                        + BuiltInRegistries.ITEM.getKey(vein).getPath() + "_dead"));
        return stack;
    }

    /** Whether the stack is a vein item whose block state marks it dead. */
    public static boolean greyVein(ItemStack stack) {
        // state is null for a stack with no BLOCK_STATE component, such as a plain vein stack, and
        // the null check then returns false.
        BlockItemStateProperties state = stack.get(DataComponents.BLOCK_STATE);
        // state.get returns null when DEAD is not stored, and Boolean.TRUE.equals treats that as
        // false instead of unboxing null.
        return veinItem(stack) && state != null && Boolean.TRUE.equals(state.get(InfestedGroundBlock.DEAD));
    }

    /** Whether the stack's item places a vein block. */
    public static boolean veinItem(ItemStack stack) {
        // Checks the block's default state, so every vein block counts whatever state a stack
        // would place; a non-BlockItem returns false before getBlock is reached.
        return stack.getItem() instanceof BlockItem block && ColonyVeins.is(block.getBlock().defaultBlockState());
    }

    /**
     * Properties for a vein block: map colour, strength, sound and tool requirement
     * taken from the kind's base block, glowing while alive.
     */
    private static BlockBehaviour.Properties veinProperties(ColonyVeins.Kind kind) {
        // kind.base() gives a state whose block supplies the copied values; destroy time and blast
        // resistance both come from that block's defaults.
        Block base = kind.base().getBlock();
        // Built from Properties.of() rather than a full copy, so only the listed values follow the
        // base and everything else keeps the Properties defaults.
        BlockBehaviour.Properties properties = BlockBehaviour.Properties.of()
                .mapColor(base.defaultMapColor())
                .strength(base.defaultDestroyTime(), base.getExplosionResistance())
                .sound(base.defaultBlockState().getSoundType())
                .noLootTable()
                .ignitedByLava()
                .lightLevel(s -> s.getValue(InfestedGroundBlock.DEAD) ? 0 : INFESTED_GROUND_LIGHT);
        // The call mutates properties in place, so its return value can be ignored; bases that
        // need no tool leave the flag off.
        if (base.defaultBlockState().requiresCorrectToolForDrops()) {
            properties.requiresCorrectToolForDrops();
        }
        return properties;
    }

    /** Registers the block and returns it. */
    private static Block block(RegisterEvent.RegisterHelper<Block> helper, String path, Block block) {
        // The path is resolved through ObriRoMod.id, so every block lands in the mod's
        // namespace.
        helper.register(ObriRoMod.id(path), block);
        // Returning the argument lets callers register a block and assign a field in one
        // expression.
        return block;
    }

    /** Registers a plain part item and returns it. */
    private static Item part(RegisterEvent.RegisterHelper<Item> helper, String path) {
        // Every part item is a ColonyPartItem with default properties, so it stacks like an
        // ordinary item.
        Item item = new ColonyPartItem(new Item.Properties());
        helper.register(ObriRoMod.id(path), item);
        return item;
    }

    /** Registers a block item for the block and returns it. */
    private static Item blockItem(RegisterEvent.RegisterHelper<Item> helper, String path, Block block) {
        // Uses default Item.Properties. The path need not match the block's own path:
        // large_sap_web, for example, places the hub block.
        Item item = new BlockItem(block, new Item.Properties());
        helper.register(ObriRoMod.id(path), item);
        return item;
    }
}
