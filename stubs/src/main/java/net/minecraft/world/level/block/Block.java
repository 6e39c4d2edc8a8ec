// Stand-in for Minecraft's Block: a registered block type with its default state and map colour.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);
    private final int color;

    public Block(int color) {
        this.color = color;
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /**
     * The item registered under the block's id, or air when the block has none.
     */
    public Item asItem() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        return item == null ? Items.AIR : item;
    }

    public int color() {
        return color;
    }
}
