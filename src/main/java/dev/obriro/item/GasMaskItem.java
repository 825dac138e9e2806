package dev.obriro.item;

import dev.obriro.ObriRoMod;
import dev.obriro.config.ColonyConfig;
import dev.obriro.registry.ModBlocks;

import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.registries.DeferredHolder;

import org.jetbrains.annotations.Nullable;

/**
 * Head-slot armor that filters the Miasma. The filtered mask wears down while worn
 * ({@link #wornIn}) and when it keeps a Miasma Mite off ({@link #stopsMite}); once its filter
 * runs out it turns into an Empty Gas Mask, which has no filter.
 */
public class GasMaskItem extends ArmorItem {

    /** Looked up from the armor-material registry by id. */
    public static final Holder<ArmorMaterial> MATERIAL =
            DeferredHolder.create(Registries.ARMOR_MATERIAL, ObriRoMod.id("gas_mask"));

    /** NBT key: how many seconds of wear this filtered mask has absorbed. */
    public static final String USED = "core_colony_filter_used";

    /** Last game time each body's mask was charged, so it is charged at most once per second. */
    private static final Map<LivingEntity, Long> COUNTED = new WeakHashMap<>();

    /** {@code true} = the filtered mask; {@code false} = the filter-less shell. */
    private final boolean filtered;

    /** The texture the mask wears when a spore mod supplies one; {@code null} when none is set. */
    private static volatile ResourceLocation sporeLook;

    public GasMaskItem(boolean filtered, Item.Properties properties) {
        super(MATERIAL, ArmorItem.Type.HELMET, properties);
        this.filtered = filtered;
    }

    /** The mask's material: zero defense, leather equip sound, repaired with a Gas Mask Filter. */
    public static ArmorMaterial material() {
        Map<ArmorItem.Type, Integer> defense = new EnumMap<>(ArmorItem.Type.class);
        for (ArmorItem.Type type : ArmorItem.Type.values()) {
            defense.put(type, 0);
        }
        return new ArmorMaterial(
                defense,
                0,
                SoundEvents.ARMOR_EQUIP_LEATHER,
                () -> Ingredient.of(ModBlocks.GAS_MASK_FILTER),
                List.of(new ArmorMaterial.Layer(ObriRoMod.id("gas_mask"))),
                0f,
                0f);
    }

    /**
     * The filter's life in seconds: the configured days times 1200, using the spore setting when
     * the spore mod is loaded. Never less than 1.
     */
    public static int filterSeconds() {
        // When ModList is not yet available, the non-spore setting applies.
        boolean spore = ModList.get() != null
                && ModList.get().isLoaded(ColonyConfig.string(ColonyConfig.SPORE_MOD_ID));
        // A day is 1200 seconds, so 3 days gives 3600. The floor of 1 keeps the bar's division off
        // zero when the configured days are zero or negative.
        return Math.max(1, ColonyConfig.get(spore ? ColonyConfig.GAS_MASK_FILTER_DAYS_SPORE
                : ColonyConfig.GAS_MASK_FILTER_DAYS) * 1200);
    }

    /** Seconds of wear this mask's filter has absorbed (0 when unworn). */
    public static int used(ItemStack stack) {
        // A mask without the key reads 0.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getInt(USED);
    }

