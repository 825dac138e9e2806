// Stand-in for Minecraft's net.minecraft.world.item.component.ResolvableProfile: only what the mod calls.
package net.minecraft.world.item.component;

import java.util.Optional;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.UUIDUtil;

/** A player's name and id, as kept on a head or a body. */
public record ResolvableProfile(Optional<String> name, Optional<UUID> id) {
    private static final Codec<String> NAME = Codec.of(name -> name, plain -> (String) plain);
    public static final Codec<ResolvableProfile> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            NAME.optionalFieldOf("name").forGetter(ResolvableProfile::name),
            UUIDUtil.CODEC.optionalFieldOf("id").forGetter(ResolvableProfile::id)
    ).apply(instance, ResolvableProfile::new));

    /**
     * Only name and id are kept; Minecraft also keeps the profile's properties, such as its skin.
     */
    public ResolvableProfile(GameProfile profile) {
        this(Optional.ofNullable(profile.getName()), Optional.ofNullable(profile.getId()));
    }
}
