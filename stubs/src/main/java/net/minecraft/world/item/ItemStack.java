// Stand-in for Minecraft's ItemStack: one item with an optional hover name of its own.
package net.minecraft.world.item;

import net.minecraft.network.chat.Component;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null, null);

    private final Item item;
    private final Component hoverName;

    public ItemStack(Item item) {
        this(item, null);
    }

    public ItemStack(Item item, Component hoverName) {
        this.item = item;
        this.hoverName = hoverName;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    /**
     * No count is kept, so emptiness depends on the item alone.
     */
    public boolean isEmpty() {
        return item == null || item == Items.AIR;
    }

    public Component getHoverName() {
        return hoverName != null ? hoverName : getItem().getName();
    }
}
