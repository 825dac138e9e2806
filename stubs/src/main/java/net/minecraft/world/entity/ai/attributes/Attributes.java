// Stand-in for Minecraft's net.minecraft.world.entity.ai.attributes.Attributes: only what the mod calls.
package net.minecraft.world.entity.ai.attributes;

/**
 * Only defaults here; Minecraft's ranged attributes also clamp values to bounds.
 */
public class Attributes {
    public static final Attribute ARMOR = new Attribute(0.0);
    public static final Attribute ATTACK_DAMAGE = new Attribute(2.0);
    public static final Attribute EXPLOSION_KNOCKBACK_RESISTANCE = new Attribute(0.0);
    public static final Attribute FOLLOW_RANGE = new Attribute(32.0);
    public static final Attribute KNOCKBACK_RESISTANCE = new Attribute(0.0);
    public static final Attribute MAX_HEALTH = new Attribute(20.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute(0.7);
    public static final Attribute STEP_HEIGHT = new Attribute(0.6);
}
