// Stand-in for Minecraft's net.minecraft.client.renderer.MultiBufferSource: only what the mod calls.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.FastColor;

/** Hands out a vertex consumer per render type. */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder buffer) {
        // The byte buffer is ignored; colours go into plain lists.
        return new BufferSource();
    }

    /**
     * A buffer source that keeps each render type's vertices (their colours) until its batch ends; ending a batch
     * draws nothing, and what it would have drawn is kept in {@link #drawn} by render type, the last batch of each.
     */
    class BufferSource implements MultiBufferSource {
        private final Map<String, List<Integer>> open = new LinkedHashMap<>();
        /** What the ended batches drew: each vertex's colour, by render type. The client start empties it each frame. */
        public final Map<String, List<Integer>> drawn = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            List<Integer> colours = open.computeIfAbsent(type.toString(), name -> new ArrayList<>());
            return new VertexConsumer() {
                @Override
                public VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
                    colours.add(-1);
                    return this;
                }

                @Override
                public VertexConsumer setColor(int argb) {
                    colours.set(colours.size() - 1, argb);
                    return this;
                }

                @Override
                public VertexConsumer setColor(float red, float green, float blue, float alpha) {
                    return setColor(FastColor.ARGB32.colorFromFloat(alpha, red, green, blue));
                }
            };
        }

        public void endBatch() {
            drawn.putAll(open);
            open.clear();
        }

        public void endBatch(RenderType type) {
            List<Integer> colours = open.remove(type.toString());
            if (colours != null) drawn.put(type.toString(), colours);
        }
    }
}
