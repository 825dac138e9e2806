package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.network.ColonyNetwork;

import java.util.Locale;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Core Colony -- the Detector's search for the nearest Core Tree.
 *
 * The search only looks at Core Trees loaded in the player's own dimension. It answers with the direction and
 * coordinates of the nearest one and sends the client a marker for it, or, when none is found, says whether a
 * nearby tree was killed and its units are dying out, or that there is none.
 */
public final class ColonyPing {

    /** A found Core Tree's marker only shows when the player is farther away than this many blocks. */
    public static final int LENS_RANGE = 128;

    /** How long a found Core Tree's marker lasts, in ticks. */
    public static final int MARKER_TICKS = 6000;

    /** Search radius large enough to cover the whole dimension. */
    private static final int ANYWHERE = 30_000_000;

    private ColonyPing() {}

    /** The nearest loaded Core Tree to {@code from} in this level, if any. */
    public static Optional<CoreBlockEntity> nearest(ServerLevel level, BlockPos from) {
        return LoadedCoreIndex.nearest(level, from, ANYWHERE);
    }

    /** Ping for the nearest Core Tree anywhere in the player's dimension. */
    public static boolean ping(ServerPlayer player, String prefix) {
        // Range 0 marks a whole-dimension search. An empty result therefore says there is no Core
        // Tree in this dimension.
        return ping(player, prefix, nearest(player.serverLevel(), player.blockPosition()), 0);
    }

    /**
     * Answer a single ping: describe where the given Core Tree is and send a marker for it, or, if there is none, say
     * why. The {@code prefix} is put in front of the answer.
     *
     * @param range the extent searched, or 0 when the whole dimension was searched.
     * @return whether a Core Tree was found.
     */
    public static boolean ping(ServerPlayer player, String prefix, Optional<CoreBlockEntity> core, int range) {
        ServerLevel level = player.serverLevel();
        if (core.isEmpty()) {
            player.sendSystemMessage(
                Component.literal(prefix + noCoreLine(level, player.blockPosition(), range)).withStyle(ChatFormatting.GRAY));
            // No marker is sent when nothing is found.
            return false;
        }
        BlockPos at = core.get().seat();
        player.sendSystemMessage(Component.literal(prefix).append(describe(player.blockPosition(), at)));
        // Tell the client to mark the core's seat for MARKER_TICKS.
        ColonyNetwork.send(player, new ColonyNetwork.CoreMarker(level.dimension().location(), at.immutable(), MARKER_TICKS));
        return true;
    }

    // ------- answering with nothing ---------------------------------------------------------------------------------

    /**
     * The line shown when no Core Tree is found: the die-out notice of a killed Core Tree if one applies, otherwise
     * the plain absence line.
     */
    public static String noCoreLine(ServerLevel level, BlockPos from, int range) {
        // The die-out notice of a killed Core Tree takes priority over the plain absence line.
        return ColonyWithering.dieOut(level, from, range).map(ColonyPing::killedLine).orElseGet(() -> noneLine(range));
    }

    /** Where a killed Core Tree stood and how many seconds remain until its units die out. */
    public static String killedLine(ColonyWithering.DieOut dead) {
        BlockPos at = dead.core();
        return "The Core Tree at " + at.getX() + ", " + at.getY() + ", " + at.getZ()
                + " was killed: its units die out in " + dead.seconds() + " s.";
    }

    /**
     * The absence line: names the searched extent when {@code range} is positive, otherwise says there is no Core Tree
     * in this dimension.
     *
     * @param range the extent searched, or 0 when the whole dimension was searched.
     */
    public static String noneLine(int range) {
        // Exactly one block uses the singular wording.
        return range > 0 ? "No Core Tree within " + range + (range == 1 ? " block." : " blocks.")
                        : "There is no Core Tree in this dimension.";
    }

    /**
     * The reply: horizontal distance and compass direction, the core's coordinates (clickable to suggest a teleport),
     * and the east/west, north/south and up/down offsets.
     */
    public static MutableComponent describe(BlockPos from, BlockPos core) {
        int dx = core.getX() - from.getX();
        int dy = core.getY() - from.getY();
        int dz = core.getZ() - from.getZ();
        // Only horizontal distance counts. The casts to double keep dx * dx from overflowing int.
        // For example, dx = 3 and dz = 4 give 5.
        long distance = Math.round(Math.sqrt((double) dx * dx + (double) dz * dz));
        // A zero horizontal distance reads "right here" even when the core is above or below. The
        // up/down offset still shows the height difference.
        String where = distance == 0 ? "right here" : distance + (distance == 1 ? " block" : " blocks") + " away to the " + direction(dx, dz);

        // Clicking the coordinates puts a teleport command to the block above the core into the chat box.
        int y = core.getY() + 1;
        MutableComponent coordinates = ComponentUtils.wrapInSquareBrackets(
                Component.literal(core.getX() + ", " + core.getY() + ", " + core.getZ())).withStyle((UnaryOperator<Style>) style -> style
                .withColor(ChatFormatting.GREEN)
                .withClickEvent(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/tp @s " + core.getX() + " " + y + " " + core.getZ()))
                .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, Component.translatable("chat.coordinates.tooltip"))));

        return Component.literal("The nearest Core Tree is " + where + ", at ").append(coordinates).append(Component.literal(
                " (" + offset(dx, "east", "west") + ", " + offset(-dz, "north", "south") + ", "
                        + (dy == 0 ? "level with you" : offset(dy, "up", "down")) + ")."));
    }

    /** Eight-point compass from a bearing, so the reply is in directions a player can walk rather than radians. */
    public static String direction(int dx, int dz) {
        // The bearing runs clockwise from north. For example, dx = 10 and dz = -10 give atan2(10,
        // 10) = 45 degrees, which is "north-east".
        double degrees = Math.toDegrees(Math.atan2(dx, -dz)); // north = -z; east = +x; range -180..180
        // floorMod folds the rounded octant into 0..7. Due south gives 180/45 = 4 or -180/45 = -4,
        // and both land on index 4. A bearing of -135 degrees gives -3, which is index 5,
        // "south-west".
        int index = Math.floorMod((int) Math.round(degrees / 45.0), 8);
        return COMPASS[index];
    }

    private static final String[] COMPASS = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};

    private static String offset(int amount, String positive, String negative) {
        return String.format(Locale.ROOT, "%d %s", Math.abs(amount), amount >= 0 ? positive : negative);
    }

    // ------- when the marker shows ----------------------------------------------------------------------------------

    /**
     * Whether a found Core Tree's marker shows right now: it has time left, the player is in the tree's dimension,
     * holds the lens, and is farther away than {@link #LENS_RANGE}.
     */
    public static boolean markerShows(int ticksLeft, boolean sameDimension, boolean holdingLens, double distance) {
        // The player must be strictly farther than LENS_RANGE, so at exactly that many blocks the
        // marker stays hidden.
        return ticksLeft > 0 && sameDimension && holdingLens && distance > LENS_RANGE;
    }

    /** Whether the player holds either locator item: the lens or the Detector. */
    public static boolean holdsLocator(boolean holdingLens, boolean holdingDetector) {
        return holdingLens || holdingDetector;
    }
}
