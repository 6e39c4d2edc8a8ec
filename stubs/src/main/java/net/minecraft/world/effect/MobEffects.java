// Stand-in for Minecraft's MobEffects: a handful of the game's effects, in BuiltInRegistries.MOB_EFFECT.
package net.minecraft.world.effect;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    /**
     * Only eight effects are here, held as plain MobEffect values; the game's MobEffects fields
     * are Holder<MobEffect>.
     */
    public static final MobEffect SPEED = register("speed", "Speed");
    public static final MobEffect HASTE = register("haste", "Haste");
    public static final MobEffect STRENGTH = register("strength", "Strength");
    public static final MobEffect JUMP_BOOST = register("jump_boost", "Jump Boost");
    public static final MobEffect REGENERATION = register("regeneration", "Regeneration");
    public static final MobEffect RESISTANCE = register("resistance", "Resistance");
    public static final MobEffect WATER_BREATHING = register("water_breathing", "Water Breathing");
    public static final MobEffect LUCK = register("luck", "Luck");

    private MobEffects() {
    }

    private static MobEffect register(String path, String name) {
        return Registry.register(BuiltInRegistries.MOB_EFFECT, Identifier.withDefaultNamespace(path), new MobEffect(name));
    }
}
