/*
 * A client particle that starts with the velocity it is spawned with, slows under heavy drag and
 * gravity, and shrinks linearly to nothing over its lifetime. The constructor picks a random
 * sprite, a random lifetime and a random starting roll, and records the starting size. Each tick
 * scales the size down from that record. The nested Provider builds one particle per spawn from
 * the registered sprite set.
 */
package dev.obriro.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

/** A thorn of the acorn bolt's burst: it flies out with the velocity given, slows, sticks and shrinks away. */
public final class ThornParticle extends TextureSheetParticle {

    /**
     * The starting quad size, kept so that each tick scales from the original size and not from
     * the already-shrunk one.
     */
    private final float size;

    ThornParticle(ClientLevel level, double x, double y, double z, double dx, double dy, double dz, SpriteSet sprites) {
        super(level, x, y, z);
        this.pickSprite(sprites);
        this.xd = dx;
        this.yd = dy;
        this.zd = dz;
        // Heavy drag slows it fast; blocks stop it where it hits.
        this.friction = 0.75f;
        this.gravity = 0.4f;
        // Lives between 30 and 49 ticks.
        this.lifetime = 30 + this.random.nextInt(20);
        this.size = this.quadSize;
        // Setting oRoll as well as roll stops the first frame from blending in from a roll of
        // zero.
        this.roll = this.oRoll = this.random.nextFloat() * Mth.TWO_PI;
    }

    @Override
    public void tick() {
        super.tick();
        // The shrink is linear: at age 20 of a 40-tick life the thorn is half size, and it reaches
        // zero as it expires.
        this.quadSize = this.size * (1f - (float) this.age / this.lifetime);
    }

    @Override
    public ParticleRenderType getRenderType() {
        // Drawn as an opaque sheet, so sprite pixels are either fully shown or fully cut.
        return ParticleRenderType.PARTICLE_SHEET_OPAQUE;
    }

    /**
     * Hands the spawn position and velocity straight to the particle, with the sprite set it was
     * registered with.
     */
    public static final class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public Particle createParticle(SimpleParticleType type, ClientLevel level,
                                       double x, double y, double z, double dx, double dy, double dz) {
            return new ThornParticle(level, x, y, z, dx, dy, dz, this.sprites);
        }
    }
}
