/*
 * A disguised lid laid over ground, made of one or more blocks. GROUND gives each block the map
 * colour and footstep sound of the block it covers, and CORNER says which quarter of a larger lid
 * it is. When an eligible entity steps on a lid with its whole footprint over lid blocks, the
 * guardian is told of the step. When the block is replaced by anything other than another lid
 * state, the guardian is told the lid broke. Both notices are sent on the server only.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.colony.ColonyCarry;
import dev.obriro.colony.ColonyThralls;
import dev.obriro.colony.CoreLinked;
import dev.obriro.entity.CoreGuardianEntity;
import dev.obriro.registry.ModBlocks;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/** A silk lid over the ground; stepping fully onto it alerts the guardian. */
public final class SilkLidBlock extends Block {
    public static final MapCodec<SilkLidBlock> CODEC = simpleCodec(SilkLidBlock::new);
    /**
     * Chosen through Ground.of from the covered block; getSoundType reads it back for footsteps
     * and breaking.
     */
    public static final EnumProperty<Ground> GROUND = EnumProperty.create("ground", Ground.class);
    /** Which corner of a larger lid this block is. */
    public static final EnumProperty<Corner> CORNER = EnumProperty.create("corner", Corner.class);

    /**
     * The lower-case name is the serialized value that is written into saved block states.
     */
    public enum Ground implements StringRepresentable {
        GRASS(MapColor.GRASS, SoundType.GRASS),
        DIRT(MapColor.DIRT, SoundType.GRAVEL),
        STONE(MapColor.STONE, SoundType.STONE),
        SAND(MapColor.SAND, SoundType.SAND),
        GRAVEL(MapColor.STONE, SoundType.GRAVEL),
        INFESTED_GROUND(MapColor.COLOR_PURPLE, SoundType.SCULK),
        OTHER(MapColor.DIRT, SoundType.ROOTED_DIRT);

        public final MapColor map;
        public final SoundType sound;
        private final String id;

        Ground(MapColor map, SoundType sound) {
            this.id = name().toLowerCase(Locale.ROOT);
            this.map = map;
            this.sound = sound;
        }

        @Override
        public String getSerializedName() {
            return id;
        }

        /**
         * Blocks not listed here, such as podzol or andesite, map to OTHER. Any block in the vein
         * tag that matches none of the earlier checks maps to INFESTED_GROUND.
         */
        public static Ground of(BlockState state) {
            if (state.is(Blocks.GRASS_BLOCK)) return GRASS;
            if (state.is(Blocks.DIRT) || state.is(Blocks.COARSE_DIRT)
                    || state.is(Blocks.ROOTED_DIRT)) return DIRT;
            if (state.is(Blocks.STONE)) return STONE;
            if (state.is(Blocks.SAND) || state.is(Blocks.SUSPICIOUS_SAND))
                return SAND;
            if (state.is(Blocks.GRAVEL) || state.is(Blocks.SUSPICIOUS_GRAVEL))
                return GRAVEL;
            if (state.is(ColonyVeins.TAG)) return INFESTED_GROUND;
            return OTHER;
        }
    }

    public enum Corner implements StringRepresentable {
        NW, NE, SW, SE;

        private final String id = name().toLowerCase(Locale.ROOT);

        @Override
        public String getSerializedName() {
            return id;
        }

        /**
         * Offsets at or below zero count as north or west: (0,0) gives NW, (1,0) gives NE, (0,1)
         * gives SW and (1,1) gives SE.
         */
        public static Corner at(int dx, int dz) {
            return dz <= 0 ? (dx <= 0 ? NW : NE) : (dx <= 0 ? SW : SE);
        }
    }

    /** Kept off the block's faces: an entity resting exactly on the shared
     *  plane reports inside both blocks when checked one at a time. */
    static final double EDGE = 1.0E-7;
    /** Widest footprint span that is checked for lids. */
    static final double WEIGHT_SPAN = 1.6;

    public SilkLidBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Default state is an OTHER-ground NW corner, used until lid(Ground, Corner) sets both
        // values.
        registerDefaultState(stateDefinition.any()
            .setValue(GROUND, Ground.OTHER)
            .setValue(CORNER, Corner.NW));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GROUND, CORNER);
    }

    public static BlockState lid(Ground ground, Corner corner) {
        return ModBlocks.SILK_LID.defaultBlockState()
            .setValue(GROUND, ground)
            .setValue(CORNER, corner);
    }

    /**
     * Matches any lid state, whatever its ground or corner.
     */
    public static boolean lid(BlockState state) {
        return state.getBlock() instanceof SilkLidBlock;
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        return state.getValue(GROUND).sound;
    }

    /** Whether this entity can set the lid off: living, not linked to the
     *  core, not a thrall, pet, captive or rider, and not a flying player. */
    public static boolean springs(Entity entity) {
        // Any of these conditions stops the trap: not living or not alive, a spectator, an armor
        // stand, core-linked, a thrall or pet, captured, tied, or riding something.
        if (!(entity instanceof LivingEntity body) || !body.isAlive()
                || body.isSpectator() || body instanceof ArmorStand
                || body instanceof CoreLinked || ColonyThralls.is(body)
                || ColonyThralls.pet(body) || ColonyCarry.captured(body)
                || ColonyCarry.isTied(body) || body.isPassenger())
            return false;
        // Players still set it off, unless they are flying.
        return !(body instanceof Player player) || !player.getAbilities().flying;
    }

    @Override
    public void stepOn(Level level, BlockPos pos, BlockState state, Entity entity) {
        // Fires only for a springing entity whose full footprint rests on lids. The cast holds
        // because springs already required a LivingEntity. Super runs in every case.
        if (level instanceof ServerLevel server && springs(entity) && weightOn(level, entity))
            CoreGuardianEntity.lidStepped(server, pos, (LivingEntity) entity);
        super.stepOn(level, pos, state, entity);
    }

    /** True when all four corners of the body's footprint stand on lids. */
    public static boolean weightOn(Level level, Entity body) {
        // Half the body width minus EDGE, capped at 0.8 and never below 0.05. For a 0.6-wide
        // player this gives about 0.3; a body 4.0 wide is capped to 0.8.
        double reach = Math.max(0.05, Math.min(body.getBbWidth() * 0.5 - EDGE, WEIGHT_SPAN * 0.5));
        // Probes 0.2 below the feet, so a body standing at y 65.0 checks block row 64.
        int y = Mth.floor(body.getY() - 0.2);
        // Bit 0 of i picks the x side and bit 1 the z side: i = 0, 1, 2 and 3 give (-,-), (+,-),
        // (-,+) and (+,+).
        for (int i = 0; i < 4; i++) {
            double cx = body.getX() + ((i & 1) == 0 ? -reach : reach);
            double cz = body.getZ() + ((i & 2) == 0 ? -reach : reach);
            // A single corner off a lid fails the whole check.
            if (!lid(level.getBlockState(new BlockPos(Mth.floor(cx), y, Mth.floor(cz)))))
                return false;
        }
        return true;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Switching to another state of this block, such as a new ground or corner, does not count
        // as the lid breaking.
        if (!replacement.is(this) && level instanceof ServerLevel server)
            CoreGuardianEntity.lidBroken(server, pos);
        super.onRemove(state, level, pos, replacement, moving);
    }
}
