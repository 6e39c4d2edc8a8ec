package skilltree.model;

import com.mojang.serialization.Codec;

/**
 * How a node's value counts toward its effect: FLAT adds the value, PERCENT adds that percent of
 * the base. The codec and Gson both store the enum name; pack files store it lower-case.
 */
public enum SkillOperation {
    FLAT("Flat"),
    PERCENT("Percent");

    public static final Codec<SkillOperation> CODEC = Codec.STRING.xmap(SkillOperation::valueOf, SkillOperation::name);

    private final String displayName;

    SkillOperation(String displayName) {
        this.displayName = displayName;
    }

    public String displayName() {
        return displayName;
    }
}
