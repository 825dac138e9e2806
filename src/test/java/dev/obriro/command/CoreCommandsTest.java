/*
 * Checks the /coreco subcommands end to end through the server's command dispatcher. Most tests
 * run the command as the player through the dev helper and match the chat replies that come back
 * with a "[to Dev]" prefix. Some also check the world afterwards: the Core's phase and stores,
 * meteors and hearts counted among entities, packets sent to the player, and the server config
 * file on disk. placeCore is used where a Core must exist first, and it returns the block entity
 * that those checks read.
 */
package dev.obriro.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.StreamSupport;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.NaturalArrival;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.MeteorEntity;
import dev.obriro.event.CoreEvents;
import dev.obriro.network.ColonyNetwork;
import dev.obriro.registry.ModBlocks;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CoreCommandsTest {
    /** A Core at 5 64 5, on the ground 7 blocks south-east of Dev, after a second of ticks. */
    private static CoreBlockEntity placeCore(TestServer game) {
        game.run("setblock 5 64 5 core_colony:core");
        game.tick(20);
        return CoreEvents.findNearestCore(game.level(), BlockPos.ZERO, 96).orElseThrow();
    }

    /**
     * Runs a coreco command as the player through execute as, so permission checks and the "[to
     * Dev]" reply prefix apply, and returns the lines said.
     */
    private static List<String> dev(TestServer game, String command) {
        return game.run("execute as Dev run coreco " + command);
    }

    /**
     * Counts the entities of a type by walking every entity in the level, so it covers entities of
     * any kind.
     */
    private static long count(ServerLevel level, Class<?> type) {
        return StreamSupport.stream(level.getAllEntities().spliterator(), false).filter(type::isInstance).count();
    }

    /**
     * Keeps only the two miasma lines from the TOML file, stripped of indentation. The trailing
     * space in each key excludes other keys that share a prefix, and sorting puts biome before
     * shift so the list compares in a fixed order.
     */
    private static List<String> miasmaLooks(Path toml) throws IOException {
        return Files.readAllLines(toml).stream().map(String::strip)
                .filter(line -> line.startsWith("miasma_shift ") || line.startsWith("miasma_biome ")).sorted().toList();
    }

    /**
     * Requires an exact whole line, with the prefix added, among the replies.
     */
    private static void said(List<String> said, String line) {
        assertTrue(said.contains("[to Dev] " + line), said.toString());
    }

    /**
     * Matches by prefix for replies whose tail varies, such as numbers or durations.
     */
    private static void saidStarting(List<String> said, String start) {
        assertTrue(said.stream().anyMatch(line -> line.startsWith("[to Dev] " + start)), said.toString());
    }

    /**
     * With no Core anywhere, ping must say so rather than fail.
     */
    @Test
    void pingWithoutACoreSaysSo() {
        try (TestServer game = new TestServer()) {
            said(dev(game, "ping"), "There is no Core Tree in this dimension.");
        }
    }

    /**
     * Ping reports distance, direction and offsets from the player and sends a CoreMarker as the
     * last packet to them.
     */
    @Test
    void pingTellsWhereTheNearestCoreIsAndMarksIt() {
        try (TestServer game = new TestServer()) {
            placeCore(game);
            // With the Core 5 east and 5 south, the distance hypot(5, 5) is about 7.07, which the
            // reply gives as 7 blocks.
            said(dev(game, "ping"), "The nearest Core Tree is 7 blocks away to the south-east, at [5, 64, 5]"
                    + " (5 east, 5 south, level with you).");
            List<?> sent = ColonyNetwork.sentTo(game.player());
            assertEquals(new ColonyNetwork.CoreMarker(Level.OVERWORLD.location(), new BlockPos(5, 64, 5), 6000),
                    sent.get(sent.size() - 1));
            // The console is no player: there is nowhere to measure from.
            List<String> said = game.run("coreco ping");
            assertTrue(said.contains("[to Server] Only a player can ping: it tells where the nearest Core is from them"),
                    said.toString());
        }
    }

    /**
     * Every subcommand but ping must throw a syntax exception for a plain player source, while the
     * same source with permission level 2 may run status.
     */
    @Test
    void everySubcommandButPingNeedsAnOperator() throws CommandSyntaxException {
        try (TestServer game = new TestServer()) {
            placeCore(game);
            CommandDispatcher<CommandSourceStack> commands = game.server.getCommands().getDispatcher();
            CommandSourceStack player = game.player().createCommandSourceStack();
            // execute returns 1 for a successful command, which is the value the test checks.
            assertEquals(1, commands.execute("coreco ping", player));
            for (String op : List.of("spawn", "arrival", "arrival status", "arrival 9 9", "status", "status full", "jobs",
                    "roomstatus", "prepare_storage", "setphase 3", "hatch", "treestage", "advance_days 1", "biomass",
                    "biomass add 1", "biomass remove 1", "biomass set 1", "miasma_fog off", "add_xp 1")) {
                assertThrows(CommandSyntaxException.class, () -> commands.execute("coreco " + op, player), op);
            }
            assertEquals(1, commands.execute("coreco status", player.withPermission(2)));
        }
    }

    /**
     * A meteor called in the Overworld must leave a Core at 0 64 0 within 200 ticks, while a
     * permission-4 source in the Nether gets a result of 0 and no meteor.
     */
    @Test
    void spawnCallsAMeteorThatLeavesACoreOnlyInTheOverworld() throws CommandSyntaxException {
        try (TestServer game = new TestServer()) {
            said(dev(game, "spawn"), "A meteor is coming down at 0, 64, 0: stand at least 8 blocks clear");
            assertEquals(1, count(game.level(), MeteorEntity.class));
            game.tick(200);
            assertTrue(game.level().getBlockState(new BlockPos(0, 64, 0)).is(ModBlocks.CORE));

            ServerLevel nether = game.server.getLevel(Level.NETHER);
            CommandSourceStack inNether = new CommandSourceStack("Dev", Vec3.ZERO, nether, 4, game.server, game.player(), false);
            assertEquals(0, game.server.getCommands().getDispatcher().execute("coreco spawn", inNether));
            assertEquals(0, count(nether, MeteorEntity.class));
        }
    }

    /**
     * Forced arrival says nothing at once, and the status must show an aim within the arrival's
     * maximum distance. Any further call, with or without a column, is refused while that meteor
     * is still on its way.
     */
    @Test
    void arrivalSendsAMeteorNearTheCallerOnceAtATime() {
        try (TestServer game = new TestServer()) {
            assertEquals(List.of(), dev(game, "arrival"));
            List<String> status = dev(game, "arrival status");
            Matcher aim = Pattern.compile("\\[to Dev] A meteor is about to fall for Dev, aimed at (-?\\d+) (-?\\d+)\\.")
                    .matcher(String.join("\n", status));
            assertTrue(aim.find(), status.toString());
            // The aim's x and z are measured straight from the origin, for example 40 -30 gives
            // 50, and that distance must not exceed maxDistance.
            double away = Math.hypot(Integer.parseInt(aim.group(1)), Integer.parseInt(aim.group(2)));
            assertTrue(away <= NaturalArrival.maxDistance(), status.toString());
            said(status, "It has come: forced with /coreco arrival by Dev.");
            said(dev(game, "arrival"), "A meteor is already on its way");
            said(dev(game, "arrival 40 -30"), "A meteor is already on its way");
        }
    }

    /**
     * An arrival forced at a column from the console picks a player in the Overworld, and the Core
     * must land at that column's surface.
     */
    @Test
    void arrivalAtAColumnBringsTheCoreDownThere() {
        try (TestServer game = new TestServer()) {
            // From the console, the meteor comes for a player picked from the Overworld's; a dry column
            // stands, however far it is from them.
            assertEquals(List.of(), game.run("coreco arrival 200 0"));
            said(dev(game, "arrival status"), "A meteor is about to fall for Dev, aimed at 200 0.");
            game.tick(300);
            said(dev(game, "arrival status"),
                    "It has come: forced with /coreco arrival by Dev; its Core came down at 200, 64, 0.");
            assertTrue(game.level().getBlockState(new BlockPos(200, 64, 0)).is(ModBlocks.CORE));
        }
    }

    /**
     * Status looks for a loaded Core within 96 blocks of the caller, so one at 97 64 0, just
     * beyond that, gives the same not-found reply as having no Core at all.
     */
    @Test
    void statusReportsOnTheNearestCoreWithin96Blocks() {
        try (TestServer game = new TestServer()) {
            said(dev(game, "status"), "No loaded Core found within 96 blocks");
            game.run("setblock 97 64 0 core_colony:core");
            said(dev(game, "status"), "No loaded Core found within 96 blocks");
            placeCore(game);
            List<String> said = dev(game, "status full");
            said(said, "Core Tree at 5 64 5");
            saidStarting(said, " Rooting (Phase 1).");
        }
    }

    /**
     * After a forced Phase 5 with plenty of biomass and 600 ticks, at least one job line must have
     * the form of kind, item, progress, state and holder, then a description.
     */
    @Test
    void jobsListsTheColonyJobQueue() {
        try (TestServer game = new TestServer()) {
            placeCore(game);
            said(dev(game, "jobs"), "Colony jobs: 0");
            dev(game, "setphase 5");
            dev(game, "biomass set 5000");
            game.tick(600);
            List<String> said = dev(game, "jobs");
            // The regex follows lines such as "- item minecraft:oak_log 0/16 [claimed, worker]
            // ..." seen in the job queue test.
            assertTrue(said.stream().anyMatch(line -> line.matches("\\[to Dev] - \\w+ .*\\d+/\\d+ \\[\\w+, \\w+] .+")),
                    said.toString());
        }
    }

    /**
     * Before preparation no storage room is planned. prepare_storage must lift the Core to the
     * Revelation phase with at least five full slots, and after 20 ticks the room must be growing.
     */
    @Test
    void prepareStorageFillsThePhase4CoreAndTheColonyPlansItsStorageRoom() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            said(dev(game, "roomstatus"), "Storage room: not planned (requires five full sealed Core slots)");
            said(dev(game, "prepare_storage"), "Prepared the nearest Core's physical Phase-4 storage-room test supplies");
            assertEquals(ColonyPhase.REVELATION, core.phase());
            assertTrue(core.fullCoreSlotCount() >= 5);
            // The prepared supplies include four full stacks of redstone, 4 times 64, so 256.
            assertEquals(4 * 64, core.countStored(Items.REDSTONE));
            game.tick(20);
            saidStarting(dev(game, "roomstatus"), "Storage room: growing ");
        }
    }

    /**
     * setphase reports the new phase by its display name. Setting phase 5 also hatches the Core
     * and leaves exactly one heart entity.
     */
    @Test
    void setphaseForcesAPhaseAndPhase5Hatches() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            said(dev(game, "setphase 3"), "Set nearest Core to " + ColonyPhase.AWAKENING.component().getString());
            assertEquals(ColonyPhase.AWAKENING, core.phase());
            dev(game, "setphase 5");
            assertEquals(ColonyPhase.HATCHING, core.phase());
            assertTrue(core.hatched());
            assertEquals(1, count(game.level(), CoreHeartEntity.class));
        }
    }

    /**
     * hatch is refused before Phase 4 and works once from it, leaving Phase 5 with a single heart;
     * a second hatch is refused.
     */
    @Test
    void hatchNeedsAnUnhatchedPhase4Core() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            said(dev(game, "hatch"), "The nearest Core is in Phase 1: Rooting: it hatches from Phase 4 (or use /coreco setphase 5)");
            dev(game, "setphase 4");
            saidStarting(dev(game, "hatch"), "The nearest Core hatched: Phase 5");
            assertEquals(ColonyPhase.HATCHING, core.phase());
            assertEquals(1, count(game.level(), CoreHeartEntity.class));
            saidStarting(dev(game, "hatch"), "The nearest Core has hatched already");
        }
    }

    /**
     * treestage reports the Tree Stage and moves the Core to the Seeding phase.
     */
    @Test
    void treestageLiftsTheCoreToSeedingFirst() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            saidStarting(dev(game, "treestage"), "The nearest Core is in the Tree Stage");
            assertEquals(ColonyPhase.SEEDING, core.phase());
        }
    }

    /**
     * advance_days adds whole days to the Core's age, and add_xp deposits raw experience points
     * into the Core's store.
     */
    @Test
    void advanceDaysAndAddXpGrowTheCoresAgeAndStore() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            long age = core.ageTicks();
            said(dev(game, "advance_days 3"), "Advanced nearest Core by 3 loaded days");
            // Three days at 24000 ticks each adds 72000 ticks.
            assertEquals(age + 3 * 24000L, core.ageTicks());
            said(dev(game, "add_xp 100"), "Deposited 100 vanilla XP points into nearest Core");
            assertEquals(100, core.storedXp());
        }
    }

    /**
     * Biomass is held in tenths. set 7 gives 70, add 25 gives 320, remove 5 gives 270 (shown as
     * 27.0), and remove 100 stops at 0 instead of going negative.
     */
    @Test
    void biomassCommandsWorkInWholeBiomassOverTenthsAndStopAtZero() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = placeCore(game);
            dev(game, "biomass set 7");
            assertEquals(70, core.biomass().tenths());
            dev(game, "biomass add 25");
            assertEquals(320, core.biomass().tenths());
            List<String> said = dev(game, "biomass remove 5");
            assertEquals(270, core.biomass().tenths());
            saidStarting(said, "Took 5 biomass from the nearest Core: 27.0");
            dev(game, "biomass remove 100");
            assertEquals(0, core.biomass().tenths());
            saidStarting(dev(game, "biomass"), "The nearest Core's biomass: 0.0");
        }
    }

    /**
     * miasma_fog sets both the shift and biome values and writes them to the server config file,
     * so the file on disk follows each change.
     */
    @Test
    void miasmaFogSetsBothValuesAndSavesTheConfigFile() throws Exception {
        try (TestServer game = new TestServer()) {
            Path toml = game.server.getWorldData().folder().resolve("serverconfig").resolve("core_colony-server.toml");
            dev(game, "miasma_fog off");
            assertFalse(ColonyConfig.get(ColonyConfig.MIASMA_SHIFT) || ColonyConfig.get(ColonyConfig.MIASMA_BIOME));
            // After off, both lines in the file must read false, with biome sorted before shift.
            assertEquals(List.of("miasma_biome = false", "miasma_shift = false"), miasmaLooks(toml));
            dev(game, "miasma_fog on");
            assertEquals(List.of("miasma_biome = true", "miasma_shift = true"), miasmaLooks(toml));
        }
    }
}
