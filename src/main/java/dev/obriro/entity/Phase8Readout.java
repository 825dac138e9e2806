package dev.obriro.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Plain-words readouts for Guardians and Vines: what they are, where a Guardian's home is, and what they are doing.
 * The server reads its own state; the client says what it can from synced data.
 */
public final class Phase8Readout {
    /**
     * Holds static helpers only.
     */
    private Phase8Readout() {
    }

    /** The Guardian's tier name with its species. */
    public static String guardianKind(int level) {
        // Any level outside 1 to 4, including 0, reads as a Guardian still being made.
        return switch (level) {
            case 1 -> "Guardian I (" + species(1) + ")";
            case 2 -> "Guardian II, the Stalker (" + species(2) + ")";
            case 3 -> "Guardian III, the Tree Warden (" + species(3) + ")";
            case 4 -> "Guardian IV, the Heartwood (" + species(4) + ")";
            default -> "Guardian (still being made)";
        };
    }

    /** The spider species of a tier, or "" for any other level. */
    public static String species(int level) {
        return switch (level) {
            case 1 -> "an orb weaver";
            case 2 -> "a trapdoor spider";
            case 3 -> "a wolf spider";
            case 4 -> "a tarantula";
            default -> "";
        };
    }

    /** Where the Guardian's home is and how far away it is ("home: a web, 11 blocks away"). Null on the client. */
    @Nullable
    public static String guardianHome(CoreGuardianEntity guardian) {
        // Home and rest state are read only on the server, so the client gets no home line.
        if (guardian.level().isClientSide) {
            return null;
        }

        BlockPos home = guardian.home();

        if (home == null) {
            return "no home yet";
        }

        // Rounded to whole blocks: 10.6 reads "11 blocks away", and exactly 1 reads in the
        // singular.
        long away = Math.round(guardian.position().distanceTo(guardian.homeSpot()));
        String blocks = away + (away == 1L ? " block" : " blocks") + " away";

        // A Tree Warden's home is its current rest tree.
        if (GuardianWarden.is(guardian) && guardian.restTree() != null) {
            // A Warden with a rest tree reports its trip or rest by the tree, not the home kind
            // from homePlace.
            if (!guardian.restReached()) {
                return "on the road to its next tree, " + blocks;
            }

            return guardian.byRestTree() ? "home: resting by an Ascended Tree"
                : "home: resting by an Ascended Tree, " + blocks;
        }

        String place = homePlace(guardian);

        return guardian.atHome() ? "home: " + place : "home: " + place + ", " + blocks;
    }

    /** The kind of place the Guardian's home is, without the distance. */
    public static String homePlace(CoreGuardianEntity guardian) {
        BlockPos home = guardian.home();

        if (home == null) {
            return "no home yet";
        }

        return switch (guardian.guardianLevel()) {
            // Without a lair chamber, open sky above the home means the home is still only a web.
            case 2 -> guardian.lairChamber() != null ? "a lair under the Core"
                : guardian.level().canSeeSky(home.above()) ? "a web (no cave yet)" : "a cave";
            case 3 -> guardian.restTree() != null ? "by an Ascended Tree" : "roaming the Sap Web band";
            case 4 -> byTheHeart(guardian, home) ? "by the heart" : "a web (no room by the heart)";
            default -> "a web";
        };
    }

    /** Whether the home lies within 8 blocks of the Core horizontally. */
    private static boolean byTheHeart(CoreGuardianEntity guardian, BlockPos home) {
        BlockPos core = guardian.obriRo$getCorePos();

        if (core == null) {
            return false;
        }

        double dx = home.getX() - core.getX();
        double dz = home.getZ() - core.getZ();

        // Squared distances avoid a root. Example: dx 6 and dz 5 give 61, within 64, so the home
        // counts. Height is ignored, and a missing Core pos gives false.
        return dx * dx + dz * dz <= 8.0 * 8.0;
    }

