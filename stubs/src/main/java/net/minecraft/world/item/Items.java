// Stand-in for Minecraft's Items: a handful of the game's items, registered in BuiltInRegistries.ITEM.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Items {
    public static final Item AIR = register("air", "Air");
    /**
     * Block items here are plain Items tied to blocks only by a shared id, while the game
     * registers them as BlockItem instances of their block.
     */
    public static final Item STONE = register("stone", "Stone");
    public static final Item DIRT = register("dirt", "Dirt");
    public static final Item OAK_PLANKS = register("oak_planks", "Oak Planks");
    public static final Item COBBLESTONE = register("cobblestone", "Cobblestone");
    public static final Item SAND = register("sand", "Sand");
    public static final Item BRICKS = register("bricks", "Bricks");
    public static final Item OBSIDIAN = register("obsidian", "Obsidian");
    public static final Item GLASS = register("glass", "Glass");
    public static final Item DIAMOND_SWORD = register("diamond_sword", "Diamond Sword");
    public static final Item IRON_PICKAXE = register("iron_pickaxe", "Iron Pickaxe");
    public static final Item BOW = register("bow", "Bow");
    public static final Item SHIELD = register("shield", "Shield");
    public static final Item BREAD = register("bread", "Bread");
    public static final Item GOLDEN_APPLE = register("golden_apple", "Golden Apple");
    public static final Item FEATHER = register("feather", "Feather");
    public static final Item POTION = register("potion", "Potion");

    private Items() {
    }

    private static Item register(String path, String name) {
        return Registry.register(BuiltInRegistries.ITEM, Identifier.withDefaultNamespace(path), new Item(name));
    }
}
