package dev.obriro.block.entity;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyBloom;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyCoreRoots;
import dev.obriro.colony.ColonyDeadVeins;
import dev.obriro.colony.ColonyDeathRush;
import dev.obriro.colony.ColonyDome;
import dev.obriro.colony.ColonyInitialSphere;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhase8Creatures;
import dev.obriro.colony.ColonyPhaseSting;
import dev.obriro.colony.ColonyReinforcements;
import dev.obriro.colony.ColonyStockpile;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyTreeStage;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreChunkResidency;
import dev.obriro.colony.WorkerRole;
import dev.obriro.config.ColonyConfig;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import dev.obriro.registry.ModSounds;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Container;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public final class CoreBlockEntity extends BlockEntity implements Container, MenuProvider {
    private ColonyPhase phase = ColonyPhase.DEVELOPMENT;
    private UUID coreId = UUID.randomUUID();
    private long ageTicks;
    private long phaseEnteredAge;
    private boolean initialized;

    private final ColonyInitialSphere initialSphere = new ColonyInitialSphere();

    private final ColonyDome dome = new ColonyDome();
    private boolean domeHeldForTests;

    private final ColonyCoreRoots coreRoots = new ColonyCoreRoots();

    private final ColonyDeadVeins deadVeins = new ColonyDeadVeins();

    private final ColonyBiomass biomass = new ColonyBiomass();
    private long phase1Fed;
    private long phase2Fed;
    private final ColonyReinforcements reinforcements = new ColonyReinforcements();

    private final ColonyStockpile stockpile = new ColonyStockpile();
    private boolean hatched;
    private int hatchedIn;
    private int rebuilds;
    private boolean colonyOver;
    private long revivesAt;
    private long withersAt;

    private final ColonySubCores subCores = new ColonySubCores();

    private final ColonyCarcasses carcasses = new ColonyCarcasses();

    private final ColonyTreeStage treeStage = new ColonyTreeStage();

    private final ColonyPhase8Creatures phase8Creatures = new ColonyPhase8Creatures();
    private final ColonyBloom bloom = new ColonyBloom();
    private int hatchings;
    private int shellProgress;
    @Nullable
    private BlockPos seat;

    /**
     * The dome's lens line while the shell is being raised; the dome status once
     * the shell progress is done or the dome is held for tests.
     */
    public String domeLensLine() {
        return shellProgress == Integer.MAX_VALUE || domeHeldForTests ? domeStatus() : dome.lensLine(this);
    }

    /**
     * Loops so one call can pass several due phases at once: a colony long overdue goes from
     * Development through Incubation to Awakening in the same tick. Only the first two phases
     * advance here, so the loop ends after at most two steps.
     */
    private void processTimedTransitions() {
        boolean advanced;
        do {
            advanced = false;
            if (phase == ColonyPhase.DEVELOPMENT) {
                // Development only needs its feed goal; Incubation below also needs the initial
                // shell complete.
                boolean goalsMet = phase1Fed >= phase1FeedGoal();
                if (goalsMet && ageTicks >= developmentDuration()) {
                    enterPhase(ColonyPhase.INCUBATION, enteredAt(developmentDuration()));
                    advanced = true;
                } else {
                    noteGoalsMet(goalsMet);
                }
            } else if (phase == ColonyPhase.INCUBATION) {
                boolean goalsMet = phase2Fed >= phase2FeedGoal() && isInitialShellComplete();
                // Incubation's due time counts from when the phase was entered, not from age zero
                // like Development's.
                if (goalsMet && ageTicks >= phaseEnteredAge + incubationDuration()) {
                    enterPhase(ColonyPhase.AWAKENING, enteredAt(phaseEnteredAge + incubationDuration()));
                    advanced = true;
                } else {
                    noteGoalsMet(goalsMet);
                }
            }
        } while (advanced);
    }

    /** The age at which the current phase's goals were first met, or -1. */
    private long goalsMetAge = -1L;

    /**
     * Keeps the first age the goals were met; any tick without them met starts the count over.
     */
    private void noteGoalsMet(boolean met) {
        if (!met) {
            goalsMetAge = -1L;
        } else if (goalsMetAge < 0L) {
            goalsMetAge = ageTicks;
        }
    }

    /** The age a due phase counts as entered: not before it was due, nor before its goals were met. */
    private long enteredAt(long due) {
        // With no recorded met age the phase counts as entered now. The stored age is cleared so
        // it cannot carry into the next phase.
        long met = goalsMetAge < 0L ? ageTicks : goalsMetAge;
        goalsMetAge = -1L;
        // Example: due 1000, goals first met at 1200, now 1500, gives 1200; goals met at 800 gives
        // 1000, the due time.
        return Math.max(due, Math.min(met, ageTicks));
    }

    private void enterPhase(ColonyPhase newPhase) {
        enterPhase(newPhase, ageTicks);
    }

    private void enterPhase(ColonyPhase newPhase, long enteredAtAge) {
        if (phase == newPhase) {
            return;
        }
        // Spreading and later only set the phase. They skip the work clearing, cracking, spawning
        // and goal reset that earlier phases get.
        if (newPhase.number() >= ColonyPhase.SPREADING.number()) {
            // A phase before Hatching goes through Hatching first, then advances.
            if (phase.number() < ColonyPhase.HATCHING.number()) {
                // The recursion runs the full Hatching entry, including the hatch, before the
                // phase is overwritten below.
                enterPhase(ColonyPhase.HATCHING, enteredAtAge);
            }
            phase = newPhase;
            phaseEnteredAge = enteredAtAge;
            setChanged();
            phaseReached();
            return;
        }
        boolean advancing = newPhase.number() > phase.number();
        phase = newPhase;
        phaseEnteredAge = enteredAtAge;
        // A phase entered by any path starts with no met goals.
        goalsMetAge = -1L;
        clearPreviousPhaseWork();
        if (newPhase.number() >= ColonyPhase.INCUBATION.number()) {
            initialSphere.adoptCompleted();
        }
        if (level instanceof ServerLevel serverLevel) {
            showStage(serverLevel);
            // Hatching makes its own hatching sound instead of a crack.
            if (advancing && newPhase != ColonyPhase.HATCHING) {
                crack(serverLevel);
            }
            if (newPhase == ColonyPhase.AWAKENING) {
                spawnPhaseThree(serverLevel);
            } else if (newPhase.revealed()) {
                spawnPhaseThree(serverLevel);
                spawnPhaseFour(serverLevel);
                growHeartCrew(serverLevel);
            }
            if (newPhase == ColonyPhase.HATCHING) {
                // Does nothing if the heart already hatched or the colony is over.
                hatch(serverLevel, 5);
            }
        }
        setChanged();
        phaseReached();
    }

    /**
     * Grants the advancements of the phase reached, and stings once for each phase
     * higher than any stung before.
     */
    private void phaseReached() {
        if (level instanceof ServerLevel serverLevel) {
            ColonyAdvancements.phaseReached(serverLevel, this);
            // stungPhase starts at 1, so Phase 1 never stings. Going back a phase and up again
            // does not sting twice.
            if (phase.number() > stungPhase) {
                stungPhase = phase.number();
                setChanged();
                ColonyPhaseSting.sting(serverLevel, seat());
            }
        }
    }

    /** The highest phase the sting has been played for. */
    private int stungPhase = 1;

    public int stungPhase() {
        return stungPhase;
    }

    /** The egg's look for a phase: its number, at most 5. */
    public static int stageFor(ColonyPhase phase) {
        return Math.min(phase.number(), 5);
    }

    /** Moves a hatched colony on to Spreading and syncs the SubCore count. */
    public void enterSpreading() {
        if (phase == ColonyPhase.HATCHING) {
            enterPhase(ColonyPhase.SPREADING, ageTicks);
        }
        syncSubCores();
    }

    /** The SubCores Phase 7 asks for. */
    public static int phase7SubCores() {
        return ColonyConfig.get(ColonyConfig.PHASE7_SUBCORES);
    }

    /** The biomass Phase 7 asks for, in tenths. */
    public static long phase7Biomass() {
        return ColonyConfig.tenths(ColonyConfig.PHASE7_BIOMASS);
    }

    /** Moves a Seeding colony on to Phase 8, Guardians. */
    public void enterGuardians() {
        if (phase != ColonyPhase.SEEDING) {
            return;
        }
        enterPhase(ColonyPhase.GUARDIANS, ageTicks);
        ObriRoMod.LOGGER.info("Core at {}: Phase 8, Guardians ({} of {} carcasses joined, {} needed)",
                seat().toShortString(), carcasses.joinedCount(), carcasses.count(),
                phase8Creatures.need());
    }

    /** Moves a Guardians colony on to Phase 9, Rising. */
    public void enterRising() {
        if (phase != ColonyPhase.GUARDIANS) {
            return;
        }
        enterPhase(ColonyPhase.RISING, ageTicks);
        ObriRoMod.LOGGER.info("Core at {}: Phase 9, Rising ({} biomass, {} Guardians, {} trees joined)",
                seat().toShortString(), biomass.tenths() / 10.0,
                ColonyBloom.guardiansAlive(this), carcasses.joinedCount());
    }

    /** Moves a Spreading colony on to Phase 7, Seeding. */
    public void enterSeeding() {
        if (phase != ColonyPhase.SPREADING) {
            return;
        }
        enterPhase(ColonyPhase.SEEDING, ageTicks);
        ObriRoMod.LOGGER.info("Core at {}: Phase 7, Seeding ({} SubCores standing, {} biomass):"
                + " two more SubCores may come and its connected carcasses breathe miasma",
                seat().toShortString(), subCores.standing(), biomass.tenths() / 10.0);
    }

    /** The standing SubCore count as last synced to the client. */
    private int clientSubCores;

    public int eggSubCores() {
        return level != null && level.isClientSide ? clientSubCores : subCores.standing();
    }

    /** Sends the standing SubCore count to the clients watching the Core. */
    public void syncSubCores() {
        if (level instanceof ServerLevel) {
            // Flag 2 sends the change to clients without a neighbour update. The packet carries
            // the tag from getUpdateTag.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // Only the standing SubCore count goes to clients; the rest of the Core's state stays on
        // the server.
        tag.putInt("subCoresStanding", subCores.standing());
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void handleUpdateTag(CompoundTag tag, HolderLookup.Provider registries) {
        // Replaces the default loading, so the client side keeps nothing else from the tag.
        clientSubCores = tag.getInt("subCoresStanding");
    }

    @Override
    public void onDataPacket(Connection connection,
            ClientboundBlockEntityDataPacket packet,
            HolderLookup.Provider registries) {
        handleUpdateTag(packet.getTag(), registries);
    }

    /** A SubCore died: it stops counting, and a dead colony's revival may slow. */
    private void subCoreDied(UUID id, boolean slows) {
        // Long.MAX_VALUE makes the death count as happening at the current game time.
        subCoreDied(id, slows, Long.MAX_VALUE);
    }

    /**
     * A SubCore died at the given time. For a dead colony the wait for revival left
     * from that time grows by half when it slows, and the withering comes 2400
     * ticks nearer.
     */
    private void subCoreDied(UUID id, boolean slows, long at) {
        // Returns early for an id that no longer counts, so a second report of the same death
        // changes nothing.
        if (!subCores.died(this, id)) {
            return;
        }
        syncSubCores();
        if (colonyOver && level instanceof ServerLevel server) {
            // A death reported with an earlier time counts from then, never from after now.
            long now = Math.min(at, server.getGameTime());
            if (slows && revivesAt > now) {
                // Dividing by two thirds lengthens the wait left by half: 1200 ticks left become
                // 1800.
                revivesAt = now + Math.round((revivesAt - now) / 0.6666666666666666);
            }
            if (withersAt > 0L) {
                // Withering moves 2400 ticks nearer but never into the past.
                withersAt = Math.max(now, withersAt - 2400L);
            }
            setChanged();
        }
    }

    /** Whether the SubCores killed while the Core was not loaded have been looked for yet. */
    private boolean lostAwayLooked;

    private void takeSubCoresLostAway(ServerLevel server) {
        // The first call always looks; after that it looks only once every 20 game ticks.
        if (lostAwayLooked && server.getGameTime() % 20L != 0L) {
            return;
        }
        lostAwayLooked = true;
        for (ColonyWithering.LostAway lost : ColonyWithering.takeLostAway(server, coreId)) {
            ObriRoMod.LOGGER.info("Core at {}: its SubCore {} was killed while it was not loaded: its boosts come off",
                    seat().toShortString(), lost.subCore());
            subCoreDied(lost.subCore(), true, lost.at());
        }
    }

    /** Ends the colony once its withering time has come. */
    private void witherWhenDue(ServerLevel server) {
        if (withersAt > 0L && server.getGameTime() >= withersAt) {
            withersAt = 0L;
            ColonyWithering.colonyOver(server, this);
            setChanged();
        }
    }

    /** A hatched Core shows stage 5; otherwise the stage of its phase. */
    private int shownStage() {
        return hatched ? 5 : stageFor(phase);
    }

    /** Sets the block's stage to the shown stage where it differs. */
    private void showStage(ServerLevel server) {
        BlockState state = server.getBlockState(worldPosition);
        int stage = shownStage();
        // Only sets the block when the stage differs, and only while the block is still a Core.
        if (state.is(ModBlocks.CORE) && state.getValue(CoreBlock.STAGE) != stage) {
            server.setBlock(worldPosition, state.setValue(CoreBlock.STAGE, stage), 2);
        }
    }

    /** Whether the block's stage differs from the stage the Core should show. */
    private boolean lookOutOfStep() {
        BlockState state = getBlockState();
        return state.is(ModBlocks.CORE)
                && state.getValue(CoreBlock.STAGE) != shownStage();
    }

    /** How many times the egg shell has cracked. */
    private int cracks;
    private boolean showcaseStill;
    private int earlyGardeners;

    public int cracks() {
        return cracks;
    }

    private void crack(ServerLevel server) {
        cracks++;
        server.playSound(null, worldPosition, ModSounds.CORE_CRACK, SoundSource.BLOCKS, 3.0f, 1.0f);
    }

    /** The biomass asked to grow into the next phase: none. */
    public long nextPhaseCost() {
        return 0L;
    }

    public static long phase4SpareBiomass() {
        return ColonyConfig.tenths(ColonyConfig.PHASE4_SPARE_BIOMASS);
    }

    /** The biomass the Core must hold to hatch, in tenths. */
    public long hatchingBiomass() {
        return nextPhaseCost() + phase4SpareBiomass();
    }

    public boolean hatchingReady() {
        return coreRoots.fuller(this) && biomass.tenths() >= hatchingBiomass();
    }

    /**
     * Hatches the heart out of the egg, once, unless the colony is over.
     *
     * @param stage the stage the heart hatches in
     */
    private void hatch(ServerLevel server, int stage) {
        hatch(server, stage, false);
    }

    private void hatch(ServerLevel server, int stage, boolean reborn) {
        // The heart hatches once per life. revive clears hatched and colonyOver before hatching
        // again.
        if (hatched || colonyOver) {
            return;
        }
        hatched = true;
        hatchedIn = stage;
        showStage(server);
        hatchings++;
        server.playSound(null, worldPosition, ModSounds.CORE_HATCHING, SoundSource.BLOCKS, 3.0f, 1.0f);
        // The Core turret is retired before the heart comes out.
        retireCoreTurret(server);
        CoreHeartEntity heart = CoreHeartEntity.hatch(server, this, stage, reborn);
        // A heart that could not be added leaves heartId null. heartLost later counts that as its
        // death.
        heartId = heart == null ? null : heart.getUUID();
        subCores.boostHeart(this);
        treeStage.boostHeart(this);
        reinforcements.forgetCoreTurret(this);
        growHeartCrew(server);
        ObriRoMod.LOGGER.info("Core at {} hatched in Stage {}: its heart is out ({})",
                seat().toShortString(), stage, heart == null ? "could not be added" : heart.lensLine());
        setChanged();
    }

    /**
     * The egg was broken: a lost heart counts as its death, and from Phase 3 on an
     * unhatched heart comes out now.
     *
     * @return whether the colony was set up, not over and at least in Phase 3
     */
    public boolean eggBroken(ServerLevel server) {
        // Checked first so a vanished heart ends the colony before the colonyOver test below.
        if (heartLost(server)) {
            heartDied(server);
        }
        if (!initialized || colonyOver || phase.number() < 3) {
            return false;
        }
        if (!hatched) {
            // Phases past 5 hatch in Stage 5, the same cap as stageFor.
            hatch(server, Math.min(phase.number(), 5));
        }
        return true;
    }

    /**
     * The heart died: the colony is over until its revival. Standing SubCores keep
     * its units alive for a while; without them the colony withers at once.
     */
    private void heartDied(ServerLevel server) {
        if (colonyOver) {
            return;
        }
        colonyOver = true;
        int standing = subCores.standing();
        // Fewer standing SubCores change the revival factor. The carcasses may shorten the wait.
        long revival = carcasses.quickerRevival(this, server, reviveTicks(), ColonySubCores.revivalFactor(standing));
        if (coreRoots.deep().rooted()) {
            // Deep roots take 600 ticks off, but not below the least revival time unless the wait
            // was already shorter. With a least time of 1200: 2400 becomes 1800, 1500 becomes
            // 1200, and 1000 stays 1000.
            revival = Math.max(Math.min(revival, ColonyCarcasses.revivalLeastTicks()), revival - 600L);
        }
        revivesAt = server.getGameTime() + revival;
        // withersAt of 0 means nothing keeps the units alive, so the colony withers at once below.
        withersAt = standing > 0 ? server.getGameTime() + ColonySubCores.unitGraceTicks(standing) : 0L;
        setChanged();
        if (withersAt == 0L) {
            ColonyWithering.colonyOver(server, this);
        }
        deadVeins.die(this);
        bloom.heartDied(this);
        CoreChunkResidency.get(server).retire(server, coreId);
        CoreChunkResidency.get(server).waitForRevival(server, coreId, seat());
        ObriRoMod.LOGGER.info("Core at {}: its heart died, the colony is over{}", seat().toShortString(),
                withersAt == 0L ? ""
                : " (its " + standing + " SubCore(s) keep its units alive " + (withersAt - server.getGameTime()) / 20L
                + " s more" + (ColonyDeathRush.on() ? ": they rush to the Core and attack everything)" : ")"));
    }

    /** Revives the colony once its revival time has come; a negative time is set from now. */
    private void reviveWhenDue(ServerLevel server) {
        // A negative revivesAt asks for a full revival counted from now; 0 means no revival is
        // pending.
        if (revivesAt < 0L) {
            revivesAt = server.getGameTime() + reviveTicks();
            setChanged();
        }
        if (revivesAt != 0L && server.getGameTime() >= revivesAt) {
            // While withersAt is still set the units are alive. That counts as nothing lost, so
            // the stockpile does not return.
            revive(server, withersAt > 0L, "two minutes after its heart died, the colony comes back");
        }
    }

    /** The hatched heart's entity id, or null. */
    private UUID heartId;

    /** Whether a hatched heart is gone from its loaded chunk without having died. */
    private boolean heartLost(ServerLevel server) {
        // Only judged when the Core's chunk has its entities loaded. Otherwise a heart simply not
        // loaded yet would count as dead.
        if (!hatched || colonyOver || !server.areEntitiesLoaded(ChunkPos.asLong(worldPosition))
                || heart() != null) {
            return false;
        }
        ObriRoMod.LOGGER.info("Core at {}: its heart is gone without dying ({}), counted as its death",
                seat().toShortString(),
                heartId == null ? "it was never added" : "not in this world");
        return true;
    }

    /**
     * A Worker rebuilt the dead Core: the lost SubCores stop counting, the cost is
     * spent, and the colony revives at once.
     */
    public void rebuilt(ServerLevel server, long costTenths, List<UUID> lostSubCores) {
        for (UUID sub : lostSubCores) {
            subCores.died(this, sub);
        }
        syncSubCores();
        biomass.spend(costTenths);
        rebuilds++;
        // Set to now so revival notes show no wait; revive clears it at once.
        revivesAt = server.getGameTime();
        revive(server, true, "a Worker rebuilt it at its Grafting Root, the colony comes back");
    }

    private void revive(ServerLevel server, boolean nothingLost, String why) {
        revivesAt = 0L;
        colonyOver = false;
        withersAt = 0L;
        ColonyWithering.revived(server, this);
        deadVeins.revive(this);
        bloom.revived(this);
        carcasses.colonyBack(server);
        // Cleared first, or the hatch below would return early.
        hatched = false;
        heartId = null;
        // Hatches again in Stage 3 or 4 if it first hatched there, otherwise in Stage 5.
        hatch(server, hatchedIn == 3 || hatchedIn == 4 ? hatchedIn : 5, true);
        if (stockpile.saved() && !nothingLost) {
            returnStockpile(server);
        }
        subCores.boostHeart(this);
        treeStage.boostHeart(this);
        setChanged();
        ObriRoMod.LOGGER.info("Core at {}: {}", seat().toShortString(), why);
    }

    /**
     * Brings back the units saved for the colony's death: a Brute, a Barge and two
     * Workers around the Core, the Workers with their returned roles.
     */
    private void returnStockpile(ServerLevel server) {
        // Marked used before spawning, so a failure part way cannot return the stockpile twice.
        stockpile.used();
        List<ColonyReinforcements.Kind> kinds = List.of(
                ColonyReinforcements.Kind.BRUTE, ColonyReinforcements.Kind.BARGE,
                ColonyReinforcements.Kind.WORKER, ColonyReinforcements.Kind.WORKER);
        // Spots pair with kinds by index: three blocks out on each side and one up. Both lists
        // must stay the same length.
        BlockPos[] spots = {seat().offset(3, 1, 0), seat().offset(-3, 1, 0),
                seat().offset(0, 1, 3), seat().offset(0, 1, -3)};
        for (int each = 0; each < kinds.size(); each++) {
            ColonyReinforcements.Kind kind = kinds.get(each);
            WorkerRole role = reinforcements.returned(kind);
            Entity unit = switch (kind) {
                case BRUTE -> ModEntities.BRUTE.create(server);
                case BARGE -> ModEntities.BARGE.create(server);
                default -> ModEntities.WORKER.create(server);
            };
            if (unit instanceof CoreWorkerEntity worker && role != null) {
                worker.setRole(role);
            }
            spawnLinked(server, unit, spots[each]);
        }
        ObriRoMod.LOGGER.info("Core at {}: its stockpile for death comes back with it ({})",
                seat().toShortString(), ColonyStockpile.SET);
    }

    /** The revival and die-out notes of a dead colony, joined with semicolons. */
    public String overNote() {
        return (revivalNote() + dieOutNote())
                .replace(" | Reviving", " | reviving").replace(" | ", "; ");
    }

    private String revivalNote() {
        if (revivesAt == 0L || level == null) {
            return "";
        }
        long left = revivesAt < 0L ? reviveTicks() : Math.max(0L, revivesAt - level.getGameTime());
        // Adding 19 before dividing rounds ticks up to whole seconds: 21 ticks show as 2 s, and 0
        // ticks as 0 s.
        return " | Reviving in " + (left + 19L) / 20L + " s (break the egg to end it)";
    }

    /** How long the colony's units have left while its SubCores keep them alive. */
    private String dieOutNote() {
        if (withersAt <= 0L || level == null) {
            return "";
        }
        // Shows 200 ticks, ten seconds, past withersAt.
        return " | its units die out in " + ColonyWithering.seconds(withersAt + 200L - level.getGameTime()) + " s";
    }

    /** Moves a Revelation colony on to Hatching and hatches its heart; returns whether it hatched. */
    public boolean hatchForDebug() {
        if (!hatched && !colonyOver && phase == ColonyPhase.REVELATION && level instanceof ServerLevel server) {
            // The phase change may already hatch the heart, so hatch is only called when it has
            // not.
            setPhaseForDebug(ColonyPhase.HATCHING);
            if (!hatched) {
                hatch(server, 5);
            }
            return hatched;
        }
        return false;
    }

}
