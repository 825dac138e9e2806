/*
 * A client particle spawned through Provider, which passes on the spawn velocity unchanged. The
 * constructor rolls lifetime, size, drift, spin and sway. A nonzero velocity marks the seed as
 * coughed, and only uncoughed seeds may be pinned over ground, with a chance equal to
 * MiasmaWeatherClient.condensed(). Each tick saves the previous position and roll, ages the seed,
 * adds sway, keeps a pinned seed inside its band, moves and damps it, then sets alpha from the
 * fade ramps.
 */
package dev.obriro.client;

import dev.obriro.colony.ColonyWeather;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/**
 * A drifting seed of miasma: a slowly turning, swaying mote that fades in and out.
 *
 * <p>While the weather is condensed, some seeds are placed just above the ground found below them
 * and kept within a band over it.</p>
 *
 * <p>A seed spawned with a velocity is a coughed one: it takes that velocity, lives shorter, fades
 * in quickly, is tinted pale and slowly sinks.</p>
 */
public final class MiasmaSeedParticle extends TextureSheetParticle {

    /**
     * Ticks for a plain seed to reach its peak alpha.
     */
    static final int FADE_IN = 15;
    /**
     * Ticks before death over which alpha falls to zero.
     */
    static final int FADE_OUT = 25;
    static final int COUGHED_FADE_IN = 2;
    static final float COUGHED_SINK = 0.0015f;
    /**
     * Passed to ColonyWeather.groundTop as its search range when looking for ground below.
     */
    static final int GROUND_LOOK = 24;

    /**
     * Maximum alpha: 0.4 to 0.6 for plain seeds, 0.75 to 0.9 for coughed ones.
     */
    private final float peak;
    private final float spin;
    private final float swayPhase;
    private final float swaySpeed;
    private final boolean coughed;
    private final int fadeIn;

    /** Absolute Y of the ground the seed hovers over, sampled once at birth; NaN when it drifts freely. */
    private double floor = Double.NaN;

    MiasmaSeedParticle(ClientLevel level, double x, double y, double z,
                       double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.pickSprite(sprites);

        // 80 to 139 ticks; a coughed seed replaces this with 30 to 49.
        this.lifetime = 80 + this.random.nextInt(60);
        this.quadSize = 0.05f + this.random.nextFloat() * 0.035f;
        this.gravity = 0f;
        this.hasPhysics = false;
        this.friction = 0.985f;
        this.xd = (this.random.nextFloat() - 0.5f) * 0.03f;
        // Biased upward: the range is -0.0028 to 0.0052.
        this.yd = (this.random.nextFloat() - 0.35f) * 0.008f;
        this.zd = (this.random.nextFloat() - 0.5f) * 0.03f;
        this.roll = this.oRoll = this.random.nextFloat() * Mth.TWO_PI;
        this.spin = (this.random.nextFloat() - 0.5f) * 0.09f;
        this.swayPhase = this.random.nextFloat() * Mth.TWO_PI;
        this.swaySpeed = 0.06f + this.random.nextFloat() * 0.06f;

        // Any nonzero component counts, and the given velocity is added on top of the random
        // drift, not in place of it.
        this.coughed = dx != 0 || dy != 0 || dz != 0;
        if (this.coughed) {
            this.xd += dx;
            this.yd += dy;
            this.zd += dz;
            this.lifetime = 30 + this.random.nextInt(20);
            this.setColor(1f, 1f, 0.94f);
        }

        this.fadeIn = this.coughed ? COUGHED_FADE_IN : FADE_IN;
        this.peak = this.coughed ? 0.75f + this.random.nextFloat() * 0.15f : 0.4f + this.random.nextFloat() * 0.2f;
        // Starts invisible, so the tick ramp fades it in.
        this.alpha = 0f;

        float cover = MiasmaWeatherClient.condensed();
        // At a cover of 0.4, about 40% of plain seeds try to find ground.
        if (!this.coughed && cover > 0f && this.random.nextFloat() < cover) {
            double top = ColonyWeather.groundTop(level, x, y, z, GROUND_LOOK);
            // NEGATIVE_INFINITY means no ground was found, so floor stays NaN and the seed drifts
            // freely.
            if (top != Double.NEGATIVE_INFINITY) {
                this.floor = top;
                this.setPos(x, top + 0.05 + this.random.nextFloat() * 0.85, z);
                // The previous position is reset so the first frame does not interpolate from the
                // spawn point.
                this.xo = this.x;
                this.yo = this.y;
                this.zo = this.z;
                this.yd *= 0.3;
            }
        }
    }

    @Override
    public void tick() {
        this.xo = this.x;
        this.yo = this.y;
        this.zo = this.z;
        this.oRoll = this.roll;
        // Compares the age before incrementing it, so the seed is removed on the tick its age
        // reaches lifetime.
        if (this.age++ >= this.lifetime) {
            this.remove();
            return;
        }

        this.roll += this.spin;

        float s = Mth.sin(this.age * this.swaySpeed + this.swayPhase);
        this.xd += s * 0.0009f;
        // The z sway uses cos at 0.8 times the speed, so the path does not collapse onto a line.
        this.zd += Mth.cos(this.age * this.swaySpeed * 0.8f + this.swayPhase) * 0.0009f;
        this.yd += s * 0.0004f;
        if (this.coughed) {
            this.yd -= COUGHED_SINK;
        }

        if (!Double.isNaN(this.floor)) {
            // Bounce between just above the floor and a little under a block over it.
            double clearance = this.y + this.yd - this.floor;
            // Tests the position after this tick's step and only flips the sign; friction still
            // damps the speed.
            if (clearance > 0.95) this.yd = -Math.abs(this.yd);
            else if (clearance < 0.03) this.yd = Math.abs(this.yd);
        }
        this.move(this.xd, this.yd, this.zd);
        this.xd *= this.friction;
        this.yd *= this.friction;
        this.zd *= this.friction;

        int leaving = this.lifetime - this.age;
        float in = this.fadeIn;
        // A plain seed with peak 0.5 at age 5 gets 0.5 * 5/15 ≈ 0.167; with 10 ticks left it gets
        // 0.5 * 10/25 = 0.2.
        this.alpha = this.peak * Math.min(1f, Math.min((float) this.age / in, leaving / (float) FADE_OUT));
    }

    @Override
    public ParticleRenderType getRenderType() {
        return ParticleRenderType.PARTICLE_SHEET_TRANSLUCENT;
    }

    public static final class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double dx, double dy, double dz) {
            return new MiasmaSeedParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
