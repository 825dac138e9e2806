/*
 * Connects the colony's gameplay rules to NeoForge's main event bus. register() adds the
 * listeners. Each one narrows the event, mostly to the server side, and passes it to a static
 * helper in the colony, entity or item classes, then cancels or changes the event when that helper
 * asks. Some event types have several listeners, and EventPriority sets their order: for a death,
 * SporeRules claims it at HIGHEST, camp healing runs at HIGH, thralls and must-grow run at NORMAL,
 * and two LOWEST listeners come last. The private helpers at the bottom decide block breaks and
 * damage, and they find the owning loaded Core through LoadedCoreIndex.
 */
package dev.obriro.event;

import dev.obriro.ObriRoMod;
import dev.obriro.block.ColonyVeins;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ChestOwnership;
import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.colony.ColonyBreaches;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyLitter;
import dev.obriro.colony.ColonyMiasmaBiome;
import dev.obriro.colony.ColonyMiasmaWarnings;
import dev.obriro.colony.ColonyStructureLoot;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyVeinAnger;
import dev.obriro.colony.ColonyWithering;
import dev.obriro.colony.ColonyWorldSense;
import dev.obriro.colony.CoreChunkResidency;
import dev.obriro.colony.CoreInfection;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.CoreTargeting;
import dev.obriro.colony.CreateDivingGear;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.colony.NaturalArrival;
import dev.obriro.colony.PleasantSmell;
import dev.obriro.colony.RivalInfections;
import dev.obriro.colony.SporeCompat;
import dev.obriro.colony.SporeRules;
import dev.obriro.colony.Stun;
import dev.obriro.config.ColonyConfig;
import dev.obriro.debug.ColonyLens;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.ai.GrowthHuntGoal;
import dev.obriro.item.ColonyLensItem;
import dev.obriro.item.GasMaskItem;
import dev.obriro.registry.ModBlocks;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.BlockDropsEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.BlockGrowFeatureEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class CoreEvents {
    /**
     * Every member is static; the private constructor keeps the class from being instantiated.
     */
    private CoreEvents() {
    }

    /**
     * Adds every listener to NeoForge.EVENT_BUS. Nothing here removes them, so each call adds
     * another full set, and each rule would then run once per call.
     */
    public static void register() {
        ColonyTheftTracker.register();

        var bus = NeoForge.EVENT_BUS;

        // Each server-side check stands alone, so every joining entity reaches all of these
        // helpers. Only the Core link, the cloud hook and the projectile cancel are limited by
        // entity type.
        bus.addListener((EntityJoinLevelEvent event) -> {
            if (event.getLevel() instanceof ServerLevel serverLevel && event.getEntity() instanceof CoreLinked link) {
                link.obriRo$joinNearestUnbound(serverLevel);
            }
            if (event.getLevel() instanceof ServerLevel serverLevel) {
                ColonyWithering.joined(serverLevel, event.getEntity());
            }
            if (event.getLevel() instanceof ServerLevel) {
                GrowthHuntGoal.addTo(event.getEntity());
            }
            if (event.getLevel() instanceof ServerLevel) {
                ColonyConfig.applyUnitStats(event.getEntity());
            }
            if (event.getLevel() instanceof ServerLevel) {
                ColonyThralls.joined(event.getEntity());
            }
            if (event.getLevel() instanceof ServerLevel && event.getEntity() instanceof AreaEffectCloud cloud) {
                SporeCompat.cloudJoined(cloud);
            }
            if (event.getLevel() instanceof ServerLevel) {
                SporeRules.joined(event.getEntity());
            }
            if (event.getLevel() instanceof ServerLevel) {
                RivalInfections.joined(event.getEntity());
            }
            // Cancelling the join keeps the projectile out of the world. loadedFromDisk is
            // excluded so that projectiles saved in chunks still load; only freshly fired shots
            // from a stunned owner are dropped.
            if (event.getLevel() instanceof ServerLevel && !event.loadedFromDisk()
                    && event.getEntity() instanceof Projectile shot && Stun.stunned(shot.getOwner())) {
                event.setCanceled(true);
            }
        });

        // In NeoForge, Pre fires after LivingIncomingDamageEvent, so hits cancelled by the
        // listener at the end of register() never reach SporeCompat.hurt.
        bus.addListener((LivingDamageEvent.Pre event) -> {
            if (!event.getEntity().level().isClientSide) {
                SporeCompat.hurt(event.getEntity(), event.getSource());
            }
        });

        // This check has no side test, so the miasma block applies on both client and server.
        bus.addListener((MobEffectEvent.Applicable event) -> {
            if (SporeCompat.miasmaBlocks(event.getEntity(), event.getEffectInstance())) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            }
        });

        // The old instance passed in is the effect this one replaces, so the helpers can tell a
        // refresh from a first application.
        bus.addListener((MobEffectEvent.Added event) -> {
            if (!event.getEntity().level().isClientSide) {
                SporeCompat.effectAdded(event.getEntity(), event.getEffectInstance(), event.getOldEffectInstance(),
                        event.getEffectSource());
                SporeRules.effectAdded(event.getEntity(), event.getEffectInstance(), event.getOldEffectInstance());
                ColonyAdvancements.effectAdded(event.getEntity(), event.getEffectInstance());
            }
        });

        // HIGHEST, and it ignores deaths that are already cancelled, so SporeRules gets the first
        // look at a death before any later listener can cancel it.
        bus.addListener(EventPriority.HIGHEST, false, LivingDeathEvent.class, event -> {
            if (!event.getEntity().level().isClientSide) {
                SporeRules.claimDeath(event.getEntity(), event.getSource());
            }
        });

        // LOWEST with receiveCanceled set to true, so this sees the final outcome of every death.
        // isCanceled tells SporeRules whether some other listener saved the entity.
        bus.addListener(EventPriority.LOWEST, true, LivingDeathEvent.class, event -> {
            if (!event.getEntity().level().isClientSide) {
                SporeRules.afterDeath(event.getEntity(), event.isCanceled());
            }
        });

        // NORMAL, so it runs after the HIGH camp-healing listener below. Once SporeRules has
        // claimed the death, neither thralls nor must-grow may cancel it.
        bus.addListener(EventPriority.NORMAL, false, LivingDeathEvent.class, event -> {
            if (SporeRules.sporesDeath(event.getEntity())) {
                return;
            }
            // The || chain stops at the first true result. If ColonyThralls.died returns true,
            // neither CoreMustGrow.died nor killedByAThrall is called.
            if (ColonyThralls.died(event.getEntity(), event.getSource())
                    || CoreMustGrow.died(event.getEntity(), event.getSource())
                    || ColonyThralls.killedByAThrall(event.getEntity(), event.getSource())) {
                event.setCanceled(true);
            }
        });

        bus.addListener((LivingDropsEvent event) -> {
            // Cancelling the drops event makes the entity drop nothing at all.
            if (ColonyLitter.litterLeftOut(event.getEntity(), event.getSource(), event.getDrops())) {
                event.setCanceled(true);
            }
        });

        // This has no side check, so it runs on client and server. Milk always reaches
        // AcidicSap.drankMilk; only players also have insanity cleared, and that happens first.
        bus.addListener((LivingEntityUseItemEvent.Finish event) -> {
            if (!(event.getEntity() instanceof Player player)) {
                if (event.getItem().is(Items.MILK_BUCKET)) {
                    AcidicSap.drankMilk(event.getEntity());
                }
                return;
            }
            if (event.getItem().is(Items.MILK_BUCKET)) {
                ColonyInsanity.drankMilk(player);
                AcidicSap.drankMilk(event.getEntity());
            }
        });

        // Runs at HIGH, so a placement blocked here never reaches the LOWEST listener that records
        // chest ownership and lit fires.
        bus.addListener(EventPriority.HIGH, false, BlockEvent.EntityPlaceEvent.class, event -> {
            if (event.getLevel() instanceof ServerLevel
                    && AcidicSap.placeBlocked(event.getEntity())) {
                event.setCanceled(true);
            }
        });

        // Players stuck in a Guardian's web cannot interact, attack or use items.
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.RightClickItem.class, event -> {
            if (!event.getLevel().isClientSide
                    && CoreGuardianEntity.stickToWeb(event.getEntity(), event.getHand())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.RightClickBlock.class, event -> {
            if (!event.getLevel().isClientSide
                    && CoreGuardianEntity.stickToWeb(event.getEntity(), event.getHand())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.LeftClickBlock.class, event -> {
            if (!event.getLevel().isClientSide
                    && CoreGuardianEntity.stickToWeb(event.getEntity(), InteractionHand.MAIN_HAND)) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.EntityInteract.class, event -> {
            if (!event.getLevel().isClientSide
                    && CoreGuardianEntity.stickToWeb(event.getEntity(), event.getHand())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, AttackEntityEvent.class, event -> {
            if (!event.getEntity().level().isClientSide
                    && CoreGuardianEntity.stickToWeb(event.getEntity(), InteractionHand.MAIN_HAND)) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, LivingEntityUseItemEvent.Start.class, event -> {
            if (!event.getEntity().level().isClientSide
                    && CoreGuardianEntity.stickToWeb(event.getEntity(), event.getEntity().getUsedItemHand())) {
                event.setCanceled(true);
            }
        });

        // Stunned entities cannot use items, interact, attack or place blocks.
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.RightClickItem.class, event -> {
            if (!event.getLevel().isClientSide && Stun.stunned(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.RightClickBlock.class, event -> {
            if (!event.getLevel().isClientSide && Stun.stunned(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.LeftClickBlock.class, event -> {
            if (!event.getLevel().isClientSide && Stun.stunned(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.EntityInteract.class, event -> {
            if (!event.getLevel().isClientSide && Stun.stunned(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        // The specific-entity interaction is blocked only for stun, not for the web.
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.EntityInteractSpecific.class, event -> {
            if (!event.getLevel().isClientSide && Stun.stunned(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, AttackEntityEvent.class, event -> {
            if (!event.getEntity().level().isClientSide && Stun.stunned(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, LivingEntityUseItemEvent.Start.class, event -> {
            if (!event.getEntity().level().isClientSide && Stun.stunned(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        // Cancelling Tick stops an item use already in progress, such as drawing a bow or eating,
        // once the stun begins.
        bus.addListener(EventPriority.HIGH, false, LivingEntityUseItemEvent.Tick.class, event -> {
            if (!event.getEntity().level().isClientSide && Stun.stunned(event.getEntity())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, BlockEvent.EntityPlaceEvent.class, event -> {
            if (event.getLevel() instanceof ServerLevel && Stun.stunned(event.getEntity())) {
                event.setCanceled(true);
            }
        });

        // Insane players cannot attack the Cores or mine protected blocks; losing the effect cures them.
        bus.addListener((AttackEntityEvent event) -> {
            if (ColonyInsanity.has(event.getEntity()) && ColonyInsanity.theCores(event.getTarget())) {
                event.setCanceled(true);
            }
        });
        // Cancelling BreakSpeed stops mining progress on the block, so a protected block never
        // breaks by digging.
        bus.addListener((PlayerEvent.BreakSpeed event) -> {
            if (ColonyInsanity.has(event.getEntity()) && ColonyInsanity.mayNotMine(event.getState())) {
                event.setCanceled(true);
            }
        });
        bus.addListener(EventPriority.HIGH, false, PlayerInteractEvent.LeftClickBlock.class, event -> {
            if (ColonyInsanity.has(event.getEntity())
                    && ColonyInsanity.mayNotMine(event.getLevel().getBlockState(event.getPos()))) {
                event.setCanceled(true);
            }
        });
        // Removal, such as milk or a command, and natural expiry are both caught, so the cure runs
        // either way the effect ends.
        bus.addListener((MobEffectEvent.Remove event) -> {
            if (event.getEffect().is(ColonyInsanity.EFFECT)) {
                ColonyInsanity.cured(event.getEntity());
            }
        });
        bus.addListener((MobEffectEvent.Expired event) -> {
            // The Expired event's instance may be null, so it is checked before the effect type is
            // read.
            if (event.getEffectInstance() != null && event.getEffectInstance().getEffect().is(ColonyInsanity.EFFECT)) {
                ColonyInsanity.cured(event.getEntity());
            }
        });

        // Wild wolves only target a barge that hurt them.
        bus.addListener((LivingChangeTargetEvent event) -> {
            // Tame wolves are never filtered. A wild wolf keeps a barge as its target only when
            // that exact barge is its last attacker.
            if (event.getEntity() instanceof Wolf wolf && !wolf.isTame()
                    && event.getNewAboutToBeSetTarget() instanceof CoreBargeEntity barge
                    && wolf.getLastHurtByMob() != barge) {
                event.setCanceled(true);
            }
        });

        // HIGH, so this runs after the HIGHEST spore claim and before the NORMAL listener.
        // ColonyCarry.onDeath returns true to save the entity, and that cancels the death.
        bus.addListener(EventPriority.HIGH, false, LivingDeathEvent.class, event -> {
            var campHealed = false;
            if (!SporeRules.sporesDeath(event.getEntity())) {
                campHealed = ColonyCarry.onDeath(event.getEntity(), event.getSource());
            }
            if (campHealed) {
                event.setCanceled(true);
            }
        });

        // LOWEST and not receiving cancelled events, so only deaths that survived every earlier
        // listener get here. The spore result is read once and shared by the branches below.
        bus.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, event -> {
            var outcomeLooksLike = event.getEntity();
            var unspored = !SporeRules.sporesDeath(outcomeLooksLike);
            if (unspored
                    && outcomeLooksLike instanceof ServerPlayer forbidder
                    && CoreMustGrow.diesOfIt(forbidder, event.getSource())) {
                ColonyAdvancements.award(forbidder, "ascension");
            }
            // Infection damage, or any death of an infected player, goes to the mites branch. Only
            // other, unspored player deaths reach CoreMustGrow.diedOfIt, so the two helpers never
            // both run.
            if (unspored && (event.getSource().is(CoreInfection.DAMAGE)
                    || event.getEntity() instanceof Player p && CoreInfection.infected(p))) {
                CoreInfection.diedOfMites(event.getEntity(), event.getSource());
            } else if (unspored && event.getEntity() instanceof Player pp) {
                CoreMustGrow.diedOfIt(pp, event.getSource());
            }

            // This section has no spore check, so a linked unit's Core hears of its death even
            // when SporeRules claimed it.
            if (event.getEntity() instanceof CoreLinked link
                    && event.getEntity().level() instanceof ServerLevel serverLevel) {
                var core = link.obriRo$getCore(serverLevel);
                core.ifPresent(c -> {
                    // Only mobs and growths are logged, but every linked unit is reported through
                    // onLinkedUnitDeath.
                    if (event.getEntity() instanceof Mob || event.getEntity() instanceof CoreGrowthEntity) {
                        ObriRoMod.LOGGER.info("Core at {}: its {} died at {}: {}",
                                c.seat().toShortString(), ColonyLens.shortName(event.getEntity()),
                                event.getEntity().blockPosition().toShortString(),
                                event.getSource().getLocalizedDeathMessage(event.getEntity()).getString());
                    }
                    c.onLinkedUnitDeath(event.getEntity());
                });
                // A sub-core whose Core is not loaded reports its loss directly.
                if (core.isEmpty() && event.getEntity() instanceof CoreSubCoreEntity vial
                        && !ColonyWithering.subCoreLost(
                                serverLevel, vial.obriRo$getCoreId(), vial.getUUID())
                        && !ColonyWithering.withering(vial)) {
                    ColonyWithering.lostAway(serverLevel, vial.obriRo$getCorePos(),
                            vial.obriRo$getCoreId(), vial.getUUID());
                }
            }
            // Every loaded Core in every level hears of a player's death.
            if (event.getEntity() instanceof Player account
                    && event.getEntity().level() instanceof ServerLevel home) {
                // The loop covers every level, so a death in one dimension reaches loaded Cores in
                // all of them.
                for (var saga : home.getServer().getAllLevels()) {
                    for (var scattered : LoadedCoreIndex.loaded(saga)) {
                        scattered.playerDied(account);
                    }
                }
            }
        });

        bus.addListener((TagsUpdatedEvent event) -> {
            // Only server data loads, at startup or on a datapack reload, reset this. Tag updates
            // received by a client leave it alone.
            if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
                ColonyWorldSense.forgetKinds();
            }
        });
        bus.addListener((TagsUpdatedEvent event) -> {
            // Like the listener above, this resets only on server data loads.
            if (event.getUpdateCause() == TagsUpdatedEvent.UpdateCause.SERVER_DATA_LOAD) {
                RivalInfections.forgetBlocks();
            }
        });

        bus.addListener((PlayerEvent.PlayerLoggedInEvent event) -> {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                // Logged-in events can reach this with a player that is not a ServerPlayer; those
                // are skipped.
                MessageCapsule.loggedIn(serverPlayer);
            }
        });
        bus.addListener((PlayerEvent.PlayerLoggedOutEvent event) -> {
            // Drops the departing player's miasma warning entry by UUID.
            ColonyMiasmaWarnings.left(event.getEntity().getUUID());
        });

        // Runs after the levels exist. Static chunk tickets and capsule state are cleared before
        // each level's chunk residency is restored, and miasma release runs only after all levels
        // are restored.
        bus.addListener((ServerStartedEvent event) -> {
            ColonyChunkTickets.clear();
            MessageCapsule.clear();
            for (var level : event.getServer().getAllLevels()) {
                CoreChunkResidency.get(level).restore(level);
            }
            for (var level : event.getServer().getAllLevels()) {
                ColonyMiasmaBiome.releaseDead(level);
            }
            SporeRules.joinSporesTargets();
            SporeRules.joinSporesGasMasks();
        });
        // About-to-start fires before any level loads chunks, so the loaded-miasma set is emptied
        // before the ChunkEvent listener starts filling it again.
        bus.addListener((ServerAboutToStartEvent event)
                -> ColonyMiasmaBiome.clearLoaded());

        bus.addListener((ChunkEvent.Load event) -> {
            // Chunk load also fires for proto chunks; only full LevelChunks in server levels are
            // passed on.
            if (event.getLevel() instanceof ServerLevel lvl
                    && event.getChunk() instanceof LevelChunk lc) {
                ColonyMiasmaBiome.chunkLoaded(lvl, lc);
            }
        });

        // Pre runs before the level's own tick, so residency can keep its chunks ticking for that
        // tick.
        bus.addListener((LevelTickEvent.Pre event) -> {
            if (event.getLevel() instanceof ServerLevel level) {
                CoreChunkResidency.get(level).keepTicking(level);
            }
        });

        // Cadences by game time: arrival, capsules and smell sweeps run every tick in the
        // Overworld only, and withering runs there every 20 ticks. Residency checks run every 100
        // ticks and warning syncs every 10 ticks, in every level. Stun and miasma biome run every
        // tick.
        bus.addListener((LevelTickEvent.Post event) -> {
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            if (level.dimension() == Level.OVERWORLD) {
                NaturalArrival.tick(level);
            }
            if (level.dimension() == Level.OVERWORLD) {
                MessageCapsule.tick(level);
            }
            if (level.dimension() == Level.OVERWORLD && level.getGameTime() % 20 == 0) {
                ColonyWithering.tick(level);
            }
            if (level.getGameTime() % 100 == 0) {
                CoreChunkResidency.get(level).validateLoaded(level);
            }
            if (level.dimension() == Level.OVERWORLD) {
                PleasantSmell.sweep();
            }
            ColonyAdvancements.tick(level);
            if (level.getGameTime() % 10 == 0) {
                ColonyMiasmaWarnings.sync(level);
            }
            Stun.tick(level);
            ColonyMiasmaBiome.tick(level);
            // Everything below runs on every 10th tick only.
            if (level.getGameTime() % 10 != 0) {
                return;
            }
            // The Colony Lens shows a debug overlay to players holding it.
            for (var holder : level.players()) {
                if (ColonyLensItem.holding(holder) && ColonyLens.canUse(holder)) {
                    ColonyLens.overlay(holder);
                    // The edge claim needs a multiple of 20, so it runs on every other overlay
                    // pass. At game time 30 only the overlay is drawn; at 40 the Core's claim
                    // edges are drawn too.
                    if (level.getGameTime() % 20 == 0) {
                        findNearestCore(level, holder.blockPosition(), 128)
                                .ifPresent(core -> ColonyLens.claimEdges(holder, core));
                    }
                }
            }
        });

        // Containers in a colony's claimed structure loot refuse to open.
        bus.addListener((PlayerInteractEvent.RightClickBlock event) -> {
            if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
                return;
            }
            var player = event.getEntity();
            if (player.isCreative() || player.isSpectator()) {
                return;
            }
            if (serverLevel.getBlockEntity(event.getPos()) instanceof Container) {
                findNearestCore(serverLevel, event.getPos(), 128)
                        .filter(core -> core.structureLoot().claimedLoot(serverLevel, event.getPos()))
                        .ifPresent(core -> {
                            event.setCanceled(true);
                            ColonyStructureLoot.refused(serverLevel, event.getPos());
                        });
            }
        });
        // LOWEST and skipping cancelled events, so only placements that actually happen are
        // recorded. Placements by non-players and client-side placements are ignored.
        bus.addListener(EventPriority.LOWEST, false, BlockEvent.EntityPlaceEvent.class, event -> {
            if (!(event.getLevel() instanceof ServerLevel serverLevel)
                    || !(event.getEntity() instanceof Player player)) {
                return;
            }
            ChestOwnership.placed(serverLevel, event.getPos(), player);
            // Players lighting fires are reported to the vein anger tracker.
            if (event.getPlacedBlock().getBlock() instanceof BaseFireBlock) {
                ColonyVeinAnger.lit(serverLevel, event.getPos(), player);
            }
        });
        // A sneaking player holding an item in either hand uses the item rather than the block, so
        // nothing opens and nothing is recorded. As a LOWEST listener this also skips opens
        // already refused above.
        bus.addListener(EventPriority.LOWEST, false, PlayerInteractEvent.RightClickBlock.class, event -> {
            var player = event.getEntity();
            if (!(event.getLevel() instanceof ServerLevel serverLevel)
                    || player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty())) {
                return;
            }
            ChestOwnership.opened(serverLevel, event.getPos(), player);
        });

        // The player may be null for breaks not caused by a player. Insanity is checked first and
        // ends the handler, so allowBreak does not run for those blocks.
        bus.addListener((BlockEvent.BreakEvent event) -> {
            if (event.getPlayer() != null && ColonyInsanity.has(event.getPlayer())
                    && ColonyInsanity.mayNotMine(event.getState())) {
                event.setCanceled(true);
                return;
            }
            if (!allowBreak(event.getLevel(), event.getPlayer(), event.getPos(), event.getState())) {
                event.setCanceled(true);
            }
        });

        // Trees do not grow into colony units.
        bus.addListener((BlockGrowFeatureEvent event) -> {
            if (event.getLevel() instanceof ServerLevel serverLevel
                    && ColonyGrove.unitInTheTreesWay(serverLevel, event.getPos())) {
                event.setCanceled(true);
            }
        });

        // LOWEST and skipping cancelled breaks, so every loaded Core forgets a road only when the
        // block really goes.
        bus.addListener(EventPriority.LOWEST, false, BlockEvent.BreakEvent.class, event -> {
            if (event.getLevel() instanceof ServerLevel sl
                    && CoreBlockEntity.roadBlock(event.getState())) {
                LoadedCoreIndex.loaded(sl).forEach(c -> c.forgetRoad(event.getPos()));
            }
            // Runs last and skips cancelled breaks, so only real vein breaks count.
            if (event.getLevel() instanceof ServerLevel sl
                    && event.getState().is(ColonyVeins.TAG)) {
                var breaker = event.getPlayer();
                // Only non-spectator server players count as breachers or anger the veins; blocks
                // broken without a player are ignored.
                if (breaker instanceof ServerPlayer serverPlayer && !serverPlayer.isSpectator()) {
                    ColonyBreaches.ownerOf(sl, event.getPos())
                            .ifPresent(t -> t.breaches().broken(t, sl, event.getPos(), serverPlayer));
                    ColonyVeinAnger.broken(sl, event.getPos(), event.getState(), serverPlayer);
                }
            }
        });

        // Fires when a player starts hitting a block, so Cores react before the block breaks.
        // allowBreak sends the same notifications again on the break itself.
        bus.addListener((PlayerInteractEvent.LeftClickBlock event) -> {
            var player = event.getEntity();
            var level = event.getLevel();
            if (level.isClientSide || !(level instanceof ServerLevel serverLevel)) {
                return;
            }

            var state = level.getBlockState(event.getPos());
            // The Core block is matched to its Core by a one-block nearest search. Shell and mesh
            // use fleshOwner, while eggs need an exact egg record through eggOwner.
            if (state.is(ModBlocks.CORE)) {
                findNearestCore(serverLevel, event.getPos(), 1)
                        .ifPresent(core -> core.onCoreAttacked(player));
            } else if (state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH)) {
                fleshOwner(serverLevel, event.getPos(), state)
                        .ifPresent(core -> core.onFleshMined(player));
            } else if (state.is(ModBlocks.SUB_CORE_EGG)) {
                eggOwner(serverLevel, event.getPos())
                        .ifPresent(core -> core.onFleshMined(player));
            }
        });

        // An infested chest grown as part of a colony room drops no chest item.
        bus.addListener((BlockDropsEvent event) -> {
            if (!event.getState().is(ModBlocks.INFESTED_CHEST)) {
                return;
            }
            // Every loaded Core in the level is asked. Only the chest item is removed, and the
            // block's other drops are kept.
            var grown = LoadedCoreIndex.loaded(event.getLevel()).stream()
                    .anyMatch(c -> c.grewRoomBlock(event.getPos(), event.getState()));
            if (grown) {
                event.getDrops().removeIf(
                        stack -> stack.getItem().is(ModBlocks.INFESTED_CHEST_ITEM));
            }
        });
        // Runs for every block's drops, whatever the block, and CreateDivingGear.dropped gets the
        // same drop list to work on.
        bus.addListener((BlockDropsEvent event) -> CreateDivingGear.dropped(event.getLevel(), event.getPos(),
                event.getState(), event.getDrops()));

        // Once a second per player: diving gear underwater and gas masks in spore clouds.
        bus.addListener((PlayerTickEvent.Post event) -> {
            // Uses each player's own tickCount, so players are checked on different ticks rather
            // than all on the same one.
            if (event.getEntity().tickCount % 20 == 0 && event.getEntity().level() instanceof ServerLevel) {
                CreateDivingGear.underwater(event.getEntity());
            }
            if (event.getEntity().tickCount % 20 == 0 && event.getEntity().level() instanceof ServerLevel
                    && GasMaskItem.protects(event.getEntity())
                    && SporeCompat.inSporeCloud(event.getEntity())) {
                GasMaskItem.wornIn(event.getEntity());
            }
        });

        // Checks run in a fixed order, and each cancel returns early. Withering is checked first,
        // then stun, then allowDamage, and only damage that survives all three is adjusted by
        // AcidicSap.
        bus.addListener((LivingIncomingDamageEvent event) -> {
            // Withering entities only take damage that bypasses invulnerability.
            if (ColonyWithering.withering(event.getEntity())
                    && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                event.setCanceled(true);
                return;
            }
            // A stunned attacker's own direct hits do nothing.
            if (Stun.stunned(event.getSource().getDirectEntity())
                    && event.getSource().getDirectEntity() == event.getSource().getEntity()
                    && !event.getSource().is(DamageTypeTags.BYPASSES_INVULNERABILITY)) {
                event.setCanceled(true);
                return;
            }
            if (!allowDamage(event.getEntity(), event.getSource())) {
                event.setCanceled(true);
                return;
            }
            // Acidic Sap adjusts the damage of the attacker's hit.
            event.setAmount(AcidicSap.hitDamage(
                    event.getSource().getEntity(), event.getSource(), event.getAmount()));
        });
    }

    /**
     * Returns false to cancel the break. Non-server levels and non-ServerPlayer breakers,
     * including a null player, are always allowed. Owner notifications run before the allow
     * decision. The dome decision asks the nearest Core within 12 directly, not fleshOwner, so
     * shell or mesh with no such Core breaks freely.
     */
    private static boolean allowBreak(LevelAccessor level, Player player, BlockPos pos, BlockState state) {
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return true;
        }

        if (state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH)) {
            fleshOwner(serverLevel, pos, state)
                    .ifPresent(core -> core.onFleshMined(serverPlayer));
        }

        if (state.is(ModBlocks.SUB_CORE_EGG)) {
            eggOwner(serverLevel, pos).ifPresent(core -> core.onFleshMined(serverPlayer));
        }

        if (state.is(ModBlocks.CORE_SHELL) || state.is(ModBlocks.CORE_MESH)) {
            return findNearestCore(serverLevel, pos, 12)
                    .map(core -> core.onDomeBreakAttempt(serverPlayer))
                    .orElse(true);
        }

        // The first loaded Core that counts the position as a room block decides the break; the
        // crafter and Core checks after it only notify and then allow.
        Optional<CoreBlockEntity> roomCore = LoadedCoreIndex.loaded(serverLevel)
                .stream()
                .filter(core -> core.isColonyRoomBlock(pos))
                .findFirst();
        if (roomCore.isPresent()) {
            return roomCore.get().onRoomBreakAttempt(serverPlayer);
        }

        if (state.is(ModBlocks.CORE_CRAFTER)) {
            findNearestCore(serverLevel, pos, 8)
                    .ifPresent(core -> core.markHostile(serverPlayer, "Broke into the Grafting Root"));
        }

        if (state.is(ModBlocks.CORE)) {
            findNearestCore(serverLevel, pos, 1)
                    .ifPresent(core -> core.onCoreAttacked(serverPlayer));
        }

        return true;
    }

    /**
     * Returns false to cancel the hit. A Core-linked mob attacker is judged only by CoreTargeting,
     * and the early return skips aggression recording for such hits. Every other source is
     * allowed.
     */
    private static boolean allowDamage(LivingEntity target, DamageSource source) {
        // Colony units only deal damage their targeting rules allow.
        if (source.getEntity() instanceof Mob mob && mob instanceof CoreLinked) {
            return CoreTargeting.shouldAttack(mob, target);
        }

        // Hits on linked units (other than mites) are recorded as aggression against their Core.
        if (target instanceof CoreLinked && target.level() instanceof ServerLevel targetLevel
                && !(target instanceof CoreMiteEntity)
                && source.getEntity() instanceof LivingEntity attacker && attacker != target) {
            Optional<CoreBlockEntity> owner = ((CoreLinked) target).obriRo$getCore(targetLevel);
            owner.ifPresent(core -> core.recordAggressor(attacker, target));
        }
        return true;
    }

    /**
     * Prefers the loaded Core that grew this exact block in this state, taking the first match in
     * index order. Otherwise it falls back to the nearest Core within 12.
     */
    static Optional<CoreBlockEntity> fleshOwner(ServerLevel level, BlockPos pos, BlockState state) {
        Optional<CoreBlockEntity> room = LoadedCoreIndex.loaded(level)
                .stream()
                .filter(core -> core.grewRoomBlock(pos, state))
                .findFirst();
        return room.isPresent() ? room : findNearestCore(level, pos, 12);
    }

    /**
     * Has no distance fallback, so the result is empty unless a loaded Core has an egg recorded at
     * this position.
     */
    static Optional<CoreBlockEntity> eggOwner(ServerLevel level, BlockPos pos) {
        return LoadedCoreIndex.loaded(level)
                .stream()
                .filter(core -> core.subCores().eggAt(pos))
                .findFirst();
    }

    /**
     * Delegates to LoadedCoreIndex.nearest. Every nearest-Core lookup in this class goes through
     * here, with radii of 1, 8, 12 and 128.
     */
    public static Optional<CoreBlockEntity> findNearestCore(ServerLevel level, BlockPos center, int radius) {
        return LoadedCoreIndex.nearest(level, center, radius);
    }
}
