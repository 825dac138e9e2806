package dev.obriro.colony;

import dev.obriro.block.entity.CoreBlockEntity;

import java.util.Comparator;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public interface CoreLinked {

	BlockPos obriRo$getCorePos();

	void obriRo$setCorePos(BlockPos pos);

	/** The id of the Core this entity belongs to; {@code corePos} locates the Core, this identifies it. */
	UUID obriRo$getCoreId();

	void obriRo$setCoreId(UUID id);

	/** Entity tag for a unit left alone on purpose: it never joins the nearest Core by itself. */
	String ALONE = "core_colony_alone";

	default void obriRo$joinOnSpawn(ServerLevelAccessor level, MobSpawnType reason) {
		// Only command and spawn-egg spawns join by themselves, and only when not yet linked by
		// position or id.
		if ((reason == MobSpawnType.COMMAND || reason == MobSpawnType.SPAWN_EGG)
				&& this instanceof Entity entity && obriRo$getCorePos() == null && obriRo$getCoreId() == null)
			obriRo$joinNearestUnbound(level.getLevel());
	}

	/**
	 * Links this entity to the nearest loaded Core whose colony is not over,
	 * unless it is tagged {@link #ALONE} or already linked.
	 */
	default void obriRo$joinNearestUnbound(ServerLevel level) {
		if (!(this instanceof Entity entity) || entity.getTags().contains(ALONE)
				|| obriRo$getCorePos() != null || obriRo$getCoreId() != null) return;
		// Nearest by squared distance, with ties broken by coreId so the choice is deterministic.
		// Only the position is set; the id is bound separately.
		LoadedCoreIndex.loaded(level).stream().filter(core -> !core.colonyOver())
				.min(Comparator.comparingDouble((CoreBlockEntity core) -> core.seat().distSqr(entity.blockPosition()))
						.thenComparing(CoreBlockEntity::coreId))
				.ifPresent(core -> obriRo$setCorePos(core.seat()));
	}

	/** Sets the Core id from the Core found at the linked seat, or clears it. */
	default void obriRo$bindIdentity(Level level) {
		// Outside a server level, or with no Core at the seat, the id is cleared.
		obriRo$setCoreId(level instanceof ServerLevel server
				? ColonyLookup.findCore(server, obriRo$getCorePos()).map(CoreBlockEntity::coreId).orElse(null) : null);
	}

	/** The linked Core, if its id matches. A link without an id adopts the Core's id when the Core accepts legacy links. */
	default Optional<CoreBlockEntity> obriRo$getCore(ServerLevel level) {
		return ColonyLookup.findCore(level, obriRo$getCorePos())
				.filter(core -> {
					// Adopting the id is a side effect of the lookup: after it, the link only
					// matches that Core.
					if (obriRo$getCoreId() == null && core.acceptsLegacyLinks())
						obriRo$setCoreId(core.coreId());
					return core.coreId().equals(obriRo$getCoreId());
				});
	}
}
