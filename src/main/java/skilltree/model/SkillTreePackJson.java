/*
 * Reads and writes shareable skill tree packs as pretty-printed JSON, using private DTO classes
 * whose snake_case names define the file format. fromJson checks the format version, id, text
 * lengths and counts, and rebuilds a SkillTreeDefinition from the DTOs. It then validates the tree
 * by placing it alone in a temporary SkillTreeCollection for SkillTreeValidator. The export path
 * copies a tree under a portable namespaced id before wrapping it in a pack, and sameTree compares
 * two trees by their serialized DTO form.
 */
package skilltree.model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.resources.Identifier;

public final class SkillTreePackJson {
    /**
     * Appended by suggestedFileName to every generated file name.
     */
    public static final String FILE_SUFFIX = ".skilltree.json";
    public static final int MAX_AUTHOR_LENGTH = 64;
    public static final int MAX_DESCRIPTION_LENGTH = 512;

    /**
     * Pretty printing keeps exported packs readable; with HTML escaping off, <, > and & stay
     * literal.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private SkillTreePackJson() {
    }

    public static String toJson(SkillTreePack pack) {
        // Writes whatever formatVersion the pack carries; packs built by this class carry
        // CURRENT_FORMAT_VERSION.
        return GSON.toJson(toDto(pack));
    }

    /**
     * Every rejection surfaces as a JsonParseException with a short reason. The metadata and count
     * checks run before the tree is built, and the tree-level checks run last through the
     * validator.
     */
    public static SkillTreePack fromJson(String json) throws JsonParseException {
        // Checked first because Gson returns null rather than failing on blank text.
        if (json == null || json.isBlank()) {
            throw new JsonParseException("Skill tree pack is empty");
        }
        PackDto dto = GSON.fromJson(json, PackDto.class);
        if (dto == null) {
            throw new JsonParseException("Skill tree pack is empty");
        }
        // A missing format_version leaves the int at 0, which is below the minimum and is rejected
        // like any version outside 1 to 3.
        if (dto.formatVersion < SkillTreePack.MIN_SUPPORTED_FORMAT_VERSION
                || dto.formatVersion > SkillTreePack.CURRENT_FORMAT_VERSION) {
            throw new JsonParseException("Unsupported skill tree pack format version: " + dto.formatVersion);
        }

        // All metadata is trimmed, so surrounding whitespace never reaches the id or length
        // checks.
        String id = clean(dto.id);
        String name = clean(dto.name);
        String author = clean(dto.author);
        String description = clean(dto.description);
        String sourceTreeId = clean(dto.sourceTreeId);
        validatePackId(id);
        if (name.isBlank() || name.length() > SkillTreeValidator.MAX_NAME_LENGTH) {
            throw new JsonParseException("Invalid tree name");
        }
        if (author.length() > MAX_AUTHOR_LENGTH) {
            throw new JsonParseException("Author is too long");
        }
        if (description.length() > MAX_DESCRIPTION_LENGTH) {
            throw new JsonParseException("Pack description is too long");
        }
        if (dto.nodes == null || dto.connections == null) {
            throw new JsonParseException("Pack nodes/connections are missing");
        }
        // Counts are capped before any node is built, so an oversized pack is refused without
        // building its tree.
        if (dto.nodes.size() > SkillTreeValidator.MAX_NODES_PER_TREE
                || dto.connections.size() > SkillTreeValidator.MAX_EDGES_PER_TREE) {
            throw new JsonParseException("Tree exceeds node/connection limits");
        }

        SkillTreeDefinition tree = new SkillTreeDefinition(id, name);
        tree.backgroundBlockId = clean(dto.backgroundBlock);
        tree.backgroundImagePng = clean(dto.backgroundImagePng);
        tree.backgroundImageName = clean(dto.backgroundImageName);
        // Applies the image-over-block rule to the imported values, clearing the block when an
        // image is present.
        tree.normalizeBackground();
        // From format 2 on, the progression object is mandatory; a rate omitted inside it falls
        // back to the ProgressionDto defaults of 100 and 0.
        if (dto.formatVersion >= 2) {
            if (dto.progression == null) {
                throw new JsonParseException("Pack progression settings are missing");
            }
            tree.xpPerSkillPoint = dto.progression.baseXpPerSkillPoint;
            tree.extraXpPerSkillPoint = dto.progression.extraXpPerEarnedSkillPoint;
        } else {
            // Format 1 packs have no progression object and get the same rates as a new tree.
            tree.xpPerSkillPoint = 100;
            tree.extraXpPerSkillPoint = 0;
        }

        for (NodeDto n : dto.nodes) {
            if (n == null) {
                throw new JsonParseException("Null node");
            }
            String nodeId = clean(n.id);
            // Ids are compared after trimming, so " a" and "a" count as duplicates.
            if (nodeId.isBlank() || tree.nodes.containsKey(nodeId)) {
                throw new JsonParseException("Invalid or duplicate node id");
            }
            String effectId = clean(n.effect);
            if (effectId.isBlank()) {
                throw new JsonParseException("Node effect is missing");
            }
            // ensurePlaceholder is called for each node's effect before later checks can reject
            // the pack.
            SkillEffectCatalog.ensurePlaceholder(effectId);
            SkillOperation operation;
            try {
                // Case-insensitive: the trimmed text is upper-cased with Locale.ROOT before
                // valueOf. An empty or unknown name is rethrown as a parse error that names the
                // node.
                operation = SkillOperation.valueOf(clean(n.operation).toUpperCase(Locale.ROOT));
            } catch (RuntimeException exception) {
                throw new JsonParseException("Invalid operation for node " + nodeId, exception);
            }
            // Optional text fields are trimmed and nulls become "", while x, y, value, cost and
            // starter are used as parsed.
            SkillNode node = new SkillNode(nodeId, n.x, n.y, effectId, operation,
                    n.value, n.cost, n.starter, clean(n.name), clean(n.description), clean(n.icon),
                    clean(n.iconImagePng), clean(n.iconImageName));
            tree.nodes.put(node.id, node);
        }

        for (ConnectionDto c : dto.connections) {
            if (c == null) {
                throw new JsonParseException("Null connection");
            }
            // Edges are added directly, without connect's endpoint and cycle checks; the validator
            // call below is the only check applied to them.
            tree.edges.add(new SkillEdge(clean(c.from), clean(c.to)));
        }

        // Wraps the tree as the single, default tree of a throwaway collection so that the
        // collection-level validator can run on it.
        SkillTreeCollection temporary = new SkillTreeCollection();
        temporary.formatVersion = 1;
        temporary.progressionVersion = 1;
        temporary.defaultTreeId = tree.id;
        temporary.trees = new LinkedHashMap<>();
        temporary.trees.put(tree.id, tree);
        SkillTreeValidator.ValidationResult validation = SkillTreeValidator.validate(temporary);
        if (!validation.valid()) {
            throw new JsonParseException(validation.error());
        }

        // The result is stamped with the current format version whatever version was read, so
        // exporting it again writes the newer format.
        return new SkillTreePack(SkillTreePack.CURRENT_FORMAT_VERSION, id, name, author, description, sourceTreeId, tree);
    }

