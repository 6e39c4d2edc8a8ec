/*
 * Holds one mutable node of a skill tree: its id, grid position, the effect it grants with an
 * operation and value, its point cost, a starter flag, and optional cosmetic name, description and
 * icon. The codec maps these to snake_case fields with cosmetic fields optional and defaulting to
 * empty. The icon image string is split into fixed-size chunks on encode and joined again in
 * fromCodec on decode. Constructors require id, effect and operation but turn null cosmetic
 * strings into empty ones. New nodes get a random UUID id and the catalog's first effect.
 */
package skilltree.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public final class SkillNode {
    /**
     * Worked example: a 65,000-character image string encodes as three chunks of 30,000, 30,000
     * and 5,000 characters.
     */
    private static final int IMAGE_STRING_CHUNK = 30_000;

    /**
     * Encoding writes null cosmetic fields as empty strings. Decoding fails when a required field
     * such as id, grid_x or skill_point_cost is absent.
     */
    public static final Codec<SkillNode> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("id").forGetter(node -> node.id),
            Codec.INT.fieldOf("grid_x").forGetter(node -> node.gridX),
            Codec.INT.fieldOf("grid_y").forGetter(node -> node.gridY),
            Codec.STRING.fieldOf("effect").forGetter(node -> node.effectId),
            SkillOperation.CODEC.fieldOf("operation").forGetter(node -> node.operation),
            Codec.DOUBLE.fieldOf("value").forGetter(node -> node.value),
            Codec.INT.fieldOf("skill_point_cost").forGetter(node -> node.skillPointCost),
            Codec.BOOL.fieldOf("starter").forGetter(node -> node.starter),
            Codec.STRING.optionalFieldOf("name", "").forGetter(node -> clean(node.name)),
            Codec.STRING.optionalFieldOf("description", "").forGetter(node -> clean(node.description)),
            Codec.STRING.optionalFieldOf("icon_item", "").forGetter(node -> clean(node.iconItemId)),
            Codec.STRING.listOf().optionalFieldOf("icon_image_png_chunks", List.of())
                    .forGetter(node -> splitImage(clean(node.iconImagePng))),
            Codec.STRING.optionalFieldOf("icon_image_name", "").forGetter(node -> clean(node.iconImageName))
    ).apply(instance, SkillNode::fromCodec));

    /**
     * Stable identifier of the node.
     */
    public String id;

    /**
     * Horizontal and vertical position in the editable grid.
     * Negative numbers are allowed.
     */
    public int gridX;
    public int gridY;

    /**
     * Id of a SkillEffectCatalog entry; nothing here checks that it exists in the catalog.
     */
    public String effectId;
    public SkillOperation operation;
    /**
     * Applied according to operation. Value and skillPointCost are not range-checked here.
     */
    public double value;
    public int skillPointCost;
    public boolean starter;

    /**
     * Optional cosmetic metadata.
     *
     * Empty strings mean that the UI and tooltips should fall back to their
     * generated behaviour.
     */
    public String name;
    public String description;
    public String iconItemId;
    /**
     * Image icon payload kept as one string; this class only tests it for blankness and chunks it
     * for encoding.
     */
    public String iconImagePng;
    public String iconImageName;

    /**
     * Same defaults as create(0, 0).
     */
    public SkillNode() {
        this(
                UUID.randomUUID().toString(),
                0,
                0,
                SkillEffectCatalog.first().id(),
                SkillOperation.FLAT,
                1.0D,
                1,
                false,
                "",
                "",
                "",
                "",
                ""
        );
    }

    /**
     * A null id, effectId or operation throws NullPointerException. Icons are not normalized here,
     * so both kinds can be set at once.
     */
    public SkillNode(
            String id,
            int gridX,
            int gridY,
            String effectId,
            SkillOperation operation,
            double value,
            int skillPointCost,
            boolean starter,
            String name,
            String description,
            String iconItemId,
            String iconImagePng,
            String iconImageName
    ) {
        this.id = Objects.requireNonNull(id);
        this.gridX = gridX;
        this.gridY = gridY;
        this.effectId = Objects.requireNonNull(effectId);
        this.operation = Objects.requireNonNull(operation);
        this.value = value;
        this.skillPointCost = skillPointCost;
        this.starter = starter;
        this.name = clean(name);
        this.description = clean(description);
        this.iconItemId = clean(iconItemId);
        this.iconImagePng = clean(iconImagePng);
        this.iconImageName = clean(iconImageName);
    }

    /**
     * Codec adapter whose only extra step is rejoining the image chunks into one string.
     */
    private static SkillNode fromCodec(
            String id,
            int gridX,
            int gridY,
            String effectId,
            SkillOperation operation,
            double value,
            int skillPointCost,
            boolean starter,
            String name,
            String description,
            String iconItemId,
            List<String> iconImagePngChunks,
            String iconImageName
    ) {
        return new SkillNode(
                id,
                gridX,
                gridY,
                effectId,
                operation,
                value,
                skillPointCost,
                starter,
                name,
                description,
                iconItemId,
                joinImage(iconImagePngChunks),
                iconImageName
        );
    }

    public static SkillNode create(int gridX, int gridY) {
        return new SkillNode(
                UUID.randomUUID().toString(),
                gridX,
                gridY,
                SkillEffectCatalog.first().id(),
                SkillOperation.FLAT,
                1.0D,
                1,
                false,
                "",
                "",
                "",
                "",
                ""
        );
    }

    /**
     * The copy gets a new random id, so it never collides with the source node.
     */
    public SkillNode duplicateAt(int gridX, int gridY) {
        SkillNode copy = new SkillNode(
                UUID.randomUUID().toString(),
                gridX,
                gridY,
                effectId,
                operation,
                value,
                skillPointCost,
                starter,
                name,
                description,
                iconItemId,
                iconImagePng,
                iconImageName
        );
        // Normalizing drops the item icon when an image is present, so the copy can differ from a
        // source that had both.
        copy.normalizeCosmetics();
        return copy;
    }

    /**
     * A blank name counts as absent, the same as null.
     */
    public String displayName(String fallback) {
        return name != null && !name.isBlank() ? name : fallback;
    }

    public String displayDescription(String fallback) {
        return description != null && !description.isBlank() ? description : fallback;
    }

    public boolean hasCustomImageIcon() {
        return iconImagePng != null && !iconImagePng.isBlank();
    }

    /**
     * Because && binds tighter than ||, this is true when an image is present or the item id is
     * non-blank.
     */
    public boolean hasAnyIcon() {
        return hasCustomImageIcon() || iconItemId != null && !iconItemId.isBlank();
    }

    /**
     * Replaces null fields with empty strings and keeps only one kind of icon.
     */
    public void normalizeCosmetics() {
        this.name = clean(name);
        this.description = clean(description);
        this.iconItemId = clean(iconItemId);
        this.iconImagePng = clean(iconImagePng);
        this.iconImageName = clean(iconImageName);

        // The image wins: with both icon kinds set, the item id is cleared; with no image, the
        // image name is cleared too.
        if (!this.iconImagePng.isBlank()) {
            this.iconItemId = "";
        } else {
            this.iconImageName = "";
        }
    }

    private static List<String> splitImage(String value) {
        if (value == null || value.isEmpty()) {
            return List.of();
        }
        // The initial capacity is the number of chunks rounded up, for example (65,000 + 29,999) /
        // 30,000 = 3.
        List<String> chunks = new ArrayList<>((value.length() + IMAGE_STRING_CHUNK - 1) / IMAGE_STRING_CHUNK);
        // Math.min keeps the last, shorter chunk within the string's bounds.
        for (int start = 0; start < value.length(); start += IMAGE_STRING_CHUNK) {
            chunks.add(value.substring(start, Math.min(value.length(), start + IMAGE_STRING_CHUNK)));
        }
        return chunks;
    }

    private static String joinImage(List<String> chunks) {
        if (chunks == null || chunks.isEmpty()) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (String chunk : chunks) {
            // Null chunks are skipped instead of being appended as the text "null".
            if (chunk != null) {
                builder.append(chunk);
            }
        }
        return builder.toString();
    }

    /**
     * Only null is replaced; blank strings are kept as they are.
     */
    private static String clean(String value) {
        return value == null ? "" : value;
    }
}
