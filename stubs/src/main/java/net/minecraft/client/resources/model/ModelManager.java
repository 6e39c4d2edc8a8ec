// Stand-in for Minecraft's ModelManager: a block state's particle sprite is a plain colour placeholder
// taken from the block.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final BlockStateModelSet blockStateModels = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModels;
    }

    public static final class BlockStateModelSet {
        public Material getParticleMaterial(BlockState state) {
            return new Material(new TextureAtlasSprite(state.getBlock().color()));
        }
    }

    public record Material(TextureAtlasSprite sprite) {
    }
}
