package dev.obriro.item;

import dev.obriro.colony.ColonyAdvancements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundOpenBookPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/**
 * The field guide, a written book whose pages appear as
 * {@link ColonyAdvancements advancements} are earned. Each entry's page count
 * is fixed here and its text lives under {@code .1}, {@code .2}… keys.
 */
public class FieldGuideItem extends ColonyPartItem {

    public static final String KEY = "book.core_colony.field_guide.";
    public static final String AUTHOR_KEY = KEY + "author";
    public static final String UNSEEN_KEY = KEY + "unseen";

    /** Character budget for one page of the not-yet-seen list. */
    public static final int PAGE_MAX = 230;
    /**
     * Line budget for one page of the not-yet-seen list.
     */
    public static final int PAGE_LINES = 14;
    /** Characters assumed to fit on one line of a page. */
    static final int LINE_CHARS = 18;

    /** A chapter. Empty {@code unlockedBy} means open from the start. */
    public record Entry(String id, int pages, List<String> unlockedBy) {
        public String titleKey() { return KEY + id + ".title"; }
        public String pageKey(int page) { return KEY + id + "." + page; }
        /** Any one of the advancements is enough. */
        public boolean open(Predicate<String> has) {
            // An entry with an empty list is always open, whatever the predicate answers.
            return unlockedBy.isEmpty() || unlockedBy.stream().anyMatch(has);
        }
    }

    /** The entries, in reading order. */
    public static final List<Entry> ENTRIES = List.of(
            new Entry("intro", 3, List.of()),
            new Entry("core_tree", 2, List.of("new_infestation")),
            new Entry("phase1", 2, List.of("phase_rooting")),
            new Entry("phase2", 2, List.of("phase_budding")),
            new Entry("keepers", 2, List.of("seen_gardener")),
            new Entry("worms", 2, List.of("seen_worm")),
            new Entry("phase3", 2, List.of("phase_awakening")),
            new Entry("phase4", 2, List.of("phase_revelation")),
            new Entry("phase5", 2, List.of("phase_hatching")),
            new Entry("phase6", 2, List.of("phase_spreading", "seen_subcore")),
            new Entry("mites", 2, List.of("seen_mite")),
            new Entry("ascended_trees", 2, List.of("seen_ascended_tree")),
            new Entry("phase7", 5, List.of("phase_seeding", "seeded")),
            new Entry("thralls", 2, List.of("seen_thrall")),
            new Entry("madness", 2, List.of("madness")),
            new Entry("vines", 2, List.of("seen_vine")),
            new Entry("phase8", 3, List.of("seen_guardian")),
            new Entry("escape_pod", 2, List.of("pod_found")),
            new Entry("killing_it", 2, List.of("heart_hurt")),
            new Entry("phase9", 2, List.of("phase_flowering")));

    public FieldGuideItem(Properties properties) {
        super(properties);
    }

