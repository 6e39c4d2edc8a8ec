/*
 * Starts a chunked save by sending a transfer id of up to 64 characters and a chunk count as a
 * VarInt. SaveSkillTreesChunkPayload carries the pieces with the same id form. Decode must read
 * the id before the count because encode writes them in that order.
 */
package skilltree.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import skilltree.SkillTree;

public record SaveSkillTreesStartPayload(String transferId, int chunkCount) implements CustomPacketPayload {
    public static final Type<SaveSkillTreesStartPayload> TYPE = new Type<>(SkillTree.id("save_trees_start"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SaveSkillTreesStartPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public SaveSkillTreesStartPayload decode(RegistryFriendlyByteBuf buf) {
                    return new SaveSkillTreesStartPayload(buf.readUtf(64), buf.readVarInt());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SaveSkillTreesStartPayload payload) {
                    buf.writeUtf(payload.transferId(), 64);
                    buf.writeVarInt(payload.chunkCount());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
