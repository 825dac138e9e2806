package dev.obriro.client.dev;

import dev.obriro.ObriRoMod;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.CoreWormEntity;
import dev.obriro.registry.ModBlocks;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.BookViewScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.gui.ConfigurationScreen;

@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShowcaseClient {

    /** One queued action. Returns true once it is finished and may be dropped. */
    @FunctionalInterface
    private interface Step {
        /**
         * Steps that return true without checking the timer do their work on one call. The worm
         * steps return false until the timer reaches 4, so they run again on each call until then.
         */
        boolean tick(int timer);
    }

    /**
     * Queue shared by every plan method. Each helper appends to the end, so the order of calls in
     * a plan is the order the camera moves and the shots are taken.
     */
    private static final List<Step> steps = new ArrayList<>();
    /**
     * Last camera position, overwritten by every step that aims the camera before it calls look.
     */
    private static Vec3 eye;

    /** Open the note book and screenshot it, then spectate again. */
    private static void planNoteShots() {
        server(Showcase::openNote);
        waitFor("the note to open", () -> Minecraft.getInstance().screen instanceof BookViewScreen, 200);
        shot("note_page", "The Message Capsule's note \"What Fell Here\" opened: its one page, page 1 of 1 "
                + "(the words are lang/en_us.json's book.core_colony.capsule_note.page1)");
        steps.add(timer -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        server(Showcase::spectate);
    }

    /** Put the players in creative mode and screenshot the mod's creative tab. */
    private static void creativeShots() {
        server(server -> server.getPlayerList().getPlayers().forEach(player -> {
            player.setGameMode(GameType.CREATIVE);
            // Flying is switched on so the players hover where spectator mode left them instead of
            // dropping.
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
        }));
        // Gives the creative mode and the abilities sent above time to reach the client before the
        // creative screen is built.
        waitTicks(10);
        // Select the mod's tab before opening the creative screen.
        steps.add(timer -> {
            Minecraft mc = Minecraft.getInstance();
            // With no player yet, the step ends without opening a screen, and the next shot
            // captures whatever is showing.
            if (mc.player == null) {
                return true;
            }
            try {
                // The field is static, so it is set with a null target. If no field has this name,
                // the warning is logged and the screen opens on whichever tab was selected before.
                Field selected = CreativeModeInventoryScreen.class.getDeclaredField("selectedTab");
                selected.setAccessible(true);
                selected.set(null, ModBlocks.ITEM_GROUP);
            } catch (ReflectiveOperationException exception) {
                ObriRoMod.LOGGER.warn("Showcase: the creative screen's tab could not be chosen: {}", exception.toString());
            }
            // Rebuild the tabs with this game's flags and registry access so the tab shows its items
            FeatureFlagSet features = mc.player.connection.enabledFeatures();
            // The same feature flags and the same true flag go to both the rebuild and the screen,
            // so the tab contents match the screen that shows them.
            CreativeModeTabs.tryRebuildTabContents(features, true, mc.player.level().registryAccess());
            mc.setScreen(new CreativeModeInventoryScreen(mc.player, features, true));
            return true;
        });
        shot("creative_tab", "The Core Colony creative tab: every block (Infested Ground alive and grey, its stairs), "
                + "the Colony Lens, the ten spawn eggs, the old Core Cobblestone last");
        steps.add(timer -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        server(server -> server.getPlayerList().getPlayers().forEach(player -> player.setGameMode(GameType.SPECTATOR)));
    }

    /** The config screen, its Server page, and that page's Units section. */
    private static void configShots() {
        // Open the config screen directly, as Esc, Mods, Core Colony, Config would
        steps.add(timer -> {
            Minecraft mc = Minecraft.getInstance();
            ModList.get().getModContainerById("core_colony")
                    .ifPresent(container -> mc.setScreen(new ConfigurationScreen(container, null)));
            return true;
        });
        shot("config_sections", "The config screen (Esc, Mods, Core Colony, Config): the Server page with its 14 sections");
        steps.add(timer -> {
            // press gets the open screen, or null when none is open; either way the step ends
            // after one try.
            if (!press(Minecraft.getInstance().screen, "Units")) {
                ObriRoMod.LOGGER.warn("Showcase: no Units button on the config screen");
            }
            return true;
        });
        shot("config_units", "The config's Units section: each value with its box, the defaults the numbers of before");
        steps.add(timer -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
    }

    /** Press the first button whose label contains {@code label}, in the order the screen lists its children. */
    private static boolean press(ContainerEventHandler parent, String label) {
        if (parent == null) {
            return false;
        }
        // Depth first in the children's order. The label only has to be contained in the button's
        // text, so an earlier button whose text includes "Units" wins.
        for (GuiEventListener child : parent.children()) {
            if (child instanceof Button button && button.getMessage().getString().contains(label)) {
                button.onPress();
                return true;
            }
            // A nested container that has no match returns false, and the search moves on to the
            // next sibling.
            if (child instanceof ContainerEventHandler inner && press(inner, label)) {
                return true;
            }
        }
        return false;
    }

    private static void roomShots(Showcase.Stage s) {
        Vec3 core = s.at(-95.5, 46.5, -95.5);
        server(Showcase::placeRooms);
        waitFor("the rooms to reach the client", ShowcaseClient::roomsShown, 200);
        // 40 south and 46 above the Core, aimed 3 north of it so the dome sits a little below the
        // middle of the frame.
        camera(core.add(0.0, 46.0, 40.0), core.add(0.0, 0.0, -3.0));
        waitTicks(40);
        shot("rooms_overview_day", "The colony's storage room by the dome from high above the south, "
                + "its own Infested Ground road to a gate of the dome (all roads lead to it), on the tendrils' ground");
        roomCamera(Showcase::storageRoomAt, core, 12.0, 7.0); // the storage room's pavilion, close up
        shot("rooms_storage_room_day", "The storage room beside it, as before: the quartz pavilion with its twelve chests "
                + "and four stair entries");
    }

    /**
     * The Core Glow Pods, the dome's and the arms', by night and by day: an overview from high above, two shots
     * inside the dome, an arm's pods along its veins, and one pod close at midnight and by day.
     */
    private static void planGlowShots(Showcase.Stage s) {
        Vec3 core = s.at(200.5, 12.0, -249.5);
        // Midnight for the night shots
        server(server -> Showcase.setDayTime(server, 18000L));
        // The camera is set over the site before anything is placed, so the drawn-sections check
        // below covers that area.
        camera(core.add(30.0, 30.0, 30.0), core);
        waitTicks(40);
        server(Showcase::placeGlowPods);
        waitFor("the glow pods to be placed and drawn",
                () -> Showcase.glowArmPods().size() >= 8 && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                600);
        waitTicks(60);
        shot("glow_overview_night", "The Phase 4 colony from high above the south-east at midnight: the dark dome, "
                + "its tendrils' disc and four arms on the grass, and a Glow Pod every 8 blocks along each arm's "
                + "middle - the only lights");
        camera(core.add(3.6, 1.2, 3.4), core.add(-3.0, 4.2, -2.4)); // the south-east wall, a step inside the dome
        waitTicks(30);
        shot("glow_dome_inside_night", "Inside the dome at midnight, lit only by its Glow Pods: one on the wall "
                + "at each compass point (Core height + 3) and nine hanging under the roof - no torch, no lantern");
        camera(core.add(0.5, 1.0, 3.0), core.add(0.0, 7.0, -0.8)); // looking up at the roof
        waitTicks(20);
        shot("glow_dome_roof_night", "Inside the dome looking up at midnight: the ring of eight pods under the roof "
                + "and the one under its top, each hanging from the shell on its stalk");
        steps.add(timer -> {
            List<BlockPos> pods = Showcase.glowArmPods();
            // With fewer than three pods, the camera stays where the roof shot left it.
            if (pods.size() < 3) {
                return true;
            }
            Vec3 near = Vec3.atBottomCenterOf(pods.get(0));
            Vec3 far = Vec3.atBottomCenterOf(pods.get(2));
            // Example: near (0,0,0) and far (16,0,0) give along (1,0,0) and side (0,0,1), which is
            // along turned a quarter turn flat. The eye is then at (21, 2.6, 4), looking back at
            // (0, 0.4, 0).
            Vec3 along = far.subtract(near).normalize();
            Vec3 side = new Vec3(-along.z, 0.0, along.x);
            eye = far.add(along.scale(5.0)).add(side.scale(4.0)).add(0.0, 2.6, 0.0);
            look(eye, near.add(0.0, 0.4, 0.0)); // from beyond the third pod and to one side, back toward the first
            return true;
        });
        waitTicks(30);
        shot("glow_arm_night", "Along an arm at midnight, from near its tip back toward the dome: its pods every "
                + "8 blocks on the veins, pale sap-green on their stalks");
        steps.add(timer -> {
            List<BlockPos> pods = Showcase.glowArmPods();
            if (pods.isEmpty()) {
                return true;
            }
            Vec3 pod = Vec3.atBottomCenterOf(pods.get(0));
            eye = pod.add(1.3, 0.7, 1.1);
            look(eye, pod.add(0.0, 0.3, 0.0)); // square to the pod on its short stalk over an arm's vein
            return true;
        });
        waitTicks(20);
        shot("glow_pod_close_night", "A Glow Pod on an arm's vein close at midnight: the swollen pod on its short "
                + "black stalk, its light showing between its ribs");
        // The same pod by day: it stays where it was looked at, the world around it changes
        server(server -> Showcase.setDayTime(server, 6000L));
        waitTicks(20);
        shot("glow_pod_close_day", "The same pod by day: pale sap-green with olive ribs, a bile blush low down, "
                + "on a stalk of black bark");
        // Same framing as the night arm shot, worked out again from the pod list as it is when
        // this step runs.
        steps.add(timer -> {
            List<BlockPos> pods = Showcase.glowArmPods();
            if (pods.size() < 3) {
                return true;
            }
            Vec3 near = Vec3.atBottomCenterOf(pods.get(0));
            Vec3 far = Vec3.atBottomCenterOf(pods.get(2));
            Vec3 along = far.subtract(near).normalize();
            Vec3 side = new Vec3(-along.z, 0.0, along.x);
            eye = far.add(along.scale(5.0)).add(side.scale(4.0)).add(0.0, 2.6, 0.0);
            look(eye, near.add(0.0, 0.4, 0.0));
            return true;
        });
        waitTicks(20);
        shot("glow_arm_day", "The arm by day: its pods every 8 blocks along the veins");
    }

    /**
     * The grown Core Bulb by day, from outside, at its gate and inside, and its glowing shell at midnight.
     */
    private static void planBulbShots(Showcase.Stage s) {
        Vec3 bulb = grown(s);
        // Day time 6000 is noon and 18000 is midnight.
        server(server -> Showcase.setDayTime(server, 6000L)); // noon
        camera(bulb.add(15.0, 8.0, 17.0), bulb.add(0.0, 5.0, 0.0));
        waitTicks(40);
        server(Showcase::placeGrownRooms);
        waitFor("the Bulb to reach the client", ShowcaseClient::grownShown, 200);
        waitFor("the Bulb to be drawn", () -> Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 200);
        waitTicks(20); // and for it to be meshed
        shot("bulb_day", "The Bulb grown, from the south-east: swollen out over its 11-wide floor to 13 across "
                + "at its belly, closing to a sharp tip 14 over the ground; Infested Ground round its foot, "
                + "Glowing Core Shell set in its skin in two rings and under the tip; its gate is on the far "
                + "side");
        // No wait between this move and the shot; the pictures from here to the night block are
        // taken straight after each move.
        camera(bulb.add(-19.0, 5.0, 8.0), bulb.add(-5.0, 4.0, 0.0)); // square to the gate, its stub in front
        shot("bulb_gate_day", "The Bulb from the west-south-west, past the egg its gate faces: the Core Mesh "
                + "gate, 3 wide and 3 high, under the swollen lip of the belly, its Infested Ground stairs, the "
                + "road's stub in front");
        // The interior by day, from just inside the gate
        camera(bulb.add(-3.0, 2.6, -1.6), bulb.add(2.5, 2.0, 1.5));
        shot("bulb_inside_day", "Inside the Bulb from just inside the gate: the double chest in the middle facing "
                + "the gate and double chests two high against the other walls (14 Infested Chests), lit only by "
                + "its glowing shell");
        camera(bulb.add(-1.8, 1.9, 1.8), bulb.add(0.2, 11.0, 0.2)); // up into the egg: the hollow closing to its tip
        shot("bulb_inside_up_day", "Inside the Bulb looking up: the swollen belly over the walls and the hollow "
                + "closing in to its tip");
        // Night
        server(server -> Showcase.setDayTime(server, 18000L));
        camera(bulb.add(15.0, 8.0, 17.0), bulb.add(0.0, 5.0, 0.0));
        waitTicks(20);
        shot("bulb_night", "The Bulb at midnight: its glowing shell in two rings and under the tip, the veins "
                + "round its foot glimmering");
    }

    /**
     * The three stages of a colony's growth by day: Phase 1 Rooting with its root ring, Phase 2 Budding with its
     * shell growing, and Phase 3 Awakening with its worms outside the shell.
     */
    private static void planStageShots(Showcase.Stage s) {
        Vec3 rooting = s.at(0.5, 12.0, -359.5);
        Vec3 budding = rooting.add(100.0, 0.0, 0.0);
        Vec3 awakening = rooting.add(200.0, 0.0, 0.0);
        server(server -> Showcase.setDayTime(server, 6000L));
        camera(rooting.add(9.0, 14.0, 11.0), rooting);
        waitTicks(40);
        server(Showcase::placeStages);
        waitFor("the stages to be placed and drawn",
                () -> Showcase.stagesPlaced() >= 3 && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                600);
        waitTicks(40);
        shot("stages_rooting_ring_day", "Phase 1, Rooting, from above the south-east: the root ring's dark veins "
                + "running out across the grass to 6 blocks round the Core, its first creatures by it (two "
                + "Gardeners, a Brute and a Scout Guard)");
        camera(rooting.add(-6.5, 2.2, 7.5), rooting.add(0.0, 0.3, 0.0)); // from the ground, south-west
        waitTicks(20);
        shot("stages_rooting_ground_day", "Phase 1 from the ground, south-west: the veins in the grass reaching out "
                + "from under the Core, a Gardener and the Guards");
        camera(budding.add(14.0, 9.0, 16.0), budding.add(0.0, 1.5, 0.0));
        waitTicks(60);
        shot("stages_budding_shell_day", "Phase 2, Budding: the shell growing by itself from the ground up round "
                + "the Core, its lower rows whole, the bud's upper rows still open");
        camera(awakening.add(18.0, 16.0, 20.0), awakening);
        // The worm shots need a worm out; the overview is taken only after one shows up.
        waitFor("a worm out", () -> !Showcase.stageWorms().isEmpty(), 1200);
        waitTicks(400); // give the worms time to eat the grass into veins
        shot("stages_awakening_worms_day", "Phase 3, Awakening, from above the south-east: the complete shell, and "
                + "outside it the vein the Core ran out to each worm, the worms eating the grass round the shell "
                + "into veins");
        steps.add(timer -> {
            List<Vec3> worms = Showcase.stageWorms();
            if (worms.isEmpty()) {
                return true;
            }
            Vec3 worm = worms.get(0);
            // Horizontal direction from the awakening Core out to the worm. The eye is 4 beyond
            // the worm, 2.5 to its side and 2.5 up.
            Vec3 away = new Vec3(worm.x - awakening.x, 0.0, worm.z - awakening.z).normalize();
            eye = worm.add(away.scale(4.0)).add(new Vec3(-away.z, 0.0, away.x).scale(2.5)).add(0.0, 2.5, 0.0);
            look(eye, worm); // from outside the worm, the shell behind it
            return true;
        });
        waitTicks(20);
        shot("stages_awakening_worm_close_day", "A Phase 3 worm close, outside the shell: its body on the veins it "
                + "has eaten, the shell behind");
    }

    /**
     * The grove round a Phase 3 shell and its Grafting Root: an overview from above the south-east, the ring from
     * outside it, a Harvester at a grown tree's foot, and the Grafting Root inside the dome and close up, by day
     * and at midnight.
     */
    private static void planGroveShots(Showcase.Stage s) {
        Vec3 core = s.at(80.5, 12.0, -249.5);
        Vec3 root = core.add(0.0, 0.5, -3.0); // the Grafting Root, three north of the Core
        Vec3 display = core.add(16.0, 0.5, 3.0); // a second Grafting Root on the grass for the close-up
        // Noon
        server(server -> Showcase.setDayTime(server, 6000L));
        camera(core.add(20.0, 24.0, 24.0), core); // high over the south-east
        waitTicks(40);
        server(Showcase::placeGrove);
        waitFor("the grove to be placed and drawn",
                () -> Showcase.groveSpots().size() >= 12 && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(),
                600);
        waitTicks(40);
        shot("grove_overview_day", "The grove from high above the south-east: the Phase 3 shell, and round it "
                + "outside the shell 12 Core Oak Saplings on their veins (Infested Ground), every third grown "
                + "into an oak, off the gates' lanes and the arms' diagonals");
        camera(core.add(-21.0, 4.5, 7.0), core.add(-9.0, 1.5, 0.0)); // from outside the ring, west of the shell
        shot("grove_ring_day", "The grove from outside its ring, west of the shell: saplings and grown oaks "
                + "on their veins, the shell behind");
        // A Harvester at a grown oak's foot
        steps.add(timer -> {
            List<BlockPos> spots = Showcase.groveSpots();
            if (spots.isEmpty()) {
                return true;
            }
            Vec3 tree = Vec3.atBottomCenterOf(spots.get(0));
            // As in the arm shots: away from the Core, a quarter turn to the side, then 5.5 out,
            // 2.5 round and 1.3 up. The aim point is 1.2 out from the tree and 1.2 up.
            Vec3 away = new Vec3(tree.x - core.x, 0.0, tree.z - core.z).normalize();
            Vec3 round = new Vec3(-away.z, 0.0, away.x);
            eye = tree.add(away.scale(5.5)).add(round.scale(2.5)).add(0.0, 1.3, 0.0);
            look(eye, tree.add(away.scale(1.2)).add(0.0, 1.2, 0.0)); // square to the tree, its Harvester beside it
            return true;
        });
        waitTicks(30);
        shot("grove_harvester_day", "A Harvester Gardener at a grown grove oak's foot, looking up into its "
                + "crown (it takes the whole tree, logs and leaves, to feed the Core), the shell behind");
        camera(core.add(2.4, 1.5, -0.6), root);
        waitTicks(20);
        shot("grafting_root_inside_day", "Inside the dome by day: the Grafting Root three north of the Core, "
                + "a knotted root mass with a pale sap-green seam (it grows the grove's Core Saplings from "
                + "biomass)");
        camera(display.add(2.2, 1.3, 2.4), display); // from the south-east
        waitTicks(20);
        shot("grafting_root_close_day", "The Grafting Root close by day (a second one set on the grass for the "
                + "picture): black bark roots wound round each other, a sap-green seam down each side and across the top");
        server(server -> Showcase.setDayTime(server, 18000L)); // its seam the only light in the close-up
        waitTicks(20);
        shot("grafting_root_close_night", "The Grafting Root at midnight: only its seam glows, a dim sickly "
                + "sap-green");
        camera(core.add(2.4, 1.5, -0.6), root); // back inside the dome
        waitTicks(20);
        shot("grafting_root_inside_night", "Inside the dome at midnight: the Grafting Root's seam the one "
                + "light by the Core");
        // Back to noon for the shots after this one
        server(server -> Showcase.setDayTime(server, 6000L));
    }

    /** Move the camera {@code out} blocks out from {@code room}, off to one side and {@code up} high, looking at it. */
    private static void roomCamera(Supplier<BlockPos> room, Vec3 core, double out, double up) {
        steps.add(timer -> {
            BlockPos at = room.get();
            if (at == null) {
                return true;
            }
            Vec3 middle = Vec3.atBottomCenterOf(at);
            Vec3 away = new Vec3(middle.x - core.x, 0.0, middle.z - core.z).normalize();
            Vec3 round = new Vec3(-away.z, 0.0, away.x);
            // Example: out 12 and up 7 put the eye 12 from the room, 5.4 to its side and 7 up,
            // looking 1 above the room's bottom centre.
            eye = middle.add(away.scale(out)).add(round.scale(out * 0.45)).add(0.0, up, 0.0);
            look(eye, middle.add(0.0, 1.0, 0.0));
            return true;
        });
        waitTicks(30);
    }

    /** Whether the storage room's block has reached the client level. */
    private static boolean roomsShown() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos storage = Showcase.storageRoomAt();
        // A non-air state at the storage position means the placed block has reached the client
        // level. A null position means the room has not been placed yet.
        return mc.level != null && storage != null && !mc.level.getBlockState(storage).isAir();
    }

    private static void wormShots(Showcase.Stage s) {
        Vec3 core = s.at(-95.5, 46.5, -95.5);
        // Wait for a worm well out from the Core.
        waitFor("a worm 8 steps out on the land", () -> {
            CoreWormEntity worm = someWorm(core);
            // The same sum someWorm ranks worms by; at least 8 is taken as well out on the land.
            return worm != null && worm.first() + worm.head() >= 8.0;
        }, 1200);
        // And for one with most of its body out of the ground.
        waitFor("a worm arching out of the ground", () -> {
            CoreWormEntity worm = someWorm(core);
            // At least 7 spine points in open cells.
            return worm != null && outOfTheGround(worm) >= 7;
        }, 400);
        // Low and close beside the worm.
        steps.add(timer -> {
            // someWorm is asked again on every call, so the camera follows whichever worm is
            // furthest out at that moment, which may not be the one waited for.
            rideBeside(someWorm(core), 3.2, 1.1);
            // Calls before the timer reaches 4 keep placing the camera beside the moving worm.
            return timer >= 4; // let the render catch up with the move
        });
        shotNow("worms_close_day", "A colony worm from beside it, low over the ground (Oct 14): a free creature "
                + "5 blocks long in 10 round segments, thickest in the middle and tapering to both ends, dark "
                + "obsidian with faint magenta rings at its joints, swaying slowly as it weaves out of the "
                + "ground and back in; the grass it has crossed turned to core veins");
        // Higher up, over its trail.
        steps.add(timer -> {
            rideBeside(someWorm(core), 8.0, 6.0);
            return timer >= 4;
        });
        shotNow("worms_trail_day", "The same worm from higher up: its body arching over the ground, the trail "
                + "of core veins it leaves on the grass behind it (each step at most 2 blocks aside and 2 up "
                + "or down: the 5x5x1 slice ahead of it)");
    }

    /** Move the camera {@code out} blocks to the side of the worm's body and {@code up} above it, and watch it. */
    private static void rideBeside(CoreWormEntity worm, double out, double up) {
        if (worm == null) {
            return;
        }
        Vec3[] spine = worm.spine(worm.head(), 10);
        // spine[10] is read, so the spine must have at least 11 points. The middle point is index
        // 5, and the body's direction runs from the last point to the first.
        Vec3 middle = spine[5];
        Vec3 along = spine[0].subtract(spine[10]);
        double flat = Math.hypot(along.x, along.z);
        // Example: along (3,0,4) gives flat 5 and side (-0.8,0,0.6). A body standing straight up
        // has no flat direction, so the camera falls back to +x.
        Vec3 side = flat < 1.0e-6 ? new Vec3(1.0, 0.0, 0.0) : new Vec3(-along.z / flat, 0.0, along.x / flat);
        eye = middle.add(side.scale(out)).add(0.0, up, 0.0);
        look(eye, middle);
    }

    /** How many of the worm's spine points are in a cell with no collision shape. */
    private static int outOfTheGround(CoreWormEntity worm) {
        Minecraft mc = Minecraft.getInstance();
        int open = 0;
        for (Vec3 at : worm.spine(worm.head(), 10)) {
            // BlockPos.containing floors each coordinate. Any block with an empty collision shape
            // counts as open, not only air. mc.level is not null here, because this is only
            // reached for a worm that someWorm found, and someWorm needs a level.
            if (mc.level.getBlockState(BlockPos.containing(at))
                    .getCollisionShape(mc.level, BlockPos.containing(at)).isEmpty()) {
                open++;
            }
        }
        return open;
    }

    /** The worm with a body near {@code core} that has gone furthest out, or null if there is none. */
    private static CoreWormEntity someWorm(Vec3 core) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return null;
        }
        CoreWormEntity best = null;
        for (CoreWormEntity worm : mc.level.getEntitiesOfClass(CoreWormEntity.class,
                new AABB(core, core).inflate(48.0))) {
            // Worms without a body are skipped. The comparison is strict, so on a tie the worm
            // found first is kept.
            if (worm.hasBody() && (best == null || worm.first() + worm.head() > best.first() + best.head())) {
                best = worm;
            }
        }
        return best;
    }

}
