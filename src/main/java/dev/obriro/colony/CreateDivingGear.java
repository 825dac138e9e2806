package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;

import org.jetbrains.annotations.Nullable;

/**
 * Support for Create's diving helmets and backtanks: breathing from a backtank spends its air,
 * and a backtank dropped inside a core's miasma becomes tainted, so breathing from it feeds the
 * core's growth.
 *
 * <p>{@link #on()} checks {@link ColonyConfig#CREATE_DIVING_GEAR} first; tests can stand in
 * their own items for the helmet and the tank via {@link #gearForTests}.
 */
public final class CreateDivingGear {

    private CreateDivingGear() {
    }

    /** Create's mod id. */
    public static final String CREATE = "create";

    // --- What counts as a helmet, and as a tank ------------------------------------------------

    /** Both diving helmets, by item id. */
    static final Set<ResourceLocation> HELMETS = Set.of(
            ResourceLocation.fromNamespaceAndPath(CREATE, "copper_diving_helmet"),
            ResourceLocation.fromNamespaceAndPath(CREATE, "netherite_diving_helmet"));

    static final Set<ResourceLocation> TANKS = Set.of(
            ResourceLocation.fromNamespaceAndPath(CREATE, "copper_backtank"),
            ResourceLocation.fromNamespaceAndPath(CREATE, "netherite_backtank"));

    // --- Taint ---------------------------------------------------------------------------------

    /** Custom-data key of the taint mark on a backtank; holds the tainting core's seat and id, if known. */
    public static final String TAINT = "core_colony_tainted";

    /** Custom-data key holding the air of a test tank; see {@link #air}. */
    static final String TEST_AIR = "test_air";

    /** Whether Create is loaded, cached after the first check. */
    @Nullable
    private static Boolean createLoaded;

    /** Items standing in for the helmet and the tank in tests. */
    @Nullable
    private static Item testHelmet;

    @Nullable
    private static Item testTank;

    /** Is diving-gear support active? */
    public static boolean on() {
        if (!ColonyConfig.get(ColonyConfig.CREATE_DIVING_GEAR)) return false;
        // Test items switch support on without Create being loaded; the config switch still
        // applies.
        if (testHelmet != null) return true;

        // Once cached, the result is kept for the rest of the run; a null ModList caches false.
        if (createLoaded == null) {
            ModList list = ModList.get(); // may be null before mods are loaded
            createLoaded = list != null && list.isLoaded(CREATE);
        }
        return createLoaded;
    }

    /** Test-only: items to treat as the helmet and the tank, or null to use Create's. */
    public static void gearForTests(@Nullable Item helmet, @Nullable Item tank) {
        testHelmet = helmet;
        testTank = tank;
    }