    /** What the Guardian is doing right now, plus whether it is climbing or healing. The client, with less data,
     *  gives shorter lines. */
    public static String guardianDoing(CoreGuardianEntity guardian) {
        // Withering overrides every other state.
        if (guardian.obriRo$wither().on()) {
            return "withering with its colony";
        }

        boolean server = !guardian.level().isClientSide;
        // The client derives the time in state from game time and stateAt. It is clamped at 0 if
        // stateAt is still ahead of the client's clock.
        int elapsed = server ? guardian.stateTicks()
            : (int) Math.max(0L, guardian.level().getGameTime() - guardian.stateAt());
        String doing = switch (guardian.state()) {
            case DIG -> !server ? "digging"
                : guardian.pitDiggingAt() != null ? "digging its pit trap" : "digging its lair";
            case SPIN -> "spinning a Sap Web";
            case HUNT -> server && guardian.quarry() != null
                ? guardian.quarryOnSightNow() ? "stalking " + name(guardian.quarry())
                    : "hunting " + name(guardian.quarry())
                    + (guardian.quarryFromPitNow() ? ", fallen in its pit" : ", caught in a Sap Web") : "hunting";
            case POUNCE -> server && guardian.preyNow() != null ? "leaping at " + name(guardian.preyNow()) : "leaping";
            case FIGHT -> server && guardian.fighting() != null
                ? "fighting " + name(guardian.fighting()) : "fighting";
            case DRAG -> "dragging " + name(heldBody(guardian, server), "its catch")
                + (guardian.guardianLevel() == 3 ? " to its tree's foot" : " to its web");
            case HOME -> atHomeDoing(guardian, server);
            case FORAGE -> server && guardian.mealNow() != null
                ? "healing: going to eat " + mealName(guardian.mealNow()) : "healing: out for a meal";
            case FEEDING -> server ? "feeding (" + guardian.eaten() + " of " + guardian.goal() + " meals)" : "feeding";
            case CHRYSALIS -> {
                int level = Math.max(1, guardian.guardianLevel());
                yield "in its chrysalis: Guardian " + CoreGuardianEntity.roman(level) + " in "
                    + seconds(CoreGuardianEntity.chrysalisTicks(level) - elapsed) + " s";
            }
            case DOWNED -> !server ? "dead-curled"
                : guardian.reviveBegun()
                    ? "dead-curled, tended: reviving in "
                        + seconds(guardian.reviveTendTicks() - guardian.tendedTicks()) + " s"
                    : "dead-curled: revive within " + seconds(guardian.reviveWindowTicks() - elapsed) + " s";
            case REVIVING -> "reviving in its chrysalis ("
                + seconds(guardian.reviveChrysalisTicks() - elapsed) + " s)";
        };

        if (guardian.climbingFace() != null) {
            doing += ", climbing a wall";
        }

        // A downed Guardian shows no healing suffix, because its line already covers the revive.
        if (server && guardian.healing() && guardian.state() != CoreGuardianEntity.State.DOWNED) {
            doing += ", healing";
        }

        return doing;
    }

    /** What a Guardian in the HOME state is doing: cocooning, hiding, resting or heading home; a Tree Warden
     *  (level 3) instead heals patients and walks between trees. */
    private static String atHomeDoing(CoreGuardianEntity guardian, boolean server) {
        boolean nomad = guardian.guardianLevel() == 3;
        // The server uses its own reference; the client resolves the synced id and keeps it only
        // if it is a living entity.
        LivingEntity pinned = server ? guardian.pinned()
            : guardian.level().getEntity(guardian.pinnedEntityId()) instanceof LivingEntity body ? body : null;

        // Checked before invisibility, so a Guardian cocooning while hidden reads as cocooning.
        if (pinned != null) {
            return "cocooning " + name(pinned) + (nomad ? " at its tree's foot" : " on its web")
                + (server ? " (" + seconds(guardian.cocoonTicks() - guardian.pinTicksNow()) + " s)" : "");
        }

        if (guardian.isInvisible()) {
            return "hiding on its web";
        }

        // The client cannot see patients, trees or the trip home, so everything past this point
        // reads as resting there.
        if (!server) {
            return "resting";
        }

        if (nomad) {
            Entity patient = guardian.warden().patientNow();

            if (patient != null) {
                // A carcass patient is shown under the name players know it by.
                return "spitting sap to heal "
                    + (patient instanceof InfectedCarcassEntity ? "an Ascended Tree" : name(patient));
            }

            if (guardian.home() == null) {
                return "looking for a tree to rest by";
            }

            if (guardian.restTree() == null) {
                return guardian.atHome() ? "resting" : "roaming the Sap Web band";
            }

            if (!guardian.restReached()) {
                return "walking to its next tree";
            }

            return guardian.atHome() ? "resting by its tree" : "going back to its tree";
        }

        if (guardian.home() == null) {
            return "looking for a home";
        }

        if (!guardian.atHome()) {
            return guardian.descendingNow() ? "going down to its lair" : "going home";
        }

        return "resting";
    }