    // The server builds the book and opens it; the client just reports success.
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (player instanceof ServerPlayer server) {
            open(server, hand);
            player.awardStat(Stats.ITEM_USED.get(this));
        }
        // The client and server both report success, and only the server builds and opens the
        // book.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public void appendHoverText(ItemStack stack, net.minecraft.world.item.Item.TooltipContext context,
            List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        tooltip.add(Component.translatable("book.byAuthor", Component.translatable(AUTHOR_KEY))
                .withStyle(ChatFormatting.GRAY));
    }

    /**
     * Write the book as it now stands into the held stack and ask the client
     * to open it.
     */
    public static void open(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, content(player));
        // sync the updated stack before the client opens it
        player.containerMenu.broadcastChanges();
        player.connection.send(new ClientboundOpenBookPacket(hand));
    }

    /**
     * The written book content for this player: generation 0, already resolved.
     */
    public static WrittenBookContent content(ServerPlayer player) {
        Language language = Language.getInstance();
        // Book titles are capped at 32 characters.
        String title = language.getOrDefault("item.core_colony.field_guide", "What Fell Here");
        // Titles longer than 32 characters are cut to their first 32.
        if (title.length() > 32) {
            title = title.substring(0, 32);
        }
        // Each page passes through unchanged, with no separate filtered text.
        List<net.minecraft.server.network.Filterable<Component>> pages = pages(id -> ColonyAdvancements.has(player, id))
                .stream().map(net.minecraft.server.network.Filterable::passThrough).toList();
        return new WrittenBookContent(
                net.minecraft.server.network.Filterable.passThrough(title),
                language.getOrDefault(AUTHOR_KEY, "the escape vessel's computer"),
                0, pages, true);
    }

    /**
     * The book as it stands: the intro, then a list of the entries still
     * locked (if any), then every open entry in {@link #ENTRIES} order.
     */
    public static List<Component> pages(Predicate<String> has) {
        return layout(has).pages();
    }

    /**
     * The page an entry starts on in the book as it stands. A locked entry
     * points at its line in the not-yet-seen list; an unknown id gives -1.
     */
    public static int firstPageOf(String entry, Predicate<String> has) {
        // Any id missing from ENTRIES gives -1. Every listed entry has a page, open or locked.
        return layout(has).at().getOrDefault(entry, -1);
    }

    private record Layout(List<Component> pages, Map<String, Integer> at) {}

    /**
     * The one layout. Every entry's first page carries its title in bold; the
     * not-yet-seen list is split by the translated titles' lengths so it
     * never overflows a page.
     */
    private static Layout layout(Predicate<String> has) {
        List<Component> pages = new ArrayList<>();
        Map<String, Integer> at = new HashMap<>();
        Entry first = ENTRIES.get(0);
        // The intro always starts the book at page 0, ahead of the locked list.
        at.put(first.id(), 0);
        addEntry(pages, first);

        // Titles of the entries still locked, split over as many pages as the
        // character and line budgets need. Left out when nothing is locked.
        List<Entry> locked = ENTRIES.stream().filter(entry -> !entry.open(has)).toList();
        if (!locked.isEmpty()) {
            Language language = Language.getInstance();
            String title = language.getOrDefault(UNSEEN_KEY, "NOT YET SEEN");
            MutableComponent page = Component.empty()
                    .append(Component.translatable(UNSEEN_KEY).withStyle(ChatFormatting.BOLD))
                    .append("\n");
            // The heading's length plus its trailing newline.
            int chars = title.length() + 1;
            int lines = 2; // the heading, and the blank line under it
            boolean empty = true;
            for (Entry entry : locked) {
                String name = language.getOrDefault(entry.titleKey(), entry.titleKey());
                // Lines a title takes, rounded up and never below one. A 40-character title needs
                // (40 + 17) / 18 = 3 lines, and an empty one still counts as 1.
                int need = Math.max(1, (name.length() + LINE_CHARS - 1) / LINE_CHARS);
                // A page is closed only once it holds at least one title. An overlong title
                // therefore lands alone on its own page instead of producing empty pages.
                if (!empty && (chars + 1 + name.length() > PAGE_MAX || lines + need > PAGE_LINES)) {
                    pages.add(page);
                    page = Component.empty();
                    chars = 0;
                    lines = 0;
                    empty = true;
                }
                // On a fresh continuation page nothing precedes the first title, so no newline is
                // added. On the first list page, chars already counts the heading, so this newline
                // gives the blank line under it.
                if (!empty || chars > 0) {
                    page.append("\n");
                    chars++;
                }
                page.append(Component.translatable(entry.titleKey()).withStyle(ChatFormatting.DARK_GRAY));
                chars += name.length();
                lines += need;
                empty = false;
                // A locked entry points at the index of the page its title lands on. This is the
                // first-list-page index for every title that fits before a break.
                at.put(entry.id(), pages.size());
            }
            pages.add(page);
        }

        for (Entry entry : ENTRIES) {
            // The intro is compared by reference. It has no unlocking advancements, so it is
            // always open and would otherwise be laid twice.
            if (entry == first || !entry.open(has)) {
                continue; // the intro was laid already
            }
            // Taken before addEntry, so this is the index of the entry's title page.
            at.put(entry.id(), pages.size());
            addEntry(pages, entry);
        }
        return new Layout(pages, at);
    }

    private static void addEntry(List<Component> pages, Entry entry) {
        Component title = Component.translatable(entry.titleKey()).withStyle(ChatFormatting.BOLD);
        for (int page = 1; page <= entry.pages(); page++) {
            Component words = Component.translatable(entry.pageKey(page));
            // Only the first page carries the bold title. Later pages hold just their text.
            pages.add(page == 1 ? Component.empty().append(title).append("\n").append(words) : words);
        }
    }
}
