// Stand-in for Minecraft's TextureAtlasSprite: a sprite drawn here as its plain colour.
package net.minecraft.client.renderer.texture;

public record TextureAtlasSprite(int color) {
}
