/*
 * Exercises the Core's event handlers by posting NeoForge events straight to the bus and checking
 * whether they were cancelled and how the Core's state changed. The events cover breaking and
 * hitting colony blocks, units joining the world, deaths, milk, sap, stun, insanity, the damage
 * gate, growth and claimed containers. core places the Core at SEAT and turns hostile marking on.
 * cancelled posts an event and reads its cancel flag. breakBlock only posts a break event, so the
 * block stays in place and can be broken again. spawn, all and vein place and find entities and
 * veins.
 */
package dev.obriro.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.obriro.TestServer;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ChestOwnership;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.Stun;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.BlockGrowFeatureEvent;
import org.junit.jupiter.api.Test;

class CoreEventsTest {
    /**
     * The Core's seat, shared with ColonyTheftTrackerTest through core.
     */
    static final BlockPos SEAT = new BlockPos(10, 64, 10);

    /**
     * Ticks twice before reading the block entity so that the Core has started. Phase 1 runs no
     * setphase command. Hostile marking is switched on because the breach tests expect a second
     * breach to mark the player hostile.
     */
    static CoreBlockEntity core(TestServer game, int phase) {
        game.run("setblock 10 64 10 core_colony:core");
        game.tick(2);
        if (phase > 1) game.run("coreco setphase " + phase);
        CoreBlockEntity core = (CoreBlockEntity) game.level().getBlockEntity(SEAT);
        core.setHostileMarking(true);
        return core;
    }

    /** Posts the event as the host would and says whether a listener cancelled it. */
    static boolean cancelled(ICancellableEvent event) {
        // post returns the event it was given, and the pattern match reads its cancel flag after
        // every listener has run.
        return NeoForge.EVENT_BUS.post((net.neoforged.bus.api.Event) event) instanceof ICancellableEvent e && e.isCanceled();
    }

    /**
     * Builds the break event from the block's current state with the test player as breaker. It
     * never removes the block.
     */
    static boolean breakBlock(TestServer game, BlockPos pos) {
        BlockState state = game.level().getBlockState(pos);
        return cancelled(new BlockEvent.BreakEvent(game.level(), pos, state, game.player()));
    }

    /**
     * Every spawned entity stands at height 64, facing rotation 0.
     */
    static <T extends Entity> T spawn(TestServer game, EntityType<T> type, double x, double z) {
        T entity = type.create(game.level());
        entity.moveTo(x, 64, z, 0, 0);
        game.level().addFreshEntity(entity);
        return entity;
    }

    /**
     * Unlike Units.all, this matches subclasses too and skips dead entities.
     */
    static <T extends Entity> List<T> all(TestServer game, Class<T> kind) {
        List<T> found = new ArrayList<>();
        game.level().getAllEntities().forEach(e -> { if (kind.isInstance(e) && e.isAlive()) found.add(kind.cast(e)); });
        return found;
    }

