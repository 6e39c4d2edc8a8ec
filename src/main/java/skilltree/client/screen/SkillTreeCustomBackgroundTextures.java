package skilltree.client.screen;

/**
 * Textures of the custom PNG tree backgrounds, keyed by their Base64 text.
 */
final class SkillTreeCustomBackgroundTextures {
    private static final SkillTreeCustomTextureCache CACHE = new SkillTreeCustomTextureCache("custom_background");

    private SkillTreeCustomBackgroundTextures() {
    }

    /**
     * Returns null when the text is not a decodable PNG, so the caller falls back to the block or
     * grey background.
     */
    static SkillTreeCustomTextureCache.Texture get(String base64) {
        return CACHE.get(base64);
    }
}
