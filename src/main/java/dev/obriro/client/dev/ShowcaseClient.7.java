package dev.obriro.client.dev;

import dev.obriro.client.MessageCapsuleScreen;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.FlowerHeadEntity;
import dev.obriro.entity.MessageCapsuleEntity;
import dev.obriro.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

import org.jetbrains.annotations.Nullable;

/**
 * Subscribed on the mod bus for the client only, as it works with the client's screen, renderer
 * and level.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShowcaseClient {

    // --- the plan ---------------------------------------------------------------------

    /** One step of the plan; it returns true once it is done. */
    @FunctionalInterface
    private interface Step {
        /**
         * A step that returns false is ticked again. The capsule screen's closing step ignores the
         * argument and is done on its first call.
         */
        boolean tick(int waited);
    }

    /** The planned steps. */
    private static final List<Step> steps = new ArrayList<>();

    // === the Message Capsule at a crash site ===========================================

    private static void planCapsuleShots(Showcase.Stage s) {
        // The capsule is shot in its fall and at its crash site, by day and at midnight,
        // then opened for its screen.
        Vec3 crash = s.at(10.5, 0, -139.5);
        MessageCapsule.Spot spot = Showcase.capsuleFallSpot(s.origin());
        // The fall shots aim at this one fixed point of the path. The pod is only in frame if the
        // waits after placing it bring it near there.
        Vec3 fall = MessageCapsuleEntity.pathPoint(spot.start(), spot.ground().above(), 44)
                .add(0, 0.4, 0);
        // 6000 is noon and 18000 midnight in the game's day. Every plan sets 6000 again before
        // spectate, so none leaves the world at night.
        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(crash.add(-7, 2.4, -5), crash);
        waitTicks(60);
        server(Showcase::placeCapsule);
        // Both must hold at once: the capsule entity within 4 of that point on the client, and
        // every section drawn. That way the first fall shot neither misses the pod nor catches
        // half-drawn land.
        waitFor("the capsules to be drawn", () ->
                entitiesNear(fall, 4.0, MessageCapsuleEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40); // a while of its flight
        camera(fall.add(-4, -7.5, -8), fall);    // from the ground, looking up at it coming down
        shot("capsule_fall", "A Message Capsule coming down, seen from the ground: a small "
                + "scorched pod tumbling, smoke and sparks trailing back up its line");
        camera(fall.add(2.2, -0.8, -3.2), fall);  // close, from below
        shot("capsule_fall_close", "The falling capsule close: the pod's dented alloy, its "
                + "heat shield, the sap-green window, its trail");
        camera(crash.add(-7, 2.4, -5), crash);    // from the west, up its streak to where it fell
        shot("capsule_crash", "The crash site from the west, up the streak: scorched ground "
                + "(coarse dirt, blackstone under the pod) leading to the capsule half buried "
                + "and tilted, Pod Alloy lying round it, its smoke rising");
        camera(crash.add(-2.4, 1.1, -1.8), crash.add(0, 0.3, 0)); // close, up on it
        shot("capsule_crash_close", "The capsule close: dented and scorched, sunk into the "
                + "ground, its window glowing faintly");
        // and once from above, to see the streak's length and the debris' shape
        camera(crash.add(-1.5, 8.0, 0.6), crash.add(-1.5, 0, 0));
        shot("capsule_crash_top", "From above: the streak of 4 running back west from the "
                + "capsule, the debris to its sides");
        // and at midnight
        server(srv -> Showcase.setDayTime(srv, 18000));
        waitTicks(20);
        camera(fall.add(-4, -7.5, -8), fall);
        shot("capsule_fall_night", "At midnight: the capsule coming down, its trail and "
                + "sparks against the night sky");
        camera(crash.add(-7, 2.4, -5), crash);
        shot("capsule_crash_night", "The crash site at midnight: the window's faint sap-green "
                + "glow, the smoke");
        camera(crash.add(-2.4, 1.1, -1.8), crash.add(0, 0.3, 0));
        shot("capsule_crash_close_night", "The capsule close at midnight");
        server(srv -> Showcase.setDayTime(srv, 6000));

        // The open capsule's screen: opened by the server, shot, then closed again.
        camera(crash.add(-2.4, 1.6, -1.8), crash); // close on the capsule
        waitTicks(10);
        server(Showcase::openCapsule);
        // The server opens the screen, so the client has it only once this screen type is current.
        // A shot taken sooner would catch the world view.
        waitFor("the capsule's GUI", () ->
                Minecraft.getInstance().screen instanceof MessageCapsuleScreen, 200);
        waitTicks(10); // let the screen settle
        shot("capsule_gui", "The capsule opened: its three slots, the note \"What Fell "
                + "Here\" (a written book) and a Core Detector");
        // close the capsule's screen
        steps.add(ticks -> {
            // Closing is a step of its own so it happens only when the plan reaches it, after the
            // capsule_gui shot. Calling setScreen here directly would run while the plan is still
            // being built. It returns true on its first call, since closing needs no wait.
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        server(Showcase::spectate);
    }

    // === the vein kinds =================================================================

    private static void planVeinShots(Showcase.Stage s) {
        // The vein kinds beside their natural blocks, by day and at midnight.
        Vec3 face = s.at(260.5, 3, -249);
        Vec3 wide = face.add(-15, 9, +17);     // from the south: the face, the top and the front row
        Vec3 close = face.add(-1.5, 1.5, 7.5); // down at the face's middle: both sides of the change
        Vec3 top = face.add(4, 12, 6);         // from above: the top's ragged edge, natural beside it
        Vec3 grey = face.add(13, 7, 6);        // the cut-off patch up close
        Vec3 greyAt = face.add(9.5, 2, -2.5);  // (where it looks to)
        Vec3 front = face.add(0, -3, 4.5);     // the front strip: sand, gravel, infested dirt

        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(wide, face);
        waitTicks(60);
        server(Showcase::placeVeins);
        // The pause lets the server's changes reach the client first. Checked at once, every
        // section could already count as drawn from before the change.
        waitTicks(20);
        waitFor("the land to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("veins_land_day", "The vein kinds by day from the south-west: a terrace cut open, "
                + "its east the colony's (Overgrown Grass on top, Veined Dirt, Rooted Stone, "
                + "Rooted Deepslate in the face), its west natural; in front Veined Sand, Veined "
                + "Gravel and Infested Ground beside the natural sand, gravel, planks, clay and "
                + "terracotta");
        camera(close, face.add(0, 0, -0.5));
        shot("veins_face_close_day", "The cut face close by day where the colony's land meets "
                + "the natural: Veined Dirt under Overgrown Grass beside dirt under grass, "
                + "Rooted Stone beside stone, Rooted Deepslate beside deepslate");
        camera(top, face.add(0, 4, -6));
        shot("veins_top_day", "The terrace's top from above by day: Overgrown Grass (olive, its "
                + "violet veins and sickly tufts) against the natural grass, the ragged edge, the "
                + "grey cut-off patch at the east end");
        camera(grey, greyAt);
        shot("veins_grey_day", "The cut-off (grey) patch close: grey Overgrown Grass, Veined "
                + "Dirt, Rooted Stone and Rooted Deepslate - the dead state of each kind");
        camera(front.add(-4, 3, 5), front.add(0, -1, 0));
        shot("veins_front_day", "The front strip from the south: Veined Sand, Veined Gravel, and "
                + "Infested Ground where the veins took planks, clay and terracotta (no kind), "
                + "beside the natural blocks");
        // and at midnight: every living kind's veins lit, the grey patch dark
        server(srv -> Showcase.setDayTime(srv, 18000));
        // The time is set on the server, and the pause lets the new time reach the client before
        // the night shots.
        waitTicks(20);
        camera(wide, face);
        shot("veins_land_night", "The vein kinds at midnight: every living kind's veins glow and "
                + "pulse violet, the grey patch dark");
        camera(close, face.add(0, 0, -0.5));
        shot("veins_face_close_night", "The cut face close at midnight: the veins of each kind lit");
        server(srv -> Showcase.setDayTime(srv, 6000));
        server(Showcase::spectate);
    }

    // === the STALK ======================================================================

    private static void planStalkShots(Showcase.Stage s) {
        // Phase 9 placed at once: the bulb, the stalk and the closed bud on top; then the
        // bulb cut away to show the Core inside.
        Vec3 seat = s.at(380.5, 0, -249.5);
        // These are used only to aim the camera. planFlowerShots repeats base and height, so both
        // need the same change.
        double base = 10.0;
        double height = 100.0;

        // With base 10 and height 100 this aims 65 above the seat; the bud's middle below is 115
        // above it.
        Vec3 middle = seat.add(0, base + height * 0.55, 0); // the stalk's middle
        Vec3 budMiddle = seat.add(0, base + height + 5, 0); // the bud's middle
        // 85 east and 100 south is about 131 blocks level distance, the "130 blocks off" of the
        // far shots. planFlowerShots uses the same offset.
        Vec3 far = seat.add(85, 32, 100);     // well back: stalk, bud and bulb
        Vec3 near = seat.add(5.5, 11.0, 4.5); // just outside the bulb, looking at the stalk
        Vec3 budEye = budMiddle.add(14, 1, 12);         // beside the bud
        Vec3 suspended = seat.add(0, 4.5, 0);           // the Core in the bulb
        Vec3 cut = seat.add(-1.5, 5.4, 6.5); // looking onto the Core through the cut

        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(far, middle);
        waitTicks(60);
        server(Showcase::placeStalk);
        waitTicks(40);
        waitFor("the stalk to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("stalk_far_day", "Phase 9 from 130 blocks off by day: the dome thickened into the "
                + "bulb, the greenish-brown stalk rising 100 blocks out of its top, knots and side "
                + "tendrils every 6 blocks, tapering from 5 x 5 to 3 x 3, the closed bud on top");
        camera(near, seat.add(0, base + 40, 0));
        waitTicks(20);
        shot("stalk_near_day", "From the bulb's top up the stalk: its bark (the climbable skin) "
                + "with its veins, the knots' rings and the tendrils reaching 3 out as handholds "
                + "and perches");
        camera(budEye, budMiddle);
        waitTicks(20);
        shot("stalk_bud_day", "The bud on the stalk's top: a 9 x 9 x 11 closed mass of Bud "
                + "blocks, scaled and veined, narrow at its foot and pointed");
        // and the cut-away, down to the Core
        server(Showcase::cutAwayBulb);
        waitTicks(20);
        waitFor("the cut-away to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 400);
        camera(cut, suspended);
        waitTicks(30);
        shot("stalk_bulb_cutaway_day", "The bulb cut away from the south: the Core suspended in "
                + "its middle, 4 over its old cell (closed by shell), held by its vein strands "
                + "running out to the shell; its heart floating beside it; the shell two blocks "
                + "thick now");
        server(srv -> Showcase.setDayTime(srv, 18000));
        waitTicks(20);
        shot("stalk_bulb_cutaway_night", "The cut-away at midnight: the strands and the veins "
                + "glow in the dark of the bulb");
        camera(far, middle);
        waitTicks(30);
        shot("stalk_far_night", "The stalk at midnight from far: its veins glow violet up its "
                + "whole length, the bud's faint pulse on top");
        server(srv -> Showcase.setDayTime(srv, 6000));
        server(Showcase::spectate);
    }

    // === the FLOWER =====================================================================

    private static void planFlowerShots(Showcase.Stage s) {
        // The flower opened over the stalk's bud, shot from far and near, its eye gazing
        // and darting, half open, and dead.
        Vec3 seat = s.at(380.5, 0, -249.5);
        double base = 10.0;
        double height = 100.0;

        // With base 10 and height 100 the cup is 113 above the seat, and the disc is 4 higher
        // still.
        Vec3 anchor = seat.add(0, base + height + 3, 0); // the bud's cup, where the flower's head opens
        Vec3 disc = anchor.add(0, 4, 0);                 // over the cup: the flower's disc
        Vec3 middle = seat.add(0, base + height * 0.6, 0); // the stalk's middle (the far shot's look point)
        Vec3 far = seat.add(85, 32, 100);     // well back
        Vec3 sky = disc.add(25, 80, 30);      // a point in the sky for its face to lift to
        Vec3 onTop = anchor.add(6.5, 0.6, 5); // beside the cup: the flower above the camera
        Vec3 climb = anchor.add(7.5, -10, 5.5); // on the stalk, 10 blocks under the cup
        // (8, 3, 9) from the disc is about 12.4 blocks, the "12 blocks" of flower_eye_day.
        Vec3 front = disc.add(8, 3, 9);       // the eye, close
        // The disc is 117 above the seat, so this point is (30, -17, 34) from it, about 48 blocks
        // away.
        Vec3 mid = seat.add(30, base + height - 10, 34); // from 45 blocks or so

        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(far, middle);
        waitTicks(60);
        server(Showcase::placeStalk);
        waitTicks(40);
        // wait for the bud's top to reach the client, then open the flower; it is opened
        // several times, each waiting for a head to be seen on the client
        BlockPos budTop = BlockPos.containing(anchor.add(0, 7, 0));
        // The level is null while no world is loaded, so it is checked before the block is read.
        // The bud's top is 7 above the anchor, 120 above the seat.
        waitFor("the stalk's top on the client", () ->
                Minecraft.getInstance().level != null
                        && Minecraft.getInstance().level.getBlockState(budTop)
                        .is(ModBlocks.BUD), 900);
        waitTicks(20);
        waitFor("the stalk to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        // Each pass sends the open again, whether or not the last one produced a head. Once a head
        // is on the client, the later waits pass at once.
        for (int attempt = 0; attempt < 4; attempt++) {
            server(srv -> Showcase.openFlower(srv, sky, 1.0f));
            waitFor("the flower head", () -> flowerHead(anchor) != null, 100);
        }
        waitTicks(20);
        waitFor("the bud's tearing to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 400);

        // alive and open, from far: the head on the stalk
        shot("flower_far_day", "Phase 9's flower open from 130 blocks off by day: the 100-block "
                + "stalk, the bud torn down to its cup, the flower head on its neck - the "
                + "hexagon eye with only the spike ring of the small octagon base round it, the "
                + "pointed front petals standing up round that, the broad back petals spread "
                + "behind ending in leaf points, long and short in turn, no sky between petals "
                + "near the middle; its outline a flower, NOT an octagon - its face lifted to "
                + "the sky");
        // Every look point in this plan is the camera's own position (far, climb, front, mid) or
        // sky. The face is turned to the viewer only while the camera and the look point are the
        // same.
        server(srv -> Showcase.flowerLooksAt(srv, far, 1.0f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(20); // the neck swings
        shot("flower_far_gaze_day", "The same from far with its face turned to the camera, the "
                + "neck bent toward it: its eye is on you");

        // from the stalk's top, under the open head, its face to the sky
        camera(onTop, disc.add(0, 2, 0));
        server(srv -> Showcase.flowerLooksAt(srv, sky, 1.0f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(30);
        shot("flower_top_day", "From the stalk's top, at the bud's cup: the neck rising out of "
                + "the torn cup, the disc's rim and underside, the petals spread over the "
                + "viewer against the sky, its face to the sky");

        // from a climber on the stalk, the face bent down toward it
        camera(climb, disc);
        server(srv -> Showcase.flowerLooksAt(srv, climb, 1.0f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(30);
        shot("flower_climb_day", "Climbing the stalk's last knots, 10 blocks under the cup: the "
                + "flower over the stalk's top, its face bent down toward the climber");
        // the eye close, its face to the camera
        camera(front, disc);
        server(srv -> Showcase.flowerLooksAt(srv, front, 1.0f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(30); // the face turns
        shot("flower_eye_day", "The eye from 12 blocks, the flower's face turned to the camera: "
                + "a flat HEXAGON eye (flat sides top and bottom, a dark band round its edge) "
                + "with only a thin ring of the OCTAGON base round it, bright flesh with bruise "
                + "veins meeting in its middle, its settled pupil a dark upright RECTANGLE; a "
                + "ring of thorn spikes round the eye leaning out; the pointed, jagged front "
                + "petals standing up round that; the broad back petals behind and between them, "
                + "each ending in a drawn-out point, long and short in turn, no sky between "
                + "petals near the eye");
        // and the eye darting: the pupil slid off the middle
        server(srv -> Showcase.flowerLooksAt(srv, front, 1.0f, FlowerHeadEntity.Eye.DART));
        waitTicks(7);
        shot("flower_eye_dart_day", "The eye darting (its awakening's first 20 s): the "
                + "rectangular pupil slid off the middle toward an edge of the hexagon eye "
                + "(never off it), a different size than in flower_eye_day");

        // half open
        camera(mid, disc);
        server(srv -> Showcase.flowerLooksAt(srv, mid, 0.35f, FlowerHeadEntity.Eye.GAZE));
        waitTicks(30);
        shot("flower_opening_day", "Half open from 45 blocks (its petals folding out over a "
                + "minute in the surge): the petals' outer faces still cupped round the disc");

        // and dead
        server(Showcase::flowerDies);
        waitTicks(30);
        waitFor("the grey stalk to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 400);
        shot("flower_dead_day", "Its heart dead: the flower closed and grey, its eye shut "
                + "(the hexagon's flesh dull with its veins drawn into a closed seam, the "
                + "pupil a thin line, where seen between the closed petals), its face fallen "
                + "back to the sky; the stalk grey and brittle under it");
        server(srv -> Showcase.setDayTime(srv, 6000));
        server(Showcase::spectate);
    }

    /** A flower head within a few blocks of the anchor on the client, or null. */
    @Nullable
    private static FlowerHeadEntity flowerHead(Vec3 anchor) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        // The box is the anchor's block grown 4 each way, 9 x 9 x 9 blocks, so it takes in the
        // disc 4 above the anchor. With several heads, whichever the level lists first comes back.
        List<FlowerHeadEntity> heads = level.getEntitiesOfClass(FlowerHeadEntity.class,
                new AABB(BlockPos.containing(anchor)).inflate(4.0));
        return heads.isEmpty() ? null : heads.get(0);
    }

    // === the ROOT =======================================================================

    private static void planRootShots(Showcase.Stage s) {
        // The root down to the bedrock, shown in a cut-away from the south.
        Vec3 face = s.at(300.5, 0, -249);
        Vec3 wide = face.add(1.0, 17, 0).add(-6, 4, 34); // from the south, out over the cave
        Vec3 cave = face.add(2, 17.5, 0);                // looking at the cave's roof and wall
        Vec3 bottom = face.add(3, 3, 0);                 // the root's tip, on the bedrock

        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(wide, face.add(1.0, 17, 0));
        waitTicks(60);
        server(Showcase::placeRootCutaway);
        waitTicks(20);
        waitFor("the cut-away to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("root_cutaway_day", "The root to bedrock in a cut-away from the south by day: "
                + "from the colony's floor on top the root runs down two wide (Rooted Stone in "
                + "the stone, Rooted Deepslate in the deepslate), goes round the cave along its "
                + "roof and down its wall, side roots every 8 blocks, to the bedrock floor");
        camera(cave.add(-2, 1.5, 11), cave);
        shot("root_cave_day", "Closer at the cave: the root meets the cave's roof, creeps along "
                + "it to the wall and goes on down the wall beside the open cave");
        camera(bottom.add(-3, 2, 10), bottom.add(0, -1, 0));
        shot("root_bedrock_day", "The root's tip on the bedrock: it stops there (the colony's "
                + "anchor - while it stands, the rebuild price does not double and the revival "
                + "is 30 s shorter)");
        // and at midnight: the root's living veins glow
        server(srv -> Showcase.setDayTime(srv, 18000));
        waitTicks(20);
        camera(wide, face.add(1.0, 17, 0));
        shot("root_cutaway_night", "The cut-away at midnight: the root's living veins glow "
                + "violet all the way down");
        server(srv -> Showcase.setDayTime(srv, 6000));
        server(Showcase::spectate);
    }

    // === the rain =======================================================================

    private static void planRainShots(Showcase.Stage s) {
        // The miasma before and in the rain: the seeds puffed into the air round the tree,
        // then, in the rain, settled low over the ground.
        Vec3 at = s.at(186.5, 0, 124.5);
        // 1.62 is a standing player's eye height.
        Vec3 standing = at.add(2.0, 1.62, 9.0);   // a standing eye in the mist, just off the tree
        Vec3 low = at.add(1.0, 0.45, 6.0);        // about crawl height

        server(srv -> Showcase.setDayTime(srv, 6000));
        server(Showcase::placeMiasma);
        server(Showcase::paintMiasmaBiome);
        camera(standing, at.add(-1, 1, -4));
        waitTicks(60);
        waitFor("the miasma scene to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 200);
        for (int puff = 0; puff < 12; puff++) {
            server(Showcase::puffMiasmaUnderTheSky);
            waitTicks(5);                         // seeds in the air round the tree
        }
        shot("rain_before_clear_day", "Before the rain, from standing height inside the Miasma "
                + "biome: the seeds drifting in the air round the tree up to head height and "
                + "over, the biome's green fog and rot-mud sky");
        server(srv -> Showcase.rainForShowcase(srv, true));
        // 52 puffs 5 ticks apart spread over 260 ticks, 13 s at 20 ticks a second. The 12 puffs
        // before the rain take 60 ticks.
        for (int puff = 0; puff < 52; puff++) {
            server(Showcase::puffMiasmaUnderTheSky); // the mist comes down in the rain
            waitTicks(5);
        }
        shot("rain_low_day", "In the rain, the mist come down (12 s on), from standing height: "
                + "the seeds lie thick in the bottom block over the ground - the 'fog on the "
                + "feet' - and none at head height; the air and the sky are the rain's grey, "
                + "not the miasma's green");
        camera(low, at.add(-1, 0.3, -3));
        for (int puff = 0; puff < 6; puff++) {
            server(Showcase::puffMiasmaUnderTheSky); // keep the low block full
            waitTicks(5);
        }
        shot("rain_low_close_day", "Low over the ground in the rain: the dense layer of seeds "
                + "a block deep where a pig or a crawling player breathes");
        camera(standing.add(0, 1, 0), standing.add(-6, 6, -20));
        shot("rain_sky_day", "Looking out over the Miasma biome in the rain: a rain sky, no "
                + "green fog and no rot tint in the upper air ([weather] miasma_colours_in_rain "
                + "false)");
        // Both the rain and the painted biome are undone before spectate, so neither lasts past
        // this plan.
        server(srv -> Showcase.rainForShowcase(srv, false));
        server(Showcase::unpaintMiasmaBiome);
        waitTicks(20);
        server(Showcase::spectate);
    }

    // === the Heart's air wave ===========================================================

    private static void planWaveShots(Showcase.Stage s) {
        // A meteor is called down among pigs; once it has landed, the air wave's ring is
        // shot a few ticks apart at once, without waiting for the frame to be drawn.
        Vec3 landing = s.at(-2.5, 0, -21.5);
        Vec3 high = landing.add(-24, 14, 22);   // high out over the field
        Vec3 low = landing.add(-14, 1.6, 12);   // the ground-eye view
        Vec3 middle = landing.add(8, 0, 0);     // where the pigs stand
        server(srv -> Showcase.setDayTime(srv, 6000));
        camera(high, middle);
        waitTicks(60);
        waitFor("the land to be drawn", () ->
                Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        server(Showcase::placeWavePigs);
        waitTicks(20);
        server(Showcase::callMeteor);
        // landed: the meteor gone on the client and the Core in its place
        waitFor("the meteor to reach the client", () -> meteor() != null, 100);
        // Landing means the meteor is gone from the client and the Core block stands at the
        // landing point. The wait above makes sure the meteor was seen first.
        waitFor("the meteor to land", () -> meteor() == null
                && Minecraft.getInstance().level.getBlockState(BlockPos.containing(landing))
                .is(ModBlocks.CORE), 160);
        // The waits before each shotNow add up to 1, 4, 8 and 13 ticks after the landing is seen,
        // and the shot names count 2, 5, 9 and 14, one more each. Lengthening any wait shifts
        // every later ring shot.
        waitTicks(1);
        shotNow("wave_ring_2", "About 2 ticks after the impact, from high in the south-west: "
                + "the air wave's first ring of gusts and dust a few blocks out round the new "
                + "Core, the flash and smoke");
        waitTicks(3);
        shotNow("wave_ring_5", "About 5 ticks on: the ring of gusts and dust some 15 blocks out, "
                + "the nearest pig thrown east and up");
        waitTicks(4);
        shotNow("wave_ring_9", "About 9 ticks on: the ring near 27 blocks out and thinning, the "
                + "pigs in the air, the dust it raised behind it");
        waitTicks(5);
        shotNow("wave_ring_14", "About 14 ticks on: the ring at the edge (48), faint; the pigs "
                + "coming down 10-15 blocks east of where they stood");
        camera(low, middle);
        waitTicks(2);
        shotNow("wave_after_low", "From the ground just after: the dust settling, the pigs "
                + "landed far east of their places");
        server(Showcase::spectate);
    }
}
