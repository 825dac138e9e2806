package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.colony.ColonyCoreSaplings;
import dev.obriro.colony.ColonyLookup;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.SealedCrafterInventory;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlockEntities;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The Grafting Root. Once its Core reaches phase 3 it grows Core Saplings
 * from ingredients sealed inside it, paying each craft with the Core's
 * biomass. It also keeps a cabinet of rez and the memory of a dead Core.
 */
public final class CoreCrafterBlockEntity extends BlockEntity {
    /** The seat of the linked Core. */
    private BlockPos linkedCore;
    /** Identity of the linked Core; null until the Root learns it. */
    private UUID linkedCoreId;

    /**
     * The sealed recipes: one Core Sapling per sapling kind, each costing
     * 500 tenths of biomass. Recipe indexes follow this order.
     */
    private static final List<SealedCrafterInventory.Recipe> RECIPES =
            ColonyCoreSaplings.KINDS.stream()
                    .map(kind -> new SealedCrafterInventory.Recipe(
                            ColonyCoreSaplings.coreSaplingOf(kind.sapling()), 500L))
                    .toList();

    /** Recipe count assumed for saves that recorded none. */
    private static final int OLD_RECIPE_COUNT = 3;

    /**
     * Recipe indexes here match the RECIPES order, which follows ColonyCoreSaplings.KINDS.
     */
    private final SealedCrafterInventory contents = new SealedCrafterInventory(RECIPES);

    /** Stacks an older Crafter held that the current recipes cannot take.
    Held here until the next tick that runs drops them beside the block. */
    private final List<ItemStack> leftovers = new ArrayList<>();

    /** The rez cabinet, kept apart from the sealed recipe contents. Keys are
    items; counts are positive. */
    private final Map<Item, Integer> rez = new LinkedHashMap<>();

    /** Memory of a dead Core kept by this Root, together with its identity. */
    @Nullable
    private CompoundTag deadCore;
    @Nullable
    private UUID deadCoreId;