    /** The body the Guardian holds: the server's reference, or resolved by synced id on the client. */
    @Nullable
    private static LivingEntity heldBody(CoreGuardianEntity guardian, boolean server) {
        if (server) {
            return guardian.held();
        }

        Entity resolved = guardian.level().getEntity(guardian.heldEntityId());
        return resolved instanceof LivingEntity body ? body : null;
    }

    private static String mealName(Entity meal) {
        return meal instanceof InfectedCarcassEntity ? "an Ascended Tree" : name(meal);
    }

    /** The Vine's name, marked when upgraded. */
    public static String vineKind(CoreVineEntity vine) {
        return vine.upgraded() ? "Wrapping Vine (upgraded)" : "Wrapping Vine";
    }

    /** What the Vine is doing: withering, upgrading, holding something, travelling, or the action it last made,
     *  else idle. */
    public static String vineDoing(CoreVineEntity vine) {
        if (vine.obriRo$wither().on()) {
            return "withering with its colony";
        }

        boolean server = !vine.level().isClientSide;
        long now = vine.level().getGameTime();

        // A cocooned Vine is upgrading.
        if (vine.cocooned()) {
            // Remaining time is cocoonAt plus cocoonLength minus now, narrowed to int ticks and
            // rounded up by seconds().
            return "in its cocoon, upgrading (" + seconds((int) (vine.cocoonAt()
                + vine.cocoonLength() - now)) + " s)";
        }

        LivingEntity held = server ? vine.held()
            : vine.level().getEntity(vine.heldEntityId()) instanceof LivingEntity body ? body : null;

        if (held != null) {
            if (!server) {
                return "holding " + name(held);
            }

            // Held time is rounded down to whole seconds, unlike seconds(), which rounds up.
            int heldFor = vine.heldTicks() / 20;

            return vine.keptForGuardianNow()
                ? "holding " + name(held) + " for a Guardian (" + heldFor + " s)"
                : "holding " + name(held) + " for " + heldFor + " s";
        }

        if (vine.mode() == CoreVineEntity.Mode.TRAVELING) {
            return "sliding along the veins to a farther spot";
        }

        // An action counts as recent for at least 8 ticks, even when the cooldown is shorter.
        boolean recent = now - vine.actionAt() < Math.max(8, CoreVineEntity.cooldownTicks());

        if (recent && vine.action() == CoreVineEntity.Action.WHIP) {
            return "whipping";
        }

        if (recent && vine.action() == CoreVineEntity.Action.SPIN) {
            return "spinning, throwing everything off";
        }

        return "idle";
    }

    /** What the entity is, or null for anything that is not a Guardian or a Vine. */
    @Nullable
    public static String kind(Entity entity) {
        if (entity instanceof CoreGuardianEntity guardian) {
            return guardianKind(guardian.guardianLevel());
        }

        if (entity instanceof CoreVineEntity vine) {
            return vineKind(vine);
        }

        return null;
    }

    /** The readout lines for the entity: a Guardian's home (server only) and what it is doing, or what a Vine is
     *  doing. Empty for anything else. */
    public static List<String> lines(Entity entity) {
        // Holds two lines at most: a home line, which only the server adds, and a doing line.
        List<String> lines = new ArrayList<>(2);

        if (entity instanceof CoreGuardianEntity guardian) {
            String home = guardianHome(guardian);

            if (home != null) {
                lines.add(home);
            }

            lines.add(guardianDoing(guardian));
        } else if (entity instanceof CoreVineEntity vine) {
            lines.add(vineDoing(vine));
        }

        return lines;
    }

    /** Ticks to whole seconds, rounded up and never negative. */
    static int seconds(int ticks) {
        // Example: 21 ticks give 2 s and 20 give 1 s. A negative remainder, like -30 ticks,
        // truncates to 0 or less and is clamped to 0.
        return Math.max(0, (ticks + 19) / 20);
    }

    private static String name(@Nullable Entity entity) {
        return name(entity, "something");
    }

    /**
     * A null entity reads as the given fallback, "something" by default.
     */
    private static String name(@Nullable Entity entity, String none) {
        return entity == null ? none : entity.getName().getString();
    }
}
