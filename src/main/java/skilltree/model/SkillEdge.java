/*
 * Immutable directed link between two node ids, encoded as a map with from and to strings; the
 * compact constructor rejects null ends for decoded and hand-built edges alike.
 */
package skilltree.model;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;

public record SkillEdge(String from, String to) {
    public static final Codec<SkillEdge> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.STRING.fieldOf("from").forGetter(SkillEdge::from),
            Codec.STRING.fieldOf("to").forGetter(SkillEdge::to)
    ).apply(instance, SkillEdge::new));

    public SkillEdge {
        Objects.requireNonNull(from);
        Objects.requireNonNull(to);
    }
}
