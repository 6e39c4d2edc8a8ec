/*
 * Asks the server to unlock one node, naming the tree first and then the node within it.
 */
package skilltree.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import skilltree.SkillTree;

public record UnlockSkillNodePayload(String treeId, String nodeId) implements CustomPacketPayload {
    /**
     * Both ids share this 128-character cap on encode and decode, which bounds how much a client
     * can make the server read per id.
     */
    private static final int MAX_ID_LENGTH = 128;

    public static final Type<UnlockSkillNodePayload> TYPE = new Type<>(SkillTree.id("unlock_node"));
    public static final StreamCodec<RegistryFriendlyByteBuf, UnlockSkillNodePayload> CODEC = new StreamCodec<>() {
        @Override
        public UnlockSkillNodePayload decode(RegistryFriendlyByteBuf buf) {
            // The tree id is read first and the node id second, matching the order that encode
            // writes them.
            return new UnlockSkillNodePayload(buf.readUtf(MAX_ID_LENGTH), buf.readUtf(MAX_ID_LENGTH));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, UnlockSkillNodePayload payload) {
            buf.writeUtf(payload.treeId(), MAX_ID_LENGTH);
            buf.writeUtf(payload.nodeId(), MAX_ID_LENGTH);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