    /**
     * Leaves the source tree id empty, so toDto omits it.
     */
    public static SkillTreePack fromTree(SkillTreeDefinition source, String author) {
        return fromTree(source, author, "");
    }

    /**
     * Records the tree's own id as the source; a null source is passed on so that the shared
     * method can reject it.
     */
    public static SkillTreePack fromTreeForLibrary(SkillTreeDefinition source, String author) {
        return fromTree(source, author, source == null ? "" : source.id);
    }

    public static SkillTreePack fromTreeForLibrary(SkillTreeDefinition source, String author, String sourceTreeId) {
        return fromTree(source, author, sourceTreeId);
    }

    /**
     * Always sets an empty description. Nodes and the edge list are copied, so adding or removing
     * them on source later does not change the pack.
     */
    private static SkillTreePack fromTree(SkillTreeDefinition source, String author, String sourceTreeId) {
        if (source == null) {
            throw new IllegalArgumentException("Tree is missing");
        }
        String exportId = portableId(source.id);
        SkillTreeDefinition copy = copyTreeWithId(source, exportId);
        return new SkillTreePack(SkillTreePack.CURRENT_FORMAT_VERSION, exportId, source.name, clean(author), "", clean(sourceTreeId), copy);
    }

    /**
     * Example: the name "Berserker Tree!" gives the slug "berserker-tree", so the file becomes
     * berserker-tree-<hex>.skilltree.json, where <hex> is the id's hash in unsigned hex. Packs
     * with the same name but different ids therefore usually get different file names.
     */
    public static String suggestedFileName(SkillTreePack pack) {
        String slug = slug(pack.name());
        String hash = Integer.toUnsignedString(pack.id().hashCode(), 16);
        if (hash.length() > 8) {
            hash = hash.substring(0, 8);
        }
        return slug + "-" + hash + FILE_SUFFIX;
    }

