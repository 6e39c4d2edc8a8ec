/*
 * Defines the clientbound piece of a tree snapshot: a transfer id, the chunk's position, and up to
 * SkillTreeTransferUtil.MAX_CHUNK_LENGTH characters of JSON, in that wire order.
 */
package skilltree.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import skilltree.SkillTree;

public record SkillTreesChunkPayload(String transferId, int chunkIndex, String chunk) implements CustomPacketPayload {
    public static final Type<SkillTreesChunkPayload> TYPE = new Type<>(SkillTree.id("trees_chunk"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SkillTreesChunkPayload> CODEC = new StreamCodec<>() {
        @Override
        public SkillTreesChunkPayload decode(RegistryFriendlyByteBuf buf) {
            // Fields are read in the same order that encode writes them. The id is capped at 64
            // characters, which leaves room for the 36-character UUID strings that
            // SkillTreeNetworking uses as transfer ids.
            return new SkillTreesChunkPayload(
                    buf.readUtf(64),
                    buf.readVarInt(),
                    buf.readUtf(SkillTreeTransferUtil.MAX_CHUNK_LENGTH)
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SkillTreesChunkPayload payload) {
            buf.writeUtf(payload.transferId(), 64);
            buf.writeVarInt(payload.chunkIndex());
            buf.writeUtf(payload.chunk(), SkillTreeTransferUtil.MAX_CHUNK_LENGTH);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
