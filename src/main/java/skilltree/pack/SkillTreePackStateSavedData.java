/*
 * Persists three id sets in the overworld's data storage: ids managed from pack files, ids the
 * editor changed and ids the editor deleted. The getters return the live sets, so callers change
 * them in place and must call markDirty for the change to be written. Each set is written as a
 * list of strings.
 */
package skilltree.pack;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import skilltree.SkillTree;

/**
 * Per-world reconciliation state for external tree packs. The managed set lets
 * a later scan distinguish a removed external pack from a tree the player
 * created inside this world.
 */
public final class SkillTreePackStateSavedData extends SavedData {
	/**
	 * Every field is optional with an empty default, so data saved without one of them still
	 * loads; the getters copy the sets into lists for writing.
	 */
	private static final Codec<SkillTreePackStateSavedData> CODEC =
			RecordCodecBuilder.create(instance -> instance.group(
					Codec.STRING.listOf()
							.optionalFieldOf("managed_external_ids", List.of())
							.forGetter(data -> List.copyOf(
									data.managedExternalIds
							)),
					Codec.STRING.listOf()
							.optionalFieldOf("overridden_external_ids", List.of())
							.forGetter(data -> List.copyOf(
									data.overriddenExternalIds
							)),
					Codec.STRING.listOf()
							.optionalFieldOf("hidden_external_ids", List.of())
							.forGetter(data -> List.copyOf(
									data.hiddenExternalIds
							))
			).apply(instance, (managed, overridden, hidden) ->
					new SkillTreePackStateSavedData(
							managed,
							overridden,
							hidden
					)));
	/**
	 * Stored under the mod's skill_tree_pack_state id; a world without saved data starts from the
	 * no-argument constructor with all three sets empty.
	 */
	private static final SavedDataType<SkillTreePackStateSavedData> TYPE =
			new SavedDataType<>(
					SkillTree.id("skill_tree_pack_state"),
					SkillTreePackStateSavedData::new,
					CODEC,
					null
			);

	/**
	 * The sets are final and never reassigned, so the references handed out by the getters stay
	 * valid; insertion order is kept.
	 */
	private final Set<String> managedExternalIds = new LinkedHashSet<>();
	private final Set<String> overriddenExternalIds = new LinkedHashSet<>();
	private final Set<String> hiddenExternalIds = new LinkedHashSet<>();

	public SkillTreePackStateSavedData() {
	}

	/**
	 * Null lists are ignored, and a repeated id in a stored list collapses to one entry in its
	 * set.
	 */
	private SkillTreePackStateSavedData(
			List<String> managedExternalIds,
			List<String> overriddenExternalIds,
			List<String> hiddenExternalIds
	) {
		if (managedExternalIds != null) {
			this.managedExternalIds.addAll(managedExternalIds);
		}
		if (overriddenExternalIds != null) {
			this.overriddenExternalIds.addAll(overriddenExternalIds);
		}
		if (hiddenExternalIds != null) {
			this.hiddenExternalIds.addAll(hiddenExternalIds);
		}
	}

	public Set<String> managedExternalIds() {
		return managedExternalIds;
	}

	public Set<String> overriddenExternalIds() {
		return overriddenExternalIds;
	}

	public Set<String> hiddenExternalIds() {
		return hiddenExternalIds;
	}

	public void markDirty() {
		setDirty();
	}

	/**
	 * The state lives only on the overworld, so every dimension shares one copy; throws if the
	 * overworld is not loaded.
	 */
	public static SkillTreePackStateSavedData get(
			MinecraftServer server
	) {
		ServerLevel overworld = server.getLevel(ServerLevel.OVERWORLD);
		if (overworld == null) {
			throw new IllegalStateException("Overworld is unavailable");
		}
		return overworld.getDataStorage().computeIfAbsent(TYPE);
	}
}
