/*
 * Checks a skill tree collection, given either as JSON text or as an already built object, against
 * format versions, size limits and per-tree, per-node and per-edge rules, stopping at the first
 * broken rule. The JSON overload parses first and then delegates to the object overload, turning
 * any parse exception into an error result. Embedded PNG images are checked by decoding Base64 and
 * reading the PNG signature and the IHDR width and height. Every outcome is a ValidationResult:
 * either valid with the collection, or invalid with one message and no collection.
 */
package skilltree.model;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Static-only holder; the checks below compare with ">" against these constants, so each limit is
 * inclusive and a value equal to it passes.
 */
public final class SkillTreeValidator {
    public static final int MAX_TREES = 64;
    public static final int MAX_NODES_PER_TREE = 2048;
    public static final int MAX_EDGES_PER_TREE = 8192;
    public static final int MAX_NAME_LENGTH = 64;
    public static final int MAX_NODE_NAME_LENGTH = 64;
    public static final int MAX_NODE_DESCRIPTION_LENGTH = 180;
    public static final int MAX_NODE_ICON_ID_LENGTH = 256;
    public static final int MAX_NODE_ICON_NAME_LENGTH = 128;
    public static final int MAX_BACKGROUND_BLOCK_ID_LENGTH = 160;
    public static final int MAX_BACKGROUND_IMAGE_NAME_LENGTH = 128;
    /**
     * 128 * 1024 = 131072 bytes, measured after Base64 decoding, not on the text length.
     */
    public static final int MAX_CUSTOM_ICON_BYTES = 128 * 1024;
    /**
     * Used only for node icons; background images are only required to be at least 1 px in each
     * direction.
     */
    public static final int MAX_CUSTOM_ICON_DIMENSION = 256;
    public static final int MAX_GRID_COORDINATE = 100_000;
    public static final int MAX_NODE_COST = 1_000;
    public static final int MAX_XP_PER_POINT = 10_000_000;
    public static final int MAX_EXTRA_XP_PER_POINT = 10_000_000;
    /**
     * Bound on the absolute node value, so both -1,000,000.0 and 1,000,000.0 pass.
     */
    public static final double MAX_ABS_VALUE = 1_000_000.0;

    private SkillTreeValidator() {
    }

    /**
     * Null or blank text is rejected before parsing. On success the result holds the parsed
     * collection; on failure it holds only the message.
     */
    public static ValidationResult validate(String json) {
        if (json == null || json.isBlank()) {
            return ValidationResult.error("Skill tree data is empty");
        }
        try {
            SkillTreeCollection collection = SkillTreeJson.fromJson(json);
            ValidationResult result = validate(collection);
            // A new ok result is built from the parsed collection, and an invalid result is passed
            // through unchanged.
            return result.valid()
                    ? ValidationResult.ok(collection)
                    : result;
        } catch (RuntimeException exception) {
            // Any RuntimeException from parsing or validation becomes an error that appends the
            // exception's message, which reads "null" when the exception has none.
            return ValidationResult.error("Malformed skill tree data: " + exception.getMessage());
        }
    }

