/*
 * Maps effect ids to handlers and applies a player's unlocked skill nodes through them. refresh
 * adds up node values per effect over every tree, then calls every registered handler with its
 * totals, or zeros if it has none. valuesFor works out the same totals from the saved collection
 * and the player's stored progress without applying them. The handler map is guarded by the class
 * lock, so registration and reads can happen from any thread.
 */
package skilltree.effect;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.Attributes;

import skilltree.data.PlayerSkillProgressAttachments;
import skilltree.data.SkillTreeSavedData;
import skilltree.model.SkillNode;
import skilltree.model.SkillOperation;
import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeDefinition;
import skilltree.progression.PlayerSkillProgress;

public final class SkillEffectRuntime {
	public static final String NATURAL_REGENERATION = "skill-tree:natural_regeneration";
	public static final String SATURATION = "skill-tree:saturation";

	/**
	 * Insertion-ordered, so handlers run in the order they were registered.
	 */
	private static final Map<String, SkillEffectHandler> HANDLERS = new LinkedHashMap<>();
	private SkillEffectRuntime() {
	}

	/**
	 * Does nothing if any handler is already present, including one added through register before
	 * this runs.
	 */
	public static synchronized void registerBuiltins() {
		if (!HANDLERS.isEmpty()) {
			return;
		}
		register("skill-tree:attack_damage", new AttributeSkillEffectHandler(Attributes.ATTACK_DAMAGE, "attack_damage"));
		register("skill-tree:attack_speed", new AttributeSkillEffectHandler(Attributes.ATTACK_SPEED, "attack_speed"));
		register("skill-tree:attack_knockback", new AttributeSkillEffectHandler(Attributes.ATTACK_KNOCKBACK, "attack_knockback"));
		register("skill-tree:armor", new AttributeSkillEffectHandler(Attributes.ARMOR, "armor"));
		register("skill-tree:armor_toughness", new AttributeSkillEffectHandler(Attributes.ARMOR_TOUGHNESS, "armor_toughness"));
		register("skill-tree:knockback_resistance", new AttributeSkillEffectHandler(Attributes.KNOCKBACK_RESISTANCE, "knockback_resistance"));
		register("skill-tree:max_health", new AttributeSkillEffectHandler(Attributes.MAX_HEALTH, "max_health"));
		register("skill-tree:max_absorption", new AttributeSkillEffectHandler(Attributes.MAX_ABSORPTION, "max_absorption"));
		register("skill-tree:safe_fall_distance", new AttributeSkillEffectHandler(Attributes.SAFE_FALL_DISTANCE, "safe_fall_distance"));
		register("skill-tree:movement_speed", new AttributeSkillEffectHandler(Attributes.MOVEMENT_SPEED, "movement_speed"));
		register("skill-tree:jump_strength", new AttributeSkillEffectHandler(Attributes.JUMP_STRENGTH, "jump_strength"));
		register("skill-tree:step_height", new AttributeSkillEffectHandler(Attributes.STEP_HEIGHT, "step_height"));
		register("skill-tree:sneaking_speed", new AttributeSkillEffectHandler(Attributes.SNEAKING_SPEED, "sneaking_speed"));
		register("skill-tree:water_movement_efficiency", new AttributeSkillEffectHandler(Attributes.WATER_MOVEMENT_EFFICIENCY, "water_movement_efficiency"));
		register(NATURAL_REGENERATION, new PassiveSkillEffectHandler());
		register(SATURATION, new PassiveSkillEffectHandler());
		register("skill-tree:oxygen_bonus", new AttributeSkillEffectHandler(Attributes.OXYGEN_BONUS, "oxygen_bonus"));
		register("skill-tree:block_break_speed", new AttributeSkillEffectHandler(Attributes.BLOCK_BREAK_SPEED, "block_break_speed"));
		register("skill-tree:mining_efficiency", new AttributeSkillEffectHandler(Attributes.MINING_EFFICIENCY, "mining_efficiency"));
		register("skill-tree:submerged_mining_speed", new AttributeSkillEffectHandler(Attributes.SUBMERGED_MINING_SPEED, "submerged_mining_speed"));
		register("skill-tree:block_interaction_range", new AttributeSkillEffectHandler(Attributes.BLOCK_INTERACTION_RANGE, "block_interaction_range"));
		register("skill-tree:entity_interaction_range", new AttributeSkillEffectHandler(Attributes.ENTITY_INTERACTION_RANGE, "entity_interaction_range"));
		register("skill-tree:luck", new AttributeSkillEffectHandler(Attributes.LUCK, "luck"));
	}

