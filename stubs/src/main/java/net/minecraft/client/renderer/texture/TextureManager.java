// Stand-in for Minecraft's TextureManager: textures registered under identifiers.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new LinkedHashMap<>();

    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture previous = textures.put(id, texture);
        if (previous != null && previous != texture) {
            previous.close();
        }
    }

    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }

    public Map<Identifier, DynamicTexture> textures() {
        return textures;
    }
}