    public CoreCrafterBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.CORE_CRAFTER, pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state,
                                  CoreCrafterBlockEntity be) {
        // Runs every 10 ticks. Leftovers drop even when no Core resolves or the Core is below
        // phase 3.
        if (!(level instanceof ServerLevel sl) || sl.getGameTime() % 10L != 0L) return;
        be.dropLeftovers(sl);
        CoreBlockEntity core = be.resolveCore(sl);
        if (core == null || core.phase().number() < 3) return;
        // Because 40 is a multiple of 10, the particles show on every fourth run.
        if (core.crafterUpgrades().upgraded() && sl.getGameTime() % 40L == 0L) {
            sl.sendParticles(new DustParticleOptions(
                            new Vector3f(0.72f, 0.79f, 0.29f), 1.0f),
                    pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
                    6, 0.35, 0.2, 0.35, 0.0);
        }
        int pick = be.selectRecipe(core);
        if (pick < 0) return;
        SealedCrafterInventory.Recipe recipe = be.contents.recipes().get(pick);
        // Biomass is checked before craft, so a Core that cannot pay keeps the sealed ingredients.
        // The charge comes only after a craft succeeds.
        if (!paysBiomass(core, recipe) || !be.contents.craft(pick)) return;
        // A recipe with zero or negative cost spends nothing.
        if (recipe.biomassTenths() > 0L) {
            core.spendBiomass(recipe.biomassTenths());
        }
        be.setChanged();
    }

    /** Whether the Root is growing: the Core has reached phase 3 and some
    recipe is owed, craftable and paid for. */
    public boolean grafting(CoreBlockEntity core) {
        return core.phase().number() >= 3 && selectRecipe(core) >= 0;
    }

    /**
     * The first recipe, in registry order, whose output the Core wants beyond
     * what it stores and the Root already holds, whose sealed ingredients are
     * there and whose biomass the Core can pay; -1 when none.
     */
    private int selectRecipe(CoreBlockEntity core) {
        for (int i = 0; i < contents.recipes().size(); i++) {
            SealedCrafterInventory.Recipe recipe = contents.recipes().get(i);
            int want = ColonyCoreSaplings.wanted(core, this, recipe.output());
            int have = core.countStored(recipe.output()) + contents.outputCount(i);
            // The first match wins, so earlier kinds take precedence. Outputs the Root already
            // holds count as had, so growing stops once the want is covered.
            if (want > have && contents.canCraft(i) && paysBiomass(core, recipe)) return i;
        }
        return -1;
    }

    public static boolean paysBiomass(CoreBlockEntity core, SealedCrafterInventory.Recipe recipe) {
        // A non-positive cost is always payable, even with no biomass.
        return recipe.biomassTenths() <= 0L || core.biomass().tenths() >= recipe.biomassTenths();
    }

    /** Drops the leftover stacks beside the Root and logs how many. */
    private void dropLeftovers(ServerLevel level) {
        if (leftovers.isEmpty()) return;
        for (ItemStack stack : leftovers) {
            Containers.dropItemStack(level, worldPosition.getX() + 0.5,
                    worldPosition.getY() + 1.0, worldPosition.getZ() + 0.5, stack);
        }
        ObriRoMod.LOGGER.info("The {} at {}: an older Crafter's {} stacks it no "
                        + "longer uses dropped beside it", "Grafting Root",
                worldPosition.toShortString(), leftovers.size());
        // Cleared after dropping so no stack drops twice; setChanged saves the emptied list.
        leftovers.clear();
        setChanged();
    }

    /** Finished outputs of this item held by the Root. */
    public int outputHeld(Item output) {
        return contents.outputCount(output);
    }

    /** Only a unit of the linked Core, in the same level and within three
     * blocks, may use the contents. */
    private boolean canInteract(CoreWorkerEntity worker) {
        // An unlinked Root, a Core with a different identity, or a worker in another level means
        // refusal.
        if (!(level instanceof ServerLevel sl) || worker.level() != level
                || linkedCore == null || resolveCore(sl) == null
                || !resolveCore(sl).ownsUnit(worker)) return false;
        // 9.0 is three squared: within three blocks of the block's centre.
        return worker.distanceToSqr(Vec3.atCenterOf(worldPosition)) <= 9.0;
    }

    public List<ItemStack> availableOutputs() {
        return contents.outputs();
    }

    // ==== The rez cabinet ==================================================

    /** Rez of this item held by the cabinet (0 when none). */
    public int rezHeld(Item item) {
        return rez.getOrDefault(item, 0);
    }

    /** Takes the whole stack into the cabinet when the worker may use the
     * Root; otherwise hands back a copy of it. */
    public ItemStack insertRez(CoreWorkerEntity worker, ItemStack stack) {
        // A refused or empty stack comes back as a copy; a taken stack leaves EMPTY for the
        // caller.
        if (!canInteract(worker) || stack.isEmpty()) return stack.copy();
        addRez(stack.getItem(), stack.getCount());
        return ItemStack.EMPTY;
    }

    /** Adds rez to the cabinet; non-positive counts are ignored. */
    public void addRez(Item item, int count) {
        if (count <= 0) return;
        // Counts for the same item add up.
        rez.merge(item, count, Integer::sum);
        setChanged();
    }

    /** Takes every listed cost at once or nothing. */
    public boolean useRez(List<ColonyReinforcements.Cost> costs) {
        // Every cost is checked before any is taken, so a single shortage leaves the cabinet
        // untouched.
        for (ColonyReinforcements.Cost cost : costs) {
            if (rezHeld(cost.item()) < cost.count()) return false;
        }
        for (ColonyReinforcements.Cost cost : costs) {
            rez.computeIfPresent(cost.item(),
                    (item, held) -> held > cost.count() ? held - cost.count() : null);
        }
        setChanged();
        return true;
    }

    /** Move up to {@code count} of one output to the worker. Empty when the
     * worker may not use the Root or none is held. */
    public ItemStack takeOutput(CoreWorkerEntity worker, Item output, int count) {
        if (!canInteract(worker)) return ItemStack.EMPTY;
        ItemStack stack = contents.takeOutput(output, count);
        if (!stack.isEmpty()) setChanged();
        return stack;
    }

    /**
     * Empties the Root and returns everything it held: the sealed contents,
     * the rez cabinet split into stacks, and the leftovers.
     */
    public List<ItemStack> removeAllContents() {
        List<ItemStack> stacks = new ArrayList<>(contents.removeAll());
        rez.forEach((item, held) -> {
            // Splits into stacks of the item's default maximum; 150 of a 64-stack item gives 64,
            // 64 and 22.
            for (int left = held; left > 0; left -= item.getDefaultMaxStackSize()) {
                stacks.add(new ItemStack(item,
                        Math.min(left, item.getDefaultMaxStackSize())));
            }
        });
        rez.clear();
        stacks.addAll(leftovers);
        leftovers.clear();
        setChanged();
        return stacks;
    }

    /** Keep a copy of a dead Core's memory under its identity. */
    public void keepDeadCore(UUID coreId, CompoundTag memory) {
        this.deadCoreId = coreId;
        // A copy, so later edits to the caller's tag do not alter the kept memory.
        this.deadCore = memory.copy();
        setChanged();
    }

    /** The kept memory, only for the Core it belongs to. */
    @Nullable
    public CompoundTag deadCore(UUID coreId) {
        // Returns the kept tag itself, not a copy. A null or different identity gets null.
        return deadCore != null && coreId != null && coreId.equals(deadCoreId) ? deadCore : null;
    }

    /** The biomass a kept memory records, in tenths. */
    public static long biomassTenths(CompoundTag memory) {
        // The memory records biomass as a decimal; 12.34 becomes 123 tenths.
        return Math.round(memory.getDouble("biomass") * 10.0);
    }

    public void forgetDeadCore() {
        deadCore = null;
        deadCoreId = null;
        setChanged();
    }

    // ==== Linking the Root to its Core =====================================

    /** Links the Root to the Core at the given seat, unless it already knows
     * its Core's identity. */
    public void linkTo(BlockPos corePos) {
        // Once the Core's identity is known, later links are ignored.
        if (linkedCoreId != null) return;
        // Stored immutable so a mutable position passed in cannot shift the link.
        this.linkedCore = corePos == null ? null : corePos.immutable();
        if (level instanceof ServerLevel sl) {
            // The identity stays null when no Core is found at the seat; off the server it is left
            // unchanged.
            this.linkedCoreId = ColonyLookup.findCore(sl, corePos).map(CoreBlockEntity::coreId).orElse(null);
        }
        setChanged();
    }

    /** A player touching the Root without leave is marked hostile by the
     * linked Core. */
    public void onUnauthorizedInteraction(ServerPlayer player) {
        if (!(level instanceof ServerLevel sl)) return;
        CoreBlockEntity core = resolveCore(sl);
        if (core != null) core.markHostile(player, "Trespassed inside the dome and touched the Grafting Root");
    }

    /** The linked Core, only when its identity matches; a Core that accepts
    legacy links lends its identity to a link that has none. */
    private CoreBlockEntity resolveCore(ServerLevel sl) {
        if (linkedCore == null) {
            // Unlinked: adopt the nearest loaded Core within four blocks.
            Optional<CoreBlockEntity> nearest =
                    LoadedCoreIndex.nearest(sl, worldPosition, 4);
            if (nearest.isPresent()) {
                linkedCore = nearest.get().seat().immutable();
                linkedCoreId = nearest.get().coreId();
                setChanged();
            }
            return nearest.orElse(null);
        }
        Optional<CoreBlockEntity> at = ColonyLookup.findCore(sl, linkedCore);
        CoreBlockEntity core = at.orElse(null);
        // Only a Core that accepts legacy links fills in a missing identity; otherwise the link
        // stays unresolved.
        if (core != null && linkedCoreId == null && core.acceptsLegacyLinks()) {
            linkedCoreId = core.coreId();
            setChanged();
        }
        // A Core at the seat whose identity differs counts as no Core.
        return core != null && core.coreId().equals(linkedCoreId) ? core : null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.saveAdditional(tag, regs);
        if (linkedCore != null) tag.putLong("linkedCore", linkedCore.asLong());
        if (linkedCoreId != null) tag.putUUID("CoreIdentity", linkedCoreId);
        tag.put("contents", contents.save(regs));
        // The layout number lets loadAdditional tell this format from older saves.
        tag.putInt("layout", 2);
        if (!leftovers.isEmpty()) {
            ListTag list = new ListTag();
            for (ItemStack stack : leftovers) list.add(stack.save(regs));
            tag.put("leftovers", list);
        }
        CompoundTag ledger = new CompoundTag();
        rez.forEach((item, held) ->
                ledger.putInt(BuiltInRegistries.ITEM.getKey(item).toString(), held));
        // An empty cabinet writes no key; load then reads an empty compound and holds nothing.
        if (!ledger.isEmpty()) tag.put("rez", ledger);
        // The memory is written only together with its identity, matching what load requires.
        if (deadCore != null && deadCoreId != null) {
            tag.put("DeadCore", deadCore);
            tag.putUUID("DeadCoreIdentity", deadCoreId);
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider regs) {
        super.loadAdditional(tag, regs);
        linkedCore = tag.contains("linkedCore") ? BlockPos.of(tag.getLong("linkedCore")) : null;
        linkedCoreId = tag.hasUUID("CoreIdentity") ? tag.getUUID("CoreIdentity") : null;
        leftovers.clear();
        // 10 is the compound tag type; entries of other types are not read.
        for (Tag entry : tag.getList("leftovers", 10)) {
            ItemStack stack = ItemStack.parseOptional(regs, (CompoundTag) entry);
            if (!stack.isEmpty()) leftovers.add(stack);
        }
        // Stacks from a saved layout that the current recipes cannot hold come
        // back as leftovers; saves without a recipe count are read as holding
        // OLD_RECIPE_COUNT recipes.
        leftovers.addAll(contents.load(tag.getList("contents", 10), regs,
                tag.getInt("layout"),
                tag.contains("recipeCount") ? tag.getInt("recipeCount") : OLD_RECIPE_COUNT));
        rez.clear();
        CompoundTag ledger = tag.getCompound("rez");
        for (String id : ledger.getAllKeys()) {
            ResourceLocation key = ResourceLocation.tryParse(id);
            // Unknown item ids and non-positive counts are skipped, keeping every held count
            // positive.
            if (key != null && BuiltInRegistries.ITEM.containsKey(key)
                    && ledger.getInt(id) > 0) {
                rez.put(BuiltInRegistries.ITEM.get(key), ledger.getInt(id));
            }
        }
        // The memory is restored only when both the tag and its identity are present.
        boolean keeps = tag.contains("DeadCore", Tag.TAG_COMPOUND) && tag.hasUUID("DeadCoreIdentity");
        deadCore = keeps ? tag.getCompound("DeadCore") : null;
        deadCoreId = keeps ? tag.getUUID("DeadCoreIdentity") : null;
    }

    /** Leftover stacks still waiting to be dropped. */
    public int leftoverStacks() {
        return leftovers.size();
    }

    /** Whether some sealed recipe grows this item. */
    public static boolean grows(Item keepsake) {
        // Compares Item instances by identity against each sealed recipe's output.
        return RECIPES.stream().anyMatch(recipe -> recipe.output() == keepsake);
    }
}
