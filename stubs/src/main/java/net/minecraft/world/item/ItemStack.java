// Stand-in for Minecraft's net.minecraft.world.item.ItemStack: only what the mod calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.component.TypedDataComponent;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Components are the item's defaults overlaid by the patch map. Max stack size and damageability
 * read only the item's fields here, so a set max-stack-size or Unbreakable component changes
 * neither, unlike Minecraft, where both come from the stack's components.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((ItemLike) null, 0);

    private static final String CUSTOM_DATA_KEY = "minecraft:custom_data";

    private final Item item;
    private int count;
    // Components set on this stack over the item's defaults; a null value marks a removed default.
    private final Map<DataComponentType<?>, Object> patch = new HashMap<>();

    public ItemStack(ItemLike item) {
        this(item, 1);
    }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean is(TagKey<Item> tag) {
        return BuiltInRegistries.ITEM.wrapAsHolder(getItem()).is(tag);
    }

    public boolean isDamageableItem() {
        return getItem().maxDamage > 0;
    }

    /**
     * The speed is the tool speed only when the block is also right for drops, so a block in both
     * the mineable and the incorrect tag gives 1.0 here, where Minecraft's tool rules still give
     * the tool speed.
     */
    public float getDestroySpeed(BlockState state) {
        return isCorrectToolForDrops(state) ? getItem().toolSpeed : 1.0F;
    }

    public boolean isCorrectToolForDrops(BlockState state) {
        return getItem().mineable != null && state.is(getItem().mineable)
            && (getItem().incorrect == null || !state.is(getItem().incorrect));
    }

    /**
     * Always false in this stub, where Minecraft reports true whenever the stack's enchantments
     * are not empty.
     */
    public boolean isEnchanted() {
        return false;
    }

    public ItemStack split(int amount) {
        ItemStack taken = copyWithCount(Math.min(amount, getCount()));
        shrink(taken.getCount());
        return taken;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.patch.putAll(patch);
        return copy;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (patch.containsKey(type)) return (T) patch.get(type);
        return (T) getItem().components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        T old = (T) get(type);
        patch.put(type, value);
        return old;
    }

    @SuppressWarnings("unchecked")
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = (T) get(type);
        if (getItem().components.containsKey(type)) patch.put(type, null);
        else patch.remove(type);
        return old;
    }

    public List<TypedDataComponent<?>> getComponents() {
        Map<DataComponentType<?>, Object> all = new HashMap<>(getItem().components);
        all.putAll(patch);
        List<TypedDataComponent<?>> list = new ArrayList<>();
        all.forEach((type, value) -> {
            if (value != null) list.add(typed(type, value));
        });
        return list;
    }

    @SuppressWarnings("unchecked")
    private static <T> TypedDataComponent<T> typed(DataComponentType<T> type, Object value) {
        return new TypedDataComponent<>(type, (T) value);
    }

    public Map<DataComponentType<?>, Object> getComponentsPatch() {
        return Collections.unmodifiableMap(patch);
    }

    /**
     * A custom name is never consulted here, unlike Minecraft, which shows it ahead of the item
     * name.
     */
    public Component getHoverName() {
        Component name = get(DataComponents.ITEM_NAME);
        if (name != null) return name;
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(getItem());
        return Component.translatable((getItem() instanceof BlockItem ? "block." : "item.") + id.getNamespace() + "." + id.getPath());
    }

    /** Saves id, count and custom data; the stand-in keeps no other component across a save. */
    public Tag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        tag.putInt("count", getCount());
        CustomData data = get(DataComponents.CUSTOM_DATA);
        if (data != null) {
            CompoundTag components = new CompoundTag();
            components.put(CUSTOM_DATA_KEY, data.copyTag());
            tag.put("components", components);
        }
        return tag;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag compound)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(compound.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), compound.contains("count") ? compound.getInt("count") : 1);
        CompoundTag components = compound.getCompound("components");
        if (components.contains(CUSTOM_DATA_KEY)) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(components.getCompound(CUSTOM_DATA_KEY)));
        }
        return Optional.of(stack);
    }

    public static ItemStack parseOptional(HolderLookup.Provider registries, CompoundTag tag) {
        return tag.isEmpty() ? EMPTY : parse(registries, tag).orElse(EMPTY);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.patch.equals(b.patch);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
