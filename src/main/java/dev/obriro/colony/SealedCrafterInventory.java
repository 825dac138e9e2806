/*
 * Keeps a count of finished outputs per recipe, indexed like the recipe list and capped at each
 * output's default stack size. craft only raises a count, and takeOutput draws across every recipe
 * that shares the item. save writes one stack per non-empty recipe; load matches saved stacks back
 * to recipes by item and returns whatever does not fit. Biomass costs are carried in Recipe but
 * not read here.
 */
package dev.obriro.colony;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The Grafting Root's sealed contents: per recipe, its finished outputs. The sealed ingredients
 * never run out, so a recipe crafts while its output stack has room.
 */
public final class SealedCrafterInventory {
    /** The current save layout: one stack per recipe holding outputs, matched back by item. */
    private static final int LAYOUT = 2;

    /**
     * Fixed at construction; outputs has the same length, and both share the same indexes.
     */
    private final List<Recipe> recipes;
    /** Finished outputs held, by recipe index. */
    private final int[] outputs;

    /** What a recipe grows and the biomass it costs; a non-positive cost is always payable. */
    public record Recipe(Item output, long biomassTenths) {
    }

    public SealedCrafterInventory(List<Recipe> recipes) {
        this.recipes = List.copyOf(recipes);
        this.outputs = new int[recipes.size()];
    }

    /** Recipe indexes follow this order. */
    public List<Recipe> recipes() {
        return recipes;
    }

    public boolean canCraft(int recipeIndex) {
        Item output = recipes.get(recipeIndex).output();
        // A null output never crafts. An item stacking to 64 crafts while its recipe holds 63 or
        // fewer.
        return output != null && outputs[recipeIndex] < output.getDefaultMaxStackSize();
    }

    public boolean craft(int recipeIndex) {
        if (!canCraft(recipeIndex)) return false;
        outputs[recipeIndex]++;
        return true;
    }

    public int outputCount(int recipeIndex) {
        return outputs[recipeIndex];
    }

    public int outputCount(Item output) {
        int count = 0;
        for (int i = 0; i < recipes.size(); i++) {
            // Items are compared by identity; if two recipes share an output, both counts are
            // added.
            if (recipes.get(i).output() == output) count += outputs[i];
        }
        return count;
    }

    public List<ItemStack> outputs() {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < recipes.size(); i++) {
            // Each stack is built fresh, so changing it leaves the counts alone.
            if (outputs[i] > 0) stacks.add(new ItemStack(recipes.get(i).output(), outputs[i]));
        }
        return stacks;
    }

    /** Up to {@code count} of this output; empty if none is held. */
    public ItemStack takeOutput(Item output, int count) {
        int taken = 0;
        for (int i = 0; i < recipes.size() && taken < count; i++) {
            if (recipes.get(i).output() != output) continue;
            // Drains recipes in index order until count is met. Asking for 10 from counts 4 and 8
            // takes 4 then 6, leaving 0 and 2.
            int take = Math.min(count - taken, outputs[i]);
            outputs[i] -= take;
            taken += take;
        }
        // A count of zero or less, or an item no recipe holds, gives the empty stack.
        return taken == 0 ? ItemStack.EMPTY : new ItemStack(output, taken);
    }

    /** Empties everything and returns it. */
    public Collection<ItemStack> removeAll() {
        // The snapshot is taken before zeroing, so the returned stacks hold what was there.
        List<ItemStack> all = outputs();
        Arrays.fill(outputs, 0);
        return all;
    }

    public ListTag save(HolderLookup.Provider regs) {
        ListTag list = new ListTag();
        for (ItemStack stack : outputs()) list.add(stack.save(regs));
        return list;
    }

    /**
     * Reads the contents back; returns the stacks that the current recipes cannot hold. Older
     * layouts held {@code recipeCount} output slots by recipe index, then sealed ingredients,
     * which the recipes no longer use.
     */
    public List<ItemStack> load(ListTag contents, HolderLookup.Provider regs, int layout, int recipeCount) {
        // Counts are cleared first, so a load replaces the current contents rather than adding to
        // them.
        Arrays.fill(outputs, 0);
        List<ItemStack> leftovers = new ArrayList<>();
        for (int slot = 0; slot < contents.size(); slot++) {
            // parseOptional turns an empty or unreadable tag into an empty stack, which is then
            // skipped.
            ItemStack stack = ItemStack.parseOptional(regs, contents.getCompound(slot));
            if (stack.isEmpty()) continue;
            int recipe = -1;
            for (int i = 0; i < recipes.size() && recipe < 0; i++) {
                // In the current layout, any recipe with the same item matches. In older layouts,
                // a slot matches only the recipe at its own index, and only among the first
                // recipeCount slots, since later slots held ingredients.
                boolean fits = layout >= LAYOUT || slot == i && slot < recipeCount;
                if (fits && recipes.get(i).output() == stack.getItem()) recipe = i;
            }
            // The room is the stack's max size minus what this recipe already holds; no match
            // leaves no room.
            int room = recipe < 0 ? 0 : stack.getMaxStackSize() - outputs[recipe];
            int kept = Math.min(room, stack.getCount());
            if (kept > 0) outputs[recipe] += kept;
            // Whatever did not fit or matched no recipe comes back as a leftover. For example, 70
            // of an item stacking to 64 into an empty recipe keeps 64 and returns 6.
            if (kept < stack.getCount()) leftovers.add(stack.copyWithCount(stack.getCount() - kept));
        }
        return leftovers;
    }
}
