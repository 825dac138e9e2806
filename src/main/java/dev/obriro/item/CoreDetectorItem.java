package dev.obriro.item;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyPing;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.config.ColonyConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.Filterable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.level.Level;

/**
 * The Core Detector: while held, it senses the nearest Core Tree and reads it out on the action
 * bar, and its needle points at the sensed Core like a Lodestone Compass.
 */
public class CoreDetectorItem extends Item {

    /** How often a held detector re-reads the world, in game ticks. */
    public static final int READ_TICKS = 10;

    /** The guide book: its page count and translation keys. */
    public static final int PAGES = 3;
    public static final String PAGE_KEY = "book.core_colony.core_tree.page";
    public static final String TITLE_KEY = "book.core_colony.core_tree.title";
    public static final String AUTHOR_KEY = "book.core_colony.core_tree.author";

    /** Marks a detector whose handbook has already been handed out. */
    private static final String BOOK_GIVEN = "core_colony_book_given";

    /** Prefix naming the detector on its ping messages. */
    public static final String PING_PREFIX = "[Core Detector] ";

    public CoreDetectorItem(Properties properties) {
        super(properties);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!(level instanceof ServerLevel serverLevel) || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // Runs before the throttle and hand check, so the book goes out on the first tick the
        // detector sits anywhere in the inventory.
        giveBookOnce(player, stack);
        // Reads once every READ_TICKS ticks per player, offset by entity id so players are spread
        // across ticks; e.g. game time 1003 with id 7 gives 1010, which reads.
        if ((serverLevel.getGameTime() + player.getId()) % READ_TICKS != 0) {
            return;
        }
        // Only a detector held in the main hand or off hand reads out.
        if (player.getMainHandItem() != stack && player.getOffhandItem() != stack) {
            return;
        }
        read(player, stack);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand usedHand) {
        ItemStack stack = player.getItemInHand(usedHand);
        if (level instanceof ServerLevel serverLevel && player instanceof ServerPlayer serverPlayer) {
            ColonyPing.ping(serverPlayer, PING_PREFIX, sensed(serverLevel, player.blockPosition()),
                    ColonyConfig.get(ColonyConfig.DETECTOR_RANGE));
        }
        // The client returns SUCCESS so the hand swings; the server returns CONSUME. The ping
        // itself runs only on the server.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide());
    }

    /** Whether a player holds a Core Detector in either hand. */
    public static boolean holding(Player player) {
        // Checks the item type only, unlike the tick's check for one exact stack.
        return player.getMainHandItem().getItem() instanceof CoreDetectorItem
                || player.getOffhandItem().getItem() instanceof CoreDetectorItem;
    }

