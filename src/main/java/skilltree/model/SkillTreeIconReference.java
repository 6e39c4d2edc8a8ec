/*
 * Encodes an effect or potion Identifier as a single identifier string under the skill-tree
 * namespace, and decodes it back. This lets one reference string say which registry it points
 * into. Example: the effect minecraft:speed becomes skill-tree:effect/minecraft/speed; effectId of
 * that string returns minecraft:speed, while potionId returns null.
 */
package skilltree.model;

import net.minecraft.resources.Identifier;

public final class SkillTreeIconReference {
    private static final String NAMESPACE = "skill-tree";
    private static final String EFFECT_PREFIX = "effect/";
    private static final String POTION_PREFIX = "potion/";

    private SkillTreeIconReference() {
    }

    public static String effect(Identifier id) {
        return encode(EFFECT_PREFIX, id);
    }

    public static String potion(Identifier id) {
        return encode(POTION_PREFIX, id);
    }

    public static Identifier effectId(String reference) {
        return decode(reference, EFFECT_PREFIX);
    }

    public static Identifier potionId(String reference) {
        return decode(reference, POTION_PREFIX);
    }

    public static boolean isTypedReference(String reference) {
        return effectId(reference) != null || potionId(reference) != null;
    }

    /**
     * A null id gives "", which decode maps back to null.
     */
    private static String encode(String prefix, Identifier id) {
        if (id == null) {
            return "";
        }
        return NAMESPACE + ':' + prefix + id.getNamespace() + '/' + id.getPath();
    }

    /**
     * Returns null for blank input, a different namespace or prefix, a payload without a non-empty
     * namespace and path around its first '/', or any parse failure. Example: the payload
     * "minecraft/" has namespaceEnd 9, equal to its length minus 1, and is rejected.
     */
    private static Identifier decode(String reference, String prefix) {
        if (reference == null || reference.isBlank()) {
            return null;
        }
        try {
            Identifier encoded = Identifier.parse(reference);
            if (!NAMESPACE.equals(encoded.getNamespace()) || !encoded.getPath().startsWith(prefix)) {
                return null;
            }
            String payload = encoded.getPath().substring(prefix.length());
            // Splits at the first '/', so any later slashes stay in the path.
            int namespaceEnd = payload.indexOf('/');
            if (namespaceEnd <= 0 || namespaceEnd >= payload.length() - 1) {
                return null;
            }
            return Identifier.fromNamespaceAndPath(
                payload.substring(0, namespaceEnd),
                payload.substring(namespaceEnd + 1)
            );
        } catch (RuntimeException exception) {
            return null;
        }
    }
}
