/*
 * Builds the colony's debug reports and live overlay for creative players. One half is chat text:
 * lists of components that describe one unit, thrall, sick mob, Guardian, vine, Heart, growth or a
 * whole Core Tree. The other half is the overlay: particle marks and an action-bar name drawn for
 * a single viewer. Every report is assembled from the same small helpers (pos, ago, line,
 * jobLabel, shortName), so a format change in one helper shows up in all of them. Mob reports are
 * chosen by type in describe and describeAny. The Core report runs stageLine, doingLine,
 * irritationLine, coreFacts and scalingLine in that order. The only static fields are constants;
 * everything else is read fresh from the level, the Core block entity and each unit's recorded
 * mind.
 */
package dev.obriro.debug;

import com.mojang.authlib.GameProfile;

import dev.obriro.block.entity.CoreBlockEntity;
import dev.obriro.block.entity.CoreCrafterBlockEntity;
import dev.obriro.block.entity.LargeWebBlockEntity;
import dev.obriro.colony.ColonyBiomass;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyChunkTickets;
import dev.obriro.colony.ColonyClaims;
import dev.obriro.colony.ColonyDifficulty;
import dev.obriro.colony.ColonyGrove;
import dev.obriro.colony.ColonyGuardianGrowth;
import dev.obriro.colony.ColonyNames;
import dev.obriro.colony.ColonyPhase;
import dev.obriro.colony.ColonyPhase8Creatures;
import dev.obriro.colony.ColonyPlayerSeek;
import dev.obriro.colony.ColonyRequest;
import dev.obriro.colony.ColonySubCores;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.CoreLinked;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.CoreWayfinder;
import dev.obriro.colony.LoadedCoreIndex;
import dev.obriro.colony.UnitAgenda;
import dev.obriro.colony.UnitMind;
import dev.obriro.colony.job.ColonyActor;
import dev.obriro.colony.job.ColonyJob;
import dev.obriro.colony.job.ColonyJobState;
import dev.obriro.colony.job.ColonyJobType;
import dev.obriro.entity.CoreBargeEntity;
import dev.obriro.entity.CoreBruteEntity;
import dev.obriro.entity.CoreGrowthEntity;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreMiteEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.entity.GuardianWeb;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.entity.Phase8Readout;
import dev.obriro.mixin.MobGoalsAccessor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.world.Container;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * Debug views of the colony: ask a unit and it shows what it is doing, what it is thinking, whether it is
 * stuck, whether it has a path and where the path goes. Creative mode only (checked via {@link #canUse}).
 * Two faces: the command's chat report ({@link #describeUnit}/{@link #describeCore}) and the Lens's live
 * overlay (path marks and the crosshair target), both built from the same data.
 */
public final class ColonyLens {

    /** How far the Lens reaches, in blocks. */
    public static final double RANGE = 40.0;

    private ColonyLens() {
    }

    /** Only creative players may use the Lens. */
    public static boolean canUse(Player player) {
        return player.isCreative();
    }

    // ------------------------------------------------------------------------ what kind of thing

    /** The unit's type as a short name. */
    public static String kind(Entity unit) {
        // The checks run in a fixed order and stop at the first match. Any type not listed falls
        // back to the entity type's translated description, turned into a plain string on the
        // server side.
        if (unit instanceof CoreWorkerEntity) return "Worker";
        if (unit instanceof CoreBruteEntity) return "Brute";
        if (unit instanceof CoreBargeEntity) return "Barge";
        if (unit instanceof CoreTurretEntity) return "Turret";
        // A growth is named by its kind's raw label here, while name() uses the same kind's
        // displayName(), so the two methods can print different text for the same growth.
        if (unit instanceof CoreGrowthEntity growth) return "Growth (" + growth.kind().label + ")";
        if (unit instanceof CoreHeartEntity) return "Heart";
        return unit.getType().getDescription().getString();
    }

    /**
     * The unit's role name — Gardener, Brute Guard, Scout Guard, Seedpod Launcher — not its species.
     */
    public static String name(Entity unit) {
        // Only the roles differ from kind(). A Heart and any unlisted type fall through to kind(),
        // so a Heart is still reported as "Heart".
        if (unit instanceof CoreWorkerEntity) return "Gardener";
        if (unit instanceof CoreBruteEntity) return "Brute Guard";
        if (unit instanceof CoreBargeEntity) return "Scout Guard";
        if (unit instanceof CoreTurretEntity) return "Seedpod Launcher";
        if (unit instanceof CoreGrowthEntity growth) return "Growth (" + growth.kind().displayName() + ")";
        return kind(unit);
    }

    /** Role plus a short id tail, so two barges are told apart: {@code "Scout Guard 1a2b"}. */
    public static String shortName(Entity unit) {
        // The tail is the first four characters of the UUID's text form, which are four hex
        // digits. Two units can therefore still share a tail; the tail only makes such a clash
        // unlikely.
        return name(unit) + " " + unit.getUUID().toString().substring(0, 4);
    }

    /** Same tail, for a unit known only by its job descriptor. */
    public static String shortName(ColonyActor actor) {
        // This mirrors name(Entity) for units known only by actor descriptor, such as a job's
        // assignee, with CORE added as "Core Tree". Any other actor type gets its enum constant
        // name in sentence case: a constant named FOO_BAR would become "Foo_bar", with the
        // underscore kept.
        String type = switch (actor.type()) {
            case WORKER -> "Gardener";
            case BRUTE -> "Brute Guard";
            case BARGE -> "Scout Guard";
            case TURRET -> "Seedpod Launcher";
            case CORE -> "Core Tree";
            default -> {
                String code = actor.type().name().toLowerCase(Locale.ROOT);
                yield Character.toUpperCase(code.charAt(0)) + code.substring(1);
            }
        };
        return type + " " + actor.id().toString().substring(0, 4);
    }

    /** A job in words: its kind, its target or item, and its progress — one glance says what it IS. */
    public static String jobLabel(ColonyJob job) {
        // Feed hauls are matched before anything else because their label ignores the target and
        // item entirely and only shows progress.
        if (CoreBlockEntity.isFeedHaul(job)) {
            return "feed the Core " + job.completedCount() + "/" + job.targetCount();
        }
        // The head of the label is the target id's path with underscores turned to spaces, or the
        // lower-cased job type when no target is set.
        String what = job.targetId() != null
                ? job.targetId().getPath().replace('_', ' ')
                : job.type().name().toLowerCase(Locale.ROOT);
        // the job names the item too, unless the target already says it
        String item = job.itemId() != null && !what.contains(job.itemId().getPath().replace('_', ' '))
                ? " " + job.itemId().getPath() : "";
        // Example: a target path "gather_oak_log" with item "oak_log" gives "gather oak log 3/10",
        // because the spaced item name is already contained in the target. A target without it
        // gets the raw item path appended, underscores included.
        return what + item + " " + job.completedCount() + "/" + job.targetCount();
    }

    /** The target id of a stock order. */
    private static final ResourceLocation STOCK_REQUEST =
            ResourceLocation.fromNamespaceAndPath("core_colony", "stock_request");

    /**
     * Caps how many kinds dominant() keeps, so a doing sentence names at most three kinds of work
     * per list.
     */
    static final int MOST_DOINGS = 3;

    /**
     * How a run of orders wants to be read AS ONE. A stock order's done/wanted is that item's stock against
     * its target: identical entries are summed into one total.
     */
    @Nullable
    static String ordersTogether(ColonyJob job, int count) {
        // Rows are merged only when their labels match exactly, and a label includes done/wanted,
        // so every order in the run carries the same numbers. Multiplying one sample by the count
        // therefore gives the sum: three stock orders each at 4/16 read "12/48". Single orders and
        // any other target return null, so the caller prints a plain "xN" instead.
        if (count < 2 || !STOCK_REQUEST.equals(job.targetId())) {
            return null;
        }
        return (count * job.completedCount()) + "/" + (count * job.targetCount());
    }

    /** What a unit is carrying, in words: the inventory tally the Lens shows. */
    public static String cargo(Container inventory) {
        // Slots are tallied by item path in first-seen order, so a stack split over several slots
        // counts once. Items from different namespaces that share a path would also be counted
        // together.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                counts.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath(), stack.getCount(), Integer::sum);
            }
        }
        if (counts.isEmpty()) return "nothing";
        List<String> parts = new ArrayList<>();
        counts.forEach((item, count) -> parts.add(count + " " + item));
        // At most five kinds are named. Seven kinds print the first five, then "+2 more".
        return parts.size() <= 5
                ? String.join(", ", parts)
                : String.join(", ", parts.subList(0, 5)) + " +" + (parts.size() - 5) + " more";
    }

    // ------------------------------------------------------------------------ helpers

    private static String pos(@Nullable BlockPos pos) {
        // Null prints as "-", so callers can pass an optional position straight through.
        return pos == null ? "-" : pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }

    private static String ago(long now, long then) {
        // Ticks become whole seconds at 20 per second, and a negative gap clamps to 0. Up to 89 s
        // prints seconds; from 90 s it switches to whole minutes, rounded down. For example, 1800
        // ticks is 90 s and prints "1 min", while 1799 ticks prints "89 s".
        long seconds = Math.max(0, (now - then) / 20);
        return seconds < 90 ? seconds + " s" : (seconds / 60) + " min";
    }

    private static MutableComponent line(String label, String text, ChatFormatting color) {
        // Every report row looks like " Label: text": a gray label and colon, then the value in
        // its own colour. The leading space indents the row under the gold header.
        return Component.literal(" " + label + ": ").withStyle(ChatFormatting.GRAY)
                .append(Component.literal(text).withStyle(color));
    }

    /** The Core a unit is bound to, if any. */
    public static Optional<CoreBlockEntity> core(ServerLevel level, Entity unit) {
        // Only CoreLinked entities can name a Core. Anything else, including a thrall or a sick
        // mob, gets an empty Optional, and the reports then print "no Core Tree" or "of no
        // colony".
        return unit instanceof CoreLinked linked ? linked.obriRo$getCore(level) : Optional.empty();
    }

    /**
     * One unit's line: who it is, then what it is thinking. Thralls and sick mobs keep their own line — they
     * belong to no Core's units.
     */
    public static String oneLine(Mob unit) {
        // Thralls are tested before sick mobs. isSick already excludes thralls, so the two checks
        // never both apply; both exclude linked units.
        if (isThrall(unit)) return thrallName(unit) + ": " + thrallDoing(unit);
        if (isSick(unit)) return sickName(unit) + ": " + sickDoing(unit);
        long now = unit.level().getGameTime();
        UnitMind mind = UnitMind.peek(unit);
        // peek() may return null, and so may the mind's current thought; both cases print the same
        // placeholder instead of failing.
        String thought = mind == null || mind.current() == null ? "(no thought recorded yet)" : mind.current().text();
        String tail = "";
        // A stuck unit shows how long it has been stuck, since ago(now, now - stuckTicks) is just
        // stuckTicks / 20 seconds. Only when it is not stuck does a recorded blocker take the
        // tail.
        if (mind != null && mind.stuck(now)) tail = " [STUCK " + ago(now, now - mind.stuckTicks(now)) + "]";
        else if (mind != null && mind.blocker() != null) tail = " [" + mind.blocker().text() + "]";
        return shortName(unit) + ": " + thought + tail;
    }

    // ------------------------------------------------------------------------ a unit

    /** Everything the Lens says about one unit. */
    public static List<Component> describeUnit(ServerLevel level, Mob unit) {
        // Reads the unit's mind with of(), not peek(), and uses it below without a null check. The
        // header then shows position, whole-number health, a Gardener's role and the Core's phase.
        long now = level.getGameTime();
        List<Component> lines = new ArrayList<>();
        UnitMind mind = UnitMind.of(unit);
        Optional<CoreBlockEntity> core = core(level, unit);

        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(shortName(unit)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" at " + pos(unit.blockPosition())
                        + ", health " + (int) unit.getHealth() + "/" + (int) unit.getMaxHealth()
                        + (unit instanceof CoreWorkerEntity worker
                                ? ", role " + worker.role().name().toLowerCase(Locale.ROOT) : "")
                        + core.map(c -> ", " + c.phase().component().getString()).orElse(", no Core Tree"))
                        .withStyle(ChatFormatting.GRAY)));

        // The thought line adds its target position when one is recorded, and how long the thought
        // has been current.
        UnitMind.Thought thought = mind.current();
        lines.add(line("Thinking", thought == null ? "(nothing recorded yet)"
                : thought.text() + (thought.target() == null ? "" : " -> " + pos(thought.target()))
                        + " (for " + ago(now, thought.since()) + ")", ChatFormatting.WHITE));

        // Only a job the bound Core lists as claimed by this unit counts as its order. A unit with
        // no Core always shows "none".
        ColonyJob job = core.flatMap(c -> c.claimedJob(unit)).orElse(null);
        lines.add(line("Order", job == null ? "none"
                : jobLabel(job) + " [" + job.state().name().toLowerCase(Locale.ROOT) + ", "
                        + job.priority().name().toLowerCase(Locale.ROOT) + "] at " + pos(job.destination())
                        + (job.description().isBlank() ? "" : " - " + job.description()), ChatFormatting.AQUA));

        // A crew's side errand outranks colony jobs: new work waits for it.
        UnitAgenda agenda = unit instanceof CoreBargeEntity barge ? barge.agenda()
                : unit instanceof CoreBruteEntity brute ? brute.agenda() : null;
        // Only Scout Guards and Brute Guards carry an agenda, so other units never print an errand
        // line.
        if (agenda != null && agenda.errand() != null) {
            lines.add(line("Errand", agenda.errand() + " (for " + ago(now, agenda.since())
                    + "; new work waits for it)", ChatFormatting.AQUA));
        }

        Path path = unit.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            BlockPos end = path.getEndNode() == null ? null : path.getEndNode().asBlockPos();
            // Steps left is nodeCount minus the next node index: a 12-node path at index 5 has 7
            // steps left. When canReach() is false the line turns red and also names the last node
            // the path actually reaches.
            lines.add(line("Route", (path.getNodeCount() - path.getNextNodeIndex()) + " steps to "
                    + pos(path.getTarget())
                    + (path.canReach() ? "" : " (the path only gets as far as " + pos(end) + ")"),
                    path.canReach() ? ChatFormatting.GREEN : ChatFormatting.RED));
        } else {
            lines.add(line("Route", "not walking anywhere", ChatFormatting.DARK_GRAY));
        }

        // This is the same stuck test as oneLine. It says whether the unit still has an unfinished
        // path, since having a route and being stuck point to different problems.
        if (mind.stuck(now)) {
            lines.add(line("STUCK", "no closer to " + pos(mind.goal()) + " for "
                    + ago(now, now - mind.stuckTicks(now))
                    + (path != null && !path.isDone() ? " although it has a route" : " and it has no route"),
                    ChatFormatting.RED));
        }

        // Null means the wayfinder has nothing for this unit and no line is shown. A blank string
        // means it is involved but has no step yet, which prints as "planning".
        String wayfinding = CoreWayfinder.doing(unit);
        if (wayfinding != null) {
            lines.add(line("Building its way", wayfinding.isBlank() ? "planning" : wayfinding, ChatFormatting.GOLD));
        }

        if (mind.blocker() != null) {
            lines.add(line("Blocked", mind.blocker().text() + " ("
                    + ago(now, mind.blocker().at()) + " ago)", ChatFormatting.RED));
        }
        if (mind.failure() != null) {
            lines.add(line("Last failure", mind.failure().text() + " ("
                    + ago(now, mind.failure().at()) + " ago)", ChatFormatting.LIGHT_PURPLE));
        }

        if (unit.getTarget() != null) {
            lines.add(line("Target", unit.getTarget().getName().getString() + " at "
                    + pos(unit.getTarget().blockPosition()), ChatFormatting.RED));
        }

        // The mixin accessor exposes the mob's goal selector. Only goals that are running now are
        // listed, each turned into plain words by goalName.
        List<String> goals = ((MobGoalsAccessor) unit).obriRo$goals().getAvailableGoals().stream()
                .filter(WrappedGoal::isRunning)
                .map(goal -> goalName(goal.getGoal().getClass().getSimpleName()))
                .toList();
        if (!goals.isEmpty()) {
            lines.add(line("Instincts", String.join(", ", goals), ChatFormatting.GRAY));
        }

        // Only Gardeners, Brute Guards and Scout Guards have an inventory; other units print "-"
        // before their main-hand item.
        Container inventory = unit instanceof CoreWorkerEntity worker ? worker.inventory()
                : unit instanceof CoreBruteEntity brute ? brute.inventory()
                : unit instanceof CoreBargeEntity barge ? barge.inventory() : null;
        String hand = unit.getMainHandItem().isEmpty() ? "empty hand"
                : "holds " + BuiltInRegistries.ITEM.getKey(unit.getMainHandItem().getItem()).getPath();
        lines.add(line("Carrying", (inventory == null ? "-" : cargo(inventory)) + "; " + hand,
                ChatFormatting.GRAY));

        List<UnitMind.Thought> earlier = mind.history();
        if (!earlier.isEmpty()) {
            // Only the four oldest-first entries of the history list are shown, joined with "; ".
            // The thoughts() helper lists the whole history on separate lines instead.
            lines.add(line("Earlier", earlier.stream().limit(4)
                    .map(old -> old.text() + " (" + ago(now, old.since()) + " ago)")
                    .reduce((a, b) -> a + "; " + b).orElse(""), ChatFormatting.DARK_GRAY));
        }

        // The orders this unit could take right now, by kind.
        core.ifPresent(c -> lines.addAll(possibleOrders(c, unit)));
        // The orders list is appended only when the unit is bound to a Core, because
        // possibleOrders reads that Core's job list.
        return lines;
    }

    /** A mob the colony has enthralled that is not one of its linked units. */
    public static boolean isThrall(Entity entity) {
        // Requires a Mob that is not CoreLinked and that ColonyThralls marks as enthralled. This
        // keeps linked units out of the thrall reports even if they carry the mark.
        return entity instanceof Mob && !(entity instanceof CoreLinked) && ColonyThralls.is(entity);
    }

    public static String thrallName(Mob thrall) {
        return "Thrall (" + kind(thrall) + ") " + thrall.getUUID().toString().substring(0, 4);
    }

    /** A mob carrying the colony's sickness that is neither a linked unit nor a thrall. */
    public static boolean isSick(Entity entity) {
        // The thrall test is negated here, so a mob that is both enthralled and sick reports only
        // as a thrall.
        return entity instanceof Mob mob && !(entity instanceof CoreLinked) && !ColonyThralls.is(entity)
                && CoreMustGrow.has(mob);
    }

    public static String sickName(Mob sick) {
        return "Sick (" + kind(sick) + ") " + sick.getUUID().toString().substring(0, 4);
    }

    /** What the mob is doing about players, in words. */
    public static String seekPlayers(Mob body) {
        // The checks run in order, and the first that applies gives the text. An active hunt wins,
        // then a running ignore timer shown in whole seconds rounded up (21 ticks reads "2 s").
        // Then a zero seek range, then a body that cannot path-find, then the nearest eligible
        // player with the roll's odds as a whole percent.
        Player hunted = ColonyPlayerSeek.hunted(body);
        if (hunted != null) return "seeking " + hunted.getName().getString();
        long wait = ColonyPlayerSeek.ignoringTicks(body);
        if (wait > 0) return "ignoring players (" + ((wait + 19) / 20) + " s)";
        int range = ColonyPlayerSeek.range();
        if (range <= 0) return "never seeks players (thrall_seek_player_range 0)";
        if (!(body instanceof PathfinderMob)) return "cannot walk to players";
        Player near = ColonyPlayerSeek.nearest(body);
        return near == null ? "no survival or adventure player within " + range + " blocks"
                : "about to roll for " + near.getName().getString() + " ("
                        + Math.round(ColonyPlayerSeek.chance(body) * 100.0) + "% chance)";
    }

    public static String thrallDoing(Mob thrall) {
        LivingEntity prey = ColonyThralls.preyOf(thrall);
        if (prey != null) return "attacking " + prey.getName().getString();
        String seek = seekPlayers(thrall);
        // Callers match the "seeking " prefix. A hunt is reported alone; any other state gets the
        // thrall's default behaviour appended.
        return seek.startsWith("seeking ") ? seek : seek + "; running from its Core";
    }

    public static String sickDoing(Mob sick) {
        String seek = seekPlayers(sick);
        // This uses the same prefix test as thrallDoing, but a sick mob that is not hunting is
        // described as wandering rather than fleeing.
        return seek.startsWith("seeking ") ? seek : seek + "; going its own way";
    }

    public static List<Component> describeThrall(ServerLevel level, Mob thrall) {
        List<Component> lines = new ArrayList<>();
        // The thrall data may be null. The header then says "of no colony" and the tree countdown
        // is left out.
        ColonyThralls.Thrall data = ColonyThralls.of(thrall);
        long now = level.getGameTime();

        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(thrallName(thrall)).withStyle(ChatFormatting.DARK_PURPLE))
                .append(Component.literal(" at " + pos(thrall.blockPosition())
                        + ", health " + (int) thrall.getHealth() + "/" + (int) thrall.getMaxHealth()
                        + (data == null || data.core().isEmpty() ? ", of no colony"
                                : ", of the colony at " + pos(data.core().get())))
                        .withStyle(ChatFormatting.GRAY)));

        LivingEntity prey = ColonyThralls.preyOf(thrall);
        // Shows the current prey, or the thrall sight radius cut to whole blocks when nothing is
        // in sight.
        lines.add(line("Fighting", prey == null
                ? "nothing in sight (within " + (int) ColonyThralls.sight() + " blocks)"
                : prey.getName().getString() + " at " + pos(prey.blockPosition()),
                prey == null ? ChatFormatting.DARK_GRAY : ChatFormatting.RED));

        String seek = seekPlayers(thrall);
        // The row turns red only while a player is actually being sought.
        lines.add(line("Players", seek, seek.startsWith("seeking ") ? ChatFormatting.RED : ChatFormatting.WHITE));
        // The roll's odds next to the roll's result.
        lines.add(line("Its chance", Math.round(ColonyPlayerSeek.chance(thrall) * 100.0)
                        + "% when it notices a survival or adventure player; a no ignores players for "
                        + (ColonyPlayerSeek.retryTicks() / 20) + " s",
                ChatFormatting.GRAY));
        if (data != null) {
            // The arguments are swapped on purpose: ago(turnsAt, now) gives the time left until
            // turnsAt, and it reads "0 s" once that moment has passed.
            lines.add(line("Becomes a tree in", ago(data.turnsAt(), now), ChatFormatting.GRAY));
        }

        Path path = thrall.getNavigation().getPath();
        // This is the shorter route row used for thralls and sick mobs. It never reports an
        // unreachable end.
        lines.add(path == null || path.isDone() ? line("Route", "not walking anywhere", ChatFormatting.DARK_GRAY)
                : line("Route", (path.getNodeCount() - path.getNextNodeIndex()) + " steps to "
                        + pos(path.getTarget()), ChatFormatting.GREEN));
        return lines;
    }

    public static List<Component> describeSick(ServerLevel level, Mob sick) {
        List<Component> lines = new ArrayList<>();
        // The colony mark may be null, and the header then says "of no colony".
        BlockPos mark = CoreMustGrow.colonyOf(sick);

        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(sickName(sick)).withStyle(ChatFormatting.DARK_GREEN))
                .append(Component.literal(" at " + pos(sick.blockPosition())
                        + ", health " + (int) sick.getHealth() + "/" + (int) sick.getMaxHealth()
                        + (mark == null ? ", of no colony" : ", of the colony at " + pos(mark)))
                        .withStyle(ChatFormatting.GRAY)));

        String seek = seekPlayers(sick);
        lines.add(line("Players", seek, seek.startsWith("seeking ") ? ChatFormatting.RED : ChatFormatting.WHITE));
        lines.add(line("Its chance", Math.round(ColonyPlayerSeek.chance(sick) * 100.0)
                        + "% when it notices a survival or adventure player; a no ignores players for "
                        + (ColonyPlayerSeek.retryTicks() / 20) + " s",
                ChatFormatting.GRAY));

        // The remaining effect duration is shown in whole seconds rounded up. The line is left out
        // when the effect is absent.
        MobEffectInstance effect = sick.getEffect(CoreMustGrow.effect());
        if (effect != null) {
            lines.add(line("Sick for", ((effect.getDuration() + 19) / 20) + " s more", ChatFormatting.GRAY));
        }

        Path path = sick.getNavigation().getPath();
        lines.add(path == null || path.isDone() ? line("Route", "not walking anywhere", ChatFormatting.DARK_GRAY)
                : line("Route", (path.getNodeCount() - path.getNextNodeIndex()) + " steps to "
                        + pos(path.getTarget()), ChatFormatting.GREEN));
        return lines;
    }

    /** The report matching what the mob is: a thrall, a sick mob or a colony unit. */
    public static List<Component> describe(ServerLevel level, Mob mob) {
        // Dispatch follows the same order as oneLine: thrall, then sick, then a colony unit.
        // Anything else is treated as a unit.
        return isThrall(mob) ? describeThrall(level, mob)
                : isSick(mob) ? describeSick(level, mob) : describeUnit(level, mob);
    }

    // ------------------------------------------------------------------------ colony guardians & vines

    /** Guardians and wrapping vines, which have their own reports read from {@link Phase8Readout}. */
    public static boolean isCreature(Entity entity) {
        return entity instanceof CoreGuardianEntity || entity instanceof CoreVineEntity;
    }

    /** The civic name with a short id tail, so two Guardians are told apart. */
    public static String creatureName(Entity creature) {
        // The same four-hex-digit UUID tail as shortName, so a Guardian and a unit with matching
        // digits also share a tail.
        String id = " " + creature.getUUID().toString().substring(0, 4);
        if (creature instanceof CoreGuardianEntity guardian) {
            // Level 0 or below means the Guardian has not been given its level yet, so no roman
            // numeral is printed.
            int lvl = guardian.guardianLevel();
            return (lvl > 0 ? "Guardian " + CoreGuardianEntity.roman(lvl) : "Guardian (being made)") + id;
        }
        if (creature instanceof CoreVineEntity) return "Wrapping Vine" + id;
        return kind(creature) + id;
    }

    /** One creature's line: who it is, then what it is doing. */
    public static String creatureLine(LivingEntity creature) {
        if (creature instanceof CoreGuardianEntity guardian) {
            return creatureName(guardian) + ": " + Phase8Readout.guardianDoing(guardian);
        }
        if (creature instanceof CoreVineEntity vine) {
            return creatureName(vine) + ": " + Phase8Readout.vineDoing(vine);
        }
        // Any Mob that is neither a Guardian nor a vine reuses the unit, thrall or sick line. A
        // non-Mob gets only its name.
        return creature instanceof Mob mob ? oneLine(mob) : creatureName(creature);
    }

    private static MutableComponent creatureHeader(ServerLevel level, LivingEntity creature) {
        Optional<CoreBlockEntity> core = core(level, creature);
        // A shared header for Guardians and vines. It names the owning Core by seat and phase,
        // unlike the unit header, which gives only the phase.
        return Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(creatureName(creature)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" at " + pos(creature.blockPosition())
                        + ", health " + (int) creature.getHealth() + "/" + (int) creature.getMaxHealth()
                        + core.map(c -> ", of the colony at " + pos(c.seat())
                                + " (" + c.phase().component().getString() + ")").orElse(", of no colony"))
                        .withStyle(ChatFormatting.GRAY));
    }

    /** What a Guardian of each level does. */
    private static String guardianWays(int level) {
        // The default arm covers level 0 and anything outside 1 to 4, and describes a Guardian
        // that is still being made.
        return switch (level) {
            case 1 -> "an acidic bite; spins the Sap Webs round the Core; eats only to heal";
            case 2 -> "brute strength: a heavy bite, breaks weak blocks in its way; lives in the caves under the Core";
            case 3 -> "the healer, a nomad: rests by an Ascended Tree a day, spits sap on the colony's hurt "
                    + "units, vines, worms, Guardians and trees, hunts on sight (no web)";
            case 4 -> "a stunning bite (1 s); lives by the heart, inside the dome";
            default -> "still being made: it eats what its colony brings it, then its chrysalis decides its level";
        };
    }

    /** Where the Guardian is in eating, in words. */
    static String guardianMeals(CoreGuardianEntity guardian) {
        int eaten = guardian.eaten();
        int lvl = guardian.guardianLevel();
        return switch (guardian.state()) {
            // Seconds of feeding left are ceil((feedTicks - stateTicks) / 20), clamped at 0. For
            // example, feedTicks 200 and stateTicks 150 give (50 + 19) / 20 = 3 s. Target and
            // level are raised to at least 1 so roman() always gets a positive level.
            case FEEDING -> "fed " + eaten + " of " + guardian.goal() + " toward Guardian "
                    + CoreGuardianEntity.roman(Math.max(1, guardian.target())) + " ("
                    + Math.max(0, (guardian.feedTicks() - guardian.stateTicks() + 19) / 20)
                    + " s of its feeding left)";
            case CHRYSALIS -> "ate " + eaten + ": becoming Guardian " + CoreGuardianEntity.roman(Math.max(1, lvl));
            // A settled Guardian that is hurt asks for one meal. Otherwise level 1 eats only to
            // heal, and higher levels eat nothing more.
            default -> "ate " + eaten + " as it was made: Guardian " + CoreGuardianEntity.roman(Math.max(1, lvl))
                    + " for good" + (guardian.mealsWanted() > 0 ? "; hurt: wants 1 meal to heal (each heals it to full)"
                            : lvl == 1 ? "; eats only to heal" : "; eats nothing more");
        };
    }

    private static String anchor(@Nullable GuardianWeb.Anchor anchor) {
        // A missing anchor prints "?", so a half-planned orb still renders.
        return anchor == null ? "?" : anchor.kind().name().toLowerCase(Locale.ROOT);
    }

    /** The large web: what it is, how much of it is laid, whether it is shown. */
    static String guardianWeb(CoreGuardianEntity guardian) {
        int cells = guardian.largeWeb().size();
        // Level 3 returns early, so its web plan, cells, Sap Webs, pit and stuck items are never
        // described. Only the rest tree and the last tree are shown.
        if (guardian.guardianLevel() == 3) {
            // The nomad spins no large web.
            return "none (a nomad: no large web, no Sap Webs)"
                    + (guardian.restTree() == null ? "" : "; rest tree at " + pos(guardian.restTree())
                            + (guardian.lastTree() == null ? "" : ", the last at " + pos(guardian.lastTree())));
        }
        GuardianWeb.Plan plan = guardian.webPlan();
        // An orb shows its diameter to one decimal: radius 2.34 gives 4.68, times 10 is 46.8,
        // rounded to 47, which prints "4.7". A sheet names no size, and no plan adds no phrase at
        // all.
        String kind = plan == null ? ""
                : plan.kind() == LargeWebBlockEntity.Kind.ORB
                        ? "an orb " + (Math.round(plan.radius() * 2.0 * 10) / 10.0) + " across "
                                + "(" + anchor(plan.a()) + " to " + anchor(plan.b()) + "), "
                        : "a sheet over the ground, ";
        String web = cells == 0 ? "no large web spun"
                : "its large web: " + kind + cells + " cells laid, "
                        + (guardian.webShown() ? "shown (something touched it lately)" : "hidden");
        // The Sap Web count, pit state and stuck items are appended only when they apply to this
        // Guardian.
        if (guardian.spinsWebs()) {
            web += "; Sap Webs: " + guardian.webs().size() + " of " + CoreGuardianEntity.webCap();
        }
        if (guardian.livesInCaves()) {
            web += guardian.pitDiggingAt() != null ? "; digging its pit trap"
                    : guardian.pitLid().isEmpty() ? "; no pit trap"
                            : "; its pit trap's lid spun (sprung " + guardian.lidsSprung() + " time(s))";
        }
        if (!guardian.stuckItems().isEmpty()) {
            web += "; " + guardian.stuckItems().size() + " item(s) stuck to it";
        }
        return web;
    }

    /** The whole crosshair report for a Guardian. */
    public static List<Component> describeGuardian(ServerLevel level, CoreGuardianEntity guardian) {
        List<Component> lines = new ArrayList<>();
        lines.add(creatureHeader(level, guardian));
        int lvl = guardian.guardianLevel();
        // The Kind row pairs the readout's kind name with the ways text for the same level.
        lines.add(line("Kind", Phase8Readout.guardianKind(lvl) + " - " + guardianWays(lvl), ChatFormatting.LIGHT_PURPLE));
        String home = Phase8Readout.guardianHome(guardian);
        // The readout's "home: " prefix is removed because the row label already says Home. The
        // home block position is added when the Guardian has one.
        lines.add(line("Home", (home == null ? "-" : home.startsWith("home: ") ? home.substring("home: ".length()) : home)
                + (guardian.home() == null ? "" : " (" + pos(guardian.home()) + ")"), ChatFormatting.WHITE));
        lines.add(line("Meals", guardianMeals(guardian), ChatFormatting.WHITE));
        lines.add(line("Web", guardianWeb(guardian), ChatFormatting.WHITE));
        lines.add(line("Doing", Phase8Readout.guardianDoing(guardian), ChatFormatting.AQUA));
        // The thoughts come from peek(), which may be null. The helper handles that case.
        thoughts(lines, UnitMind.peek(guardian), level.getGameTime());
        return lines;
    }

    /** The whole crosshair report for a wrapping vine. */
    public static List<Component> describeVine(ServerLevel level, CoreVineEntity vine) {
        List<Component> lines = new ArrayList<>();
        lines.add(creatureHeader(level, vine));
        lines.add(line("Kind", Phase8Readout.vineKind(vine) + " - " + (vine.upgraded()
                ? "longer, lower, harder to see, a surer grapple"
                : "whips what comes near, grapples it and squeezes it; holds it unhurt for a Guardian that wants a meal"),
                ChatFormatting.LIGHT_PURPLE));
        LivingEntity held = vine.held();
        if (held == null) {
            lines.add(line("Holding", "nothing", ChatFormatting.DARK_GRAY));
        } else {
            int heldTicks = vine.heldTicks();
            int after = CoreVineEntity.grappleDamageAfterTicks();
            // A vine holding for a Guardian never squeezes. Otherwise the squeeze starts once
            // heldTicks passes the threshold. With a threshold of 60 and 25 ticks held, it reads
            // "in 2 s"; at exactly the threshold it reads "in 0 s".
            String how = vine.keptForGuardianNow() ? "for a Guardian (not squeezed)"
                    : heldTicks > after ? "squeezing it"
                            : "squeezing it in " + Math.max(0, (after - heldTicks + 19) / 20) + " s";
            lines.add(line("Holding", held.getName().getString() + " since " + (heldTicks / 20)
                    + " s ago, " + how, ChatFormatting.RED));
            // Shows the struggle progress against the hit count and time window that free the held
            // creature, with the window in whole seconds.
            lines.add(line("Struggles", vine.struggleCount() + " of the " + CoreVineEntity.struggleHits()
                    + " hits from inside within " + (CoreVineEntity.struggleTicks() / 20)
                    + " s that break its hold", ChatFormatting.GRAY));
        }
        lines.add(line("Doing", Phase8Readout.vineDoing(vine), ChatFormatting.AQUA));
        thoughts(lines, UnitMind.peek(vine), level.getGameTime());
        return lines;
    }

    private static void thoughts(List<Component> lines, @Nullable UnitMind mind, long now) {
        // Null-tolerant version of describeUnit's thought rows, used for Guardians and vines. It
        // prints the current thought without a target, then every history entry on its own line
        // rather than the first four.
        UnitMind.Thought thought = mind == null ? null : mind.current();
        lines.add(line("Thinking", thought == null ? "(nothing recorded yet)"
                : thought.text() + " (for " + ago(now, thought.since()) + ")", ChatFormatting.WHITE));
        List<UnitMind.Thought> earlier = mind == null ? List.of() : mind.history();
        if (!earlier.isEmpty()) {
            lines.add(Component.literal(" Last thoughts:").withStyle(ChatFormatting.GRAY));
            for (UnitMind.Thought old : earlier) {
                lines.add(Component.literal("  - " + old.text() + " (" + ago(now, old.since()) + " ago)")
                        .withStyle(ChatFormatting.DARK_GRAY));
            }
        }
    }

    /** The crosshair report for any colony creature (a Guardian or a vine has its own face). */
    public static List<Component> describeAny(ServerLevel level, LivingEntity entity) {
        // Guardians and vines get their own reports. Other Mobs go through describe, and any other
        // living entity gets an empty list.
        if (entity instanceof CoreGuardianEntity guardian) return describeGuardian(level, guardian);
        if (entity instanceof CoreVineEntity vine) return describeVine(level, vine);
        return entity instanceof Mob mob ? describe(level, mob) : List.of();
    }

    /** The report as plain text, newline-joined. */
    public static String plain(List<Component> lines) {
        // Flattens each component to its text and joins them with newlines, dropping all colour.
        return String.join("\n", lines.stream().map(Component::getString).toList());
    }

    // ------------------------------------------------------------------------ the orders a unit could take

    /** The job kinds worth printing before a long tail is summarized. */
    private static final int MAX_JOBS = 10;

    /**
     * The colony's open orders grouped by kind, each with whether this unit could take it, and if not, why.
     */
    private static List<Component> possibleOrders(CoreBlockEntity core, Mob unit) {
        List<Component> lines = new ArrayList<>();
        // Only jobs whose state is not terminal are considered. An empty list short-circuits to a
        // single "no open jobs" row.
        List<ColonyJob> open = core.colonyJobs().stream().filter(job -> !job.state().isTerminal()).toList();
        if (open.isEmpty()) {
            lines.add(line("Could take", "the colony has no open jobs", ChatFormatting.DARK_GRAY));
            return lines;
        }
        // rows in first-seen order, each counted; a row is the job label with its priority and the verdict
        record Row(String label, String verdict, ChatFormatting color) {}
        // The local Row record compares by label, verdict and colour. Identical jobs with the same
        // verdict therefore collapse into one row with a count, kept in first-seen order by the
        // LinkedHashMap.
        LinkedHashMap<Row, Integer> rows = new LinkedHashMap<>();
        // One order of the row to reason about: N stock orders are one total, not N of them.
        HashMap<Row, ColonyJob> sample = new HashMap<>();
        for (ColonyJob job : open) {
            String verdict;
            ChatFormatting color;
            // The verdict is picked in order: this unit's own claim, another unit's active claim,
            // a blocked job waiting on dependencies, then the unit's own reasons. A claim whose
            // state has no active claim falls through to the later checks.
            if (job.claim() != null && job.claim().assignee().id().equals(unit.getUUID())) {
                verdict = "its current order";
                color = ChatFormatting.AQUA;
            } else if (job.claim() != null && job.state().hasActiveClaim()) {
                verdict = "taken by " + shortName(job.claim().assignee());
                color = ChatFormatting.DARK_GRAY;
            } else if (job.state() == ColonyJobState.BLOCKED) {
                verdict = "waiting for " + job.dependencies().size() + " earlier job(s) to finish";
                color = ChatFormatting.DARK_GRAY;
            } else {
                // A non-null reason always means red "no". The two green verdicts differ only in
                // whether the Core allows taking the job only at the Core Tree.
                String why = whyNot(core, unit, job);
                if (why != null) {
                    verdict = "no: " + why;
                    color = ChatFormatting.RED;
                } else if (core.takenOnlyAtCore(unit, job)) {
                    verdict = "it could take this at the Core Tree (orders are handed out there before Phase 4)";
                    color = ChatFormatting.GREEN;
                } else {
                    verdict = "it could take this";
                    color = ChatFormatting.GREEN;
                }
            }
            // The label carries priority but not state. The state is already expressed by the
            // verdict, so it does not need to split rows.
            Row row = new Row(jobLabel(job) + " [" + job.priority().name().toLowerCase(Locale.ROOT) + "]",
                    verdict, color);
            rows.merge(row, 1, Integer::sum);
            sample.putIfAbsent(row, job);
        }
        lines.add(Component.literal(" Could take (" + open.size() + " open jobs):")
                .withStyle(ChatFormatting.GRAY));
        // ArrayList.sort is stable, so rows of equal colour rank keep their first-seen order. Aqua
        // goes first, then green, then red; gray rows last.
        List<Map.Entry<Row, Integer>> ordered = new ArrayList<>(rows.entrySet());
        // its own order first, then what it could take, then what it cannot, then the rest
        ordered.sort(Comparator.comparingInt(entry -> entry.getKey().color == ChatFormatting.AQUA ? 0
                : entry.getKey().color == ChatFormatting.GREEN ? 1
                : entry.getKey().color == ChatFormatting.RED ? 2 : 3));
        int shown = 0;
        for (Map.Entry<Row, Integer> row : ordered) {
            // The counter is compared before it is incremented. Ten rows print, and the eleventh
            // triggers the summary: 13 kinds show 10 rows, then "... 3 more kinds". With exactly
            // ten rows no summary is printed.
            if (shown++ == MAX_JOBS) {
                lines.add(Component.literal("  ... " + (rows.size() - MAX_JOBS) + " more kinds")
                        .withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
            // The sample is the first job seen for the row. Stock orders print "xN orders
            // (done/wanted together)", while other repeats print just "xN".
            String together = ordersTogether(sample.get(row.getKey()), row.getValue());
            String times = row.getValue() < 2 ? ""
                    : together == null ? " x" + row.getValue()
                    : " x" + row.getValue() + " orders (" + together + " together)";
            lines.add(Component.literal("  - " + row.getKey().label + times + " ").withStyle(ChatFormatting.WHITE)
                    .append(Component.literal(row.getKey().verdict).withStyle(row.getKey().color)));
        }
        return lines;
    }

    /** Why this unit cannot take the job, or {@code null} when it can. */
    private static String whyNot(CoreBlockEntity core, Mob unit, ColonyJob job) {
        // Each crew type answers with its own whyNotJob. Every other unit that reaches here gets
        // the fixed launcher reason.
        if (unit instanceof CoreWorkerEntity worker) return worker.whyNotJob(core, job);
        if (unit instanceof CoreBruteEntity brute) return brute.whyNotJob(core, job);
        if (unit instanceof CoreBargeEntity barge) return barge.whyNotJob(core, job);
        return "Seedpod Launchers only guard";
    }

    /** The simple goal-class name in plain words: {@code CorePatrolGoal} -> {@code patrolling}. */
    private static String goalName(String simpleName) {
        // Known goal classes get fixed words. For others, every "Goal" substring is removed, a
        // space goes between each lowercase letter and the capital after it, and the result is
        // lower-cased: "WaterAvoidingRandomStrollGoal" becomes "water avoiding random stroll".
        return switch (simpleName) {
            case "CorePatrolGoal" -> "patrolling";
            case "CoreEscortGoal" -> "escorting";
            case "MeleeAttackGoal", "ZombieAttackGoal", "CoreBruteAttackGoal" -> "melee attack";
            case "RangedBowAttackGoal", "CoreBargeBowGoal" -> "shooting";
            case "FloatGoal" -> "swimming";
            case "LookAtPlayerGoal" -> "looking at a player";
            case "RandomLookAroundGoal" -> "looking around";
            default -> simpleName.replace("Goal", "")
                    .replaceAll("([a-z])([A-Z])", "$1 $2").toLowerCase(Locale.ROOT);
        };
    }

    // ------------------------------------------------------------------------ the colony

    /** The whole-colony report (phase, biomass, units, jobs, demand, land). */
    public static List<Component> describeCore(CoreBlockEntity core) {
        // This is the chat version, headed by the "[Colony Lens] " tag.
        return coreReport(core, true, "[Colony Lens] ");
    }

    /** The same report as {@link #describeCore}. */
    public static List<Component> describeCoreFull(CoreBlockEntity core) {
        return describeCore(core);
    }

    /**
     * The colony report as plain sentences, then the facts; {@code tag} heads the first line unless it is
     * empty. Empty when the Core is not in a server level.
     */
    public static List<Component> coreReport(CoreBlockEntity core, boolean full, String tag) {
        List<Component> lines = new ArrayList<>();
        // The level must be a ServerLevel, because units, guardians and players are looked up in
        // it. Without one the list stays empty.
        if (!(core.getLevel() instanceof ServerLevel level)) {
            return lines;
        }
        // An empty tag starts from an empty component, so the first line begins straight with
        // "Core Tree at".
        MutableComponent head = tag.isEmpty() ? Component.empty()
                : Component.literal(tag).withStyle(ChatFormatting.GOLD);
        lines.add(head.append(Component.literal("Core Tree at " + pos(core.seat()))
                .withStyle(ChatFormatting.YELLOW)));

        // The first lines answer what a creative player came here for: what the colony is doing, where it is
        // going and what keeps stopping it. Everything after is facts.
        lines.add(sentence(stageLine(core), ChatFormatting.WHITE));
        // The irritation sentence is optional and sits between the doing line and the facts, so it
        // shows near the top when present.
        lines.add(sentence(doingLine(core, level), ChatFormatting.AQUA));
        String irritation = irritationLine(core, level);
        if (irritation != null) {
            lines.add(sentence(irritation, ChatFormatting.RED));
        }

        lines.addAll(coreFacts(core, level));
        // The scaling sentence always comes last, after every fact row.
        lines.add(sentence(scalingLine(core), ChatFormatting.GRAY));
        return lines;
    }

    /** A sentence line: indented and coloured. */
    private static MutableComponent sentence(String text, ChatFormatting color) {
        // A single leading space indents the sentence to match the " Label: " rows.
        return Component.literal(" " + text).withStyle(color);
    }

    /** "a, b and c" — the list shape every Lens sentence joins with. */
    static String joinAnd(List<String> parts) {
        // Empty gives "", one part gives that part, two give "a and b", and four give "a, b, c and
        // d", with no comma before "and".
        return parts.size() <= 1 ? (parts.isEmpty() ? "" : parts.get(0))
                : String.join(", ", parts.subList(0, parts.size() - 1)) + " and " + parts.get(parts.size() - 1);
    }

    /** "the" becomes "The": the Lens's sentences all open with a capital. */
    private static String capitalized(String text) {
        // Only the first character is upper-cased; empty input comes back unchanged.
        return text.isEmpty() ? text : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** A tick count as days, whole when close to whole, else to one decimal. */
    private static String days(long ticks) {
        // One day is 24000 ticks. Within 0.05 of a whole number it prints the rounded day: 24500
        // ticks is 1.02 and prints "1". Otherwise it prints one decimal: 36000 ticks prints "1.5".
        double days = ticks / 24000.0;
        return Math.abs(days - Math.rint(days)) < 0.05
                ? Long.toString(Math.round(days))
                : String.format(Locale.ROOT, "%.1f", days);
    }

    private static String daysWord(long ticks) {
        // The singular is used only when the formatted text is exactly "1", so "0 days" and "1.5
        // days" stay plural.
        String days = days(ticks);
        return days + ("1".equals(days) ? " day" : " days");
    }

    /** Tenths of biomass in the player's unit. */
    private static String sugar(long tenths) {
        // Negative tenths clamp to zero before ColonyBiomass groups them for display.
        return ColonyBiomass.grouped(Math.max(0L, tenths));
    }

    /** The stage line: the phase, and what it still waits for before the next stage. */
    static String stageLine(CoreBlockEntity core) {
        ColonyPhase phase = core.phase();
        // Every stage line starts with the phase's display name and number, then the
        // phase-specific sentence.
        String stage = phase.displayName() + " (Phase " + phase.number() + "). ";
        // A finished colony reports only its end, with the Core's note, and skips every
        // phase-specific requirement.
        if (core.colonyOver()) {
            return stage + "Its heart died: the colony is over" + core.overNote() + ".";
        }
        long sugar = core.biomass().tenths();
        String s = switch (phase) {
            case DEVELOPMENT, INCUBATION, AWAKENING -> {
                // Age, time in the stage and the closed shell are needed besides the biomass.
                List<String> also = new java.util.ArrayList<>();
                // The early phases list their extra conditions only while they are unmet. Age
                // matters only in DEVELOPMENT and stage time only in INCUBATION; the closed shell
                // matters in the two after DEVELOPMENT. Biomass fed this phase, its goal and any
                // undigested amount are always shown.
                if (phase == ColonyPhase.DEVELOPMENT
                        && core.ageTicks() < CoreBlockEntity.developmentDuration()) {
                    also.add(daysWord(CoreBlockEntity.developmentDuration())
                            + " of age (" + days(core.ageTicks()) + " so far)");
                }
                if (phase != ColonyPhase.DEVELOPMENT && !core.initialShellComplete()) {
                    also.add("its shell closed");
                }
                if (phase == ColonyPhase.INCUBATION
                        && core.ticksInPhase() < CoreBlockEntity.incubationDuration()) {
                    also.add(daysWord(CoreBlockEntity.incubationDuration())
                            + " in this stage (" + days(core.ticksInPhase()) + " so far)");
                }
                long digesting = core.biomass().undigestedFed();
                yield "Fed " + sugar(core.fedThisPhase()) + " of "
                        + sugar(core.feedGoal()) + " biomass for the next stage"
                        + (digesting > 0 ? " (" + sugar(digesting) + " more digesting)" : "")
                        + (also.isEmpty() ? "" : "; it also needs " + joinAnd(also)) + ".";
            }
            // REVELATION reads the roots' progress and the hatching threshold against the current
            // biomass.
            case REVELATION -> "Its roots: " + core.coreRoots().fullerStatus(core)
                    + "; it hatches at " + sugar(core.hatchingBiomass())
                    + " biomass once they are full (" + sugar(sugar) + " now).";
            // HATCHING delegates to the sub-core tracker when a server level is present. Otherwise
            // it falls back to comparing biomass with the first SubCore Tree's cost.
            case HATCHING -> core.getLevel() instanceof ServerLevel server
                    ? core.subCores().firstLine(core, server)
                    : "It has " + sugar(sugar) + " of the " + sugar(ColonySubCores.cost())
                            + " biomass its first SubCore Tree costs, which brings the next stage.";
            case SPREADING -> ColonyNames.plural("SubCore Tree") + " standing " + core.subCores().standing()
                    + " of " + CoreBlockEntity.phase7SubCores() + " and biomass " + sugar(sugar)
                    + " of " + sugar(CoreBlockEntity.phase7Biomass()) + " for the next stage.";
            // SEEDING counts Ascended Trees joined against the number the phase-8 creatures need.
            case SEEDING -> ColonyNames.plural("Ascended Tree") + " joined " + core.carcasses().joinedCount()
                    + " of " + core.phase8Creatures().need() + " for the next stage.";
            case GUARDIANS -> {
                // The bloom's need list, with "sugar" shown as "biomass".
                List<String> want = core.bloom().waitingFor(core).stream()
                        .map(need -> need.startsWith("sugar ") ? "biomass " + need.substring("sugar ".length()) : need)
                        .toList();
                // In the bloom's need list, each "sugar " entry is relabelled as biomass. An empty
                // list means nothing is missing.
                yield want.isEmpty() ? "It has all it needs for the next stage."
                        : "For the next stage it still needs " + joinAnd(want) + ".";
            }
            case RISING -> capitalized(core.bloom().status(core)) + ".";
        };
        return stage + s;
    }

    /** What a Core's units are busy with, one phrase per kind. */
    enum Doing {
        /**
         * The boolean splits the kinds into two groups. doingSentence ranks the two groups
         * separately, so gathering never crowds defence and building off the sentence.
         */
        HUNT(true, "hunt"), WOOD(true, "gather wood"), FOOD(true, "gather food"),
        MATTER(true, "gather living matter"), FEED(true, "feed the Core"),
        FIGHT(false, "fighting off what attacks it"), FIRES(false, "putting out fires"),
        REPAIR(false, "repairing the shell"), GROVE(false, "planting the grove"),
        LAIR(false, "digging a lair"), PIT(false, "digging a pit trap"),
        GUARDIAN(false, "making a Guardian"), GRAFT(false, "grafting Core Saplings"),
        GROW(false, "growing new units"), BUILD(false, "building"), DIG(false, "digging"),
        HAUL(false, "carrying loads");

        /** Gathering and feeding turn into biomass; the rest spend or only defend. */
        final boolean biomass;
        final String words;

        Doing(boolean biomass, String words) {
            this.biomass = biomass;
            this.words = words;
        }
    }

    /** What one unit is doing right now, or {@code null} when nothing counts. */
    @Nullable
    static Doing doing(CoreBlockEntity core, Mob unit) {
        // Checks run in order, and the first match decides: hunting, fire duty, breach repair, the
        // kind of an actively claimed job, then fighting a living Enemy or Player. A unit matching
        // none of them is not counted.
        if (ColonyCarry.hunting(unit)) return Doing.HUNT;
        if (core.fires().inSquad(unit) || core.fires().fireFor(unit) != null) return Doing.FIRES;
        if (core.breaches().sentTo(unit) != null) return Doing.REPAIR;
        ColonyJob job = core.claimedJob(unit).orElse(null);
        Doing work = job != null && job.state().hasActiveClaim() ? doing(job) : null;
        if (work != null) return work;
        LivingEntity target = unit.getTarget();
        return target != null && target.isAlive() && (target instanceof Enemy || target instanceof Player)
                ? Doing.FIGHT : null;
    }

    /** A claimed job as a kind of work. */
    @Nullable
    static Doing doing(ColonyJob job) {
        // Feed hauls and grove jobs are matched before the job type, so a grove harvest counts as
        // wood no matter what its type is.
        if (CoreBlockEntity.isFeedHaul(job)) return Doing.FEED;
        if (ColonyGrove.isPlantJob(job)) return Doing.GROVE;
        if (ColonyGrove.isHarvestJob(job)) return Doing.WOOD;
        ColonyJobType type = job.type();
        if (type == ColonyJobType.ITEM) {
            if (job.itemId() == null) return Doing.MATTER;
            // An item job is sorted by a stack built from its item id. Logs count as wood; food or
            // plantable seeds count as food; anything else, including a job with no item, counts
            // as living matter.
            ItemStack item = new ItemStack(BuiltInRegistries.ITEM.get(job.itemId()));
            if (item.is(ItemTags.LOGS)) return Doing.WOOD;
            return item.has(DataComponents.FOOD) || item.is(ItemTags.VILLAGER_PLANTABLE_SEEDS)
                    ? Doing.FOOD : Doing.MATTER;
        }
        // Haul, build and mine map one-to-one. Any other job type counts as nothing.
        if (type == ColonyJobType.HAUL) return Doing.HAUL;
        if (type == ColonyJobType.BUILD) return Doing.BUILD;
        if (type == ColonyJobType.MINE) return Doing.DIG;
        return null;
    }

    /** The crowd's ledger and the line that reads it. */
    public static String doingLine(CoreBlockEntity core, ServerLevel level) {
        // The EnumMap iterates in declaration order, which later settles ties in dominant. Each
        // unit adds at most one count.
        EnumMap<Doing, Integer> counts = new EnumMap<>(Doing.class);
        for (Mob unit : units(level, core)) {
            Doing work = doing(core, unit);
            if (work != null) counts.merge(work, 1, Integer::sum);
        }
        // Guardians being made, and Guardians digging a lair or a pit, are read from the world.
        boolean making = core.phase8Creatures().growth() != null;
        for (CoreGuardianEntity guardian : level.getEntitiesOfClass(CoreGuardianEntity.class,
                new AABB(core.seat()).inflate(128.0),
                candidate -> candidate.isAlive() && core.ownsUnit(candidate))) {
            if (guardian.guardianLevel() <= 0) making = true;
            if (guardian.state() == CoreGuardianEntity.State.DIG) {
                // A digging Guardian counts as PIT when it has a pit position, otherwise as LAIR.
                counts.merge(guardian.pitDiggingAt() != null ? Doing.PIT : Doing.LAIR, 1, Integer::sum);
            }
        }
        if (making) counts.merge(Doing.GUARDIAN, 1, Integer::sum);
        CoreCrafterBlockEntity root = core.graftingRoot();
        if (root != null && root.grafting(core)) counts.merge(Doing.GRAFT, 1, Integer::sum);
        List<CoreGrowthEntity> growths = growths(level, core);
        // GROW is set rather than merged, so it is always the number of living growths owned
        // within range.
        if (!growths.isEmpty()) counts.put(Doing.GROW, growths.size());
        LinkedHashMap<String, Integer> gaining = new LinkedHashMap<>();
        LinkedHashMap<String, Integer> others = new LinkedHashMap<>();
        // Each kind becomes its phrase. A single growth names its kind from index 0, the growth
        // nearest the seat, and several are summarised by count.
        counts.forEach((kind, count) -> {
            String words = kind != Doing.GROW ? kind.words
                    : count == 1 ? "growing a " + growths.get(0).kind().displayName() : "growing " + count + " units";
            (kind.biomass ? gaining : others).put(words, count);
        });
        return doingSentence(gaining, others);
    }

    /**
     * The one sentence. Gaining and the rest compete SEPARATELY: a hundred workers gathering must not push
     * the other work off a list of three.
     */
    public static String doingSentence(Map<String, Integer> gaining, Map<String, Integer> others) {
        // Each group keeps its top three kinds. Only non-gaining work reads as a plain capitalised
        // list; any gaining work leads, and the rest follows after "Also".
        List<String> gain = dominant(gaining);
        List<String> rest = dominant(others);
        if (gain.isEmpty() && rest.isEmpty()) return "Resting: no work under way.";
        if (gain.isEmpty()) return capitalized(joinAnd(rest)) + ".";
        return "Gaining biomass by sending workers to " + joinAnd(gain) + "."
                + (rest.isEmpty() ? "" : " Also " + joinAnd(rest) + ".");
    }

    /** The kinds with the most workers, busiest first, to three: more is a list, and a list is not a sentence. */
    private static List<String> dominant(Map<String, Integer> counts) {
        // Sorted by count, busiest first, and the sort is stable, so ties keep EnumMap order. For
        // example, hunt 1, wood 4, food 4 and feed 2 give "gather wood, gather food and feed the
        // Core".
        List<Map.Entry<String, Integer>> entries = new ArrayList<>(counts.entrySet());
        entries.sort(Comparator.comparingInt(entry -> -entry.getValue()));
        return entries.stream().limit(MOST_DOINGS).map(Map.Entry::getKey).toList();
    }

    /** One family of units with its count and a note on it. */
    public record UnitKind(String name, int count, String note) {
        /**
         * Prints "name: count" with the note in brackets when present. coreFacts builds the same
         * shape by hand with separate colours.
         */
        public String words() {
            return name + ": " + count + (note.isEmpty() ? "" : " (" + note + ")");
        }
    }

    /**
     * The units behind the total count, one family per entry: the basic set, then worms from Phase 3, the
     * wrapping vines and Guardians, and any mites and thralls.
     */
    public static List<UnitKind> unitKinds(CoreBlockEntity core, ServerLevel level) {
        List<UnitKind> kinds = new ArrayList<>();
        LinkedHashMap<String, Integer> mobs = new LinkedHashMap<>();
        // The three crew roles are seeded at zero so they always appear, even with none alive.
        // Other role names, such as launchers or growth kinds, appear only when seen.
        for (String name : List.of("Gardener", "Brute Guard", "Scout Guard")) {
            mobs.put(name, 0);
        }
        for (Mob unit : units(level, core)) {
            mobs.merge(name(unit), 1, Integer::sum);
        }
        mobs.forEach((kindName, count) ->
                kinds.add(new UnitKind(ColonyNames.plural(kindName), count, "")));

        int phase = core.phase().number();
        // Worms are listed from Phase 3 on, with the worm tracker's count and status.
        if (phase >= 3) {
            kinds.add(new UnitKind("Worms", core.worms().out(level), core.worms().status(level)));
        }

        ColonyPhase8Creatures creatures = core.phase8Creatures();
        boolean phase8 = phase >= ColonyPhase.GUARDIANS.number();
        // Vines and Guardians appear from the GUARDIANS phase on, or earlier whenever any already
        // exist. For Guardians, one being grown also counts.
        if (phase8 || !creatures.vines().isEmpty()) {
            kinds.add(new UnitKind("Wrapping Vines", creatures.vines().size(),
                    creatures.vineUpgrade() ? "upgraded" : ""));
        }
        if (phase8 || !creatures.guardians().isEmpty() || creatures.growth() != null) {
            // each Guardian with its level
            List<String> levels = new ArrayList<>();
            // Each tracked Guardian is listed by its roman level, or as "one being made" at level
            // 0. The growth's own line is appended after a semicolon.
            for (UUID id : creatures.guardians()) {
                int lvl = creatures.guardianLevel(id);
                levels.add(lvl > 0 ? CoreGuardianEntity.roman(lvl) : "one being made");
            }
            String note = String.join(", ", levels);
            if (creatures.growth() != null) {
                note += (note.isEmpty() ? "" : "; ") + creatures.growth().line();
            }
            kinds.add(new UnitKind("Guardians", creatures.guardians().size(), note));
        }

        // Mites are counted by a world scan within 128 blocks of the seat, limited to living mites
        // the Core owns. A zero count leaves the family out.
        int mites = level.getEntitiesOfClass(CoreMiteEntity.class,
                new AABB(core.seat()).inflate(128.0),
                mite -> mite.isAlive() && core.ownsUnit(mite)).size();
        if (mites > 0) {
            kinds.add(new UnitKind("Mites", mites, ""));
        }
        // Thralls are counted by ColonyThralls for this Core's seat and id. Like mites, they are
        // listed only when present.
        int thralls = ColonyThralls.aliveOf(level, core.seat(), core.coreId());
        if (thralls > 0) {
            kinds.add(new UnitKind("Thralls", thralls, ""));
        }
        return kinds;
    }

    /** The anger line: who, and how long, so "never settles" can be told from a bug. */
    @Nullable
    static String irritationLine(CoreBlockEntity core, ServerLevel level) {
        List<String> parts = new ArrayList<>();
        GameRules rules = level.getGameRules();
        // When the forgive-dead-players rule is on, personal anger is shown as lasting until death
        // instead of a timer. Timers are whole seconds rounded up.
        boolean forgives = rules.getBoolean(GameRules.RULE_FORGIVE_DEAD_PLAYERS);
        core.angryPlayers().forEach((id, ticks) ->
                parts.add(playerName(level, id) + ": "
                        + (forgives ? "until they die" : ((ticks + 19) / 20) + " s")));
        // Universal anger is reported only when the Core holds a timer and the universal-anger
        // rule is on.
        if (core.universalAngerTicks() > 0
                && rules.getBoolean(GameRules.RULE_UNIVERSAL_ANGER)) {
            parts.add("every survival player: " + ((core.universalAngerTicks() + 19) / 20) + " s");
        }
        long now = level.getGameTime();
        // Vein anger keeps an absolute end tick per player, and only entries still in the future
        // are shown.
        core.veinAnger().nearbyUntil().forEach((id, until) -> {
            if (until > now) {
                parts.add(playerName(level, id) + " near its veins: " + ((until - now + 19) / 20) + " s");
            }
        });
        // The parts are joined so that each one reads as a new "at": "Irritated at X: 12 s; at
        // every survival player: 30 s." Null means no line at all.
        return parts.isEmpty() ? null : "Irritated at " + String.join("; at ", parts) + ".";
    }

    private static String playerName(ServerLevel level, UUID id) {
        // Names come from an online player first, then the server's profile cache, and finally "a
        // player" plus the first eight UUID characters.
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(id);
        if (online != null) return online.getName().getString();
        GameProfileCache cache = level.getServer().getProfileCache();
        return (cache == null ? Optional.<GameProfile>empty() : cache.get(id))
                .map(GameProfile::getName)
                .orElse("a player " + id.toString().substring(0, 8));
    }

    /**
     * The scaling line as a sentence, with the rebuild tally: "Rebuilt 2 times." because a bare "2" means
     * nothing on its own.
     */
    static String scalingLine(CoreBlockEntity core) {
        int rebuilds = core.rebuilds();
        // The rebuild sentence is added only after at least one rebuild, with "time" kept singular
        // for exactly one.
        return capitalized(ColonyDifficulty.statusNote()) + "." + (rebuilds > 0
                ? " Rebuilt " + rebuilds + (rebuilds == 1 ? " time." : " times.") : "");
    }

    /** Secondary facts, one per line. */
    private static List<Component> coreFacts(CoreBlockEntity core, ServerLevel level) {
        List<Component> lines = new ArrayList<>();
        long now = level.getGameTime();
        int phase = core.phase().number();

        // Biomass comes first, with the digest note added straight onto its status.
        lines.add(line("Biomass", core.biomass().status() + core.digestNote(), ChatFormatting.LIGHT_PURPLE));
        if (core.phase() == ColonyPhase.SEEDING) {
            lines.add(line("Next phase", core.phase8Creatures().goalLine(core), ChatFormatting.LIGHT_PURPLE));
        }
        // A blocker, when present, names what stops the next phase number and is shown in red.
        String blocker = core.nextPhaseBlocker();
        if (blocker != null) {
            lines.add(line("Next phase", "Phase " + (phase + 1) + " waits for " + blocker, ChatFormatting.RED));
        }

        // the units: the total, then each family
        List<UnitKind> kinds = unitKinds(core, level);
        // The stuck count covers only linked units in range. Each one's mind is peeked twice, once
        // for the null test and once for the stuck test.
        long stuck = units(level, core).stream()
                .filter(unit -> UnitMind.peek(unit) != null && UnitMind.peek(unit).stuck(now))
                .count();
        // The total is the sum of all families, including the seeded zero rows, worms, vines,
        // Guardians, mites and thralls. It can therefore differ from the units() list that the
        // stuck count uses.
        lines.add(line("Units", kinds.stream().mapToInt(UnitKind::count).sum() + " (" + stuck + " stuck)",
                ChatFormatting.WHITE));
        for (UnitKind kind : kinds) {
            lines.add(Component.literal("   " + kind.name() + ": ").withStyle(ChatFormatting.GRAY)
                    .append(Component.literal(kind.count() + (kind.note().isEmpty() ? "" : " (" + kind.note() + ")"))
                            .withStyle(ChatFormatting.WHITE)));
        }
        // At most 16 growths are listed, nearest to the seat first.
        for (CoreGrowthEntity growth : growths(level, core).stream().limit(16).toList()) {
            lines.add(line("Growing", growth.lensLine(), ChatFormatting.LIGHT_PURPLE));
        }
        if (core.pendingPopulationCount() > 0) {
            lines.add(line("Births waiting for room", String.valueOf(core.pendingPopulationCount()), ChatFormatting.GOLD));
        }
        if (!core.reinforcements().status().isEmpty()) {
            lines.add(line("Rebuilds", core.reinforcements().status(), ChatFormatting.WHITE));
        }
        // The dome row starts at Phase 2; later rows are switched on by hatching, revelation, the
        // grove or the phase number.
        if (phase >= 2) {
            lines.add(line("Dome", core.domeLensLine(), ChatFormatting.WHITE));
        }

        // The late-game lines.
        if (core.hatched()) {
            lines.add(line("Heart", core.colonyOver() ? "dead: the colony is over" : core.heartStatus(), ChatFormatting.LIGHT_PURPLE));
        }
        if (core.hatched()) {
            lines.add(line("SubCore Trees", core.subCores().status(core, level), ChatFormatting.LIGHT_PURPLE));
        }
        if (core.carcasses().count() > 0) {
            lines.add(line("Ascended Trees", core.carcasses().status(level), ChatFormatting.LIGHT_PURPLE));
        }
        if (core.hatched() || core.stockpile().saved()) {
            lines.add(line("Stockpile for death", core.stockpile().status(), ChatFormatting.LIGHT_PURPLE));
        }

        if (core.crafterUpgrades().upgraded() || core.graftingRoot() != null) {
            lines.add(line("Grafting Root", core.crafterUpgrades().status(), ChatFormatting.WHITE));
        }
        if (core.phase().revealed()) {
            lines.add(line("Bulb", core.bulbLensLine(), ChatFormatting.WHITE));
        }
        if (ColonyGrove.growing(core)) {
            lines.add(line("Grove", core.grove().status(), ChatFormatting.WHITE));
        }
        if (phase >= 3) {
            lines.add(line("Light", core.glowPods().status(core, level), ChatFormatting.WHITE));
        }
        if (core.phase().revealed()) {
            lines.add(line("Tendrils", core.tendrils().status(core), ChatFormatting.WHITE));
        }
        if (core.hatched() || core.phase().revealed()) {
            lines.add(line("Root", core.coreRoots().deep().lensLine(core), ChatFormatting.WHITE));
        }
        // The weather line stays off when there is nothing to report.
        String weather = core.weather().lensLine();
        if (weather != null) {
            lines.add(line("Weather", weather, ChatFormatting.WHITE));
        }

        // Claimed counts jobs whose state holds an active claim; blocked counts BLOCKED jobs. Both
        // are taken from the open jobs only.
        List<ColonyJob> open = core.colonyJobs().stream().filter(job -> !job.state().isTerminal()).toList();
        long claimed = open.stream().filter(job -> job.state().hasActiveClaim()).count();
        long blocked = open.stream().filter(job -> job.state() == ColonyJobState.BLOCKED).count();
        lines.add(line("Jobs", open.size() + " open, " + claimed + " being worked, " + blocked + " waiting on other jobs",
                ChatFormatting.WHITE));
        // Rows are keyed by the full text: label, state, priority, holder and last failure. Only
        // truly identical jobs merge.
        LinkedHashMap<String, Integer> rows = new LinkedHashMap<>();
        HashMap<String, ColonyJob> sample = new HashMap<>();
        for (ColonyJob job : open) {
            String row = jobLabel(job) + " [" + job.state().name().toLowerCase(Locale.ROOT) + ", "
                    + job.priority().name().toLowerCase(Locale.ROOT) + "] "
                    + (job.claim() != null && job.state().hasActiveClaim()
                            ? "held by " + shortName(job.claim().assignee()) : "unclaimed")
                    + (job.lastFailure() == null || job.lastFailure().isBlank()
                            ? "" : " - last failure: " + job.lastFailure());
            rows.merge(row, 1, Integer::sum);
            sample.putIfAbsent(row, job);
        }
        int shown = 0;
        for (Map.Entry<String, Integer> row : rows.entrySet()) {
            // The same cap arithmetic as possibleOrders, with 14 rows: a fifteenth kind triggers
            // "... N more kinds" and stops the list.
            if (shown++ == 14) {
                lines.add(Component.literal("  ... " + (rows.size() - 14) + " more kinds")
                        .withStyle(ChatFormatting.DARK_GRAY));
                break;
            }
            String together = ordersTogether(sample.get(row.getKey()), row.getValue());
            lines.add(Component.literal("  - " + row.getKey()
                    + (row.getValue() < 2 ? ""
                        : together == null ? " (x" + row.getValue() + ")"
                        : " (x" + row.getValue() + " orders, " + together + " together)"))
                    .withStyle(ChatFormatting.GRAY));
        }

        // What the colony eats, then the requests it has open.
        lines.add(line("Craves", "living matter (logs, leaves, plants, flesh, bones)",
                ChatFormatting.WHITE));
        // Each wanted request shows progress against its target, item, priority and reason, and
        // its requester type with the first eight UUID characters when it has one.
        for (ColonyRequest request : core.wantedRequests()) {
            lines.add(Component.literal("  - " + core.requestProgress(request) + "/" + request.targetCount()
                    + " " + request.itemId() + " [" + request.priority().name().toLowerCase(Locale.ROOT) + "] "
                    + request.reason()
                    + (request.requester() == null ? ""
                            : " (" + request.requester().type().name().toLowerCase(Locale.ROOT) + " "
                                + request.requester().id().toString().substring(0, 8) + ")"))
                    .withStyle(ChatFormatting.GRAY));
        }

        // The chunk in brackets is the seat's chunk. The exploration clause appears only while the
        // Core names an item its land lacks.
        lines.add(line("Land", core.claims().size() + " claimed chunks around chunk [" + new ChunkPos(core.seat()).x + ", "
                + new ChunkPos(core.seat()).z + "]" + (core.explorationNeed() == null ? ""
                : "; needs " + BuiltInRegistries.ITEM.getKey(core.explorationNeed()).getPath()
                        + " that its land lacks, so Gardeners explore (Brute Guards too in Phase 2, for wood)"),
                ChatFormatting.WHITE));
        lines.add(line("Chunks kept loaded", ColonyChunkTickets.status(core), ChatFormatting.WHITE));
        lines.add(line("Senses", core.worldSense().summary(level, core.seat()), ChatFormatting.LIGHT_PURPLE));

        lines.add(line("Temporary ways", core.temporaryWays().status(core), ChatFormatting.WHITE));

        if (core.breaches().orders() > 0) {
            lines.add(line("Breaches", core.breaches().status(level), ChatFormatting.WHITE));
        }

        // Only while there are fire squads.
        if (core.fires().squads() > 0) {
            lines.add(line("Fires", core.fires().status(level), ChatFormatting.WHITE));
        }
        if (core.lava().known() > 0) {
            lines.add(line("Lava", core.lava().status(), ChatFormatting.WHITE));
        }

        // The last fact is the Core's age in days and its stored XP.
        lines.add(line("Age", daysWord(core.ageTicks()) + " old; " + core.storedXp() + " XP stored", ChatFormatting.WHITE));
        return lines;
    }

    public static List<CoreGrowthEntity> growths(ServerLevel level, CoreBlockEntity core) {
        // Finds living growths the Core owns within 128 blocks of the seat. The list is sorted by
        // squared distance to the seat's centre, nearest first, which doingLine and coreFacts rely
        // on.
        List<CoreGrowthEntity> growths = new ArrayList<>(level.getEntitiesOfClass(CoreGrowthEntity.class,
                new AABB(core.seat()).inflate(128.0),
                growth -> growth.isAlive() && core.ownsUnit(growth)));
        growths.sort(Comparator.comparingDouble(
                growth -> growth.distanceToSqr(Vec3.atCenterOf(core.seat()))));
        return growths;
    }

    // ------------------------------------------------------------------------ the heart

    /** The Heart's report: where it is, whether it lives, and what it does. */
    public static List<Component> describeHeart(ServerLevel level, CoreHeartEntity heart) {
        List<Component> lines = new ArrayList<>();
        Optional<CoreBlockEntity> core = core(level, heart);
        // The Heart header skips health; the Heart's own lens line carries its state.
        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(shortName(heart)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" at " + pos(heart.blockPosition())
                        + core.map(c -> ", " + c.phase().component().getString()).orElse(", no Core Tree"))
                        .withStyle(ChatFormatting.GRAY)));
        lines.add(line("Heart", heart.lensLine(), ChatFormatting.LIGHT_PURPLE));
        lines.add(line("Does", "lashes at what hurts the colony and at hostile mobs within 5 blocks;"
                + " heals the colony's units within 16; if it dies, the colony is over",
                ChatFormatting.GRAY));
        return lines;
    }

    // ------------------------------------------------------------------------ a growth being made

    /** A unit still growing: what it will be and how far along it is. */
    public static List<Component> describeGrowth(ServerLevel level, CoreGrowthEntity growth) {
        List<Component> lines = new ArrayList<>();
        Optional<CoreBlockEntity> core = core(level, growth);
        // Same header shape as describeUnit, followed by the growth's progress line and a fixed
        // note.
        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(shortName(growth)).withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" at " + pos(growth.blockPosition())
                        + ", health " + (int) growth.getHealth() + "/" + (int) growth.getMaxHealth()
                        + core.map(c -> ", " + c.phase().component().getString()).orElse(", no Core Tree"))
                        .withStyle(ChatFormatting.GRAY)));
        lines.add(line("Growing", growth.lensLine(), ChatFormatting.LIGHT_PURPLE));
        lines.add(line("Helpless", "it cannot move or fight; destroyed, the unit inside is lost and the Core"
                + " Tree must replace it", ChatFormatting.GRAY));
        return lines;
    }

    /** The report for any cell of a growing Guardian. */
    public static List<Component> describeGuardianGrowth(ServerLevel level, BlockPos cell) {
        List<Component> lines = new ArrayList<>();
        // The owner is looked up from the cell. With no owner, or no growth on that owner, the
        // report says nothing is growing.
        CoreBlockEntity core = ColonyGuardianGrowth.owner(level, cell);
        ColonyGuardianGrowth growth = core == null ? null : core.phase8Creatures().growth();
        lines.add(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal("Guardian Growth").withStyle(ChatFormatting.YELLOW))
                .append(Component.literal(" at " + pos(cell)
                        + (core == null ? ", no Core Tree's" : ", the Core Tree's at " + pos(core.seat())))
                        .withStyle(ChatFormatting.GRAY)));
        if (growth != null) {
            // Shows the growth's line, its target Guardian level and how many of its cells are
            // currently standing.
            lines.add(line("Growing", growth.line() + " (to become a Guardian "
                    + CoreGuardianEntity.roman(growth.target()) + "; "
                    + growth.standing(level) + " of " + growth.cells().size() + " cells grown)",
                    ChatFormatting.LIGHT_PURPLE));
        } else {
            lines.add(line("Growing", "nothing: no living colony holds it", ChatFormatting.GRAY));
        }
        return lines;
    }

    // ------------------------------------------------------------------------ the overlay's shared data

    /** The colony's living units within 128 blocks of its seat. */
    public static List<Mob> units(ServerLevel level, CoreBlockEntity core) {
        // The box is the seat block inflated 128 on every axis, so it is a cube, not a sphere.
        // Only living CoreLinked mobs the Core owns are kept.
        return level.getEntitiesOfClass(Mob.class,
                new AABB(core.seat()).inflate(128.0),
                unit -> unit instanceof CoreLinked && unit.isAlive() && core.ownsUnit(unit));
    }

    /** What an overlay mark shows. */
    public enum MarkKind { ROUTE, DESTINATION, TARGET, STUCK, NO_ROUTE }

    /**
     * One particle mark: what kind it is, where it goes, and which unit it belongs to, so the
     * overlay can colour routes by role.
     */
    public record Mark(MarkKind kind, Vec3 at, Mob unit) {
    }

    /** Path marks within range of the viewer, across every Lens-visible unit. */
    public static List<Mark> marks(ServerLevel level, Vec3 viewer) {
        long now = level.getGameTime();
        List<Mark> marks = new ArrayList<>();
        // Every living linked unit inside a cube 40 blocks out from the viewer is scanned,
        // whichever Core owns it.
        for (Mob unit : level.getEntitiesOfClass(Mob.class,
                new AABB(viewer, viewer).inflate(RANGE),
                candidate -> candidate instanceof CoreLinked && candidate.isAlive())) {
            Path path = unit.getNavigation().getPath();
            if (path != null && !path.isDone()) {
                // the remaining route, up to 48 nodes
                for (int index = path.getNextNodeIndex();
                        index < path.getNodeCount() && index < path.getNextNodeIndex() + 48; index++) {
                    // Only the unwalked part of the route is marked, from the next node on and at
                    // most 48 nodes. Each mark sits 0.2 above the node's bottom centre.
                    marks.add(new Mark(MarkKind.ROUTE,
                            Vec3.atBottomCenterOf(path.getNodePos(index)).add(0, 0.2, 0), unit));
                }
                if (path.getTarget() != null) {
                    marks.add(new Mark(MarkKind.DESTINATION, Vec3.atCenterOf(path.getTarget()), unit));
                }
            }
            // A thought target is marked whether or not the unit is moving.
            UnitMind mind = UnitMind.peek(unit);
            BlockPos target = mind == null || mind.current() == null ? null : mind.current().target();
            if (target != null) {
                marks.add(new Mark(MarkKind.TARGET, Vec3.atCenterOf(target), unit));
            }
            if (mind != null && mind.stuck(now)) {
                // The stuck mark floats 0.6 blocks above the top of the unit's bounding box.
                marks.add(new Mark(MarkKind.STUCK, unit.position().add(0, unit.getBbHeight() + 0.6, 0), unit));
                BlockPos goal = mind.goal();
                // The straight line is drawn only when a stuck unit has a goal but no unfinished
                // path, or a path that cannot reach.
                if (goal != null && (path == null || path.isDone() || !path.canReach())) {
                    // a straight line toward the goal a stuck unit cannot reach, up to 24 marks
                    Vec3 from = unit.position().add(0, 0.5, 0);
                    Vec3 to = Vec3.atCenterOf(goal);
                    // The mark count is the whole-block distance, capped at 24. At 10.7 blocks
                    // there are 10 marks about 1.07 blocks apart, the last on the goal; under one
                    // block there are none.
                    int steps = (int) Math.min(24, from.distanceTo(to));
                    for (int step = 1; step <= steps; step++) {
                        marks.add(new Mark(MarkKind.NO_ROUTE, from.lerp(to, step / (double) steps), unit));
                    }
                }
            }
        }
        return marks;
    }

    /** Route-mark particle colors by role. */
    private static final DustParticleOptions WORKER_ROUTE =
            new DustParticleOptions(new Vector3f(1.0f, 0.55f, 0.7f), 0.8f); // pink: Gardeners
    private static final DustParticleOptions BRUTE_ROUTE =
            new DustParticleOptions(new Vector3f(0.3f, 0.85f, 0.3f), 0.8f); // green: Brute Guards
    private static final DustParticleOptions BARGE_ROUTE =
            new DustParticleOptions(new Vector3f(0.9f, 0.9f, 0.95f), 0.8f); // near-white: everyone else
    /**
     * Unreachable-goal marks are red and slightly larger than the route dust.
     */
    private static final DustParticleOptions NO_ROUTE =
            new DustParticleOptions(new Vector3f(1.0f, 0.1f, 0.1f), 1.0f);

    /** Draws the Lens's floating marks for one player and names what is under the crosshair. */
    public static void overlay(ServerPlayer player) {
        // Only a player in a ServerLevel gets marks. The marks are rebuilt from scratch on every
        // call.
        if (!(player.level() instanceof ServerLevel level)) return;
        for (Mark mark : marks(level, player.position())) {
            ParticleOptions particle = switch (mark.kind()) {
                case ROUTE -> mark.unit() instanceof CoreWorkerEntity ? WORKER_ROUTE
                        : mark.unit() instanceof CoreBruteEntity ? BRUTE_ROUTE : BARGE_ROUTE;
                case DESTINATION -> ParticleTypes.HAPPY_VILLAGER;
                case TARGET -> ParticleTypes.ELECTRIC_SPARK;
                case STUCK -> ParticleTypes.ANGRY_VILLAGER;
                case NO_ROUTE -> NO_ROUTE;
            };
            // Particles go to this one player only, with the long-distance flag set. Destinations
            // send three with a small spread; every other mark sends one, and the speed is 0.
            level.sendParticles(player, particle, true, mark.at().x, mark.at().y, mark.at().z,
                    mark.kind() == MarkKind.DESTINATION ? 3 : 1, 0.05, 0.05, 0.05, 0.0);
        }
        // The creature under the crosshair names itself in the action bar. The tree is checked last, so a
        // creature in front of it wins.
        LivingEntity looked = lookedAtAny(player);
        // Passing true shows the text in the action bar rather than chat, so it replaces itself on
        // each call instead of filling the log.
        if (looked != null) {
            player.displayClientMessage(Component.literal(creatureLine(looked))
                    .withStyle(ChatFormatting.YELLOW), true);
        } else {
            InfectedCarcassEntity tree = lookedAtTree(player);
            if (tree != null) {
                player.displayClientMessage(Component.literal(treeLine(level, tree))
                        .withStyle(ChatFormatting.YELLOW), true);
            }
        }
    }

    /** The Ascended Tree under the crosshair, if any. */
    @Nullable
    public static InfectedCarcassEntity lookedAtTree(Player player) {
        // Rays from the eye along the view vector to RANGE. The search box is the player's box
        // stretched along the ray and grown by one block, limited to living trees within RANGE
        // squared.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(RANGE));
        EntityHitResult hit = ProjectileUtil
                .getEntityHitResult(player, eye, end,
                        player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                        entity -> entity instanceof InfectedCarcassEntity && entity.isAlive(), RANGE * RANGE);
        return hit != null && hit.getEntity() instanceof InfectedCarcassEntity tree ? tree : null;
    }

    /** One tree's action-bar line: its name, health, and whose colony it belongs to. */
    public static String treeLine(ServerLevel level, InfectedCarcassEntity tree) {
        // A tree's Core is found only among loaded Cores with the same id. A tree without an id
        // belongs to no colony, and an unmatched id is reported as not loaded.
        Optional<CoreBlockEntity> core = tree.coreId() == null ? Optional.empty()
                : LoadedCoreIndex.loaded(level).stream()
                        .filter(c -> tree.coreId().equals(c.coreId())).findFirst();
        String whose = tree.coreId() == null ? "of no colony"
                : core.map(c -> "of the Core Tree at " + pos(c.seat()) + " (" + c.phase().component().getString() + ")")
                      .orElse("of a Core Tree not loaded");
        // Health is rounded up and shown out of 40. A grey tree says its colony withered.
        return tree.treeName() + ": health " + Mth.ceil(tree.health()) + "/40, " + whose
                + (tree.grey() ? ", grey (its colony withered)" : "");
    }

    /** A tree's report: its action-bar line and where it stands. */
    public static List<Component> describeTree(ServerLevel level, InfectedCarcassEntity tree) {
        // The chat form is one line: the action-bar text plus the tree's block position.
        return List.of(Component.literal("[Colony Lens] ").withStyle(ChatFormatting.GOLD)
                .append(Component.literal(treeLine(level, tree)
                        + " | at " + pos(tree.blockPosition())).withStyle(ChatFormatting.YELLOW)));
    }

    /** The colony unit, thrall or sick mob under the player's crosshair (ray-traced, like a vanilla hit). */
    public static Mob lookedAt(Player player) {
        // Same ray as lookedAtTree, filtered to living colony units, thralls and sick mobs.
        // Guardians and vines are not matched unless they are also CoreLinked.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(RANGE));
        EntityHitResult hit = ProjectileUtil
                .getEntityHitResult(player, eye, end,
                        player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                        entity -> entity instanceof Mob
                                && (entity instanceof CoreLinked || isThrall(entity) || isSick(entity))
                                && entity.isAlive(), RANGE * RANGE);
        return hit != null && hit.getEntity() instanceof Mob mob ? mob : null;
    }

    /** Any colony creature under the crosshair: units, thralls, sick mobs, Guardians, vines. */
    public static LivingEntity lookedAtAny(Player player) {
        // The widest filter: creatures of either kind plus every mob lookedAt accepts. The overlay
        // uses it before trying trees.
        Vec3 eye = player.getEyePosition();
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(RANGE));
        EntityHitResult hit = ProjectileUtil
                .getEntityHitResult(player, eye, end,
                        player.getBoundingBox().expandTowards(end.subtract(eye)).inflate(1.0),
                        entity -> entity.isAlive() && (isCreature(entity)
                                || entity instanceof Mob && (entity instanceof CoreLinked || isThrall(entity) || isSick(entity))),
                        RANGE * RANGE);
        return hit != null && hit.getEntity() instanceof LivingEntity living ? living : null;
    }

    /**
     * The colony's land marked in the world: a particle line at every edge between a claimed chunk and an
     * unclaimed one, a little above the ground, drawn only for chunks within 80 blocks of the viewer.
     */
    public static void claimEdges(ServerPlayer player, CoreBlockEntity core) {
        // Needs a ServerLevel, both to check that chunks are loaded and to read the heightmap.
        if (!(player.level() instanceof ServerLevel level)) {
            return;
        }
        ColonyClaims claims = core.claims();
        DustParticleOptions border =
                new DustParticleOptions(
                        new Vector3f(0.02f, 0.02f, 0.02f), 1.6f);

        for (ChunkPos chunk : claims.chunks()) {
            // The distance test uses the player's own Y, so only horizontal distance to the
            // chunk's middle counts.
            if (player.distanceToSqr(chunk.getMiddleBlockX(), player.getY(), chunk.getMiddleBlockZ()) > 80 * 80) {
                continue;
            }
            // The four sides are north, south, west and east. A side is drawn only when the
            // neighbouring chunk is unclaimed, so inner edges between two claimed chunks stay
            // unmarked.
            int[][] sides = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
            for (int[] side : sides) {
                if (claims.claimed(new ChunkPos(chunk.x + side[0], chunk.z + side[1]))) {
                    continue;
                }
                // one particle per block along this edge
                for (int step = 0; step < 16; step++) {
                    // A north or west edge lies on the chunk's min coordinate; a south or east
                    // edge lies on max + 1, the shared boundary line. For chunk (2, 3), the east
                    // edge is x = 48 with z running from 48 to 63.
                    int x = side[0] == 0 ? chunk.getMinBlockX() + step
                            : side[0] < 0 ? chunk.getMinBlockX() : chunk.getMaxBlockX() + 1;
                    int z = side[1] == 0 ? chunk.getMinBlockZ() + step
                            : side[1] < 0 ? chunk.getMinBlockZ() : chunk.getMaxBlockZ() + 1;
                    // An edge block whose chunk is not loaded is skipped before its heightmap is
                    // read.
                    if (!level.hasChunkAt(new BlockPos(x, 0, z))) {
                        continue;
                    }
                    // two rows so the line reads as a fence rather than a rail
                    int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    // The fence sits on the top motion-blocking block, ignoring leaves, with rows
                    // at 0.3 and 1.2 above it.
                    level.sendParticles(player, border, true, x, y + 0.3, z, 1, 0, 0, 0, 0.0);
                    level.sendParticles(player, border, true, x, y + 1.2, z, 1, 0, 0, 0, 0.0);
                }
            }
        }
    }
}