    /**
     * Checks run in a fixed order and return on the first failure, so a caller only ever sees one
     * message. The argument itself is not null-checked: a null collection throws on the first
     * field access, and the JSON overload turns that into an error.
     */
    public static ValidationResult validate(SkillTreeCollection collection) {
        // Only version 1 of both the format and the progression format is accepted.
        if (collection.formatVersion != 1) {
            return ValidationResult.error("Unsupported format version");
        }
        if (collection.progressionVersion != 1) {
            return ValidationResult.error("Unsupported progression format version");
        }
        // A null or empty map fails, so there must be between 1 and 64 trees inclusive.
        if (collection.trees == null || collection.trees.isEmpty() || collection.trees.size() > MAX_TREES) {
            return ValidationResult.error("Invalid number of skill trees");
        }
        // The default id only has to be a key of the trees map; that each key matches its tree's
        // own id is checked in the loop below.
        if (collection.defaultTreeId == null || !collection.trees.containsKey(collection.defaultTreeId)) {
            return ValidationResult.error("Default tree does not exist");
        }

        Set<String> treeIds = new HashSet<>();
        for (Map.Entry<String, SkillTreeDefinition> entry : collection.trees.entrySet()) {
            SkillTreeDefinition tree = entry.getValue();
            // The map key must equal the tree's own id, so a tree stored under one key but naming
            // another is rejected.
            if (tree == null || tree.id == null || !entry.getKey().equals(tree.id) || !treeIds.add(tree.id)) {
                return ValidationResult.error("Invalid or duplicate tree id");
            }
            if (!validName(tree.name)) {
                return ValidationResult.error("Invalid tree name");
            }
            // The base XP must be 1 to 10,000,000, but the extra XP may be 0. For example, an
            // extra value of 0 passes, while a base value of 0 fails.
            if (tree.xpPerSkillPoint < 1 || tree.xpPerSkillPoint > MAX_XP_PER_POINT) {
                return ValidationResult.error("XP per skill point is out of range for tree " + tree.name);
            }
            if (tree.extraXpPerSkillPoint < 0 || tree.extraXpPerSkillPoint > MAX_EXTRA_XP_PER_POINT) {
                return ValidationResult.error("Extra XP per skill point is out of range for tree " + tree.name);
            }
            // The length and parse checks below read the background fields as this call leaves
            // them.
            tree.normalizeBackground();
            if (tree.backgroundBlockId.length() > MAX_BACKGROUND_BLOCK_ID_LENGTH) {
                return ValidationResult.error("Background block id is too long");
            }
            if (tree.backgroundImageName.length() > MAX_BACKGROUND_IMAGE_NAME_LENGTH) {
                return ValidationResult.error("Background image filename is too long");
            }
            // A blank block id is allowed. Otherwise it must parse as an Identifier, and any parse
            // exception becomes an error naming the id.
            if (!tree.backgroundBlockId.isBlank()) {
                try {
                    Identifier.parse(tree.backgroundBlockId);
                } catch (RuntimeException exception) {
                    return ValidationResult.error("Invalid background block id: " + tree.backgroundBlockId);
                }
            }
            // Background images get the lighter check, which validates all of the Base64 text but
            // decodes only its header.
            if (!tree.backgroundImagePng.isBlank()) {
                String imageError = validateEmbeddedBackgroundPng(tree.backgroundImagePng);
                if (imageError != null) {
                    return ValidationResult.error(imageError);
                }
            }
            // Null node or edge collections fail the same check as oversized ones. A tree may have
            // at most 2048 nodes and 8192 edges.
            if (tree.nodes == null || tree.edges == null
                    || tree.nodes.size() > MAX_NODES_PER_TREE
                    || tree.edges.size() > MAX_EDGES_PER_TREE) {
                return ValidationResult.error("Tree exceeds node/edge limits");
            }

            // The id set is created per tree, so the same node id may appear in two different
            // trees.
            Set<String> nodeIds = new HashSet<>();
            for (Map.Entry<String, SkillNode> nodeEntry : tree.nodes.entrySet()) {
                SkillNode node = nodeEntry.getValue();
                if (node == null || node.id == null || !nodeEntry.getKey().equals(node.id) || !nodeIds.add(node.id)) {
                    return ValidationResult.error("Invalid or duplicate node id");
                }
                // Both grid coordinates must lie within ±100,000.
                if (Math.abs(node.gridX) > MAX_GRID_COORDINATE || Math.abs(node.gridY) > MAX_GRID_COORDINATE) {
                    return ValidationResult.error("Node position is out of range");
                }
                SkillEffectCatalog.Effect effect = SkillEffectCatalog.byId(node.effectId);
                if (effect == null) {
                    return ValidationResult.error("Unknown effect: " + node.effectId);
                }
                // A null operation is rejected. PERCENT is accepted only for effects whose catalog
                // entry allows it.
                if (node.operation == null || (node.operation == SkillOperation.PERCENT && !effect.percentAllowed())) {
                    return ValidationResult.error("Unsupported operation for effect");
                }
                // Double.isFinite is needed because NaN compares false against the bound and would
                // otherwise slip past the magnitude check.
                if (!Double.isFinite(node.value) || Math.abs(node.value) > MAX_ABS_VALUE) {
                    return ValidationResult.error("Node value is out of range");
                }
                // The cost must be 1 to 1000 inclusive.
                if (node.skillPointCost < 1 || node.skillPointCost > MAX_NODE_COST) {
                    return ValidationResult.error("Node cost is out of range");
                }
                // As with the tree background, the cosmetic fields are measured after this call.
                node.normalizeCosmetics();
                if (node.name.length() > MAX_NODE_NAME_LENGTH) {
                    return ValidationResult.error("Node name is too long");
                }
                if (node.description.length() > MAX_NODE_DESCRIPTION_LENGTH) {
                    return ValidationResult.error("Node description is too long");
                }
                if (node.iconItemId.length() > MAX_NODE_ICON_ID_LENGTH) {
                    return ValidationResult.error("Node icon id is too long");
                }
                if (node.iconImageName.length() > MAX_NODE_ICON_NAME_LENGTH) {
                    return ValidationResult.error("Node image name is too long");
                }
                if (!node.iconItemId.isBlank()) {
                    try {
                        Identifier.parse(node.iconItemId);
                    } catch (RuntimeException exception) {
                        return ValidationResult.error("Invalid node icon id: " + node.iconItemId);
                    }
                }
                // Node icons get the full check, which decodes the whole image and caps both its
                // byte size and its dimensions.
                if (!node.iconImagePng.isBlank()) {
                    String imageError = validateEmbeddedPng(node.iconImagePng);
                    if (imageError != null) {
                        return ValidationResult.error(imageError);
                    }
                }
            }

            Set<String> edgeKeys = new HashSet<>();
            for (SkillEdge edge : tree.edges) {
                // An edge from a node to itself is rejected here.
                if (edge == null || edge.from() == null || edge.to() == null || edge.from().equals(edge.to())) {
                    return ValidationResult.error("Invalid edge");
                }
                // Both ends must name nodes in this same tree.
                if (!tree.nodes.containsKey(edge.from()) || !tree.nodes.containsKey(edge.to())) {
                    return ValidationResult.error("Edge references missing node");
                }
                // The NUL separator keeps pairs such as (ab, c) and (a, bc) from producing the
                // same key. Direction counts, so a→b and b→a are distinct edges.
                if (!edgeKeys.add(edge.from() + '\0' + edge.to())) {
                    return ValidationResult.error("Duplicate edge");
                }
            }
            // This runs only after every edge has passed the checks above, so cycle detection only
            // sees edges between existing nodes.
            if (tree.hasCycle()) {
                return ValidationResult.error("Skill tree connections must not contain cycles");
            }
        }
        return ValidationResult.ok(collection);
    }

