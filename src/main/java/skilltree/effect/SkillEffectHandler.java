/*
 * Applies one effect's summed flat and percent-of-base totals to a player.
 */
package skilltree.effect;

import net.minecraft.server.level.ServerPlayer;

public interface SkillEffectHandler {
	void apply(ServerPlayer player, double flatValue, double percentOfBase);
}
