/*
 * Immutable pack metadata wrapped around one tree, with constants that bound the supported pack
 * format versions.
 */
package skilltree.model;

public record SkillTreePack(
        int formatVersion,
        String id,
        String name,
        String author,
        String description,
        String sourceTreeId,
        SkillTreeDefinition tree) {
    public static final int CURRENT_FORMAT_VERSION = 3;
    public static final int MIN_SUPPORTED_FORMAT_VERSION = 1;
}
