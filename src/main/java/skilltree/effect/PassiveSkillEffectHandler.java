package skilltree.effect;

import net.minecraft.server.level.ServerPlayer;

/**
 * Applying does nothing. The registration only makes the effect id supported, so valuesFor still
 * reports its totals.
 */
final class PassiveSkillEffectHandler implements SkillEffectHandler {
	@Override
	public void apply(ServerPlayer player, double flatValue, double percentOfBase) {
		// Intentionally empty: these effects change no attribute here.
	}
}
