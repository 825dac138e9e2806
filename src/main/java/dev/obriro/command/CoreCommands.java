/*
 * Registers the /coreco command tree with NeoForge's command registration event and sends each
 * subcommand to a static handler. Most handlers act on the Core that requireNearest finds within
 * 96 blocks of the source. If that lookup fails, it has already sent the failure message, so the
 * handler just returns 0. Spawn and the arrival handlers work on a level directly instead of on a
 * Core. Each handler returns Brigadier's result: 1 or 0 for most, and the job count, days or XP
 * points for jobs, advance_days and add_xp. Changes are sent with sendSuccess's broadcast flag
 * set, while plain reports are not.
 */
package dev.obriro.command;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPing;
import dev.obriro.colony.NaturalArrival;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.config.ColonyConfig;
import dev.obriro.debug.ColonyLens;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.event.CoreEvents;

import java.util.Comparator;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * {@code /coreco} admin and debug commands. Every subcommand but
 * {@code ping} needs permission level 2. The phases can be forced and
 * biomass added, taken or set, so every phase is reachable in tests.
 * Failures are always reported to the source.
 */
public final class CoreCommands {

    public static final String NAME = "coreco";

    private CoreCommands() {
    }

    /** What {@code /coreco biomass} does with the nearest Core's biomass. */
    private enum BiomassChange { SHOW, ADD, REMOVE, SET }

    /**
     * The listener calls rootCommand() each time the event fires, so every dispatcher that is
     * handed out gets a freshly built tree.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(
                (RegisterCommandsEvent event) -> event.getDispatcher().register(rootCommand()));
    }

    /**
     * Brigadier checks the numeric bounds before any handler runs, so a handler never sees a value
     * outside them: phase 1 to 9, days 1 to 1000, XP points 1 to 1,000,000 and biomass amount 0 to
     * 1,000,000.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> rootCommand() {
        return Commands.literal(NAME)
                .then(Commands.literal("ping")
                        .executes(context -> ping(context.getSource())))
                // Calls a meteor down at the admin's position, or at the
                // first block above it that a meteor can rest in.
                .then(op("spawn")
                        .executes(context -> spawn(context.getSource())))
                // The natural arrival, on command, near a player; "status"
                // reports on it.
                .then(op("arrival")
                        .executes(context -> arrival(context.getSource()))
                        .then(Commands.literal("status")
                                .executes(context -> arrivalStatus(context.getSource())))
                        .then(Commands.argument("x", IntegerArgumentType.integer())
                                .then(Commands.argument("z", IntegerArgumentType.integer())
                                        .executes(context -> arrivalAt(context.getSource(),
                                                IntegerArgumentType.getInteger(context, "x"),
                                                IntegerArgumentType.getInteger(context, "z"))))))
                .then(op("status")
                        .executes(context -> status(context.getSource(), false))
                        .then(Commands.literal("full")
                                .executes(context -> status(context.getSource(), true))))
                .then(op("jobs")
                        .executes(context -> jobs(context.getSource())))
                .then(op("roomstatus")
                        .executes(context -> roomStatus(context.getSource())))
                .then(op("prepare_storage")
                        .executes(context -> prepareStorage(context.getSource())))
                .then(op("setphase")
                        .then(Commands.argument("phase", IntegerArgumentType.integer(1, 9))
                                .executes(context -> setPhase(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "phase")))))
                .then(op("hatch")
                        .executes(context -> hatch(context.getSource())))
                .then(op("treestage")
                        .executes(context -> treeStage(context.getSource())))
                .then(op("advance_days")
                        .then(Commands.argument("days", IntegerArgumentType.integer(1, 1000))
                                .executes(context -> advanceDays(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "days")))))
                .then(op("biomass")
                        // Bare: show. add/remove/set take whole biomass,
                        // which is kept in tenths.
                        .executes(context -> biomass(context.getSource(), BiomassChange.SHOW, 0))
                        .then(biomassChange("add", BiomassChange.ADD))
                        .then(biomassChange("remove", BiomassChange.REMOVE))
                        .then(biomassChange("set", BiomassChange.SET)))
                // Turns the miasma's fog, colour shift and biome look on or
                // off for everyone.
                .then(op("miasma_fog")
                        .then(Commands.literal("off")
                                .executes(context -> miasmaFog(context.getSource(), false)))
                        .then(Commands.literal("on")
                                .executes(context -> miasmaFog(context.getSource(), true))))
                .then(op("add_xp")
                        .then(Commands.argument("points", IntegerArgumentType.integer(1, 1_000_000))
                                .executes(context -> addXp(
                                        context.getSource(),
                                        IntegerArgumentType.getInteger(context, "points")))));
    }

    /** Sets miasma_shift and miasma_biome together and saves the config. */
    private static int miasmaFog(CommandSourceStack source, boolean on) {
        ColonyConfig.MIASMA_SHIFT.set(on);
        ColonyConfig.MIASMA_BIOME.set(on);
        // A failed save is only logged; the change still holds until the
        // server stops.
        try {
            ColonyConfig.SPEC.save();
        } catch (RuntimeException notSaved) {
            ObriRoMod.LOGGER.warn("/coreco miasma_fog: the config could not be saved ({}); the change holds until the server stops", notSaved.toString());
        }
        source.sendSuccess(() -> Component.literal(on
                ? "The miasma's fog, colour shift and biome look are on (miasma_shift, miasma_biome)"
                : "The miasma's fog, colour shift and biome look are off for everyone "
                        + "(miasma_shift, miasma_biome false); the miasma itself still works"), true);
        return 1;
    }

