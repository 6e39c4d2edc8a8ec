/*
 * Counts each positive experience award to a server player toward skill progression by hooking the
 * start of giveExperiencePoints and passing the amount to SkillProgressionManager.
 */
package skilltree.mixin;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import skilltree.progression.SkillProgressionManager;

@Mixin(ServerPlayer.class)
public abstract class ServerPlayerExperienceMixin {
    @Inject(method = "giveExperiencePoints", at = @At("HEAD"))
    private void skilltree$countEarnedExperience(int amount, CallbackInfo ci) {
        // Zero and negative amounts are skipped, so removing experience never reduces the earned
        // total.
        if (amount <= 0) {
            return;
        }

        SkillProgressionManager.addEarnedXp((ServerPlayer) (Object) this, amount);
    }
}
