/*
 * Announces a snapshot resend: the transfer id shared by the SkillTreesChunkPayload messages that
 * follow, and how many of them to expect.
 */
package skilltree.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import skilltree.SkillTree;

public record SyncSkillTreesStartPayload(String transferId, int chunkCount) implements CustomPacketPayload {
    public static final Type<SyncSkillTreesStartPayload> TYPE = new Type<>(SkillTree.id("sync_trees_start"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SyncSkillTreesStartPayload> CODEC = new StreamCodec<>() {
        @Override
        public SyncSkillTreesStartPayload decode(RegistryFriendlyByteBuf buf) {
            // Decode mirrors encode: first the id, capped at 64 characters, then the count as a
            // VarInt, which takes fewer bytes for small counts.
            return new SyncSkillTreesStartPayload(
                    buf.readUtf(64),
                    buf.readVarInt()
            );
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, SyncSkillTreesStartPayload payload) {
            buf.writeUtf(payload.transferId(), 64);
            buf.writeVarInt(payload.chunkCount());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
