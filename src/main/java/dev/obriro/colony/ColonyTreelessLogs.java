/*
 * Decides once per colony whether to insert oak logs into the core's stored items, charging
 * biomass that may go into debt. plan checks the bought flag, the configured log count and whether
 * the colony is over, then needsWood and treelessStart, in that order. treelessStart reads the
 * seat's unpainted biome, or the test override, and matches it against the configured treeless
 * entries. save and load persist the bought flag so the purchase cannot happen twice.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.config.ColonyConfig;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.biome.Biome;

import org.jetbrains.annotations.Nullable;

/**
 * A one-time purchase of oak logs for a colony that began in a biome listed as treeless and has no wood
 * in its shared storage. The logs are paid for with biomass, which may go into debt.
 */
public final class ColonyTreelessLogs {
    /**
     * Set only after a purchase; once true, plan returns at once.
     */
    private boolean bought;

    /**
     * When set, treelessStart looks this key up in the biome registry instead of reading the
     * seat's biome; a key missing from the registry throws.
     */
    private @Nullable ResourceKey<Biome> biomeForTests;

    /**
     * In tenths of biomass: the log line divides it by 10.0, so 25 is shown as 2.5.
     */
    public static long cost() { return ColonyConfig.tenths(ColonyConfig.TREELESS_LOGS_COST); }

    public static int logs() { return ColonyConfig.get(ColonyConfig.TREELESS_LOGS); }

    public boolean bought() { return bought; }

    public void biomeForTests(@Nullable final ResourceKey<Biome> biome) {
        biomeForTests = biome;
    }

    /** Entries starting with '#' are biome tags, the rest are biome ids; unparsable entries are skipped. **/
    public static boolean treeless(final Holder<Biome> biome) {
        for (final String entry : ColonyConfig.treelessBiomes()) {
            final boolean tag = entry.startsWith("#");
            // A '#' prefix is dropped before parsing; an entry that tryParse rejects gives null
            // and is skipped.
            final ResourceLocation id = ResourceLocation.tryParse(tag ? entry.substring(1) : entry);
            if (id == null) continue;
            if (tag ? biome.is(TagKey.create(Registries.BIOME, id)) : biome.is(id)) return true;
        }
        return false;
    }

    public boolean treelessStart(final CoreBlockEntity core, final ServerLevel level) {
        final Holder<Biome> biome = biomeForTests != null
                ? level.registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(biomeForTests)
                : ColonyMiasmaBiome.unpainted(level, core.seat());
        return treeless(biome);
    }

    /** From incubation on, with no logs and fewer than two planks stored. **/
    public static boolean needsWood(final CoreBlockEntity core, final ServerLevel level) {
        // No logs and one plank still needs wood; two planks do not.
        return core.phase().number() >= ColonyPhase.INCUBATION.number()
                && SharedStorage.count(level, core, stack -> stack.is(ItemTags.LOGS)) == 0
                && SharedStorage.count(level, core, stack -> stack.is(ItemTags.PLANKS)) < 2;
    }

    public void plan(final CoreBlockEntity core, final ServerLevel level) {
        final int count = logs();
        if (bought || count <= 0 || core.colonyOver()) return;
        if (!needsWood(core, level) || !treelessStart(core, level)) return;
        final net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.OAK_LOG, count);
        // Returns before charging when the stack does not fit, so nothing is spent and a later
        // call can try again.
        if (!core.canInsertStored(stack)) return;
        final net.minecraft.world.item.ItemStack left = core.insertStored(stack);
        // The full cost is spent even if some logs were left over; the log line reports count
        // minus what was left.
        core.biomass().spendIntoDebt(cost());
        bought = true;
        // Marks the block entity dirty so the new flag is saved.
        core.setChanged();
        ObriRoMod.LOGGER.info("Core at {}: it began where no trees grow and has no wood: {} oak logs bought for {} biomass, once (biomass now {})",
                core.seat().toShortString(), count - left.getCount(), cost() / 10.0, core.biomass().value());
    }

    public void save(final CompoundTag tag) {
        // The key is written only when true; on load, getBoolean reads a missing key as false.
        if (bought) tag.putBoolean("treelessLogsBought", true);
    }

    public void load(final CompoundTag tag) {
        bought = tag.getBoolean("treelessLogsBought");
    }
}