    @Override
    public void onCraftedBy(ItemStack stack, Level level, Player player) {
        super.onCraftedBy(stack, level, player);
        // Only the server hands out books, so a crafted detector is not marked on the client.
        if (!level.isClientSide() && player instanceof ServerPlayer serverPlayer) {
            giveBookOnce(serverPlayer, stack);
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        tooltipComponents.add(Component.translatable("item.core_colony.core_detector.subtitle")
                .withStyle(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        ColonyTooltips.add(stack, tooltipComponents);
        tooltipComponents.add(Component.translatable("item.core_colony.core_detector.tooltip")
                .withStyle(ChatFormatting.GRAY));
        tooltipComponents.add(Component.translatable("item.core_colony.core_detector.tooltip_use")
                .withStyle(ChatFormatting.GRAY));
    }

    // --- Sensing & reading. ---

    /** The Core Tree the detector senses from a point: within {@link ColonyConfig#DETECTOR_RANGE}, or the dimension's nearest. */
    public static Optional<CoreBlockEntity> sensed(ServerLevel level, BlockPos from) {
        int range = ColonyConfig.get(ColonyConfig.DETECTOR_RANGE);
        // A positive range searches loaded Cores within it; zero or less searches the whole
        // dimension instead.
        return range > 0
                ? LoadedCoreIndex.nearest(level, from, range)
                : ColonyPing.nearest(level, from);
    }

    /** Senses the nearest Core Tree, aims the embedded compass at it, and shows the reading on the action bar. */
    public static void read(ServerPlayer player, ItemStack detector) {
        ServerLevel level = player.serverLevel();
        CoreBlockEntity core = sensed(level, player.blockPosition()).orElse(null);
        // Only touch the component when the aim actually changes; LodestoneTracker has value
        // equality, so an unchanged target compares equal.
        LodestoneTracker aim = core == null
                ? null
                : new LodestoneTracker(Optional.of(GlobalPos.of(level.dimension(), core.seat().immutable())), false);
        if (!Objects.equals(detector.get(DataComponents.LODESTONE_TRACKER), aim)) {
            // Losing the Core removes the component outright instead of leaving the last aim in
            // place.
            if (aim == null) {
                detector.remove(DataComponents.LODESTONE_TRACKER);
            } else {
                detector.set(DataComponents.LODESTONE_TRACKER, aim);
            }
        }
        // True sends it to the action bar rather than chat.
        player.displayClientMessage(reading(level, player.blockPosition(), core), true);
    }

    /**
     * The reading for where the detector stands: the Core's bearing, if one reaches; otherwise,
     * for a Colony that has died out nearby, its die-out line.
     */
    public static MutableComponent reading(ServerLevel level, BlockPos from, CoreBlockEntity core) {
        if (core == null) {
            // A died-out Colony is only looked for when no live Core is sensed.
            Optional<ColonyWithering.DieOut> died = ColonyWithering.dieOut(
                    level, from, ColonyConfig.get(ColonyConfig.DETECTOR_RANGE));
            if (died.isPresent()) {
                // The same words the Ping speaks, minus its last character.
                String killed = ColonyPing.killedLine(died.get());
                // killedLine must return at least one character, or substring throws.
                return Component.literal(killed.substring(0, killed.length() - 1))
                        .withStyle(ChatFormatting.GRAY);
            }
        }
        return reading(from, core);
    }

    /** The line shown for where the detector stands: the Core's bearing, or that nothing is sensed. */
    public static MutableComponent reading(BlockPos from, CoreBlockEntity core) {
        if (core == null) {
            int range = ColonyConfig.get(ColonyConfig.DETECTOR_RANGE);
            String nothing = range > 0
                    ? "No Core Tree within " + range + (range == 1 ? " block" : " blocks")
                    : "No Core Tree in this dimension";
            return Component.literal(nothing + ". The needle wanders.").withStyle(ChatFormatting.GRAY);
        }
        BlockPos seat = core.seat();
        String phaseName = core.phase().component().getString() + (core.colonyOver() ? " (dormant)" : "");
        return Component.literal("Core Tree: ").withStyle(ChatFormatting.LIGHT_PURPLE)
                .append(Component.literal(where(from, seat)).withStyle(ChatFormatting.WHITE))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(phaseName).withStyle(ChatFormatting.LIGHT_PURPLE))
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal("Biomass " + band(core.biomass().tenths()))
                        .withStyle(ChatFormatting.GREEN));
    }

    /** The Core's bearing from a point: how far, which way across, and how much higher or lower it lies. */
    public static String where(BlockPos from, BlockPos seat) {
        int dx = seat.getX() - from.getX();
        int dy = seat.getY() - from.getY();
        int dz = seat.getZ() - from.getZ();
        // The multiplies are done in double so large offsets cannot overflow int. Height is left
        // out; dx=3, dz=4 gives 5. Zero only when dx and dz are both 0.
        long across = Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        String point = ColonyPing.direction(dx, dz);
        StringBuilder pointLetters = new StringBuilder();
        // Each hyphen-separated part adds its first letter, upper-cased: "north-east" gives "NE".
        // An empty part would make charAt throw.
        for (String axis : point.split("-")) {
            pointLetters.append(Character.toUpperCase(axis.charAt(0)));
        }
        String horizontal = across == 0
                ? "right here"
                : across + (across == 1 ? " block " : " blocks ") + pointLetters;
        String vertical = dy == 0 ? "level" : Math.abs(dy) + (dy > 0 ? " up" : " down");
        return horizontal + ", " + vertical;
    }

    /**
     * Biomass shown as a band, not an exact figure: the two power marks it sits between ("lo-hi"),
     * "under N" below the lowest mark, or "N+" from the highest up. Marks are read live from the
     * config; with none set, the exact value is shown.
     */
    public static String band(long t) {
        TreeSet<Long> marks = new TreeSet<>();
        for (long m : new long[]{ColonyBiomass.fastRoadsMark(), ColonyBiomass.moreHealthMark(),
                ColonyBiomass.healingMark(), ColonySubCores.cost(), ColonyBiomass.quickMiasmaMark()}) {
            // Marks of zero or less are treated as unset; the set also merges marks that share a
            // value.
            if (m > 0) {
                marks.add(m);
            }
        }
        if (marks.isEmpty()) {
            return whole(t);
        }
        // floor takes a mark equal to t, so a value sitting exactly on a mark belongs to the band
        // that starts there. Marks are in tenths like t: with marks 50 and 200, t=120 gives
        // "5-20", t=30 gives "under 5", t=200 gives "20+".
        final Long lo = marks.floor(t);
        final Long hi = marks.higher(t);
        if (lo == null) {
            return "under " + whole(marks.first());
        }
        if (hi == null) {
            return whole(lo) + "+";
        }
        return whole(lo) + "-" + whole(hi);
    }

    /** A tenths value as a whole number when it is one, else with one decimal. */
    private static String whole(long tenths) {
        // 30 gives "3" and 25 gives "2.5". Locale.ROOT keeps the decimal point a dot in every
        // locale.
        return (tenths % 10 == 0) ? Long.toString(tenths / 10) : String.format(Locale.ROOT, "%.1f", tenths / 10.0);
    }

    // --- The guide book. ---

    /** The three-page handbook handed out with a detector, in the active language. */
    public static ItemStack book() {
        return writtenBook(PAGE_KEY, PAGES, TITLE_KEY, "The Core Tree", AUTHOR_KEY, "an unknown surveyor");
    }

    /**
     * Builds a finished Written Book from {@code pageCount} pages rendered in the active language —
     * {@code pageKey + i} for each page — with a translated title and author (using the fallbacks
     * when a key is missing).
     */
    public static ItemStack writtenBook(String pageKey, int pageCount,
                                        String titleKey, String defaultTitle,
                                        String authorKey, String defaultAuthor) {
        List<Filterable<Component>> pages = new ArrayList<>();
        // Keys run from 1 to pageCount: PAGE_KEY + 1 up to PAGE_KEY + 3.
        for (int i = 1; i <= pageCount; i++) {
            pages.add(Filterable.passThrough(Component.translatable(pageKey + i)));
        }
        Language language = Language.getInstance();
        // Title and author are fixed to plain text now, from the game's loaded language. The pages
        // stay translatable and render on each reader's side.
        String title = language.getOrDefault(titleKey, defaultTitle);
        // Titles are cut to 32 characters.
        if (title.length() > 32) {
            // 32 is the longest title a written book's content accepts.
            title = title.substring(0, 32);
        }
        ItemStack stack = new ItemStack(Items.WRITTEN_BOOK);
        stack.set(DataComponents.WRITTEN_BOOK_CONTENT, new WrittenBookContent(
                Filterable.passThrough(title),
                language.getOrDefault(authorKey, defaultAuthor),
                0, pages, true));
        return stack;
    }

    /** Whether this detector has already handed out its handbook. */
    public static boolean gaveBook(ItemStack detector) {
        return detector.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .contains(BOOK_GIVEN);
    }

    /**
     * Hands the handbook to a detector's carrier, exactly once per item, when the config lets it;
     * it is dropped at the player's feet if the inventory is full.
     */
    public static void giveBookOnce(ServerPlayer player, ItemStack detector) {
        if (!ColonyConfig.get(ColonyConfig.DETECTOR_GIVES_BOOK) || gaveBook(detector)) {
            return;
        }

        // Mark the detector first, so nothing re-enters this path.
        CustomData.update(DataComponents.CUSTOM_DATA, detector, tag -> tag.putBoolean(BOOK_GIVEN, true));

        ItemStack book = book();
        // A book that cannot fit is dropped at the player's feet, not thrown.
        if (!player.getInventory().add(book)) {
            player.drop(book, false);
        }
    }
}
