package skilltree.client.screen;

/**
 * Textures of the custom PNG node icons, keyed by their Base64 text.
 */
final class SkillTreeCustomIconTextures {
    private static final SkillTreeCustomTextureCache CACHE = new SkillTreeCustomTextureCache("custom_icon");

    private SkillTreeCustomIconTextures() {
    }

    /**
     * Returns null when the text is not a decodable PNG, so the caller falls back to the item icon.
     */
    static SkillTreeCustomTextureCache.Texture get(String base64) {
        return CACHE.get(base64);
    }
}
