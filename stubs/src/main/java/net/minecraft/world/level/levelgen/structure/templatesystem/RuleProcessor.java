// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.templatesystem.RuleProcessor: only the random block match rules the data uses.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Replaces a block by the first rule whose block it is, each rule with its probability. */
public class RuleProcessor extends StructureProcessor {
    public record Rule(Block input, float probability, BlockState output) {}

    private final List<Rule> rules;

    public RuleProcessor(List<Rule> rules) { this.rules = rules; }

    @Override
    BlockState process(BlockState state, RandomSource random) {
        for (Rule rule : rules) {
            // Uses the caller's random, while Minecraft seeds one from each block's position, so
            // its picks repeat for the same position.
            if (state.is(rule.input) && random.nextFloat() < rule.probability) return rule.output;
        }
        return state;
    }
}
