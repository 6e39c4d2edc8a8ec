// Stand-in for Minecraft's FoodData: food level and saturation, and natural regeneration on the food tick.
package net.minecraft.world.food;

import net.minecraft.server.level.ServerPlayer;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private int tickTimer;

    /**
     * Food rises up to 20; saturation never goes above the food level.
     */
    public void add(int nutrition, float saturation) {
        this.foodLevel = Math.max(0, Math.min(20, nutrition + this.foodLevel));
        this.saturationLevel = Math.max(0.0F, Math.min((float) this.foodLevel, saturation + this.saturationLevel));
    }

    /**
     * Heals 1 every 80 ticks while food is 18 or more and the player is hurt.
     */
    public void tick(ServerPlayer player) {
        if (this.foodLevel >= 18 && player.getHealth() > 0.0F && player.getHealth() < player.getMaxHealth()) {
            this.tickTimer++;
            if (this.tickTimer >= 80) {
                player.heal(1.0F);
                this.tickTimer = 0;
            }
        } else {
            this.tickTimer = 0;
        }
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public float getSaturationLevel() {
        return saturationLevel;
    }

    public void setSaturation(float saturationLevel) {
        this.saturationLevel = saturationLevel;
    }
}
