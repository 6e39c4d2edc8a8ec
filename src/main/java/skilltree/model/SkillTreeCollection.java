/*
 * Top-level holder of every skill tree, keyed by id in insertion order, with a default tree id and
 * format and progression versions. The codec reads a file without progression_version as version 0
 * and fills missing XP settings with 100 and 0. migrateLegacyProgressionSettings then copies those
 * settings into each tree and marks the collection as version 1. The helpers build a one-tree
 * default collection and add or remove trees while keeping defaultTreeId pointing at a tree.
 */
package skilltree.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class SkillTreeCollection {
    public static final Codec<SkillTreeCollection> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.INT.fieldOf("format_version").forGetter(collection -> collection.formatVersion),
            Codec.INT.optionalFieldOf("progression_version", 0)
                    .forGetter(collection -> collection.progressionVersion),
            Codec.INT.optionalFieldOf("xp_per_skill_point", 100).forGetter(collection -> collection.xpPerSkillPoint),
            Codec.INT.optionalFieldOf("extra_xp_per_skill_point", 0)
                    .forGetter(collection -> collection.extraXpPerSkillPoint),
            Codec.STRING.fieldOf("default_tree_id").forGetter(collection -> collection.defaultTreeId),
            Codec.unboundedMap(Codec.STRING, SkillTreeDefinition.CODEC)
                    .fieldOf("trees")
                    .forGetter(collection -> collection.trees)
    ).apply(instance, (formatVersion, progressionVersion, xpPerSkillPoint, extraXpPerSkillPoint, defaultTreeId, trees) ->
            new SkillTreeCollection(
                    formatVersion,
                    progressionVersion,
                    xpPerSkillPoint,
                    extraXpPerSkillPoint,
                    defaultTreeId,
                    trees
            )
    ));

    public int formatVersion = 1;
    /**
     * New collections start at 1, but decoded files without the key get 0, which is what makes
     * migration run.
     */
    public int progressionVersion = 1;

    /**
     * Legacy collection-wide settings, still read from older files and copied
     * into every tree by migrateLegacyProgressionSettings.
     */
    @Deprecated
    public int xpPerSkillPoint = 100;

    @Deprecated
    public int extraXpPerSkillPoint = 0;
    public String defaultTreeId;
    public Map<String, SkillTreeDefinition> trees = new LinkedHashMap<>();

    public SkillTreeCollection() {
    }

    private SkillTreeCollection(
            int formatVersion,
            int progressionVersion,
            int xpPerSkillPoint,
            int extraXpPerSkillPoint,
            String defaultTreeId,
            Map<String, SkillTreeDefinition> trees
    ) {
        this.formatVersion = formatVersion;
        this.progressionVersion = progressionVersion;
        this.xpPerSkillPoint = xpPerSkillPoint;
        this.extraXpPerSkillPoint = extraXpPerSkillPoint;
        this.defaultTreeId = defaultTreeId;
        // Copies the decoded map into a LinkedHashMap so addTree and removeTree can change it; the
        // order follows the decoded map's iteration.
        this.trees = new LinkedHashMap<>(trees);
    }

    public static SkillTreeCollection createDefault() {
        SkillTreeCollection collection = new SkillTreeCollection();
        SkillTreeDefinition tree = new SkillTreeDefinition(UUID.randomUUID().toString(), "Default");
        collection.trees.put(tree.id, tree);
        collection.defaultTreeId = tree.id;
        return collection;
    }

    /**
     * Returns true only when it changed something, which happens once for a version-0 collection.
     */
    public boolean migrateLegacyProgressionSettings() {
        if (this.progressionVersion >= 1) {
            return false;
        }

        // Clamps legacy values, for example an xpPerSkillPoint of 0 becomes 1 and an extra of -5
        // becomes 0.
        int base = Math.max(1, this.xpPerSkillPoint);
        int extra = Math.max(0, this.extraXpPerSkillPoint);
        for (SkillTreeDefinition tree : this.trees.values()) {
            if (tree == null) {
                continue;
            }
            tree.xpPerSkillPoint = base;
            tree.extraXpPerSkillPoint = extra;
        }

        this.progressionVersion = 1;
        return true;
    }

    /**
     * Falls back to the first tree in map order when defaultTreeId is null or points at no tree,
     * and returns null for an empty map.
     */
    public SkillTreeDefinition defaultTree() {
        SkillTreeDefinition tree = this.trees.get(this.defaultTreeId);
        if (tree != null) {
            return tree;
        }
        return this.trees.values().stream().findFirst().orElse(null);
    }

    public SkillTreeDefinition addTree(String name) {
        SkillTreeDefinition tree = new SkillTreeDefinition(UUID.randomUUID().toString(), name);
        this.trees.put(tree.id, tree);
        // Sets the default only if none is set, so the first tree added to an empty collection
        // becomes the default.
        if (this.defaultTreeId == null) {
            this.defaultTreeId = tree.id;
        }
        return tree;
    }

    public void removeTree(String id) {
        // Refuses to remove a tree when one or none remain, so at least one tree always stays.
        if (this.trees.size() <= 1) {
            return;
        }
        this.trees.remove(id);
        // The size check guarantees a tree remains, so the first one left in map order can take
        // over as default.
        if (id.equals(this.defaultTreeId)) {
            this.defaultTreeId = this.trees.keySet().iterator().next();
        }
    }
}