    @Test
    void breakingTheDomeWarnsFirstThenMarksHostile() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 4);
            BlockPos shell = SEAT.east(2);
            game.run("setblock 12 64 10 core_colony:core_shell");
            assertFalse(breakBlock(game, shell), "the dome does not hold the break back");
            assertFalse(core.isPlayerHostile(game.player()), "one breach only warns");
            breakBlock(game, shell);
            assertTrue(core.isPlayerHostile(game.player()), "a second breach within a day marks hostile");
        }
    }

    @Test
    void breakingACompletedRoomWarnsFirstThenMarksHostile() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 1);
            // The grown chest must also become a room block before its break counts as a breach.
            // The loop waits up to 40 times 100 ticks for that.
            BlockPos chest = ColonyTheftTrackerTest.grownStorage(game, core);
            for (int i = 0; i < 40 && !core.isColonyRoomBlock(chest); i++) game.tick(100);
            assertFalse(breakBlock(game, chest));
            assertFalse(core.isPlayerHostile(game.player()), "one breach only warns");
            breakBlock(game, chest);
            assertTrue(core.isPlayerHostile(game.player()));
        }
    }

    @Test
    void breakingTheGraftingRootMarksHostile() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 4);
            game.run("setblock 13 64 10 core_colony:core_crafter");
            // A single break of the crafter three blocks east marks the player hostile at once,
            // with no warning first.
            assertFalse(breakBlock(game, SEAT.east(3)), "the break itself goes through");
            assertTrue(core.isPlayerHostile(game.player()));
        }
    }

    @Test
    void hittingTheFleshAngersAndHittingTheCoreMarksHostile() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 4);
            game.run("setblock 12 64 10 core_colony:core_mesh");
            // A left-click on the mesh two blocks east angers the Core, while a left-click on the
            // seat itself marks the player hostile.
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(game.player(), SEAT.east(2)));
            assertTrue(core.isAngryAt(game.player()), "hitting the flesh angers");
            assertFalse(core.isPlayerHostile(game.player()), "hitting the flesh only angers");
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(game.player(), SEAT));
            assertTrue(core.isPlayerHostile(game.player()));
        }
    }

    @Test
    void aUnitJoiningTheWorldLinksToTheNearestCore() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 1);
            // A worker hatched from its egg, by a survival player who uses one up.
            BlockPos ground = new BlockPos(14, 63, 14);
            // Two eggs are given so that using one can be seen as the count dropping to 1.
            game.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModEntities.WORKER_SPAWN_EGG, 2));
            ModEntities.WORKER_SPAWN_EGG.useOn(new UseOnContext(game.player(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false)));
            assertEquals(1, game.player().getMainHandItem().getCount());
            // The egg hatches on the block above the clicked ground, at 14 64 14.
            CoreWorkerEntity worker = all(game, CoreWorkerEntity.class).stream()
                    .filter(w -> w.blockPosition().equals(ground.above())).findFirst().orElseThrow();
            assertSame(core, worker.obriRo$getCore(game.level()).orElse(null));
            // A stunned shooter's fresh arrow never enters the world.
            Zombie shooter = spawn(game, EntityType.ZOMBIE, 0, 5);
            Stun.stun(shooter);
            // addFreshEntity returns false because the stunned zombie's arrow is kept out of the
            // world.
            assertFalse(game.level().addFreshEntity(new Arrow(game.level(), shooter, new ItemStack(Items.ARROW), null)));
            // A unit of a colony that has died starts withering as it joins.
            CoreWorkerEntity late = ModEntities.WORKER.create(game.level());
            late.moveTo(14, 64, 14, 0, 0);
            // The core position and id are set before the Core is removed, so the late worker
            // belongs to a colony that is gone by the time it joins.
            late.obriRo$setCorePos(SEAT);
            late.obriRo$setCoreId(core.coreId());
            game.run("setblock 10 64 10 minecraft:air");
            // One tick after removing the Core lets its removal be processed before the worker is
            // added.
            game.tick(1);
            assertTrue(game.level().addFreshEntity(late));
            assertTrue(ColonyWithering.withering(late));
        }
    }

    @Test
    void deathsTheColonyTakesAndForgives() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 1);
            // A brute's kill is not killed but carried off tied.
            Zombie prey = spawn(game, EntityType.ZOMBIE, 10, 13);
            // A 1000-damage brute attack would kill the zombie outright. It survives tied, ready
            // to be carried.
            prey.hurt(game.level().damageSources().mobAttack(all(game, CoreBruteEntity.class).get(0)), 1000);
            assertTrue(prey.isAlive() && ColonyCarry.isTied(prey), "the brute's prey died or went free");
            NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(game.player(), SEAT));
            assertTrue(core.isAngryAt(game.player()));
            // The player's death clears the Core's anger at them.
            game.player().hurt(game.level().damageSources().fellOutOfWorld(), 1000);
            assertFalse(core.isAngryAt(game.player()), "forgiveDeadPlayers is on by default");
        }
    }

    @Test
    void bodiesKilledByTheColonyLeaveNoLitter() {
        try (TestServer game = new TestServer()) {
            core(game, 1);
            CoreTurretEntity turret = all(game, CoreTurretEntity.class).get(0);
            List<Zombie> zombies = List.of(spawn(game, EntityType.ZOMBIE, 0, 8), spawn(game, EntityType.ZOMBIE, 0, -8));
            for (Zombie zombie : zombies) {
                zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.DIAMOND_SWORD));
                // A drop chance above 1 makes the sword drop on any death that drops equipment, so
                // an empty ground proves the colony kill suppressed it.
                zombie.setDropChance(EquipmentSlot.MAINHAND, 2.0F);
            }
            zombies.get(0).hurt(game.level().damageSources().mobAttack(turret), 1000);
            assertTrue(zombies.get(0).isDeadOrDying());
            // The turret's kill must leave no item entity at all.
            assertTrue(all(game, ItemEntity.class).isEmpty(), "a colony kill dropped loot");
            zombies.get(1).hurt(game.level().damageSources().mobAttack(game.player()), 1000);
            // The player's kill leaves exactly one item entity.
            assertEquals(1, all(game, ItemEntity.class).size(), "a player's kill drops as usual");
        }
    }

    @Test
    void milkWashesOffSapAndCuresInsanity() {
        try (TestServer game = new TestServer()) {
            var player = game.player();
            Zombie zombie = spawn(game, EntityType.ZOMBIE, 0, 5);
            // Both the player and the zombie are dosed, to show that milk washes sap off any
            // living body.
            for (LivingEntity body : List.of(player, zombie)) AcidicSap.dose(body);
            player.addEffect(new MobEffectInstance(ColonyInsanity.effect(), 6000));
            for (LivingEntity body : List.of(player, zombie)) {
                // The finish event is posted with a milk bucket; no bucket is actually drunk.
                NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(body, new ItemStack(Items.MILK_BUCKET)));
                assertFalse(AcidicSap.stuck(body), body + " kept its sap");
            }
            assertFalse(ColonyInsanity.has(player));
        }
    }

    @Test
    void aPlayerPinnedOnAGuardiansWebCannotUseItsHands() {
        try (TestServer game = new TestServer()) {
            var player = game.player();
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.DIAMOND_SWORD));
            assertFalse(cancelled(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));
            CoreGuardianEntity guardian = ModEntities.GUARDIAN.create(game.level());
            // The pinned player is written into saved data and loaded back, so the guardian starts
            // with this player pinned.
            CompoundTag saved = guardian.saveWithoutId(new CompoundTag());
            saved.putUUID("Pinned", player.getUUID());
            guardian.load(saved);
            guardian.moveTo(3, 64, 3, 0, 0);
            game.level().addFreshEntity(guardian);
            // One tick after joining lets the pin take effect before the right-click is tried
            // again.
            game.tick(1);
            assertTrue(cancelled(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));
            // The cancelled right-click also takes the sword out of the player's hand.
            assertTrue(player.getMainHandItem().isEmpty(), "the held item did not stick to the web");
            assertTrue(cancelled(new AttackEntityEvent(player, guardian)));
        }
    }

    @Test
    void sappedOrStunnedPlayersCannotPlaceOrAct() {
        try (TestServer game = new TestServer()) {
            var player = game.player();
            BlockPos at = new BlockPos(2, 64, 2);
            BlockState chest = Blocks.CHEST.defaultBlockState();
            assertFalse(cancelled(new BlockEvent.EntityPlaceEvent(game.level(), at, chest, player)));
            AcidicSap.dose(player);
            assertTrue(cancelled(new BlockEvent.EntityPlaceEvent(game.level(), at, chest, player)), "sap");
            // With the sap removed the player can act again, so the stun checks below are not
            // affected by it.
            player.removeEffect(AcidicSap.effect());
            assertFalse(cancelled(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)));
            Stun.stun(player);
            assertTrue(cancelled(new PlayerInteractEvent.RightClickItem(player, InteractionHand.MAIN_HAND)), "stun");
            assertTrue(cancelled(new BlockEvent.EntityPlaceEvent(game.level(), at, chest, player)), "stun");
            // A stunned body's own hits do nothing.
            Zombie zombie = spawn(game, EntityType.ZOMBIE, 0, 3);
            Stun.stun(zombie);
            float health = player.getHealth();
            // The stunned zombie's attack is refused, and the player's health stays the same.
            assertFalse(player.hurt(game.level().damageSources().mobAttack(zombie), 4));
            assertEquals(health, player.getHealth());
        }
    }

    @Test
    void aSappedBodysHitDealsHalf() {
        try (TestServer game = new TestServer()) {
            Zombie zombie = spawn(game, EntityType.ZOMBIE, 0, 3);
            AcidicSap.dose(zombie);
            float health = game.player().getHealth();
            assertTrue(zombie.doHurtTarget(game.player()));
            // The expected loss is half the zombie's attack damage; for example, attack damage 3
            // makes the player lose 1.5.
            assertEquals(health - (float) zombie.getAttributeValue(Attributes.ATTACK_DAMAGE) / 2, game.player().getHealth());
        }
    }

    @Test
    void theInsaneCannotTouchTheColonyAndLosingTheEffectCuresThem() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 4);
            var player = game.player();
            game.run("setblock 12 64 10 core_colony:core_shell");
            player.addEffect(new MobEffectInstance(ColonyInsanity.effect(), 6000));
            // The CoreMustGrow mark is set beside the effect so that the test can check that
            // removing the effect clears it.
            player.getPersistentData().put(CoreMustGrow.MARK, new CompoundTag());
            assertTrue(cancelled(new PlayerInteractEvent.LeftClickBlock(player, SEAT.east(2))));
            // A heart that was created but never added to the world is enough for the attack
            // event.
            assertTrue(cancelled(new AttackEntityEvent(player, ModEntities.HEART.create(game.level()))), "hit a heart");
            assertTrue(breakBlock(game, SEAT.east(2)));
            // Grass at 0 63 0 is not a colony block, so breaking it goes through.
            assertFalse(breakBlock(game, new BlockPos(0, 63, 0)), "grass is no colony block");
            player.removeEffect(ColonyInsanity.effect());
            assertFalse(player.getPersistentData().contains(CoreMustGrow.MARK), "the mark outlived the madness");
            breakBlock(game, SEAT.east(2));
            // The break is posted once more after the player is cured. Since one breach only
            // warns, not being hostile shows that the refused break was not counted as the first
            // breach.
            assertFalse(core.isPlayerHostile(player), "the refused break counted as a warned breach");
        }
    }

    @Test
    void wildWolvesLeaveBargesAloneUnlessHurtByThem() {
        try (TestServer game = new TestServer()) {
            core(game, 1);
            CoreBargeEntity barge = all(game, CoreBargeEntity.class).get(0);
            Wolf wolf = spawn(game, EntityType.WOLF, 0, 5);
            wolf.setTarget(barge);
            // The wild wolf's target on the barge is cleared while the barge has not hurt it.
            assertNull(wolf.getTarget());
            wolf.hurt(game.level().damageSources().mobAttack(barge), 1);
            // After the barge hurts the wolf, the same target is accepted.
            wolf.setTarget(barge);
            assertSame(barge, wolf.getTarget());
        }
    }

    @Test
    void theDamageGate() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 1);
            CoreBruteEntity brute = all(game, CoreBruteEntity.class).get(0);
            CoreWorkerEntity worker = all(game, CoreWorkerEntity.class).get(0);
            // A brute's hit on a worker of the same colony is refused.
            assertFalse(worker.hurt(game.level().damageSources().mobAttack(brute), 2), "a unit hurt its own kin");
            Zombie zombie = spawn(game, EntityType.ZOMBIE, 0, 5);
            assertTrue(worker.hurt(game.level().damageSources().mobAttack(zombie), 1));
            // A zombie's hit on the worker goes through and records the zombie as an aggressor.
            assertTrue(core.isAggressor(zombie), "the hit on a unit was not recorded");
            game.run("setblock 10 64 10 minecraft:air");
            game.tick(1);
            // Removing the Core sets its surviving units withering.
            assertTrue(ColonyWithering.withering(brute));
            assertFalse(brute.hurt(game.level().damageSources().mobAttack(zombie), 2), "a withering body was hurt");
            // A withering brute refuses the mob attack but still takes out-of-world damage.
            assertTrue(brute.hurt(game.level().damageSources().fellOutOfWorld(), 2));
        }
    }

    @Test
    void breakingLivingVeinsAngersTheColony() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 1);
            // The vein break is allowed but counts once against the player at the current game
            // time.
            assertFalse(breakBlock(game, vein(game)));
            assertEquals(1, core.veinAnger().count(game.player(), game.level().getGameTime()));
        }
    }

    @Test
    void lightingAFireByLivingVeinsAngersTheColony() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 1);
            BlockPos fire = vein(game).above();
            // Placing fire on top of a vein counts as vein anger just as a break does.
            NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(game.level(), fire, Blocks.FIRE.defaultBlockState(), game.player()));
            assertEquals(1, core.veinAnger().count(game.player(), game.level().getGameTime()));
        }
    }

    @Test
    void saplingsDoNotGrowIntoUnits() {
        try (TestServer game = new TestServer()) {
            core(game, 1);
            CoreWorkerEntity worker = all(game, CoreWorkerEntity.class).get(0);
            // A sapling growing where a unit stands is cancelled; one far away at -30 64 -30 is
            // not.
            assertTrue(cancelled(new BlockGrowFeatureEvent(game.level(), worker.blockPosition())));
            assertFalse(cancelled(new BlockGrowFeatureEvent(game.level(), new BlockPos(-30, 64, -30))));
        }
    }

    @Test
    void containersTheColonyClaimedStayShutToSurvivalPlayers() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 3);
            BlockPos loot = new BlockPos(1, 64, 14);
            game.run("setblock 1 64 14 minecraft:chest");
            ((Container) game.level().getBlockEntity(loot)).setItem(0, new ItemStack(Items.DIAMOND, 3));
            // Polls one tick at a time, for at most 600 ticks, until the phase-3 Core has claimed
            // the diamond chest.
            for (int t = 0; t < 600 && !core.structureLoot().claimedLoot(game.level(), loot); t++) game.tick(1);
            var click = new PlayerInteractEvent.RightClickBlock(game.player(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(loot), Direction.UP, loot, false));
            assertTrue(cancelled(click));
            // A refused right-click must not record the player as the chest's owner.
            assertNull(ChestOwnership.ownerId(game.level(), loot), "a refused opener became the owner");
            game.player().setGameMode(GameType.CREATIVE);
            // The same click by a creative player goes through.
            assertFalse(cancelled(new PlayerInteractEvent.RightClickBlock(game.player(), InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(loot), Direction.UP, loot, false))));
        }
    }

    @Test
    void aGrownStorageChestDropsNoChestAndABrokenChestSpills() {
        try (TestServer game = new TestServer()) {
            CoreBlockEntity core = core(game, 1);
            BlockPos grown = ColonyTheftTrackerTest.grownStorage(game, core);
            BlockPos placed = new BlockPos(-20, 64, -20);
            game.level().setBlock(placed, ModBlocks.INFESTED_CHEST.defaultBlockState(), 3);
            ((Container) game.level().getBlockEntity(placed)).setItem(0, new ItemStack(Items.OAK_LOG, 12));
            // Both chests are destroyed with drops and the player as breaker: the grown one and
            // the one placed by hand at -20 64 -20.
            for (BlockPos pos : List.of(grown, placed)) game.level().destroyBlock(pos, true, game.player());
            List<ItemEntity> chests = all(game, ItemEntity.class).stream()
                    .filter(drop -> drop.getItem().is(ModBlocks.INFESTED_CHEST.asItem())).toList();
            // Only the hand-placed chest drops itself as an item, within 2 blocks of where it
            // stood.
            assertEquals(1, chests.size(), "only the placed chest drops one");
            assertTrue(chests.get(0).blockPosition().closerThan(placed, 2));
            // The placed chest's 12 logs must spill as one full stack near its position.
            assertTrue(all(game, ItemEntity.class).stream().anyMatch(drop -> drop.getItem().is(Items.OAK_LOG)
                    && drop.getItem().getCount() == 12 && drop.blockPosition().closerThan(placed, 2)), "the chest's logs were lost");
        }
    }

    @Test
    void theWorldTickHoldsStunnedBodiesStill() {
        try (TestServer game = new TestServer()) {
            Zombie stunned = spawn(game, EntityType.ZOMBIE, 0, 5);
            Zombie free = spawn(game, EntityType.ZOMBIE, 0, -5);
            Stun.stun(stunned);
            // Both zombies get the same push, so only the stun can explain the difference after
            // one tick.
            for (Zombie zombie : List.of(stunned, free)) zombie.setDeltaMovement(0.5, 0, 0.5);
            game.tick(1);
            assertEquals(0, stunned.getDeltaMovement().horizontalDistance());
            assertTrue(free.getDeltaMovement().horizontalDistance() > 0);
        }
    }

    /**
     * Searches the blocks around SEAT, within an AABB grown by 6, for the first block in the vein
     * tag. immutable copies the position, because the stream reuses one mutable position;
     * orElseThrow fails the test if no vein has grown.
     */
    static BlockPos vein(TestServer game) {
        return BlockPos.betweenClosedStream(new net.minecraft.world.phys.AABB(SEAT).inflate(6))
                .filter(p -> game.level().getBlockState(p).is(ColonyVeins.TAG)).findFirst().orElseThrow().immutable();
    }
}
