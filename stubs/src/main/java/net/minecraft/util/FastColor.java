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

        private static int channel(float v) { return Mth.floor(v * 255.0F) & 0xFF; }
    }
}
