// Stand-in for Minecraft's Potion: a brewable potion type with the English name of its bottle.
package net.minecraft.world.item.alchemy;

public class Potion {
    private final String bottleName;

    public Potion(String bottleName) {
        this.bottleName = bottleName;
    }

    public String bottleName() {
        return bottleName;
    }
}
