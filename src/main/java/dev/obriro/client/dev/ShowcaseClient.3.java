package dev.obriro.client.dev;
import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyFossilCore;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.CoreHeartEntity;
import dev.obriro.entity.CoreSubCoreEntity;
import dev.obriro.entity.CoreTurretEntity;
import dev.obriro.entity.CoreWorkerEntity;
import dev.obriro.item.CoreDetectorItem;
import dev.obriro.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * Registered on the mod bus for the client dist only, so this class is never loaded on a dedicated
 * server.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShowcaseClient {

    /** One step of the script: runs (possibly over several ticks), returns true when done. */
    @FunctionalInterface
    private interface Step { boolean tick(int elapsed); }

    /**
     * The script is built by appending to this list in call order. A step added here runs in its
     * place among the other steps, not when the method that adds it is called.
     */
    private static final List<Step> steps = new ArrayList<>();
    /**
     * Set only by script steps, and on only for the shots that must show the HUD. Every place that
     * turns it on turns it off again after its shot.
     */
    private static boolean hud;

    /** The plant Hearts, SubCore saplings and flower turrets, by day and at midnight. */
    private static void plantHeartShots(Showcase.Stage s) {
        // The other points are offsets from this one: the dead Heart 5 blocks east, the sapling
        // pair 10 east, and the turret row 4.5 east, 1 up and 7 south.
        Vec3 at = s.at(104.5, 0.0, -31.5);
        Vec3 heart = at;
        Vec3 deadHeart = at.add(5.0, 0.0, 0.0);
        Vec3 sapling = at.add(10.0, 0.0, 0.0);
        Vec3 turrets = at.add(4.5, 1.0, 7.0);
        server(Showcase::placePlantHearts);
        camera(at.add(6.5, 4.5, 17.0), at.add(6.5, 1.0, 2.5));
        // Wants two SubCores by the sapling pair, both Hearts in the box spanning them (grown by
        // 2), and four turrets near the row: shut, half open, open and withered. subCoresNear
        // checks for a missing level itself, and the later null check short-circuits before either
        // level query.
        waitFor("the plant hearts to reach the client",
                () -> subCoresNear(sapling.add(1.5, 0.0, 0.0)) >= 2 && Minecraft.getInstance().level != null
                        && Minecraft.getInstance().level
                        .getEntitiesOfClass(CoreHeartEntity.class, new AABB(heart, deadHeart).inflate(2.0)).size() >= 2
                        && Minecraft.getInstance().level
                        .getEntitiesOfClass(CoreTurretEntity.class, new AABB(turrets, turrets).inflate(6.0)).size() >= 4,
                100);
        // Waiting for every section to be drawn keeps the shot from catching the scene with chunks
        // still missing.
        waitFor("the plant hearts' scene to be drawn",
                () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        waitTicks(20);
        shot("plant_hearts_wide_day",
                "E19 plans B8-B9 in daylight, from the south: back row left to right the tree Heart in its hatched shell, the withered Heart (a grey stump), the SubCore sapling, the withered sapling (bent over); front row the flower turret on Core Shell shut, half open, open and aiming, withered");
        camera(heart.add(0.4, 1.9, 4.8), heart.add(0.0, 1.4, 0.0));
        shot("plant_heart_front_day",
                "The tree Heart from the front (south): four twisted strands of black bark parting round the bruise-purple seed, bruise veins up the split's lips, the dark hollow, buttress roots arching over the shell's rim to the ground, the broken crown with rot leaves (sheet 53_plant3_08)");
        camera(heart.add(-3.4, 2.8, 3.6), heart.add(0.0, 1.3, 0.0));
        shot("plant_heart_three_quarter_day",
                "The tree Heart three-quarter from the south-west and above: the crown's three branches with diseased leaves and buds, the two rot leaf clumps, moss on the strands' broken tops, the roots spreading round the shell");
        camera(heart.add(-4.8, 1.6, -0.3), heart.add(0.0, 1.3, 0.0));
        shot("plant_heart_side_day",
                "The tree Heart from its west side: the strands twisting, the buttress roots, the crown");
        camera(deadHeart.add(-2.4, 2.4, 3.6), deadHeart.add(0.0, 1.0, 0.0));
        shot("plant_heart_dead_day",
                "The withered Heart: a grey stump of dried strands, the seed a dark dried husk in its split, the branches snapped short, no leaves (the approved dead look)");
        camera(sapling.add(1.5, 1.5, 4.6), sapling.add(1.5, 0.8, 0.0));
        shot("plant_subcore_pair_day",
                "The SubCore as the Heart's sapling (left) and withered (right): three slim strands of young bark round a smaller seed, four young branches with leaves and a leaf clump on top, thinner roots; withered, bent over and wilted with two dried leaves hanging, the seed dark");
        camera(sapling.add(-1.6, 1.9, 2.4), sapling.add(0.0, 0.85, 0.0));
        shot("plant_subcore_three_quarter_day",
                "The SubCore sapling close, three-quarter from the south-west: the split and the seed, the young branches and the leaves");
        camera(turrets.add(0.0, 2.0, 6.0), turrets.add(0.0, 0.3, 0.0));
        shot("plant_turrets_row_day",
                "The flower turret on Core Shell, left to right: shut (a rotting bud on its leaf rosette, stowed), half open (rising), open (fully up) with the short pistil leaning toward its shot, withered (petals hanging down the block's sides, grey)");
        camera(turrets.add(0.10000000000000009, 1.4, 2.0), turrets.add(1.5, 0.35, 0.0));
        shot("plant_turret_open_close_day",
                "The open turret close: four big rotting bruise petals drooping over the block's edges, the wet black lining with its spots, the diseased rosette, the short pistil risen 2 px and leaning toward its shot, the stigma's black mouth");
        camera(turrets.add(-2.7, 1.2, 1.8), turrets.add(-1.5, 0.4, 0.0));
        shot("plant_turret_half_close_day",
                "The half-open turret close: the petals parting, the lining showing, the stigma up 1 px");
        camera(turrets.add(3.2, 1.1, 1.9), turrets.add(4.5, 0.1, 0.0));
        shot("plant_turret_dead_close_day",
                "The withered turret close: the dried, ragged grey petals hanging straight down the block's sides, the leaves curled down, the stigma slumped");
        // 18000 is midnight in the vanilla day cycle.
        server(server -> Showcase.setDayTime(server, 18000L));
        // Day time keeps counting across days, so it is taken mod 24000. The window of 17000 to
        // 19000 lets the check pass even if some ticks go by before it runs.
        waitFor("night to reach the client", () -> {
            long time = Minecraft.getInstance().level.getDayTime() % 24000L;
            return time >= 17000L && time <= 19000L;
        }, 100);
        // Same camera as the daytime wide shot, so the day and night pictures line up. The night
        // close-ups below reuse the day cameras for the same reason.
        camera(at.add(6.5, 4.5, 17.0), at.add(6.5, 1.0, 2.5));
        waitTicks(20);
        shot("plant_hearts_wide_night",
                "The same at midnight: the living Heart's seed and the split's veins glow dim yellow-green and bruise, the sapling's smaller seed, the turrets' stigma mouths and lining spots; the withered ones dark");
        camera(heart.add(0.4, 1.9, 4.8), heart.add(0.0, 1.4, 0.0));
        shot("plant_heart_front_night",
                "The tree Heart from the front at midnight: the seed lit dim sickly yellow-green from inside, the bruise veins up the split, a few specks in the leaves");
        camera(sapling.add(-1.6, 1.9, 2.4), sapling.add(0.0, 0.85, 0.0));
        shot("plant_subcore_three_quarter_night", "The SubCore sapling at midnight: its seed's glow in the split");
        camera(turrets.add(0.0, 2.0, 6.0), turrets.add(0.0, 0.3, 0.0));
        shot("plant_turrets_row_night",
                "The turrets at midnight: only the stigma's mouth and the lining's spots glow, dim and sickly (more as the flower opens); the withered one dark");
        camera(turrets.add(0.10000000000000009, 1.4, 2.0), turrets.add(1.5, 0.35, 0.0));
        shot("plant_turret_open_close_night", "The open turret close at midnight");
    }

    /** The Fossil Core ruin from outside, above and inside, then its lectern book page by page. */
    private static void fossilShots(Showcase.Stage s) {
        Vec3 corner = s.at(224.0, -1.0, 124.0);
        // Used only to spot the lectern, whose arrival on the client is taken to mean the ruin's
        // blocks have come in.
        BlockPos lectern = BlockPos.containing(corner.add(5.5, 1.5, 3.5));
        server(Showcase::placeFossilCore);
        camera(corner.add(-4.0, 6.0, -9.0), corner.add(5.5, 3.0, 4.0));
        waitFor("the ruin to reach the client",
                () -> Minecraft.getInstance().level.getBlockState(lectern).is(Blocks.LECTERN), 100);
        waitFor("the ruin to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        shot("fossil_core_outside_day",
                "The Fossil Core ruin from outside, north-west of its doorway (in play it lies deep in the deep dark, its walls in the rock): deepslate bricks and tiles, some cracked or sculk (different in every ruin), grey Infested Ground and Core Shell grown into the walls");
        // The roof comes off after the outside shot, so that picture still shows the closed ruin.
        server(Showcase::openFossilRoof);
        camera(corner.add(5.5, 17.0, -6.0), corner.add(5.5, 1.5, 5.5));
        waitTicks(20);
        shot("fossil_core_above_day",
                "The Fossil Core with its ceiling taken off for the picture, from above the doorway: the fossilized ancient Core (Core Shell, Core Mesh cracks) at the back, grown into the back wall, its grey roots across the floor and the sculk; the lectern facing the doorway, the chest by the fossil, glow lichen, cobwebs, a skull");
        camera(corner.add(5.5, 2.6, 1.6), corner.add(5.5, 2.4, 7.5));
        waitTicks(10);
        shot("fossil_core_inside_day",
                "Inside the Fossil Core from the doorway (ceiling off): the lectern with Records of the Deep in front, the fossil Core behind it, three blocks across");
        // If the book gives no pages, no screen opens. The page steps then find no BookViewScreen
        // and change nothing, but their shots are still queued.
        steps.add((Step) ticks -> {
            BookViewScreen.BookAccess pages = BookViewScreen.BookAccess.fromItem(ColonyFossilCore.book());
            if (pages != null) {
                Minecraft.getInstance().setScreen(new BookViewScreen(pages));
            }
            return true;
        });
        // Pages are numbered from 1 in the shot names and lang keys, but setPage counts from 0.
        for (int page = 1; page <= 7; page++) {
            // A separate local is needed because the lambda can only capture an effectively final
            // variable, and the loop counter is not.
            int index = page - 1;
            steps.add((Step) ticks -> {
                Screen current = Minecraft.getInstance().screen;
                if (current instanceof BookViewScreen book) {
                    book.setPage(index);
                }
                return true;
            });
            shot("fossil_book_page" + page,
                    "The Fossil Core's lectern book \"Records of the Deep\", page " + page
                            + " of 7 (the words are lang/en_us.json's book.core_colony.records_of_the_deep.page" + page + ")");
        }
        // Closes the book so it does not cover the scenes that follow.
        steps.add((Step) ticks -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
    }

    /** The Tree Stage with its mist, then the insanity effect's HUD. */
    private static void treeStageShots(Showcase.Stage s) {
        Vec3 at = s.at(200.5, 0.0, 124.5);
        server(Showcase::placeTrees);
        camera(at.add(-0.5, 3.6, 13.0), at.add(-0.5, 3.0, 0.0));
        waitFor("the SubCores to reach the client", () -> subCoresNear(at) >= 2, 100);
        waitFor("the trees scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                100);
        // build up the mist before the shot
        for (int i = 0; i < 8; i++) {
            // Eight puffs 5 ticks apart give 40 ticks of mist before the shot.
            server(Showcase::puffTrees);
            waitTicks(5);
        }
        shot("subcore_tree_day",
                "The Tree Stage (agent 7B): left a SubCore (since 1.8.8 the Heart's sapling), right a SubCore grown into a tall tree - roots, a trunk of black rot bark with the sapling's strands and glowing seed in it, branches with the Heart's rot leaf clumps (E19 plan B8) - its plume of seeds, and the Tree Stage's mist all round, full here");
        // 1200 ticks is a minute at 20 ticks a second, well past the 30-tick wait. The effect is
        // removed by hand after the shot.
        server(server -> server.getPlayerList().getPlayers()
                .forEach(player -> player.addEffect(new MobEffectInstance(ColonyInsanity.effect(), 1200))));
        // The flag is set inside a step so it changes when the script reaches this point. Setting
        // it directly would turn it on while the script is still being built.
        steps.add((Step) ticks -> {
            hud = true;
            return true;
        });
        waitTicks(30);
        shot("go_away_hud",
                "Go Away From The Core, Run, Fight, Die with the HUD on: the thralls' dark green-purple wash over the whole screen and its icon top right (The Core Must Grow's picture until the plant textures)");
        steps.add((Step) ticks -> {
            hud = false;
            return true;
        });
        server(server -> server.getPlayerList().getPlayers()
                .forEach(player -> player.removeEffect(ColonyInsanity.effect())));
    }

    /**
     * Returns 0 while there is no level, so a wait on it keeps waiting instead of failing. The box
     * reaches 8 blocks each way across and 4 up and down.
     */
    private static int subCoresNear(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0;
        }
        return mc.level.getEntitiesOfClass(CoreSubCoreEntity.class, new AABB(at, at).inflate(8.0, 4.0, 8.0)).size();
    }

    /** The miasma round a carcass tree, thralls close up, then the effect's HUD. */
    private static void phase7Shots(Showcase.Stage s) {
        Vec3 at = s.at(186.5, 0.0, 124.5);
        server(Showcase::placeMiasma);
        camera(at.add(0.0, 3.4, 13.0), at.add(0.0, 1.0, 2.0));
        // Two thralls are expected: the thrall villager and the thrall pig. The plain ones do not
        // count.
        waitFor("the miasma scene to reach the client", () -> cocoonsNear(at, 1.0) >= 1 && thrallsNear(at) >= 2, 100);
        waitFor("the miasma scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                100);
        for (int i = 0; i < 8; i++) {
            server(Showcase::puffMiasma);
            waitTicks(5);
        }
        shot("miasma_day",
                "Phase 7's miasma (Oct 16 evening): a pig's carcass tree breathing its seeds - pale specks turning purple, as the Mites' seeds, thickest round the tree and thinning out toward its reach (12 for a middle-sized body since Oct 17), no hard edge; in front, left to right, a thrall villager (mottled green and purple), a plain villager, a thrall pig, a plain pig");
        camera(at.add(0.0, 1.7, 9.0), at.add(0.0, 0.8, 4.0));
        // Four more puffs keep the mist up for the close shot after the camera moves.
        for (int i = 0; i < 4; i++) {
            server(Showcase::puffMiasma);
            waitTicks(5);
        }
        shot("thralls_close_day",
                "Thralls close up (\"a darker green and purple overlay, which tints them down\"): left to right a thrall villager, a plain one, a thrall pig, a plain one; since Oct 17 a fixed mottle of green and purple blotches over their own skins, see-through, only where the skin is (\"more like a mix of the two\"), steady");
        server(server -> server.getPlayerList().getPlayers()
                .forEach(player -> player.addEffect(new MobEffectInstance(CoreMustGrow.effect(), 1200))));
        steps.add((Step) ticks -> {
            hud = true;
            return true;
        });
        waitTicks(20);
        shot("core_must_grow_hud",
                "The effect \"The Core Must Grow\" with the HUD on: its icon top right (the Mite Infection's picture until the plant textures)");
        // Turned off in its own step after the HUD shot, before the effect is removed.
        steps.add((Step) ticks -> {
            hud = false;
            return true;
        });
        server(server -> server.getPlayerList().getPlayers()
                .forEach(player -> player.removeEffect(CoreMustGrow.effect())));
    }

    /** The Miasma biome painted round the breathing tree, from outside and inside. */
    private static void miasmaBiomeShots(Showcase.Stage s) {
        Vec3 at = s.at(186.5, 0.0, 124.5);
        server(Showcase::paintMiasmaBiome);
        camera(at.add(6.0, 5.0, 30.0), at.add(0.0, 1.0, 0.0));
        waitTicks(40);
        waitFor("the painted scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                100);
        shot("miasma_biome_outside_day",
                "The Miasma biome (1.8.8, E17) from outside: the land round the breathing tree painted as the Miasma - its grass a diseased olive (#5A6328), easing into the plains' green at the edge as between any two biomes; the fog and sky still the plains' out here");
        camera(at.add(2.0, 2.2, 9.0), at.add(-1.0, 2.5, -8.0));
        waitTicks(60);
        waitFor("the inside to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 100);
        shot("miasma_biome_inside_day",
                "Inside the Miasma biome: the fog the miasma's sickly green (#809E4D) and the sky a rot mud (#655645), eased in round the camera as walking into another biome; olive grass, faint seeds drifting in the air (the biome's own, 0.003); in play the mod's thick fog closes in on top of this");
        // The biome is put back before moving on, so later scenes round this spot see the plains
        // again.
        server(Showcase::unpaintMiasmaBiome);
        waitTicks(20);
    }

    /** Captured mobs carried and dragged, then the drag walk. */
    private static void capturedShots(Showcase.Stage s) {
        Vec3 at = s.at(168.5, 0.0, 124.5);
        server(Showcase::placeCaptured);
        camera(at.add(-5.0, 3.4, 7.5), at.add(0.0, 1.3, 0.0));
        // Three captured mobs are expected: the Brute, the Worker and the Barge.
        waitFor("the captured mobs to reach the client", () -> capturedNear(at) >= 3, 100);
        waitFor("the captured scene to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                100);
        waitTicks(20);
        shot("captured_day",
                "A captured mob (Oct 17, \"I want it to actually look like the mob is captured\"): left to right a Brute, a Worker and a Barge facing the camera; the Brute and the Barge carry a skeleton across the back - limp, face down, crosswise, its head hanging, bound by three vine bands in the cocoon's skin; the Worker drags its skeleton behind it (1.8.8)");
        camera(at.add(1.5, 2.6, 5.0), at.add(0.0, 1.5, 0.0));
        shot("captured_close_day",
                "Closer, from the front-right: the two skeletons lying across the backs, the vine bands round their legs, waists and chests");
        camera(at.add(-2.0, 2.2, -4.2), at.add(0.0, 0.4, -0.9));
        shot("captured_drag_day",
                "The Worker drags its captured skeleton (1.8.8, \"B for workers\"): on its back on the ground behind the Worker, feet toward it, head lolled to one side, bound by the vine bands, a dark vine rope from the Worker's right hand to its ankles - L3: the skeleton lies nearer than the rope's reach, so the rope hangs slack, sagging");
        // The drag walk runs straight after the captured shots, as part of the same scene.
        dragShots(s);
    }

    /** A Worker dragging its captured body along a lane: walking, turning, and stopped with the rope slack. */
    private static void dragShots(Showcase.Stage s) {
        Vec3 base = s.at(164.5, 0.0, 131.5);
        server(Showcase::placeDragWalk);
        camera(base.add(2.4, 1.5, 3.9), base.add(2.4, 0.35, 0.0));
        // Gets 200 rather than 100 because the Worker must turn up and be drawn in one wait.
        waitFor("the dragging Worker to reach the client",
                () -> dragger(base) != null && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 200);
        // caught mid-stride, moving east through the frame
        waitFor("the dragging Worker to walk the lane", () -> {
            Entity worker = dragger(base);
            // xo is the x of the previous tick. The worker must be 3.1 to 3.6 blocks east of base
            // and still moving east more than 0.05 a tick, so it is caught mid-stride rather than
            // stopped.
            return worker != null && worker.getX() - base.x > 3.1 && worker.getX() - base.x < 3.6
                    && worker.getX() - worker.xo > 0.05;
        }, 700);
        shotNow("drag_walk_day",
                "L3, the drag with physics: the Worker walks east along the lane (left to right), its skeleton trailing behind it on the ground on its back, feet first, the vine rope from its right hand to the ankles pulled nearly straight");
        camera(base.add(5.6, 5.2, 5.4), base.add(7.2, 0.0, 1.4));
        waitFor("the dragging Worker to come round the turn", () -> {
            Entity worker = dragger(base);
            // Past 7.8 east, between 2.0 and 2.5 south, and still moving south. That is just after
            // the turn from east to south.
            return worker != null && worker.getX() - base.x > 7.8 && worker.getZ() - base.z > 2.0
                    && worker.getZ() - base.z < 2.5 && worker.getZ() - worker.zo > 0.05;
        }, 700);
        shotNow("drag_turn_day",
                "Just round the turn, from above the south-west: the Worker heads south (toward the camera), the skeleton still coming round the corner behind it, swung across, the rope angled back to it");
        camera(base.add(10.9, 1.5, 5.0), base.add(7.9, 0.35, 5.0));
        // stopped: no movement along Z since the last tick
        waitFor("the dragging Worker to stand facing its body", () -> {
            Entity worker = dragger(base);
            // The lane's stopping stretch is 4.0 to 5.95 blocks south of base. A move of under
            // 0.001 since the last tick counts as standing still.
            return worker != null && worker.getZ() - base.z < 5.95 && worker.getZ() - base.z > 4.0
                    && Math.abs(worker.getZ() - worker.zo) < 0.001;
        }, 700);
        waitTicks(15);
        shot("drag_slack_day",
                "Stopped: the Worker turned round to face its skeleton and stepped back toward it, so the rope hangs slack, sagging toward the ground between its hand and the ankles; the skeleton lies where the last pull left it");
    }

    /** The first Worker in the lane carrying a captured body, or null. */
    private static Entity dragger(Vec3 base) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        // The box spans from 2 blocks before base to 12 east and 10 south, which covers every
        // point the waits above look for. Only Workers carrying a captured body match.
        List<CoreWorkerEntity> near = mc.level.getEntitiesOfClass(CoreWorkerEntity.class,
                new AABB(base.add(-2.0, -2.0, -2.0), base.add(12.0, 4.0, 10.0)),
                worker -> ColonyCarry.carriesCaptured(worker));
        // With more than one match, the first in the level's order is taken.
        return near.isEmpty() ? null : near.get(0);
    }

    private static int capturedNear(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0;
        }
        // Only mobs that ColonyCarry marks as captured are counted, whatever their kind.
        return mc.level.getEntitiesOfClass(Mob.class, new AABB(at, at).inflate(8.0, 4.0, 8.0), ColonyCarry::captured)
                .size();
    }

    private static int thrallsNear(Vec3 at) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return 0;
        }
        // The box reaches 8 blocks across and only 3 up and down, so only thralls standing near
        // the scene's ground are counted.
        return mc.level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(8.0, 3.0, 8.0),
                body -> body.hasData(ColonyThralls.THRALL)).size();
    }

    /** The Core Detector held in hand, then the book it gives, page by page. */
    private static void detectorShots(Vec3 core) {
        server(server -> server.getPlayerList().getPlayers().forEach(player -> {
            // Creative mode lets the player fly. onUpdateAbilities sends the changed abilities to
            // the client.
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // Slot 0 is both selected and filled with the detector, so the detector is the held
            // item.
            player.getInventory().selected = 0;
            player.getInventory().setItem(0, new ItemStack(ModBlocks.CORE_DETECTOR));
            // Changing the selected slot on the server does not reach the client by itself, so the
            // client is told here which hotbar slot to hold.
            player.connection.send(new ClientboundSetCarriedItemPacket(0));
        }));
        camera(core.add(24.0, 6.0, 18.0), core.add(-12.0, 4.0, 6.0));
        steps.add((Step) ticks -> {
            hud = true;
            return true;
        });
        waitTicks(30);
        shot("detector_held",
                "The Core Detector (Phasometer) held: its needle toward the nearest Core, the action bar reading its distance, way, phase and biomass band; the book it gave in the hotbar");
        // The HUD goes off in the same step that opens the book, so the page shots never show it.
        steps.add((Step) ticks -> {
            hud = false;
            BookViewScreen.BookAccess pages = BookViewScreen.BookAccess.fromItem(CoreDetectorItem.book());
            if (pages != null) {
                Minecraft.getInstance().setScreen(new BookViewScreen(pages));
            }
            return true;
        });
        for (int page = 1; page <= 3; page++) {
            int index = page - 1;
            steps.add((Step) ticks -> {
                Screen current = Minecraft.getInstance().screen;
                if (current instanceof BookViewScreen book) {
                    book.setPage(index);
                }
                return true;
            });
            shot("detector_book_page" + page,
                    "The book the Core Detector gives, \"The Core Tree\", page " + page
                            + " of 3 (the words are lang/en_us.json's book.core_colony.core_tree.page" + page + ")");
        }
        steps.add((Step) ticks -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        // Back to spectator when the detector scene ends.
        server(server -> server.getPlayerList().getPlayers().forEach(player -> player.setGameMode(GameType.SPECTATOR)));
    }
}
