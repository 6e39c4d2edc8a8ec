/*
 * Reads and writes PlayerSkillProgress as JSON through Gson, which maps its public fields directly
 * instead of going through CODEC. After parsing, it repairs what Gson can leave behind: a null
 * result, null maps and negative values.
 */
package skilltree.progression;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

import java.util.LinkedHashMap;

public final class SkillProgressJson {
    /**
     * HTML escaping is disabled, so characters such as < and > in tree or node ids are written as
     * they are.
     */
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private SkillProgressJson() {
    }

    public static String toJson(PlayerSkillProgress progress) {
        return GSON.toJson(progress);
    }

    /**
     * Gson returns null for empty input, which is turned into an exception here.
     */
    public static PlayerSkillProgress fromJson(String json) throws JsonParseException {
        PlayerSkillProgress progress = GSON.fromJson(json, PlayerSkillProgress.class);
        if (progress == null) {
            throw new JsonParseException("Empty skill progress data");
        }

        // A map given as null in the JSON would otherwise leave a null field for later calls to
        // dereference.
        if (progress.skillPointsByTree == null) {
            progress.skillPointsByTree = new LinkedHashMap<>();
        }
        if (progress.skillXpProgressByTree == null) {
            progress.skillXpProgressByTree = new LinkedHashMap<>();
        }
        if (progress.xpEarnedSkillPointsByTree == null) {
            progress.xpEarnedSkillPointsByTree = new LinkedHashMap<>();
        }
        if (progress.unlockedByTree == null) {
            progress.unlockedByTree = new LinkedHashMap<>();
        }
        progress.legacySkillPoints = Math.max(0, progress.legacySkillPoints);
        progress.legacySkillXpProgress = Math.max(0, progress.legacySkillXpProgress);
        progress.legacyXpEarnedSkillPoints = Math.max(0, progress.legacyXpEarnedSkillPoints);
        // Null and negative counts become 0 but stay in the map, whereas the codec path drops such
        // entries.
        progress.skillPointsByTree.replaceAll((id, value) -> value == null ? 0 : Math.max(0, value));
        progress.skillXpProgressByTree.replaceAll((id, value) -> value == null ? 0 : Math.max(0, value));
        progress.xpEarnedSkillPointsByTree.replaceAll((id, value) -> value == null ? 0 : Math.max(0, value));
        return progress;
    }
}
