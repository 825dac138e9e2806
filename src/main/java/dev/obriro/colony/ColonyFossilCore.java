/*
 * Names the Fossil Core ruin's template and processor list, and builds its lore book through
 * CoreDetectorItem.writtenBook from lang keys under one prefix, with English fallbacks for the
 * title and author.
 */
package dev.obriro.colony;

import dev.obriro.ObriRoMod;
import dev.obriro.item.CoreDetectorItem;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * The Fossil Core ruin, placed from its structure template through its processor list, and the
 * lore book found in it.
 */
public final class ColonyFossilCore {
    /** The ruin's structure template. */
    public static final ResourceLocation TEMPLATE = ObriRoMod.id("fossil_core");
    /** The ruin's processor list. */
    public static final ResourceLocation ID = ObriRoMod.id("fossil_core");

    /**
     * Prefix shared by the page, title and author keys, as in
     * "book.core_colony.fossil_core.title".
     */
    private static final String BOOK_KEY = "book.core_colony.fossil_core.";
    /**
     * The page count handed to writtenBook with the page key base.
     */
    private static final int BOOK_PAGES = 3;

    private ColonyFossilCore() {
    }

    /** The ruin's lore book: a written book built from lang keys. */
    public static ItemStack book() {
        return CoreDetectorItem.writtenBook(BOOK_KEY + "page", BOOK_PAGES, BOOK_KEY + "title", "The Fossil Core",
                BOOK_KEY + "author", "an unknown surveyor");
    }
}
