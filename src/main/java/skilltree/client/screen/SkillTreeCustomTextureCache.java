/*
 * Turns Base64 PNG text into textures registered with the client's texture manager, one cache per
 * kind so each kind numbers its ids from zero. get rejects blank input, then checks the map, and
 * only on a miss reads the image, registers a DynamicTexture and stores the outcome, null
 * included.
 */
package skilltree.client.screen;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import skilltree.SkillTree;

/**
 * Decodes Base64 PNG strings into dynamic textures, once per distinct string. A string that does
 * not decode is remembered as null, so it is not decoded again either.
 */
final class SkillTreeCustomTextureCache {
    private final String kind;
    private final Map<String, Texture> textures = new HashMap<>();

    SkillTreeCustomTextureCache(String kind) {
        this.kind = kind;
    }

    Texture get(String base64) {
        if (base64 == null || base64.isBlank()) {
            return null;
        }
        // containsKey is used rather than a null check on get, because a failed string is stored
        // with a null value and must not be decoded again.
        if (textures.containsKey(base64)) {
            return textures.get(base64);
        }
        Texture texture = null;
        try {
            NativeImage image = NativeImage.read(Base64.getDecoder().decode(base64.getBytes(StandardCharsets.ISO_8859_1)));
            // The id suffix is the map size before this put, with failures counted too: a first
            // string gives kind/0 and a second kind/1.
            Identifier id = SkillTree.id(kind + "/" + textures.size());
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, image));
            texture = new Texture(id, image.getWidth(), image.getHeight());
        } catch (Exception exception) {
            SkillTree.LOGGER.warn("Could not decode custom {} image: {}", kind, exception.getMessage());
        }
        textures.put(base64, texture);
        return texture;
    }

    record Texture(Identifier id, int width, int height) {
    }
}
