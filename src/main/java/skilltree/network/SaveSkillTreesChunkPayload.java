/*
 * One piece of a chunked save. It carries a transfer id of up to 64 characters, the chunk's index
 * as a VarInt, and the chunk text capped at SkillTreeTransferUtil.MAX_CHUNK_LENGTH. Decode reads
 * the fields in exactly the order encode writes them. The id has the same 64-character form as the
 * one in SaveSkillTreesStartPayload, which carries the chunk count.
 */
package skilltree.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import skilltree.SkillTree;

public record SaveSkillTreesChunkPayload(String transferId, int chunkIndex, String chunk)
        implements CustomPacketPayload {
    public static final Type<SaveSkillTreesChunkPayload> TYPE = new Type<>(SkillTree.id("save_trees_chunk"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveSkillTreesChunkPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SaveSkillTreesChunkPayload decode(RegistryFriendlyByteBuf buf) {
                    return new SaveSkillTreesChunkPayload(buf.readUtf(64), buf.readVarInt(),
                            buf.readUtf(SkillTreeTransferUtil.MAX_CHUNK_LENGTH));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SaveSkillTreesChunkPayload payload) {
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