	/**
	 * Rejects a null or blank id, a null handler and a second handler for an id that is already
	 * taken. putIfAbsent keeps the first handler when there is a duplicate.
	 */
	public static synchronized void register(String effectId, SkillEffectHandler handler) {
		if (effectId == null || effectId.isBlank() || handler == null) {
			throw new IllegalArgumentException("Invalid skill effect handler");
		}
		if (HANDLERS.putIfAbsent(effectId, handler) != null) {
			throw new IllegalArgumentException("Duplicate runtime skill effect: " + effectId);
		}
	}

	public static synchronized boolean isSupported(String effectId) {
		return HANDLERS.containsKey(effectId);
	}
	/**
	 * Every registered handler is called, not just those with unlocked nodes. This way an effect
	 * whose nodes are no longer unlocked gets zeros and its modifiers are removed. The handler map
	 * is copied under the lock so the handlers run outside it.
	 */
	public static void refresh(ServerPlayer player, SkillTreeCollection collection, PlayerSkillProgress progress) {
		Map<String, Aggregate> totals = collectTotals(collection, progress);
		Map<String, SkillEffectHandler> snapshot;
		synchronized (SkillEffectRuntime.class) {
			snapshot = Map.copyOf(HANDLERS);
		}
		for (Map.Entry<String, SkillEffectHandler> entry : snapshot.entrySet()) {
			Aggregate aggregate = totals.get(entry.getKey());
			entry.getValue().apply(player, aggregate == null ? 0.0 : aggregate.flat,
					aggregate == null ? 0.0 : aggregate.percent);
		}
		// Lowering max health does not lower current health by itself, so health is clamped here
		// after the modifiers change.
		if (player.getHealth() > player.getMaxHealth()) {
			player.setHealth(player.getMaxHealth());
		}
	}

	/**
	 * Returns ZERO when there is no server, the id is null, or no unlocked node in any tree uses
	 * the effect.
	 */
	public static EffectValues valuesFor(ServerPlayer player, String effectId) {
		MinecraftServer server = player.level().getServer();
		if (server == null || effectId == null) {
			return EffectValues.ZERO;
		}
		SkillTreeCollection collection = SkillTreeSavedData.get(server).collection();
		PlayerSkillProgress progress = PlayerSkillProgressAttachments.load(player);
		Aggregate aggregate = collectTotals(collection, progress).get(effectId);
		if (aggregate == null) {
			return EffectValues.ZERO;
		}
		return new EffectValues(aggregate.flat, aggregate.percent);
	}
	/**
	 * Unlocked ids missing from a tree's nodes and effects with no handler are skipped. PERCENT
	 * values go to percent, and any other operation goes to flat. For example, two non-PERCENT
	 * nodes of 2.0 and 1.5 and one PERCENT node of 10 for the same effect give flat 3.5 and
	 * percent 10.
	 */
	private static Map<String, Aggregate> collectTotals(SkillTreeCollection collection, PlayerSkillProgress progress) {
		Map<String, Aggregate> totals = new LinkedHashMap<>();
		for (SkillTreeDefinition tree : collection.trees.values()) {
			for (String nodeId : progress.unlockedInTree(tree.id)) {
				SkillNode node = tree.nodes.get(nodeId);
				if (node == null || !isSupported(node.effectId)) {
					continue;
				}
				Aggregate aggregate = totals.computeIfAbsent(node.effectId, ignored -> new Aggregate());
				if (node.operation == SkillOperation.PERCENT) {
					aggregate.percent += node.value;
				} else {
					aggregate.flat += node.value;
				}
			}
		}
		return totals;
	}

	public record EffectValues(double flat, double percentOfBase) {
		public static final EffectValues ZERO = new EffectValues(0.0, 0.0);
	}

	/**
	 * Mutable running sums for one effect while collectTotals works.
	 */
	private static final class Aggregate {
		double flat;
		double percent;
	}
}