    /**
     * Returns null when the image is absent or acceptable, and an error message otherwise. It
     * decodes all of the Base64, with ISO-8859-1 turning each character into one byte for the
     * decoder. It then rejects 0 bytes or more than 131072, checks the PNG header, and requires a
     * width and height of 1 to 256.
     */
    public static String validateEmbeddedPng(String base64) {
        if (base64 == null || base64.isBlank()) {
            return null;
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(base64.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IllegalArgumentException exception) {
            return "Custom node icon is not valid Base64";
        }
        if (bytes.length == 0 || bytes.length > MAX_CUSTOM_ICON_BYTES) {
            return "Custom node icon exceeds the 128 KiB limit";
        }
        String pngError = validatePngHeader(bytes, "Custom node icon");
        if (pngError != null) {
            return pngError;
        }
        // IHDR stores width and height as big-endian integers at offsets 16 and 20. For example,
        // the bytes 00 00 01 00 give 256, the largest icon size allowed.
        int width = readInt(bytes, 16);
        int height = readInt(bytes, 20);
        if (width < 1 || height < 1 || width > MAX_CUSTOM_ICON_DIMENSION || height > MAX_CUSTOM_ICON_DIMENSION) {
            return "Custom node icon dimensions must be 1–" + MAX_CUSTOM_ICON_DIMENSION + " px";
        }
        return null;
    }

    /**
     * Checks the Base64 shape of the whole string but decodes only the first 32 characters, so a
     * large background is never fully decoded. There is no byte or dimension cap here, only a
     * minimum of 1 px each way.
     */
    public static String validateEmbeddedBackgroundPng(String base64) {
        if (base64 == null || base64.isBlank()) {
            return null;
        }
        int length = base64.length();
        // Only the leading characters are decoded; they cover the PNG signature and IHDR size fields.
        int headerChars = 32;
        // The text must be at least 32 characters long and a multiple of 4, the Base64 block size.
        if (length < headerChars || (length & 3) != 0) {
            return "Custom background image is not valid Base64";
        }
        boolean padding = false;
        int paddingCount = 0;
        // Allows '=' only in the last two positions, at most twice, and no ordinary character
        // after one. For example, text ending "AB==" passes, while text ending "A=B=" fails
        // because its first '=' sits third from the end.
        for (int i = 0; i < length; i++) {
            char character = base64.charAt(i);
            if (character == '=') {
                padding = true;
                paddingCount++;
                if (paddingCount > 2 || i < length - 2) {
                    return "Custom background image is not valid Base64";
                }
                continue;
            }
            if (padding || !isBase64Char(character)) {
                return "Custom background image is not valid Base64";
            }
        }
        byte[] bytes;
        try {
            // 32 Base64 characters decode to exactly 24 bytes, the minimum that validatePngHeader
            // accepts.
            bytes = Base64.getDecoder().decode(base64.substring(0, headerChars));
        } catch (IllegalArgumentException exception) {
            return "Custom background image is not valid Base64";
        }
        String pngError = validatePngHeader(bytes, "Custom background image");
        if (pngError != null) {
            return pngError;
        }
        int width = readInt(bytes, 16);
        int height = readInt(bytes, 20);
        // readInt returns a negative value for stored widths of 2^31 or more, so this check
        // rejects those too.
        if (width < 1 || height < 1) {
            return "Custom background image has invalid dimensions";
        }
        return null;
    }

    /**
     * This is the standard Base64 alphabet, not the URL-safe one. The caller handles '='
     * separately.
     */
    private static boolean isBase64Char(char c) {
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z') || ('0' <= c && c <= '9') || c == '+' || c == '/';
    }

    /**
     * Checks the 8-byte PNG signature and that the chunk type at bytes 12–15 is IHDR; bytes 8–11,
     * the chunk length, are not checked. Requiring at least 24 bytes also keeps the later reads at
     * offsets 16 and 20 in bounds.
     */
    private static String validatePngHeader(byte[] bytes, String label) {
        if (bytes.length < 24
                || (bytes[0] & 255) != 137 || bytes[1] != 'P' || bytes[2] != 'N' || bytes[3] != 'G'
                || bytes[4] != 13 || bytes[5] != 10 || bytes[6] != 26 || bytes[7] != 10
                || bytes[12] != 'I' || bytes[13] != 'H' || bytes[14] != 'D' || bytes[15] != 'R') {
            return label + " is not a PNG";
        }
        return null;
    }

    /**
     * Reads a big-endian 32-bit value. Masking with 255 stops sign extension of each byte, so 0xFF
     * becomes 255 rather than -1.
     */
    private static int readInt(byte[] bytes, int offset) {
        return ((bytes[offset] & 255) << 24)
                | ((bytes[offset + 1] & 255) << 16)
                | ((bytes[offset + 2] & 255) << 8)
                | (bytes[offset + 3] & 255);
    }

    private static String clean(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A name must be non-blank and at most 64 characters, counted as UTF-16 units.
     */
    private static boolean validName(String name) {
        return name != null && !name.isBlank() && name.length() <= MAX_NAME_LENGTH;
    }

    /**
     * ok always pairs true with a collection and a null error, and error always pairs false with a
     * message and a null collection.
     */
    public record ValidationResult(boolean valid, String error, SkillTreeCollection collection) {
        public static ValidationResult ok(SkillTreeCollection collection) {
            return new ValidationResult(true, null, collection);
        }

        public static ValidationResult error(String error) {
            return new ValidationResult(false, error, null);
        }
    }
}