    public static void setUsed(ItemStack stack, int seconds) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(USED, seconds));
    }

    /** Whether a body is wearing a (filtered) Gas Mask on its head. */
    public static boolean protects(LivingEntity body) {
        // Only the filtered mask counts; an Empty Gas Mask does not protect.
        return body.getItemBySlot(EquipmentSlot.HEAD).is(ModBlocks.GAS_MASK);
    }

    /**
     * Wears a <em>filtered</em> mask toward its limit and reports whether the body wears one.
     * The wear is charged at most once per second.
     */
    public static boolean wornIn(LivingEntity body) {
        if (!protects(body)) {
            return false;
        }
        long now = body.level().getGameTime();
        Long last = COUNTED.get(body);
        // 20 ticks is one second. A clock reading earlier than the stored time resets the entry
        // instead of stalling until it catches up.
        if (last == null || (now - last) >= 20L || now < last) {
            COUNTED.put(body, now);
            wear(body, 1);
        }
        return true;
    }

    /**
     * Whether a body wearing a <em>filtered</em> mask keeps the Miasma Mite off them, wearing the
     * filter on. Leaves an Empty shell or a mask-less body alone.
     */
    public static boolean stopsMite(LivingEntity body) {
        if (!protects(body)) {
            return false;
        }
        // The whole mite charge lands at once and can exhaust the filter. True is still returned
        // when this charge broke the mask.
        wear(body, ColonyConfig.get(ColonyConfig.GAS_MASK_MITE_DAYS) * 1200);
        return true;
    }

    /**
     * Adds {@code seconds} of wear to the worn mask's filter, or — once the filter has been worn
     * through — swaps in an Empty Gas Mask and drops 2 Used Gas Mask Filters. Shared by both the
     * miasma drain and the mite.
     */
    static void wear(LivingEntity body, int seconds) {
        // Reads the head slot directly, so callers must check protects first.
        ItemStack mask = body.getItemBySlot(EquipmentSlot.HEAD);
        int worn = used(mask) + seconds;
        // The limit is read live: with 3600, used 3599 plus 1 breaks the mask. Lowering the config
        // can break worn masks on their next charge.
        if (worn < filterSeconds()) {
            setUsed(mask, worn);
            return;
        }
        body.setItemSlot(EquipmentSlot.HEAD, new ItemStack(ModBlocks.EMPTY_GAS_MASK));
        body.spawnAtLocation(new ItemStack(ModBlocks.USED_GAS_MASK_FILTER, 2));
        // A null player means everyone nearby hears it.
        body.level().playSound(null, body.getX(), body.getEyeY(), body.getZ(),
                SoundEvents.ITEM_BREAK, SoundSource.PLAYERS, 0.8f, 0.7f);
        ObriRoMod.LOGGER.info("A Gas Mask's filter ran out on a {} at {}: an Empty Gas Mask and 2 Used Gas Mask Filters",
                body.getType().toShortString(), body.blockPosition().toShortString());
    }

    /** Sets the spore look the mask wears; pass {@code null} to clear it. */
    public static void sporeLook(@Nullable ResourceLocation texture) {
        sporeLook = texture;
    }

    /** The registered spore look, or {@code null} when none is set. */
    @Nullable
    public static ResourceLocation sporeLook() {
        return sporeLook;
    }

    /** The mask's worn texture: the spore look, or {@code null} when none is set. */
    @Override
    public ResourceLocation getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot,
                                            ArmorMaterial.Layer layer, boolean innerModel) {
        // Null lets the material's own layer texture apply.
        return sporeLook;
    }

    // --- Durability: the filter life shown as the item bar (filtered mask only). ---

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar stays hidden until the first charge and never shows on the Empty shell.
        return filtered && used(stack) > 0;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // The bar is 13 wide: 1800 of 3600 used gives 6.5, which rounds to 7. The clamp keeps it
        // in 0..13 when use exceeds a lowered limit.
        return Math.round(13f - 13f * Mth.clamp((float) used(stack) / filterSeconds(), 0f, 1f));
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x7A4A7E;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        if (!filtered) {
            tooltipComponents.add(Component.translatable("item.core_colony.empty_gas_mask.tooltip")
                    .withStyle(ChatFormatting.GRAY));
            return;
        }
        int total = filterSeconds();
        // Shown in days: 1800 used of 3600 gives "1.5" of 3. The total is whole days, rounded
        // down.
        double left = Math.max(0, total - used(stack)) / 1200.0;
        tooltipComponents.add(Component.translatable("item.core_colony.gas_mask.tooltip",
                        String.format(Locale.ROOT, "%.1f", left), total / 1200)
                .withStyle(ChatFormatting.GRAY));
    }
}
