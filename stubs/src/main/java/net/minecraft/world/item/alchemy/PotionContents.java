// Stand-in for Minecraft's PotionContents: builds a potion item stack named after its potion.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record PotionContents(Holder<Potion> potion) {
    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        return new ItemStack(item, Component.literal(potion.value().bottleName()));
    }
}
