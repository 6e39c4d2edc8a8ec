/*
 * Adds skill-tree bonuses to saturation and natural regeneration by hooking a player's FoodData.
 * Each call to add snapshots saturation at its start and compares it at its return, building a
 * running total of vanilla saturation gained and how many additions raised it. At the start of the
 * next tick that total is turned into one saturation bonus from the player's SATURATION effect
 * values and then reset, and health is snapshotted. At the end of the tick any health vanilla
 * restored during it is scaled by the NATURAL_REGENERATION values. The fields are per-FoodData
 * state that carries data from add calls into the following tick.
 */
package skilltree.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import skilltree.effect.SkillEffectRuntime;

@Mixin(FoodData.class)
public abstract class FoodDataSkillEffectsMixin {
    /**
     * Set at the head of add and read at its return, so it only means something within one add
     * call.
     */
    @Unique
    private float skilltree$saturationBeforeFood;

    /**
     * Total of vanilla saturation gains since the last tick; tick's head consumes it and resets it
     * to zero.
     */
    @Unique
    private float skilltree$pendingVanillaSaturationGain;

    /**
     * Number of add calls since the last tick that raised saturation; the flat part of the bonus
     * is paid once per event.
     */
    @Unique
    private int skilltree$pendingSaturationEvents;

    /**
     * Health captured at the head of tick, so the return hook can isolate what vanilla healed
     * during that tick.
     */
    @Unique
    private float skilltree$healthBeforeFoodTick;

    @Inject(method = "add", at = @At("HEAD"))
    private void skilltree$beforeFoodSaturation(int nutrition, float saturation, CallbackInfo ci) {
        this.skilltree$saturationBeforeFood = ((FoodData) (Object) this).getSaturationLevel();
    }

    @Inject(method = "add", at = @At("RETURN"))
    private void skilltree$afterFoodSaturation(int nutrition, float saturation, CallbackInfo ci) {
        float after = ((FoodData) (Object) this).getSaturationLevel();
        float gained = after - this.skilltree$saturationBeforeFood;

        // Additions that left saturation unchanged, such as when it is already at its cap, are not
        // counted as events.
        if (gained > 0.00001F) {
            this.skilltree$pendingVanillaSaturationGain += gained;
            this.skilltree$pendingSaturationEvents++;
        }
    }

    @Inject(method = "tick", at = @At("HEAD"))
    private void skilltree$beforeFoodTick(ServerPlayer player, CallbackInfo ci) {
        FoodData food = (FoodData) (Object) this;

        if (this.skilltree$pendingSaturationEvents > 0 && this.skilltree$pendingVanillaSaturationGain > 0.00001F) {
            SkillEffectRuntime.EffectValues values = SkillEffectRuntime.valuesFor(player, SkillEffectRuntime.SATURATION);
            // Worked example: flat 0.5, two events, 3.0 vanilla gain and 50 percent gives 0.5 * 2
            // + 3.0 * 50 / 100 = 2.5 extra saturation.
            double bonus = values.flat() * this.skilltree$pendingSaturationEvents
                    + this.skilltree$pendingVanillaSaturationGain * values.percentOfBase() / 100.0;

            if (Math.abs(bonus) > 0.000001D) {
                double target = food.getSaturationLevel() + bonus;
                // Saturation is kept between zero and the current food level, so a negative bonus
                // cannot go below zero.
                target = Math.max(0.0D, Math.min(food.getFoodLevel(), target));
                food.setSaturation((float) target);
            }
        }

        // The reset runs even when no bonus was applied, so a gain is never paid twice.
        this.skilltree$pendingVanillaSaturationGain = 0.0F;
        this.skilltree$pendingSaturationEvents = 0;
        this.skilltree$healthBeforeFoodTick = player.getHealth();
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void skilltree$afterFoodTick(ServerPlayer player, CallbackInfo ci) {
        float healedByVanilla = player.getHealth() - this.skilltree$healthBeforeFoodTick;

        // Ticks where vanilla did not heal, or health went down, get no regeneration bonus.
        if (healedByVanilla <= 0.00001F) {
            return;
        }

        SkillEffectRuntime.EffectValues values = SkillEffectRuntime.valuesFor(player, SkillEffectRuntime.NATURAL_REGENERATION);
        // Worked example: vanilla heals 1.0 with flat 0 and 100 percent, so bonus is 1.0 and the
        // heal is doubled.
        double bonus = values.flat() + healedByVanilla * values.percentOfBase() / 100.0;

        if (bonus > 0.000001D) {
            player.heal((float) bonus);
        } else if (bonus < -0.000001D) {
            // A negative bonus only takes back vanilla healing, never health the player had before the tick.
            float adjusted = (float) Math.max(this.skilltree$healthBeforeFoodTick, player.getHealth() + bonus);
            player.setHealth(adjusted);
        }
    }
}