    /**
     * Builds a "<name> <amount>" branch. Add, remove and set all go through the same biomass
     * handler and differ only in the change value passed to it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> biomassChange(String name, BiomassChange change) {
        return Commands.literal(name)
                .then(Commands.argument("amount", IntegerArgumentType.integer(0, 1_000_000))
                        .executes(context -> biomass(
                                context.getSource(),
                                change,
                                IntegerArgumentType.getInteger(context, "amount"))));
    }

    /**
     * The requirement sits on the subcommand's literal node, so it covers every argument and
     * literal below it. Sources under level 2 neither see that node nor can run it.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> op(String name) {
        return Commands.literal(name).requires(source -> source.hasPermission(2));
    }

    /** Tells a player where the nearest Core is from them. */
    private static int ping(CommandSourceStack source) {
        // getPlayer gives null for sources that are not players, such as the server console.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.literal(
                    "Only a player can ping: it tells where the nearest Core is from them"));
            return 0;
        }
        // The ping's boolean outcome becomes the command's 1 or 0 result. Any message comes from
        // ColonyPing, not from here.
        return ColonyPing.ping(player, "") ? 1 : 0;
    }

    /** The test path: calls a meteor down at the admin, or places a Core there directly. */
    private static int spawn(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        // When CoreBlock.calledDownHere refuses this level, nothing is placed and the command
        // fails.
        if (!CoreBlock.calledDownHere(level)) {
            source.sendFailure(Component.literal("Error: Core Tree needs to be placed in overworld."));
            return 0;
        }
        // Climb from the admin's position to the first block a meteor
        // can rest in, below the top of the world.
        BlockPos origin = BlockPos.containing(source.getPosition());
        BlockPos placement = origin;
        // The loop stops at the first block a meteor can rest in, or at two below the maximum
        // build height, whichever comes first. With a build height of 320 the highest spot tried
        // is y 318, whether or not it passes canRestIn.
        while (!MeteorEntity.canRestIn(level.getBlockState(placement))
                && placement.getY() < level.getMaxBuildHeight() - 2) {
            placement = placement.above();
        }
        // The landing gives the final spot, the meteor (null when the Core was placed directly)
        // and whether the meteor crashes through blocks.
        var landing = MeteorEntity.callDown(level, placement);
        BlockPos spot = landing.spot();
        // Only an incoming meteor is told to report. getPlayer may be null when the source is not
        // a player.
        if (landing.meteor() != null) {
            landing.meteor().reportTo(source.getPlayer(), spot);
        }
        // The message is chosen in this order: no meteor, then crashing through, then landing
        // within a block of the requested spot, then landing somewhere else on the first block in
        // its way.
        if (landing.meteor() == null) {
            // No meteor came: the Core was placed at the spot directly.
            source.sendSuccess(() -> Component.literal(
                    "Spawned a Core at " + spot.toShortString()), true);
        } else if (landing.crashesThrough()) {
            source.sendSuccess(() -> Component.literal(
                    "A meteor is coming down toward you and will crash down through the blocks to "
                            + spot.toShortString() + ": keep 8 blocks clear of it"), true);
        } else if (MeteorEntity.withinABlock(spot, placement)) {
            source.sendSuccess(() -> Component.literal(
                    "A meteor is coming down at " + spot.toShortString()
                            + ": stand at least 8 blocks clear"), true);
        } else {
            source.sendSuccess(() -> Component.literal(
                    "A meteor is coming down toward you and will land on the first block in its way, at "
                            + spot.toShortString() + ": keep 8 blocks clear of it"), true);
        }
        return 1;
    }

    /** Brings the natural arrival now, near the calling player or a chosen one. */
    private static int arrival(CommandSourceStack source) {
        ServerLevel overworld = source.getServer().overworld();
        ServerPlayer near = source.getPlayer();
        // A caller that is not a player, is in another dimension or fails
        // NaturalArrival.canBeChosen is swapped for a player picked at random from the Overworld's
        // players.
        if (near == null || near.level() != overworld || !NaturalArrival.canBeChosen(near)) {
            near = NaturalArrival.pickPlayer(overworld.players(), overworld.random);
        }
        // pickPlayer can return null, for example when there is no player to pick.
        if (near == null) {
            source.sendFailure(Component.literal("No player in the Overworld for the meteor to come down near"));
            return 0;
        }
        // A null column from force means no new meteor was started. That is reported as one
        // already being on its way.
        BlockPos column = NaturalArrival.force(overworld, near, overworld.random);
        if (column == null) {
            source.sendFailure(Component.literal("A meteor is already on its way"));
            return 0;
        }
        // Where it comes down is only logged, not sent to the source.
        ServerPlayer chosen = near;
        // This is the horizontal distance from the player to the centre of the column. For
        // example, a column at x 10, z 0 and a player at 0.5, 0.5 give dx 10 and dz 0, so 10
        // blocks.
        int distance = (int) Math.round(Math.hypot(
                column.getX() + 0.5 - chosen.getX(),
                column.getZ() + 0.5 - chosen.getZ()));
        ObriRoMod.LOGGER.info(
                "The natural arrival comes now: a meteor about {} blocks from {}, near {} {}. The natural one will not come after this.",
                distance, chosen.getGameProfile().getName(),
                column.getX(), column.getZ());
        return 1;
    }

    /** Brings the natural arrival now, aimed at the given column. */
    private static int arrivalAt(CommandSourceStack source, int x, int z) {
        ServerLevel overworld = source.getServer().overworld();
        // Unlike arrival, this keeps the calling player even in another dimension or when not
        // eligible. Only a source that is not a player falls back to a random pick.
        ServerPlayer near = source.getPlayer() != null
                ? source.getPlayer() : NaturalArrival.pickPlayer(overworld.players(), overworld.random);
        if (near == null) {
            source.sendFailure(Component.literal("No player in the Overworld for the meteor to come down near"));
            return 0;
        }
        // Only x and z come from the command, so the column is handed over as a BlockPos at y 0.
        if (NaturalArrival.forceAt(overworld, near, new BlockPos(x, 0, z)) == null) {
            source.sendFailure(Component.literal("A meteor is already on its way"));
            return 0;
        }
        return 1;
    }

    /** Reports on the natural arrival. */
    private static int arrivalStatus(CommandSourceStack source) {
        // Each status line goes out as its own message without a broadcast.
        NaturalArrival.status(source.getServer().overworld())
                .forEach(line -> source.sendSuccess(() -> Component.literal(line), false));
        return 1;
    }

    private static int status(CommandSourceStack source, boolean full) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // Each Component in the report is sent as its own line. The full flag picks the longer
        // report from the same call.
        ColonyLens.coreReport(core, full, "").forEach(line -> source.sendSuccess(() -> line, false));
        return 1;
    }

    private static int setPhase(CommandSourceStack source, int phaseNumber) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // The argument bounds keep the number within 1 to 9, which is what byNumber receives.
        ColonyPhase phase = ColonyPhase.byNumber(phaseNumber);
        core.setPhaseForDebug(phase);
        source.sendSuccess(() -> Component.literal(
                "Set nearest Core to " + phase.component().getString()), true);
        return 1;
    }

    /** Hatches the nearest Core, which must be in Phase 4 and not hatched yet. */
    private static int hatch(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // The checks run in order: already hatched, then the wrong phase, then hatchForDebug
        // failing. Each one stops with its own failure message.
        if (core.hatched()) {
            source.sendFailure(Component.literal(
                    "The nearest Core has hatched already: its heart is out (" + core.heartStatus() + ")"));
            return 0;
        }
        if (core.phase() != ColonyPhase.REVELATION) {
            source.sendFailure(Component.literal(
                    "The nearest Core is in " + core.phase().component().getString()
                            + ": it hatches from Phase 4 (or use /coreco setphase 5)"));
            return 0;
        }
        if (!core.hatchForDebug()) {
            source.sendFailure(Component.literal("The nearest Core could not hatch"));
            return 0;
        }
        // The phase is read again after hatching, so the message shows the phase the Core is in
        // now.
        source.sendSuccess(() -> Component.literal(
                "The nearest Core hatched: " + core.phase().component().getString()
                        + ", its heart is out (" + core.heartStatus() + ")"), true);
        return 1;
    }

    /**
     * Sets the nearest Core's tree stage for debugging and reports it.
     * A Core before the seeding phase is brought to it first rather than
     * refused.
     */
    private static int treeStage(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // The comparison is by phase number. A Core at or past seeding keeps its current phase.
        if (core.phase().number() < ColonyPhase.SEEDING.number()) {
            core.setPhaseForDebug(ColonyPhase.SEEDING);
        }
        core.treeStage().setForDebug(core, source.getLevel(), true);
        source.sendSuccess(() -> Component.literal(
                "The nearest Core is in " + core.treeStage().status(core)), true);
        return 1;
    }

    private static int jobs(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        List<ColonyJob> jobs = core.colonyJobs();
        source.sendSuccess(() -> Component.literal("Colony jobs: " + jobs.size()), false);
        // Comparator.comparing on a Boolean puts false before true, so non-terminal jobs are
        // listed first. The sort is stable, so within each group the order from colonyJobs is
        // kept.
        jobs.stream()
                .sorted(Comparator.comparing(job -> job.state().isTerminal()))
                .limit(24)
                .forEach(job -> source.sendSuccess(() -> {
                    // A job with no item gets no extra text, and a job with no claim shows
                    // "unclaimed" instead of its assignee's type.
                    String item = job.itemId() == null ? "" : " " + job.itemId();
                    String assignee = job.claim() == null
                            ? "unclaimed"
                            : job.claim().assignee().type().name().toLowerCase();
                    return Component.literal("- " + job.type().name().toLowerCase()
                            + item + " " + job.completedCount() + "/" + job.targetCount()
                            + " [" + job.state().name().toLowerCase()
                            + ", " + assignee + "] " + job.description());
                }, false));
        return jobs.size();
    }

    private static int roomStatus(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        source.sendSuccess(() -> Component.literal(core.roomStatusLine()), false);
        return 1;
    }

    /** Prepares the nearest Core's Phase-4 storage room with test supplies. */
    private static int prepareStorage(CommandSourceStack source) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        core.prepareStorageRoomForDebug();
        source.sendSuccess(() -> Component.literal(
                "Prepared the nearest Core's physical Phase-4 storage-room test supplies"), true);
        return 1;
    }

    private static int advanceDays(CommandSourceStack source, int days) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // The command result is the number of days advanced, not 1.
        core.advanceDaysForDebug(days);
        source.sendSuccess(() -> Component.literal(
                "Advanced nearest Core by " + days + " loaded days"), true);
        return days;
    }

    /** Deposits vanilla XP points into the nearest Core. */
    private static int addXp(CommandSourceStack source, int points) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        core.depositXp(points);
        source.sendSuccess(() -> Component.literal(
                "Deposited " + points + " vanilla XP points into nearest Core"), true);
        // The command result is the number of points deposited.
        return points;
    }

    private static int biomass(CommandSourceStack source, BiomassChange change, int amount) {
        CoreBlockEntity core = requireNearest(source);
        if (core == null) {
            return 0;
        }
        // Biomass is stored in tenths while the command takes whole units, so an amount of 5
        // becomes 50 tenths.
        long tenths = amount * 10L;
        switch (change) {
            // Add and remove read the current tenths and write back the sum or difference through
            // setBiomass.
            case ADD -> core.setBiomass(core.biomass().tenths() + tenths);
            case REMOVE -> core.setBiomass(core.biomass().tenths() - tenths);
            case SET -> core.setBiomass(tenths);
            // Show leaves the biomass untouched.
            default -> {
            }
        }
        // The message is built after the change, so status() and digestNote() describe the new
        // value.
        String line = switch (change) {
            case SHOW -> "The nearest Core's biomass: ";
            case ADD -> "Added " + amount + " biomass to the nearest Core: ";
            case REMOVE -> "Took " + amount + " biomass from the nearest Core: ";
            case SET -> "Set the nearest Core's biomass to ";
        } + core.biomass().status() + core.digestNote();
        // Only an actual change is broadcast to other operators.
        source.sendSuccess(() -> Component.literal(line), change != BiomassChange.SHOW);
        return 1;
    }

    private static CoreBlockEntity requireNearest(CommandSourceStack source) {
        BlockPos center = BlockPos.containing(source.getPosition());
        // The search is in the source's own level, within 96 blocks of the block containing the
        // source's position.
        CoreBlockEntity core = CoreEvents.findNearestCore(source.getLevel(), center, 96).orElse(null);
        if (core == null) {
            // This failure is the only message the caller gets, since callers return 0 without
            // sending one of their own.
            source.sendFailure(Component.literal("No loaded Core found within 96 blocks"));
        }
        return core;
    }
}
