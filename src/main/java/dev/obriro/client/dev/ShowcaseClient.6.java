package dev.obriro.client.dev;

import dev.obriro.ObriRoMod;
import dev.obriro.client.InfectedCarcassRenderer;
import dev.obriro.client.MadnessClient;
import dev.obriro.colony.AcidicSap;
import dev.obriro.colony.ColonyInsanity;
import dev.obriro.colony.CoreInfection;
import dev.obriro.colony.CoreMustGrow;
import dev.obriro.colony.MessageCapsule;
import dev.obriro.colony.Stun;
import dev.obriro.debug.Showcase;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.entity.CoreVineEntity;
import dev.obriro.entity.InfectedCarcassEntity;
import dev.obriro.registry.ModBlocks;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetCarriedItemPacket;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffectUtil;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;

/**
 * The client half of the showcase: a queue of steps, run tick by tick, that
 * moves the camera, sets up what is to be seen and takes the screenshots.
 */
@EventBusSubscriber(modid = "core_colony", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ShowcaseClient {

    /** One tick of the plan; false = not yet, ask again next tick. */
    @FunctionalInterface
    private interface Step {
        /**
         * ticksInStep counts the ticks spent on this step so far, for waits with a limit.
         */
        boolean tick(int ticksInStep);
    }

    /**
     * Steps run in the order they are added. Each plan method only appends, and nothing acts until
     * the queue is ticked.
     */
    private static final List<Step> steps = new ArrayList<>();
    private static Vec3 eye;
    private static boolean hud;

    /**
     * Waits up to 60 ticks for a Guardian walking the lane at z=-99.5, then
     * puts the camera at an offset from it, looking at another offset from it.
     * With no Guardian in sight the next shot is taken anyway.
     */
    private static void cameraOnWalkingGuardian(Showcase.Stage stage, Vec3 fromOffset, Vec3 aimOffset) {
        steps.add(ticks -> {
            Minecraft mc = Minecraft.getInstance();
            Vec3 lane = stage.at(47, 0, -99.5);
            // With no level loaded the list is empty, so the step waits its 60 ticks and then
            // carries on as if no Guardian were there.
            List<CoreGuardianEntity> guardians = mc.level == null ? List.of()
                    : mc.level.getEntitiesOfClass(CoreGuardianEntity.class,
                    new AABB(lane, lane).inflate(9, 3, 2.5));
            if (guardians.isEmpty()) {
                // ticks counts from this step's start, so the wait is 60 ticks at most.
                if (ticks < 60) return false;
                ObriRoMod.LOGGER.warn("Showcase: no walking Guardian in sight; the next shot is taken anyway");
                return true;
            }
            // Only the first Guardian in the list is used. With several in the box, which one is
            // framed depends on the order getEntitiesOfClass returns.
            Vec3 at = guardians.get(0).position();
            eye = at.add(fromOffset);
            look(eye, at.add(aimOffset));
            return true;
        });
    }

    /**
     * The vines: the row by day and at midnight, each vine up close, the
     * grapple from behind and at night, worm mode at night, then the upgrade,
     * hang and struggle shots.
     */
    private static void planVineShots(Showcase.Stage stage) {
        Vec3 row = stage.at(50.5, 0, -59.5);
        // In day time, 6000 is noon and 18000 midnight.
        server(s -> Showcase.setDayTime(s, 6000));
        camera(row.add(0, 3.5, -10), row.add(0, 1.0, 0));
        waitTicks(60);
        server(Showcase::placeVines);
        // The vine count and a fully drawn level must both hold in the same tick before the shots,
        // so half-loaded sections stay out of the wide shot.
        waitFor("the vines to be seen",
                () -> entitiesNear(row, 14, CoreVineEntity.class) >= 5
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        shot("vines_wide_day", "The Wrapping Vines by day, from the north, left to right as seen:"
                + " withered, worm mode, grappling a husk, whipping, rooted");
        // one close shot per vine from the north; the whip and worm mode are
        // framed further to the side, worm mode lower (it lies along the ground)
        for (int i = 0; i < 5; i++) {
            // Vines stand 5 blocks apart, from x 40.5 to 60.5. The names and what arrays are
            // indexed by the same i and must keep that west-to-east order. Seen from the north,
            // east is on the camera's left, so the wide shot lists them in reverse.
            Vec3 vine = stage.at(40 + i * 5 + 0.5, 0, -59.5);
            String[] names = {"vine_rooted_close", "vine_whip_close", "vine_grapple_close",
                    "vine_worm_mode_close", "vine_withered_close"};
            String[] what = {"Rooted: a thick thorny vine rising out of the veins, its tip curling"
                    + " over in a tightening hook (east, the camera's left)",
                    "The whip at its fullest: the lash thrown low and long toward the east (it pulls"
                            + " what it hits back toward itself)",
                    "The grapple: the vine arcs over and coils round the husk held beside it,"
                            + " from its shoulders to its feet",
                    "Worm mode: a low, fast root-snake, bruise purple banded black, its pointed"
                            + " head east, slithering along the veins",
                    "Withered: grey, slumped, the hook hanging, half its thorns broken short, no glow"};
            // The whip (i = 1) and worm mode (i = 3) are framed 1.6 and 1.2 blocks off-centre, the
            // rest 0.4. The aim sits at 60% of that offset, for the whip 0.96.
            double side = i == 1 ? 1.6 : i == 3 ? 1.2 : 0.4;
            camera(vine.add(side, i == 3 ? 1.3 : 1.6, -3.2), vine.add(side * 0.6, i == 3 ? 0.15 : 1.0, 0));
            shot(names[i], what[i]);
        }
        // the grapple from the south-west
        Vec3 grapple = stage.at(50.5, 0, -59.5);
        camera(grapple.add(-2.2, 1.7, 2.4), grapple.add(0.5, 0.9, 0));
        shot("vine_grapple_back_close", "The grapple from the south-west: the coils round the husk's body");
        // midnight: only the sap beads glow
        server(s -> Showcase.setDayTime(s, 18000));
        camera(row.add(0, 3.5, -10), row.add(0, 1.0, 0));
        waitTicks(20);
        shot("vines_wide_night", "The Wrapping Vines at midnight: dark, only their sap beads glowing"
                + " dim sickly yellow-green (none on the withered one)");
        camera(grapple.add(0.4, 1.6, -3.0), grapple.add(0.4, 1.0, 0));
        shot("vine_grapple_night", "The grapple at midnight, close");
        // Worm mode is the vine at i = 3, x 55.5.
        Vec3 worm = stage.at(55.5, 0, -59.5);
        camera(worm.add(1.2, 1.3, -3.2), worm.add(0.7, 0.15, 0));
        shot("vine_worm_mode_night", "Worm mode at midnight: the dotted bile line along its back glowing");
        planVineUpgradeShots(stage);
        planVineHangShots(stage, false);
        planVineStruggleShots(stage);
    }

    /**
     * The struggle on the coils: vines holding pigs after 0, 2 and 3 hits from
     * inside, the row from the north, then each up close from the north-east
     * and from the south-west.
     */
    private static void planVineStruggleShots(Showcase.Stage stage) {
        Vec3 first = stage.at(110.5, 0, -59.5);
        // first is the westmost vine. row, 5 blocks east, is the middle one of the three and
        // centres the wide shot.
        Vec3 row = first.add(5.0, 0, 0);
        server(s -> Showcase.setDayTime(s, 6000));
        camera(row.add(0.8, 3.0, -8.5), row.add(0.8, 0.8, 0));
        waitTicks(60);
        server(Showcase::placeVineStruggle);
        waitFor("the struggling pigs to be drawn",
                () -> entitiesNear(row, 9, CoreVineEntity.class) >= 3
                        && entitiesNear(row, 9, Pig.class) >= 3
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(30);
        shot("vine_struggle_row", "The struggle on the coils, from the north, right to left as seen: a"
                + " vine holding a pig after 0 hits from inside (coils tight from shoulders to feet),"
                + " after 2 (looser, standing off the body, slid down it), after 3 (nearly off: wide,"
                + " low, few turns, hanging lopsided)");
        String[] what = {"No hits yet: the coils tight round the pig from its shoulders to its feet, squeezing",
                "After 2 of the 4 hits: the coils looser - standing off the pig's body, slid down it,"
                        + " fewer turns, the far side sagging",
                "After 3 of the 4: nearly off - wide round the pig, slid down to its legs, few turns,"
                        + " hanging lopsided away from the stalk"};
        // The loop runs over VINES_STRUGGLE_HITS, but what has three entries, so that array may
        // not grow past three without a description added here. An entry of 2 names the shot
        // vine_struggle_2_hits.
        for (int i = 0; i < Showcase.VINES_STRUGGLE_HITS.length; i++) {
            Vec3 vine = first.add(i * 5.0, 0, 0);
            String name = "vine_struggle_" + Showcase.VINES_STRUGGLE_HITS[i] + "_hits";
            // from the north-east
            camera(vine.add(1.9, 1.5, -2.4), vine.add(0.8, 0.65, 0));
            shot(name, what[i]);
            // from the south-west
            camera(vine.add(-0.6, 1.3, 2.6), vine.add(0.8, 0.65, 0));
            shot(name + "_back", what[i] + " (from the south-west, the stalk on the left)");
        }
    }

    /**
     * The readouts: the Core Detector held near the stage's Core, then boards
     * of item tooltips.
     */
    private static void planReadoutShots(Showcase.Stage stage) {
        Vec3 core = stage.at(8.5, 0.5, 0.5);
        server(s -> Showcase.setDayTime(s, 6000));
        // creative flight: the camera floats where the photo needs it
        server(s -> s.getPlayerList().getPlayers().forEach(player -> {
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // the first hotbar slot: the hand holds the detector
            player.getInventory().selected = 0;
            player.getInventory().setItem(0, new ItemStack(ModBlocks.CORE_DETECTOR));
            player.connection.send(new ClientboundSetCarriedItemPacket(0));
        }));
        camera(core.add(10, 4, 10), core);
        waitTicks(40);
        // Flags are flipped inside a queued step, never directly here. The plan methods only fill
        // the queue, so a plain assignment would take effect before any camera move or shot had
        // run.
        steps.add(ticks -> {
            hud = true;
            return true;
        });
        waitTicks(30);
        shot("readout_detector", "The Core Detector held near the stage's Core: its one-line reading"
                + " (where, the phase, the biomass band), nothing under it");
        steps.add(ticks -> {
            hud = false;
            return true;
        });
        // the tooltip boards: the mod's items, looked up by id
        DefaultedRegistry<Item> registry = BuiltInRegistries.ITEM;
        // BuiltInRegistries.ITEM is a defaulted registry, so a mistyped id yields a stack of its
        // default item rather than throwing.
        Function<String, ItemStack> item = id -> new ItemStack(registry.get(ObriRoMod.id(id)));
        // Each board becomes one screen and one shot, numbered from 1.
        List<List<ItemStack>> boards = List.of(
                List.of(item.apply("core_detector"), MessageCapsule.note(), item.apply("message_capsule")),
                List.of(item.apply("infested_ground"), ModBlocks.greyInfestedGround(),
                        item.apply("drained_log"), item.apply("core_oak_sapling")),
                List.of(item.apply("gas_mask"), item.apply("gas_mask_filter"),
                        item.apply("herbicide"), item.apply("sap_smoker")),
                List.of(item.apply("mite_husk"), item.apply("sub_core_egg"),
                        item.apply("turret_spawn_egg"), item.apply("large_sap_web")));
        for (int i = 0; i < boards.size(); i++) {
            List<ItemStack> board = boards.get(i);
            steps.add(ticks -> {
                Minecraft.getInstance().setScreen(new TooltipBoard(board));
                return true;
            });
            shot("readout_tooltips_" + (i + 1), "Item tooltips as the game builds them: the name,"
                    + " then the texts' grey lore line, then the item's own lines");
        }
        // The last board is closed before spectate runs, so no screen stays open after these
        // shots.
        steps.add(ticks -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        server(Showcase::spectate);
    }

    /**
     * The madness: the overlay far from the Core and near it, each between two
     * heartbeats and at a heartbeat's top, then the effects' tooltips.
     */
    private static void planMadnessShots(Showcase.Stage stage) {
        Vec3 core = stage.at(8.5, 1, 0.5);
        server(s -> Showcase.setDayTime(s, 6000));
        server(s -> Showcase.madden(s, true));
        steps.add(ticks -> {
            // the pulse is driven directly below
            hud = true;
            MadnessClient.showcasePulse = 0.0F;
            MadnessClient.showcaseHurting = false;
            return true;
        });
        // 40 blocks out
        camera(core.add(-28, 6, -28), core);
        waitTicks(60);
        // no chat line may show in the shots
        steps.add(ticks -> {
            Minecraft.getInstance().gui.getChat().clearMessages(false);
            return true;
        });
        shot("madness_far_between", "Mad, 40 blocks from the Core between two heartbeats:"
                + " the thralls' green-purple wash over the view, no words");
        // the heartbeat's top
        steps.add(ticks -> {
            MadnessClient.showcasePulse = 1.0F;
            return true;
        });
        shot("madness_far_thump", "The same at a heartbeat's top: the wash swells with the thump"
                + " (the FOV a touch wider in play)");
        // 10 blocks out, inside the Core's reach
        steps.add(ticks -> {
            MadnessClient.showcaseHurting = true;
            return true;
        });
        // About 9.9 blocks across the ground: the "10 blocks" of the shot, inside the Core's
        // reach.
        camera(core.add(-7, 2.5, -7), core);
        waitTicks(30);
        shot("madness_near_pulse", "10 blocks from the Core, inside its reach: the red-black"
                + " pulse at a heartbeat's top, the Core's roots creeping in");
        steps.add(ticks -> {
            MadnessClient.showcasePulse = 0.1F;
            return true;
        });
        shot("madness_near_between", "The same between two heartbeats: the red-black eases"
                + " back (in play it swells again 8-14 ticks later)");
        // the effect tooltips: the name, the time, then the description lines
        steps.add(ticks -> {
            // Cleared together before the effect board opens, so the madness shots leave nothing
            // set behind them.
            MadnessClient.showcasePulse = -1.0F;
            MadnessClient.showcaseHurting = false;
            hud = false;
            Minecraft.getInstance().setScreen(new EffectBoard());
            return true;
        });
        shot("madness_descriptions", "The effects' tooltips as the inventory shows them: the"
                + " name, the time, the texts' description line under them");
        steps.add(ticks -> {
            Minecraft.getInstance().setScreen(null);
            return true;
        });
        server(s -> Showcase.madden(s, false));
        server(Showcase::spectate);
    }

    /**
     * The effect-tooltip board: the effects in two columns, each drawn as the
     * inventory shows it - the name, the time, then the description lines.
     */
    static final class EffectBoard extends Screen {
        EffectBoard() {
            super(Component.literal("Effects"));
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);
            Registry<MobEffect> reg = BuiltInRegistries.MOB_EFFECT;
            record Row(Holder<MobEffect> effect, boolean rooted) {}
            // CoreMustGrow is listed twice so both forms of its description lines appear, without
            // and with the rooted flag.
            List<Row> rows = List.of(
                    new Row(CoreMustGrow.effect(), false),
                    new Row(CoreMustGrow.effect(), true),
                    new Row(ColonyInsanity.effect(), true),
                    new Row(reg.getHolderOrThrow(CoreInfection.EFFECT), true),
                    new Row(reg.getHolderOrThrow(AcidicSap.STUCK_EFFECT), true),
                    new Row(reg.getHolderOrThrow(Stun.EFFECT), true));
            // Despite the name, cols holds the count per column. Six rows give (6 + 1) / 2 = 3, so
            // rows 0-2 go in the left column at x 6 and rows 3-5 at width / 2 + 2, each rowH
            // apart. An odd count puts the extra row on the left.
            int cols = (rows.size() + 1) / 2;
            int rowH = this.height / cols;
            for (int i = 0; i < rows.size(); i++) {
                // 700 ticks at 20 a second read as 35 seconds in the duration line.
                MobEffectInstance inst = new MobEffectInstance(rows.get(i).effect(), 700);
                List<Component> lines = new ArrayList<>();
                lines.add(inst.getEffect().value().getDisplayName());
                lines.add(MobEffectUtil.formatDuration(inst, 1.0f, 20.0f));
                lines.addAll(MadnessClient.descriptionLines(inst, rows.get(i).rooted()));
                graphics.renderTooltip(this.font, lines, Optional.empty(),
                        i < cols ? 6 : this.width / 2 + 2, 14 + (i % cols) * rowH);
            }
        }

        /**
         * Left empty: the opaque fill in render is the whole backdrop.
         */
        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY,
                                     float partialTick) {
        }

        /**
         * False keeps an open board from pausing a single-player world while the queue runs on.
         */
        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    /** Draws each stack with its tooltip, one row apiece. */
    private static final class TooltipBoard extends Screen {
        private final List<ItemStack> stacks;

        TooltipBoard(List<ItemStack> stacks) {
            super(Component.literal("Tooltips"));
            this.stacks = stacks;
        }

        @Override
        public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            graphics.fill(0, 0, this.width, this.height, 0xFF1A1A1A);
            // Math.max keeps an empty board from dividing by zero. Four stacks on a screen 240
            // high give rowH 60 and icons at y 8, 68, 128 and 188, each tooltip 12 lower and 10
            // further right.
            int rowH = this.height / Math.max(1, this.stacks.size());
            for (int i = 0; i < this.stacks.size(); i++) {
                ItemStack stack = this.stacks.get(i);
                int y = 8 + i * rowH;
                graphics.renderItem(stack, 8, y);
                graphics.renderTooltip(this.font, Screen.getTooltipFromItem(this.minecraft, stack),
                        Optional.empty(), 18, y + 12);
            }
        }

        @Override
        public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY,
                                     float partialTick) {
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }
    }

    /**
     * The Jade boxes: a Guardian, a vine and a tree side by side, one shot of
     * Jade's box on each.
     */
    private static void planJadeShots(Showcase.Stage stage) {
        Vec3 at = stage.at(40.5, 0, -189.5);
        server(s -> Showcase.setDayTime(s, 6000));
        // creative flight: the camera floats free
        server(s -> s.getPlayerList().getPlayers().forEach(player -> {
            player.setGameMode(GameType.CREATIVE);
            player.getAbilities().flying = true;
            player.onUpdateAbilities();
            // the last hotbar slot
            player.getInventory().selected = 8;
            // The same packet for slot 8, so the client's hotbar matches the server.
            player.connection.send(new ClientboundSetCarriedItemPacket(8));
        }));
        camera(at.add(0, 4, 12), at);
        waitTicks(40);
        server(Showcase::placeJadeTrio);
        waitFor("the Guardian, the vine and the tree to be drawn",
                () -> entitiesNear(at, 12, CoreGuardianEntity.class) >= 1
                        && entitiesNear(at, 12, CoreVineEntity.class) >= 1
                        && entitiesNear(at, 12, InfectedCarcassEntity.class) >= 1
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(40);
        steps.add(ticks -> {
            hud = true;
            return true;
        });
        // one shot per body, from 2.8 blocks south, aimed at a height on each body
        String[] names = {"guardian", "vine", "tree"};
        double[] holds = {0.35, 0.6, 1.3};
        for (int i = 0; i < names.length; i++) {
            // Bodies stand 6 blocks apart, at x offsets -6, 0 and 6 for guardian, vine and tree.
            // holds is the aim height on each.
            Vec3 body = at.add((i - 1) * 6, holds[i], 0);
            // The camera stays 1.8 above the ground at every body, 2.8 blocks south of it.
            camera(new Vec3(body.x, at.y + 1.8, body.z + 2.8), body);
            // let Jade's box settle
            waitTicks(100);
            shot("jade_" + names[i], "Jade's box on the " + names[i]
                    + ": its title and lines, and no spawn-egg icon beside them");
        }
        steps.add(ticks -> {
            hud = false;
            return true;
        });
        server(Showcase::spectate);
    }

    /**
     * The named trees: two Ascended Trees, one grown from a named pig and one
     * from the player, with their name tags; then the player's body alone, and
     * both trees at midnight.
     */
    private static void planNamedTreeShots(Showcase.Stage stage) {
        Vec3 at = stage.at(10.5, 0, -189.5);
        Vec3 pig = at.add(-3, 0, 0);
        Vec3 mine = at.add(3, 0, 0);
        server(s -> Showcase.setDayTime(s, 6000));
        camera(at.add(0, 3.6, 14), at.add(0, 3.2, 0));
        waitTicks(60);
        server(Showcase::placeNamedTrees);
        waitFor("the named trees to be drawn",
                () -> entitiesNear(at, 10, InfectedCarcassEntity.class) >= 2
                        && Minecraft.getInstance().levelRenderer.hasRenderedAllSections(), 600);
        waitTicks(60);
        shot("named_tree_both", "Two Ascended Trees: left a pig named Wilbur, right the player's"
                + " own; each with its grey name tag over the crown");
        camera(pig.add(0, 5.5, 11), pig.add(0, 3.4, 0));
        shot("named_tree_pig", "The named pig's tree: \"Wilbur\" in grey over it, the pig in its trunk");
        camera(pig.add(0, 6.4, 4.5), pig.add(0, 6.2, 0));
        shot("named_tree_pig_tag", "The name tag close: \"Wilbur\", grey, over the crown");
        camera(mine.add(0, 5.5, 11), mine.add(0, 3.4, 0));
        shot("named_tree_player", "The player's tree: their name in grey over it, the player's body in the trunk");
        camera(mine.add(0, 6.4, 4.5), mine.add(0, 6.2, 0));
        shot("named_tree_player_tag", "The player's tree's name tag close: the player's name, grey");
        camera(mine.add(0.5, 1.9, 2.6), mine.add(0, 1.6, 0));
        shot("named_tree_player_close", "The player's body in the trunk close: the player model in"
                + " the player's own skin (the default skin for an offline profile)");
        // the bodies alone, the trees hidden
        steps.add(ticks -> {
            // A static renderer flag: every InfectedCarcassEntity drawn while it is set shows its
            // body only. It is cleared again right after the two body shots, or later scenes would
            // lose their trees.
            InfectedCarcassRenderer.showcaseBodiesOnly = true;
            return true;
        });
        camera(mine.add(0, 1.8, 3.0), mine.add(0, 1.5, 0));
        shot("named_tree_player_body", "The player's body alone (tree hidden, showcase only): the"
                + " player model in the skin, slumped as it hangs in the trunk");
        camera(mine.add(0, 1.8, -3.0), mine.add(0, 1.5, 0));
        shot("named_tree_player_body_back", "The player's body alone from the north");
        steps.add(ticks -> {
            InfectedCarcassRenderer.showcaseBodiesOnly = false;
            return true;
        });
        // midnight
        server(s -> Showcase.setDayTime(s, 18000));
        waitTicks(20);
        camera(at.add(0, 3.6, 14), at.add(0, 3.2, 0));
        shot("named_tree_night", "The two named trees at midnight, their name tags");
        server(s -> Showcase.setDayTime(s, 6000));
        server(Showcase::spectate);
    }
}