    /**
     * Keeps the id, unlike the export path, which substitutes portableId.
     */
    public static SkillTreeDefinition copyTree(SkillTreeDefinition source) {
        return copyTreeWithId(source, source.id);
    }

    /**
     * Nodes are rebuilt field by field through the SkillNode constructor, while the new edge list
     * holds the same SkillEdge objects as the source.
     */
    private static SkillTreeDefinition copyTreeWithId(SkillTreeDefinition source, String id) {
        SkillTreeDefinition copy = new SkillTreeDefinition(id, source.name);
        copy.backgroundBlockId = clean(source.backgroundBlockId);
        copy.backgroundImagePng = clean(source.backgroundImagePng);
        copy.backgroundImageName = clean(source.backgroundImageName);
        copy.normalizeBackground();
        copy.xpPerSkillPoint = source.xpPerSkillPoint;
        copy.extraXpPerSkillPoint = source.extraXpPerSkillPoint;
        for (SkillNode n : source.nodes.values()) {
            SkillNode cloned = new SkillNode(n.id, n.gridX, n.gridY, n.effectId, n.operation, n.value,
                    n.skillPointCost, n.starter, n.name, n.description, n.iconItemId, n.iconImagePng, n.iconImageName);
            copy.nodes.put(cloned.id, cloned);
        }
        copy.edges = new ArrayList<>(source.edges);
        return copy;
    }

    /**
     * Trees are equal only when their DTO JSON is identical: id, name, background, progression,
     * and nodes and edges in the same order. The same content in a different insertion order
     * therefore compares unequal. Pack metadata such as author is not compared, and because
     * nodeDto trims node names and descriptions, whitespace at their ends is ignored.
     */
    public static boolean sameTree(SkillTreeDefinition a, SkillTreeDefinition b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return GSON.toJson(treeDto(a)).equals(GSON.toJson(treeDto(b)));
    }

    /**
     * Flattens the pack metadata and the tree into one document; nodes and connections keep map
     * and list order.
     */
    private static PackDto toDto(SkillTreePack pack) {
        PackDto dto = new PackDto();
        dto.formatVersion = pack.formatVersion();
        dto.id = pack.id();
        dto.name = pack.name();
        dto.author = clean(pack.author());
        dto.description = clean(pack.description());
        // A blank source id becomes null, which Gson omits from the output because null
        // serialization is not enabled.
        dto.sourceTreeId = clean(pack.sourceTreeId()).isBlank() ? null : clean(pack.sourceTreeId());
        dto.backgroundBlock = clean(pack.tree().backgroundBlockId);
        dto.backgroundImagePng = clean(pack.tree().backgroundImagePng);
        dto.backgroundImageName = clean(pack.tree().backgroundImageName);
        dto.progression = progressionDto(pack.tree());
        dto.nodes = new ArrayList<>();
        for (SkillNode node : pack.tree().nodes.values()) {
            dto.nodes.add(nodeDto(node));
        }
        dto.connections = new ArrayList<>();
        for (SkillEdge edge : pack.tree().edges) {
            dto.connections.add(connectionDto(edge));
        }
        return dto;
    }

    /**
     * Has the same tree fields as toDto without the pack metadata; used only by sameTree.
     */
    private static TreeDto treeDto(SkillTreeDefinition tree) {
        TreeDto dto = new TreeDto();
        dto.id = tree.id;
        dto.name = tree.name;
        dto.backgroundBlock = clean(tree.backgroundBlockId);
        dto.backgroundImagePng = clean(tree.backgroundImagePng);
        dto.backgroundImageName = clean(tree.backgroundImageName);
        dto.progression = progressionDto(tree);
        dto.nodes = new ArrayList<>();
        for (SkillNode node : tree.nodes.values()) {
            dto.nodes.add(nodeDto(node));
        }
        dto.connections = new ArrayList<>();
        for (SkillEdge edge : tree.edges) {
            dto.connections.add(connectionDto(edge));
        }
        return dto;
    }

    private static ProgressionDto progressionDto(SkillTreeDefinition tree) {
        ProgressionDto dto = new ProgressionDto();
        dto.baseXpPerSkillPoint = tree.xpPerSkillPoint;
        dto.extraXpPerEarnedSkillPoint = tree.extraXpPerSkillPoint;
        return dto;
    }

