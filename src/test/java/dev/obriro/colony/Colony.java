/*
 * Sets up a Core at SEAT and gives tests small helpers around it. core places the block, ticks a
 * second so the first units spawn, discards them, and returns the nearest Core found within 96
 * blocks of the origin. The helpers summon mobs, list living entities by class, and find the
 * newest network payload of a given class that was sent to a player.
 */
package dev.obriro.colony;

import java.util.List;
import java.util.stream.StreamSupport;

import dev.obriro.TestServer;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.event.CoreEvents;
import dev.obriro.network.ColonyNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

/** A Core at 5 64 5 (7 blocks from Dev) after a second of ticks, its first units sent away so they touch nothing. */
final class Colony {
    static final BlockPos SEAT = new BlockPos(5, 64, 5);

    private Colony() {
    }

    static CoreBlockEntity core(TestServer game) {
        game.run("setblock 5 64 5 core_colony:core");
        // Twenty ticks is the one second the first units need to appear.
        game.tick(20);
        for (Class<? extends Entity> kind : List.of(CoreWorkerEntity.class, CoreBruteEntity.class, CoreBargeEntity.class,
                CoreTurretEntity.class)) {
            // Only living entities of these four classes are removed. Any other entity stays.
            all(game, kind).forEach(Entity::discard);
        }
        // The search starts from the origin, 96 blocks out, and orElseThrow fails the test if no
        // Core is found.
        return CoreEvents.findNearestCore(game.level(), BlockPos.ZERO, 96).orElseThrow();
    }

    /** The Core in its Tree Stage (Phase 7): its mist fills 12 blocks round the seat. */
    static CoreBlockEntity treeStage(TestServer game) {
        CoreBlockEntity core = core(game);
        // Runs the command as the test player, so it acts for that player.
        game.run("execute as Dev run coreco treestage");
        return core;
    }

    static <T extends Mob> T summon(TestServer game, EntityType<T> type, int x, int z) {
        T mob = type.create(game.level());
        // Puts the mob at the centre of block (x, z) at height 64, facing yaw 0 and pitch 0.
        mob.moveTo(x + 0.5, 64, z + 0.5, 0, 0);
        game.level().addFreshEntity(mob);
        return mob;
    }

    /** A mob of the colony's thralls, as the game makes one: it dies with The Core Must Grow of this colony. */
    static <T extends Mob> T thrall(TestServer game, CoreBlockEntity core, EntityType<T> type, int x, int z) {
        T mob = summon(game, type, x, z);
        // The mob first gets the effect for its full growth time, then takes a 1000-point hit from
        // that effect's damage source.
        CoreMustGrow.give(mob, core, CoreMustGrow.growthTicks());
        mob.hurt(CoreMustGrow.source(game.level()), 1000);
        return mob;
    }

    static <T extends Entity> List<T> all(TestServer game, Class<T> kind) {
        // Dead entities that are still in the level are skipped.
        return StreamSupport.stream(game.level().getAllEntities().spliterator(), false)
                .filter(e -> kind.isInstance(e) && e.isAlive()).map(kind::cast).toList();
    }

    /** The last payload of a kind sent to the player, or null. */
    static <T> T lastSent(ServerPlayer player, Class<T> kind) {
        List<?> sent = ColonyNetwork.sentTo(player);
        // Scans from the end, so the most recent match wins.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (kind.isInstance(sent.get(i))) return kind.cast(sent.get(i));
        }
        return null;
    }
}
