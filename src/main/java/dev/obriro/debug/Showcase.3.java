package dev.obriro.debug;

import dev.obriro.ObriRoMod;
import dev.obriro.block.CoreBlock;
import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.colony.ColonyCarcasses;
import dev.obriro.colony.ColonyFossilCore;
import dev.obriro.colony.ColonyMiasmaBiome;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.ColonyTreeStage;
import dev.obriro.colony.CoreLinked;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.registry.ModBlocks;
import dev.obriro.registry.ModEntities;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.commands.FillBiomeCommand;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Unbreakable;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureProcessorList;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD)
public final class Showcase {

	private static ServerLevel level;
	/**
	 * Every position is an offset from origin, but the place methods check only level, so origin
	 * must be set whenever level is.
	 */
	private static BlockPos origin;
	private static CoreWorkerEntity worker;

	private static Holder<Biome> beforeMiasmaBiome;

	private static Mob dragWorker;
	private static int dragTick;

	public static void placeMiasma(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = miasmaAt();

		InfectedCarcassEntity tree = InfectedCarcassEntity.ofKind(level, at, EntityType.PIG, false, null);
		tree.bornTicksAgoForShowcase(200);
		level.addFreshEntity(tree);

		List<EntityType<? extends Mob>> kinds = List.of(
				EntityType.VILLAGER, EntityType.VILLAGER, EntityType.PIG, EntityType.PIG);
		for (int i = 0; i < kinds.size(); i++) {
			Mob mob = kinds.get(i).create(level);
			if (mob == null) continue;
			// The mobs stand two blocks apart, at x offsets -3, -1, 1 and 3, four blocks south of
			// the tree.
			BlockPos cell = at.offset(-3 + 2 * i, 0, 4);
			mob.moveTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, 0, 0);
			mob.setYHeadRot(0);
			mob.setYBodyRot(0);
			mob.setNoAi(true);
			mob.setPersistenceRequired();
			level.addFreshEntity(mob);
			// Every other mob is made a thrall, so one villager and one pig of each kind.
			if (i % 2 == 0) {
				mob.setData(ColonyThralls.THRALL, new ColonyThralls.Thrall(
						Long.MAX_VALUE, Optional.empty(), Optional.empty()));
			}
		}
		ObriRoMod.LOGGER.info("Showcase: a breathing carcass tree at {}, two thralls and two plain mobs in front",
				at.toShortString());
	}

	/**
	 * Paints the Miasma biome in a box round the carcass tree, remembering the biome that stood there
	 * so it can be painted back.
	 */
	public static void paintMiasmaBiome(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = miasmaAt();
		// Only the biome at the tree's own block is kept, so unpaint fills the whole box with that
		// one biome. A second paint before an unpaint records Miasma itself as the biome to
		// restore.
		beforeMiasmaBiome = level.getBiome(at);
		Holder.Reference<Biome> miasma = level.registryAccess().registryOrThrow(Registries.BIOME)
				.getHolderOrThrow(ColonyMiasmaBiome.KEY);
		// The box spans 25 by 17 by 25 blocks, from 4 below to 12 above the tree.
		FillBiomeCommand.fill(level, at.offset(-12, -4, -12), at.offset(12, 12, 12), miasma);
		ObriRoMod.LOGGER.info("Showcase: the Miasma biome painted round {}", at.toShortString());
	}

	public static void unpaintMiasmaBiome(MinecraftServer server) {
		// Unpaint does nothing until a paint has recorded a biome.
		if (level == null || beforeMiasmaBiome == null) return;
		BlockPos at = miasmaAt();
		FillBiomeCommand.fill(level, at.offset(-12, -4, -12), at.offset(12, 12, 12), beforeMiasmaBiome);
	}

	public static void puffMiasma(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = miasmaAt();
		ColonyCarcasses.seeds(level, new Vec3(at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5), ColonyCarcasses.miasmaRadius(1));
	}

	/**
	 * Captured Units: a Brute, a Worker and a Barge, each with a Core id, no AI and an iron-helmeted,
	 * invulnerable skeleton riding it.
	 */
	public static BlockPos capturedAt() {
		return origin.offset(168, 0, 124);
	}

	public static void placeCaptured(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = capturedAt();
		List<EntityType<? extends Mob>> carriers = List.of(ModEntities.BRUTE, ModEntities.WORKER, ModEntities.BARGE);
		for (int i = 0; i < carriers.size(); i++) {
			Mob unit = carriers.get(i).create(level);
			Mob skeleton = EntityType.SKELETON.create(level);
			// If either creation fails, neither entity is added for that cell.
			if (unit == null || skeleton == null) continue;
			// The carriers stand three blocks apart, at x offsets -3, 0 and 3.
			BlockPos cell = at.offset(-3 + 3 * i, 0, 0);
			unit.moveTo(cell.getX() + 0.5, cell.getY(), cell.getZ() + 0.5, 0, 0);
			face(unit, 0, 0);
			((CoreLinked) unit).obriRo$setCoreId(UUID.randomUUID());
			unit.setNoAi(true);
			unit.setPersistenceRequired();
			unit.addTag("core_colony_showcase");
			level.addFreshEntity(unit);

			skeleton.moveTo(cell.getX() + 0.5, cell.getY(),
					cell.getZ() + (carriers.get(i) == ModEntities.WORKER ? -1.45 : 1.5), 0, 0);
			ItemStack helmet = new ItemStack(Items.IRON_HELMET);
			// With false, the unbreakable flag is kept off the item tooltip.
			helmet.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
			skeleton.setItemSlot(EquipmentSlot.HEAD, helmet);
			skeleton.setNoAi(true);
			skeleton.setInvulnerable(true);
			skeleton.setPersistenceRequired();
			skeleton.addTag("core_colony_tied");
			skeleton.addTag("core_colony_showcase");
			level.addFreshEntity(skeleton);
			// Both entities are already in the level here, and the forced ride skips the usual
			// can-ride checks.
			skeleton.startRiding(unit, true);
		}
		ObriRoMod.LOGGER.info("Showcase: a Brute, a Worker and a Barge each carrying a captured skeleton at {}",
				at.toShortString());
	}

	public static BlockPos dragAt() {
		return origin.offset(164, 0, 131);
	}

	/**
	 * The drag walk's script for tick t: a wait, a leg east along x, a quarter turn, a leg south along z,
	 * then a pause, a half turn and a short step back. Returns the x and z offsets and the yaw;
	 * 0 = south, -90 = east.
	 */
	public static double[] dragScript(int t) {
		// The walk runs at 0.11 blocks a tick over 6.5 east, a quarter circle of radius 1.5 (about
		// 2.36 long) and 5.0 south, about 13.86 blocks in all.
		double speed = 0.11, arc = 1.5 * Math.PI / 2, leg0 = 6.5, leg2 = 5.0;
		double length = leg0 + arc + leg2;
		// Rounding up gives ceil(125.96) = 126 walking ticks, so with the 30-tick wait the walk
		// ends at tick 156 and the whole script at tick 199.
		int walk = (int) Math.ceil(length / speed);
		int end = 30 + walk;
		// The turn ends at x = 6.5 + 1.5 = 8, and the south leg ends at z = 1.5 + 5.0 = 6.5, so
		// endX and endZ join the legs without a jump.
		double endX = 8, endZ = leg0;
		if (t < 30) return new double[]{0, 0, -90};
		if (t < end) {
			double along = (t - 30) * speed;
			if (along < leg0) return new double[]{along, 0, -90};
			if (along < leg0 + arc) {
				// The quarter circle is centred at (leg0, 1.5). At turned = 0 it gives (6.5, 0)
				// and yaw -90; at turned = pi/2 it gives (8, 1.5) and yaw 0, matching both legs.
				double turned = (along - leg0) / 1.5;
				return new double[]{leg0 + Math.sin(turned) * 1.5, 1.5 - Math.cos(turned) * 1.5,
						Math.toDegrees(Math.atan2(-Math.cos(turned), Math.sin(turned)))};
			}
			// The last walking tick can run up to one step past the length, so the leg is clamped
			// to leg2.
			return new double[]{endX, 1.5 + Math.min(leg2, along - leg0 - arc), 0};
		}
		if (t < end + 15) return new double[]{endX, endZ, 0};
		// This turns 10 degrees a tick for 18 ticks, reaching 170; the next branch takes it to
		// 180.
		if (t < end + 33) return new double[]{endX, endZ, (t - end - 15) * 10.0};
		// This moves 0.6 blocks toward negative z over 10 ticks while facing 180.
		if (t < end + 43) return new double[]{endX, endZ - 0.6 * (t - end - 33) / 10.0, 180};
		return new double[]{endX, endZ - 0.6, 180};
	}

	public static void placeDragWalk(MinecraftServer server) {
		// Only one drag walk exists at a time. A second call does nothing until the first worker
		// has died and been cleared.
		if (level == null || dragWorker != null) return;
		BlockPos at = dragAt();
		Mob worker = ModEntities.WORKER.create(level);
		Mob skeleton = EntityType.SKELETON.create(level);
		if (worker == null || skeleton == null) return;
		// A yaw of -90 matches the script's first frame, so the first tick does not turn the
		// worker.
		worker.moveTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, -90, 0);
		face(worker, -90, 0);
		((CoreLinked) worker).obriRo$setCoreId(UUID.randomUUID());
		worker.setNoAi(true);
		worker.setPersistenceRequired();
		worker.addTag("core_colony_showcase");
		level.addFreshEntity(worker);
		// The skeleton starts two blocks west, behind the east-facing worker, before it is
		// mounted.
		skeleton.moveTo(at.getX() + 0.5 - 2, at.getY(), at.getZ() + 0.5, 0, 0);
		ItemStack helmet = new ItemStack(Items.IRON_HELMET);
		helmet.set(DataComponents.UNBREAKABLE, new Unbreakable(false));
		skeleton.setItemSlot(EquipmentSlot.HEAD, helmet);
		skeleton.setNoAi(true);
		skeleton.setInvulnerable(true);
		skeleton.setPersistenceRequired();
		skeleton.addTag("core_colony_tied");
		skeleton.addTag("core_colony_showcase");
		level.addFreshEntity(skeleton);
		skeleton.startRiding(worker, true);
		dragWorker = worker;
		dragTick = 0;
		ObriRoMod.LOGGER.info("Showcase: a Worker dragging a captured skeleton round its walk from {}",
				at.toShortString());
	}

	private static void tickDragWalk() {
		// This dereferences dragWorker without a null check, so it must only run while a drag walk
		// is placed. Clearing it on death lets placeDragWalk place a new one.
		if (!dragWorker.isAlive()) { dragWorker = null; return; }
		// The script ends at tick 199, so the worker holds its last pose for ticks 199 to 319 and
		// then jumps back to the start.
		double[] at = dragScript((dragTick++) % 320);
		BlockPos base = dragAt();
		dragWorker.moveTo(base.getX() + 0.5 + at[0], base.getY(), base.getZ() + 0.5 + at[1], (float) at[2], 0);
		face(dragWorker, (float) at[2], 0);
	}

	public static BlockPos treesAt() {
		return origin.offset(200, 0, 124);
	}

	/** A SubCore pod next to a grown SubCore tree, each with its own Core id. */
	public static void placeTrees(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = treesAt();
		for (int i = 0; i < 2; i++) {
			CoreSubCoreEntity sub = ModEntities.SUB_CORE.create(level);
			if (sub == null) continue;
			sub.moveTo(at.getX() + 0.5 + (i == 0 ? -3.0 : 2.0), at.getY(), at.getZ() + 0.5, 0, 0);
			sub.obriRo$setCoreId(UUID.randomUUID());
			if (i == 1) sub.setTreeHeight(ColonyTreeStage.treeHeight());
			level.addFreshEntity(sub);
		}
		ObriRoMod.LOGGER.info("Showcase: a SubCore pod and a SubCore tree at {}", at.toShortString());
	}

	/** A puff of seeds from the grown tree's crown and a full mist round every player. */
	public static void puffTrees(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = treesAt();
		// This x matches the grown tree at +2.0 plus the 0.5 centring, and the seeds start at 85%
		// of its height.
		ColonyCarcasses.seeds(level, new Vec3(at.getX() + 2.5, at.getY() + ColonyTreeStage.treeHeight() * 0.85, at.getZ() + 0.5), 5.0);
		for (ServerPlayer player : level.players()) ColonyTreeStage.mistAround(level, player, d -> 1.0);
	}

	public static BlockPos fossilCorner() {
		return origin.offset(224, -1, 124);
	}

	/** The Fossil Core ruin from its structure template, run through its processor list. */
	public static void placeFossilCore(MinecraftServer server) {
		if (level == null) return;
		Optional<StructureTemplate> template = level.getStructureManager().get(ColonyFossilCore.TEMPLATE);
		if (template.isEmpty()) {
			ObriRoMod.LOGGER.warn("Showcase: no template {}", ColonyFossilCore.TEMPLATE);
			return;
		}
		StructurePlaceSettings settings = new StructurePlaceSettings();
		level.registryAccess().registryOrThrow(Registries.PROCESSOR_LIST)
				.getHolder(ResourceKey.create(Registries.PROCESSOR_LIST, ColonyFossilCore.ID))
				.ifPresent(list -> ((StructureProcessorList) list.value()).list().forEach(settings::addProcessor));
		BlockPos corner = fossilCorner();
		// The corner serves as both position and pivot. Flag 3 updates neighbours and sends the
		// change to clients.
		template.get().placeInWorld(level, corner, corner, settings, level.getRandom(), 3);
		ObriRoMod.LOGGER.info("Showcase: the Fossil Core ruin at {}", corner.toShortString());
	}

	/** Clears the 11 by 11 roof layer six blocks above the ruin's corner. */
	public static void openFossilRoof(MinecraftServer server) {
		if (level == null) return;
		BlockPos corner = fossilCorner();
		for (int x = 0; x < 11; x++) for (int z = 0; z < 11; z++)
			level.setBlock(corner.offset(x, 6, z), Blocks.AIR.defaultBlockState(), 3);
	}

	/** A Core block at full stage, held still, with its heart held still inside it. */
	public static void placeHeart(MinecraftServer server) {
		if (level == null) return;
		BlockPos pos = origin.offset(84, 0, -8);
		level.setBlock(pos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 5), 3);
		// The block entity exists only after setBlock, so this check must follow it.
		if (level.getBlockEntity(pos) instanceof CoreBlockEntity core) core.standStillForShowcase();
		CoreHeartEntity heart = ModEntities.HEART.create(level);
		if (heart == null) return;
		heart.moveTo(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0);
		// Both the previous and current rotations are zeroed so the heart does not swing from an
		// old angle on its first frame.
		heart.yHeadRotO = 0;
		heart.yHeadRot = 0;
		heart.yBodyRotO = 0;
		heart.yBodyRot = 0;
		heart.obriRo$setCoreId(UUID.randomUUID());
		heart.holdForShowcase();
		heart.addTag("core_colony_showcase");
		level.addFreshEntity(heart);

		ObriRoMod.LOGGER.info("Showcase: the heart placed in its shell at {}", pos.toShortString());
	}

	/**
	 * Two hearts in Core blocks, the second withered; two SubCores, the second withered; and four turrets
	 * on shells, the first three posed and the last withered.
	 */
	public static void placePlantHearts(MinecraftServer server) {
		if (level == null) return;
		BlockPos at = origin.offset(104, 0, -32);
		for (int i = 0; i < 2; i++) {
			// The hearts sit five blocks apart. The SubCores follow at x offsets 10 and 13.
			BlockPos pos = at.offset(i * 5, 0, 0);
			level.setBlock(pos, ModBlocks.CORE.defaultBlockState().setValue(CoreBlock.STAGE, 5), 3);
			if (level.getBlockEntity(pos) instanceof CoreBlockEntity core) core.standStillForShowcase();
			CoreHeartEntity heart = ModEntities.HEART.create(level);
			if (heart == null) continue;
			heart.moveTo(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, 0, 0);
			heart.yHeadRotO = 0;
			heart.yHeadRot = 0;
			heart.yBodyRotO = 0;
			heart.yBodyRot = 0;
			heart.obriRo$setCoreId(UUID.randomUUID());
			heart.holdForShowcase();
			if (i == 1) heart.obriRo$wither().holdForShowcase();
			heart.addTag("core_colony_showcase");
			level.addFreshEntity(heart);
		}
		for (int i = 0; i < 2; i++) {
			CoreSubCoreEntity sub = ModEntities.SUB_CORE.create(level);
			if (sub == null) continue;
			sub.moveTo(at.getX() + 0.5 + 10.0 + i * 3, at.getY(), at.getZ() + 0.5, 0, 0);
			sub.obriRo$setCoreId(UUID.randomUUID());
			if (i == 1) sub.obriRo$wither().holdForShowcase();
			sub.addTag("core_colony_showcase");
			level.addFreshEntity(sub);
		}

		for (int k = 0; k < 4; k++) {
			// The perches sit three blocks apart, seven blocks south of the hearts.
			BlockPos perch = at.offset(3 * k, 0, 7);
			level.setBlock(perch, ModBlocks.CORE_SHELL.defaultBlockState(), 3);
			// These numbers repeat the perch offsets from origin (104 + 3k, -32 + 7 = -25) plus
			// 0.5 to centre, with the turret one block up, on its shell.
			CoreTurretEntity turret = (CoreTurretEntity) posedAt(ModEntities.TURRET, 104 + 3 * k + 0.5, -24.5, 1, ItemStack.EMPTY);
			// The last turret is withered. The others are posed with k times 0.5, and only the
			// third gets 35 and 8.
			if (k == 3) turret.obriRo$wither().holdForShowcase();
			else turret.holdPoseForShowcase(k * 0.5f, k == 2 ? 35f : 0f, k == 2 ? 8f : 0f);
		}

		ObriRoMod.LOGGER.info("Showcase: the plant Hearts, SubCores and turrets placed at {}", at.toShortString());
	}

	public static final int[] VINES_STRUGGLE_HITS = {0, 2, 3};

	public static final int GUARDS_X = 40;
	public static final int GUARDS_Z = -100;

	public static final int GUARDS_WALK = 13;

	public static final int GUARDS_ROW_Z = -89;
	public static final int GUARDS_CLIMB_X = 22;

	public static final int[] GUARDS_ROW_X = {0, 8, 15, 22, 31, 40, 49};

	public static final int GUARDS_ROW2_Z = -80;
	public static final int[] GUARDS_ROW2_X = {0, 7, 16, 26};

	public static final int[] GUARDS_ROW3_X = {36, 43, 52, 72, 80};

	public static final int GUARDS_SPIT_GAP = 7;

	public static final int GUARDS_ROW4_Z = -71;
	public static final int[] GUARDS_ROW4_X = {0, 7, 16};

	public static final int GUARDS_DOME_X = 80;
	public static final int GUARDS_DOME_Z = -116;

	public static final int[] GUARDS_DOME_HOME = {-3, -2};

	public static final int WEB_X = 10;
	public static final int WEB_Z = -100;

	public static final int WEB_GAP = 4;

	public static final int WEB_TRUNK = 8;

	@Nullable
	private static Entity webPig;

	@Nullable
	private static CoreGuardianEntity webGuardian;

	public static final int SLOPE_X = 10;
	public static final int SLOPE_Z = -121;

	@Nullable
	private static CoreGuardianEntity slopeGuardian;

	public static final int NOMAD_X = 10;
	public static final int NOMAD_Z = -190;

	public static final int NOMAD_GAP = 16;
	public static final int NOMAD_FOOT = 3;

	@Nullable
	private static CoreGuardianEntity nomad;

	public static final int PIT_X = 10;
	public static final int PIT_Z = -150;

	public static final int PIT_UP = 6;

	public static final int PIT_MOUND = 12;

	@Nullable
	private static CoreGuardianEntity pitStalker;

	public static final int MASKS_X = 40;
	public static final int MASKS_Z = -130;

	public static final int MASKS_FRONT = 5;

}