    public static boolean helmet(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (testHelmet != null) return stack.is(testHelmet);
        return HELMETS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    public static boolean tank(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (testTank != null) return stack.is(testTank);
        return TANKS.contains(BuiltInRegistries.ITEM.getKey(stack.getItem()));
    }

    /** Is this block a backtank? Checked by block id. */
    public static boolean tankBlock(BlockState state) {
        return TANKS.contains(BuiltInRegistries.BLOCK.getKey(state.getBlock()));
    }

    /**
     * The stored-air component, found by shape rather than by name: the first Integer-valued
     * component in the {@code create} namespace whose path contains "air".
     */
    @Nullable
    private static DataComponentType<Integer> airType(ItemStack stack) {
        // The first match in the stack's component iteration wins, so a second "air" integer
        // component in the create namespace would be ignored.
        for (TypedDataComponent<?> typed : stack.getComponents()) {
            ResourceLocation key = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(typed.type());
            if (key != null && CREATE.equals(key.getNamespace())
                    && key.getPath().contains("air")
                    && typed.value() instanceof Integer) {
                // The cast holds because the value was just checked to be an Integer.
                @SuppressWarnings("unchecked")
                DataComponentType<Integer> air = (DataComponentType<Integer>) typed.type();
                return air;
            }
        }
        return null;
    }

    /** Stored air of the tank; 0 if absent. */
    public static int air(ItemStack tank) {
        // A test tank keeps its air in custom data.
        if (testTank != null && tank.is(testTank)) {
            // getInt returns 0 when the key is absent, so a fresh test tank reads as empty.
            return tank.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag().getInt(TEST_AIR);
        }
        DataComponentType<Integer> type = airType(tank);
        Integer air = type == null ? null : tank.get(type);
        return air == null ? 0 : air;
    }

    /** Set the stored air, clamped at 0; does nothing if the tank has no air component. */
    public static void setAir(ItemStack tank, int air) {
        // Negative air is stored as 0, so a caller subtracting past zero never leaves a negative
        // count.
        int value = Math.max(0, air);
        if (testTank != null && tank.is(testTank)) {
            CustomData.update(DataComponents.CUSTOM_DATA, tank, data -> data.putInt(TEST_AIR, value));
            return;
        }
        DataComponentType<Integer> type = airType(tank);
        // A stack without an air component is left unchanged.
        if (type != null) tank.set(type, value);
    }

    /** Does this stack carry the taint mark? */
    public static boolean tainted(ItemStack tank) {
        return tank.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().contains(TAINT);
    }

    /** Mark the tank as tainted, storing the tainting core's seat and id when there is one. */
    public static void taint(ItemStack tank, @Nullable CoreBlockEntity core) {
        CompoundTag mark = new CompoundTag();
        if (core != null) {
            mark.putLong("core", core.seat().asLong());
            mark.putUUID("coreId", core.coreId());
        }
        // With no core the mark is an empty compound; tainted() still reports true because only
        // the key's presence is checked.
        CustomData.update(DataComponents.CUSTOM_DATA, tank, data -> data.put(TAINT, mark));
    }

    /** Remove the taint mark. */
    public static void clean(ItemStack tank) {
        if (tainted(tank)) {
            CustomData.update(DataComponents.CUSTOM_DATA, tank,
                    data -> data.remove(TAINT));
        }
    }

    /** The core recorded in the tank's taint mark; null if the mark names none. */
    @Nullable
    private static CoreBlockEntity colonyOf(ServerLevel level, ItemStack tank) {
        CompoundTag mark = tank.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getCompound(TAINT);
        // An absent or empty mark has no "core" entry, so a tank tainted without a core feeds no
        // colony.
        if (!mark.contains("core")) return null;
        // The seat is looked up together with the core id, when one was stored.
        java.util.UUID id = mark.hasUUID("coreId") ? mark.getUUID("coreId") : null;
        return CoreMustGrow.coreOf(level, BlockPos.of(mark.getLong("core")), id);
    }

    // --- Miasma --------------------------------------------------------------------------------

    /**
     * The first loaded, still-active core whose carcass miasma or tree mist covers {@code pos};
     * null if none.
     */
    @Nullable
    public static CoreBlockEntity miasmaAt(ServerLevel level, BlockPos pos) {
        for (CoreBlockEntity core : LoadedCoreIndex.loaded(level)) {
            // Cores whose colony is over are skipped even while loaded.
            if (core.colonyOver()) continue;

            // Where miasmas overlap, the first core in loaded order wins.
            if (core.carcasses().inMiasma(pos) || core.treeStage().inMist(core, pos)) return core;
        }
        return null;
    }

    // --- Breathing -----------------------------------------------------------------------------

    /**
     * Is this entity breathing from a backtank now? Requires helmet and tank with air left, and
     * spends one unit of air if so; a tainted tank also gives a tainted breath.
     */
    public static boolean breathesFromTank(@Nullable CoreBlockEntity core, LivingEntity player) {
        if (!on()) return false;

        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Helmet and tank are both required; either one alone gives no air.
        if (!helmet(player.getItemBySlot(EquipmentSlot.HEAD)) || !tank(chest)) return false;
        int air = air(chest);
        if (air <= 0) return false;
        // Air is spent before the tainted breath, and breatheTainted checks air again. For
        // example, at 1 air the tank drops to 0 and is cleaned instead of giving growth.
        setAir(chest, air - 1);
        if (tainted(chest)) breatheTainted(player, chest);
        return true;
    }

    /**
     * Per-tick hook for a player underwater wearing a tainted tank: an empty tank is cleaned,
     * otherwise a helmeted player with eyes in water takes a tainted breath.
     */
    public static void underwater(Player player) {
        if (!on()
                || player.isCreative() || player.isSpectator()) return;

        ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        if (!tank(chest) || !tainted(chest)) return;
        // An empty tainted tank loses its mark here, so refilling it later gives untainted air.
        if (air(chest) <= 0) { clean(chest); return; }
        // This hook spends no air; only breathesFromTank does.
        if (helmet(player.getItemBySlot(EquipmentSlot.HEAD)) && player.isEyeInFluid(FluidTags.WATER)) {
            breatheTainted(player, chest);
        }
    }

    /**
     * One tainted breath: an empty tank is cleaned; otherwise, if the entity breathes, it is given
     * growth from the core recorded on the tank.
     */
    static void breatheTainted(LivingEntity player, ItemStack tank) {
        if (air(tank) <= 0) { clean(tank); return; }
        if (!(player.level() instanceof ServerLevel level)
                || !CoreMustGrow.breathes(player)) return;

        // colonyOf can return null for a mark without a core, and null is passed on as it is.
        CoreMustGrow.give(player, colonyOf(level, tank),
                CoreMustGrow.growthTicks());
    }

    // --- Where the mark is put -----------------------------------------------------------------

    /** Block-drop hook: taints the drops of a broken backtank block inside a miasma. */
    public static void dropped(ServerLevel level, BlockPos pos, BlockState state, List<ItemEntity> drops) {
        if (!on()) return;

        // Only backtank blocks are checked; other blocks' drops are left alone, even if they hold
        // tank items.
        if (tankBlock(state)) taintDrops(level, pos, drops);
    }

    /**
     * Taint every tank among {@code drops} if {@code pos} lies in a core's miasma. Returns the
     * number of tanks tainted.
     */
    public static int taintDrops(ServerLevel level, BlockPos pos, List<ItemEntity> drops) {
        // One miasma lookup at the break position applies to every drop, so all tanks are tainted
        // with the same core.
        CoreBlockEntity core = miasmaAt(level, pos);
        if (core == null) return 0;

        int tainted = 0;
        for (ItemEntity drop : drops) {
            if (tank(drop.getItem())) {
                taint(drop.getItem(), core);
                tainted++;
            }
        }
        // Only breaks that tainted at least one tank are logged.
        if (tainted > 0) {
            ObriRoMod.LOGGER.info("A backtank taken up at {} in the miasma of the Core at {} holds tainted air",
                    pos.toShortString(), core.seat().toShortString());
        }
        return tainted;
    }
}
