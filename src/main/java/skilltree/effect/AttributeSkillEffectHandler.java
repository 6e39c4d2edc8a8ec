/*
 * Turns an effect's summed totals into two transient modifiers on one player attribute. One
 * modifier adds a flat amount, and the other adds a percentage of the base value. Each modifier
 * has a fixed id built from the path, so a later call replaces the earlier ones.
 */
package skilltree.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import skilltree.SkillTree;

final class AttributeSkillEffectHandler implements SkillEffectHandler {
	private final Holder<Attribute> attribute;
	private final Identifier flatModifierId;
	private final Identifier percentModifierId;

	AttributeSkillEffectHandler(Holder<Attribute> attribute, String path) {
		this.attribute = attribute;
		this.flatModifierId = SkillTree.id("effect/" + path + "_flat");
		this.percentModifierId = SkillTree.id("effect/" + path + "_percent_base");
	}

	@Override
	public void apply(ServerPlayer player, double flatValue, double percentOfBase) {
		AttributeInstance instance = player.getAttribute(attribute);
		if (instance == null) {
			return;
		}
		// Removing both modifiers first makes each call set the totals instead of adding to them.
		// It also clears the attribute when a total drops to zero.
		instance.removeModifier(flatModifierId);
		instance.removeModifier(percentModifierId);
		// Values within 1e-7 of zero count as zero and add no modifier.
		if (Math.abs(flatValue) > 1.0E-7) {
			instance.addOrUpdateTransientModifier(new AttributeModifier(flatModifierId, flatValue,
					AttributeModifier.Operation.ADD_VALUE));
		}
		if (Math.abs(percentOfBase) > 1.0E-7) {
			// Percent is stored as a fraction for ADD_MULTIPLIED_BASE. A total of 50 becomes 0.5,
			// which adds half of the base value, so a base of 1.0 gains 0.5.
			instance.addOrUpdateTransientModifier(new AttributeModifier(percentModifierId, percentOfBase / 100.0,
					AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		}
	}
}
