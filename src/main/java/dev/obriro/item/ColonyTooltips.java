package dev.obriro.item;

import dev.obriro.block.CoreSaplingBlock;
import dev.obriro.registry.ModBlocks;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

/** Lore lines for Core Colony items, keyed as {@code tooltip.core_colony.<id>.lore}.
 *  No key in the language file means no line. */
@EventBusSubscriber(modid = "core_colony", value = Dist.CLIENT)
public final class ColonyTooltips {
	public static final String PREFIX = "tooltip.core_colony.";
	public static final String SUFFIX = ".lore";

	private ColonyTooltips() {}

	/** The lore id an item reads from: its registry path, except for a few items that share
	 *  one id (dead infested ground, Core saplings, the sub-Core spawn egg). */
	public static String id(ItemStack stack) {
		ResourceLocation rl = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (ModBlocks.greyVein(stack)) return "infested_ground_dead";
		if (stack.getItem() instanceof BlockItem block
				&& block.getBlock() instanceof CoreSaplingBlock) {
			return "core_sapling";
		}
		if ("sub_core_spawn_egg".equals(rl.getPath())) return "sub_core_egg";
		return rl.getPath();
	}

	/** @return lang key for an item's lore id. */
	public static String key(ItemStack stack) {
		return PREFIX + id(stack) + SUFFIX;
	}

	/** @return an item's lore line if the language file has one; empty otherwise. */
	public static Optional<MutableComponent> line(ItemStack stack) {
		// Empty stacks never get a line.
		if (stack.isEmpty()) return Optional.empty();
		// Only items registered by this mod get lore lines.
		ResourceLocation registryId = BuiltInRegistries.ITEM.getKey(stack.getItem());
		if (!"core_colony".equals(registryId.getNamespace())) {
				return Optional.empty();
		}
		String key = key(stack);
		// A missing key gives no line instead of showing the raw key text.
		if (!Language.getInstance().has(key)) return Optional.empty();
		return Optional.of(Component.translatable(key)
				.withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
	}

	/** Append an item's lore line, if its language file writes one. */
	public static void add(ItemStack stack, List<Component> tooltip) {
		line(stack).ifPresent(tooltip::add);
	}

	/** Whether the tooltip already holds a line with this translation key, at any position. */
	static boolean has(List<Component> tooltip, String key) {
		for (Component line : tooltip) {
			if (line.getContents() instanceof TranslatableContents t && t.getKey().equals(key)) {
				return true;
			}
		}
		return false;
	}

	@SubscribeEvent
	public static void onTooltip(ItemTooltipEvent event) {
		ItemStack stack = event.getItemStack();
		line(stack).ifPresent(lore -> {
			List<Component> tooltip = event.getToolTip();
			// Add the lore under the item name unless it is already there.
			String key = key(stack);
			// Skips the line when something else already added the same key.
			if (has(tooltip, key)) return;
			// Index min(1, size) puts the lore after the name line, or at 0 if the tooltip is
			// empty.
			tooltip.add(Math.min(1, tooltip.size()), lore);
		});
	}
}
