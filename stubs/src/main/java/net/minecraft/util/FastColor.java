// Stand-in for Minecraft's net.minecraft.util.FastColor: only what the mod calls.
package net.minecraft.util;

public final class FastColor {
    private FastColor() {}

    public static final class ARGB32 {
        private ARGB32() {}

        public static int colorFromFloat(float a, float r, float g, float b) {
            return channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b);
        }

        public static int opaque(int color) { return color | 0xFF000000; }

        /** Each channel of the one times the other's, as fractions of 255. */
        public static int multiply(int first, int second) {
            int out = 0;
            for (int shift = 0; shift < 32; shift += 8) out |= ((first >>> shift & 0xFF) * (second >>> shift & 0xFF) / 255) << shift;
            return out;
        }

        private static int channel(float v) { return Mth.floor(v * 255.0F) & 0xFF; }
    }
}
