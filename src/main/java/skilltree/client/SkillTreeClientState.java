/*
 * Static client-side holder for the current tree collection, the player's progress and the edit
 * permission. Until the server sends data it holds a default collection and a newly constructed
 * progress object. applyOpen replaces all three values, applySync and setCollection replace only
 * the trees, and applyProgress replaces only progress.
 */
package skilltree.client;

import skilltree.model.SkillTreeCollection;
import skilltree.model.SkillTreeJson;
import skilltree.progression.PlayerSkillProgress;
import skilltree.progression.SkillProgressJson;

public final class SkillTreeClientState {
	private static SkillTreeCollection collection = SkillTreeCollection.createDefault();
	private static PlayerSkillProgress progress = new PlayerSkillProgress();
	/**
	 * False until an open transfer sets it; sync transfers leave it as it is.
	 */
	private static boolean canEdit;

	private SkillTreeClientState() {
	}

	public static SkillTreeCollection collection() {
		return collection;
	}

	public static PlayerSkillProgress progress() {
		return progress;
	}

	public static boolean canEdit() {
		return canEdit;
	}

	public static void applyOpen(String json, boolean editable, String progressJson) {
		collection = SkillTreeJson.fromJson(json);
		progress = SkillProgressJson.fromJson(progressJson);
		canEdit = editable;
	}

	public static void applySync(String json) {
		collection = SkillTreeJson.fromJson(json);
	}

	public static void applyProgress(String json) {
		progress = SkillProgressJson.fromJson(json);
	}

	public static void setCollection(SkillTreeCollection newCollection) {
		collection = newCollection;
	}
}
