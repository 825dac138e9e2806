package dev.obriro.colony;

import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;

import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * The event half of {@link ColonyBloom}: units of a hushed colony skip their ticks.
 */
@EventBusSubscriber(modid = "core_colony")
public final class ColonyBloomEvents {

    private ColonyBloomEvents() {}

    /** The unit kinds that a hush stills. */
    public static boolean stillUnit(Entity entity) {
        return entity instanceof CoreWorkerEntity || entity instanceof CoreBruteEntity
                || entity instanceof CoreBargeEntity || entity instanceof CoreMiteEntity
                || entity instanceof CoreTurretEntity;
    }

    /** Cancels the tick of a still unit whose colony is hushed. */
    @SubscribeEvent
    public static void beforeEntityTick(EntityTickEvent.Pre event) {
        Entity entity = event.getEntity();
        // Only server-side units that carry a core id are stilled. Any other entity ticks as
        // normal.
        if (entity.level().isClientSide() || !stillUnit(entity)
                || !(entity instanceof CoreLinked linked)) return;
        if (!ColonyBloom.hushes(linked.obriRo$getCoreId(), entity.level())) return;
        // Keep the unit's chunk loaded while its ticks are skipped.
        ColonyChunkTickets.keep(entity, linked.obriRo$getCoreId());
        // Cancelling the Pre event skips this entity's tick for this game tick only. The check
        // repeats every tick.
        event.setCanceled(true);
    }

    @SubscribeEvent
    public static void serverStopping(ServerStoppingEvent event) {
        // Hushes are dropped on server stop so none outlive the server they were set on.
        ColonyBloom.forgetHushes();
    }
}
