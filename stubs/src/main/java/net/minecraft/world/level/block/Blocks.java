// Stand-in for Minecraft's Blocks: the air blocks and a handful of the game's blocks, in BuiltInRegistries.BLOCK.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = register("air", 0x00000000);
    public static final Block CAVE_AIR = register("cave_air", 0x00000000);
    public static final Block VOID_AIR = register("void_air", 0x00000000);
    public static final Block STONE = register("stone", 0xFF7D7D7D);
    public static final Block DIRT = register("dirt", 0xFF866043);
    /**
     * No item shares the grass_block or deepslate id, so asItem gives air for both, though the
     * game has items for them.
     */
    public static final Block GRASS_BLOCK = register("grass_block", 0xFF5F9F35);
    public static final Block OAK_PLANKS = register("oak_planks", 0xFFA2824E);
    public static final Block COBBLESTONE = register("cobblestone", 0xFF6E6E6E);
    public static final Block SAND = register("sand", 0xFFDBD3A0);
    public static final Block BRICKS = register("bricks", 0xFF976253);
    public static final Block OBSIDIAN = register("obsidian", 0xFF14121D);
    public static final Block GLASS = register("glass", 0xFFC0F5FE);
    public static final Block DEEPSLATE = register("deepslate", 0xFF505052);

    private Blocks() {
    }

    private static Block register(String path, int color) {
        return Registry.register(BuiltInRegistries.BLOCK, Identifier.withDefaultNamespace(path), new Block(color));
    }
}