    private static NodeDto nodeDto(SkillNode node) {
        NodeDto dto = new NodeDto();
        dto.id = node.id;
        dto.x = node.gridX;
        dto.y = node.gridY;
        dto.name = clean(node.name);
        dto.description = clean(node.description);
        dto.icon = clean(node.iconItemId);
        dto.iconImagePng = clean(node.iconImagePng);
        dto.iconImageName = clean(node.iconImageName);
        dto.effect = node.effectId;
        // Written in lower case; fromJson upper-cases it again, so a round trip restores the
        // constant.
        dto.operation = node.operation.name().toLowerCase(Locale.ROOT);
        dto.value = node.value;
        dto.cost = node.skillPointCost;
        dto.starter = node.starter;
        return dto;
    }

    private static ConnectionDto connectionDto(SkillEdge edge) {
        ConnectionDto dto = new ConnectionDto();
        dto.from = edge.from();
        dto.to = edge.to();
        return dto;
    }

    /**
     * Keeps an id that contains ':' and parses as an Identifier. Any other id is trimmed and
     * lower-cased, every character outside a-z, 0-9, '/', '.', '_' and '-' becomes '_', and the
     * result is placed under skilltree_export. Example: "My Tree" becomes
     * skilltree_export:my_tree, and null or "" becomes skilltree_export:tree.
     */
    private static String portableId(String sourceId) {
        if (sourceId != null && sourceId.contains(":")) {
            try {
                Identifier.parse(sourceId);
                return sourceId;
            } catch (RuntimeException ignored) {
                // Not a valid identifier; fall back to a sanitized export id.
            }
        }
        String path = clean(sourceId).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/._-]", "_");
        if (path.isBlank()) {
            path = "tree";
        }
        return "skilltree_export:" + path;
    }

    /**
     * The colon check is needed alongside parsing, because Identifier.parse accepts a bare path by
     * giving it the default namespace.
     */
    private static void validatePackId(String id) {
        if (id.isBlank() || !id.contains(":")) {
            throw new JsonParseException("Pack id must be namespaced, e.g. author:berserker");
        }
        try {
            Identifier.parse(id);
        } catch (RuntimeException exception) {
            throw new JsonParseException("Invalid namespaced pack id: " + id, exception);
        }
    }

    /**
     * Each run of disallowed characters collapses to one '-', and leading or trailing dashes are
     * stripped; an empty result falls back to "skill-tree".
     */
    private static String slug(String value) {
        String slug = clean(value).toLowerCase(Locale.ROOT)
                .replaceAll("[^a-z0-9._-]+", "-")
                .replaceAll("^-+|-+$", "");
        return slug.isBlank() ? "skill-tree" : slug;
    }

    /**
     * Unlike the helper in SkillTreeDefinition, this one also trims.
     */
    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Field initializers supply defaults when a key is absent from the JSON; an explicit null
     * still arrives as null and is handled by clean.
     */
    private static final class PackDto {
        @SerializedName("format_version") int formatVersion;
        String id;
        String name;
        String author = "";
        String description = "";
        @SerializedName("source_tree_id") String sourceTreeId;
        @SerializedName("background_block") String backgroundBlock = "";
        @SerializedName("background_image_png") String backgroundImagePng = "";
        @SerializedName("background_image_name") String backgroundImageName = "";
        ProgressionDto progression;
        List<NodeDto> nodes;
        List<ConnectionDto> connections;
    }

    /**
     * The tree's shape without pack metadata, built only to compare trees as JSON.
     */
    private static final class TreeDto {
        String id;
        String name;
        @SerializedName("background_block") String backgroundBlock = "";
        @SerializedName("background_image_png") String backgroundImagePng = "";
        @SerializedName("background_image_name") String backgroundImageName = "";
        ProgressionDto progression;
        List<NodeDto> nodes;
        List<ConnectionDto> connections;
    }

    /**
     * These defaults apply when the progression object omits a rate.
     */
    private static final class ProgressionDto {
        @SerializedName("base_xp_per_skill_point") int baseXpPerSkillPoint = 100;
        @SerializedName("extra_xp_per_earned_skill_point") int extraXpPerEarnedSkillPoint = 0;
    }

    /**
     * When missing, the numeric fields default to zero and starter to false; effect and operation
     * have no default and are rejected on load when blank or invalid.
     */
    private static final class NodeDto {
        String id;
        int x;
        int y;
        String name = "";
        String description = "";
        String icon = "";
        @SerializedName("icon_image_png") String iconImagePng = "";
        @SerializedName("icon_image_name") String iconImageName = "";
        String effect;
        String operation;
        double value;
        int cost;
        boolean starter;
    }

    /**
     * Endpoint node ids, which fromJson trims on load.
     */
    private static final class ConnectionDto {
        String from;
        String to;
    }
}
