/*
 * Announces a skill-tree transfer to the receiver. It carries a transfer id, a chunk count,
 * whether editing is permitted, and a progress JSON string. The codec reads the four fields in the
 * same fixed order that encode writes them. The id is capped at 64 characters and the JSON at
 * SyncPlayerProgressPayload.MAX_JSON_LENGTH, so a change to either side must be mirrored on the
 * other.
 */
package skilltree.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import skilltree.SkillTree;

public record OpenSkillTreesStartPayload(String transferId, int chunkCount, boolean canEdit, String progressJson)
        implements CustomPacketPayload {
    public static final Type<OpenSkillTreesStartPayload> TYPE = new Type<>(SkillTree.id("open_trees_start"));
    public static final StreamCodec<RegistryFriendlyByteBuf, OpenSkillTreesStartPayload> CODEC =
            new StreamCodec<>() {
                @Override
                public OpenSkillTreesStartPayload decode(RegistryFriendlyByteBuf buf) {
                    return new OpenSkillTreesStartPayload(buf.readUtf(64), buf.readVarInt(),
                            buf.readBoolean(), buf.readUtf(SyncPlayerProgressPayload.MAX_JSON_LENGTH));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, OpenSkillTreesStartPayload payload) {
                    buf.writeUtf(payload.transferId(), 64);
                    buf.writeVarInt(payload.chunkCount());
                    buf.writeBoolean(payload.canEdit());
                    buf.writeUtf(payload.progressJson(), SyncPlayerProgressPayload.MAX_JSON_LENGTH);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
