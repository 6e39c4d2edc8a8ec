// Stand-in for Minecraft's Potions: a handful of the game's potions, in BuiltInRegistries.POTION.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Potions {
    /**
     * The game's Potions fields are Holder<Potion>; here they are plain Potion values.
     */
    public static final Potion WATER = register("water", "Water Bottle");
    public static final Potion SWIFTNESS = register("swiftness", "Potion of Swiftness");
    public static final Potion HEALING = register("healing", "Potion of Healing");
    public static final Potion STRENGTH = register("strength", "Potion of Strength");
    public static final Potion REGENERATION = register("regeneration", "Potion of Regeneration");
    public static final Potion LEAPING = register("leaping", "Potion of Leaping");

    private Potions() {
    }

    private static Potion register(String path, String bottleName) {
        return Registry.register(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(path), new Potion(bottleName));
    }
}
