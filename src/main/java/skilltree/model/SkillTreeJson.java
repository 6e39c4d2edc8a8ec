/*
 * Converts the whole SkillTreeCollection to and from compact JSON with Gson, and repairs loaded
 * data before returning it. fromJson first migrates legacy progression settings and clears
 * missing-effect placeholders. It then walks every tree and node, normalizing backgrounds and
 * cosmetics and calling ensurePlaceholder for each effect id the catalog does not know.
 */
package skilltree.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;

public final class SkillTreeJson {
    private static final Gson GSON = new GsonBuilder()
        .disableHtmlEscaping()
        .create();

    private SkillTreeJson() {
    }

    public static String toJson(SkillTreeCollection collection) {
        return GSON.toJson(collection);
    }

    public static SkillTreeCollection fromJson(String json) throws JsonParseException {
        SkillTreeCollection collection = GSON.fromJson(json, SkillTreeCollection.class);
        // Gson returns null for empty input, which becomes a parse error here.
        if (collection == null) {
            throw new JsonParseException("Empty skill tree data");
        }
        collection.migrateLegacyProgressionSettings();
        SkillEffectCatalog.clearMissingPlaceholders();
        if (collection.trees != null) {
            collection.trees.values().forEach(tree -> {
                if (tree != null) {
                    tree.normalizeBackground();
                }
                if (tree != null && tree.nodes != null) {
                    tree.nodes.values().forEach(node -> {
                        if (node != null) {
                            node.normalizeCosmetics();
                            if (SkillEffectCatalog.byId(node.effectId) == null) {
                                SkillEffectCatalog.ensurePlaceholder(node.effectId);
                            }
                        }
                    });
                }
            });
        }
        return collection;
    }

    /**
     * The copy goes through a full serialize and parse, so it also gets the load-time
     * normalization and placeholder calls.
     */
    public static SkillTreeCollection deepCopy(SkillTreeCollection collection) {
        return fromJson(toJson(collection));
    }
}
