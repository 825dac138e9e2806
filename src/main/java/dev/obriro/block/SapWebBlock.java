/*
 * Builds the sap web block, the base for both small and large webs. Any entity inside is slowed by
 * makeStuckInBlock. On the server, a living body inside is reported to the small-web or large-web
 * Guardian hook, chosen by the large flag, and server players get the caught-in-web advancement
 * hook. Only large cells report their removal.
 */
package dev.obriro.block;

import com.mojang.serialization.MapCodec;

import dev.obriro.colony.ColonyAdvancements;
import dev.obriro.entity.CoreGuardianEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A Guardian's sap web: it holds what walks into it, like a cobweb, and tells the Guardian. */
public class SapWebBlock extends Block {
    /**
     * The codec always builds a small web; LargeSapWebBlock supplies its own codec.
     */
    public static final MapCodec<SapWebBlock> CODEC = simpleCodec(properties -> new SapWebBlock(properties, false));
    /** How much of its speed a body in the web keeps, as in a cobweb. */
    private static final Vec3 HOLD = new Vec3(0.25, 0.05, 0.25);

    /** A cell of a large web: its touches and breaks go to the large-web hooks. */
    private final boolean large;

    /**
     * The flag is fixed at construction and picks which Guardian hooks every cell of this block
     * calls.
     */
    public SapWebBlock(BlockBehaviour.Properties properties, boolean large) {
        super(properties);
        this.large = large;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    /** Whether the state is a sap web, small or large. */
    public static boolean sapWeb(BlockState state) {
        return state.getBlock() instanceof SapWebBlock;
    }

    /**
     * The hold applies on both sides and to every entity, items included; everything after the
     * early return is server-only and limited to living bodies.
     */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity) {
        // Guardians opt out of the hold in their own makeStuckInBlock.
        entity.makeStuckInBlock(state, HOLD);
        if (!(level instanceof ServerLevel server) || !(entity instanceof LivingEntity body)) return;
        // The hook runs again on every tick the body stays inside the web.
        if (large) CoreGuardianEntity.largeWebTouched(server, pos, body);
        else CoreGuardianEntity.webTouched(server, pos, body);
        if (body instanceof ServerPlayer player) ColonyAdvancements.caughtInWeb(player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState replacement, boolean moving) {
        // Changes between states of the same block do not count as the web breaking.
        if (large && !replacement.is(this) && level instanceof ServerLevel server)
            CoreGuardianEntity.largeWebBroken(server, pos);
        // A small web reports nothing when it is removed; only its touches reach the Guardian.
        super.onRemove(state, level, pos, replacement, moving);
    }
}
